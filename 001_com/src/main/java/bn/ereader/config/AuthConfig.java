/*
 * Logging switches: ERR is always true, while MGR, SVC, VRB, DBG and INF all mirror
 * CloudRequestSvcConfig.DEBUG, so one flag turns them on together.
 */
package bn.ereader.config;

public class AuthConfig {

    // debug constants
    public static final boolean ERR = true;
    public static final boolean MGR = CloudRequestSvcConfig.DEBUG;
    public static final boolean SVC = CloudRequestSvcConfig.DEBUG;
    public static final boolean VRB = CloudRequestSvcConfig.DEBUG;
    public static final boolean DBG = CloudRequestSvcConfig.DEBUG;
    public static final boolean INF = CloudRequestSvcConfig.DEBUG;

}
