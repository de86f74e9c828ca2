/*
 * Shows a four-digit passcode pad: a title, an optional subtitle, four square slots that each show
 * a bullet per typed digit, and a 3×4 keypad. set() picks the mode and the starting step, then
 * reset() clears the three code strings and refreshes the texts. processKey adds or removes a
 * digit and redraws the bullets. validatePasscode checks a code against the "childProfilePasscode"
 * preference, moves the step from entering a code to setting a new one to confirming it, and runs
 * the done callback on success. onMeasure shrinks the keys until everything fits the height, and
 * onLayout stacks the text and slots above a keypad fixed at the bottom.
 */
package bn.ereader.views;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import bn.ereader.app.EReaderApp;
import bn.ereader.util.AnalyticsParams;
import bn.ereader.util.Preferences;

import java.util.ArrayList;
import java.util.Iterator;

public class PassCodeView extends ViewGroup {
  /**
   * Modes passed to set(), valued 0, 1 and 2. Disable mode overrides the step when picking the
   * title and the subtitle.
   */
  public static final int VIEW_TYPE_ENTER = 0;
  public static final int VIEW_TYPE_SET = VIEW_TYPE_ENTER + 1;
  public static final int VIEW_TYPE_DISABLE = VIEW_TYPE_SET + 1;

  /**
   * Steps inside a mode: check the stored code, type a new one, then confirm it. getTitle, getInfo
   * and validatePasscode all branch on them.
   */
  public static final int STEP_ENTER = 0;
  public static final int STEP_ENTER_NEW = STEP_ENTER + 1;
  public static final int STEP_CONFIRM_NEW = STEP_ENTER_NEW + 1;

  private static final int PASS_CODE_LENGTH = 4;

  /**
   * Written by set, validatePasscode and goBack; it starts at 0 (STEP_ENTER) until set() is
   * called.
   */
  int step;

  /**
   * May be null; it is run after the stored code matches outside set mode, or after a confirmed
   * new code is saved.
   */
  private Runnable done;

  private int viewType;

  private TextView title;
  private TextView subtitle;
  private LinearLayout codes;
  /**
   * Slot ImageViews in left-to-right order; processKey bullets the first N of them for an N-digit
   * code.
   */
  private ArrayList code = new ArrayList();

  private LinearLayout keyboard;
  /**
   * Every keypad Button, including both blank-labelled bottom keys, so setControlsSize can resize
   * them all together.
   */
  private ArrayList keys = new ArrayList();
  private int keyboardFontSize;

  /**
   * One code string per step; reset empties all three and validatePasscode reads the one that
   * matches the current step.
   */
  String passCode = "";
  String newPassCode = "";
  String confirmPassCode = "";

  private int fontSize;
  private int margin;
  private int btnSize;
  private int btnWidth;
  private Drawable deleteIcon;

  public PassCodeView(Context context) {
    super(context);

    FrameLayout.LayoutParams lp;

    lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.WRAP_CONTENT);
    lp.gravity = Gravity.CENTER;
    setLayoutParams(lp);

    fontSize = getResources().getDimensionPixelSize(R.dimen.settings_title_font_size);
    keyboardFontSize = fontSize;
    margin = getResources().getDimensionPixelSize(R.dimen.settings_content_padding);
    // Starting key height is four margins and the width is twice that. onMeasure later replaces
    // both through setControlsSize.
    btnSize = margin * 4;
    btnWidth = btnSize * 2;
    deleteIcon = getResources().getDrawable(R.drawable.bn_ic_delete);

