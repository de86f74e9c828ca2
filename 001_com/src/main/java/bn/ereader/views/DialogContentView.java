/*
 * Base dialog panel that sizes its fonts, margins, logo and close button from the screen's larger
 * dimension, then lays out a header made of the logo, the title and the close button. The
 * constructor computes these sizes. margin, fontSize, titleFontSize and buttonFontSize are static,
 * so every new instance overwrites them for all dialogs, and the static helpers setTitle and
 * fitButtonsWidth read whatever was set last. Subclasses build their inputs and buttons with the
 * create helpers and call measureHeader with their measured width. They then read getHeaderHeight
 * and getButtonHeight, because both of these return measured heights. On tablets the panel also
 * draws the logo and shows the close button.
 */
package bn.ereader.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import lib.common.util.text.StringUtil;
import com.lorvoro.app.lib.R;
import bn.ereader.app.EReaderApp;

public class DialogContentView extends ViewGroup {

  /**
   * Added to the margin on tablets only, where the panel uses the dialog box drawable instead of a
   * plain white background.
   */
  private static final int BACKGROUND_SHADOW_WIDTH = 8;

  /**
   * The margin is the screen's larger dimension divided by this, e.g. 1280 / 45 = 28 px.
   */
  private static final int MARGIN_RATION = 45;

  public TextView title;

  /**
   * Base text size in pixels, set by each constructor and shared by all instances, as are the
   * other static sizes.
   */
  public static int fontSize;

  protected static int buttonFontSize;

  protected static int margin;

  protected static int titleFontSize;

  /**
   * Side of the square close button: the larger of half the close image's width and half of
   * fontSize.
   */
  protected int closeSize;

  /**
   * Side of the square the logo is scaled into, and also the height the title is centered against
   * in onLayout.
   */
  protected int logoSize;

  protected Bitmap logo;

  protected ImageButton close;

  protected Button submit;

  protected Button cancel;

  public DialogContentView(Context context) {
    super(context);
    LinearLayout.LayoutParams layoutParams =
        new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    layoutParams.gravity = Gravity.CENTER;
    setLayoutParams(layoutParams);
    if (EReaderApp.isTablet) {
      setBackgroundResource(R.drawable.c_dialog_box);
    } else {
      setBackgroundColor(Color.WHITE);
    }

    // The sizes are derived in this order because titleFontSize and buttonFontSize are percentages
    // of fontSize, and logoSize depends on titleFontSize.
    margin = getContentMargin(context);
    fontSize = getFontSize(context);
    titleFontSize = getTitleFontSize(fontSize);
    buttonFontSize = getButtonFontSize(fontSize);

    Bitmap closeImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.x_close);
    // If the image cannot be decoded its width counts as 0, which leaves closeSize at fontSize /
    // 2; e.g. a 48 px image with fontSize 23 gives max(24, 11) = 24.
    int closeImageSize = closeImage != null ? closeImage.getWidth() / 2 : 0;
    closeSize = Math.max(closeImageSize, fontSize / 2);

    // e.g. a titleFontSize of 28 gives a 42 px logo.
    logoSize = 3 * titleFontSize / 2;

