/*
 * Shows a title-less dialog with two buttons that step a font size on a 1 to 10 scale and send
 * each new value to the web page as a one-key JSON object. The caller supplies the JS bridge, the
 * hosting activity and fragment, and the current text options JSON; that JSON seeds curFontSize,
 * which the buttons then change. Each press sends the JSON through the bridge, passes it to the
 * quick-reads fragment, briefly swaps the title for the size indicator, and updates which buttons
 * stay enabled. A private Handler brings the title back three seconds after the last press.
 */
package com.lorvoro.webapp.quickreads;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.app.lib.R;
import com.lorvoro.web.JSI;

import org.json.JSONException;
import org.json.JSONObject;

public class TextSettingsDialogFragment extends DialogFragment {

  /**
   * Size 5 is used when no options JSON is set or it cannot be parsed.
   */
  private static final int DEFAULT_FONT_SIZE = 5;
  private static final int MIN_FONT_SIZE = 1;
  private static final int MAX_FONT_SIZE = 10;
  /**
   * The same key is read from the incoming JSON and written into the outgoing JSON.
   */
  private static final String FONT_SIZE = "fontSize";

  private JSI jsiHandle;
  /**
   * This is the step that is shown and sent. The step methods never move it past MIN_FONT_SIZE or
   * MAX_FONT_SIZE.
   */
  private int curFontSize = DEFAULT_FONT_SIZE;
  private FontSizeIndicatorView fontSizeIndicatorView;
  private TextView fontSizeTitleTxtView;
  private ImageButton fontSizeDecreaseBtn;
  private ImageButton fontSizeIncreaseBtn;
  private String textOptionsJson;
  private AppCompatActivity parentActivity;
  private boolean isTablet = false;
  private UiHandler uiHandler;
  private QuickReadsFragment quickReadFragment;

  static final private String TAG = TextSettingsDialogFragment.class.getSimpleName();

  /**
   * When this message is delivered after its delay, the indicator is hidden and the title is shown
   * again.
   */
  private static final int SHOW_FONT_SIZE_TITLE = 100;

