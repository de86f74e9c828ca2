package optionaladdon;

import app.reader.addon.AddOnManager;
import app.reader.addon.MessageHandler;

import com.bn.nook.reader.addons.speech.AddOnSpeech;

/**
 * The read-aloud add-on, which the reader adds only in some modes, as a handler of the reader's
 * add-on manager; it is the speech add-on of the reader's add-on set too.
 */
public class OptionalAddOn extends AddOnSpeech implements MessageHandler {

    public OptionalAddOn(AddOnManager manager) {
        super(manager.getActivity().getAddOnManager());
        manager.getActivity().getAddOnManager().setAddOnSpeech(this);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
