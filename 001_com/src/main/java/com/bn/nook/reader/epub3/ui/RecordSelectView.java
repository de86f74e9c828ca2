/*
 * Lists saved narration profiles for the current product in a multi-choice ListView. In one mode a
 * row is picked to narrate with; in selection mode rows are checked for deletion. show stores the
 * reader and dialog, loads the recordings folder on a background thread, then builds the adapter
 * and click handling on the UI thread. deleteSelected removes each checked profile's folder,
 * notifies the reader activity and closes the dialog.
 */
package com.bn.nook.reader.epub3.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.reader.epub3.EPub3ReaderActivity;
import com.lorvoro.view.SafeToast;

import com.lorvoro.app.lib.R;
import reader.ui.RecordListAdapter;

import app.audio.records.AudioRecords;


public class RecordSelectView extends FrameLayout {

	private ListView listView;
	private EPub3ReaderActivity pageNavigator;
	private RecordSelectDialog dialog;
	private boolean selectionMode = false; // true when items are checked for deletion instead of picked
	private RecordListAdapter adapter;

	private String audioDir;

	private AudioRecords audioStore;

	public RecordSelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	/**
	 * Unwraps ContextWrapper layers until an Activity is found. It returns null if the chain ends
	 * without one.
	 */
	private Activity getActivity() {
		Context context = getContext();
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (Activity) context;
			}
			context = ((ContextWrapper) context)
					.getBaseContext();
		}
		return null;
	}

	/**
	 * Initialize the view
	 */
	private void initView(Context context) {
		// Inflates the layout into this frame and enables multiple choice so that selection mode
		// can mark several rows.
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.record_select, this, true);
		listView = (ListView) findViewById(R.id.gallery);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}

	/**
	 * Deletes the folder audioDir/profileId for each checked row, then tells the reader, shows a
	 * toast and closes the dialog. show must already have set adapter, audioDir and dialog.
	 */
	protected void deleteSelected() {
		for (int i = 0; i < adapter.getCount(); i++) {
			if (listView.isItemChecked(i)) {
				AudioRecords.deleteRecursively(audioDir + "/"
						+ ((AudioRecords.RecordingEntry) adapter.getItem(i)).profileId);
			}
		}
		EPub3ReaderActivity reader = (EPub3ReaderActivity)getActivity();
		reader.onNarratorsDeleted();
		SafeToast.createFromResource(getContext(), R.string.sound_menu_delete_narrator_msg,
				Toast.LENGTH_LONG).show();
		dialog.dismiss();
	}

	public void show(EPub3ReaderActivity pageNavigator,
			RecordSelectDialog dialog, boolean selectionMode) {

		this.pageNavigator = pageNavigator;
		this.dialog = dialog;
		this.selectionMode = selectionMode;

		// Recordings are kept per product: the base recordings directory followed by the current
		// product id.
		audioDir = AudioRecords.getRecordingsDir(getContext()) + "/"
				+ ((EPub3ReaderActivity) getActivity()).getCurrentProductId();

		new AsyncTask() {

			@Override
			protected Object doInBackground(Object[] params) {
				// A failed load is logged and leaves audioStore unchanged, possibly still null,
				// and the adapter is built all the same.
				try {
					audioStore = AudioRecords.load(getContext(),
							audioDir);
				} catch (Exception e) {
					Log.e("RecordSelectView", "load audio data failed: " + e);
				}
				// The adapter and listener are installed on the UI thread, since the ListView may
				// only be changed there.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter = new RecordListAdapter(getContext(),
								RecordSelectView.this.pageNavigator, audioStore,
								RecordSelectView.this.selectionMode);
						listView.setAdapter(adapter);

						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {

								// In selection mode a click only toggles a check. The dialog's
								// delete action is enabled while at least one item id is checked,
								// and the row's holder mirrors the row's new checked state.
								if (RecordSelectView.this.selectionMode) {
									long[] checkedItems = listView
											.getCheckedItemIds();
									RecordSelectView.this.dialog.setDeleteEnabled(
											checkedItems.length != 0);

									if (view.getTag() instanceof RecordListAdapter.ViewHolder) {
										RecordListAdapter.ViewHolder vh = (RecordListAdapter.ViewHolder) view
												.getTag();
										vh.setChecked(listView
												.isItemChecked(position));
									}
								} else {

									// Otherwise the click picks a narrator. The default row starts
									// publisher narration, and any other row starts the user entry
									// at that position. The options menu is then rebuilt and the
									// dialog closed.
									EPub3ReaderActivity contextActivity = (EPub3ReaderActivity) getActivity();
									if (adapter.isDefaultItem(position))
										contextActivity.startPublisherNarration();
									else
										contextActivity
												.startUserNarration(audioStore
														.getEntries()
														.get(position));
									contextActivity.invalidateOptionsMenu();
									RecordSelectView.this.dialog.dismiss();
								}
							}
						});

					}

				});

				return null;
			}

		}.execute();

	}
}
