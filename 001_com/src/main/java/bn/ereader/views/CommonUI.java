/*
 * Static helpers that build and style the widgets of a product details screen: a tab label, a row
 * of five rating stars, a tappable author line, an issue date line and a rating row. Most of them
 * read colors, sizes and typefaces from app resources and from static fields on EReaderApp, so
 * EReaderApp.instance and its typefaces must be set up before they run. setRating builds its stars
 * through ratingStars.
 */
package bn.ereader.views;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import bn.ereader.app.EReaderApp;
import shared.common.util.text.StringUtil;

import java.util.List;

/**
 * This class contains shared/common UI helper methods 
 */
public class CommonUI {

    
    /**
     * Returns a centered LinearLayout with the tab selector background wrapping one TextView whose
     * text comes from the string resource textId; the TextView gets the id tab_text_view so
     * callers can find it later.
     */
    public static View createDetailsTab(Context context, int textId, int maxLines) {
        
        LinearLayout lsLayout = new LinearLayout(context);
        lsLayout.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT) );
        lsLayout.setGravity(Gravity.CENTER);
        lsLayout.setBackgroundResource(R.drawable.c_tab_selector);
        
        TextView tvText = new TextView(context);
        tvText.setId(R.id.tab_text_view);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.details_tab_x_padding);
        tvText.setPadding(padding, 0, padding, 0);
        tvText.setGravity(Gravity.CENTER);
        tvText.setText(context.getResources().getString(textId));
        // Extra line spacing is added only when more than one line may show; with maxLines of 1
        // the view is put in single-line mode instead.
        if (maxLines > 1) tvText.setLineSpacing(context.getResources().getDimensionPixelSize(R.dimen.details_tab_line_spacing_extra), 1.0f);
        tvText.setSingleLine(maxLines == 1);
        tvText.setMaxLines(maxLines);
        tvText.setTypeface(EReaderApp.buttonTypeface);
        tvText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.details_tab_font_size));
        tvText.setTextColor(context.getResources().getColor(R.color.details_tab));
        lsLayout.addView(tvText);
        
        return lsLayout;
    }
    
    /**
     * Returns a pixel width cap. On large screens, or when the view does not take the full screen
     * height, it is 95% of the shorter display side clamped to limit: for a 1080x1920 display and
     * limit 800, 1080*95/100 = 1026, so 800 is returned. Otherwise the full display width is
     * returned and limit is ignored.
     */
    public static int getViewMaxWidth(int limit, boolean fullScreenHeight) {
        
        int maxSize = 0;
        
        if (EReaderApp.isLargeScreen || !fullScreenHeight) {
        
            DisplayMetrics dm = EReaderApp.instance.getResources().getDisplayMetrics();
            maxSize = Math.min ( dm.heightPixels, dm.widthPixels ) * 95 / 100;
            if (maxSize > limit) maxSize = limit;
            
        } else {
        
            maxSize = EReaderApp.instance.getResources().getDisplayMetrics().widthPixels;
        }
        
        return maxSize;
    }
    
    /**
     * A null title view is ignored; the title stays visible only when ellipsize is true and is set
     * to GONE otherwise.
     */
    public static void initDetailsTitle(Context context, TextView tvTitle, boolean ellipsize) {

        if (tvTitle != null) {

            tvTitle.setTextColor(context.getResources().getColor(R.color.details_tab));
            tvTitle.setTypeface(EReaderApp.textTypeface);
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.title_font_size));
            tvTitle.setVisibility(!ellipsize ? View.GONE : View.VISIBLE);
        }
    }
    
    /**
     * Builds five stars left to right, taking one point off the rating per star: 3.5 gives on, on,
     * on, half, off. A remaining value of 1 or more shows on, a fraction between 0 and 1 shows
     * half, and 0 shows off.
     */
    public static LinearLayout ratingStars(Context context, float rating)
    {
        LinearLayout stars = new LinearLayout(context);
        stars.setOrientation(LinearLayout.HORIZONTAL);

        for (int i = 0; i < 5; i++) {
            ImageView star = new ImageView(context);

            if (rating >= 1) {
                star.setImageResource(R.drawable.star_on);
            } else if (rating > 0 && rating < 1){
                star.setImageResource(R.drawable.star_half);
            } else if (rating == 0) {
                star.setImageResource(R.drawable.star_off);
            }

            stars.addView(star);
            // Clamping to 0 keeps every later star in the off branch once the rating is used up.
            rating -= 1;
            if (rating < 0) rating = 0;
        }
        
        return stars;
    }
    
    
    /**
     * Writes the by-prefix string followed by each author name, every name wrapped in its own
     * AuthorSpan; the LinkMovementMethod set at the end routes taps to those spans. A null view or
     * a null or empty list leaves the view untouched.
     */
    public static void setAuthors( Context context, TextView tvAuthors, List<String> authors) {
        
        if (tvAuthors != null && authors != null && authors.size() > 0) {
            
            tvAuthors.setTextColor(context.getResources().getColor(R.color.details_tab));
            tvAuthors.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.author_font_size));
            tvAuthors.setPadding(0, 0, 0, 4);
            if (!EReaderApp.disableEllipsize) tvAuthors.setEllipsize(TextUtils.TruncateAt.END);
            
            SpannableStringBuilder sb = new SpannableStringBuilder(EReaderApp.instance.getString(R.string.details_by_prefix));
            
            int count = authors.size();
            int textStart;
            for (int i=0; i<count; i++) {
                String author = authors.get(i);
                // Text from the first '(' on becomes the role, and the name is cut one character
                // before it to drop the space: "A. Writer (Editor)" gives "A. Writer" and
                // "(Editor)". A string starting with '(' leaves an empty name.
                int spaceParts = author.indexOf('(');
                String role = null;
                if (spaceParts >= 0) {
                    role = author.substring(spaceParts);
                    if (spaceParts > 0) author = author.substring(0, spaceParts - 1); else author = "";
                }
                
                // Separators go before every name after the first: ", " in the middle and " and "
                // before the last, so three authors read as prefix plus "A, B and C".
                if (i > 0) {

                    String textBetween = "";
                    if (i < count -1) textBetween = ", ";
                    else if (i == count -1) textBetween = " and ";
                    sb.append(textBetween);
                }
                AuthorSpan clickableSpan = new AuthorSpan(context); 
                clickableSpan.author = author;
                textStart = sb.length();
                sb.append(author);
                sb.setSpan(clickableSpan, textStart, textStart + author.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The span covers only the name; a role of "(author)" in any letter case is left
                // out, and any other role follows after a space, outside the span.
                if (role != null && !role.equalsIgnoreCase("(author)")) sb.append(" " + role);
            }
            
            tvAuthors.setText(sb, TextView.BufferType.SPANNABLE);
            tvAuthors.setMovementMethod(LinkMovementMethod.getInstance());
        }
        
    }
    
    /**
     * Changes the view only when it exists and the date is not empty per StringUtil.isEmpty.
     */
    public static void setIssueDate( Context context, TextView tvIssueDate, String issueDate) {
        
        if (tvIssueDate != null && !StringUtil.isEmpty(issueDate)) {
            
            tvIssueDate.setTextColor(context.getResources().getColor(R.color.details_tab));
            tvIssueDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.author_font_size));
            tvIssueDate.setPadding(0, 0, 0, 4);
            
            tvIssueDate.setText(issueDate);
        }
    }
    
    /**
     * Earlier children are removed first so repeated calls do not stack rows. Stars are added only
     * for a positive average and the caption only for a positive numReviews; the caption shows
     * strWriteAReviewCaption, not the count. starHolder must not be null.
     */
    public static void setRating( Context context, LinearLayout starHolder, float avgRating, int numReviews, String strWriteAReviewCaption) {
        
        if (starHolder.getChildCount() > 0) starHolder.removeAllViews();
        
        if (avgRating > 0) {
            LinearLayout stars = ratingStars( context, avgRating);
            stars.setGravity(Gravity.CENTER_VERTICAL);
            starHolder.addView(stars);
        }

        if (numReviews > 0) {
            TextView tvNumReviews = new TextView(context);
            tvNumReviews.setTypeface(EReaderApp.textTypeface);
            tvNumReviews.setGravity(Gravity.CENTER_VERTICAL);
            String numReviewsString = strWriteAReviewCaption;
            tvNumReviews.setText(numReviewsString);
            tvNumReviews.setTextColor(context.getResources().getColor(R.color.details_tab));
            tvNumReviews.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.rating_font_size));
            int rpadding = 10;
            tvNumReviews.setPadding(rpadding, 0, 0, 0);
            starHolder.addView(tvNumReviews);
        }
    }

}
