/*
 * Drives on-screen tips for an EPUB reader on top of TipsHelper. It decides from stored
 * preferences whether the inline tip is due, and it adds either the tip bubble or a TipView to a
 * caller's layout by posting to the UI thread. It also turns pages forward or back by one or two
 * depending on two-page spread mode. showTip and displayTip add nothing once a bubble or view
 * already exists, and addTipBubble repeats that check on the UI thread.
 */
package reader.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.reader.lib.ui.EPubOobeView;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.lorvoro.usage.model.TutorialAnalyticsData;

import app.app.navigation.PageNavigator;
import app.reader.dialogs.TipView;
import app.reader.dialogs.TipsHelper;

public class Epub3TipsHelper extends TipsHelper  {

    public Epub3TipsHelper(Activity context, PageNavigator reader) {
        super(context, reader);
    }

    private void showEpubTip(ViewGroup topLayout) {
        // The bubble is stored first so that getTipBubble is non-null from here on, which blocks
        // further showTip calls.
        setBubble( new EPubOobeView(getActivity(), this) );
        topLayout.addView((View) getTipBubble());
    }

    @Override
    public boolean isInlineTip() {
        try{
            boolean isNeed=ReaderApplication.isNeedShowEpubTip(getEpubTipPreferences());
            Log.d("EPub3TipsHelper", "isNeedShowEPubTip? "+isNeed);
            return isNeed;
        }catch (Exception e){
            // show the tip when the preference can't be read
            Log.d("EPub3TipsHelper","showNormalTipBubble: "+e);
        }
        return true;
    }

    @Override
    public void goForward(boolean withAnimation) {
        // getCurrentPageIndex can return null, and in that case the call does nothing.
        Integer pageId = getReaderInterface().getCurrentPageIndex();
        if (pageId != null) {
            // The step is 2 in two-page spread mode, so index 4 goes to 6; otherwise it goes to 5.
            // No upper bound is checked here, so goToPage receives the raw sum.
            int offset = (getReaderInterface().isTwoPageSpread() ? 2 : 1);
            pageId += offset;
            getReaderInterface().goToPage(pageId, null);
        }
    }

    @Override
    public void onRtlTipDone() {
        Log.d("EPub3TipsHelper","notifyRTLTipDone");
        // Stores the shown flag under the current product id before the view is removed. If a tip
        // was still pending, its preferences are reset to null.
        ReaderApplication.setEpubRTLTipShow(getEpubTipPreferences(),getReaderInterface().getCurrentProductId(),true);
        clearTipView();
        if(isTipPending()){
            setPreferences(null);
        }
    }

    @Override
    public void goBack(boolean withAnimation) {
        Integer pageId = getReaderInterface().getCurrentPageIndex();
        if (pageId != null) {
            int offset = 1;
            if(getReaderInterface().isTwoPageSpread()){
                offset=2;
            }
            // The same spread rule applies backward, so in spread mode index 6 becomes 4. No lower
            // bound is applied before goToPage.
            pageId -= offset;
            getReaderInterface().goToPage(pageId,null);
        }
    }

    @Override
    public void showTip(ViewGroup topLayout) {
        if( getTipBubble() == null && topLayout != null ){
            Epub3TipsHelper helper = this;
            // Adding a view must happen on the UI thread, so the work is posted through
            // runOnUiThread rather than done on the calling thread.
            getActivity().runOnUiThread( () -> helper.showEpubTip(topLayout));
        }
    }

    @Override
    public void displayTip(ViewGroup topLayout, boolean forwardDirection) {
        if( getTipView() == null && topLayout != null ) {
            Epub3TipsHelper helper = this;
            getActivity().runOnUiThread( () -> helper.addTipBubble(forwardDirection, topLayout));
        }
    }

    @Override
    public void addTutorialData(TutorialAnalyticsData data) {
        // Needs a non-null tip bubble. The last screen recorded is one less than the completed
        // page count, so 3 completed pages records screen 2.
        data.setLastScreen(getTipBubble().getPageCompleted()-1);
    }


    private void addTipBubble(boolean forwardDirection, ViewGroup topLayout) {
        // Checked again because the post from displayTip can run after another TipView has already
        // been added.
        if( getTipView() != null ) {
            return;
        }
        setTipView( new TipView(getActivity(), this, forwardDirection) );
        topLayout.addView(getTipView());
    }
}
