/*
 * Shows a fixed placeholder layout. It is inflated with no parent, so the inflater does not apply
 * the root element's layout_ attributes.
 */
package com.adobe.mobile_playpanel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.mobile_playpanel.widget.AbsFragment;

public class EmptyMyGameFragment extends AbsFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = View.inflate(getActivity(), R.layout.fragment_empty_mygame, null);

        return view;
    }

}
