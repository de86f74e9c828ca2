package com.lorvoro.lib.epdcommon.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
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
  
  public EpdListPreference(Context contect, AttributeSet attributeSet)
  {
    super(contect, attributeSet);
  }
  
  public Dialog getDialog()
  {
    return this.dialog;
  }
  
  protected View onCreateDialogView()
  {
    View localView = View.inflate(getContext(), R.layout.epd_preference_dialog_content, null);
    ((TextView)localView.findViewById(R.id.dialog_title)).setText(getTitle());
    ListView outputView = (ListView)localView.findViewById(android.R.id.list);
    outputView.setAdapter(new ArrayAdapter(this.getContext(), 
      android.R.layout.simple_list_item_single_choice, 
      getEntries()));
    outputView.setDividerHeight(3);
    outputView.setChoiceMode(1);
    outputView.setItemChecked(findIndexOfValue(getValue()), true);
    outputView.setOnItemClickListener(this);
    return localView;
  }
  
  protected void onDialogClosed(boolean paramBoolean)
  {
    super.onDialogClosed(false);
    if ((paramBoolean) && (this.selectedIndex >= 0) && (getEntryValues() != null))
    {
      String str = getEntryValues()[this.selectedIndex].toString();
      if (callChangeListener(str)) {
        setValue(str);
      }
    }
  }
  
  public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong)
  {
    this.selectedIndex = paramInt;
    onClick(getDialog(), -1);
    getDialog().dismiss();
  }
  
  protected void onPrepareDialogBuilder(AlertDialog.Builder paramBuilder)
  {
    if ((getEntries() != null) && (getEntryValues() != null))
    {
      this.selectedIndex = findIndexOfValue(getValue());
      paramBuilder.setTitle(null);
      paramBuilder.setPositiveButton(null, null);
    }
    else
    {
      super.onPrepareDialogBuilder(paramBuilder);
    }
  }
  
  protected void showDialog(Bundle paramBundle)
  {
    final Dialog localDialog = new Dialog(getContext());
    localDialog.requestWindowFeature(1);
    localDialog.setContentView(R.layout.epd_preference_dialog);
    ((FrameLayout)localDialog.findViewById(R.id.custom)).addView(onCreateDialogView(), new ViewGroup.LayoutParams(-1, -1));
    localDialog.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        localDialog.dismiss();
      }
    });
    this.dialog = localDialog;
    if (paramBundle != null) {
      localDialog.onRestoreInstanceState(paramBundle);
    }
    localDialog.setOnDismissListener(this);
    localDialog.show();
  }
}
