/*
 * A single callback asking for a redraw, returning an int result.
 */
package com.brilarix.jahl.view.GifView;

public interface GifReDraw {
	
	int reDraw();
}
