package com.bn.nook.reader.addons.scrub;

import app.reader.addon.AddOnManager;
import app.reader.addon.MessageHandler;

/**
 * The scrub add-on as a handler of the reader's add-on manager: it is the scrubber of the reader's
 * add-on set too, so the page jumps that record their scrub history find it there.
 */
public class ScrubManager extends AddOnScrub implements MessageHandler {

    public ScrubManager(AddOnManager manager) {
        super(manager.getActivity().getAddOnManager());
        manager.getActivity().getAddOnManager().setAddOnScrubber(this);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
