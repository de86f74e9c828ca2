package com.lorvoro.lib.library.controller;

public class InputHandlerFragment extends NonUiFragment implements InputHandler {
    
    private static final String TAG = "Lib_" + InputHandlerFragment.class.getSimpleName(); 
    
    /**
     * Starts false in every new instance and is not saved across recreation.
     */
    private boolean easterEggEnabled;
    
    /**
     * Returns the current flag and resets it, so it is reported only once.
     */
    @Override
    public boolean easterEggEnabled() {
        final boolean iRet = easterEggEnabled;
        this.easterEggEnabled = false;
        return iRet;
    }
    
    @Override
    public void setEasterEggEnabled(boolean easterEggEnabled) {
        // Setting true re-arms the one-shot report, and setting false cancels a pending one.
        this.easterEggEnabled = easterEggEnabled;
    }
}
