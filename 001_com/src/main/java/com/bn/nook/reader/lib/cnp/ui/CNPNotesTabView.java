/*
 * Shows the notes either in a ListView, with a hint shown in its place when the list is empty, or
 * on EPD devices in a three-column paged EpdRecyclerView with a footer page indicator. setNotes
 * builds a fresh adapter for each data set and tries to keep the reader's place. The ListView
 * restores its first visible row, and the EPD list returns to the footer's current page. Click,
 * menu and check listeners are kept in fields so that an EPD adapter created later by setNotes
 * receives them. setSelectionByPage moves to the note for a book page after a short delay.
 */
package com.bn.nook.reader.lib.cnp.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.bn.nook.widget.EpdGridLayoutManager;
import com.bn.nook.widget.EpdRecyclerView;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.epdcommon.view.EpdListFooterView;

import paging.PageKeyListener;

import java.util.concurrent.CopyOnWriteArrayList;

import com.lorvoro.app.lib.R;

import app.contents.NotesListAdapter;
import app.contents.NotesEpdRecyclerAdapter;

import model.AnnotationItem;

import listeners.ItemActionListener;
import listeners.ItemCheckListener;

public class CNPNotesTabView extends FrameLayout implements PageKeyListener {

    private AdapterView.OnItemClickListener itemClickListener;
    private ItemActionListener menuClickListener;
    private ListView notesListView;
    private EpdRecyclerView notesEpdRecyclerView;
    private LinearLayout hintLayout;
    private TextView hintTitle;
    private TextView hintMessage;
    private NotesListAdapter notesListAdapter;
    private NotesEpdRecyclerAdapter notesEpdListAdapter;
    private EpdListFooterView footerView;
    private ItemCheckListener noteClickListener;

    public CNPNotesTabView(Context context) {
        super(context);
        initViews();
    }

    public CNPNotesTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        // The cast requires the view to be inflated with an Activity context; any other context
        // throws ClassCastException.
        Activity activity = (Activity) getContext();
        activity.getLayoutInflater().inflate(R.layout.cnp_notes_tab, this, true);
        // notes_list is looked up on every device. setNotes and setSelection take the ListView
        // path whenever this view is found, ahead of the EPD recycler.
        notesListView = (ListView) findViewById(R.id.notes_list);
        hintLayout = (LinearLayout) findViewById(R.id.notes_hint);
        hintTitle = (TextView) findViewById(R.id.notes_hint_title);
        hintMessage = (TextView) findViewById(R.id.notes_hint_msg);