    // Load the logo.
    logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);

    // The close button and add it to the view.
    close = createCloseButton(context);
    close.setContentDescription(EReaderApp.appContext.getResources().getString(
        R.string.closebutton));
    addView(close);
    // hide close button on non-tablet devices.
    close.setVisibility(EReaderApp.isTablet ? VISIBLE : GONE);
  }

  protected ImageButton createCloseButton(Context context) {
    ImageButton close = new ImageButton(context);
    close.setId(R.id.close_dialog);
    close.setBackgroundResource(R.drawable.x_close_selector);

    // The transparent color replaces the selector background set just above, so the pressed-state
    // selector appears only through the image.
    close.setBackgroundColor(0x00000000);
    close.setImageResource(R.drawable.x_close_selector);
    // Draws the image unscaled in the middle of the closeSize square that measureHeader gives the
    // button.
    close.setScaleType(ImageView.ScaleType.CENTER);
    return close;
  }

  protected EditText createEditText(Context context, int id, int hint, int textSize, int flags,
      int imeOptions, int maxCharacters) {
    TextFieldInput editText = new TextFieldInput(this, context);
    editText.setBackgroundResource(R.drawable.s_text_field);
    editText.setId(id);
    // Padding follows the text size, e.g. 23 px text gives 11 px left and right and 2 px top and
    // bottom.
    editText.setPadding(textSize / 2, textSize / 10, textSize / 2, textSize / 10);
    editText.setHint(hint);
    editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    // flags are added on top of plain text input, so callers pass only variation flags.
    editText.setInputType(InputType.TYPE_CLASS_TEXT | flags);
    editText.setImeOptions(imeOptions);
    editText.setSingleLine(false);
    editText.setTypeface(EReaderApp.sansTypeface);
    // A maxCharacters of 0 means no length limit; any other value installs a LengthFilter that
    // replaces any filters set earlier.
    if (maxCharacters != 0) {
      editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxCharacters)});
    }
    return editText;
  }

  /**
   * The negative and positive buttons differ only in background drawable and text color: black
   * text on the negative one, white on the positive one.
   */
  protected Button createNegativeButton(Context context, int id, int stringId, int textSize) {
    Button button = new Button(context);
    button.setId(id);
    button.setBackgroundResource(R.drawable.sign_button);
    button.setText(stringId);
    button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    button.setTextColor(Color.BLACK);
    button.setTypeface(EReaderApp.defaultTypeface);
    button.setSingleLine();

    return button;
  }

  protected Button createPositiveButton(Context context, int id, int stringId, int textSize) {
    Button button = new Button(context);
    button.setId(id);
    button.setBackgroundResource(R.drawable.dialog_button);
    button.setText(stringId);
    button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    button.setTextColor(Color.WHITE);
    button.setTypeface(EReaderApp.defaultTypeface);
    button.setSingleLine();

    return button;
  }

  protected TextView createTextView(Context context, int stringId, int textSize) {
    TextView textView = new TextView(context);
    // A stringId of 0 leaves the view without text, so the caller can set it later.
    if (stringId != 0) {
      textView.setText(stringId);
    }
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    textView.setTextColor(Color.BLACK);
    textView.setTypeface(EReaderApp.sansTypeface);

    return textView;
  }

  protected TextView createTextView(Context context, String string, int textSize) {
    TextView textView = new TextView(context);
    // Like the id overload, but skips setText for any string that StringUtil.isEmpty reports as
    // empty.
    if (!StringUtil.isEmpty(string)) {
      textView.setText(string);
    }
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    textView.setTextColor(Color.BLACK);
    textView.setTypeface(EReaderApp.sansTypeface);

    return textView;
  }

  /**
   * Returns the taller of the two buttons' measured heights, or 0 if neither exists; it is
   * meaningful only after the buttons have been measured, e.g. by fitButtonsWidth.
   */
  protected int getButtonHeight() {
    int height = 0;

    if (cancel != null) {
      height = cancel.getMeasuredHeight();
    }
    if (submit != null) {
      height = Math.max(height, submit.getMeasuredHeight());
    }

    return height;
  }

  // Height of the header: the logo (tablets only) or the title, whichever is taller.
  protected int getHeaderHeight() {
    int height = EReaderApp.isTablet ? logoSize : 0;
    // The title's measured height is 0 until measureHeader has run, so that call must come first.
    if (title != null) {
      height = Math.max(height, title.getMeasuredHeight());
    }
    return height;
  }

  private int getContentMargin(Context context) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    int maxDimension = Math.max(metrics.widthPixels, metrics.heightPixels);
    // e.g. on a 1280x800 tablet, 1280 / 45 = 28 plus the 8 px shadow gives 36; a phone with the
    // same screen gets 28.
    int margin = maxDimension / MARGIN_RATION
        + (EReaderApp.isTablet ? BACKGROUND_SHADOW_WIDTH : 0);
    return margin;
  }

  private int getFontSize(Context context) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    int maxDimension = Math.max(metrics.widthPixels, metrics.heightPixels);
    // 1.8% of the larger dimension, e.g. 1280 * 18 / 1000 = 23 px, but never below the
    // sign_in_up_min_font_size dimension.
    return Math.max(maxDimension * 18 / 1000,
        context.getResources().getDimensionPixelSize(R.dimen.sign_in_up_min_font_size));
  }

  private int getButtonFontSize(int fontSize) {
    // Integer percentage of fontSize, 40% larger here, e.g. 23 + 920 / 100 = 23 + 9 = 32.
    return fontSize + 40 * fontSize / 100;
  }

  private int getTitleFontSize(int fontSize) {
    // 25% larger, e.g. 23 + 575 / 100 = 23 + 5 = 28.
    return fontSize + 25 * fontSize / 100;
  }

  // Given the header layout width, measure the close button and the title.
  protected void measureHeader(int totalWidth) {
    int closeWidthSpec = MeasureSpec.makeMeasureSpec(closeSize, MeasureSpec.EXACTLY);
    int closeHeightSpec = MeasureSpec.makeMeasureSpec(closeSize, MeasureSpec.EXACTLY);
    // The title's width bound is the total width less both margins, the logo, and either the close
    // button (tablets) or one more margin; e.g. 600 - 72 - 42 - 24 = 462 on a tablet with margin
    // 36, logo 42 and close button 24.
    int titleWidth = totalWidth - 2 * margin;
    close.measure(closeWidthSpec, closeHeightSpec);
    if (title != null) {
      int offset = EReaderApp.isTablet ? closeSize : margin;
      int titleWidthSpec = MeasureSpec.makeMeasureSpec(titleWidth - logoSize - offset,
          MeasureSpec.AT_MOST);
      // A height spec of 0 is UNSPECIFIED, so the title takes as many lines as it needs within the
      // width bound.
      title.measure(titleWidthSpec, 0);
    }
  }

  // Fit the submit button and cancel button's layout width.
  public static void fitButtonsWidth(Resources res, Button cancel, Button submit, int min,
      int marginBetweenHV) {
    // min is the width available to both buttons together with the gap marginBetweenHV between
    // them; if either button is missing nothing is changed.
    if (cancel == null || submit == null) {
      return;
    }

    // Reduce the button padding step by step until both buttons fit:
    // - buttonPreferredPaddingX * 2
    // - buttonPreferredPaddingX
    // - buttonMinPaddingX
    // The vertical padding is always half of the horizontal padding.
    int buttonPreferredPaddingX = (int) res.getDimensionPixelSize(R.dimen.button_preferred_padding_x);
    cancel.setPadding(buttonPreferredPaddingX * 2, buttonPreferredPaddingX / 2, buttonPreferredPaddingX * 2, buttonPreferredPaddingX / 2);
    submit.setPadding(buttonPreferredPaddingX * 2, buttonPreferredPaddingX / 2, buttonPreferredPaddingX * 2, buttonPreferredPaddingX / 2);
    // measure(0, 0) passes UNSPECIFIED specs, so each button reports its natural single-line width
    // for its current padding and text size.
    cancel.measure(0, 0);
    submit.measure(0, 0);

    if (cancel.getMeasuredWidth() + submit.getMeasuredWidth() + marginBetweenHV > min) {
      // Use the preferred padding
      cancel.setPadding(buttonPreferredPaddingX, buttonPreferredPaddingX / 2, buttonPreferredPaddingX, buttonPreferredPaddingX / 2);
      submit.setPadding(buttonPreferredPaddingX, buttonPreferredPaddingX / 2, buttonPreferredPaddingX, buttonPreferredPaddingX / 2);

      cancel.measure(0, 0);
      submit.measure(0, 0);
    }

    if (cancel.getMeasuredWidth() + submit.getMeasuredWidth() + marginBetweenHV > min) {
      // Use the minimum padding
      int buttonMinPaddingX = (int) res.getDimensionPixelSize(R.dimen.button_min_padding_x);

      cancel.setPadding(buttonMinPaddingX, buttonMinPaddingX / 2, buttonMinPaddingX, buttonMinPaddingX / 2);
      submit.setPadding(buttonMinPaddingX, buttonMinPaddingX / 2, buttonMinPaddingX, buttonMinPaddingX / 2);
      cancel.measure(0, 0);
      submit.measure(0, 0);
    }

    // At this point, even using the minimum padding option doesn't allow us
    // to display the buttons in one row. We have to decrease the font size.
    int fontSize = buttonFontSize;
    while (fontSize > 1
        && cancel.getMeasuredWidth() + submit.getMeasuredWidth() + marginBetweenHV > min) {
      fontSize -= 1;
      cancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
      cancel.measure(0, 0);

      submit.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
      submit.measure(0, 0);
    }
  }

  /**
   * Static, so it uses titleFontSize from the most recently built dialog; a null title is ignored.
   */
  public static void setTitle(TextView title, int id) {
    if (title != null) {
      title.setText(id);
      title.setTextColor(Color.BLACK);
      title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleFontSize);
      title.setTypeface(EReaderApp.sansTypeface);
    }
  }

  /*
   * Draws the logo in the header on tablets.
   */
  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (EReaderApp.isTablet) {
      // A uniform scale that fits the logo inside a logoSize square, e.g. a 96x72 bitmap with
      // logoSize 42 scales by min(0.4375, 0.583) = 0.4375 to about 42x31.
      float widthScale = ((float) logoSize) / logo.getWidth();
      float heightScale = ((float) logoSize) / logo.getHeight();
      float scale = Math.min(widthScale, heightScale);
      Paint paint = new Paint();
      // Filtering smooths the scaled bitmap.
      paint.setFilterBitmap(true);
      Matrix matrix = new Matrix();
      // The scale is applied before the translation, so the offset is in view pixels and the
      // logo's top-left corner lands at (margin, margin).
      matrix.postScale(scale, scale);
      matrix.postTranslate(margin, margin);
      canvas.drawBitmap(logo, matrix, paint);
    }
  }

  /*
   * Positions the close button and the title.
   */
  @Override
  protected void onLayout(
      boolean changed,
      int left,
      int top,
      int right,
      int bottom) {
    // Layout the close button.
    right -= left;
    // right now holds the view's width, because children are placed in the view's own coordinates;
    // the close button sits margin / 2 in from the top and right edges.
    int w = close.getMeasuredWidth();
    int h = close.getMeasuredHeight();
    close.layout(right - margin / 2 - w, margin / 2, right - margin / 2, h + margin / 2);

    if (title != null) {
      // On tablet, the title is placed to the right of the logo. On other devices,
      // we don't have the logo there.
      int titleLeft = EReaderApp.isTablet ? 3 * margin / 2 + logoSize : margin;
      // Centers the title on the logo's height on every device, e.g. margin 36, logo 42 and a 30
      // px title give top 36 + 6 = 42; a title taller than logoSize starts above margin.
      int titleTop = margin + (logoSize - title.getMeasuredHeight()) / 2;
      title.layout(titleLeft, titleTop, titleLeft + title.getMeasuredWidth(),
          titleTop + title.getMeasuredHeight());
    }
  }
}
