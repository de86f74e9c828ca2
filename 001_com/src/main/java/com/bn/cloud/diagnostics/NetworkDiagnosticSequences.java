/*
 * Wraps network diagnostic routines as Runnables that share one NetworkDiagnostics. Full logs
 * connectivity and Wi-Fi state first, then probes HTTP reachability.
 */
package com.bn.cloud.diagnostics;

public class NetworkDiagnosticSequences {
    public static abstract class Base implements Runnable {
        protected NetworkDiagnostics m_netDiags;
        
        public Base(NetworkDiagnostics netDiags) {
            m_netDiags = netDiags;
        }
    }
    
    public static class Full extends Base {
        private String m_cmdUri;
        
        public Full(NetworkDiagnostics netDiags, String cmdUri) {
            super(netDiags);
            m_cmdUri = cmdUri;
        }
        
        @Override
        public void run() {
            m_netDiags.logConnectivityInfo();
            m_netDiags.logWifiInfo();
            // Fall back to a well-known host when the command URI is unreachable
            if (!NetworkDiagnostics.httpGet(m_cmdUri)) {
                // The fallback's result is ignored; its only effect is the request and response
                // lines it logs.
                NetworkDiagnostics.httpGet("http://www.store.example");
            }
        }
    }
}
