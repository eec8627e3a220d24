/*
 * Dialog with two linked wheels: provinces from Constants.provinces and the cities of the chosen
 * province from Constants.cities. Changing the province wheel reloads the city wheel and resets it
 * to its first city. Scroll-finished listeners copy both wheel positions into locProvince and
 * locCity. The commit button passes those two indices to AreaSelectedCallback and then dismisses.
 * setDefault and setModifyOnce use views that are found in onCreate, so they work only after the
 * dialog has been created.
 */
package com.brilarix.jahl.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilarix.jahl.Constants;
import com.brilarix.jahl.R;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class AreaDialog extends Dialog implements android.view.View.OnClickListener {
	//call back
	private AreaSelectedCallback mCallback;
	private WheelView country;
	private WheelView city;

	
	/**
	 * True while the province wheel is being dragged; wheelListener skips city reloads during that
	 * time.
	 */
	private boolean scrolling = false;
	/**
	 * True while the city wheel is being dragged; the second province changing listener skips
	 * reloads during that time.
	 */
	private boolean cityScrolling = false;
	
	private Button btCommit;
	private ImageView btCancle;
	
	
	/**
	 * Indices passed to the callback on commit; they are updated by setDefault and by both
	 * scroll-finished listeners.
	 */
	private int locProvince;
	private int locCity;
	
	private Context mContext;
	
	private TextView mInfoTv;
	
	/**
	 * province adapter
	 */
	private class ProvinceAdapter extends AbstractWheelTextAdapter {

		/**
		 * Constructor
		 */
		protected ProvinceAdapter(Context context) {
			// Each row inflates brilarix_country_layout, and its text is placed in the
			// country_name view.
			super(context, R.layout.brilarix_country_layout, 0);
			setItemTextResource(R.id.country_name);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			return super.getItem(index, cachedView, parent);
		}

		@Override
		public int getItemsCount() {
			return Constants.provinces.length;
		}

		@Override
		protected CharSequence getItemText(int index) {
			return Constants.provinces[index];
		}
	}

	public AreaDialog(Context context, AreaSelectedCallback cb) {
		super(context, R.style.TransparenceTheme);
		mContext = context;
		mCallback = cb;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.brilarix_area_dialog_new);
		country = (WheelView) findViewById(R.id.wheel1);
		this.country.setVisibleItems(3);
		this.country.setViewAdapter(new ProvinceAdapter(mContext));
		
		city = (WheelView) findViewById(R.id.wheel2);
		city.setVisibleItems(3);

		mInfoTv = (TextView) findViewById(R.id.info);
		mInfoTv.setVisibility(View.GONE); //set default gone
		
		
		// setDefault updates these too; they keep its positions until a wheel settles.
		locProvince = country.getCurrentItem();
		locCity = city.getCurrentItem();
		
		btCommit = (Button) findViewById(R.id.bt_commit);
		btCommit.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// With no callback, a commit neither reports nor closes the dialog.
				if(mCallback != null){
					mCallback.select(locProvince, locCity);
					dismiss();
				}
				
			}
			
		});
		
		btCancle = (ImageView) findViewById(R.id.bt_cancel);
		btCancle.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				dismiss();
			}
			
		});
		
			
		// Skipped during a province drag; onScrollingFinished then reloads the cities once for the
		// item where the wheel settles.
		OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (!scrolling) {
					updateCities(city, Constants.cities, newValue);
				}
			}
		};

		// country
		country.addChangingListener(wheelListener);

		// country scroll listener
		OnWheelScrollListener scrollListener = new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {
				scrolling = true;

			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				scrolling = false;

				// The reload resets the city wheel to 0, so after a province change locCity is 0
				// until the city wheel is scrolled.
				updateCities(city, Constants.cities, country.getCurrentItem());
				locProvince = country.getCurrentItem();
				locCity = city.getCurrentItem();
			}
		};
		
		OnWheelScrollListener cityScrollListener = new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {
				cityScrolling = true;
				
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				cityScrolling = false;
				// Reads both wheels again so the stored city always belongs to the province that
				// is shown.
				locProvince = country.getCurrentItem();
				locCity = city.getCurrentItem();				
			}
		};
		
		country.addScrollingListener(scrollListener);
		city.addScrollingListener(cityScrollListener);

		// This listener and wheelListener both run on each province change; each one is skipped
		// based on a different flag.
		country.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int arg1, int newValue) {
				if (!cityScrolling) {
					updateCities(city, Constants.cities, newValue);
				}

			}

		});

		// Starts on the first province and its first city; a setDefault call made later replaces
		// this choice.
		setDefault(0, 0);
		
	
	}
	
    
    /**
     * Selects province provinceIndex and its city cityIndex; a commit without scrolling returns them.
     */
    public void setDefault(int provinceIndex, int cityIndex) {
        country.setCurrentItem(provinceIndex);
        // The cities must be loaded before the city index is set, because updateCities resets the
        // city wheel to 0.
        updateCities(city, Constants.cities, provinceIndex);
        city.setCurrentItem(cityIndex);
        locProvince = provinceIndex;
        locCity = cityIndex;
    }


    /**
     * Builds a throwaway adapter over that province's cities to read one name, and returns a fixed
     * fallback text when the adapter gives null.
     */
    private String getCityItem(int countryPos, int cityPos){
    	ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(
    			mContext, Constants.cities[countryPos]);
    	return adapter.getItemText(cityPos) != null ? adapter.getItemText(cityPos).toString() : "没有找到city";
    }
    
    
    /**
     * Replaces the city adapter with cities[index] at text size 18 and moves to the first city;
     * index must be within the bounds of cities.
     */
    private void updateCities(WheelView city, String cities[][], int index) {
		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(
				mContext, cities[index]);
		adapter.setTextSize(18);
		city.setViewAdapter(adapter);
		city.setCurrentItem(0);
	}

	@Override
	public void onClick(View arg0) {
		
		
	}
	
	/**
	 * mInfoTv is set in onCreate, so calling this earlier throws.
	 */
	public void setModifyOnce() {
		mInfoTv.setVisibility(View.VISIBLE);
	}
	
	/**
     * interface for remembering the user select
     *
     */
    public interface AreaSelectedCallback {
    	void select(int province, int city);
    }
}
