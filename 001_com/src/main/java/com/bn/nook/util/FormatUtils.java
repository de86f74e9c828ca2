/*
 * Text helpers that join collections into comma-separated strings with optional SQL escaping, turn
 * HTML into plain text, build clickable and styled spans for TextViews, and parse loose integers
 * or quoted strings. Every join overload funnels into one private method that skips empty items.
 * The span helpers combine createSpannable and TextUtils.expandTemplate before handing the text to
 * a view with LinkMovementMethod.
 */
package com.bn.nook.util;

import android.database.DatabaseUtils;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.bn.nook.cloud.iface.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class FormatUtils
{
    private static final String TAG = "FormatUtils";
    
    /**
     * Unboxes each element in order; a null element throws NullPointerException.
     */
    public static int[] toIntArray(List<Integer> list) {
        int[] ret = new int[list.size()];
        int i = 0;
        for (Integer e : list)
            ret[i++] = e.intValue();
        return ret;
    }

    public static String prepareHtmlText(String text)
    {
        String result = null;
        // Trims first, then parses the HTML and drops the markup, so "<b>Hi</b> " becomes "Hi";
        // null input stays null.
        if (text != null)
            result = Html.fromHtml(text.trim()).toString();
        return result;
    }
    
    public static String toCommaSeparatedString(String... strings)
    {
        return toCommaSeparatedString(Arrays.asList(strings));
    }
    
    public static String toCommaSeparatedString(Collection<String> collection)
    {
        return toCommaSeparatedString(collection, false);
    }
    
    /**
     * Longs become decimal strings and each is then quoted by sqlEscapeString, so [1, 2] gives
     * "'1','2'".
     */
    public static String toSqlEscapeCommaSeparatedStringFromLong(Collection<Long> collection)
    {
        ArrayList<String> strings = new ArrayList<String>();
        Iterator<Long> iterator = collection.iterator();
        while (iterator.hasNext())
        {
            String value = String.valueOf(iterator.next());
            strings.add(value);
        }
        return toCommaSeparatedString(strings, true);
    }
    
    public static String toSqlEscapeCommaSeparatedString(Collection<String> collection)
    {
        return toCommaSeparatedString(collection, true);
    }
    
    /**
     * Returns "" for a null or empty collection. Null or empty items are dropped, and if any were
     * dropped, a breadcrumb with the result is left in CrashTracker; ["a", "", "b"] yields "a,b".
     */
    private static String toCommaSeparatedString(Collection<String> collection, boolean sqlEscape)
    {
        String result = "";
        if ((collection == null) || (collection.size() == 0)) {
            return result;
        }
        boolean hasEmpty = false;
        StringBuilder builder = new StringBuilder();
        Iterator<String> iterator = collection.iterator();
        for (;;)
        {
            if (!iterator.hasNext())
            {
                if (builder.length() > 0) {
                    // Removes the comma appended after the last kept item; if every item was
                    // empty, the builder is empty and this step is skipped.
                    builder.deleteCharAt(-1 + builder.length());
                }
                if (hasEmpty) {
                    CrashTracker.leaveBreadcrumb("toCommaSeparatedString: " + builder);
                }
                return builder.toString();
            }
            String item = iterator.next();
            if (TextUtils.isEmpty(item))
            {
                hasEmpty = true;
            }
            else
            {
                if (sqlEscape) {
                    item = DatabaseUtils.sqlEscapeString(item);
                }
                builder.append(item).append(',');
            }
        }
    }
    
    public static void setTextWithTemplateAndLinks(TextView textView, CharSequence template, SpannableString... values)
    {
        setTextWithLinks(textView, TextUtils.expandTemplate(template, values));
    }
    
    public static void setTextWithLinks(TextView textView, CharSequence text)
    {
        textView.setLinksClickable(true);
        textView.setText(new SpannableString(text));
        // Highlight color 0 is transparent, so tapping a link shows no highlight.
        textView.setHighlightColor(0);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
    
    public static SpannableString createSpannable(CharSequence text, Object span)
    {
        SpannableString spannable = new SpannableString(text);
        // One span covers the whole text, and SPAN_EXCLUSIVE_EXCLUSIVE keeps it from growing over
        // text inserted at either edge.
        spannable.setSpan(span, 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
    
    public static void prepareHeterogeneuousLink(TextView textView, int colorResId, int textSize, int templateResId, int linkTextResId, ClickableSpan clickableSpan)
    {
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(textView.getContext().getResources().getColor(colorResId));
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(textSize);
        SpannableString linkSpannable = createSpannable(textView.getContext().getString(linkTextResId), clickableSpan);
        // Each wrap carries over the spans of the previous SpannableString, so the link text holds
        // click, color and size spans together before it fills the template's ^1 slot.
        SpannableString coloredSpannable = createSpannable(linkSpannable, colorSpan);
        SpannableString sizedSpannable = createSpannable(coloredSpannable, sizeSpan);
        CharSequence text = TextUtils.expandTemplate(textView.getContext().getString(templateResId), sizedSpannable);
        textView.setLinksClickable(true);
        textView.setText(new SpannableString(text));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(text);
    }
    
    public static int parseInt(String text)
    {
        int i = 0;
        try
        {
            // Drops any fraction first, then strips non-digits, so "1,234.56" gives 1234 and "-5"
            // gives 5. Text with no digits leaves "", which fails to parse and returns 0.
            if (text.contains(".")) {
                text = text.substring(0, text.indexOf("."));
            }
            String digits = text.replaceAll("[\\D]", "");
            i = Integer.parseInt(digits);
        }
        catch (NumberFormatException e)
        {
            Log.d(TAG, e.getMessage());
        }
        return i;
    }
    
    public static String unEscapeString(String text)
    {
        // Strips the first and last characters, taken as the surrounding quotes, then turns
        // doubled backslashes and backslash-quote pairs back into single characters. Needs a
        // length of at least 2.
        return text.substring(1, -1 + text.length()).replace("\\\\", "\\").replace("\\\"", "\"");
    }
}
