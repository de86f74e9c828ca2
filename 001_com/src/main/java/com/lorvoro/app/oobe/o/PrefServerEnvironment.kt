/*
 * Maps each preference server environment to the fixed servlet URL it uses; some URLs add an env
 * query parameter, and others have none.
 */
package com.lorvoro.app.oobe.o

enum class PrefServerEnvironment(val prefServerUrl: String) {
    bncs("https://cs.store.example/cloud/prefServlet?env=prod"),
    bncs_b("https://cs-pb.store.example/cloud/prefServlet?env=poolb"),
    csdev("https://csdev.store.example/cloud/prefServlet"),
    csqa("https://csqa.store.example/cloud/prefServlet"),
    csqa2("https://csqa2.store.example/cloud/prefServlet"),
    westbury("https://cs-wb.store.example/cloud/prefServlet?env=westbury")
}
