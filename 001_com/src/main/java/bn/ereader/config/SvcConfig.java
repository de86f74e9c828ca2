package bn.ereader.config;

/**
 * Contains system wide configuration constants for the BnCloudRequestService
 *
 */
public class SvcConfig extends CloudRequestSvcConfig {

    /**
     * On in every build; inherited CloudRequestSvcConfig constants are also reachable through
     * SvcConfig.
     */
    public static final boolean SYS_INFO = true;
}
