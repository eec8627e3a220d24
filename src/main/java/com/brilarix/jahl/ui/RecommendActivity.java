/*
 * Shows up to nine recommended users from the server as a grid of photos with age and name, lets
 * the user toggle each one, and greets the ones still ticked. onCreate binds the nine photo views
 * and squares them off the first photo's measured width, then requests the members; the success
 * callback refills mBrillUsersList and draws the first nine entries. Tapping a photo flips its
 * slot in isChecked and swaps its tick drawable, and the OK button walks the same slots in sayHi
 * before showing a toast and closing.
 */
package com.brilarix.jahl.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.jahl.JApi;
import com.brilarix.jahl.JApplication;
import com.brilarix.jahl.R;
import com.brilarix.jahl.msg.UserSearchResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendActivity extends Activity implements View.OnClickListener{

	
	/**
	 * Layout ids of the nine photo slots; index i here, in recommCheckId, recommAgeId, isChecked
	 * and photoIvs all mean the same slot, and onClick maps each photo id back to that index.
	 */
	private int[] recommHeadId={R.id.recommend_photo1,R.id.recommend_photo2,R.id.recommend_photo3,
			R.id.recommend_photo4,R.id.recommend_photo5,R.id.recommend_photo6,
			R.id.recommend_photo7,R.id.recommend_photo8,R.id.recommend_photo9};
	
	private ImageView[] photoIvs=new ImageView[9];
	private int[] recommCheckId={R.id.recommend_check1,R.id.recommend_check2,R.id.recommend_check3,
			R.id.recommend_check4,R.id.recommend_check5,R.id.recommend_check6,
			R.id.recommend_check7,R.id.recommend_check8,R.id.recommend_check9};
	private int[] recommAgeId={R.id.recommend_age1,R.id.recommend_age2,R.id.recommend_age3,
			R.id.recommend_age4,R.id.recommend_age5,R.id.recommend_age6,
			R.id.recommend_age7,R.id.recommend_age8,R.id.recommend_age9};
	/**
	 * Every slot starts selected, so pressing OK without touching anything greets every loaded
	 * user; slots past the end of the list can be toggled but sayHi never reads them, because it
	 * stops at the list size.
	 */
	private boolean[] isChecked={true,true,true,true,true,true,true,true,true};
	
	
	/**
	 * Replaced wholesale on each successful reply with a non-empty usrs array.
	 */
	private ArrayList<UserSearchResult> mBrillUsersList = new ArrayList<UserSearchResult>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_activity_recommend);
		initView();
		getInfo();
	}
	private void initView(){
		
		for(int i=0;i<9;i++){
			photoIvs[i]=(ImageView)findViewById(recommHeadId[i]);
			photoIvs[i].setOnClickListener(this);
			photoIvs[i].setClickable(true);
		}

		initViewSiz();
		
		findViewById(R.id.recommend_cancel).setOnClickListener(this);
		findViewById(R.id.recommend_ok).setOnClickListener(this);
	}
	private void getInfo(){
		
		JApi.sharedAPI().getGroupHiMember(this, new JApi.JApiResponse() {
			
			@Override
			public void onResponseSuccess(String jsonReply) {
				try {
					JSONObject jobj = new JSONObject(jsonReply);
					JSONArray userArray = jobj.getJSONArray("usrs");
					// An empty array leaves the previous list and views as they were; a missing
					// usrs key makes getJSONArray throw, which lands in the catch below.
					if (userArray != null && userArray.length() > 0) {
						// 保存
						mBrillUsersList.clear();
						for (int i = 0; i < userArray.length(); ++i) {
							JSONObject obj = userArray.getJSONObject(i);
							UserSearchResult ursObj = new UserSearchResult(obj);
							mBrillUsersList.add(ursObj);
						}

						showBrillUsers();
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onResponseFail(String jsonReply, int ret, String errorMessage) {
				
			}
			
			@Override
			public void onRequestFailed(String jsonReply) {
			}

			@Override
			public void onHit(String jsonReply) {
			}
			
		});
	}
	/** 显示列表 */
	private void showBrillUsers(){
		// Capped at nine because there are only nine slots: with 12 users only the first 9 show,
		// with 4 users slots 5 to 9 keep whatever the layout gave them.
		int min=Math.min(9, mBrillUsersList.size());
		for(int i=0;i<min;i++){
			ImageView brillHead=photoIvs[i];
			brillHead.setClickable(true);
			TextView recommAge=(TextView)findViewById(recommAgeId[i]);
			
			JApplication.mApp.displayImage(mBrillUsersList.get(i).getHeadPhotoUrl(), brillHead);
			
			// For age 23 the label reads "23岁  " followed by the username.
			recommAge.setText(mBrillUsersList.get(i).getAge()+"岁  "+mBrillUsersList.get(i).getUsername());

		}
	}
	
	/** 头像按第一张的宽度设为正方形 */
	private void initViewSiz(){
		final ImageView brillHead=(ImageView)findViewById(R.id.recommend_photo1);
		ViewTreeObserver vto=brillHead.getViewTreeObserver();
		// Runs once, before the first draw: each new size asks for another layout, so a listener left
		// in place would lay the screen out again before every frame. Returning true lets the draw go
		// ahead.
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {  
			@Override  
			public boolean onPreDraw() {  
				brillHead.getViewTreeObserver().removeOnPreDrawListener(this);
				int width=brillHead.getMeasuredWidth();
				// One width-by-width params object is shared by all nine views, so each photo
				// becomes a square as wide as the first one measured.
				RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(width, width);
				for(int i=0;i<9;i++)
					photoIvs[i].setLayoutParams(layoutParams);
				return true;  
			}  
		});
	}
	@Override
	public void onClick(View v) {
		int id=v.getId();
		switch(id){
			case R.id.recommend_cancel:
				finish();
				break;
			case R.id.recommend_photo1:
				check(0);
				break;
			case R.id.recommend_photo2:
				check(1);
				break;
			case R.id.recommend_photo3:
				check(2);
				break;
			case R.id.recommend_photo4:
				check(3);
				break;
			case R.id.recommend_photo5:
				check(4);
				break;
			case R.id.recommend_photo6:
				check(5);
				break;
			case R.id.recommend_photo7:
				check(6);
				break;
			case R.id.recommend_photo8:
				check(7);
				break;
			case R.id.recommend_photo9:
				check(8);
				break;
			case R.id.recommend_ok:
				sayHi();
				break;
		}
	}
	
	/** 打招呼 */
	private void sayHi(){
		if (JApi.sharedAPI().getMyGender() == 0) {
			// 仅当本人性别为0时才发出招呼
			int min = Math.min(9, mBrillUsersList.size());
			for (int i = 0; i < min; i++) {
				if (isChecked[i]) {
					JApi.sharedAPI().hi(this, mBrillUsersList.get(i).getUserId(), null);
				}
			}
		}
		Toast.makeText(RecommendActivity.this, "招呼已打出,耐心等待佳音吧", Toast.LENGTH_LONG).show();
		finish();
	}
	/**
	 * A ticked slot gets the check_up background and is cleared; an unticked one gets check_down
	 * and is set again.
	 */
	private void check(int num){
		if(isChecked[num]){
			findViewById(recommCheckId[num]).setBackgroundResource(R.drawable.brilarix_recommend_dialog_check_up);
			isChecked[num]=false;
		}else {
			findViewById(recommCheckId[num]).setBackgroundResource(R.drawable.brilarix_recommend_dialog_check_down);
			isChecked[num]=true;
		}
			
	}
}
