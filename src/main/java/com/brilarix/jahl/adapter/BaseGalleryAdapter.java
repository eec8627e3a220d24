/*
 * Supplies a Gallery with one text view per string in the data array, appending the unit to each
 * value and showing the selected position in black and the others in gray. setData and
 * setSelectItem each call notifyDataSetChanged so the Gallery redraws. Callers read the choice
 * through getSelectItem or getSelectItemPosition, since getItem always returns null.
 */
package com.brilarix.jahl.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.TextView;

public class BaseGalleryAdapter extends BaseAdapter {
  private Context context;
  private String[] data;
  private String unit = "";
  private int selectItem;

  public BaseGalleryAdapter(Context context, String unit) {
    this.context = context;
    this.unit = unit;
  }

  public BaseGalleryAdapter(Context context) {
    this.context = context;
    this.unit = "";
  }

  public String[] getData() {
    return data;
  }

  public void setData(String[] data) {
    this.data = data;
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return data == null ? 0 : data.length;
  }

  @Override
  public Object getItem(int position) {
    return null;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  public void setSelectItem(int position) {
    if (selectItem != position) {
      selectItem = position;
    }
    // Redraws even when the position is unchanged.
    notifyDataSetChanged();
  }

  public String getSelectItem() {
    // Null without data, or when setData gave an array that ends before the selection.
    return data == null || selectItem >= data.length ? null : data[selectItem];
  }

  public int getSelectItemPosition() {
    return selectItem;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // A new TextView is built on every call; convertView is not reused.
    TextView tv = new TextView(context);
    // Three fixed placeholder words are shown as they are, without the unit.
    if ("空".equals(data[position]) || "无".equals(data[position]) || "不限".equals(data[position])) {
      tv.setText(data[position]);
    } else
      tv.setText(new StringBuilder().append(data[position]).append(unit).toString());
    tv.setTextSize(16);

    if (selectItem == position) {
      tv.setTextColor(Color.BLACK);
    } else {
      tv.setTextColor(Color.GRAY);
    }
    tv.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return tv;
  }
}
