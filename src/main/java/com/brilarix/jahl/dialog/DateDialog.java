/*
 * Date picker with year, month and day wheels; the years run from 1950 up to 14 years before the
 * current year. Changing the year or month rebuilds the day wheel to that month's real length. On
 * commit, the wheel positions become a calendar year and a 1-based month and day, which are passed
 * to PickerCallback. The scroll listeners keep the mSelected fields up to date, but update
 * overwrites them from the wheels.
 */
package com.brilarix.jahl.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilarix.jahl.R;

import java.util.Calendar;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

public class DateDialog extends Dialog implements android.view.View.OnClickListener {
	//call back
	private PickerCallback mCallback;
	
	private Activity mActivity;
	
	/**
	 * Year at wheel position 0; a year equals START_YEAR plus the wheel position.
	 */
	private static int START_YEAR = 1950;
	private WheelView year;
	private WheelView month;
	private WheelView day;
	
	private NumericAdapter yearAdapter;
	private NumericAdapter monthAdapter;
	private NumericAdapter dayAdapter;
	
	private Button btCommit;
	private ImageView btCancle;
	
	private Context mContext;
	
	/**
	 * The scroll listeners store 0-based positions in the month and day fields; update replaces
	 * them with 1-based values.
	 */
	private int mSelectedYear = START_YEAR;
	private int mSelectedMonth = 0;
	private int mSelectedDay = 0;
	
	private TextView mInfoTv;
	
	/**
	 * Holds the texts of the first items of the year, month and day wheels, joined with dashes.
	 */
	private StringBuffer dateStr;

	public DateDialog(Context context, PickerCallback cb) {
		super(context, R.style.TransparenceTheme);
		mContext = context;
		mCallback = cb;
		// The cast throws ClassCastException unless the context is an Activity.
		mActivity  = (Activity) context;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.brilarix_date_dialog_new);
		Calendar calendar = Calendar.getInstance();

		int curYear = calendar.get(Calendar.YEAR);

		year = (WheelView) findViewById(R.id.wheel1);
		this.year.setVisibleItems(3);
		// If the current year is Y, the wheel ends at Y - 14 and holds Y - 14 - 1950 + 1 years.
		yearAdapter = new NumericAdapter(mContext, START_YEAR, curYear - 14);
		yearAdapter.setYearAdapter(true);
		year.setViewAdapter(yearAdapter);
		
		month = (WheelView) findViewById(R.id.wheel2);
		month.setVisibleItems(3);
		monthAdapter = new NumericAdapter(mContext, 1,
				12);
		month.setViewAdapter(monthAdapter);
		
		
		day = (WheelView) findViewById(R.id.wheel3);
		day.setVisibleItems(3);
		// Days 1–31 for the first month; updateDays fits the range to each chosen year and month.
		dayAdapter = new NumericAdapter(mContext, 1, 31);
		day.setViewAdapter(dayAdapter);
		// One listener is shared by the year and month wheels, so changing either one recomputes
		// the days.
		OnWheelChangedListener monthDays = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateDays();
			}
		};
		year.addChangingListener(monthDays);
		month.addChangingListener(monthDays);

		mInfoTv = (TextView) findViewById(R.id.info);
		
		dateStr = new StringBuffer();
		dateStr.append(yearAdapter.getItemText(0));
		dateStr.append("-").append(monthAdapter.getItemText(0));
		dateStr.append("-").append(dayAdapter.getItemText(0));
		
		
		btCommit = (Button) findViewById(R.id.bt_commit);
		btCommit.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				update();
				DateDialog.this.dismiss();
			}
			
		});
		
		btCancle = (ImageView) findViewById(R.id.bt_cancel);
		btCancle.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				DateDialog.this.dismiss();
			}
			
		});
		
		year.addScrollingListener(new OnWheelScrollListener(){

			@Override
			public void onScrollingFinished(WheelView wheel) {
				// START_YEAR plus the 0-based position gives the calendar year.
				mSelectedYear = START_YEAR + year.getCurrentItem();
			}

			@Override
			public void onScrollingStarted(WheelView wheel) {
				
				
			}
			
		});
	
		
		month.addScrollingListener(new OnWheelScrollListener(){

			@Override
			public void onScrollingFinished(WheelView wheel) {
				// Stores the 0-based position; update adds 1.
				mSelectedMonth = month.getCurrentItem();
			}

			@Override
			public void onScrollingStarted(WheelView wheel) {
				
				
			}
			
		});
		
		day.addScrollingListener(new OnWheelScrollListener(){

			@Override
			public void onScrollingFinished(WheelView wheel) {
				mSelectedDay = day.getCurrentItem();
			}

			@Override
			public void onScrollingStarted(WheelView wheel) {
				
				
			}
			
		});
		
		// Opens at year START_YEAR + 42, the eighth month and the sixth day; moving the year and
		// month wheels first makes updateDays fit the day range before the day is set.
		setDefault(42, 7, 5);
	
	}
	
    
    /**
     * All three arguments are 0-based wheel positions, not calendar values; y is an offset from
     * START_YEAR.
     */
    public void setDefault(int y,  int m, int d) {
        year.setCurrentItem(y);
        month.setCurrentItem(m);
        day.setCurrentItem(d);
    }

    
    /**
     * Gives the day wheel the days of the chosen month, moving a day past its end to the last day.
     */
    private void updateDays() {
    	Calendar calendar = Calendar.getInstance();
    	// Calendar months are 0-based, so the month position is used as it is; setting day 1 keeps
    	// the date from rolling over. Position 1 gives February, which has 28 or 29 days.
    	calendar.set(START_YEAR + year.getCurrentItem(), month.getCurrentItem(), 1);
    	int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    	dayAdapter = new NumericAdapter(mContext, 1, days);
    	day.setViewAdapter(dayAdapter);
    	// A day position past the new month's end moves to the last day; for example, position 30
    	// in a 28-day February becomes 27.
    	if (day.getCurrentItem() >= days) {
    		day.setCurrentItem(days - 1);
    	}
    }

    private void update() {
    	mSelectedYear = START_YEAR + year.getCurrentItem();
    	// The +1 turns 0-based wheel positions into months 1–12 and days 1 to the month's last.
    	mSelectedMonth = month.getCurrentItem() + 1;
    	mSelectedDay = day.getCurrentItem() + 1;
    	
    	if(mCallback!=null){
    		mCallback.select(mSelectedYear, mSelectedMonth, mSelectedDay);
    	}
    	
    }
    
	@Override
	public void onClick(View arg0) {
		
	}
	
	/**
	 * The null check covers a call made before onCreate has found the view.
	 */
	public void setModifyOnce() {
		if(mInfoTv != null){
			mInfoTv.setVisibility(View.VISIBLE);
		}
	}
	
	/**
     * interface for remembering the user select
     *
     */
    public interface PickerCallback {
    	void select(int year, int month, int day);
    }
}
