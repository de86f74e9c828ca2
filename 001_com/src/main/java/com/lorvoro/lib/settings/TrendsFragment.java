/*
 * Shows this month's ebook reading and audiobook listening day counts, with a snapshot-month
 * label. onCreateView binds the views and fills them from ProfileHelper.getTrendCounts for the
 * current year, month and week. onActivityCreated places the title in the activity bar or the sub
 * action bar, depending on whether a sibling details container is visible. onResume shows the
 * see-all link according to a stored preference.
 */
package com.lorvoro.lib.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.model.ProfileHelper;

import com.bn.nook.app.NookApplication;
import com.bn.nook.util.DateUtils;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.widget.TrendProgressView;
import com.lorvoro.view.SubActionBar;

import display.FontLoader;

import java.util.HashMap;

import com.lorvoro.app.lib.R;

public class TrendsFragment extends Fragment {
    private TrendProgressView ebookTrendView;
    private TrendProgressView audiobookTrendView;
    private TextView snapshotMonthView;
    private TextView seeAllTrendsView;
    private boolean detailsVisible = false;

    public TrendsFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A visible details_container in the parent means a two-pane layout. Then the title goes
        // into the sub action bar, which EPD devices hide; otherwise it goes into the activity's
        // action bar.
        ViewGroup parent = (ViewGroup) getView().getParent();
        View detailsContainer = parent.findViewById(R.id.details_container);
        detailsVisible = detailsContainer != null && detailsContainer.getVisibility() == View.VISIBLE;

        SubActionBar subActionBar = (SubActionBar) getView().findViewById(R.id.sub_actionbar);
        if (!detailsVisible) {
            FontLoader.setActionBarTitle((AppCompatActivity) getActivity(),
                    getString(R.string.trends));
            subActionBar.setVisibility(View.GONE);
        } else {
            if (!EpdUtils.isEpdDevice()) {
                subActionBar.setVisibility(View.VISIBLE);
            } else {
                subActionBar.setVisibility(View.GONE);
            }
            subActionBar.setSubActionBarTitle(getString(R.string.trends));
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with the activity's inflater rather than the one passed in.
        View view = getActivity().getLayoutInflater().inflate(R.layout.trends_layout, container, false);

        ebookTrendView = view.findViewById(R.id.ebook_trends);
        audiobookTrendView = view.findViewById(R.id.audiobook_trends);
        snapshotMonthView = view.findViewById(R.id.snapshot_month);
        snapshotMonthView.setText(String.format(getString(R.string.snapshot_month), DateUtils.getSnapshotMonth()));
        seeAllTrendsView = view.findViewById(R.id.see_all_trends);

        String year = DateUtils.getYear(System.currentTimeMillis());
        Integer month = DateUtils.getMonth(System.currentTimeMillis());
        String week = DateUtils.getWeek(System.currentTimeMillis());

        // Hide the audiobook trends unless feature 77 is on
        if (!NookApplication.hasFeature(77)) {
            audiobookTrendView.setVisibility(View.GONE);
        }

        // The returned map is read under the keys "ebook" and "audiobook".
        HashMap<String, Integer> trendValues = ProfileHelper.getTrendCounts(getActivity(), 0L, year, month.toString(), week);

        ebookTrendView.setDaysReading(trendValues.get("ebook"));
        audiobookTrendView.setDaysListening(trendValues.get("audiobook"));

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The view references are dropped once the view is destroyed, and onCreateView sets them
        // again.
        ebookTrendView = null;
        audiobookTrendView = null;
        snapshotMonthView = null;
        seeAllTrendsView = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The link stays hidden unless pref_see_all_trends has been set to true.
        boolean showHiddenTrends = prefs.getBoolean("pref_see_all_trends", false);

        seeAllTrendsView.setVisibility(showHiddenTrends ? View.VISIBLE : View.GONE);
    }
}
