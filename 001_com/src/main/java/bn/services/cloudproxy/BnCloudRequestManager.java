/*
 * Creates a RequestHandler from the context and user without returning it; a
 * ServiceUnavailableException from construction propagates to the caller.
 */
package bn.services.cloudproxy;

import android.content.Context;

public class BnCloudRequestManager {
    public static void getRequestHandler(final Context ctx,
            final IBnCloudRequestHandler.IUser aUser)
            throws ServiceUnavailableException {
        new RequestHandler(ctx, aUser);
    }

}
