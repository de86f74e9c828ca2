/*
 * Maps hardware key codes to reader actions and runs them on a DRPCommonActivity. The constructor
 * reads keymap.json, whose keys are key names and whose values are action names, and turns each
 * action name into its index in drp_reader_actions. doAction switches on that index. onKeyCode
 * looks up a code and hands it to doAction, which drives the curl view or posts messages to the
 * activity's handler.
 */
package com.bn.nook.drpcommon;

import android.view.KeyEvent;

import com.lorvoro.app.lib.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DRPCommonActionManager {

    /**
     * Key code to action index; stays empty when the asset is missing or unparsable, and then
     * onKeyCode returns false for every key.
     */
    HashMap<Integer, Integer> mKeyCodeActionMap = new HashMap<Integer, Integer>();
    /**
     * Action name to its position in drp_reader_actions; a repeated name keeps the later index.
     */
    HashMap<String, Integer> mActionNames = new HashMap<String, Integer>();

    DRPCommonActivity mActivity;

    DRPCommonActionManager(DRPCommonActivity activity) {
        mActivity = activity;
        loadKeyCodeMap();
    }

    void loadKeyCodeMap() {
        JSONObject jsonObject;
        try {
            InputStream is = mActivity.getAssets().open("keymap.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String json = new String(buffer, "UTF-8");

            jsonObject = new JSONObject(json);
        } catch (IOException ex) {
            // no usable key map asset
            return;
        } catch (JSONException ex) {
            return;
        }

        // Action ids are array positions, so reordering drp_reader_actions changes which doAction
        // case each name reaches.
        String action[] = mActivity.getResources().getStringArray(R.array.drp_reader_actions);
        for (int i=0; i < action.length; i++) {
            mActionNames.put(action[i], i);
        }

        Iterator<String> keys = jsonObject.keys();

        try {
            while (keys.hasNext()) {
                String keyName = keys.next();
                String actionName = jsonObject.getString(keyName);

                // Unrecognized names give KeyEvent.KEYCODE_UNKNOWN; when several names share a
                // code, the entry put last wins.
                int keyCode = KeyEvent.keyCodeFromString(keyName);
                // A name missing from mActionNames returns null, and that entry is skipped.
                Integer actionId = mActionNames.get(actionName);
                if (actionId == null) {
                    continue;
                }
                mKeyCodeActionMap.put(keyCode, actionId);
            }
        } catch (JSONException ex) {
        } catch (Exception ex) {
            // an unexpected failure stops loading the remaining entries
        }
    }

    /**
     * Example: a key whose value is the name at index 0 of drp_reader_actions maps to 0, so
     * doAction(0) turns the page forward and returns true.
     */
    public boolean onKeyCode(int keyCode) {
        if (mKeyCodeActionMap != null
                && mKeyCodeActionMap.containsKey(keyCode)) {
            return doAction(mKeyCodeActionMap.get(keyCode));
        }

        return false;
    }

    public boolean doAction(int action) {
        switch (action) {
        case 0: // action_next_page
            mActivity.getCurlView().goNextPage();
            break;
        case 1: // action_prev_page
            mActivity.getCurlView().goPrevPage();
            break;
        case 2: // action_menu
            // If an overlay was showing, hiding it uses up the press and message 946 is not sent.
            if (!mActivity.hideOverlayViews()) {
                mActivity.getHandler().sendEmptyMessage(946);
            }
            break;
        case 8: // action_info
            // Cases 8, 9, 10 and 25 all post message 948 and differ only in the string object,
            // which tells the handler which button is meant.
            mActivity.getHandler().obtainMessage(948, "com.bn.nook.drpcommon.info_button.clicked").sendToTarget();
            break;
        case 9: // action_settings
            mActivity.getHandler().obtainMessage(948, "com.bn.nook.drpcommon.settings_button.clicked").sendToTarget();
            break;
        case 10: // action_toc
            mActivity.getHandler().obtainMessage(948, "com.bn.nook.drpcommon.toc_button.clicked").sendToTarget();
            break;
        case 25: // action_vtoc
            mActivity.getHandler().obtainMessage(948, "com.bn.nook.drpcommon.vtoc_button.clicked").sendToTarget();
            break;
        // known actions that are handled without doing anything
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 11:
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
            // Ids 3–7 and 11–24 still return true, so the key counts as handled though nothing
            // happens; any other id returns false.
            break;
        default:
            return false;
        }

        return true;
    }
}
