package com.lorvoro.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.bn.gpb.productinfo.v2.ProductInfo;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.PurchaseDownloadInstallManager;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.profile.Entitlements;
import com.bn.nook.util.ReaderUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.encore.D;
import com.lorvoro.util.IOUtils;

import java.util.List;

/**
 * Interstitial activity to decide whether to start a rental or not.
 */
public class RentalConfirmationActivity extends Activity {
	private static final String TAG = RentalConfirmationActivity.class.getSimpleName();
	private Product mProduct;
	/**
	 * One PurchaseDownloadInstallManager shared by all instances; it supplies the stored per-EAN
	 * video state read in handleRental.
	 */
	private static final PurchaseDownloadInstallManager sPdiManager = PurchaseDownloadInstallManager.getInstance();

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		Bundle args = getIntent().getExtras();
		// Without extras there is nothing to decide, so the activity closes without showing
		// anything.
		if (args != null) {
			// turn product details arg back into a product.
			mProduct = (ParcelableProduct)this.getIntent().getExtras().getParcelable("product_details_product");
		
		    handleRental();
		} else {
			finish();
		}
	}

	// Handles showing the alert and launching the video
	private void handleRental() {
		final ParcelableProduct product = (ParcelableProduct)mProduct;

		if (product == null || !product.isRental()) {
			finish();
			return;
		}
		
		String ean = product.getLockerEan();
		

		final boolean stream = !product.isUserOpenable(this);
		final int rentalHours = getRentalHours(product, ean);
		
		
		// Both stay 0 when no state is stored for the EAN, and getVideoRentalInfo receives those
		// zeros.
		long calculatedExpirationDate = 0;
		long videoFirstPlayTime = 0;
		String lockerEan = product.getLockerEan();
        PurchaseDownloadInstallManager.EanState eanState = sPdiManager.getEanState(lockerEan);
        if (eanState != null) {
        	calculatedExpirationDate = eanState.getVideoCalculatedExpirationDate();
        	videoFirstPlayTime = eanState.getVideoFirstPlayTime();
        }
		
		Product.RentalInfo ri = product.getVideoRentalInfo(calculatedExpirationDate, videoFirstPlayTime);
		// If it's expired, show dialog and finish
		if (ri.isExpired()) {
			handleExpired(product);
			return;
		}
		// If it's already been started, let's just go ahead and launch it
		if (ri.getState() == Product.RentalInfo.State.RENTED_AND_STARTED) {
			doLaunch(product, stream);
			return;
		}
		// If it's rented but not started, let's show an alert
		// with how long the user has to complete their rental.
		AlertDialog.Builder builder = new com.lorvoro.app.AlertDialog.Builder(this);
        // The message shows the hours from getRentalHours, for example 48 for a two-day option or
        // the default 24.
        builder.setTitle(R.string.start_rental_title)
        	.setMessage(getResources().getString(R.string.start_rental_msg, rentalHours));
       
        builder.setPositiveButton(R.string.btn_start_watching, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   doLaunch(product, stream);
	           }
	        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	                // Cancelling closes the dialog and also ends the activity, so no launch
	                // happens.
	                RentalConfirmationActivity.this.finish();
	           }
	        });
        AlertDialog alert = builder.create();
        // Touching outside does not close this dialog, so the user decides through one of the two
        // buttons.
        alert.setCanceledOnTouchOutside(false);
        alert.show();
	}
	
	private void handleExpired(final Product product) {
		AlertDialog.Builder builder = new com.lorvoro.app.AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.rental_expired, product.getTitle()));
       
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   dialog.dismiss();	        	   
	           }
	        });
        AlertDialog alert = builder.create();
        // Here an outside touch also closes the dialog; OK, an outside touch and the back key all
        // lead to dismissal and so to the finish below.
        alert.setCanceledOnTouchOutside(true);
             
        // set on dismiss listener, so we finish the activity after the final dialog button is pressed
        alert.show();
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
        	   @Override
        	   public void onDismiss(DialogInterface dialogInterface) {
           		RentalConfirmationActivity.this.finish();
        	   }
        	});
	}
	
	private static int getRentalHours(Product product, String ean) {
		int rentalHours = 24; // default to 24 hours
		
		List<ProductInfo.PurchaseOption> purchaseOptionList = product.getPurchaseOptionList();
		// if we have purchase option data, use it
		// if not use the default 24h
		if (purchaseOptionList != null && !purchaseOptionList.isEmpty()) {
			// Every option is checked and the loop never exits early, so when several options
			// match the EAN with positive rental days the last one wins; a 3-day match gives 72
			// hours, and zero or negative days keep the earlier value.
			for (ProductInfo.PurchaseOption purchaseOption : purchaseOptionList) {
				if (purchaseOption.getEan().equals(ean)) {
					int rentalDays = purchaseOption.getRentalDays();
					if (rentalDays > 0) {
				    	rentalHours = rentalDays*24;
					}
				}
			}
		}
		
		return rentalHours;
	}
	
	/**
	 * Runs in two phases: the entitlement update off the main thread, then building and starting
	 * the intent in onPostExecute on the main thread.
	 */
	private void doLaunch(final ParcelableProduct product, final boolean stream){
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					Entitlements.updateLastAccessedDate(getContentResolver(), Entitlements.IdType.EAN, product.getLockerEan());
				} catch (Exception e) {
					// A failed date update is only printed; onPostExecute still runs, so the
					// launch goes ahead.
					e.printStackTrace();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {		
				// The product travels as marshalled bytes, and the new-task flag starts the viewer
				// in its own task.
				Intent intent = new Intent(Intent.ACTION_VIEW)
						.putExtra("drmscheme", 1)
						.putExtra("marshalledParcelableProduct", product.toBytes())
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				if (stream) {
					intent.setDataAndType(Uri.parse("vod://streaming"), "video/*");
				} else {
					String filePath = product.getLocalFilePath();
					String laucherType = product.getLauncherType();
					// The MIME type comes from the launcher type and the path, and also types the
					// file URI built below.
					String mimeType = ReaderUtils.resolveMimeType(laucherType, filePath);
				
					if (D.D) Log.d(TAG, "doLaunch filePath=" + filePath + ", laucherType=" + laucherType + ", mimeType=" + mimeType);
		
					if (IOUtils.doesFileExist(filePath)) {
						intent.setDataAndType(ReaderUtils.buildFileUri(filePath, mimeType), mimeType);
					} else {
						// A missing file ends the launch here, so the refresh broadcast below is skipped.
						Toast.makeText(RentalConfirmationActivity.this, R.string.feedback_item_not_downloaded, Toast.LENGTH_SHORT).show();
						RentalConfirmationActivity.this.finish();
						return;
					}
				}
				if (D.D) Log.d(TAG, "doLaunch with data: " + intent.getExtras());
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
	  				// When no activity handles the intent, only a toast is shown, and the code
	  				// below still refreshes the widget and finishes.
	  				Toast.makeText(RentalConfirmationActivity.this, R.string.video_player_activity_not_found, Toast.LENGTH_SHORT).show();
				}
				Intent refreshactiveShelfWidgetIntent = new Intent();
		        refreshactiveShelfWidgetIntent.setAction("com.lorvoro.home.widget.ACTION_REFRESH");
		        sendBroadcast(refreshactiveShelfWidgetIntent);
				
				RentalConfirmationActivity.this.finish();
			}
		};
		task.execute();
	}
	
}
