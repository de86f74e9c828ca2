/*
 * Shows menu entries as a list in a dialog and reports taps on enabled entries to a callback,
 * which identifies each entry by its string resource id. The adapter holds the same list object
 * the caller passed in, so entries added to it later show up once notifyMenuItemAdded refreshes
 * the adapter. The dialog closes after any item tap, when it loses window focus, or on a down
 * touch outside the content area. MenuItem carries a string resource, an optional icon and a
 * status that sets the text colour, the boldness, and whether a tap is passed on.
 */
package com.bn.nook.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvoro.app.lib.R;

import java.util.List;

public class ContextualMenuDialog extends Dialog implements OnItemClickListener {
  private List<MenuItem> mItems;

  private MenuOptionAdapter mMenuOptionAdapter;

  private Rect mRect = new Rect();

  private ViewGroup mContent;

  private ContextualMenuDialog.OnContextualMenuItemClick mOnContextualMenuItemClick;

  public ContextualMenuDialog(
      Context context,
      List<MenuItem> items,
      ContextualMenuDialog.OnContextualMenuItemClick menuItemClick) {
    super(context);
    mItems = items;
    mOnContextualMenuItemClick = menuItemClick;
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    Context context = getContext();
    // The theme is set on the context before setContentView inflates the layout below.
    context.setTheme(R.style.Theme_Nook_Paper_Dialog);
    super.onCreate(savedInstanceState);

    setContentView(R.layout.contextual_menu);
    // onTouchEvent uses this view for its outside-touch test.
    mContent = (ViewGroup) findViewById(R.id.content);

    mMenuOptionAdapter = new MenuOptionAdapter(context, mItems);
    ListView list = (ListView) findViewById(R.id.list);
    list.setAdapter(mMenuOptionAdapter);
    list.setOnItemClickListener(this);
  }

  @Override public void onWindowFocusChanged(boolean hasFocus) {
    if (!hasFocus) {
      dismiss();
    }
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      // A down touch outside the content's drawing rectangle dismisses the dialog. Returning false
      // leaves every event unconsumed.
      mContent.getDrawingRect(mRect);
      int x = (int) event.getX();
      int y = (int) event.getY();

      if (!mRect.contains(x, y)) {
        dismiss();
      }
    }

    return false;
  }

  @Override public void onItemClick(AdapterView<?> parent, View view, int position,
      long id) {
    // Disabled entries are not reported but still close the dialog. The id passed on is the
    // adapter's item id, which is the entry's string resource cast to int.
    if (mItems.get(position).getStatus() != ContextualMenuDialog.MenuItem.STATUS_DISABLED) {
      mOnContextualMenuItemClick.onItemClick(view, (int) id);
    }
    dismiss();
  }

  public void notifyMenuItemAdded() {
    if (mMenuOptionAdapter != null) {
      mMenuOptionAdapter.notifyDataSetChanged();
    }
  }

  private static class MenuOptionAdapter extends BaseAdapter {
    private List<MenuItem> mItems;
    private LayoutInflater mInflater;

    public MenuOptionAdapter(final Context context, final List<MenuItem> items) {
      mItems = items;
      mInflater = LayoutInflater.from(context);
    }

    @Override public int getCount() {
      return mItems.size();
    }

    @Override public MenuItem getItem(int position) {
      return mItems.get(position);
    }

    /**
     * The item id is the string resource, and callers receive this value as menuItemId.
     */
    @Override public long getItemId(int position) {
      return mItems.get(position).getStringRes();
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = mInflater.inflate(R.layout.contextual_menu_item, parent, false);
      }

      ContextualMenuDialog.MenuItem menuItem = getItem(position);
      TextView textView = (TextView) convertView;
      int stringRes = menuItem.getStringRes();
      textView.setText(mInflater.getContext().getString(stringRes));
      // Delete entries are red and all others black. A disabled status then overrides either
      // colour with light grey, and a highlighted status makes the text bold.
      if (stringRes == R.string.delete_from_account || stringRes == R.string.delete) {
        textView.setTextColor(Color.RED);
      } else {
        textView.setTextColor(Color.BLACK);
      }
      if (menuItem.getStatus() == ContextualMenuDialog.MenuItem.STATUS_DISABLED) {
        textView.setTextColor(Color.LTGRAY);
      }
      textView.setTypeface(null, menuItem.getStatus() == MenuItem.STATUS_HIGHLIGHTED ? Typeface.BOLD : Typeface.NORMAL);
      int iconRes = menuItem.getIconRes();
      // Only a positive icon id sets a left drawable.
      if (iconRes > 0) {
        textView.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
      }
      // The tag holds the string resource, so a handler can read it back from the view.
      textView.setTag(stringRes);
      return convertView;
    }
  }

  public interface OnContextualMenuItemClick {
    void onItemClick(View view, int menuItemId);
  }

  public static class MenuItem {
    public static final int STATUS_DISABLED = 1;
    /** An entry that opens a submenu; it shows in bold. */
    public static final int STATUS_HIGHLIGHTED = 2;
    private int mStringRes;
    private int mIconRes;
    /**
     * Status 0, the default, means neither disabled nor highlighted. Within this class only
     * highlighted() changes the status.
     */
    private int mStatus;

    public MenuItem() {
    }

    public MenuItem(int stringRes) {
      mStringRes = stringRes;
    }

    public int getIconRes() {
      return mIconRes;
    }

    public int getStringRes() {
      return mStringRes;
    }

    public int getStatus() {
      return mStatus;
    }

    public MenuItem highlighted() {
      mStatus = STATUS_HIGHLIGHTED;
      return this;
    }

  }
}
