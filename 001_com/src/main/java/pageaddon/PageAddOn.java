package pageaddon;

import app.reader.addon.AddOnManager;
import app.reader.addon.MessageHandler;

import com.bn.nook.reader.addons.jump.AddOnJump;
import com.bn.nook.reader.addons.scrub.ScrubManager;

/**
 * The go-to-page add-on as a handler of the reader's add-on manager; its jumps go through the
 * scrub add-on's history.
 */
public class PageAddOn extends AddOnJump implements MessageHandler {

    public PageAddOn(AddOnManager manager, ScrubManager scrubManager) {
        super(manager.getActivity().getAddOnManager(), scrubManager);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
