/*
 * Base fragment type for navigation; setTopMargin does nothing here.
 */
package com.lorvoro.lib.globalnav;

import android.app.Fragment;

public class NavFragment extends Fragment {
    public void setTopMargin(int top) {}
}
