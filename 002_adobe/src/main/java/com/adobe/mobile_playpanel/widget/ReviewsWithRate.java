/*
 * A compound view that inflates a layout with a review-count label and a rating badge. setText
 * prints the rating to one decimal, drops a trailing ".0", shows any rating of 10 or more as "10",
 * and picks the badge background from the rating's integer part.
 */
package com.adobe.mobile_playpanel.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adobe.mobile_playpanel.R;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class ReviewsWithRate extends LinearLayout {

    private TextView review_count,
                     rate_count;

    public ReviewsWithRate(Context context) {
        this(context, null);
    }

    public ReviewsWithRate(Context context, AttributeSet atts) {
        super(context, atts);
        LayoutInflater.from(context).inflate(R.layout.reviews_rate, this, true);
        review_count = (TextView) findViewById(R.id.tv_reviews);
        rate_count = (TextView) findViewById(R.id.tv_rate);
        review_count.setTextColor(getResources().getColor(R.color.rate_control_text));
        rate_count.setTextColor(Color.WHITE);
    }

    /**
     * Narrows to float and uses the float overload.
     */
    public void setText(int reviews_count, double rates_count) {
        setText(reviews_count, (float) rates_count);
    }

    public void setText(int reviews_count, float rates_count) {
        review_count.setText("" + reviews_count);
        if (rates_count >= 10) {
            rate_count.setText("10");
        } else {
            // new BigDecimal(float) takes the exact binary value, then rounds half-up to one
            // place: 6.96 becomes 7.0.
            BigDecimal decimal = new BigDecimal(rates_count);
            decimal = decimal.setScale(1,RoundingMode.HALF_UP);
            // A zero tenth digit prints the integer part only, so 7.0 shows as "7".
            if ((int) (decimal.floatValue() * 10) % 10 == 0) {
                rate_count.setText("" + decimal.intValue());
            } else {
                rate_count.setText("" + decimal);
            }
        }
        // Buckets use the truncated value, not the rounded one: 8.96 shows "9" but gets the badge
        // for 8. Ratings below 3, including negatives, fall to the default.
        switch ((int) rates_count) {
            case 10:
                rate_count.setBackgroundResource(R.drawable.review_rate_red);
                break;
            case 9:
                rate_count.setBackgroundResource(R.drawable.review_rate_red);
                break;
            case 8:
                rate_count.setBackgroundResource(R.drawable.review_rate_red1);
                break;
            case 7:
                rate_count.setBackgroundResource(R.drawable.review_rate_red1);
                break;
            case 6:
                rate_count.setBackgroundResource(R.drawable.review_rate_red2);
                break;
            case 5:
                rate_count.setBackgroundResource(R.drawable.review_rate_red2);
                break;
            case 4:
                rate_count.setBackgroundResource(R.drawable.review_rate_red3);
                break;
            case 3:
                rate_count.setBackgroundResource(R.drawable.review_rate_red3);
                break;
            default:
                rate_count.setBackgroundResource(R.drawable.review_rate_red4);
                break;
        }
    }
}
