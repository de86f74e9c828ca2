package com.lorvoro.lib.shop.productdetails;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import com.bn.nook.cloud.iface.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.bn.cloud.CloudRequestService;
import com.bn.cloud.ServiceUnavailableException;
import com.bn.nook.model.ShopQuery;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.lib.shop.V2.BarcodeEmptyResultActivity;
import com.lorvoro.lib.shop.V2.BarcodeResultActivity;
import com.lorvoro.lib.shop.common.cloud.AbstractBarcodeSearchTask;

/**
 * The barcode scanner that the shop's results screen opens (CommonLaunchUtils.openBarcodeCapture).
 * Its camera is a stand-in: the build has no camera reader, so the screen is a field for the code
 * that the camera would read and a button that takes it as read. A read code is looked up with the
 * shop's barcode search (the keyword "barcode_" and the EAN): a title found opens the barcode results
 * screen with that search, none the barcode empty result screen.
 */
public class BarcodeCaptureActivity extends Activity implements CloudRequestService.ServiceListener {
    private static final String TAG = "BarcodeCaptureActivity";
    private CloudRequestService cloudRequestService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EditText code = new EditText(this);
        code.setId(android.R.id.edit);
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        Button scan = new Button(this);
        scan.setId(android.R.id.button1);
        scan.setText(android.R.string.ok);
        scan.setOnClickListener(view -> lookUp(code.getText().toString().trim()));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(code);
        layout.addView(scan);
        setContentView(layout);
        try {
            CloudRequestService.requestHandler(this, this);
        } catch (ServiceUnavailableException e) {
            Log.e(TAG, "cloud request service unavailable", e);
        }
    }

    @Override
    public void onServiceConnectedBnCloudRequestSvc(CloudRequestService service) {
        cloudRequestService = service;
    }

    @Override
    public void onServiceDisconnectedBnCloudRequestSvc() {
        cloudRequestService = null;
    }

    private void lookUp(String ean) {
        if (ean.isEmpty()) {
            return;
        }
        ShopQuery query = new ShopQuery(ShopQuery.QueryType.Search);
        query.setKeyword("barcode_" + ean);
        new AbstractBarcodeSearchTask(getContentResolver(), cloudRequestService, query) {
            @Override
            protected void onPreCloudFetch() {
            }

            @Override
            protected void onCursorObtained(Cursor cursor) {
                handOn(query, cursor != null && cursor.getCount() > 0);
            }

            @Override
            protected void onError(CloudRequestError error) {
                handOn(query, false);
            }
        }.execute();
    }

    /** A title found opens its results as a shop search opens them; none, the empty result. */
    private void handOn(ShopQuery query, boolean found) {
        Intent intent = new Intent(this, found ? BarcodeResultActivity.class : BarcodeEmptyResultActivity.class);
        if (found) {
            intent.putExtras(query.getBundle());
            intent.putExtra("user_query", query.getKeyword());
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (cloudRequestService != null) {
            cloudRequestService.shutdown();
        }
        super.onDestroy();
    }
}
