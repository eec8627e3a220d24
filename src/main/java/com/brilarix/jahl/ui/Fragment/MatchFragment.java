/*
 * Runs a card-stack matching game: a rotating radar shows while recommended members are fetched,
 * then up to six of their head photos are stacked, each layer smaller and shifted up and right,
 * and the top one can be dragged left to pass or right to like. getRecommends fills mUsersList and
 * picks mCurrentUserIndex; RadarAsyncTask polls that list and hands over to showMatch, which loads
 * photos through initMatch and checkLoadingComplete before showPictureArray lays out the layers. A
 * pass or like shrinks the top picture away, sends the choice through like, and a mutual like
 * fetches the matching member and opens MatchActivity, whose result returns through onResult.
 * Every path ends in showNext. When the reply is not marked fresh, the fragment is in browsing
 * mode, where swipes only cycle through members and nothing is sent.
 */
package com.brilarix.jahl.ui.Fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.jahl.Constants;
import com.brilarix.jahl.JApi;
import com.brilarix.jahl.JApplication;
import com.brilarix.jahl.R;
import com.brilarix.jahl.Tag;
import com.brilarix.jahl.msg.HttpCode;
import com.brilarix.jahl.msg.UserRecommendResult;
import com.brilarix.jahl.ui.HomeActivity;
import com.brilarix.jahl.ui.MatchActivity;
import com.brilarix.jahl.ui.MyInfoActivity;
import com.brilarix.jahl.ui.UserInfoActivity;
import com.brilarix.jahl.utils.SettingUtils;
import com.brilarix.jahl.utils.Utils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchFragment extends Fragment implements View.OnClickListener, HomeActivity.OnActivityResultListener 
{
    /**
     * Border thickness in screen pixels; showPictureArray divides it by each layer's scale, so the
     * border still looks about this wide after the matrix scales the bitmap.
     */
    protected static final int WHITE_BORDER_WIDTH = 12;
    
    private static final String TAG = MatchFragment.class.getSimpleName();
    
    /** 每次取10个人位推荐用户 */
    private static final int PAGE_MAX_INDEX = 9;

    /** 显示要在第一层基础上递归的层数 */
    private static final int MAX_PICTURE_LAYER = 6;
    
    /** 每层图像与上层图像对齐边之间的距离 */
    private static final float LAYER_OFFSET_PERCENT = 0.06f;
    
    /**
     * Passed to startActivityForResult when MatchActivity opens; onResult handles only this code.
     */
    private static final int REQ_CODE_MATCH = 1;
    
    /**
     * Width in pixels of the top picture, computed in the one-shot layout listener on
     * mChooseLikeIv; it stays 0 until that listener has run.
     */
    private int mLayer0PicWidth;
    
    /**
     * Set in onActivityCreated; the cast means this fragment only works inside a HomeActivity.
     */
    private HomeActivity myActivity;
    
    /**
     * Root of the inflated layout; initView finds every child view through it.
     */
    private View view;
    /** 匹配处理的view，包括匹配的头像等 */
    private View mMatchingView;
    
    private RelativeLayout   mPictureLayout;
    private LinearLayout     mInfoLayout;
    private RelativeLayout   mRadarLayout;
    private ImageView        mMyHeadIv;
    private ImageView        mRadarBgIv;
    private ImageView        mRadarScanIv;
    private AbsoluteLayout   mChooseLayout;
    private ImageView        mChooseLikeIv;
    private ImageView        mChoosePassIv;
    private ImageView        mLikeIv;
    
    // pictures
    private ImageView mPic6Iv;
    private ImageView mPic5Iv;
    private ImageView mPic4Iv;
    private ImageView mPic3Iv;
    private ImageView mPic2Iv;
    private ImageView mPic1Iv;
    
    // labels
    private TextView mLabel1;
    private TextView mLabel2;
    
    private TextView name;
    private TextView age;
    private TextView educational;
    
    /**
     * Filled by getRecommends; the radar task reads its size from a background thread to decide
     * when to stop.
     */
    private ArrayList<UserRecommendResult> mUsersList = new ArrayList<UserRecommendResult>();
    
    /** 当前用户在推荐用户数组当中的索引 */
    private int     mCurrentUserIndex;

    /**
     * Working matrix for a drag; the touch listener rebuilds it from savedMatrix on each move and
     * applies it to the top view.
     */
    private Matrix  matrix = new Matrix();
    /**
     * Snapshot of the member's rest matrix taken at touch-down, so each move translates from the
     * start pose rather than adding to the previous move.
     */
    private Matrix  savedMatrix = new Matrix();
    /**
     * One rest matrix per member, indexed like mUsersList; created once in initMatch and filled
     * with scale plus translation in showPictureArray.
     */
    private Matrix  mPictureMatrix[];
    
    /**
     * False during a fresh game; set true for a non-fresh reply or after the last member, after
     * which swipes only advance and like is never called.
     */
    protected boolean mBrowsingMode = false;
    
    // 6 pictures
    private ImageView mHeadphotoIv[] = new ImageView[MAX_PICTURE_LAYER];
    /**
     * Indexed by member position; a slot stays null until its image load finishes, and failed or
     * cancelled loads store the placeholder, so null means still pending.
     */
    private Bitmap mHeadphotoBitmap[];
    
    /**
     * Decoded in onActivityCreated, before the recommendation request, so the image-load failure
     * callbacks always have something to store.
     */
    private Bitmap mPicPlaceHolder;
    
    /** 最上层的图像的左上点坐标 */
    private Point mPointLayer0LeftTop  = new Point();
    /**
     * Screen positions of the pass and like buttons, set by the layout listener and used as
     * animation pivots in scaleInAnim.
     */
    private Point mPassIvPoint = new Point();
    private Point mLikeIvPoint = new Point();
    
    /**
     * 匹配之前雷达的监听动画
     */
    class RadarAsyncTask extends AsyncTask<Void, Integer, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Each pass sleeps 100 ms, and count only grows once mUsersList has entries, so the 20
            // counted passes come after the list has been filled.
            int count = 0;
            while (true)
            {
                // 推荐用户加载完成后再继续显示雷达约2秒
                if (mUsersList.size() != 0)
                {
                    if (count++ >= 20)
                    {
                        break;
                    }
                }
                // onDestroy and a failed recommendation request both set this flag, which ends the
                // loop even when no users ever arrive.
                if (mStopTask)
                {
                    break;
                }
                try 
                {
                    // An interrupted sleep is only logged; the loop keeps polling.
                    Thread.sleep(100);
                } 
                catch (InterruptedException e) 
                {
                    e.printStackTrace();
                }
            }
            // This returns true only when onDestroy or a failed request stopped the task, so
            // onPostExecute does not go on to show the match.
            return mStopTask;
        }
        
        /**
         * Runs on the UI thread; a forced stop skips disableRadar so nothing is shown over a
         * destroyed or failed screen.
         */
        @Override
        protected void onPostExecute(Boolean forceStop)
        {
            if (!forceStop)
            {
                // 结束雷达显示
                disableRadar();
            }
        }
        
        /**
         * Runs on the UI thread before doInBackground, so the radar is visible for the whole wait.
         */
        @Override
        protected void onPreExecute()
        {
            // 启动雷达显示
            showRadar();
        }
    }
    
    /**
     * This is read from the radar task's background thread and set by onDestroy or a failed
     * recommendation request.
     */
    public boolean mStopTask = false;
    
    /**
     * False while the profile-completion dialog from promptInfoRate is open; disableRadar and that
     * dialog's buttons both check it, so showMatch waits until the users are loaded and the dialog
     * has been answered, whichever comes last.
     */
    private boolean bMatchInfoRateDialogAcked = true;
    
    /**
     * Attached only to the top layer; a drag moves a copy of the member's rest matrix, and release
     * decides between a tap, a snap back, a pass or a like.
     */
    private View.OnTouchListener mPictureOnTouchListener = new View.OnTouchListener() 
    {
        @Override
        public boolean onTouch(View v, MotionEvent event) 
        {
            ImageView view = (ImageView) v;
            switch (event.getAction() & MotionEvent.ACTION_MASK) 
            {
            case MotionEvent.ACTION_OUTSIDE:
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
            case MotionEvent.ACTION_DOWN:
                // Starting from the member's rest matrix means each drag begins from the laid-out
                // pose, even after an earlier snap back.
                matrix.set(mPictureMatrix[mCurrentUserIndex]);
                savedMatrix.set(matrix);
                // The move and release branches measure every displacement from this touch-down
                // point.
                start.set(event.getX(), event.getY());
                mode = DRAG;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Both buttons get their normal images back on release, whichever branch follows.
                mode = NONE;
                mChoosePassIv.setImageResource(R.drawable.brilarix_match_pass);
                mChooseLikeIv.setImageResource(R.drawable.brilarix_match_like);
                // Movement of at most 5 pixels on both axes counts as a tap rather than a drag.
                if (Math.abs(event.getX() - start.x) <= 5 && Math.abs(event.getY() - start.y) <= 5)
                {
                    // 点击则进入用户资料
                    if (mUsersList.size() > mCurrentUserIndex)
                    {
                        // The profile opens only for a positive user id.
                        if (mUsersList.get(mCurrentUserIndex).getUserId() > 0)
                        {
                            UserInfoActivity.startMe(myActivity, mUsersList.get(mCurrentUserIndex).getUserId());
                        }
                    }
                    break;
                }
                else if (Math.abs(event.getY() - start.y) < mLayer0PicWidth / 6 && Math.abs(event.getX() - start.x) < mLayer0PicWidth / 6)
                {
                    // 移动距离较小，复位到原来的位置
                    matrix.set(mPictureMatrix[mCurrentUserIndex]);
                }
                else
                {
                    // 向左滑动则pass
                    if (event.getX() < start.x)
                    {
                        scaleInAnim(false, passAnimListener);
                    }
                    else
                    {
                        // 向右滑动则like
                        scaleInAnim(true, likeAnimListener);
                    }
                }
                break;
            // Moves are ignored unless a drag began with ACTION_DOWN; rebuilding from savedMatrix
            // makes the translation the total offset since touch-down.
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) 
                {
                    matrix.set(savedMatrix);
                    matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
                    // The button on the side the finger is moving toward is highlighted while
                    // dragging.
                    if (event.getX() < start.x)
                    {
                        mChoosePassIv.setImageResource(R.drawable.pass_light);
                        mChooseLikeIv.setImageResource(R.drawable.like);
                    }
                    else
                    {
                        mChoosePassIv.setImageResource(R.drawable.pass);
                        mChooseLikeIv.setImageResource(R.drawable.like_light);
                    }
                }
                break;
            }
            // The matrix is reapplied after every event, ignored ones included, and returning true
            // keeps this view receiving the rest of the gesture.
            view.setImageMatrix(matrix);            
            return true;
        }
        
        // mode is DRAG from touch-down until release.
        private static final int NONE = 0;
        private static final int DRAG = 1;
        private static final int FAVORITE_NONE = 0;
        private final int MIN_X_TRANSLATE = Utils.getDisplayWidth()/5;
        
        // start and mode belong to the single listener instance, so they carry over between
        // gestures.
        PointF start = new PointF();
        int    mode = NONE;
    };
    
    /**
     * Runs after the shrink animation toward the like button; game mode sends the like, browsing
     * mode only advances.
     */
    private Animation.AnimationListener likeAnimListener = new Animation.AnimationListener() 
    {
        @Override
        public void onAnimationStart(Animation arg0) 
        {
        }
        
        @Override
        public void onAnimationRepeat(Animation arg0) 
        {
        }
        
        @Override
        public void onAnimationEnd(Animation arg0) 
        {
            // Clearing the animation drops its fill-after state, and the view stays hidden until
            // showPictureArray or a failed like makes it visible again.
            mHeadphotoIv[0].clearAnimation();
            mHeadphotoIv[0].invalidate();
            mHeadphotoIv[0].setVisibility(View.GONE);
            if (!mBrowsingMode)
            {
                // like ends in match or showNext on success, and makes the top view visible again
                // on failure.
                like(mUsersList.get(mCurrentUserIndex), true);
            }
            else
            {
                showNext();
            }
        }
    };
    
    /**
     * Same as likeAnimListener, but sends a pass; a successful pass goes straight to showNext.
     */
    private Animation.AnimationListener passAnimListener = new Animation.AnimationListener() 
    {
        @Override
        public void onAnimationStart(Animation arg0) 
        {
        }
        
        @Override
        public void onAnimationRepeat(Animation arg0) 
        {
        }
        
        @Override
        public void onAnimationEnd(Animation arg0) 
        {
            mHeadphotoIv[0].clearAnimation();
            mHeadphotoIv[0].invalidate();
            mHeadphotoIv[0].setVisibility(View.GONE);
            if (!mBrowsingMode)
            {
                like(mUsersList.get(mCurrentUserIndex), false);
            }
            else
            {
                showNext();
            }
        }
    };
    
    /**
     * Shrinks the top picture to nothing over 500 ms around a pivot chosen by mode and direction,
     * then hands over to the given listener. If the current bitmap is missing or recycled it
     * returns without animating, so no choice is sent.
     */
    private void scaleInAnim(boolean like, Animation.AnimationListener animListener) 
    {
        Log.d(TAG, "scaleInAnim ");
        if(mHeadphotoBitmap[mCurrentUserIndex]==null || mHeadphotoBitmap[mCurrentUserIndex].isRecycled())
        {
            return;
        }
        Animation animation;
        if (!mBrowsingMode)
        {
            if (like)
            {
                // The pivot is the like button's centre, so the picture shrinks toward it.
                animation = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.ABSOLUTE, mLikeIvPoint.x + mChooseLikeIv.getWidth()/2, 
                        Animation.ABSOLUTE, mLikeIvPoint.y + mChooseLikeIv.getHeight()/2);
            }
            else
            {
                // The pivot is the pass button's centre, so the picture shrinks toward it.
                animation = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.ABSOLUTE, mPassIvPoint.x + mChoosePassIv.getWidth()/2, 
                        Animation.ABSOLUTE, mPassIvPoint.y + mChoosePassIv.getHeight()/2);
            }
        }
        else
        {
            // In browsing mode the pivot is the horizontal centre, one picture width below the
            // screen bottom, so the picture shrinks downward off screen.
            animation = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.ABSOLUTE, Utils.getDisplayWidth()/2, 
                    Animation.ABSOLUTE, Utils.getDisplayHeight()+mLayer0PicWidth);
        }
        // Fill-after keeps the picture at zero size until the listener hides the view.
        animation.setFillAfter(true);
        animation.setDuration(500);
        animation.setAnimationListener(animListener);
        mHeadphotoIv[0].startAnimation(animation);
    }
    
    /**
     * 显示下一个人
     */
    private void showNext() 
    {
        // While members remain, advances and, in game mode, saves the new index so a later
        // recommendation reply resumes there.
        if (mCurrentUserIndex < mUsersList.size() - 1)
        {
            mCurrentUserIndex ++;
            showPictureArray(mCurrentUserIndex);
            if (!mBrowsingMode)
            {
                SettingUtils.getInstance().saveMatchCompleteIndex(mCurrentUserIndex);
            }
        }
        else
        {
            // At the end, browsing mode wraps to the first member, while game mode switches to
            // browsing, hides the buttons and info and shows the end dialog.
            if (mBrowsingMode)
            {
                mCurrentUserIndex = 0;
                showPictureArray(mCurrentUserIndex);
            }
            else
            {
                mBrowsingMode = true;
                mChooseLayout.setVisibility(View.INVISIBLE);
                mInfoLayout.setVisibility(View.INVISIBLE);
                showCompleteDialog();
                
                // The delayed call is made only when getMyGender returns 1.
                if (JApi.sharedAPI().getMyGender() == 1)
                {
                    // 男生配对完毕后发送延时的模拟配对
                    JApi.sharedAPI().sendDelayFakeMatcing(myActivity);
                }
            }
        }
    }
    
    /**
     * Not cancelable, so only its button closes it and restarts the display.
     */
    private void showCompleteDialog() 
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);
        builder.setTitle("提示");
        builder.setIcon(R.drawable.icon_small);
        builder.setMessage("配对游戏结束，明天有新人哦");
        builder.setCancelable(false);
        builder.setPositiveButton("知道了", new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface arg0, int arg1)
            {
                // Saves 10, one past the highest index the game shows.
                SettingUtils.getInstance().saveMatchCompleteIndex(PAGE_MAX_INDEX+1);
                // Sends the stale notice with a null callback, so its reply is not handled here.
                stale();
                // The display restarts at the first member, now in browsing mode.
                mCurrentUserIndex = 0;
                showPictureArray(mCurrentUserIndex);
            }
        });
        builder.create().show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // Registers as result listener so that MatchActivity's result reaches onResult, then
        // starts the request; the radar is started separately by the layout listener in initView.
        super.onActivityCreated(savedInstanceState);
        
        myActivity = (HomeActivity) getActivity();
        myActivity.registerOnActivityResultListener(this);
        
        mPicPlaceHolder = BitmapFactory.decodeResource(myActivity.getResources(), 
                R.drawable.brilarix_pic_place_holder);
        
        getRecommends();
    }

    @Override
    public void onDestroy()
    {
        // Unregisters, stops the radar animation and sets mStopTask so the background loop exits
        // and onPostExecute shows nothing.
        super.onDestroy();
        
        Log.d(TAG, "onDestroy");
        
        myActivity.unregisterOnActivityResultListener();
        mRadarScanIv.clearAnimation();
        mStopTask = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        // Only views are found here; all sizes and positions are computed later by one-shot layout
        // listeners, once the views have been measured.
        view = inflater.inflate(R.layout.brilarix_fragment_match, null);
        initView();
        return view;
    }
    
    private void initView() 
    {
        mMatchingView = view.findViewById(R.id.match_screen);
        mPictureLayout = (RelativeLayout) view.findViewById(R.id.picture_layout);
        mInfoLayout = (LinearLayout) view.findViewById(R.id.info_layout);
        mRadarLayout = (RelativeLayout) view.findViewById(R.id.radar_layout);
        mMyHeadIv = (ImageView) view.findViewById(R.id.radar_headphoto);
        mRadarBgIv = (ImageView) view.findViewById(R.id.radar_bg);
        mRadarScanIv = (ImageView) view.findViewById(R.id.radar_scan);

        name = (TextView) view.findViewById(R.id.name);
        age = (TextView) view.findViewById(R.id.age);
        educational = (TextView) view.findViewById(R.id.educational);

        mLabel1 = (TextView) view.findViewById(R.id.label1);
        mLabel2 = (TextView) view.findViewById(R.id.label2);
        
        mChooseLayout = (AbsoluteLayout) view.findViewById(R.id.choose_layout);
        mChooseLikeIv = (ImageView) view.findViewById(R.id.choose_like);
        mChoosePassIv = (ImageView) view.findViewById(R.id.choose_pass);
        mLikeIv = (ImageView) view.findViewById(R.id.like);
        mPic6Iv = (ImageView) view.findViewById(R.id.pic6);
        mPic5Iv = (ImageView) view.findViewById(R.id.pic5);
        mPic4Iv = (ImageView) view.findViewById(R.id.pic4);
        mPic3Iv = (ImageView) view.findViewById(R.id.pic3);
        mPic2Iv = (ImageView) view.findViewById(R.id.pic2);
        mPic1Iv = (ImageView) view.findViewById(R.id.pic1);
        
        // Layer 0 is pic1, the top picture that receives touch events; layer 5 is pic6 at the
        // back.
        mHeadphotoIv[0] = mPic1Iv;
        mHeadphotoIv[1] = mPic2Iv;
        mHeadphotoIv[2] = mPic3Iv;
        mHeadphotoIv[3] = mPic4Iv;
        mHeadphotoIv[4] = mPic5Iv;
        mHeadphotoIv[5] = mPic6Iv;
                
        // Runs once after the first layout: the listener removes itself, sizes and loads the
        // user's own head photo if a URL is saved, starts the radar and may show the
        // profile-completion prompt.
        mMyHeadIv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout()
            {
                mMyHeadIv.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                if(SettingUtils.getInstance().getMyHeaderUrl()!=null)
                {
                    // 72 dp is converted to pixels so the head photo has the same physical size on
                    // any screen density.
                    int headPicWidth = Utils.dipToPixels(myActivity, 72);
                    RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mMyHeadIv.getLayoutParams();
                    param.height = headPicWidth;
                    param.width = headPicWidth;
                    mMyHeadIv.setLayoutParams(param);
                    JApplication.mApp.displayImage(SettingUtils.getInstance().getMyHeaderUrl(), 
                            mMyHeadIv);
                }
                // 启动雷达动画，等推荐用户加载完成后再显示配对
                new RadarAsyncTask().execute();
                promptInfoRate();
            }
        });
        
        // Computes all geometry once the like button has a measured size: the top picture width,
        // both button positions and the top picture's top-left corner, which showPictureArray
        // needs.
        mChooseLikeIv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
        {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout()
            {
                mChooseLikeIv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int[] location = new int[2];
                mPictureLayout.getLocationOnScreen(location);
                // The width is the smaller of 85% times 75% of the layout height and the layout
                // width minus one button width; a 720 by 1000 layout with a 120-pixel button gives
                // min(637.5, 600) = 600.
                mLayer0PicWidth = (int) Math.min(mPictureLayout.getHeight() * 0.85 * 0.75, 
                        mPictureLayout.getWidth() - mChooseLikeIv.getWidth());
                // 按钮在Layer0图片的中间位置
                AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) mChooseLikeIv
                        .getLayoutParams();
                // Centres the like button on the picture's right edge: on a 720-pixel display with
                // width 600, 360 + 300 - 60 = 600. Its bottom sits at 85% of the layout height
                // below the layout's screen top.
                params.x = mLikeIvPoint.x = Utils.getDisplayWidth()/2 + mLayer0PicWidth / 2 - mChooseLikeIv.getWidth()/2;
                params.y = mLikeIvPoint.y = (int) (location[1] + mPictureLayout.getHeight() * 0.85 - mChooseLikeIv.getHeight());
                mChooseLikeIv.setLayoutParams(params);
                
                params = (AbsoluteLayout.LayoutParams) mChoosePassIv.getLayoutParams();
                // Centres the pass button on the left edge, 360 - 300 - 60 = 0 in the same
                // example; it uses the like button's width for the offset.
                params.x = mPassIvPoint.x = Utils.getDisplayWidth()/2 - mLayer0PicWidth / 2 - mChooseLikeIv.getWidth()/2;
                params.y = mPassIvPoint.y  = (int) (location[1] + mPictureLayout.getHeight() * 0.85 - mChooseLikeIv.getHeight());
                mChoosePassIv.setLayoutParams(params);
                
                // The top picture starts one picture width plus 48 pixels above the buttons'
                // vertical centre; with the layout top at 100, height 1000, button 120 and width
                // 600 that is 100 + 850 - 60 - 600 - 48 = 242.
                mPointLayer0LeftTop.y = (int) (location[1] + mPictureLayout.getHeight() * 0.85 - mChooseLikeIv.getHeight() / 2
                        - mLayer0PicWidth - 48);
                mPointLayer0LeftTop.x = Utils.getDisplayWidth()/2 - mLayer0PicWidth/2;
            }
        });
    }
    
    /**
     * Called on every showMatch; setting a listener again replaces the previous one, and the
     * buttons run the same animation as a swipe.
     */
    private void setOnClick()
    {
        mPictureLayout.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View arg0) 
            {
                // 点击图像进入用户资料
                UserRecommendResult user = mUsersList.get(mCurrentUserIndex);
                if (user != null)
                {
                    UserInfoActivity.startMe(myActivity, user.getUserId());
                }
            }
        });
        
        mChooseLikeIv.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View arg0) 
            {
                // 点击喜欢确定
                UserRecommendResult user = mUsersList.get(mCurrentUserIndex);
                if (user != null)
                {
                    scaleInAnim(true, likeAnimListener);
                }
            }
        });

        mChoosePassIv.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View arg0) 
            {
                // 点击PASS确定
                UserRecommendResult user = mUsersList.get(mCurrentUserIndex);
                if (user != null)
                {
                    scaleInAnim(false, passAnimListener);
                }
            }
        });
    }
    
    /**
     * Hides the picture stack and info, then spins the scan image with a linear interpolator so
     * the sweep turns at constant speed.
     */
    private void showRadar() 
    {
        Log.d(TAG, "showRadar");
        mRadarLayout.setVisibility(View.VISIBLE);
        mPictureLayout.setVisibility(View.INVISIBLE);
        mInfoLayout.setVisibility(View.INVISIBLE);
        mRadarBgIv.setVisibility(View.VISIBLE);
        mRadarScanIv.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(myActivity, R.anim.rotate);
        LinearInterpolator lin = new LinearInterpolator();
        anim.setInterpolator(lin);
        mRadarScanIv.startAnimation(anim);
    }
    
    /**
     * Reached only from the radar task; if the dialog is still open, the dialog's button shows the
     * match instead.
     */
    private void disableRadar() 
    {
        Log.d(TAG, "disableRadar");
        // 确保资料完善提示框已确认之后再显示配对
        if (bMatchInfoRateDialogAcked && mUsersList.size() > 0)
        {
            showMatch();
        }
    }

    private void showMatch()
    {
        // Stops the radar, reveals the stack, starts loading photos from the current index and
        // wires up the click handlers.
        mRadarScanIv.clearAnimation();
        mRadarLayout.setVisibility(View.INVISIBLE);
        mPictureLayout.setVisibility(View.VISIBLE);
        mInfoLayout.setVisibility(View.VISIBLE);
        initMatch(mCurrentUserIndex);
        setOnClick();        
    }
    
    /**
     * The fragment's own click handler does nothing; clicks are handled by the listeners from
     * setOnClick and the touch listener.
     */
    @Override
    public void onClick(View v) 
    {
    }

    @Override
    public void onResume()
    {
        super.onResume();
              
        // On every resume a head-photo value below 2 shows a non-cancelable dialog: one button
        // opens the profile screen, the other hides the whole matching view.
        if (SettingUtils.getInstance().getHeadPhotoPass() < 2)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);
            builder.setIcon(R.drawable.icon_small);
            builder.setTitle("重要提示");
            builder.setMessage("请上传头像，否则不会被推荐和搜索哦！");
            builder.setPositiveButton("现在完善", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    fillUserInfo();
                }
            });
            builder.setCancelable(false);
            builder.setNegativeButton("知道了", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    mMatchingView.setVisibility(View.INVISIBLE);
                    Toast.makeText(myActivity, "对不起，您没有上传头像或头像被审核失败，无法参与配对。", Toast.LENGTH_SHORT).show();
                }
            });
            builder.create().show();
        }
    }
    
    private void fillUserInfo()
    {
        // Opens the profile editing screen over the home activity.
        MyInfoActivity.startMe(getActivity());
    }
    
    private void promptInfoRate()
    {
        // Both buttons save the prompted flag, so this dialog appears at most once per saved
        // settings.
        if (!SettingUtils.getInstance().hadPromptMatchInfoRate())
        {
            // Cleared before the dialog shows so disableRadar holds back the match until a button
            // is pressed.
            bMatchInfoRateDialogAcked = false;
            
            AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);
            builder.setTitle("提示");
            builder.setIcon(R.drawable.icon_small);
            builder.setMessage("完善您的个人资料和择偶资料可以获得更准确推荐哦");
            builder.setCancelable(false);
            builder.setPositiveButton("现在完善", new DialogInterface.OnClickListener() 
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    SettingUtils.getInstance().savePromptMatchInfoRate(true);
                    bMatchInfoRateDialogAcked = true;
                    fillUserInfo();
                    // If the users are already loaded the match is shown here, since the radar may
                    // already have ended and skipped it.
                    if (mUsersList.size() > 0)
                    {
                        showMatch();
                    }
                }
            });
            builder.setNegativeButton("知道了", new DialogInterface.OnClickListener() 
            {
                @Override
                public void onClick(DialogInterface dialog, int which) 
                {
                    SettingUtils.getInstance().savePromptMatchInfoRate(true);
                    bMatchInfoRateDialogAcked = true;
                    if (mUsersList.size() > 0)
                    {
                        showMatch();
                    }
                }
            });
            builder.create().show();
        }
    }

    private void getRecommends() 
    {
        Log.d(TAG, "getRecommends()");
        JApi.sharedAPI().getRecommendedMembers(myActivity, new JApi.JApiResponse()
        {
            @Override
            public void onResponseSuccess(String jsonReply)
            {
                // A missing "fresh" field leaves fresh false, which puts the fragment in browsing
                // mode.
                Log.e(TAG, "jsonReply--------->"+jsonReply);
                JSONObject response;
                boolean fresh = false;
                try 
                {
                    response = new JSONObject(jsonReply);
                    // 判断是否每日送出的
                    if (response.has("fresh"))
                    {
                        fresh = response.getBoolean("fresh");
                    }
                    
                    // getJSONArray throws when "usrs" is missing; the catch then skips the mode
                    // handling below, leaving mBrowsingMode as it was.
                    JSONArray userArray = response.getJSONArray("usrs");
                    // The list is replaced only for a non-empty array; an empty array keeps the
                    // previous members.
                    if (userArray != null && userArray.length() > 0)
                    {
                        mUsersList.clear();
                        for(int i=0; i<userArray.length(); i++) 
                        {
                            JSONObject obj = userArray.getJSONObject(i);
                            UserRecommendResult ursObj = new UserRecommendResult(obj);
                            mUsersList.add(ursObj);
                        }
                    }
                    
                    // Today becomes an eight-digit yyyyMMdd number; the first fresh reply on a new
                    // day stores it and resets the saved progress to 0.
                    if (fresh)
                    {
                        int today;                        
                        Calendar now = Calendar.getInstance();
                        String date = new SimpleDateFormat("yyyyMMdd").format(now.getTimeInMillis());
                        today = Integer.valueOf(date);
                        int matchDateId = SettingUtils.getInstance().getMatchDateId();
                        if ( matchDateId != today)
                        {
                            SettingUtils.getInstance().saveMatchDateId(today);
                            SettingUtils.getInstance().saveMatchCompleteIndex(0);
                        }
                        mBrowsingMode = false;
                    }
                    else
                    {
                        mBrowsingMode = true;
                    }
                }
                catch (JSONException e1) 
                {
                    e1.printStackTrace();
                }
                
                // Browsing starts at the first member; game mode resumes at the saved index, and
                // an out-of-range value falls back to 0, so a saved 10 with ten members gives 0.
                if (mUsersList.size() > 0)
                {
                    if (mBrowsingMode)
                    {
                        mCurrentUserIndex = 0;
                    }
                    else
                    {
                        mCurrentUserIndex = SettingUtils.getInstance().getMatchCompleteIndex();
                        if (mCurrentUserIndex < 0 || mCurrentUserIndex >= mUsersList.size())
                        {
                            mCurrentUserIndex = 0;
                        }
                    }
                }
            }
            
            @Override
            public void onResponseFail(String jsonReply, int ret, String errorMessage)
            {
                // A failure reply is handled the same way as a failed request.
                onRequestFailed(jsonReply);
            }
            
            @Override
            public void onRequestFailed(String jsonReply)
            {
                // No users will come: the radar stops instead of scanning on.
                mStopTask = true;
                mRadarScanIv.clearAnimation();
                Toast.makeText(myActivity, "获取推荐用户失败，请稍后再试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onHit(String jsonReply) 
            {
            }
        });
    }
    
    /**
     * Returns for an out-of-range position; otherwise hides the controls that do not belong to the
     * current mode and starts loading photos.
     */
    private void initMatch(final int posistion)
    {
        if (posistion < 0 || posistion >= mUsersList.size())
        {
            return;
        }
        
        if (mBrowsingMode)
        {
            mChooseLayout.setVisibility(View.INVISIBLE);
        }
        else
        {
            mLikeIv.setVisibility(View.INVISIBLE);
        }
        
        // The matrices survive later calls, so any already created are kept; only the first call
        // sizes the array.
        if (mPictureMatrix == null)
        {
            mPictureMatrix = new Matrix[mUsersList.size()];
        }
        
        // A new bitmap array on each call means every photo is reloaded and every slot starts
        // null.
        mHeadphotoBitmap = new Bitmap[mUsersList.size()];
        // Loads indices 0 to min(9, size - 1) whatever the position, and every callback checks
        // completeness for the starting position.
        for(int i = 0;i <= PAGE_MAX_INDEX && i < mUsersList.size();i++)
        {
            final int index = i;
            JApplication.mApp.loadImage(mUsersList
                    .get(index).getHeadPhotoUrl(),
                    true,
                    new ImageLoadingListener()
            {
                @Override
                public void onLoadingStarted(String imageUri, View view) 
                {
                }
                
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                {
                    // Failed and cancelled loads store the placeholder so the slot is no longer
                    // null and the wait can end.
                    mHeadphotoBitmap[index] = mPicPlaceHolder;
                    checkLoadingComplete(posistion);
                }
                
                @Override
                public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage)
                {
                    mHeadphotoBitmap[index] = loadedImage;
                    checkLoadingComplete(posistion);
                }
                
                @Override
                public void onLoadingCancelled(String imageUri, View view)
                {
                    mHeadphotoBitmap[index] = mPicPlaceHolder;
                    checkLoadingComplete(posistion);
                }
            });
        }
    }
    
    /**
     * Synchronized because several load callbacks can call it; it checks the next six slots from
     * position and draws only when the scan reaches the end without a null. With position 7 and
     * ten members it checks 7 to 9, and the limit is min(13, 10) = 10. Once complete, each later
     * arrival redraws again.
     */
    private synchronized void checkLoadingComplete(int position)
    {
        // 下图片是否加载完毕
        int i;
        for(i = position; i < Math.min(position + MAX_PICTURE_LAYER, mUsersList.size()); i++)
        {
            if (mHeadphotoBitmap[i] == null)
            {
                break;
            }
        }
        if (i == Math.min(position + MAX_PICTURE_LAYER, mUsersList.size()))
        {
            showPictureArray(position);
        }
    }
    
    private void showPictureArray(int position)
    {
        Log.d(TAG, "showPictureArray " + position);
        
        // Fills the name, age, degree and labels, and in browsing mode shows whether this member
        // was liked.
        UserRecommendResult user = mUsersList.get(position);
        if (user == null)
        {
            return;
        }
        
        mInfoLayout.setVisibility(View.VISIBLE);
        showLabel(user.getSystemLabelBit());
        name.setText(user.getUsername());
        age.setText(String.valueOf(user.getAge())+"岁");
        // The degree value indexes Constants.degrees0 directly.
        educational.setText(Constants.degrees0[user.getDegree()].trim());
        if (mBrowsingMode)
        {
            mLikeIv.setVisibility(View.VISIBLE);
            if (user.isMyFavorite())
            {
                mLikeIv.setImageResource(R.drawable.brilarix_match_browsing_like);
            }
            else
            {
                mLikeIv.setImageResource(R.drawable.brilarix_match_browsing_pass);
            }
        }
        else
        {
            mLikeIv.setVisibility(View.INVISIBLE);
        }
        
        int layerIndex;
        // Stacks layers from this position until six are placed, index 9 is passed, the array ends
        // or a bitmap is still null. From position 8, only layers 0 and 1 are filled.
        for(layerIndex = 0; position <= PAGE_MAX_INDEX && position < mHeadphotoBitmap.length && layerIndex != MAX_PICTURE_LAYER && mHeadphotoBitmap[position] != null; 
                layerIndex ++, position ++) 
        {
            Bitmap scaleBm;
            ImageView iv = mHeadphotoIv[layerIndex];
            iv.setVisibility(View.VISIBLE);
            int transX;
            int transY;
            if (layerIndex == 0)
            {
                // 最上层的图片排在中间
                transX = mPointLayer0LeftTop.x;
                transY = mPointLayer0LeftTop.y;
            }
            else
            {
                // 之后图像2侧边与1边缘的距动态计算
                transX = (int) (mPointLayer0LeftTop.x + layerIndex * Math.min(mLayer0PicWidth * LAYER_OFFSET_PERCENT, mLayer0PicWidth * 0.3 * 0.2));
                transY = (int) (mPointLayer0LeftTop.y - layerIndex * Math.min(mLayer0PicWidth * LAYER_OFFSET_PERCENT, mLayer0PicWidth * 0.3 * 0.2));
            }
            if (layerIndex == 0)
            {
                // 只有最上层的图片响应touch事件
                iv.setOnTouchListener(mPictureOnTouchListener);
            }
            // Scale is the layer's target width over the bitmap width: width 600 at layer 2 gives
            // 456, and a 300-pixel bitmap gets 1.52.
            float scale = getScale(position, layerIndex);
           
            // 依次递归的图片按层缩小
            if(mPictureMatrix[position] == null)
            {
                mPictureMatrix[position] = new Matrix();
            }
            // setScale resets the matrix first, and the later postTranslate moves it in screen
            // pixels, so the offset is not scaled.
            mPictureMatrix[position].setScale(scale, scale);
            
            // The border is sized in bitmap pixels as 12 / scale, 7 at scale 1.52, so it shows
            // about 12 screen pixels wide; the scale is computed before the border, so the
            // bordered picture ends up slightly wider than the target.
            scaleBm = addWhiteBorder(mHeadphotoBitmap[position], (int) (WHITE_BORDER_WIDTH / scale));
            iv.setImageBitmap(scaleBm);
            
            mPictureMatrix[position].postTranslate(transX, transY);
            iv.setImageMatrix(mPictureMatrix[position]);
            // In game mode, placing the top layer brings the like and pass buttons into view.
            if (!mBrowsingMode && layerIndex == 0)
            {
                mChooseLayout.setVisibility(View.VISIBLE);
                mLikeIv.setVisibility(View.INVISIBLE);
            }
        }
        // 隐藏未使用的图层
        for(; layerIndex < MAX_PICTURE_LAYER; layerIndex++)
        {
            mHeadphotoIv[layerIndex].setVisibility(View.GONE);
        }    
    }

    /**
     * 给图片添加边框 
     * @param bmp  old bitmap
     * @param borderSize border size (in pixels)
     * @return the bitmap added border 
     */
    private Bitmap addWhiteBorder(Bitmap bmp, int borderSize) 
    {
        // Makes a new bitmap larger by borderSize on every side, fills it with grey rgb(190, 190,
        // 190) and draws the source at the offset, keeping the source's config.
        Bitmap bmpWithBorder = Bitmap.createBitmap(bmp.getWidth() + borderSize * 2, bmp.getHeight() + borderSize * 2, bmp.getConfig());
        Canvas canvas = new Canvas(bmpWithBorder);
        canvas.drawColor(Color.rgb(190, 190, 190));
        canvas.drawBitmap(bmp, borderSize, borderSize, null);
        return bmpWithBorder;
    }
    
    private float getPictureWidth(int layerIndex) 
    {
        // Layer k is 12% narrower per step than layer 0: with 600, layer 1 is 528 and layer 5 is
        // 240.
        return (mLayer0PicWidth * (1 - layerIndex * 2 * LAYER_OFFSET_PERCENT));
    }

    private float getScale(int position, int layerIndex) 
    {
        // Uses the unbordered bitmap width, so the result scales the picture content to the layer
        // width.
        float layerPictureWidth = getPictureWidth(layerIndex);
        return (layerPictureWidth 
                / mHeadphotoBitmap[position].getWidth());
    }

    private void showLabel(long systemLabelBit)
    {
        Log.d(TAG, "showLabel" + systemLabelBit);
        
        // Both labels start hidden; labels are read through a Tag built for the opposite gender
        // value from the member's label bits, and at most the first two valid ones are shown.
        mLabel1.setVisibility(View.GONE);
        mLabel2.setVisibility(View.GONE);
        // 反转对方性别获得标签属性列表
        Tag myTag = new Tag(1 - JApi.sharedAPI().getMyGender());
        myTag.setCurrTagValue(systemLabelBit);
        int[] indice = myTag.getValidTagIndice();

        int showTagNumber = Math.min(2 , indice.length);
        if (showTagNumber == 0)
        {
            // With no valid labels, label 1 becomes invisible rather than gone, so it still takes
            // its space.
            mLabel1.setVisibility(View.INVISIBLE);
        }
        if (showTagNumber > 0)
        {
            mLabel1.setVisibility(View.VISIBLE);
            int labelIndex = indice[0];
            String str = myTag.getTagValue(labelIndex);
            // A null tag text leaves the label's previous text in place.
            if (str != null)
            {
                mLabel1.setText(str);
            }
        }
        if (showTagNumber > 1)
        {
            mLabel2.setVisibility(View.VISIBLE);
            int labelIndex = indice[1];
            String str = myTag.getTagValue(labelIndex);
            if (str != null)
            {
                mLabel2.setText(str);
            }
        }
    }

    /**
     * 喜欢
     */
    public void like(final UserRecommendResult usr, final boolean favorite)
    {
        // Sends 1 for like and 0 for pass; on success the choice is recorded on the member, a like
        // checks for a mutual match and a pass moves to the next member.
        JApi.sharedAPI().changeFavorite(myActivity, usr.getUserId(), (favorite?1:0), new JApi.JApiResponse()
        {
            @Override
            public void onResponseSuccess(String jsonReply)
            {
                usr.setMyFavorite(favorite);
                if (favorite)
                {
                    Toast.makeText(myActivity, "您已成功喜欢", Toast.LENGTH_SHORT).show();
                    match(jsonReply, usr);
                }
                else
                {
                    showNext();
                }
            }
            
            @Override
            public void onResponseFail(String jsonReply, int ret, String errorMessage)
            {
                // Only a failed like with code 1101 gives feedback; every failure shows the
                // current user again.
                if (favorite && ret == HttpCode.ERR_INFO_RATE)
                {
                    Toast.makeText(myActivity, "您的资料不全，请确保头像和基本资料填写完全。", Toast.LENGTH_SHORT).show();
                }
                mHeadphotoIv[0].setVisibility(View.VISIBLE);
            }
            
            @Override
            public void onRequestFailed(String jsonReply)
            {
                // A network failure only reshows the top picture; the index is unchanged, so the
                // same member can be chosen again.
                mHeadphotoIv[0].setVisibility(View.VISIBLE);
            }
            
            @Override
            public void onHit(String jsonReply) 
            {
            }
        });
    }

    /**
     * 配对
     */
    protected void match(String jsonReply, UserRecommendResult usr)
    {
        try 
        {
            // A missing "mutual" field counts as no match; a reply that fails to parse is only
            // logged, and neither branch runs.
            JSONObject obj = new JSONObject(jsonReply);
            boolean mutual = false;
            if (obj.has("mutual"))
            {
                mutual = obj.getBoolean("mutual");
            }
            // After a mutual match, showNext runs from onResult once MatchActivity returns, or
            // from getAllMatchingUsers when no match screen opens.
            if (mutual)
            {
                // 配对成功则获取配对用户并显示
                getAllMatchingUsers();
            }
            else
            {
                showNext();
            }
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }
    
    private void getAllMatchingUsers() 
    {
        // The progress dialog can be cancelled by the user and is dismissed on every outcome of
        // the request.
        final ProgressDialog dialog = ProgressDialog.show(myActivity, null, "请稍后...", true, true);
        JApi.sharedAPI().getAllMatchings(myActivity, true, 1, new JApi.JApiResponse()
        {
            @Override
            public void onResponseSuccess(String jsonReply) 
            {
                dialog.dismiss();
                JSONObject response;
                // Without a match screen to return from (no entry, or a bad reply), the game goes
                // on to the next member here.
                boolean matchShown = false;
                try 
                {
                    response = new JSONObject(jsonReply);
                    if (response.has("matchings"))
                    {
                        JSONObject m = response.getJSONObject("matchings");
                        Intent i = new Intent(myActivity, MatchActivity.class);
                        // MatchActivity opens only for an entry with a positive userId, getting
                        // its id, name and photo URL.
                        if (m.has("userId") && m.getLong("userId") > 0)
                        {
                            i.putExtra("userId", m.getLong("userId"));
                            i.putExtra("username", m.getString("username"));
                            i.putExtra("url", m.getString("headphotoUrl"));
                            myActivity.startActivityForResult(i, REQ_CODE_MATCH);
                            matchShown = true;
                        }
                    }
                    //  是否有更多的配对请求 
                    if (response.getBoolean("more"))
                    {
                        SettingUtils.getInstance().saveIncomingMatcher(true);
                    }
                    else
                    {
                        SettingUtils.getInstance().saveIncomingMatcher(false);
                    }
                } 
                catch (JSONException e)
                {
                    e.printStackTrace();
                    SettingUtils.getInstance().saveIncomingMatcher(false);
                }
                if (!matchShown)
                {
                    // Without a match screen to return from, the game advances here rather than in
                    // onResult.
                    showNext();
                }
            }

            @Override
            public void onResponseFail(String jsonReply, int ret, String errorMessage) 
            {
                dialog.dismiss();
                SettingUtils.getInstance().saveIncomingMatcher(false);
                showNext();
            }

            @Override
            public void onRequestFailed(String jsonReply) 
            {
                dialog.dismiss();
                // A failed request skips the incoming-matcher flag but still advances.
                showNext();
            }

            @Override
            public void onHit(String jsonReply) 
            {
            }
        });
    }

    @Override
    public boolean onResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "onResult " + requestCode + "," + resultCode);
        // Returning true tells the caller this result was handled; the result code is ignored, so
        // the next member follows however the match screen closed.
        boolean ret = true;
        if (requestCode == REQ_CODE_MATCH)
        {
            // 配对结束之后
            showNext();
        }
        else
        {
            ret = false;
        } 
        return ret;
    }
    
    private void stale()
    {
        // A null callback means the reply is not processed.
        JApi.sharedAPI().matchStale(myActivity, null);
    }
}
