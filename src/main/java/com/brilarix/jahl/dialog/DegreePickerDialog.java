/*
 * Single-wheel dialog that picks one entry of a string array and reports its index. setDefault and
 * the scroll-finished listener copy the wheel position into value. On commit, the wheel is read
 * again and the index goes to DegreePickerCallback before the dialog dismisses. onCreate opens the
 * wheel on value, which is 0 on first creation.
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

public class DegreePickerDialog extends Dialog {
	
	private DegreePickerCallback mCallback;
	private String mName;
	private String[] degree;
	
	private WheelView wheel;
	private ArrayIndexAdapter wheelAdapter;
	
	private Button btCommit;
	private ImageView btCancle;
		
	private Context mContext;
		
	private TextView name;
	
	private TextView mInfoTv;

	/**
	 * Selected index into degree; it is 0 until a scroll, a setDefault call or a commit sets it.
	 */
	private int value;

	
	public DegreePickerDialog(Context context, String name, String[] degree, DegreePickerCallback cb) {
		super(context, R.style.TransparenceTheme);
		mContext = context;
		mName = name;
		this.degree = degree;
		mCallback = cb;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.brilarix_numeric_dialog);
		wheel = (WheelView) findViewById(R.id.wheel);
		name = (TextView) findViewById(R.id.name);
		name.setText(mName);
		wheel.setVisibleItems(3);
		// The adapter starts at index 0 of degree.
		wheelAdapter = new ArrayIndexAdapter(mContext, degree, 0);
		wheel.setViewAdapter(wheelAdapter);
		
		btCommit = (Button) findViewById(R.id.bt_commit);
		btCommit.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				update();
				DegreePickerDialog.this.dismiss();
			}
			
		});
		
		btCancle = (ImageView) findViewById(R.id.bt_cancel);
		btCancle.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				DegreePickerDialog.this.dismiss();
			}
			
		});
		
		// degree wheel
		wheel.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {

			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				// The argument is ignored; scrollUpdate only copies the wheel position into value.
				scrollUpdate(0);
			}
		});

		mInfoTv = (TextView) findViewById(R.id.info);

		setDefault(this.value);

	}
	
	
	private void update() {
		
		value = wheel.getCurrentItem();

		if(mCallback!=null){
			mCallback.select(value);
		}
		
	}
	
	private void scrollUpdate(int currMaxItem) {
		value = wheel.getCurrentItem();
	}
	
    /**
     * position is a wheel position, an index into degree.
     */
    public void setDefault(int position) {
    	// wheel is found in onCreate, so this works only after creation; value follows the wheel
    	// position.
    	wheel.setCurrentItem(position);
    	scrollUpdate(0);
        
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
    public interface DegreePickerCallback {
    	void select(int value);
    }
	
}
