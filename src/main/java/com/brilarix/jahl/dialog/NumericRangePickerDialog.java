/*
 * Lets the user pick a lower and an upper bound on two wheels. The min wheel lists min..max. The
 * max wheel is a NumericUnlimitedAdapter that starts with 不限. Whenever the min wheel stops,
 * scrollUpdate rebuilds the max wheel so it starts at the chosen min, and the upper bound can
 * never fall below the lower one. Commit reports both values, with -1 for 不限.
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

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

/**
 * Range picker over the values min..max. The max wheel is "不限" (-1) followed by the values from
 * the chosen min up to max, and is rebuilt whenever the min wheel stops. The callback gets values.
 */
public class NumericRangePickerDialog extends Dialog {
	
	//call back
	private NumericRangeCallback mCallback;
	private String mName;
	private String mUnit;
	private int mMin;
	private int mMax;
	
	private WheelView minWv;
	private WheelView maxWv;
	private NumericAdapter minAdapter;
	private NumericUnlimitedAdapter maxAdapter;
	
	private Button btCommit;
	private ImageView btCancle;
	
	private Context mContext;
	
	private TextView mInfoTv;
	
	public NumericRangePickerDialog(Context context, String name, int min, int max, String unit, NumericRangeCallback cb) {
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
		
		this.setContentView(R.layout.brilarix_numeric_range_dialog1);
		((TextView) findViewById(R.id.name)).setText(mName);
		((TextView) findViewById(R.id.unit)).setText(mUnit);
		minWv = (WheelView) findViewById(R.id.wheel1);
		minWv.setVisibleItems(3);
		minAdapter = new NumericAdapter(mContext, mMin, mMax);
		minWv.setViewAdapter(minAdapter);
		
		maxWv = (WheelView) findViewById(R.id.wheel2);
		maxWv.setVisibleItems(3);
		// Until the min wheel first stops, the max wheel covers the full range starting at mMin.
		maxAdapter = new NumericUnlimitedAdapter(mContext, mMin, mMax);
		maxWv.setViewAdapter(maxAdapter);
		
		mInfoTv = (TextView) findViewById(R.id.info);
		mInfoTv.setVisibility(View.GONE); //set default gone
		
		btCommit = (Button) findViewById(R.id.bt_commit);
		btCommit.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				if(mCallback!=null){
					// e.g. with mMin 20 and the min wheel settled at 5, max position 3 gives (25,
					// 27) and max position 0 gives (25, -1).
					mCallback.select(mMin + minWv.getCurrentItem(), maxAdapter.getCurrentValue(maxWv.getCurrentItem()));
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
		
		// min wheel
		minWv.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {

			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				// Each min change puts the max wheel back at 不限.
				scrollUpdate(0);
			}
		});
	}
	
	private void scrollUpdate(int currMaxItem) {
		// Builds a new adapter because NumericAdapter sets its bounds only in its constructor.
		maxAdapter = new NumericUnlimitedAdapter(mContext, mMin + minWv.getCurrentItem(), mMax);
		maxWv.setViewAdapter(maxAdapter);
		// Position 0 is 不限; a position k of 1 or more selects base + k - 1.
		maxWv.setCurrentItem(currMaxItem);
	}
	
    /**
     * Takes values, not positions; max -1 selects 不限. A value outside the wheel's range is
     * ignored by the wheel, so it stays where it is.
     */
    public void setDefault(int min, int max) {
    	minWv.setCurrentItem(min - mMin);
    	int base = mMin + minWv.getCurrentItem();
    	// Item 0 is 不限, so the max position is max - base + 1. e.g. with mMin 20, defaults (25,
    	// 30) give min position 5, base 25 and max position 6, which reads back as 25 + 6 - 1 =
    	// 30. base comes from the wheel, not from min, so it always matches what the min wheel
    	// shows.
    	scrollUpdate(max == -1 ? 0 : max - base + 1);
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
    public interface NumericRangeCallback {
    	void select(int min, int max);
    }
	
}
