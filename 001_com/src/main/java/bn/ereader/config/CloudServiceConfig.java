/*
 * D follows DebugLog.DEBUG for debug output; PERF is fixed off.
 */
package bn.ereader.config;

import bn.ereader.util.DebugLog;

public class CloudServiceConfig {
    public static final boolean D = DebugLog.DEBUG;
    public static final boolean PERF = false;
}
