/*
 * Fragment that only inflates the fragment_transparent layout without a parent and logs to
 * standard output when its view is created; its onCreate and onStart just call the superclass.
 */
package com.adobe.mobile_playpanel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.mobile_playpanel.widget.AbsFragment;

public class TransparentFragment extends AbsFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		System.out.println("Enter TransparentFragment::onCreateView");
		View v = View.inflate(getActivity(), R.layout.fragment_transparent,
				null);

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

}