        if (EpdUtils.isEpdDevice()) {
            notesEpdRecyclerView = (EpdRecyclerView) findViewById(R.id.table_of_notes_recycler);
            notesEpdRecyclerView.setLayoutManager(new EpdGridLayoutManager(3, LinearLayoutManager.VERTICAL));
            footerView = (EpdListFooterView)findViewById(R.id.content_footer_view);
            notesEpdRecyclerView.setFooterView(footerView);
            footerView.setPageInterface(notesEpdRecyclerView);
        }
    }

    private void selectPosition(int position) {
        setSelection(position);
    }

    /**
     * For the ListView this only moves the selection. For the EPD list it marks the position,
     * redraws, scrolls to the position and to its page, then refreshes the recycler's current page
     * so the footer agrees.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void setSelection(int position) {
        if (notesListView != null) {
            notesListView.setSelection(position);
        } else if (notesEpdRecyclerView != null &&  notesEpdListAdapter != null) {
            notesEpdListAdapter.setCurrentPosition(position);
            notesEpdListAdapter.notifyDataSetChanged();
            notesEpdRecyclerView.scrollToPosition(position);
            notesEpdListAdapter.scrollToPage(notesEpdRecyclerView, position);
            notesEpdRecyclerView.updateCurrentPage();
        }
    }

    public void updateFooterPages(int notesCount) {
        if (EpdUtils.isEpdDevice()) {
            if (notesEpdListAdapter != null && footerView != null && notesCount > 0) {
                footerView.setVisibility(View.VISIBLE);
                // This is the ceiling of count/3: 4 notes give (4+2)/3 = 2 pages.
                int pageCount = (notesCount + 2) / 3;
                footerView.setTotalPages(pageCount);
            } else {
                if (footerView != null) {
                    footerView.setVisibility(View.GONE);
                }
            }
        }
    }

    public void setNotes(CopyOnWriteArrayList<AnnotationItem> annotations, int mode) {
        if (annotations != null) {
            if (notesListView != null) {
                notesListAdapter = new NotesListAdapter(getContext(), annotations, mode);
                // Read before setAdapter, which resets the scroll, so the previous top row can be
                // restored afterwards; a value of zero needs no restore.
                int savedFirstVisiblePosition = notesListView.getFirstVisiblePosition();
                notesListView.setAdapter(notesListAdapter);
                if (notesListAdapter.getCount() == 0) {
                    notesListView.setVisibility(View.GONE);
                    hintLayout.setVisibility(View.VISIBLE);
                    hintTitle.setText(R.string.cnp_notes_hint_title);
                    hintMessage.setText(R.string.cnp_notes_hint);
                } else {
                    notesListView.setVisibility(View.VISIBLE);
                    hintLayout.setVisibility(View.GONE);
                }
                if (savedFirstVisiblePosition != 0) {
                    setSelection(savedFirstVisiblePosition);
                }
            } else if (notesEpdRecyclerView != null) {
                notesEpdListAdapter = new NotesEpdRecyclerAdapter(getContext(), annotations, mode, 3/*COLUMN_COUNT*/);
                notesEpdListAdapter.setItemClickListener(itemClickListener);
                notesEpdListAdapter.setItemActionListener(menuClickListener);
                notesEpdListAdapter.setItemCheckListener(noteClickListener);
                // The footer's page is read before the new adapter replaces the old one, so the
                // reader stays on the same page.
                int pageNumber = footerView.getPageNumber();
                notesEpdRecyclerView.setAdapter(notesEpdListAdapter);
                // This is the first index on that page: page 3 gives (3-1)*3 = 6. If that equals
                // the note count, for example 6 notes, the index is past the end, so note 5 is
                // selected instead. Page 1 needs no selection.
                int lastPosition = (pageNumber - 1) * 3/*COLUMN_COUNT*/;
                if (pageNumber != 1) {
                    if ((lastPosition) == annotations.size()) {
                        // last position of page
                        setSelection(lastPosition - 1);
                    } else {
                        setSelection(lastPosition);
                    }
                }
            }
            // Runs for both branches. It shows the footer only when an EPD adapter exists and
            // there is at least one note.
            updateFooterPages(annotations.size());
        }
    }

    public NotesEpdRecyclerAdapter getNotesEpdListAdapter() {
        return notesEpdListAdapter;
    }

    public NotesListAdapter getNotesListAdapter() {
        return notesListAdapter;
    }

    public ListView getNotesListView() {
        return notesListView;
    }

    @Override
    public void onNextPageKeyEvent(KeyEvent event) {
        if (footerView != null) {
            footerView.onNextPageKeyEvent(event);
        }
    }

    @Override
    public void onPreviousPageKeyEvent(KeyEvent event) {
        if (footerView != null) {
            footerView.onPreviousPageKeyEvent(event);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        // Applied at once to the ListView, and stored so that the next EPD adapter built by
        // setNotes gets it.
        this.itemClickListener = listener;
        if (notesListView != null) {
            notesListView.setOnItemClickListener(listener);
        }
    }

    /**
     * Applied to whichever adapter exists now and kept for EPD adapters that setNotes creates
     * later. A ListView adapter created later by setNotes does not receive it.
     */
    public void setOnMenuClickListener(ItemActionListener listener) {
        this.menuClickListener = listener;
        if (notesListAdapter != null) {
            notesListAdapter.setEventListener(listener);
        } else if (notesEpdListAdapter != null) {
            notesEpdListAdapter.setItemActionListener(listener);
        }
    }

    public void setOnNoteClickListener(ItemCheckListener listener) {
        this.noteClickListener = listener;
        if (notesListAdapter != null) {
            notesListAdapter.setMenuListener(listener);
        } else if (notesEpdListAdapter != null) {
            notesEpdListAdapter.setItemCheckListener(listener);
        }
    }

    public void setSelectionByPage(int currentPage) {
        // Stays -1 when neither adapter exists, and that value is still posted to selectPosition.
        int position = -1;

        if (notesListAdapter != null) {
            position = notesListAdapter.findCurrentNoteIndex(currentPage);
        } else if (EpdUtils.isEpdDevice() && notesEpdListAdapter != null) {
            position = notesEpdListAdapter.findCurrentNotePosition(currentPage);
        }

        int finalPosition = position;
        // Runs on the view's message queue at least 50 ms later instead of right away.
        // finalPosition exists because the lambda needs an effectively final copy of position.
        this.postDelayed(() -> {
            this.selectPosition(finalPosition);
        }, 50);
    }
}
