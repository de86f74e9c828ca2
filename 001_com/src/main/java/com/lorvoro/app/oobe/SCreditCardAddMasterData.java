/*
 * Concrete add-card screen for the shared master data request. It shows the wait layout while the
 * inherited request runs and sets the manage-credit-card title. The action bar up arrow and Back
 * both cancel through notifyUserCanceled, and attemptToResolveCloudInteractionError returns true.
 */
package com.lorvoro.app.oobe;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;

import com.lorvoro.app.lib.R;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.styleutils.NookStyle;

public class SCreditCardAddMasterData extends CreditCardMasterData {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The style is applied before super.onCreate so it is in place ahead of the base class's
        // setup.
        NookStyle.apply(this);
        super.onCreate(savedInstanceState);
        getActionBar().setTitle( R.string.title_credit_card_manage );

        if ( EpdUtils.isApplianceMode() ) {
            NookStyle.applyActionBarPaddingForEpd( this, true );
        }
    }

    @Override
    protected int getScreenLayout() {
        return R.layout.s_credit_card_wait;
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        final ActionBar ab = getActionBar();
        // onContentChanged can run while content is being set, so a missing action bar is
        // tolerated here.
        if(ab!=null) {
            ab.setDisplayHomeAsUpEnabled( true );
        }
    }

    @Override
    public boolean onOptionsItemSelected( final MenuItem item ) {
        switch ( item.getItemId() ) {
        case android.R.id.home:
            // Up is routed through onBackPressed so both paths reach the same cancel call.
            onBackPressed();
            return true;
        }
        return    super.onOptionsItemSelected( item );
    }


    @Override
    public void onBackPressed() {
        notifyUserCanceled();
    }

    @Override
    protected boolean attemptToResolveCloudInteractionError() {
        return true;
    }
}
