/*
 * A full-size panel that shows one note's text and an optional info suffix, with cancel and edit
 * buttons. The constructor inflates the layout and caches its child views, so the setters work as
 * soon as the view exists. One listener supplied by the caller then receives taps on both buttons
 * and on the root area. The caller can also park any object on the view to know which note it is
 * showing.
 */
package com.bn.nook.reader.lib.ui.highlight;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvoro.app.lib.R;

public class ViewNoteView extends FrameLayout implements View.OnClickListener
{

    /**
     * The caller stores this value and reads it back; the view itself never uses it.
     */
    private Object noteObject;

    private LinearLayout rootLayout;

    private TextView noteTextView;

    private TextView infoTextView;

    private Button cancelButton;

    private Button editButton;

    public ViewNoteView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initViews();
    }

    private void initViews()
    {
        // Inflating with this view as the root attaches the layout's children here, and the
        // findViewById lookups below depend on that.
        View.inflate(getContext(), R.layout.view_note_layout, this);

        rootLayout = (LinearLayout) findViewById(R.id.view_note_root);

        noteTextView = (TextView) findViewById(R.id.view_note_text);
        infoTextView = (TextView) findViewById(R.id.view_note_info);

        cancelButton = (Button) findViewById(R.id.view_note_button_cancel);
        editButton = (Button) findViewById(R.id.view_note_button_edit);

        setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
    }

    public Object getNoteObject()
    {
        return noteObject;
    }

    @Override
    public void onClick(View v)
    {
    }

    /**
     * All three sources share this one listener, so it must tell them apart by the clicked view.
     */
    public void setButtonOnclickListener(OnClickListener listener)
    {
        cancelButton.setOnClickListener(listener);
        editButton.setOnClickListener(listener);
        rootLayout.setOnClickListener(listener);
    }

    public void setNoteContent(String content)
    {
        noteTextView.setText(content);
    }

    public void setNoteObject(Object object)
    {
        noteObject = object;
    }

    public void setViewNoteInfo(String info)
    {
        // Non-empty info is wrapped, so "Chapter 3" shows as " (Chapter 3)", while an empty string
        // is shown as it is; info must not be null, since its length is read.
        if (info.length() > 0)
        {
            info = " (" + info + ")";
        }
        infoTextView.setText(info);
    }

}
