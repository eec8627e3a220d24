/*
 * Dialog for choosing a range over a list of condition strings with two wheels. The minimum wheel
 * lists every condition, and the maximum wheel's adapter is rebuilt from the chosen minimum
 * whenever the minimum wheel settles. On commit, the minimum position and the maximum adapter's
 * value for its position go to ConditionRangeCallback, and then the dialog dismisses. The maximum
 * is stored through maxAdapter.getCurrentValue, not as a raw wheel position.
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

public class ConditionRangePickerDialog extends Dialog {
	
	//call back
	private ConditionRangeCallback mCallback;
	private String mName;
	private String[] conditions;
	
	private WheelView minWv;
	private WheelView maxWv;
	/**
	 * Always starts at index 0; maxAdapter is replaced by scrollUpdate on each minimum change.
	 */
	private ArrayIndexAdapter minAdapter;
	private ArrayIndexUnlimitedAdapter maxAdapter;
	
	private Button btCommit;
	private ImageView btCancle;
	
	private Context mContext;
	
	private TextView mNameTv;
	
	private TextView mInfoTv;
	
	/**
	 * mSelectedMin is a position in conditions; mSelectedMax holds whatever
	 * maxAdapter.getCurrentValue returned.
	 */
	private int mSelectedMin;
	private int mSelectedMax;
	
	public ConditionRangePickerDialog(Context context, String name, String[] conditions, ConditionRangeCallback cb) {
		super(context, R.style.TransparenceTheme);
		mContext = context;
		mName = name;
		this.conditions = conditions;
		mCallback = cb;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.brilarix_numeric_range);
		mNameTv = (TextView) findViewById(R.id.name);
		mNameTv.setText(mName);
		minWv = (WheelView) findViewById(R.id.wheel1);
		this.minWv.setVisibleItems(3);
		minAdapter = new ArrayIndexAdapter(mContext, conditions, 0);
		minWv.setViewAdapter(minAdapter);
		
		maxWv = (WheelView) findViewById(R.id.wheel2);
		maxWv.setVisibleItems(3);
		maxAdapter = new ArrayIndexUnlimitedAdapter(mContext, conditions, 0);
		maxWv.setViewAdapter(maxAdapter);
		
		mInfoTv = (TextView) findViewById(R.id.info);
		mInfoTv.setVisibility(View.GONE); //set default gone
		
		btCommit = (Button) findViewById(R.id.bt_commit);
		btCommit.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				update();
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
				// Each new minimum rebuilds the maximum wheel and moves it to item 0.
				scrollUpdate(0);
			}
		});

		// max wheel
		maxWv.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {

			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				
				// Stores the adapter's value for the position rather than the position itself.
				mSelectedMax = maxAdapter.getCurrentValue(maxWv.getCurrentItem());
				
			}
		});

		// On first creation both fields are still 0, so this places the minimum on item 0 and the
		// maximum wheel on item 1.
		setDefault(mSelectedMin, mSelectedMax);

	}
	
	/**
	 * currMaxItem is the maximum wheel position shown after the rebuild; it is not checked against
	 * the new adapter's size.
	 */
	private void scrollUpdate(int currMaxItem) {

		mSelectedMin = minWv.getCurrentItem();

		maxAdapter = new ArrayIndexUnlimitedAdapter(mContext, conditions, mSelectedMin);
		maxWv.setViewAdapter(maxAdapter);
		maxWv.setCurrentItem(currMaxItem);
	}
	
	private void update() {
		
		mSelectedMin = minWv.getCurrentItem();
		// Both wheels are read again on commit, so the result does not depend on a scroll-finished
		// event having fired.
		mSelectedMax = maxAdapter.getCurrentValue(maxWv.getCurrentItem());

		if(mCallback!=null){
			mCallback.select(mSelectedMin, mSelectedMax);
		}
		
	}
	
    
    public void setDefault(int min, int max) {
    	minWv.setCurrentItem(min);
    	// A max of -1 puts the maximum wheel on item 0; any other max puts it at max - min + 1, so
    	// min 2 and max 5 give item 4.
    	if(max == -1){
    		scrollUpdate(0);
    	}else{
    		scrollUpdate(max - min + 1);
    	}
        
    }
    
    /**
     * mInfoTv is found in onCreate, so calling this earlier throws.
     */
    public void setModifyOnce() {
		mInfoTv.setVisibility(View.VISIBLE);
	}
    
    /**
     * interface for remembering the user select
     *
     */
    public interface ConditionRangeCallback {
    	void select(int min, int max);
    }
	
}
