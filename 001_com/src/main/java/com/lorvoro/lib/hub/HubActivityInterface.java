package com.lorvoro.lib.hub;

/**
 * Implemented by activities that expose a {@link HubActivityHelper}.
 */
public interface HubActivityInterface {
    /**
     * Lets other code reach the activity's navigation helper.
     */
    HubActivityHelper getHubHelper();
}
