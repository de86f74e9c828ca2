/*
 * Fills the screen with a CredCheckerView and passes its button clicks to a CredCheckerListener
 * that holds this activity.
 */
package bn.drpreader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bn.nook.reader.commonui.CredCheckerView;

/**
 * Displays the credential checker for accessing DRM content.
 */
public class CredCheckerActivity extends Activity {
    Intent resultIntent;
    CredCheckerView credCheckerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        credCheckerView = new CredCheckerView(this);
        setContentView(credCheckerView);

        // create the result intent and attach listener
        resultIntent = new Intent();
        credCheckerView.setButtonOnclickListener(new CredCheckerListener(this));
        // These calls run on every onCreate, so a recreated activity starts from a reset view with
        // the keyboard flag false.
        credCheckerView.clearData();
        credCheckerView.updateLayoutUI(false);
        credCheckerView.showSoftKeyboard(false);
    }

    String userName;
    String creditCard;
}
