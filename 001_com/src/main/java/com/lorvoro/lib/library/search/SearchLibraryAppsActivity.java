/*
 * Inherits all of its behavior from SearchLibraryActivity; its onCreate only calls the parent's.
 */
package com.lorvoro.lib.library.search;

import android.os.Bundle;

public class SearchLibraryAppsActivity extends SearchLibraryActivity
{
    private static final String TAG = SearchLibraryAppsActivity.class.getSimpleName();
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
    }
    
}
