/*
 * Exposes an array to a WheelView: each item's toString is its label, the count is the array
 * length, and the maximum length is passed through (DEFAULT_LENGTH, -1, when not given).
 */
package com.brilarix.jahl.adapter;

import com.brilarix.jahl.view.WheelView;

public class ArrayAdapter<T> implements WheelView.WheelAdapter {

  public static final int DEFAULT_LENGTH = -1;

  private T items[];

  private int length;

  public ArrayAdapter(T[] strings, int length) {
    this.items = strings;
    this.length = length;
  }

  public ArrayAdapter(T[] strings) {
    this(strings, DEFAULT_LENGTH);
  }

  @Override
  public String getItem(int index) {
    // An out-of-range index returns null.
    return index >= 0 && index < items.length ? items[index].toString() : null;
  }

  @Override
  public int getItemsCount() {
    return items.length;
  }

  @Override
  public int getMaximumLength() {
    return length;
  }
}
