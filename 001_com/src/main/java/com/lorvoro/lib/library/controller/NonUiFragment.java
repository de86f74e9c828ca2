package com.lorvoro.lib.library.controller;

import android.app.Activity;
import android.app.Fragment;

/**
 * A fragment without a view that the library screens add by tag to hold one of their handlers.
 * context is the host activity while attached, and null otherwise.
 */
public abstract class NonUiFragment extends Fragment {

    protected Activity context;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    @Override
    public void onDetach() {
        context = null;
        super.onDetach();
    }
}
