/*
 * A lookup panel inflated from a layout, with two buttons and a web view whose font family and
 * default font size of 20 are set at construction. The panel itself and the web view send their
 * clicks to one handler, which tells them apart by view id. Button ids go to the action listener
 * when it is set, web view clicks are consumed, and any other click hides the panel.
 */
package com.bn.nook.reader.commonui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.lorvoro.app.lib.R;

public class LookupView extends RelativeLayout implements View.OnClickListener {
	
	private static final String TAG = LookupView.class.getSimpleName();
	
	private Context context;
	
	private Button googleButton;
	private Button wikiButton;
	
	private WebView webView;
	
	private LookupActionInterface actionListener;

	public LookupView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		this.context = context;		
        View.inflate( getContext(), R.layout.lookup_layout, this );
		
		this.googleButton = (Button)findViewById(R.id.lookup_button_google);
		this.wikiButton = (Button)findViewById(R.id.lookup_button_wiki);
		this.webView = (WebView)findViewById(R.id.lookup_webview);
		
        WebSettings settings = this.webView.getSettings();
        settings.setStandardFontFamily("ascender_sans");
        settings.setDefaultFontSize( 20 );
        // The web view is registered so its clicks reach the handler's web view case rather than
        // the default case, which would hide the panel.
        this.webView.setOnClickListener( this );

		// Clicks on the panel's own background have this view's id and fall to the default case.
		setOnClickListener( this );
		
		// The buttons get this handler only if a listener is already set at this point in
		// construction.
		if(actionListener!=null){
			this.googleButton.setOnClickListener(this);
			this.wikiButton.setOnClickListener(this);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measurement is passed unchanged to RelativeLayout.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	public void onClick(View view) {
		switch ( view.getId() ) {
		case R.id.lookup_button_google:
			if( actionListener != null )
				actionListener.processOnGoogleButtonClick();
			break;
		case R.id.lookup_button_wiki:
			if( actionListener != null )
				actionListener.processOnWikiButtonClick();
			break;
		// This empty case keeps web view clicks from hiding the panel.
		case R.id.lookup_webview:
			
			break;
		default:
			// A click outside the buttons and the web view closes the lookup
			setVisibility( GONE );
			break;
		
		}
		
	}

}
