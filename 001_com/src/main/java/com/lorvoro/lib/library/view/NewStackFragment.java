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

import com.lorvoro.lib.library.LibraryApplication;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.controller.ContentManager;
import com.lorvoro.lib.library.model.ShelfKey;
import com.lorvoro.library.common.dao.LibraryDao;

/**
 * Asks for a new shelf name in a custom action bar with cancel and action buttons. The host
 * activity must implement ContentManager.
 */
public class NewStackFragment extends Fragment {

	private Activity mActivity;
	private TextView mActionBtn;
	private EditText mNewStackName;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// create the view
		View v = inflater.inflate(R.layout.new_stack, container, false);
		// get the edit text
		mNewStackName = (EditText) v.findViewById(R.id.new_stack_name);
		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for action bar, input method and ContentManager calls made after attach.
		mActivity = activity;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs after onCreateView, so mNewStackName exists when the text watcher is attached.
		// Set up only on the first start, so the saved options stay the original ones.
		if (mActionBtn == null) {
			setupActionBar();
		}
	}

	@Override 
	public void onResume() {
		super.onResume();

		// open the keyboard for the EditText
		InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED opens the keyboard without waiting for the user to tap the field.
		imm.showSoftInput(mNewStackName, InputMethodManager.SHOW_FORCED);
	}

	private void setupActionBar() {

		// inflate the custom action bar view
		View actionView = mActivity.getLayoutInflater().inflate(R.layout.actionbar_edit_content_mode, null);
		ImageView cancelBtn = (ImageView)actionView.findViewById(R.id.cancel_btn);
		TextView stackName = (TextView)actionView.findViewById(R.id.title);
		stackName.setText(R.string.my_shelves_create_new_shelf);
		mActionBtn = (TextView)actionView.findViewById(R.id.action);
		// The button is enabled again only by the watcher below, once the text is not empty.
		mActionBtn.setEnabled(false); // disabled when there is no text

		// Captured before DISPLAY_SHOW_CUSTOM is set at the end of this method, so done and cancel
		// can restore the earlier options.
		final int oldActionBarOption = mActivity.getActionBar().getDisplayOptions();

		// when the text changes, enable the action button if it's not empty
		mNewStackName.addTextChangedListener(new TextWatcher() {

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void afterTextChanged(Editable s) {
				if(s.length() == 0) {
					mActionBtn.setEnabled(false);
				}
				else {
					mActionBtn.setEnabled(true);
				}
			}
		});

		// save the new stack name when the done button is clicked
		mActionBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// check if their is a shelf with the same name
				final String finalShelfName = NewStackFragment.this.mNewStackName.getText().toString();
				// An empty name does nothing. The duplicate lookup runs on the background thread
				// because it queries the dao.
				if(!TextUtils.isEmpty(finalShelfName)) {
					LibraryApplication.BgUiTask<Void, Boolean> actionHandler = new LibraryApplication.BgUiTask<Void, Boolean>() {
						@Override
						protected Boolean runInBg(Void input, LibraryDao dao) {
							// No shelf id for the name means no duplicate.
							return TextUtils.isEmpty(dao.getShelfId(finalShelfName));
						}
						protected void runOnUi(Void input, Boolean noDups) {
							// A duplicate keeps the fragment open and shows an alert naming the
							// shelf.
							if(noDups) {

								// the shelf key object for the new stack to be created
								ShelfKey shelfKey = new ShelfKey(null, NewStackFragment.this.mNewStackName.getText().toString());
								((ContentManager)mActivity).onManageShelfContent(shelfKey, true);

								// change the action bar and hide the keyboard
								mActivity.getActionBar().setDisplayOptions(oldActionBarOption);
								InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(
										Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(mNewStackName.getWindowToken(), 0);
							}
							else {
								((ContentManager)mActivity).getCommunicator().showAlertDialog(
										getString(R.string.shelf_name_exists_title),
										getString(R.string.shelf_name_exists_msg, finalShelfName));
							}
						}
					};
					LibraryApplication.executeFirst(actionHandler);
				}
			}
		});

		// stop editing when the cancel btn is clicked
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// change the action bar
				mActivity.getActionBar().setDisplayOptions(oldActionBarOption);
				// hide the keyboard
				InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
				mActivity.finish();
			}
		});

		// add the custom view
		mActivity.getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.MATCH_PARENT);
		mActivity.getActionBar().setCustomView(actionView, lp);
	}
}
