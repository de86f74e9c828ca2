/*
 * Maps hardware key codes to reader actions and runs those actions against the owning
 * ReaderActivity. The constructor reads the keymap.json asset, whose entries pair a key name with
 * an action name. Each action name resolves to its index in the reader_actions string array, and
 * that index is the number doAction switches on. onKeyCode looks the key up in the resulting map
 * and passes the action to doAction. An action posts a message to the activity, forwards a code to
 * the add-on manager, or starts an activity or broadcast.
 */
package com.bn.nook.reader.activities;

import com.lorvoro.app.lib.R;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.lib.util.Constants;
import com.bn.nook.reader.util.LookupHistoryActivity;
import com.bn.nook.reader.util.Helper;
import com.bn.nook.reader.util.ReaderHelper;
import com.lorvoro.usage.LocalyticsUtils;
import com.lorvoro.util.AndroidUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ReaderActionManager {
    
    /**
     * Owner whose assets, resources, message queue and activity launches every action uses; set in
     * the constructor before the map is loaded.
     */
    ReaderActivity mActivity;
    
    /**
     * Key code to action index; stays empty when the asset cannot be opened or parsed, so every
     * key is then reported as unhandled.
     */
    HashMap<Integer, Integer> mKeyCodeActionMap = new HashMap<Integer, Integer>();
    
    /**
     * Action name to its position in reader_actions; a name repeated in that array keeps the index
     * of its last occurrence, since later puts overwrite earlier ones.
     */
    HashMap<String, Integer> mActionNames = new HashMap<String, Integer>();
    
    public ReaderActionManager(ReaderActivity activity) {
        mActivity = activity;
        loadKeyCodeMap();
    }
    
    /**
     * Worked example: if reader_actions lists a, b, c, d and keymap.json holds
     * {"KEYCODE_MENU":"d"}, mActionNames gets d→3 and the menu key maps to action 3, which
     * doAction forwards to the add-on manager as code 17. Reordering the string array therefore
     * changes which case each key reaches.
     */
    void loadKeyCodeMap() {
        InputStream is;
        try {
            is = mActivity.getAssets().open("keymap.json");
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            String json = new String(buffer, "UTF-8");
            JSONObject jsonObj = new JSONObject(json);
            
            String[] actionNames = mActivity.getResources().getStringArray(R.array.reader_actions);
            for(int i=0; i<actionNames.length; ++i) mActionNames.put(actionNames[i], i);
            
            Iterator<String> keys = jsonObj.keys();
            try {
                while( keys.hasNext() ){
                    String keyStr = keys.next();
                    String value = jsonObj.getString(keyStr);
                    // Each JSON name is a key name for KeyEvent.keyCodeFromString and each value
                    // an action name from reader_actions.
                    int keyCode = KeyEvent.keyCodeFromString(keyStr);
                    // A name missing from mActionNames is skipped.
                    Integer action = mActionNames.get(value);
                    if (action == null) {
                        continue;
                    }
                    // If two key names resolve to the same code, the one iterated later replaces
                    // the earlier mapping.
                    mKeyCodeActionMap.put(keyCode, action);
                }
            } catch (Exception e) {
                // an invalid entry stops the mapping
            }
        } catch (IOException ex) {
            // Either failure leaves mKeyCodeActionMap empty: both can only arise while opening,
            // reading or parsing, which all happen before the first put.
            return;
        } catch (JSONException e) {
            return;
        }
    }
    
    /**
     * Returns false for keys absent from the map, otherwise whatever doAction reports for the
     * mapped action.
     */
    public boolean onKeyCode(int keyCode) {
        if(mKeyCodeActionMap!=null&&mKeyCodeActionMap.containsKey(keyCode)) {
            return doAction(mKeyCodeActionMap.get(keyCode));
        }
        return false;
    }
    
    /**
     * Action numbers are reader_actions indices. Returns true for 0 through 24, including 12 to
     * 24, which do nothing, and false for any other number.
     */
    public boolean doAction(int action) {
        boolean handled = true;
        switch (action) {
            case 0:
                mActivity.sendMessage(8, 0, 0, null);
                break;
            case 1:
                mActivity.sendMessage(18, 0, 0, null);
                break;
            case 2:
                // The same action forwards a different add-on code depending on whether the
                // activity is in min-tools mode.
                if(mActivity.isModeMinTools()) {
                    mActivity.getAddOnManager().handleMessage(7);
                } else {
                    mActivity.getAddOnManager().handleMessage(18);
                }
                break;
            case 3:
                mActivity.getAddOnManager().handleMessage(17);
                break;
            case 4: // Share
                mActivity.getAddOnManager().handleMessage(18);
                mActivity.doShare();
                break;
            case 5: // Bookmark
                mActivity.doBookmarkAction();
                mActivity.getAddOnManager().handleMessage(7);
                break;
            case 6:
                mActivity.getAddOnManager().handleMessage(27);
                break;
            case 7: // Lookup history
                Intent intent = null;
                Bundle bundle = mActivity.getCurrentIntent().getExtras();
                if (bundle != null) {
                    // The current extras are cloned so that adding the lookup list and product ID
                    // does not alter the bundle the activity was started with.
                    bundle = (Bundle) bundle.clone();
                } else {
                    bundle = new Bundle();
                }
                bundle.putParcelableArrayList("lookup_words_list",
                        Helper.getLookupWordsList());
                bundle.putString("current_lookup_words_product_id",
                        Book.getInstance().getProductID());
                intent = new Intent(mActivity.getApplication(),
                        LookupHistoryActivity.class);
                intent.putExtras(bundle);
                mActivity.startActivity(intent);   
                break;
            case 8: // Book Details
                intent = new Intent("com.lorvoro.lib.shop.action.show.details");
                // Deferred books are identified by their deferred EAN, every other book by its
                // product ID.
                intent.putExtra("product_details_ean",
                        (Book.getInstance().getBookDNA() == Constants.BookDNA.DEFERRED_BOOK) ?
                                Book.getInstance().getDeferredEan() : Book.getInstance().getProductID());
                intent.putExtra("extra_product", mActivity.getParcelableProduct());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mActivity.startActivity(intent);
                LocalyticsUtils.getInstance().contentConsumedData.incrementInfoCount();
                break;
            case 9: // Reader settings
                intent = new Intent("com.bn.nook.reader.intent.action.readersettings");
                Bundle extras = mActivity.getCurrentIntent().getExtras();
                if (extras != null) {
                    intent.putExtras(extras);
                }
                // All current extras are forwarded along with two flags, so the settings screen
                // receives the same book context the reader got.
                intent.putExtra("launch_from_library", mActivity.isUpToLibrary());
                intent.putExtra("need_launch_reader", true);
                mActivity.startActivity(intent);
                break;
            case 10: // Contents
                LocalyticsUtils.getInstance().contentConsumedData.incrementTOCCount();
                mActivity.getAddOnManager().handleMessage(18);
                AndroidUtils.sendBroadcastForO(mActivity, new Intent(
                        "com.bn.nook.reader.action.contents"));
                break;
            case 11: // Test settings
                AndroidUtils.sendBroadcastForO(mActivity, new Intent("com.bn.nook.reader.action.testsettings"));
                break;
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
                break;
            default:
                handled = false;
        }
        return handled;
    }
}
