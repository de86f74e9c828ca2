package com.lorvoro.lib.shop.productdetails;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Stand-in for the camera barcode scanner that the shop's results screen opens
 * (CommonLaunchUtils.openBarcodeCapture). No camera is read: the screen is a field for the code the
 * scanner would read and a button that hands it on as a scan does, to the barcode results screen
 * with a search whose keyword is "barcode_" and the EAN (the "user_query" extra and flags that
 * CommonLaunchUtils.openSearchResultsWithType opens a results screen with; the screen makes its
 * query from that extra).
 */
public class BarcodeCaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EditText code = new EditText(this);
        code.setId(android.R.id.edit);
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        Button scan = new Button(this);
        scan.setId(android.R.id.button1);
        scan.setText(android.R.string.ok);
        scan.setOnClickListener(view -> handOn(code.getText().toString().trim()));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(code);
        layout.addView(scan);
        setContentView(layout);
    }

    /** A scanner hands on only a code it has read. */
    private void handOn(String ean) {
        if (ean.isEmpty()) {
            return;
        }
        Intent intent = new Intent().setClassName(this, "com.lorvoro.lib.shop.V2.BarcodeResultActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("user_query", "barcode_" + ean);
        startActivity(intent);
        finish();
    }
}
