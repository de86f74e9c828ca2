/*
 * A list preference that shows its choices in a plain custom dialog instead of the standard alert
 * dialog. showDialog builds the dialog from a layout, puts the list from onCreateDialogView into
 * its custom frame, keeps it in the dialog field and makes this preference its dismiss listener.
 * Tapping a row stores the position in selectedIndex, reports a positive click and dismisses the
 * dialog. onDialogClosed then commits the entry value at that position if the change listener
 * accepts it.
 */
package com.lorvoro.lib.epdcommon.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvoro.app.lib.R;

public class EpdListPreference
  extends ListPreference
  implements AdapterView.OnItemClickListener
{
  private Dialog dialog;
  private int selectedIndex;
  
  public EpdListPreference(Context context, AttributeSet attributeSet)
  {
    super(context, attributeSet);
  }
  
  public Dialog getDialog()
  {
    return this.dialog;
  }
  
  protected View onCreateDialogView()
  {
    View view = View.inflate(getContext(), R.layout.epd_preference_dialog_content, null);
    ((TextView)view.findViewById(R.id.dialog_title)).setText(getTitle());
    ListView outputView = (ListView)view.findViewById(android.R.id.list);
    outputView.setAdapter(new ArrayAdapter(this.getContext(), 
      android.R.layout.simple_list_item_single_choice, 
      getEntries()));
    outputView.setDividerHeight(3);
    outputView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    // Pre-checks the row whose entry value equals the stored value, as found by findIndexOfValue.
    outputView.setItemChecked(findIndexOfValue(getValue()), true);
    outputView.setOnItemClickListener(this);
    return view;
  }
  
  protected void onDialogClosed(boolean positiveResult)
  {
    // Passing false keeps the inherited handler from committing anything, so the value is
    // committed only below, from the row index recorded in onItemClick.
    super.onDialogClosed(false);
    if ((positiveResult) && (this.selectedIndex >= 0) && (getEntryValues() != null))
    {
      // Entry values run parallel to the entries shown, so the tapped row maps straight to a
      // value: with entries {"Off","On"} and values {"0","1"}, tapping row 1 yields "1".
      String value = getEntryValues()[this.selectedIndex].toString();
      if (callChangeListener(value)) {
        setValue(value);
      }
    }
  }
  
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    this.selectedIndex = position;
    // Records a positive click on the preference, so when the dismiss below reaches the listener
    // set in showDialog, onDialogClosed receives true.
    onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
    getDialog().dismiss();
  }
  
  protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
  {
    if ((getEntries() != null) && (getEntryValues() != null))
    {
      this.selectedIndex = findIndexOfValue(getValue());
      builder.setTitle(null);
      builder.setPositiveButton(null, null);
    }
    else
    {
      super.onPrepareDialogBuilder(builder);
    }
  }
  
  protected void showDialog(Bundle state)
  {
    final Dialog newDialog = new Dialog(getContext());
    newDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    newDialog.setContentView(R.layout.epd_preference_dialog);
    ((FrameLayout)newDialog.findViewById(R.id.custom)).addView(onCreateDialogView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // This button only dismisses the dialog and records no click of its own.
    newDialog.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        newDialog.dismiss();
      }
    });
    // Stored before the dialog is shown so that getDialog returns this dialog when a row is
    // tapped.
    this.dialog = newDialog;
    if (state != null) {
      newDialog.onRestoreInstanceState(state);
    }
    newDialog.setOnDismissListener(this);
    newDialog.show();
  }
}
