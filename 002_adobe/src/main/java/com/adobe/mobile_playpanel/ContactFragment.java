/*
 * A feedback form where the user types a message, can tick whether it reports a bug, and submits
 * it to a web service on a background thread. The submit button is enabled only while the text box
 * holds at least one character, and the box's font switches between an empty style and a typed
 * style. A submit records an analytics state with the bug flag, then runs a task that shows a
 * blocking progress dialog, sends the feedback, and reports the outcome in a toast. Views are
 * looked up through the activity, so they exist only once the layout from onCreateView is
 * attached.
 */
package com.adobe.mobile_playpanel;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.adobe.app.AppManager;
import com.adobe.core.webapis.UserService;
import com.adobe.mobile.Analytics;
import com.adobe.mobile_playpanel.util.FontManager;
import com.adobe.mobile_playpanel.widget.AbsFragment;

import java.util.HashMap;

public class ContactFragment extends AbsFragment{

	Button bt_commit;
	EditText et_content;
	TextView tv_tips;
	CheckedTextView ctv_isBug;
	boolean isContentEmpty = true;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// These lookups search the activity's view tree, which includes this fragment's inflated
		// layout by the time onActivityCreated runs.
		bt_commit = (Button)getActivity().findViewById(R.id.contact_bt_submit);
		et_content = (EditText)getActivity().findViewById(R.id.contact_et_content);
		tv_tips = (TextView)getActivity().findViewById(R.id.contact_tv_tips);
		ctv_isBug = (CheckedTextView)getActivity().findViewById(R.id.contact_ctv_isbug);
		
		FontManager.changeViewFont(bt_commit, FontManager.ROBOTO_BOLD);
		FontManager.changeViewFont(et_content, FontManager.ROBOTO_THIN_ITALIC);
		FontManager.changeViewFont(tv_tips, FontManager.ROBOTO_REGULAR);
		FontManager.changeViewFont(ctv_isBug, FontManager.ROBOTO_BOLD);
		
		tv_tips.setText(R.string.playpanel_warm_text_1);
		// Without a movement method, links in the tips text would show but not respond to taps.
		tv_tips.setMovementMethod(LinkMovementMethod.getInstance());
		
		ctv_isBug.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A CheckedTextView does not flip its own state on click, so the listener toggles
				// it; the send task and the tracking call both read this state.
				ctv_isBug.toggle();
			}
		});
		
		// The box starts empty, so submitting starts disabled; afterTextChanged enables it again.
		bt_commit.setEnabled(false);
		et_content.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				char[] content = new char[s.length()];
				s.getChars(0, s.length(), content, 0);
				String string = String.copyValueOf(content);
				
				// Only a zero-length text counts as empty, so a single space still enables submit
				// and is sent as it is.
				if(!string.equals("")){
					bt_commit.setEnabled(true);
					FontManager.changeViewFont(et_content, FontManager.ROBOTO_LIGHT);
				}else{
					bt_commit.setEnabled(false);
					FontManager.changeViewFont(et_content, FontManager.ROBOTO_THIN_ITALIC);
				}
				
				
			}
		});
		
		bt_commit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// tracking
				HashMap<String,Object> couters = new HashMap<String, Object>();
				// The bug flag is stored as a Boolean value under the key "Is a Bug?".
				couters.put("Is a Bug?", ctv_isBug.isChecked());
				Analytics.trackState("mobile_playpanel_Action_fragmentFeedback_ClickSubmit", couters);
				
				// A new task is made on each click because an AsyncTask instance can be executed
				// only once.
				AsyncSendFeedBackTask async = new AsyncSendFeedBackTask();
				async.execute();
			}
		});
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_contact, container, false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Analytics.trackState("mobile_playpanel_State_fragment_Feedback", null);
	}

	
	private class AsyncSendFeedBackTask extends AsyncTask<Void, Void, Boolean>{

		ProgressDialog pDialog;
		// The result is shown with the application's context, as the fragment may be detached by then.
		Context context;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			try {
				// A ticked box sends type "problem"; otherwise it sends "suggestion", and the
				// title is built from that type.
				String type = ctv_isBug.isChecked() == true ? "problem" : "suggestion";
				String normaltitle = "Mobile PlayPanel feedback " + type;
				com.adobe.core.webapis.UserService.setFeedback(AppManager.getToken(), AppManager.getUserID(), 
						type, normaltitle, et_content.getText().toString());
			} catch (Exception e) {
				// Any exception from the web call becomes false, which leads to the failure toast.
				return false;
			}
			
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			pDialog.dismiss();
			if(result){
				// Clearing the box fires afterTextChanged, which disables submit again.
				et_content.setText("");
				String showtoast = context.getString(R.string.playpanel_thankyouTips);
				Toast.makeText(context, showtoast, Toast.LENGTH_SHORT).show();
			}else{
				String showtoast = context.getString(R.string.playpanel_failtofeedbackTips);
				Toast.makeText(context, showtoast, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work, so the context is captured while
			// the fragment still has its activity.
			context = getActivity().getApplicationContext();
            // The dialog is indeterminate and not cancelable, so it stays up until onPostExecute
            // dismisses it.
            pDialog = ProgressDialog.show(getActivity(), 
            		getString(R.string.playpanel_waiting), 
            		getString(R.string.playpanel_sendfeedbackTips), true, false);
			super.onPreExecute();
		}
	}
	
}
