package com.bn.nook.reader.lib.addons;

import android.os.Message;
import android.view.inputmethod.InputMethodManager;

import com.bn.nook.reader.lib.util.Helper;
import com.bn.nook.reader.lib.util.ReaderApplication;

/**
 * Add-on Manager class.
 * Forwards event messages to the registered Add-ons.
 */
public class AddOnManager implements AddOnInterface {
    private AddOnInterface mAddOnInterface[];

    private AddOnInterface mAddOnSearcher;
    private AddOnInterface mAddOnScrubber;

    private AddOnInterface mAddOnSpeech;
    private static AddOnManager sInstance = null;

    /**
     * Get AddOnManager instance.
     *
     * @return AddOnManager instance
     */
    public static AddOnManager getInstance() {
        // The instance is created on the first call, and later calls return the same one.
        if (sInstance == null) {
            sInstance = new AddOnManager();
        }
        return sInstance;
    }

    /**
     * Set AddOnScrubber instance.
     *
     * @param addOnScrubber AddOnScrubber instance
     */
    public void setAddOnScrubber(AddOnInterface addOnScrubber) {
        mAddOnScrubber = addOnScrubber;
    }

    /**
     * Get AddOnScrubber instance.
     *
     * @return AddOnScrubber instance
     */
    public AddOnInterface getAddOnScrubber() {
        return mAddOnScrubber;
    }

    /**
     * Set AddOnSearcher instance.
     *
     * @param addOnSearcher AddOnSearcher instance
     */
    public void setAddOnSearcher(AddOnInterface addOnSearcher) {
        mAddOnSearcher = addOnSearcher;
    }

    /**
     * Get AddOnSearcher instance.
     *
     * @return AddOnSearcher instance
     */
    public AddOnInterface getAddOnSearcher() {
        return mAddOnSearcher;
    }

    /**
     * Set AddOnSpeech instance.
     *
     * @param addOnSpeech AddOnSpeech instance
     */
    public void setAddOnSpeech(AddOnInterface addOnSpeech) {
        mAddOnSpeech = addOnSpeech;
    }

    /**
     * Get AddOnSpeech instance.
     *
     * @return AddOnSpeech instance
     */
    public AddOnInterface getAddOnSpeech() {
        return mAddOnSpeech;
    }

    /**
     * Builds a Message for the given event and handles it.
     *
     * @param message event id
     */
    public void handleMessage(int message) {
        Message msg = Message.obtain();
        msg.what = message;
        handleMessage(msg);
    }

    /**
     * Builds a Message for the given event and handles it.
     *
     * @param message event id
     * @param extra   int value with a Message event
     */
    public void handleMessage(int message, int extra) {
        Message msg = Message.obtain();
        msg.what = message;
        msg.arg1 = extra;
        handleMessage(msg);
    }

    /**
     * Handles the event and forwards it to the Add-ons where applicable.
     *
     * @param msg Message instance
     */
    @Override
    public void handleMessage(final Message msg) {
        switch (msg.what) {
            case 0:
            case 19:
            case 25:
                // hide the soft keyboard, then forward like the events below
                InputMethodManager imm = (InputMethodManager) ReaderApplication.getActivity().getSystemService("input_method");
                imm.hideSoftInputFromWindow(ReaderApplication.getReaderMainViewIface().getWindowToken(), 0);
            case 2:
            case 5:
            case 6:
            case 8:
            case 11:
            case 12:
            case 13:
            case 15:
            case 16:
            case 20:
            case 21:
            case 23:
            case 24:
                sendMessage(msg);
                break;

            case 1:
            case 3:
            case 4:
            case 10:
            case 22:
                // Events 1, 3, 4, 10 and 22 are delivered later on the UI thread, so add-ons see
                // them after this method has returned, and possibly after events sent after them.
                ReaderApplication.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendMessage(msg);
                    }
                });
                break;

            case 7:
            case 14:
            case 17:
            case 27:
                // The action bar is hidden before the add-ons handle the event.
                Helper.getInstance().hideActionBar();
                sendMessage(msg);
                break;

            case 9:
                // Event 9 shows the spinner unless arg1 is 26, but it is forwarded to the add-ons
                // either way.
                if (msg.arg1 != 26) {
                    ReaderApplication.getReaderMainViewIface().showSpinner(true);
                }

                sendMessage(msg);
                break;

            case 18:
                // show ActionBar
                Helper.getInstance().showActionBar();
                sendMessage(msg);
                break;

            // Event ids not listed above are dropped and reach no add-on.
            default:
                break;
        }
    }

    /**
     * This sends event 7 to the searcher only. It skips the other add-ons and does not hide the
     * action bar the way handleMessage does. It needs setAddOnSearcher to have been called first.
     */
    public void hideSearchBar() {
        ReaderApplication.getActivity().setModePureReading();
        Message msg = Message.obtain();
        msg.what = 7;
        mAddOnSearcher.handleMessage(msg);
    }

    /**
     * The array is kept as passed, so later changes to the caller's array change who receives
     * events.
     */
    public void initAddOnInterfacesArray(AddOnInterface[] addOns) {
        mAddOnInterface = addOns;
    }

    /**
     * Send Message event to each Add-on.
     *
     * @param msg Message instance
     */
    private void sendMessage(Message msg) {
        // initAddOnInterfacesArray must be called before any forwarded event, or this throws.
        // Add-ons receive the same Message object in array order.
        for (int i = 0; i < mAddOnInterface.length; i++) {
            mAddOnInterface[i].handleMessage(msg);
        }
    }


    /**
     * Return whether the AddOn is shown or not(hidden).
     *
     * @return always false
     */
    @Override
    public boolean isShown() {
        return false;
    }
}
