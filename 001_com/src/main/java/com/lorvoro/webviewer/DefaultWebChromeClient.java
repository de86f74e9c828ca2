/*
 * Replaces the WebView's JavaScript alert, confirm and prompt boxes with Android AlertDialogs
 * built from layout files. The page's message string is parsed as semicolon-separated key=value
 * pairs, and the title, message and promptShowCancel keys shape the dialog. Each dialog subclass
 * adds its own buttons and settles the JsResult: OK confirms, while Cancel, back or a touch
 * outside cancels. Timeouts are declined and console messages are only logged.
 */
package com.lorvoro.webviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.app.lib.R;

import java.util.LinkedHashMap;

/** onJsAlert etc replacements*/
public class DefaultWebChromeClient extends WebChromeClient {

  private Activity activity;

  private static final String TAG = WebViewer.TAG;

  public DefaultWebChromeClient(Activity activity) {
    super();
    this.activity = activity;
  }

  @Override
  public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
    // The page's default value is placed in the edit field before the dialog is shown.
    WebChromeClientMethod.Prompt prompt = new WebChromeClientMethod.Prompt(activity, message, result);
    ((EditText) prompt.view.findViewById(R.id.edit_text)).setText(defaultValue);
    prompt.setupAndShowDialog();
    // Returning true tells the WebView the prompt is handled here, so the result is settled later
    // by the dialog.
    return true;
  }

  @Override
  public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
    new WebChromeClientMethod.Alert(activity, message, result).setupAndShowDialog();
    return true;
  }

  @Override
  public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
    new WebChromeClientMethod.Confirm(activity, message, result).setupAndShowDialog();
    return true;
  }

  @Override
  public boolean onJsTimeout() {
    logIgnored("onJsTimeout");
    return false;
  }

  @Override
  public void onRequestFocus(WebView view) {
    Log.d(TAG, "onRequestFocus()");
    super.onRequestFocus(view);
  }

  @Override
  public void onConsoleMessage(String message, int lineNumber, String sourceID) {
    Log.d(TAG, String.format("from js: message=%s, lineNumber=%s, sourceID=%s", message, lineNumber, sourceID));
  }

  private static void logIgnored(String methodName) {
    Log.d(TAG, methodName + "().  Nook WebViewer has not implemented this.");
  }

  /**
   * Constant names are the keys looked up in the parsed message, so renaming a constant changes
   * which key the page must send.
   */
  private enum JsInterfaceProperty {
    title,
    message,
    promptShowCancel;

    /**
     * Returns null when the key is absent.
     */
    public String getProperty(LinkedHashMap<String, String> properties) {
      return properties.get(this.name());
    }

    public boolean getPropertyAsBoolean(LinkedHashMap<String, String> properties) {
      // Returns false when the key is absent, or when its value is anything other than a
      // case-insensitive "true".
      return properties.containsKey(this.name()) && Boolean.parseBoolean(properties.get(this.name()));
    }
  }

  private static abstract class WebChromeClientMethod {

    protected LinkedHashMap<String, String> properties;
    protected Activity activity;
    protected JsResult jsResult;
    protected View view;

    protected WebChromeClientMethod(Activity activity, String message, JsResult jsResult) {
      this.activity = activity;
      properties = new LinkedHashMap<>();
      // Example: "title=Save;message=Done?" maps title to Save and message to Done?. A part with
      // no '=', with nothing after '=', or with a second '=' is dropped, and a repeated key keeps
      // its last value.
      String[] spliter = message.split(";");
      for (String property : spliter) {
        String[] split = property.split("=");
        if (split.length == 2) {
          String key = split[0];
          String value = split[1];
          properties.put(key, value);
        }
      }
      this.jsResult = jsResult;
      // The view is inflated in the constructor through the subclass's getLayoutId, so callers can
      // reach its child views before setupAndShowDialog.
      view = View.inflate(activity, this.getLayoutId(), null);
    }

    protected void log(String message) {
      // The subclass name makes Confirm, Alert and Prompt log as onJsConfirm, onJsAlert and
      // onJsPrompt.
      String methodName = "onJs" + getClass().getSimpleName();
      Log.d(TAG, String.format("%s():  %s", methodName, message));
    }

    protected abstract int getLayoutId();

    protected abstract void setupDialog(AlertDialog.Builder dialog);

    public void setupAndShowDialog() {
      log("Nook WebViewer bringing up Android AlertDialog");
      AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
      // The layout must contain R.id.message. A message without a message key leaves that view
      // blank, and one without a title key passes a null title.
      dialog.setView(view);
      ((TextView)view.findViewById(R.id.message)).setText(JsInterfaceProperty.message.getProperty(properties));
      dialog.setTitle(JsInterfaceProperty.title.getProperty(properties));
      // Cancelling with back or a touch outside still settles the result for the page.
      dialog.setOnCancelListener(dialogInterface -> jsResult.cancel());
      // Subclass buttons are added after the shared setup, and then the dialog is built and shown.
      setupDialog(dialog);
      dialog.create().show();
    }

    private static class Confirm extends WebChromeClientMethod {
      private Confirm(Activity activity, String message, JsResult jsResult) {
        super(activity, message, jsResult);
      }

      @Override
      protected int getLayoutId() {
        return R.layout.javascript_dialog_confirm;
      }

      @Override
      protected void setupDialog(AlertDialog.Builder dialog) {
        dialog.setPositiveButton("OK", (dialogInterface, which) -> {
          log("onClick positive");
          jsResult.confirm();
        });
        dialog.setNegativeButton("Cancel", (dialogInterface, which) -> {
          log("onClick negative");
          jsResult.cancel();
        });
      }
    }

    private static class Alert extends WebChromeClientMethod {
      private Alert(Activity activity, String message, JsResult jsResult) {
        super(activity, message, jsResult);
      }

      @Override
      protected int getLayoutId() {
        return R.layout.javascript_dialog_alert;
      }

      @Override
      protected void setupDialog(AlertDialog.Builder dialog) {
        dialog.setPositiveButton("OK", (dialogInterface, which) -> {
          jsResult.confirm();
          log("onClick positive");
        });
      }
    }

    private static class Prompt extends WebChromeClientMethod {
      private Prompt(Activity activity, String message, JsResult jsResult) {
        super(activity, message, jsResult);
      }

      @Override
      protected int getLayoutId() {
        return R.layout.javascript_dialog_prompt;
      }

      @Override
      protected void setupDialog(AlertDialog.Builder dialog) {
        EditText editText = (EditText) view.findViewById(R.id.edit_text);

        // OK returns the field text to the page. The cast holds because Prompt is only built by
        // onJsPrompt, which passes a JsPromptResult.
        dialog.setPositiveButton(R.string.button_ok, (dialogInterface, which) -> {
          ((JsPromptResult) jsResult).confirm(editText.getText().toString());
          log("onClick() positive");
        });

        // A Cancel button appears only when the page sends promptShowCancel=true.
        if (JsInterfaceProperty.promptShowCancel.getPropertyAsBoolean(properties)) {
          dialog.setNegativeButton(R.string.button_cancel, (dialogInterface, which) -> {
            jsResult.cancel();
            log("onClick() negative");
          });
        }
      }
    }

  }

}
