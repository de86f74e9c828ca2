/*
 * Accumulates the progress of one tutorial run and turns it into the string map of attributes that
 * genData returns for an analytics event. The defaults are one view opportunity, no scene reached,
 * five scenes and active component NA.
 */
package com.lorvoro.usage.model;

import com.lorvoro.usage.LocalyticsUtils;

import java.util.HashMap;
import java.util.Map;

public class TutorialLocalyticsData {

    public LocalyticsUtils.Tutorial mName;
    public int mViewOpportunity;
    public int mLastScene;
    public float mMaxScene;

    private String mActiveTab;

    public TutorialLocalyticsData(LocalyticsUtils.Tutorial name) {
        this.mViewOpportunity = 1;
        this.mLastScene = -1;
        this.mMaxScene = 5;
        this.mActiveTab = "NA";
        this.mName = name;
    }

    public void setViewOpportunity(int viewOpportunity) {
        mViewOpportunity = viewOpportunity;
    }

    public void setMaxScene(float numScene) {
        this.mMaxScene = numScene;
    }

    /**
     * Keeps the highest index seen, so going back to an earlier screen never lowers the recorded
     * progress.
     */
    public void setLastScreen(int lastScreen) {
        if (lastScreen > this.mLastScene) {
            this.mLastScene = lastScreen;
        }
    }

    public Map genData() {
        Map data = new HashMap();
        data.put("Active component", mActiveTab);
        // Uses float division because mMaxScene is a float: last scene 2 of 5 gives 3/5*100 = 60,
        // and with no scene reached (-1) it gives 0.
        data.put("Percentage completed", Integer.toString((int) (((mLastScene + 1) / mMaxScene) * 100)));
        data.put("Screen count achieved", Integer.toString(mLastScene + 1));
        data.put("Tutorial name", mName.name);
        data.put("View opportunity", Integer.toString(mViewOpportunity));
        return data;
    }

    public void setActiveTab(String tabName) {
        // Null maps back to the NA default.
        this.mActiveTab = tabName == null ? "NA" : tabName;
    }
}
