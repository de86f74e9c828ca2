/*
 * Shows a grid of spine entries with their recording progress for one narration profile, inside a
 * panel that the cancel view hides. Each call to show builds a new grid adapter and makes the
 * panel visible. refreshGrid later redraws that grid and depends on show having installed the
 * adapter.
 */
package com.bn.nook.reader.epub3.ui;

import com.bn.nook.reader.epub3.EPub3ReaderActivity;
import com.bn.nook.reader.epub3.RecordProgressAdapter;
import com.bn.nook.reader.lib.ui.TocAdapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.lorvoro.app.lib.R;

import reader.state.SpineEntry;

import app.audio.records.AudioRecords;

import reader.engine.PageNavigationCallback;


import java.util.ArrayList;
import java.util.List;

public class RecordProgressView extends LinearLayout {

	private PageNavigationCallback settings;
	private GridView gridView;
	private Context context;

	public RecordProgressView(Context context, AttributeSet attributeset) {
		super(context, attributeset);
		this.context = context;
	}

	public void show(List<SpineEntry> spineList, AudioRecords.RecordingEntry profileRecords,
			EPub3ReaderActivity reader, PageNavigationCallback settings) {

		// spineList must not be empty, because the copy below duplicates its first entry and
		// get(0) throws on an empty list. The insertion is made on the copy, so the caller's list
		// keeps its size.
		this.settings = settings;
		// the first entry is repeated at the start of the grid
		ArrayList spineList2 = new ArrayList(spineList);
		((List) spineList2).add(0, spineList2.get(0));
		this.gridView = (GridView) this.findViewById(R.id.vtoc);
		// The delegate takes the reading direction from settings and uses the number it is given
		// as the page label, so 3 becomes "3".
		TocAdapter.BookInformationInterface delegate = new TocAdapter.BookInformationInterface() {
			@Override
			public boolean isRightToLeft() {
				return RecordProgressView.this.settings.isRightToLeft();
			}

			@Override
			public String getPageNumber(int i) {
				return String.valueOf(i);
			}
		};
		this.gridView.setAdapter(new RecordProgressAdapter(
				this.context, spineList2, profileRecords, reader.getCommonReaderInterface(), this, delegate));
		View cancel = this.findViewById(R.id.record_progress_cancel);
		View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				RecordProgressView.this.setVisibility(View.GONE);
			}
		};
		cancel.setOnClickListener(onClickListener);
		this.setVisibility(View.VISIBLE);
	}

	/**
	 * Assumes show has already set a RecordProgressAdapter on the grid.
	 */
	public void refreshGrid() {

		((RecordProgressAdapter) this.gridView.getAdapter()).notifyDataSetChanged();
	}
}
