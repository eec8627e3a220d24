/*
 * Presents the integers min through max inclusive as Gallery text items: position p stands for min
 * + p, so min 18 and max 60 give 43 items, with position 0 showing 18. displayText is an
 * overridable hook for the label, setMin and setMax redraw, and getSelectItem returns the selected
 * position, not its value.
 */
package com.brilarix.jahl.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.TextView;

public class BaseNumericArrayGalleryAdapter extends BaseAdapter {
  private Context context;
  private int min;
  private int max;
  private String unit = "";
  private int selectItem;

  public BaseNumericArrayGalleryAdapter(Context context, int min, int max, String unit) {
    this.context = context;
    this.min = min;
    this.max = max;
    this.unit = unit;
  }

  protected Object displayText(int position) {
    return getItem(position);
  }

  public void setMin(int min) {
    this.min = min;
    this.notifyDataSetChanged();
  }

  public int getMin() {
    return this.min;
  }

  public void setMax(int max) {
    this.max = max;
    this.notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return max - min + 1;
  }

  @Override
  public Object getItem(int position) {
    return min + position;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  public void setSelectItem(int position) {
    if (selectItem != position) {
      selectItem = position;
    }
    notifyDataSetChanged();
  }

  public int getSelectItem() {
    return selectItem;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    TextView tv = new TextView(context);
    // Position 0 is shown without the unit; every other label gets the unit appended.
    if (position == 0)
      tv.setText(displayText(position).toString());
    else tv.setText(new StringBuilder().append(displayText(position).toString()).append(unit).toString());
    
    tv.setTextSize(16);
    // Only the selected item gets an explicit color; the others keep the TextView default.
    if (selectItem == position) {
      tv.setTextColor(Color.BLACK);
    }
    tv.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return tv;
  }

}
