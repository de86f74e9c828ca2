package com.bn.nook.reader.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.app.lib.R;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.lib.interfaces.GotoPageInterface;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.lib.util.Constants;

/**
 * Goto page view.
 */
public class GotoPageView extends RelativeLayout {
    /**
     * The view lets the user type a 1-based page number and jump there. It is dismissed by the
     * close button, the back key or a valid jump.
     */
    private static final String TAG = GotoPageView.class.getSimpleName();

    private GotoPageInterface mChapterView;
    private EditText mGotoPageText;
    private int mPageCount;

    /**
     * Constructor.
     * @param context the context
     */
    public GotoPageView(Context context) {
        super(context);
        init();
    }

    /**
     * Constructor.
     * @param context the context
     * @param attrs attributes from the layout
     */
    public GotoPageView(Context context, AttributeSet attrs) {
    	super(context, attrs);

        init();
    }
    
    /**
     * Initializes this view.
     */
    private void init() {
        inflate(getContext(), R.layout.goto_page_layout, this);

        // Listen for user's closing the view
        findViewById(R.id.close_btn).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                hideGotoPageView();
                ((ReaderActivity) getContext()).getAddOnManager().handleMessage(18);
            }
        });

        mGotoPageText = (EditText) findViewById(R.id.search_field);
        // This is only the count at construction. showGotoPageView reads it again so validation
        // and the hint match the current book.
        mPageCount = Book.getInstance().getTotalPageCount();

        // detect KeyBoard show/hide event, possible action to search
        mGotoPageText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            // detect the event IME_ACTION_GO - search button pressed
            public boolean onEditorAction(TextView textField, int actionId, KeyEvent keyEvent) {
                // Only the GO action triggers a jump. Every other editor action is still consumed
                // below and does nothing.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    validateAndJump();
                }

                // always consume the action
                return true;
            }
        });

        // Handle the keyboard-hide key code and the enter keys.
        mGotoPageText.setOnKeyListener(new OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {
            	boolean consumed = false;

                // Only key-down is handled, so the matching key-up is never consumed here.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // A key-down with code -3 is consumed and forwarded to the add-on manager. All
                    // other keys except the enter keys fall through.
                    if (keyCode == -3) {
                        ((ReaderActivity) getContext()).getAddOnManager().handleMessage(16);
                        consumed = true;
                    } else if (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                            || keyCode == KeyEvent.KEYCODE_ENTER) {
                        validateAndJump();
                        consumed = true;
                    }
                }

                return consumed; 
            }
        });
    }

    /**
     * Validates the user input and jumps to the specific page in the document.
     */
    private void validateAndJump() {
        // Invalid input never jumps. validateUserInput clears the field and shows a toast instead.
        if (validateUserInput()) {
            jumpToPage();
        }
    }

    /**
     * Navigates to the specified page in the document.
     */
    private void jumpToPage() {
        // Without a chapter view, even valid input does nothing and the view stays open.
        if (mChapterView != null) {
            int pageNumber = getPageNumber();
            // The current location goes into history before the jump, so it still refers to the
            // page being left.
            mChapterView.addHistory(
                    ReaderActivity.getReaderEngine().getCurrentLocation());

            // For example, an entry of 12 is sent as page index 11.
            ReaderActivity readerActivity = ReaderActivity.fromView(this);
            readerActivity.sendMessage(14, pageNumber - 1, 
                    0, null); // pages are 0 based
            
            ((ReaderActivity) getContext()).getAddOnManager().handleMessage(7);
            ReaderActivity.fromView(this).setModePureReading();
        }
    }

    /**
     * Gets the page number from the user's input.
     * @return the page number
     */
    private int getPageNumber() {
        final String pageNumberStr = mGotoPageText.getText().toString();
        // -1 is returned for empty, non-numeric or out-of-int-range text. Validation always
        // rejects it because it is not above 0.
        int pageNumber = -1;
        
        if (!TextUtils.isEmpty(pageNumberStr)) {
            try {
                pageNumber = Integer.parseInt(pageNumberStr);
            }
            catch (NumberFormatException e) {
            	if (Constants.DBG) Log.d(TAG, "getPageNumber", e);
            	else Log.w(TAG, "getPageNumber" + e.toString());
            }
        }
        
        return pageNumber;
    }

    /**
     * Validates the user's input.
     * @return true if the user entered a valid page number
     */
    private boolean validateUserInput() {
        final int pageNumber = getPageNumber();
        // The valid range is 1 to mPageCount inclusive. If the count is 0 or less, no input
        // passes.
        final boolean valid = pageNumber <= mPageCount && pageNumber > 0;
        
        if (!valid) {
        	if (Constants.DBG) Log.d(TAG, "validateUserInput: invalid page number: " + pageNumber);
        	
            mGotoPageText.setText("");
            mGotoPageText.setHint(String.format(
                    getContext().getResources().getString(R.string.enter_page_number_hint),  mPageCount));
            Toast toast = Toast.makeText(getContext(), R.string.invalid_page_number, Toast.LENGTH_SHORT);
            toast.show();
        }

        return valid;
    }

    /**
     * Shows the onscreen keyboard.
     */
    private void showKeyboard() {
        // The posted runnable runs after the caller returns, so it runs after showGotoPageView has
        // focused the field and made the view visible.
        mGotoPageText.postDelayed(new Runnable() {
            public void run() {
            	if (Constants.DBG) Log.d(TAG, "showKeyboard");
            	
                InputMethodManager imm =
                    (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mGotoPageText, InputMethodManager.SHOW_FORCED);
            }
        }, 50);
    }

    /**
     * Handles the onKeyDown from our parent if it was not handled.  We look for the back key:  if
     * back is pressed, this view should be dismissed.
     * @param keyCode the key code
     * @param event the key event
     * @return true if the key was consumed; false otherwise
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed;

        // Unlike the close button and the pre-IME back path, this path sends no add-on message.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            hideGotoPageView();
            consumed = true;
        }
        else {
            consumed = super.onKeyDown(keyCode, event);
        }

        return consumed;
    }

    /**
     * Handles the key event before the IME gets it. If the IME is active for
     * the page field and the key is back, just hide.
     * @param keyEvent the key event
     * @return true if the key was consumed; false otherwise
     */
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent keyEvent) {
        boolean backEventIntercept = false;

        InputMethodManager imm =
            (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // While the IME is bound to the field, back is intercepted before the IME sees it. It
        // closes the whole view the same way the close button does.
        if (imm.isActive(mGotoPageText)) {
            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                hideGotoPageView();
                ((ReaderActivity) getContext()).getAddOnManager().handleMessage(18);
                backEventIntercept = true;
            }
        }

        if (backEventIntercept) {
            return true;
        }

        return super.dispatchKeyEventPreIme(keyEvent);
    }

    /**
     * Assigns the chapter view.
     * @param chapterView the chapter view 
     */
    public void setChapterView(GotoPageInterface chapterView) {
        mChapterView = chapterView;
    }

    /**
     * Shows this view.
     */
    public void showGotoPageView() {
        // The keyboard request is posted now but runs only after the focus and visibility calls
        // below.
        showKeyboard();

        // refresh the page count of the current book
        mPageCount = Book.getInstance().getTotalPageCount();
        
        // Set up page hint
        mGotoPageText.setText("");
        mGotoPageText.setHint(String.format(
                getContext().getResources().getString(R.string.enter_page_number_hint),  mPageCount));

        mGotoPageText.requestFocus();
        setVisibility(View.VISIBLE);
    }

    /**
     * Hides this view.
     */
    public void hideGotoPageView() {
        InputMethodManager imm =
            (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden through the field's window token before the view is removed from
        // layout.
        imm.hideSoftInputFromWindow(mGotoPageText.getWindowToken(), 0);

        setVisibility(View.GONE);
    }
}
