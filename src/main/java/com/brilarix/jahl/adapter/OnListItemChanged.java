/*
 * Callback that reports the list item removed at a position.
 */
package com.brilarix.jahl.adapter;

public interface OnListItemChanged {
	
	public void removed(int position);
}
