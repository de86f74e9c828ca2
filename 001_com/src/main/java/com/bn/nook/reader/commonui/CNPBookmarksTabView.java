/*
 * Hosts a bookmark list in the notes tab layout, with that layout's toggle row hidden, and fills
 * its parent. The list gets a CNPBookmarksListAdapter, either passed in or built from a raw list,
 * and a null argument leaves the current adapter in place.
 */
package com.bn.nook.reader.commonui;

import com.lorvoro.app.lib.R;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;

public class CNPBookmarksTabView extends FrameLayout {
    
    private ListView mListView;
    
    public CNPBookmarksTabView(Context context) {
        super(context);
        InflateView();
    }
    
    public CNPBookmarksTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        InflateView();
    }
    
    public CNPBookmarksTabView(Context context, ArrayList list) {
        super(context);
        InflateView();
        populateBookmarksList(list);
    }
    
    /**
     * Every constructor runs this first, so mListView is set before any populate call.
     */
    private void InflateView(){
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.cnp_notes_tab, this, true);
        mListView  = (ListView)findViewById(R.id.notes_list);
        // The notes layout's toggle row has no use for bookmarks.
        findViewById(R.id.notes_tab_toggle_show_layout).setVisibility(View.GONE);
        this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
    }
    
    public ListView getBookmarksListView(){
     return mListView;    
    }
    
    public void populateBookmarksList(CNPBookmarksListAdapter adapter){
        if(adapter != null){
        	mListView.setAdapter(adapter); 
        }
    }
    
    /**
     * Builds a new adapter on each call, replacing the previous one; the adapter holds this list
     * itself rather than a copy.
     */
    public void populateBookmarksList(ArrayList list){
        if(list != null){
            mListView.setAdapter(new CNPBookmarksListAdapter(getContext(), list));
        }
    }
}
