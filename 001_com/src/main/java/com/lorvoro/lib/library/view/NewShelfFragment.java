/*
 * Shows a screen for naming a new shelf, with a custom action bar that holds cancel, a title and a
 * create action. The create action stays disabled while the text field is empty. On click, a
 * background step checks the trimmed name against existing shelves via LibraryDao.getShelfId, and
 * the UI step then either creates the shelf or shows an already-exists alert. If a PRODUCT_KEY
 * argument was passed, the shelf is created for that product through the shelves handler;
 * otherwise the host opens shelf content management for a new ShelfKey. Both create and cancel
 * restore the action bar display options saved before the custom view was installed.
 */
package com.lorvoro.lib.library.view;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.LibraryApplication;
import com.lorvoro.lib.library.controller.ContentManager;
import com.lorvoro.lib.library.model.ProductKey;
import com.lorvoro.lib.library.model.ShelfKey;
import com.lorvoro.library.common.dao.LibraryDao;

public class NewShelfFragment extends Fragment {

    /**
     * Host set in onAttach. It is cast to ContentManager for all shelf actions, so the host
     * activity must implement that interface.
     */
    private Activity mActivity;

    private EditText mNewStackName;
    private TextView mActionBtn;
    /**
     * Action bar display options captured the first time setupActionBar runs. It is an Integer so
     * that null means not yet saved, which stops a later onStart from overwriting the original
     * options with the custom-only ones.
     */
    private Integer mOldActionBarOption;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.new_stack, container, false);
        // onCreateView runs before onStart, so this field is set by the time setupActionBar
        // attaches its text watcher and click listener.
        mNewStackName = (EditText) v.findViewById(R.id.new_stack_name);
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onStart() {
        super.onStart();
        setupActionBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the keyboard open on every resume so the user can type the name straight away.
        imm.showSoftInput(mNewStackName, InputMethodManager.SHOW_FORCED);
    }

    private void setupActionBar() {
        View actionView = mActivity.getLayoutInflater().inflate(R.layout.actionbar_edit_content_mode, null);

        ImageView cancelBtn = (ImageView) actionView.findViewById(R.id.cancel_btn);
        TextView stackName = (TextView) actionView.findViewById(R.id.title);
        stackName.setText(R.string.my_shelves_create_new_shelf);

        mActionBtn = (TextView) actionView.findViewById(R.id.action);

        // Disabled until the watcher below sees text, since the field starts empty.
        mActionBtn.setEnabled(false);

        if (mOldActionBarOption == null) {
            mOldActionBarOption = mActivity.getActionBar().getDisplayOptions();
        }
        // Copied into a final local so the anonymous listeners below can restore it.
        final int oldActionBarOption = mOldActionBarOption;

        // The watcher only checks length, so a name of only spaces still enables the button. The
        // click handler then trims it and does nothing if no characters are left.
        mNewStackName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    mActionBtn.setEnabled(false);
                } else {
                    mActionBtn.setEnabled(true);
                }
            }
        });
        mActionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String inputText = mNewStackName.getText().toString();

                if (inputText != null) {
                    String trimmedShelfName = inputText.trim();
                    if (!TextUtils.isEmpty(trimmedShelfName)) {

                        final String finalShelfName = trimmedShelfName;
                        LibraryApplication.BgUiTask<Void, Boolean> actionHandler = new LibraryApplication.BgUiTask<Void, Boolean>() {

                            @Override
                            protected Boolean runInBg(Void input, LibraryDao dao) {
                                // An empty or null shelf id means no shelf has this name, so true
                                // means the name is free. For example, entering an existing
                                // shelf's name yields false, and the alert below is shown.
                                return TextUtils.isEmpty(dao.getShelfId(finalShelfName));
                            }

                            @Override
                            protected void runOnUi(Void input, Boolean success) {
                                if (success) {
                                    // PRODUCT_KEY is read from the fragment arguments, so the
                                    // fragment must be created with an arguments bundle or
                                    // getArguments() returns null here.
                                    ProductKey productKey = (ProductKey) getArguments().getSerializable("PRODUCT_KEY");
                                    if (productKey != null) {
                                        ContentManager contentManager = (ContentManager) mActivity;
                                        contentManager.getShelvesHandler().onCreateNewShelf(finalShelfName, productKey);
                                    } else {
                                        // Without a product, a ShelfKey with no id and the new
                                        // name is handed to the host's shelf content management,
                                        // with true passed as the flag.
                                        ShelfKey shelfKey = new ShelfKey(null, finalShelfName);
                                        ((ContentManager) mActivity).onManageShelfContent(shelfKey, true);
                                    }

                                    // The saved options are restored and the keyboard hidden only
                                    // on success. On a name clash the screen stays as it is, so
                                    // the user can edit the name.
                                    mActivity.getActionBar().setDisplayOptions(oldActionBarOption);

                                    InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(mNewStackName.getWindowToken(), 0);

                                } else {
                                    ((ContentManager)mActivity).getCommunicator().showAlertDialog(
                                            getString(R.string.shelf_name_exists_title),
                                            getString(R.string.shelf_name_exists_msg,
                                                    finalShelfName));
                                }
                            }

                        };
                        // LibraryApplication.executeFirst receives the task, supplies a dao to
                        // runInBg and passes its Boolean result to runOnUi.
                        LibraryApplication.executeFirst(actionHandler);
                    }
                }

            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.getActionBar().setDisplayOptions(oldActionBarOption);
                InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Cancel restores the saved options, hides the keyboard through the currently
                // focused view's window, and finishes the whole activity rather than only this
                // fragment.
                imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
                mActivity.finish();
            }
        });
        // show only the custom action view
        mActivity.getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        // MATCH_PARENT in both directions lets the custom view fill the whole action bar.
        final ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        mActivity.getActionBar().setCustomView(actionView, lp);
    }
}
