// Stand-in for the Airship SDK's deep link action (com.urbanairship.actions.DeepLinkAction): opens
// the link given as the action's value.
package com.urbanairship.actions;

import android.content.Intent;
import android.net.Uri;

import com.urbanairship.UAirship;

public class DeepLinkAction extends Action {
    @Override
    public ActionResult perform(ActionArguments arguments) {
        String link = arguments.getValue() != null ? arguments.getValue().getString() : null;
        if (link != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            UAirship.shared().getApplication().startActivity(intent);
        }
        return ActionResult.newEmptyResult();
    }
}
