/*
 * Binds CommentItem objects to comment_item rows showing the author's name, a rating, a date and
 * the comment text. getCount stands in for a null list and warns the user. getView reuses recycled
 * rows, sets their fonts again on each bind, and picks the rating's background from score bands.
 * Any exception while filling a row is logged rather than thrown, so the row is still returned.
 */
package com.adobe.mobile_playpanel.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.adobe.core.entity.CommentItem;
import com.adobe.mobile_playpanel.R;
import com.adobe.mobile_playpanel.util.FontManager;
import com.adobe.mobile_playpanel.util.ImageLoader;
import com.adobe.mobile_playpanel.util.PanelLog;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CommentsItemAdapter extends BaseAdapter
{
    /**
     * Looked up again on every getView call instead of once in the constructor.
     */
    private LayoutInflater mInflater;
    private Context context;
    private List<CommentItem> commentsItemData;

    public CommentsItemAdapter(Context context, List<CommentItem> data)
    {
        this.context = context;
        this.commentsItemData = data;
    }

    @Override
    public int getCount()
    {
        // getCount runs on every layout pass, so a null list is replaced by an empty one once this
        // toast and log line have been shown.
        if (commentsItemData == null)
        {
            Toast toast = Toast.makeText(context,
                    "Couldn't get Comments item counts,please ensure you are connecting to the server!",
                    Toast.LENGTH_LONG);
            toast.show();
            System.out.println("Couldn't get Comments item counts,please ensure you are connecting to the server!");
            commentsItemData = Collections.emptyList();
            return 0;
        }
        else
        {
            return commentsItemData.size();
        }
    }

    @Override
    public Object getItem(int position)
    {
        // No bounds or null check: an out-of-range position throws from List.get.
        return commentsItemData.get(position);
    }

    @Override
    public long getItemId(int id)
    {
        // A row's id is simply its position.
        return id;
    }

    @Override
    @SuppressLint("SimpleDateFormat")
    public View getView(int position, View view, ViewGroup parent)
    {
        try
        {
            // If the lookup throws, mInflater keeps its previous value, which is null on the first
            // call.
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        catch (Exception e)
        {
            PanelLog.printStackTrace(e);
        }
        if (view == null)
        {
            // With a null parent, the root element's layout_ attributes from comment_item are not
            // applied to the row.
            view = mInflater.inflate(R.layout.comment_item, null);
        }

        ImageView userAvatar = (ImageView)view.findViewById(R.id.comments_iv_user_avator);
        ImageLoader imgLoader = ImageLoader.getInstance(context);

        TextView userName = (TextView)view.findViewById(R.id.user_name);
        TextView commentTime = (TextView)view.findViewById(R.id.comment_time);
        TextView comments = (TextView)view.findViewById(R.id.comments);
        TextView commentRate = (TextView)view.findViewById(R.id.comment_rate);

        // Fonts are set on every bind, including on recycled rows that already have them.
        FontManager.changeViewFont(userName, FontManager.ROBOTO_BOLD);
        FontManager.changeViewFont(commentTime, FontManager.ROBOTO_REGULAR);
        FontManager.changeViewFont(comments, FontManager.ROBOTO_REGULAR);
        FontManager.changeViewFont(commentRate, FontManager.ROBOTO_REGULAR);

        try
        {
            // Any exception from here on is logged and the row keeps recycled values for the
            // fields not yet set; for example, a null user leaves the old rating, date and text
            // showing.
            CommentItem cItem = commentsItemData.get(position);
            userName.setText(cItem.getUser().getName());

            String rate = cItem.getRating();
            if (rate == null)
            {
                commentRate.setText("0");
            }
            else
            {
                commentRate.setText(rate);
            }
            // The rating is parsed back from the text just set, so a null rating counts as 0. A
            // value that isn't a whole number also counts as 0 for the background.
            int reviewRate;
            try
            {
                reviewRate = Integer.parseInt(commentRate.getText().toString());
            }
            catch (NumberFormatException nfe)
            {
                reviewRate = 0;
            }

            // Bands of two: "7" gives red1 and "10" gives red, while "2", "11" or "7.5" fall to
            // red4.
            switch (reviewRate)
            {
            case 3:
            case 4:
                commentRate.setBackgroundResource(R.drawable.review_rate_red3);
                break;
            case 5:
            case 6:
                commentRate.setBackgroundResource(R.drawable.review_rate_red2);
                break;
            case 7:
            case 8:
                commentRate.setBackgroundResource(R.drawable.review_rate_red1);
                break;
            case 9:
            case 10:
                commentRate.setBackgroundResource(R.drawable.review_rate_red);
                break;
            default:
                commentRate.setBackgroundResource(R.drawable.review_rate_red4);
                break;
            }

            Date createDate = cItem.getTimestamp();
            // A new formatter is made per row because SimpleDateFormat is not thread-safe. Output
            // is zero-padded month-day-year in the default time zone. A null timestamp leaves the
            // date blank.
            SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy");
            String createstr = createDate == null ? "" : format.format(createDate);
            commentTime.setText(createstr);

            comments.setText(cItem.getText());
        }
        catch (Exception exp)
        {
            PanelLog.printStackTrace(exp);
        }

        return view;
    }
}
