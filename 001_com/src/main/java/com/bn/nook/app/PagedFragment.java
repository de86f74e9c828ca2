package com.bn.nook.app;

import androidx.preference.PreferenceFragmentCompat;

import com.lorvoro.lib.epdcommon.view.PageFooter;

/**
 * A preference list shown a page at a time on e-paper screens: the page footer asks it for its
 * pages and turns them, and the screen takes its title from it.
 */
public abstract class PagedFragment extends PreferenceFragmentCompat implements PageFooter.IPageContent {

    public abstract String getFragmentTitle();
}
