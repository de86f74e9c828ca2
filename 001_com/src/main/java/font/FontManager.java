package font;

import app.reader.addon.AddOnManager;
import app.reader.addon.MessageHandler;

import com.bn.nook.reader.addons.descriptor.AddOnDescriptor;

/**
 * The descriptor add-on (the book's title, chapter and text colour over the page) as a handler of
 * the reader's add-on manager.
 */
public class FontManager extends AddOnDescriptor implements MessageHandler {

    public FontManager(AddOnManager manager) {
        super(manager.getActivity().getAddOnManager());
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
