/*
 * Lists comments handed in through the constructor and wires an add-comment button that opens
 * login when there is no token, or the add-comments screen for the game id from the arguments.
 * setHasReviewed records whether the current user wrote one of the comments. Views are looked up
 * in the host activity, not in this fragment's own view, so the activity layout must contain
 * list_comments, add_comments and linear_addcomments.
 */
package com.adobe.mobile_playpanel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.adobe.app.AppManager;
import com.adobe.core.entity.CommentItem;
import com.adobe.mobile_playpanel.adapter.CommentsItemAdapter;
import com.adobe.mobile_playpanel.util.ScreenUti;

import java.util.List;

/**
 * The list arrives through the constructor rather than the arguments bundle, which is why this
 * lint check is suppressed.
 */
@SuppressLint("ValidFragment")
public class UserCommentsFragment extends Fragment {

	private String gameId;
	private List<CommentItem> commentItem;
	private boolean hasReviewed = false;
	
	public UserCommentsFragment(List<CommentItem> commentItem) {
		super();
		this.commentItem = commentItem;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		// Kept so the click listener can pass it to AddCommentsActivity.
		gameId = bundle.getString("gameId");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.user_comments, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Recomputed on every resume because the login state may have changed, for example after
		// coming back from the login activity. The button and its layout are then hidden, and any
		// lookup failure is only printed.
		setHasReviewed();
		try
		{
			Button addCommentButton = (Button) getActivity().findViewById(R.id.add_comments);
			LinearLayout addCommentLayout = (LinearLayout)getActivity().findViewById(R.id.linear_addcomments);
			addCommentButton.setVisibility(View.GONE);
			addCommentLayout.setVisibility(View.GONE);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		
		ListView listView = (ListView) getActivity().findViewById(
				R.id.list_comments);
		listView.setAdapter(new CommentsItemAdapter(getActivity(), commentItem));

		Button addCommentButton = (Button) getActivity().findViewById(R.id.add_comments);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) addCommentButton.getLayoutParams();
		int screenWidth = ScreenUti.getScreenMetrics(getActivity()).widthPixels;
		// Button takes a third of the screen width
		params.width = (int)(0.33*screenWidth) ;
		
		addCommentButton.setLayoutParams(params);
		addCommentButton.setOnClickListener(new AddCommentListener());

		setHasReviewed();

	}

	private class AddCommentListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Activity activity = getActivity();
			if (activity != null) {
				// A null token is treated as not logged in, so the login activity opens instead of
				// the comment editor.
				if (AppManager.getToken() == null) {
					activity.startActivity(new Intent(
							"COM.ADOBE.LOGIN_ACTIVITY.ACTION"));

				} else {
					Intent intent = null;
					intent = new Intent(activity, AddCommentsActivity.class);
					intent.putExtra("gameId", gameId);
					activity.startActivity(intent);
					activity.overridePendingTransition(
							R.anim.in_from_right, R.anim.out_to_left);
				}
			}
		}
	}

	public boolean getHasReviewed() {
		return hasReviewed;
	}

	/**
	 * Compares each comment's user id with AppManager's user id. The first match sets true and
	 * returns; no match, or no logged-in user, leaves false.
	 */
	public void setHasReviewed() {

		String userId = null;
		if (AppManager.getUserID() != null) {
			userId = AppManager.getUserID();
		}
		if (userId != null) {
			for (CommentItem mcomment : commentItem) {
				if (mcomment.getUser().getId().equals(userId)) {
					hasReviewed = true;
					return;
				}
			}
			hasReviewed = false;
		} else {
			hasReviewed = false;
		}
	}
}
