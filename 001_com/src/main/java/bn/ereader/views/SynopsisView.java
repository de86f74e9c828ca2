/*
 * Shows a book's synopsis as styled text, with a loading indicator while a fuller synopsis is
 * fetched. setSynopsis(ean, synopsis) stores the short text and renders it at once; if no full
 * text is held yet, it sends a SynopsisRequest whose observer is given this view.
 */
package bn.ereader.views;

import android.app.Activity;
import android.content.res.Resources;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import b.a.a.c.d;
import com.lorvoro.app.lib.R;
import bn.ereader.app.EReaderApp;
import bn.ereader.shop.requests.SynopsisRequest;

public class SynopsisView extends LinearLayout {
	private String ean;
	Activity activity;
	private String shortSynopsis;
	String fullSynopsis;
	private TextView tvSynopsis;
	View progress;

	public SynopsisView(Activity context) {
		super(context);
		activity = context;
		
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.synopsis_view, this, true);
        
		setBackgroundColor(getResources().getColor(R.color.white));
		progress = findViewById(R.id.loading_progress);
		progress.setBackgroundColor(getResources().getColor(R.color.white));
		Resources r = activity.getResources();
		int fontSize = r.getDimensionPixelSize(R.dimen.synopsis_font_size);

		TextView tv = (TextView) findViewById(R.id.loading_text);	    	
		if (null != tv) {
			tv.setTypeface(EReaderApp.sansTypeface);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		}
		
		tvSynopsis = (TextView) findViewById(R.id.synopsis_txt);
		tvSynopsis.setBackgroundColor(getResources().getColor(R.color.white));
		
		tvSynopsis.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

		tvSynopsis.setTypeface(EReaderApp.sansTypeface);
	}
	
	/**
	 * Builds an HTML string for Html.fromHtml, so tags in the synopsis are rendered. If the flag
	 * is set and d.a holds for both texts, only the no-synopsis message is shown; otherwise a bold
	 * heading comes before the full text, or before the short text when d.a(fullSynopsis) holds.
	 */
	final void setSynopsis(boolean noSynopsisFlag)
	{
		String s = "";
		if (noSynopsisFlag && d.a(shortSynopsis) &&
				d.a(fullSynopsis))
		{
			s += getResources().getString(R.string.shop_no_synopsis);
		}
		else 
		{
			s+="<p><b>"+getResources().getString(R.string.synopsis)+"</b></p>";
			s+= d.a(fullSynopsis) ? shortSynopsis : fullSynopsis;
		}
		tvSynopsis.setText(Html.fromHtml(s));
	}

	/**
	 * Sends the ean stored by setSynopsis, so that method must run first.
	 */
	public void requestSynopsis()
	{
		if (this.progress != null)
		{
			progress.setVisibility(View.VISIBLE);
		}
		SynopsisRequest request = new SynopsisRequest(this.getContext());
		request.addObserver(new SynopsisResponseObserver(this));
		request.setEan(this.ean);
		request.sendRequest();
	}

	public void setSynopsis(String ean, String synopsis)
	{
		this.ean = ean;

		this.shortSynopsis = (synopsis == null) ? "" : synopsis;
		// This class never assigns fullSynopsis, so while it stays null the flag is false and the
		// heading form is rendered.
		this.setSynopsis(this.fullSynopsis == null ? false : true);

		if (!d.a(this.ean) && (this.fullSynopsis == null))
		{
			requestSynopsis();
		}

	}

}
