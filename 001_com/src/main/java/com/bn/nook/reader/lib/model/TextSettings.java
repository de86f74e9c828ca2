/*
 * Turns the user's text-setting choices into messages to the reader activity, using a lazily
 * created singleton. Each setter resolves a choice id to a value through ReaderCommonUIConstants
 * and compares it with what UserPreferences holds. It calls closeTextSettings to stop any playing
 * page video, then sends a message carrying the id only when the value changes or is still unset
 * (-1). The getters read the current preferences back unchanged.
 */
package com.bn.nook.reader.lib.model;

import android.content.Context;

import com.bn.nook.reader.lib.addons.AddOnManager;
import com.bn.nook.reader.lib.interfaces.TextSettingsActionInterface;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.reader.lib.util.ReaderCommonUIConstants;

/**
 * 
 * This class Handles implementation to create works on text setting interface.
 *
 */
public class TextSettings implements TextSettingsActionInterface{
    private static final String TAG = TextSettings.class.getSimpleName();

    private static TextSettings sInstance;

    /**
     * Created on the first call and reused after that; the method has no synchronization.
     */
    public static TextSettings getInstance()
    {
        if ( sInstance == null )
            sInstance = new TextSettings();
        return sInstance;
    }

    @Override
    public Context getContext()
    {
        // Returns the activity as the context, so it depends on ReaderApplication already holding
        // one.
        return ReaderApplication.getActivity();
    }

    @Override
    public String getDefaultFontFamily()
    {
        return UserPreferences.getInstance().getFontStyle();
    }

    @Override
    public double getDefaultFontSize()
    {
        return UserPreferences.getInstance().getFontSize();
    }

    @Override
    public int getDefaultLineSpacing()
    {
        return UserPreferences.getInstance().getLineSpacing();
    }

    @Override
    public int getDefaultMargin()
    {
        return UserPreferences.getInstance().getMarginSize();
    }

    @Override
    public int getDefaultTheme()
    {
        return UserPreferences.getInstance().getBGColor();
    }

    @Override
    public boolean getPublisherDefaultSetting()
    {
        return UserPreferences.getInstance().isPublisherDefaultSettings();
    }

    @Override
    public void restoreBookSettings(int fontFamilyId, int fontSizeId, int lineSpacingId, int marginId, int bgId)
    {
        // Packs all five choice ids into one Texter and sends them as the message object; the
        // integer arguments stay 0.
        ReaderApplication.getActivity().sendMessage( 39, 0, 0, new Texter( fontFamilyId, fontSizeId, lineSpacingId, marginId, bgId ) );
    }

    @Override
    public void setBackgroundTheme(int id)
    {
        // Read before closeTextSettings runs; the theme id is compared directly, without a
        // ReaderCommonUIConstants lookup.
        int currentBackgroundColor = UserPreferences.getInstance().getBGColor();
        closeTextSettings();
        // The -1 check lets a first choice through even when the id happens to equal the sentinel.
        if ( ( currentBackgroundColor == -1 ) || ( currentBackgroundColor != id ) )
        {
            ReaderApplication.getActivity().sendMessage( 33, id, 0, null );
        }
    }

    @Override
    public void setBookDefaults()
    {
        closeTextSettings();
        // Sends unconditionally, with no comparison, after stopping any video.
        ReaderApplication.getActivity().sendMessage( 40, 0, 0, null );
    }

    @Override
    public void setFontFamily(int id)
    {
        String newFontStyle = ReaderCommonUIConstants.getInstance().getFontFamily( id );
        String currentFontStyle = UserPreferences.getInstance().getFontStyle();
        closeTextSettings();
        // A null current style always sends; otherwise the message goes out only when the resolved
        // family name differs by compareTo.
        if ( ( currentFontStyle == null ) || ( currentFontStyle.compareTo( newFontStyle ) != 0 ) )
        {
            ReaderApplication.getActivity().sendMessage( 34, id, 0, null );
        }
    }

    @Override
    public void setFontSize(int id)
    {
        double requestedFontSize = ReaderCommonUIConstants.getInstance().getFontSize( id );
        double currentFontSize = UserPreferences.getInstance().getFontSize();
        closeTextSettings();
        // Compares the resolved size as a double with the preference, which UserPreferences
        // rebuilds from an int scaled by 100.
        if ( ( currentFontSize == -1 ) || ( requestedFontSize != currentFontSize ) )
        {
            ReaderApplication.getActivity().sendMessage( 35, id, 0, null );
        }
    }

    @Override
    public void setLineSpacing(int id)
    {
        int newLineSpacing = ReaderCommonUIConstants.getInstance().getLineSpacing( id );
        int currentLineSpacing = UserPreferences.getInstance().getLineSpacing();
        closeTextSettings();
        if ( ( currentLineSpacing == -1 ) || ( currentLineSpacing != newLineSpacing ) )
        {
            ReaderApplication.getActivity().sendMessage( 37, id, 0, null );
        }
    }

    /**
     * This is the only synchronized setter, and it locks on the singleton.
     */
    @Override
    public synchronized void setMargin(int id)
    {
        int newMarginSize = ReaderCommonUIConstants.getInstance().getMarginSize( id );
        int currentMarginSize = UserPreferences.getInstance().getMarginSize();
        closeTextSettings();
        if ( ( currentMarginSize == -1 ) || ( currentMarginSize != newMarginSize ) )
        {
            ReaderApplication.getActivity().sendMessage( 36, id, 0, null );
        }
    }

    // turns the video off if the current page wrap has one
    private void closeTextSettings()
    {
        // Each step is null-checked, so with no navigation manager or no video page wrap nothing
        // is stopped; add-on message 7 is sent only when that wrap has video.
        if ( ReaderApplication.getNavigationManagerIface() != null && ReaderApplication.getNavigationManagerIface().getVideoPageWrap() != null  ) {
            if ( ReaderApplication.getNavigationManagerIface().getVideoPageWrap().hasVideo()) {
                AddOnManager.getInstance().handleMessage(7);
            }
        }
    }
}