  /**
   * This marker interface has no members; setParentActivity rejects a fragment that does not
   * implement it.
   */
  public interface FontSizeSettingInterface {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(DialogFragment.STYLE_NO_TITLE, R.style.qr_text_size_dlg_style);
    // The no-argument Handler binds to the looper of the thread running onCreate, so its messages
    // are handled there.
    uiHandler = new UiHandler();
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_text_settings_dialog, container, false);
    fontSizeTitleTxtView = (TextView) view.findViewById(R.id.font_size_title);
    fontSizeIndicatorView = (FontSizeIndicatorView) view.findViewById(R.id.qr_indicator_view_id);
    // setTextOptionsJson may have set curFontSize before the view existed, so the indicator is
    // brought in line here.
    fontSizeIndicatorView.setCurrentFontSize(curFontSize);
    // Only the tablet layout contains this container, so finding it selects the tablet dialog
    // position.
    isTablet = (view.findViewById(R.id.qr_font_size_setting_layout_id) != null);
    fontSizeDecreaseBtn = (ImageButton) view.findViewById(R.id.qr_font_size_smaller_id);
    fontSizeDecreaseBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Presses do nothing once onDismiss has cleared the bridge.
        if (jsiHandle != null) {
          // Example: at size 3 this lowers curFontSize to 2 and yields {"fontSize":2}; at size 1
          // it stays 1 and the same JSON is produced.
          String fontSizeJsonStr = getPrevFontSize();
          jsiHandle.setTextOptions(fontSizeJsonStr);
          quickReadFragment.setCurrentFontSize(fontSizeJsonStr);
          showFontSizeIndicator(false);
          setFontSizeImageEnableState();
        }
      }
    });
    fontSizeIncreaseBtn = (ImageButton) view.findViewById(R.id.qr_font_size_larger_id);
    fontSizeIncreaseBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (jsiHandle != null) {
          String fontSizeJsonStr = getNextFontSize();
          jsiHandle.setTextOptions(fontSizeJsonStr);
          quickReadFragment.setCurrentFontSize(fontSizeJsonStr);
          showFontSizeIndicator(true);
          setFontSizeImageEnableState();
        }
      }
    });
    // Sets the starting enabled state from the seeded size, so a size already at a limit disables
    // its button.
    setFontSizeImageEnableState();
    setDialogPosition();
    return view;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    // Clearing the bridge turns both button handlers into no-ops, and clearing the activity makes
    // setDialogPosition skip the action bar offset.
    jsiHandle = null;
    parentActivity = null;
  }

  public void setParentActivity(AppCompatActivity activity, QuickReadsFragment quickreadFragment) {
    // Throws IllegalArgumentException when the fragment lacks the marker interface. The message is
    // built from a string resource read through activity.
    if (!(quickreadFragment instanceof FontSizeSettingInterface)) {
      throw new IllegalArgumentException(activity.getString(R.string.qr_required_iface_not_implemented_error) +
                      FontSizeSettingInterface.class.getSimpleName());
    }
    quickReadFragment = quickreadFragment;
    parentActivity = activity;
  }

  public void setTextOptionsJson(String textOptionsJson) {
    this.textOptionsJson = textOptionsJson;
    // Parses the JSON right away so the next press steps from the page's current size.
    curFontSize = getCurFontSize();
    if (fontSizeIndicatorView != null) {
      fontSizeIndicatorView.setCurrentFontSize(curFontSize);
    }
  }

  public void setJSIHandle(JSI jsiHandle) {
    this.jsiHandle = jsiHandle;
  }

  private void showFontSizeIndicator(boolean enlarge) {
    fontSizeTitleTxtView.setVisibility(View.INVISIBLE);
    fontSizeIndicatorView.setVisibility(View.VISIBLE);
    // Removing the pending message restarts the 3000 ms countdown on every press, so the title
    // returns 3 s after the last press rather than the first.
    uiHandler.removeMessages(SHOW_FONT_SIZE_TITLE);
    uiHandler.sendEmptyMessageDelayed(SHOW_FONT_SIZE_TITLE, 3000);
    if (enlarge) {
      fontSizeIndicatorView.increment();
    } else {
      fontSizeIndicatorView.decrement();
    }
  }

  private void setFontSizeImageEnableState() {
    // A button is disabled only at its own limit. For example, at 10 only the decrease button
    // stays enabled and the increase button is dimmed to 40% opacity.
    boolean enableDecrementImg = (curFontSize != MIN_FONT_SIZE);
    boolean enableIncrementImg = (curFontSize != MAX_FONT_SIZE);
    fontSizeDecreaseBtn.setEnabled(enableDecrementImg);
    fontSizeDecreaseBtn.setAlpha(enableDecrementImg ? 1.0f : 0.4f);
    fontSizeIncreaseBtn.setEnabled(enableIncrementImg);
    fontSizeIncreaseBtn.setAlpha(enableIncrementImg ? 1.0f : 0.4f);
  }

  private int getCurFontSize() {
    if (TextUtils.isEmpty(textOptionsJson)) {
      return DEFAULT_FONT_SIZE;
    }
    int fontSize = DEFAULT_FONT_SIZE;
    try {
      JSONObject json = new JSONObject(textOptionsJson);
      // getInt throws JSONException when the key is missing or its value cannot be read as an int,
      // which leaves the default of 5.
      fontSize = json.getInt(FONT_SIZE);
    } catch (JSONException e) {
      Log.d(TAG, "Json parse exception while parsing QR Text settings JSON");
    }
    return fontSize;
  }

  private String getNextFontSize() {
    if (curFontSize < MAX_FONT_SIZE) {
      curFontSize += 1;
    }
    return getFontSizeJson();
  }

  private String getPrevFontSize() {
    if (curFontSize > MIN_FONT_SIZE) {
      curFontSize -= 1;
    }
    return getFontSizeJson();
  }

  private String getFontSizeJson() {
    // Example: size 7 gives {"fontSize":7}.
    return String.format("{\"%s\":%d}", FONT_SIZE, curFontSize);
  }

  private void setDialogPosition() {
    Window window = getDialog().getWindow();
    // On a tablet the dialog is anchored to the top end; on a phone it spans the full width at the
    // top.
    if (isTablet) {
      window.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP | Gravity.END);
    } else {
      window.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL);
    }
    // Place the dialog just below the parent activity's action bar.
    if (parentActivity != null) {
      // This expects the activity to have a support action bar. The bar's current height becomes
      // the vertical offset from the top gravity.
      int actionBarHeight = parentActivity.getSupportActionBar().getHeight();
      WindowManager.LayoutParams params = window.getAttributes();
      params.y = actionBarHeight;
      window.setAttributes(params);
    }
  }

  private class UiHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      Log.d(TAG, "handleMessage: " + msg.what);
      // Only the title-restore message is acted on; any other code is just logged.
      if (msg.what == SHOW_FONT_SIZE_TITLE) {
        fontSizeIndicatorView.setVisibility(View.INVISIBLE);
        fontSizeTitleTxtView.setVisibility(View.VISIBLE);
      }
    }
  }

}
