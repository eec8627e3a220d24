/*
 * Lets the user pick one integer from a range on a single wheel. onCreate builds the wheel over
 * min..max with a NumericAdapter. Commit passes min plus the wheel position to the callback and
 * closes the dialog, and cancel only closes it. setDefault and setModifyOnce use views made in
 * onCreate, so the dialog must be created before either is called.
 */
package com.brilarix.jahl.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilarix.jahl.R;

import kankan.wheel.widget.WheelView;

/**
 * Single-wheel picker over the values min..max (e.g. 140-199 cm). The callback gets the value,
 * not the wheel position.
 */
public class NumericPickerDialog extends Dialog {
	
	private NumericCallback mCallback;
	private String mName;
	private String mUnit;
	private int mMin;
	private int mMax;
	
	private WheelView wheel;
	private NumericAdapter wheelAdapter;
	
	private Button btCommit;
	private ImageView btCancle;
	
	private Context mContext;
	
	private TextView mInfoTv;
	
	public NumericPickerDialog(Context context, String name, int min, int max, String unit, NumericCallback cb) {
		super(context, R.style.TransparenceTheme);
		mContext = context;
		mName = name;
		mMin = min;
		mMax = max;
		mUnit = unit;
		mCallback = cb;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.brilarix_numeric_dialog);
		((TextView) findViewById(R.id.name)).setText(mName);
		((TextView) findViewById(R.id.unit)).setText(mUnit);
		wheel = (WheelView) findViewById(R.id.wheel);
		wheel.setVisibleItems(3);
		wheelAdapter = new NumericAdapter(mContext, mMin, mMax);
		wheel.setViewAdapter(wheelAdapter);
		
		mInfoTv = (TextView) findViewById(R.id.info);
		// The info line stays hidden unless setModifyOnce shows it.
		mInfoTv.setVisibility(View.GONE); //set default gone
		
		btCommit = (Button) findViewById(R.id.bt_commit);
		btCommit.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				if(mCallback!=null){
					// e.g. min 140 with the wheel at position 25 gives 165. The callback is
					// optional; when it is null the dialog only closes.
					mCallback.select(mMin + wheel.getCurrentItem());
				}
				dismiss();
			}
			
		});
		
		btCancle = (ImageView) findViewById(R.id.bt_cancel);
		btCancle.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				dismiss();
			}
			
		});
	}
	
    /**
     * value is a value between min and max, not a wheel position.
     */
    public void setDefault(int value) {
    	// Turns the value back into a position, e.g. 165 with min 140 selects item 25; wheel is
    	// set in onCreate, so the dialog must already be created.
    	wheel.setCurrentItem(value - mMin);
    }
    
    /**
     * mInfoTv is assigned in onCreate, so call this only after the dialog is created.
     */
    public void setModifyOnce() {
		mInfoTv.setVisibility(View.VISIBLE);
	}
    
    /**
     * interface for remembering the user select
     *
     */
    public interface NumericCallback {
    	void select(int value);
    }
	
}
