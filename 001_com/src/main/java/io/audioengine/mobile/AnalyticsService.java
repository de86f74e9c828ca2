/*
 * Declares two calls, one posting an AnalyticsRequest and one a MigrationRequest, each sending the
 * session key as "Session-Key".
 */
package io.audioengine.mobile;

import jm.a_2;
import jm.i_2;
import jm.o_2;

import fm.b_2;

interface AnalyticsService {

    @o_2("analytics")
    b_2<Object> postAnalytics(@i_2("Session-Key") String sessionKey, @a_2 AnalyticsRequest request);

    @o_2("migrated")
    b_2<Object> postMigration(@i_2("Session-Key") String sessionKey, @a_2 MigrationRequest request);

}
