/*
 * Configures the numeric gallery base adapter with the values 140 and 199 and the unit "cm".
 */
package com.brilarix.jahl.adapter;

import android.content.Context;

public class HeightAdapter extends BaseNumericArrayGalleryAdapter {
	
    public HeightAdapter(Context context) {
        super(context, 140, 199, "cm");
    }
    
}
