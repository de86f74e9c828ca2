package bn.ereader.receivers;

import java.util.ArrayList;

/** Told by SamplesContentReceiver of the samples that were added. */
public interface SamplesListener {
    void onSamplesReceived(ArrayList<String> eans);
}