    title = new TextView(EReaderApp.appContext);
    title.setText(R.string.enter_your_passcode);
    title.setGravity(Gravity.CENTER);
    title.setTextColor(0xFF000000);
    title.setTypeface(EReaderApp.sansTypeface);
    title.setPadding(0, margin, 0, 0);
    addView(title);
    subtitle = new TextView(EReaderApp.appContext);
    subtitle.setGravity(Gravity.CENTER);
    // Subtitle text is 80% of the title font size, e.g. 30 px becomes 24 px.
    subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * 8 / 10);
    subtitle.setTextColor(0xFF000000);
    subtitle.setTypeface(EReaderApp.sansTypeface);
    addView(subtitle);

    codes = new LinearLayout(EReaderApp.appContext);
    codes.setOrientation(LinearLayout.HORIZONTAL);
    codes.setGravity(Gravity.CENTER_HORIZONTAL);
    for (int i = 0; i < PASS_CODE_LENGTH; i++)
      codes.addView(createOneNumberView());
    addView(codes);

    keyboard = createKeyboard();
    addView(keyboard);
  }

  private void clearCode() {
    // Removes the bullets only; the caller must clear the matching code string itself.
    for (Iterator i = code.iterator(); i.hasNext();) {
      ImageView l = (ImageView) i.next();
      l.setImageDrawable(null);
      l.invalidate();
    }
  }

  private LinearLayout createKeyboard() {
    LinearLayout keyboard;
    LinearLayout row;
    LinearLayout.LayoutParams rowLp;

    keyboard = new LinearLayout(EReaderApp.appContext);
    keyboard.setOrientation(LinearLayout.VERTICAL);
    keyboard.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));
    keyboard.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

    rowLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);

    // 1 2 3
    row = new LinearLayout(EReaderApp.appContext);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setLayoutParams(rowLp);
    row.setGravity(Gravity.CENTER_HORIZONTAL);
    row.addView(createNumberButton("1", keyboardFontSize, false));
    row.addView(createNumberButton("2", keyboardFontSize, false));
    row.addView(createNumberButton("3", keyboardFontSize, false));
    keyboard.addView(row);
    // 4 5 6
    row = new LinearLayout(EReaderApp.appContext);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setLayoutParams(rowLp);
    row.setGravity(Gravity.CENTER_HORIZONTAL);
    row.addView(createNumberButton("4", keyboardFontSize, false));
    row.addView(createNumberButton("5", keyboardFontSize, false));
    row.addView(createNumberButton("6", keyboardFontSize, false));
    keyboard.addView(row);
    // 7 8 9
    row = new LinearLayout(EReaderApp.appContext);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setLayoutParams(rowLp);
    row.setGravity(Gravity.CENTER_HORIZONTAL);
    row.addView(createNumberButton("7", keyboardFontSize, false));
    row.addView(createNumberButton("8", keyboardFontSize, false));
    row.addView(createNumberButton("9", keyboardFontSize, false));
    keyboard.addView(row);
    // 0 and delete
    row = new LinearLayout(EReaderApp.appContext);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setLayoutParams(rowLp);
    row.setGravity(Gravity.CENTER_HORIZONTAL);
    // Bottom row is a blank key, then 0, then the delete key, which is also labelled " " but is
    // flagged and shows the delete icon.
    row.addView(createNumberButton(" ", keyboardFontSize, false));
    row.addView(createNumberButton("0", keyboardFontSize, false));
    row.addView(createNumberButton(" ", keyboardFontSize, true));
    keyboard.addView(row);

    return keyboard;
  }

  private Button createNumberButton(String text, int fontSize, boolean isDelete) {
    Button button;
    LinearLayout.LayoutParams lp;

    button = new KeyButton(this, EReaderApp.appContext);
    lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.width = btnWidth;
    lp.height = btnSize;
    button.setLayoutParams(lp);
    if (isDelete)
      button.setCompoundDrawablesWithIntrinsicBounds(deleteIcon, null, null, null);
    button.setText(text);
    button.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
    // The tag keeps the delete flag so setControlsSize can find that key and centre its icon.
    button.setTag(Boolean.valueOf(isDelete));
    button.setOnClickListener(new KeyClickListener(this, isDelete, text));

    keys.add(button);

    return button;
  }

  private ImageView createOneNumberView() {
    ImageView view;
    LinearLayout.LayoutParams lp;

    lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.setMargins(margin, margin, margin, margin);
    lp.height = btnSize;
    lp.width = btnSize;
    view = new ImageView(getContext());
    view.setLayoutParams(lp);
    // FIT_CENTER scales the bullet drawable into whatever size setControlsSize gives the slot.
    view.setBackgroundColor(0xFFCCCCCC);
    view.setScaleType(ScaleType.FIT_CENTER);
    code.add(view);
    return view;
  }

  private void errorDialog(String title, String message) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

    builder.setTitle(title);
    builder.setMessage(message);
    builder.setNegativeButton(EReaderApp.appContext
        .getString(R.string.standard_error_message_btn_default_text), null);

    AlertDialog dlg = builder.create();
    dlg.show();
  }

  private int getContentHeight() {
    // Adds up the measured heights, so the children must already be measured. On phones there is a
    // margin/2 top gap, and the subtitle counts only when getInfo is non-empty, the same test
    // onLayout uses.
    int result = (EReaderApp.isTablet ? 0 : margin / 2) + title.getMeasuredHeight();
    if (!AnalyticsParams.isEmpty(getInfo()))
      result += subtitle.getMeasuredHeight();
    result += codes.getMeasuredHeight() + margin + keyboard.getMeasuredHeight();

    return result;
  }

  private String getInfo() {
    // Disable mode always gets the turn-off text; the two new-code steps get the child-protection
    // text; anything else gets "", which hides the subtitle.
    return viewType == VIEW_TYPE_DISABLE ? EReaderApp.appContext
        .getString(R.string.turn_off_passcode_info)
        : step == STEP_ENTER_NEW || step == STEP_CONFIRM_NEW ? EReaderApp.appContext
            .getString(R.string.passcode_to_prevent_your_children) : "";
  }

  private String getTitle() {
    int res = R.string.enter_your_passcode;
    if (viewType == VIEW_TYPE_DISABLE)
      res = R.string.disable_passcode;
    else if (step == STEP_ENTER_NEW)
      res = R.string.set_passcode;
    else if (step == STEP_CONFIRM_NEW)
      res = R.string.confirm_passcode;
    return EReaderApp.appContext.getString(res);
  }

  private int measure(int parentWidth, int w, int h) {
    // This local shadows the field: it becomes the slot margin, scaled by key height. Example:
    // margin 10, btnSize 40, h 80 gives 20.
    int btnWidth = margin * h / btnSize;
    setControlsSize(w, h, btnWidth);

    // A spec of 0 is UNSPECIFIED, so both rows report their natural size.
    codes.measure(0, 0);
    keyboard.measure(0, 0);

    // Text width cap: on tablets it is the wider of the code row plus a margin and the keypad; on
    // phones it is the parent width. One margin is then taken off on tablets and two on phones.
    int pw = EReaderApp.isTablet ? Math.max(codes.getMeasuredWidth() + margin, keyboard
        .getMeasuredWidth()) : parentWidth;
    pw = pw - (EReaderApp.isTablet ? margin : 2 * margin);
    int w_ = MeasureSpec.makeMeasureSpec(pw, MeasureSpec.AT_MOST);
    title.measure(w_, 0);
    subtitle.measure(w_, 0);

    return getContentHeight();
  }

  /**
   * Delete drops the last character and does nothing on empty input. A digit is appended only
   * below four characters, so a fifth key press is ignored. Example: "12" plus "3" gives "123" and
   * bullets the first three slots. The new string is returned, not stored.
   */
  final String processKey(String k, String code_, boolean isDelete) {
    int len;
    if (isDelete)
      code_ = code_.substring(0, (len = code_.length()) == 0 ? 0 : len - 1);
    else if (code_.length() < PASS_CODE_LENGTH)
      code_ += k;

    // update UI
    int i = 0;
    ImageView view;
    for (Iterator it = code.iterator(); it.hasNext();) {
      view = (ImageView) it.next();
      view.setImageDrawable(i < code_.length() ? getResources().getDrawable(R.drawable.bn_bullit)
          : null);
      view.invalidate();
      i++;
    }

    return code_;
  }

  /**
   * Leaves step unchanged; update() then sets the texts for the current step and empties the
   * slots.
   */
  private void reset() {
    passCode = "";
    newPassCode = "";
    confirmPassCode = "";
    update();
  }

  private void setControlsSize(int width, int height, int btnWidth) {
    LinearLayout.LayoutParams lp;

    // code
    lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    // Each slot is 80% of the key height, with padding of a third of that side. Example: h 100
    // gives side 80 and padding 26.
    lp.width = height * 8 / 10;
    lp.height = height * 8 / 10;
    int padding = lp.width * 1 / 3;
    // All slots share one LayoutParams instance.
    lp.setMargins(btnWidth, btnWidth, btnWidth, btnWidth);
    ImageView view;
    for (Iterator it = code.iterator(); it.hasNext();) {
      view = (ImageView) it.next();
      view.setLayoutParams(lp);
      view.setPadding(padding, padding, padding, padding);
    }

    // keyboard
    keyboardFontSize = height * 4 / 10;
    lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.width = width;
    lp.height = height;
    Button button;
    for (Iterator it = keys.iterator(); it.hasNext();) {
      button = (Button) it.next();
      button.setLayoutParams(lp);
      button.setTextSize(TypedValue.COMPLEX_UNIT_PX, keyboardFontSize);
      if (((Boolean) button.getTag()).booleanValue())
        button.setPadding((width - deleteIcon.getIntrinsicWidth()) / 2, 0, 0, 0);
    }
  }

  private void update() {
    title.setText(getTitle());
    subtitle.setText(getInfo());
    // Hidden when there is no info text, so the layout and getContentHeight skip it.
    subtitle.setVisibility(AnalyticsParams.isEmpty(getInfo()) ? GONE : VISIBLE);
    clearCode();
  }

  final void validatePasscode() {
    String curPascode;
    // Entering: the typed code must equal the stored one, ignoring case. In set mode a match moves
    // on to typing a new code; in the other modes it runs done. A mismatch shows an error and
    // clears the typed code.
    if (step == STEP_ENTER) {
      curPascode = Preferences.getString("childProfilePasscode", "");
      if (passCode.equalsIgnoreCase(curPascode)) {
        if (viewType == VIEW_TYPE_SET) {
          step = STEP_ENTER_NEW;
          update();
        }
        else if (done != null)
          done.run();
      }
      else {
        errorDialog(EReaderApp.appContext.getString(R.string.enter_passcode),
            EReaderApp.appContext.getString(R.string.passcode_error));
        clearCode();
        passCode = "";
      }
    }
    else if (step == STEP_ENTER_NEW) {
      // No check here: the new code is kept for the confirm comparison, while update() clears the
      // slots.
      step = STEP_CONFIRM_NEW;
      update();
    }
    else if (step == STEP_CONFIRM_NEW)
      if (newPassCode.equalsIgnoreCase(confirmPassCode)) {
        // A saved code also turns the passcode flag on before done runs.
        Preferences.put("childProfilePasscode", newPassCode);
        Preferences.put("childPasscodeOn", true);
        if (done != null)
          done.run();
      }
      else {
        errorDialog(EReaderApp.appContext.getString(R.string.set_passcode),
            EReaderApp.appContext.getString(R.string.passcode_validation_error));
        clearCode();
        // Only the confirmation is cleared, so a retry compares against the same new code.
        confirmPassCode = "";
      }
  }

  /**
   * Handled only in the confirm step, where it goes back to typing a new code and clears all three
   * strings. It returns false otherwise so the caller can handle Back.
   */
  public boolean goBack() {
    boolean result = true;
    if (step == STEP_CONFIRM_NEW) {
      step = STEP_ENTER_NEW;
      reset();
    }
    else
      result = false;

    return result;
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // these layouts were measured
    int width = r - l;
    int height = b - t;
    int w = title.getMeasuredWidth();
    int h = title.getMeasuredHeight();
    int left = (width - w) / 2;
    // Content is centred vertically but never starts above margin/2 on phones or 0 on tablets.
    int top = Math.max(EReaderApp.isTablet ? 0 : margin / 2, (height - getContentHeight()) / 2);
    title.layout(left, top, left + w, top + h);
    top = top + h;

    if (!AnalyticsParams.isEmpty(getInfo())) {
      w = subtitle.getMeasuredWidth();
      h = subtitle.getMeasuredHeight();
      left = (width - w) / 2;
      subtitle.layout(left, top, left + w, top + h);
      top += h;
    }

    // The keypad always sits against the bottom edge.
    int keyboardTop = height - keyboard.getMeasuredHeight();
    w = codes.getMeasuredWidth();
    h = codes.getMeasuredHeight();
    // If the slots plus a margin would overlap the keypad, top moves by half the (possibly
    // negative) gap. Example: top 100, h 60, keyboardTop 150 gives top += −5, so 95.
    if (top + margin + h > keyboardTop)
      top += (keyboardTop - top - h) / 2;
    else
      top += margin;
    left = (width - w) / 2;
    codes.layout(left, top, left + w, top + h);

    w = keyboard.getMeasuredWidth();
    left = (width - w) / 2;
    keyboard.layout(left, keyboardTop, left + w, height);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int h = MeasureSpec.getSize(heightMeasureSpec);
    int w = MeasureSpec.getSize(widthMeasureSpec);

    // Key height starts at a seventh of the smaller side. Example: 600×1000 portrait gives hh 85
    // and ww max(170, 200) = 200.
    int hh = Math.min(w, h) / 7;
    int ww;
    if (w < h) {// Portrait
      // key width at least a third of the view width
      ww = Math.max(hh * 2, w / 3);
    }
    else
      ww = hh * 2;

    // shrink keys until the content fits the available height
    int newHeight = measure(w, ww, hh);
    // Each pass cuts key height by 5% and widens keys by 5% until the content fits or the height
    // reaches 0. Example: 85→80 and 200→210.
    while (newHeight > h && hh > 0) {
      hh = hh * 95 / 100;
      ww = ww + ww / 20;
      newHeight = measure(w, ww, hh);
    }

    // Tablets wrap to the content width and to the lesser of content height and available height;
    // phones take the full spec size.
    setMeasuredDimension(EReaderApp.isTablet ? Math.max(
        codes.getMeasuredWidth() + margin, keyboard.getMeasuredWidth()) : w,
        (EReaderApp.isTablet ? Math.min(getContentHeight(), h) : h));
  }

  /**
   * @param type
   *          VIEW_TYPE_*
   * @param done
   *          called after successful pascode enter.
   * 
   * @see #VIEW_TYPE_ENTER
   * @see #VIEW_TYPE_SET
   * @see #VIEW_TYPE_DISABLE
   */
  public void set(int type, Runnable done) {
    this.viewType = type;
    this.done = done;
    // Set mode first asks for the existing code when one is stored, otherwise it goes straight to
    // a new code. Other type values leave step unchanged.
    if (viewType == VIEW_TYPE_SET)
      step = Preferences.getString("childProfilePasscode", "").length() > 0 ? STEP_ENTER
          : STEP_ENTER_NEW;
    else if (viewType == VIEW_TYPE_ENTER || viewType == VIEW_TYPE_DISABLE)
      step = STEP_ENTER;

    // The title is enlarged by 20% whenever a subtitle will show.
    title.setTextSize(TypedValue.COMPLEX_UNIT_PX, AnalyticsParams.isEmpty(getInfo()) ? fontSize
        : fontSize * 12 / 10);
    subtitle.setText(getInfo());

    reset();
  }
}
