/*
 * Confirmation panel with a title, body text, an optional checkbox, and cancel and go buttons,
 * inflated from a layout into this RelativeLayout. Every constructor inflates first and only then
 * applies title, body and type, because the setters act on the looked-up children. The type
 * decides the button row: an error dialog shows only the go button, centered, and the default
 * shows both buttons, right-aligned. Callers attach one listener to both buttons and tell them
 * apart by id.
 */
package com.bn.nook.reader.commonui;

import com.lorvoro.app.lib.R;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ReaderCommonConfView extends RelativeLayout implements ReaderCommonUIConstants {
	private Context mContext;
	
	private LinearLayout.LayoutParams mLayoutParams;
	private TextView mTitle;
	private TextView mConfBody;
	private Button mButtonCancel;
	private Button mButtonGo;
	private ReaderCommonConfView$ReaderConfType mConfType = ReaderCommonConfView$ReaderConfType.DEFAULT;
	private CheckBox mCheckOption;
	
	public ReaderCommonConfView(Context context) {
		super(context);
		mContext = context;
		InflateView();
	}
	
	public ReaderCommonConfView(Context context,  AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		InflateView();
	}
	
	/**
	 * Delegates with an empty body text.
	 */
	public ReaderCommonConfView(Context context, String title) {
		this(context, title, "");
	}

	public ReaderCommonConfView(Context context, String title, String body) {
		super(context);
		mContext = context;
		InflateView();
		setTitleText(title);
		setBodyText(body);
	}
	
	/**
	 * setType runs last because udpateView needs mLayoutParams and mButtonCancel, both set in
	 * InflateView. The other constructors never call it, so the inflated layout's own button
	 * arrangement stays until setType is called.
	 */
	public ReaderCommonConfView(Context context, String title, String body, ReaderCommonConfView$ReaderConfType type) {
		super(context);
		mContext = context;
		InflateView();
		setTitleText(title);
		setBodyText(body);
		setType(type);
	}
	
    /**
     * With attachToRoot true the layout's views become children of this view, so initViews can
     * find them by id straight away.
     */
    private void InflateView() {
        LayoutInflater vi = 
            (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        vi.inflate(R.layout.common_conf_dialog, this, true);
        initViews();
        setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setGravity(Gravity.CENTER_HORIZONTAL);
        mLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    
    private void initViews() {
        mTitle = (TextView)findViewById(R.id.common_conf_title);
        mConfBody= (TextView)findViewById(R.id.common_conf_body);
        mButtonCancel= (Button)findViewById(R.id.common_conf_button_cancel);
        mButtonGo= (Button)findViewById(R.id.common_conf_button_go);
        mCheckOption =  (CheckBox)findViewById(R.id.common_conf_checkbox);
    }
    
    /**
     * Mutates the single shared mLayoutParams object, then sets it on the button row again so the
     * new gravity is applied.
     */
    private void udpateView() {
    	if(mConfType == ReaderCommonConfView$ReaderConfType.ERR_DIALOG) {
    		mLayoutParams.gravity =  Gravity.CENTER_HORIZONTAL;
            ((LinearLayout)findViewById(R.id.common_conf_button_layout)).setLayoutParams(mLayoutParams);
    		mButtonCancel.setVisibility(View.GONE);
    	} else {
    		mLayoutParams.gravity =  Gravity.RIGHT;
            ((LinearLayout)findViewById(R.id.common_conf_button_layout)).setLayoutParams(mLayoutParams);
    		mButtonCancel.setVisibility(View.VISIBLE);
    	}
    }
    
    public Button getCancelButton() {
    	return mButtonCancel;
    }
    
    /**
     * These ids come from the layout, so a shared click listener can compare v.getId() against
     * them.
     */
    public int getCancelButtonId() {
    	return mButtonCancel.getId();
    }
    
    public Button getGoButton() {
    	return mButtonGo;
    }
    
    public int getOkButtonId() {
    	return mButtonGo.getId();
    }
    
    public void setBodyText(String text) {
    	mConfBody.setText(text);
    }
    
    public void setButtonOnclickListener(View.OnClickListener onclickListener) {
    	mButtonCancel.setOnClickListener(onclickListener);
    	mButtonGo.setOnClickListener(onclickListener);
    }
    
    /**
     * Puts the drawable at the left of the title text, at its intrinsic size.
     */
    public void setTitleImageResId(int resId) {
    	mTitle.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(resId), null, null, null);
    }
    
    public void setTitleText(String text) {
    	mTitle.setText(text);
    }
    
    public void setType(ReaderCommonConfView$ReaderConfType type) {
    	mConfType = type;
    	udpateView();
    }
    
	public void showCheckOption(){
		mCheckOption.setVisibility(VISIBLE);
	}
}
