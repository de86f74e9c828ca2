/*
 * Runs a promotion download in two stages behind a wait screen. It reads the account's promotion
 * name, fetches that name plus ".json" from the product promo URL, parses the result into a
 * PromoDescription, and then downloads the image that the description names. Each stage starts the
 * next one from its success callback, so the steps run strictly in order. Every failure goes
 * through cancel, which reports a null description, while success reports the description with its
 * bitmap attached. Either way, reportPromoLoaderCompleted is how the loader hands back control,
 * because Back is disabled.
 */
package com.lorvoro.app.oobe.o;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.TextView;

import com.bn.authentication.AuthenticationManager;
import com.bn.nook.platform.PlatformIface;
import com.bn.nook.util.SystemUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.app.oobe.OobeApplication;
import com.lorvoro.cloudcall.Downloader;
import com.lorvoro.styleutils.NookStyle;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class OPromoLoader extends Activity {
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NookStyle.apply(this);
        
        super.onCreate(savedInstanceState);
        
        if (OobeApplication.isOobePortraitModeOnly(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        

        
        setContentView(R.layout.o_wait_generic);

        final TextView titleTV = (TextView) this.findViewById(R.id.title);
        titleTV.setText(R.string.promo_wait_title1);
        
        downloadInitialPayload();
        
        PlatformIface.disableMultiWindow(this);
    }
    
    @Override
    public void onBackPressed() {
    	//prevent back button
    }

	private void downloadInitialPayload() {
		final String promoFileNameOrNull = AuthenticationManager.getAuthenticationManager(OPromoLoader.this).getUserData().getPromotionOrNull();
		// A null name means the account has no promotion, so the loader ends at once through
		// cancel without touching the network.
		if (promoFileNameOrNull == null) {
			cancel("No promo attached to account", null);
		} else {
			// For example, a promotion named spring is fetched as spring.json from the product
			// promo location.
			final String promoJsonFileName = promoFileNameOrNull + ".json";
			new Downloader.ToJson("Oobe", PlatformIface.getUrlSquelchException(SystemUtils.getProductNamePromoUrl(this, promoJsonFileName))) {
				@Override
				protected void main_resolutionException(Exception e) {
					cancel("Problem downloading json file or invalid json", e);
				}

				@Override
				protected void main_resolutionSuccess(JSONObject jsonObject) {
					processJsonObject(jsonObject);
				}
			}.execute();
		}
	}
	
	private void processJsonObject(final JSONObject jsonObject) {
		// A JSON document that downloads correctly but does not fit PromoDescription is still
		// reported through cancel, the same way as having no promotion.
		try {
			final OobeApplication.PromoDescription promoDescription = new OobeApplication.PromoDescription(jsonObject);
			processPromoDescription(promoDescription);
		} catch (JSONException e) {
			cancel("Problem unmarshalling json object", e);
		}
	}
	
	private void processPromoDescription(final OobeApplication.PromoDescription promoDescription) {
		// imageURL stays null when the URL is malformed, and in that case cancel has already
		// reported completion; the null check below keeps a second report from being made.
		URL imageURL = null;
		try {
			imageURL = new URL(promoDescription.imageUrl);
		} catch (MalformedURLException e) {
			cancel("Problem with url found in json: " + promoDescription.imageUrl, e);
		}
		
		if (imageURL != null) {
			new Downloader.ToBitmap("Oobe", imageURL) {
				@Override
				protected void main_resolutionException(Exception e) {
					cancel("Problem downloading bitmap or bitmap invalid", e);
				}
				
				@Override
				protected void main_resolutionSuccess(Bitmap bitmap) {
					// The bitmap is attached before reporting, so the receiver gets a description
					// that already carries its image.
					promoDescription.setBitmap(bitmap);
					OobeApplication.getInstance().reportPromoLoaderCompleted(OPromoLoader.this, promoDescription);
				}
			}.execute();
		}
	}

	/**
	 * Every failure path ends here, and each one reports completion with a null description.
	 */
	private void cancel(final String logcatMessage, Exception e) {
		if (e != null) {
			e.printStackTrace();
		}
		OobeApplication.getInstance().reportPromoLoaderCompleted(OPromoLoader.this, null);
	}
}
