package com.lorvoro.lib.YNT;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bn.nook.util.CommonLaunchUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.service.GiftCardMediator;
import com.lorvoro.usage.LocalyticsUtils;

/**
 * implements the UI layout and logic for the credit information area.
 * Asks GiftCardMediator whether the user has a credit balance, and if so,
 * displays an area that opens the shop
 * 
 */
public class YntGiftCardView extends LinearLayout implements GiftCardMediator.GiftCardCallback {
    public YntGiftCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context);
    }

    public YntGiftCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout(context);
    }

    private void initLayout(final Context context) {
        LayoutInflater.from(context).inflate(R.layout.ynt_gift_card, this, true);
        
        mReedemText = (TextView) findViewById(R.id.redeem_text);
        
        mRootView = findViewById(R.id.redeem_area);
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalyticsUtils.reportYourNookToday(false, LocalyticsUtils.ModuleType.CREDIT_MODULE);
                CommonLaunchUtils.openShop(context, null);
            }
        });
        
        // default state is not visible, will turn it on if we get a balance
        setVisibility(GONE);
    }
    
    @Override
    public void receiveGiftCardBalance(boolean hasBalance, String balanceAsString) {
        if (hasBalance) {
            setVisibility(VISIBLE);
        
            Resources res = getResources();
            String redeemText = res.getString(R.string.ynt_redeem_credit_reminder);
            redeemText = String.format(redeemText, balanceAsString);
            
            mReedemText.setText(redeemText);
        } else {
            setVisibility(GONE);
        }
        
        waitingForResponse = false;
    }
    
    @Override
    public boolean testFakeAmount() {
        return false;
    }
    
    /**
     * checks for a credit balance and updates the UI
     */
    public void refresh() {
        // At most one mediator request is in flight. Calls made while waiting are dropped.
        if (!waitingForResponse) {
            waitingForResponse = true;   
            new GiftCardMediator(getContext(), this).start();
        }
    }
    
    private boolean waitingForResponse;
    private TextView mReedemText;
    private View mRootView;
}
