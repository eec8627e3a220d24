/*
 * Binds a list of user posts (ExUserState) to feed rows showing the poster's photo, name, age,
 * height and income, area, verification badges, text, voice clip, pictures or GIF, video thumbnail
 * and a like button. setData copies in a new list and redraws. getView inflates or recycles a row,
 * caches its child views in a ViewHolder, and sets each part's content and visibility for the item
 * now shown. One VoicePlayer serves every row, and stopVoice halts it. While setScrolling(true) is
 * in force, network image loads and picture galleries are skipped; setScrolling(false) redraws so
 * they load.
 */
package com.brilarix.jahl.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.jahl.Constants;
import com.brilarix.jahl.JApi;
import com.brilarix.jahl.JApplication;
import com.brilarix.jahl.R;
import com.brilarix.jahl.msg.ExUserState;
import com.brilarix.jahl.ui.GifActivity;
import com.brilarix.jahl.ui.MyInfoActivity;
import com.brilarix.jahl.ui.ShowOtherPicturesActivity;
import com.brilarix.jahl.ui.UserInfoActivity;
import com.brilarix.jahl.ui.VoicePlayer;
import com.brilarix.jahl.utils.DateUtils;
import com.brilarix.jahl.utils.SettingUtils;
import com.brilarix.jahl.utils.Utils;
import com.wole56.sdk.Video;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: the publish views in all states list
 */
public class AllStatesAdapter extends BaseAdapter {
  static final private String TAG = AllStatesAdapter.class.getSimpleName();

  /**
   * Caches a row's child views so a recycled row is rebound without repeated findViewById lookups;
   * gifImg is filled only when a GIF is bound.
   */
  static class ViewHolder {
    RelativeLayout galleryLayout;
    ImageView headPhotoIv;
    ImageView thumbIv;
    RelativeLayout zanBg;
    TextView timeTv;
    TextView nameTv;
    TextView ageTv;
    TextView heightTv;
    TextView areaTv;
    View voicePlayerLayout;
    ImageView player;
    View pictures;
    TextView content;
    LinearLayout voiceLenLayout;
    TextView voiceLen;
    SeekBar seekBar;
    TextView likesTv;
    ImageView gifImg;
    LinearLayout gif_Layout;
    RelativeLayout video_Thumb_Layout;
    ImageView video_Thumb_Img;
    ImageView video_PlayBtn;
    ImageView contentIv;
    LinearLayout mediaLayout;
    ImageView mobileIv;
    ImageView weiboIv;
    ImageView vipIv;
    ImageView personalIdIv;
  }

  private LayoutInflater mInflater;
  /**
   * The adapter's own list; setData copies into it, so later changes to the caller's list are not
   * seen until setData is called again.
   */
  private ArrayList<ExUserState> mState = new ArrayList<ExUserState>();
  /**
   * Created once and shared by every row; each play registers a completion listener for the row
   * that started it.
   */
  private VoicePlayer mPlayer;
  private Context mContext;
  /**
   * When true, getView skips loading head photos, video thumbnails and pictures; see setScrolling.
   */
  private boolean mScrolling = false;

  /**
   * @Description: Constructor
   * 
   * @param context
   */
  public AllStatesAdapter(Context context) {
    this.mContext = context;
    this.mInflater = (LayoutInflater) this.mContext
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.mPlayer = new VoicePlayer(context);
  }

  /**
   * @Description: stop playing voice
   */
  public void stopVoice() {
    // Halts whatever clip the shared player is playing, whichever row started it.
    this.mPlayer.stop();
  }

  @Override
  public int getCount() {
    return this.mState == null ? 0 : this.mState.size();
  }

  @Override
  public Object getItem(int position) {
    return this.mState.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The row position serves as the id, so an id names a different post after setData reorders or
    // replaces the list.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder = null;
    // A new row is inflated and its views looked up once, then stored as the row's tag; a recycled
    // row reads the same holder back from its tag.
    if (convertView == null) {
      convertView = this.mInflater.inflate(R.layout.brilarix_follows_states,
          null);
      holder = new ViewHolder();
      holder.galleryLayout = (RelativeLayout) convertView
          .findViewById(R.id.gallery_layout);
      holder.headPhotoIv = (ImageView) convertView.findViewById(R.id.head_photo);
      holder.timeTv = (TextView) convertView.findViewById(R.id.time_tv);
      holder.nameTv = (TextView) convertView.findViewById(R.id.name);
      holder.ageTv = (TextView) convertView.findViewById(R.id.age);
      holder.heightTv = (TextView) convertView.findViewById(R.id.height);
      holder.areaTv = (TextView) convertView.findViewById(R.id.area);
      holder.voicePlayerLayout = (View) convertView
          .findViewById(R.id.voice_player_layout);
      holder.player = (ImageView) convertView.findViewById(R.id.voice_player);
      holder.content = (TextView) convertView.findViewById(R.id.content);
      holder.voiceLenLayout = (LinearLayout) convertView
          .findViewById(R.id.voice_len_layout);
      holder.voiceLen = (TextView) convertView.findViewById(R.id.voice_len);
      holder.seekBar = (SeekBar) convertView.findViewById(R.id.seekBar);
      holder.voicePlayerLayout = (View) convertView
          .findViewById(R.id.voice_player_layout);
      holder.likesTv = (TextView) convertView.findViewById(R.id.zan_number);
      holder.gif_Layout = (LinearLayout) convertView
          .findViewById(R.id.gif_layout);
      holder.video_Thumb_Layout = (RelativeLayout) convertView
          .findViewById(R.id.video_Thumb_layout);
      holder.video_Thumb_Img = (ImageView) convertView
          .findViewById(R.id.video_Thumbnail_img);
      holder.video_PlayBtn = (ImageView) convertView
          .findViewById(R.id.play_btn);
      holder.mobileIv = (ImageView)convertView.findViewById(R.id.brilarix_mobile_verify);
      holder.weiboIv = (ImageView)convertView.findViewById(R.id.brilarix_yhxq_mweibo);
      holder.vipIv = (ImageView)convertView.findViewById(R.id.brilarix_yhxq_mlevel);
      holder.personalIdIv = (ImageView)convertView.findViewById(R.id.brilarix_yhxq_mpersonalId);
      
      holder.thumbIv = (ImageView) convertView.findViewById(R.id.thumb_iv);
      holder.zanBg = (RelativeLayout) convertView.findViewById(R.id.zan_bg_layout);
      holder.contentIv = (ImageView) convertView.findViewById(R.id.content_img);

      holder.mediaLayout=(LinearLayout)convertView.findViewById(R.id.media_layout);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }
    
    final ViewHolder finalHolder = holder;
    // The listeners below capture this item and finalHolder, so each bind gives the row fresh
    // listeners that act on the item it currently shows.
    final ExUserState state = this.mState.get(position);
    holder.nameTv.setText(state.getUsername());
    // A missing photo or the Constants.HEADPHOTO_CHECKING marker gets a placeholder chosen by the
    // viewer's own stored gender (1 picks one drawable, anything else the other), not the
    // poster's.
    if(state.getHeadPhotoUrl()==null||Constants.HEADPHOTO_CHECKING.equals(state.getHeadPhotoUrl())){
      if(SettingUtils.getInstance().getMyGender()==1)
        holder.headPhotoIv.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nv);
      else holder.headPhotoIv.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nan);
    }else{
      // While scrolling the image is not loaded, so a recycled row can keep the previous photo
      // until setScrolling(false) redraws.
      if(!this.mScrolling)
        JApplication.mApp.displayImage(state.getHeadPhotoUrl(), holder.headPhotoIv);      
    }

    holder.headPhotoIv.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v) {
        // Tapping one's own photo opens the own-profile screen; any other user id opens that
        // user's profile.
        if(state.getUserId()==SettingUtils.getInstance().getMyUserId()){
          MyInfoActivity.startMe(mContext);          
        }else{
          UserInfoActivity.startMe(mContext, state.getUserId());
        }
      }      
    });
    
    // Content-type icon: a video id wins over pictures; with no video id and no picture array the
    // text icon is used.
    if(state.getVideoId()!=null)
      holder.contentIv.setImageResource(R.drawable.brilarix_follow_content_video);
    else if(state.getPicUrls()==null)
      holder.contentIv.setImageResource(R.drawable.brilarix_follow_content_text);
    else holder.contentIv.setImageResource(R.drawable.brilarix_follow_content_image);
    
    holder.likesTv.setText(""+state.getLikesNumber());
    holder.timeTv.setText(DateUtils.formatDateTime3(DateUtils.readableTimeToMills(state.getPublishTime())));
    holder.ageTv.setText(state.getAge() + "岁");
    
    //身高，收入
    String heightIncome = state.getHeight() + "cm ";
    // Income 0 or below adds nothing; a positive value indexes Constants.incomeRanges, so height
    // 175 with income 2 gives "175cm " followed by incomeRanges[2].
    int income = state.getIncome();
    if(income>0)
      heightIncome += Constants.incomeRanges[income];
    holder.heightTv.setText(heightIncome);
    
    // The verified case sets the badge image and shows it (a recycled row may have hidden it); the
    // other case hides it.
    holder.vipIv.setVisibility(View.VISIBLE);
    holder.mobileIv.setVisibility(View.VISIBLE);
    holder.personalIdIv.setVisibility(View.VISIBLE);
    holder.weiboIv.setVisibility(View.VISIBLE);
    if(state.isVip())
      holder.vipIv.setImageResource(R.drawable.brilarix_auth_vip_true);
    else holder.vipIv.setVisibility(View.GONE);
    
    if(state.isMobileVerified())
      holder.mobileIv.setImageResource(R.drawable.brilarix_auth_mobile_true);
    else holder.mobileIv.setVisibility(View.GONE);
    
    if(state.isPersonIdVerified())
      holder.personalIdIv.setImageResource(R.drawable.brilarix_auth_person_true);
    else holder.personalIdIv.setVisibility(View.GONE);
    
    if(state.isWeibo())
      holder.weiboIv.setImageResource(R.drawable.brilarix_auth_sina_true);
    else{
      holder.weiboIv.setVisibility(View.GONE);
    }
    int pro = state.getProvince();
    // For user ids 1000 through 1999 the area shown is the viewer's current province from settings
    // instead of the post's; id 1500 shows the viewer's province, id 2000 its own.
    if(state.getUserId()>999&&state.getUserId()<=1999)
      pro = SettingUtils.getInstance().getCurrProvince();
    holder.areaTv.setText(Constants.provinces[pro]);
    
    // Null or empty text hides the content view.
    if(state.getContent()!=null&&!"".equals(state.getContent())){
      holder.content.setVisibility(View.VISIBLE);
      holder.content.setText(state.getContent());
    }else holder.content.setVisibility(View.GONE);

    // Reset to the play icon on every bind, so a recycled row never keeps a pause icon from
    // another item.
    holder.player.setBackgroundResource(R.drawable.brilarix_main_play_up);
    if (state.getVoiceUrl() != null) {
      holder.voicePlayerLayout.setVisibility(View.VISIBLE);
      holder.voiceLenLayout.setVisibility(View.VISIBLE);
      // The voice length is cast to int before display.
      holder.voiceLen.setText("" + (int)(state.getVoiceLen()));
    } else {
      holder.voicePlayerLayout.setVisibility(View.GONE);
      holder.voiceLenLayout.setVisibility(View.GONE);
    }

    holder.player.setOnClickListener(new View.OnClickListener(){

      @Override
      public void onClick(View v) {
        // The shared player reports whether this row's URL is the one playing; if so the tap stops
        // it, otherwise it starts this URL, driving this row's seek bar, and shows the pause icon.
        if (mPlayer.isPlaying(state.getVoiceUrl())) {
          mPlayer.stop();
          finalHolder.player.setBackgroundResource(R.drawable.brilarix_main_play_up);
        } else {
          mPlayer.play(state.getVoiceUrl(), finalHolder.seekBar); 
          finalHolder.player.setBackgroundResource(R.drawable.brilarix_main_pause_up);
          // When the clip ends, this row's icon and seek bar go back to the start.
          mPlayer.setCompletionListener(new VoicePlayer.VoicePlayerCompletionListener() {
              @Override
              public void onComplete() {
                finalHolder.player.setBackgroundResource(R.drawable.brilarix_main_play_up);
                // SeekBar reset
                finalHolder.seekBar.setProgress(0);
              }
          });          
        }
      }
      
    });

    final String[] picUrls = state.getPicUrls();
    // While scrolling, pictures are treated as absent and both the gallery and GIF area stay
    // hidden until the redraw after scrolling.
    if (picUrls != null && picUrls.length > 0 && !this.mScrolling) {
      // Exactly one URL ending in .gif (any case) is shown as a GIF in a freshly inflated view;
      // any other set, such as two GIFs, goes to the grid gallery.
      if(picUrls.length ==1 && picUrls[0].toLowerCase().endsWith(".gif")){
        holder.galleryLayout.setVisibility(View.GONE);
        holder.gif_Layout.setVisibility(View.VISIBLE);
        // Clearing first stops views from an earlier bind of this recycled row from stacking up.
        holder.gif_Layout.removeAllViews();
        View gifv = LayoutInflater.from(mContext).inflate(R.layout.brilarix_gif, null);
        holder.gifImg = (ImageView)gifv.findViewById(R.id.gif);
        holder.gif_Layout.addView(gifv);
        holder.gifImg.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent intent = new Intent(mContext, GifActivity.class);
            // GifActivity receives the GIF URL as the "url" extra.
            intent.putExtra("url", picUrls[0]);
            mContext.startActivity(intent);
          }
        });
        JApplication.mApp.displayImage(picUrls[0], holder.gifImg);
      }else{
        holder.galleryLayout.setVisibility(View.VISIBLE);
        // Copied into an ArrayList because initGallery hands the list to an Intent as a
        // string-array extra.
        ArrayList<String> photos = new ArrayList<String>();
        for (String url : picUrls) {
          photos.add(url);
        }
        initGallery(convertView, photos, state.getUserId());
        
        holder.gif_Layout.setVisibility(View.GONE);
        holder.gif_Layout.removeAllViews();       
      }
    }else{
      holder.galleryLayout.setVisibility(View.GONE);
      holder.gif_Layout.setVisibility(View.GONE);
      holder.gif_Layout.removeAllViews();
    }
    // The like state picks the thumb icon and background; the count text is white either way.
    if(state.isLiked()){
      holder.thumbIv.setImageResource(R.drawable.brilarix_video_zan_true);
      holder.zanBg.setBackgroundResource(R.drawable.brilarix_video_zan_layout_true);
      holder.likesTv.setTextColor(Color.parseColor("#ffffff"));
    }else{
      holder.thumbIv.setImageResource(R.drawable.brilarix_video_zan_false);
      holder.zanBg.setBackgroundResource(R.drawable.brilarix_video_zan_layout_false);
      holder.likesTv.setTextColor(Color.parseColor("#ffffff"));
    }
    holder.likesTv.setText(state.getLikesNumber()+"");
    // The row's current item: a like reply paints the row only while it still shows that item.
    holder.zanBg.setTag(state);
    holder.zanBg.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Only a not-yet-liked post sends a request; an already-liked one just shows a toast.
        if(!state.isLiked()){
          // Users whose head photo pass level is below 2 are prompted about their photo instead of
          // liking.
          if(SettingUtils.getInstance().getHeadPhotoPass()<2)
            Utils.promptHeadphoto(mContext);
          else{
            // Disabled while the request is pending so further taps send nothing; the success and
            // both failure callbacks re-enable it.
            finalHolder.zanBg.setEnabled(false);
            JApi.sharedAPI().zan(mContext, state.getId(), new JApi.JApiResponse() {
              @Override
              public void onResponseSuccess(String jsonReply) {
                // The item is updated even if the row now shows another post, so the new count and
                // like state appear when the item is bound again.
                state.setLiked(true);
                state.setLikesNumber(state.getLikesNumber()+1);
                if(finalHolder.zanBg.getTag()==state){
                  finalHolder.thumbIv.setImageResource(R.drawable.brilarix_video_zan_true);
                  finalHolder.likesTv.setText(state.getLikesNumber()+"");
                  finalHolder.likesTv.setTextColor(Color.parseColor("#ffffff"));
                  finalHolder.zanBg.setBackgroundResource(R.drawable.brilarix_video_zan_layout_true);
                }
                finalHolder.zanBg.setEnabled(true);
              }
              @Override
              public void onResponseFail(String jsonReply, int ret, String errorMessage) {
                finalHolder.zanBg.setEnabled(true);
              }

              @Override
              public void onRequestFailed(String jsonReply) {
                finalHolder.zanBg.setEnabled(true);                 
              }

              @Override
              public void onHit(String jsonReply) {
              }
            });            
          }
        }else
          Toast.makeText(mContext, "您已经赞过", Toast.LENGTH_SHORT).show();
      }});
    
    // The video lookup runs here, inside getView; getVideoURL sets the thumbnail from its reply.
    if(state.getVideoId()!=null)
      getVideoURL(state.getVideoId(), holder, position, state.getUserId());
    else
      holder.video_Thumb_Layout.setVisibility(View.GONE);
    
    // The thumbnail is 75% of the display width wide and 0.5625 of that tall; a 1080 px display
    // gives 810 by 455 px (455.625 truncated).
    RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)holder.video_Thumb_Img.getLayoutParams();
    param.width = (int) (Utils.getDisplayWidth() * 0.75);
    param.height = (int) (param.width * 0.75 * 0.75);
    holder.video_Thumb_Img.setLayoutParams(param);
    // forceLayout marks the row to be measured again with the new thumbnail size.
    convertView.forceLayout();
    return convertView;
  }
  
  /**
   * A null reply hides the video; a reply with "err" shows a disabled placeholder with no play
   * button. Otherwise info.bimg is the thumbnail and rfiles[1].url is the playback address; a
   * reply without them (rfiles shorter than two) hides the video too.
   */
  private void getVideoURL(String videoID, final ViewHolder holder, int position, long userId) {
    // The reply comes back as the call's return value and is applied at once, within the current
    // getView.
    JSONObject ret = Video.getVideoAddress(mContext, videoID);
    if (ret == null) {
      //视频信息出错
      holder.video_Thumb_Layout.setVisibility(View.GONE);
      return;
    } else if (ret.has("err")) {
      holder.video_Thumb_Img.setImageResource(R.drawable.brilarix_video_checking_bg);
      holder.video_PlayBtn.setVisibility(View.INVISIBLE);
      holder.video_Thumb_Img.setEnabled(false);
      holder.video_Thumb_Layout.setVisibility(View.VISIBLE);
    }else{
      // The play button and tapping are turned back on because a recycled row may come from the
      // "err" case.
      holder.video_PlayBtn.setVisibility(View.VISIBLE);
      holder.video_Thumb_Img.setEnabled(true);
      JSONObject reply = null;
      String thumbImgUrl = null;
      JSONObject rfilesInfo = null;
      try {
        reply = ret.getJSONObject("info");
        thumbImgUrl = reply.getString("bimg");
        JSONArray rfiles = reply.getJSONArray("rfiles");
        rfilesInfo = rfiles.getJSONObject(1);
        final ImageView thumbImg = holder.video_Thumb_Img;
        // The listener reads the URL and user id from the image tag at tap time, so it acts for
        // whichever item last set the tag on this row.
        holder.video_Thumb_Img.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // tag holds "videoUrl,userId"
            String[] param = ((String)(thumbImg.getTag())).split(",");
            String url = param[0];
            String userId = param[1];
            if (url != null) {
              Video.play(mContext.getApplicationContext(), url);
            }
            // Each tap also records a recent visit to the poster, with the id parsed from the tag,
            // whether or not a URL was present.
            JApi.sharedAPI().recentVisit(mContext, Long.parseLong(userId));
          }
        });             
        
        // Builds the "url,userId" tag that the listener above splits.
        holder.video_Thumb_Img.setTag((rfilesInfo.getString("url")) + "," + userId);
        // While scrolling the thumbnail is not loaded.
        if(!this.mScrolling)
          JApplication.mApp.displayImage(thumbImgUrl, holder.video_Thumb_Img);            
      } catch (JSONException e1) {
         // On a parse failure the video is hidden, as for a null reply, so a recycled row does not
         // keep the previous item's thumbnail and tag.
         e1.printStackTrace();
         holder.video_Thumb_Layout.setVisibility(View.GONE);
         return;
      }
      // Reached only when parsing succeeded.
      holder.video_Thumb_Layout.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * @Description: update the data of the list
   * 
   * @param states
   */
  synchronized public void setData(ArrayList<ExUserState> states) {
    // A null list is ignored and the current rows stay; otherwise the contents are replaced and
    // the list redrawn.
    if (states != null) {
      this.mState.clear();
      this.mState.addAll(states);
      this.notifyDataSetChanged();
    }
  }

  /**
   * @Description: init the gallery
   * 
   * @param v
   * @param pictures
   * @param userId
   */
  private void initGallery(View v, final ArrayList<String> pictures, long userId) {
    // These views belong to the recycled row, so the container is cleared below before new views
    // are added.
    final LinearLayout picContainer = (LinearLayout) v
        .findViewById(R.id.photo_linearLayout);
    TextView photoTag = (TextView) v.findViewById(R.id.photo_tag);
    LinearLayout photoTagLayout = (LinearLayout) v
        .findViewById(R.id.photo_tag_layout);
    if (pictures == null || pictures.size() == 0)
      picContainer.setVisibility(View.GONE);
    else {
      // 检查所关注用户数据中是否有图片标记，有的话加上标签，并设置可见。
      if (pictures.size() >= 2) {
        photoTag.setText(new StringBuilder().append(pictures.size())
            .toString());
        photoTagLayout.setVisibility(View.VISIBLE);
      } else
        photoTagLayout.setVisibility(ViewGroup.INVISIBLE);
      picContainer.setVisibility(View.VISIBLE);
    }
    picContainer.removeAllViews();
    final GridView mGridView = new GridView(mContext);
    LinearLayout mLineLayout = new LinearLayout(mContext);
    // Each picture gets a 170 dp slot with 10 px between slots; at 340 px per slot, 3 pictures
    // make the strip 3*340 + 2*10 = 1040 px wide.
    int len = Utils.dipToPixels(mContext, 170);
    ViewGroup.LayoutParams linearParam = new ViewGroup.LayoutParams(
        len * pictures.size() + 10 * (pictures.size() - 1),
        ViewGroup.LayoutParams.MATCH_PARENT);
    ViewGroup.LayoutParams gridParam = new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    mLineLayout.setGravity(Gravity.CENTER_VERTICAL);
    mLineLayout.setLayoutParams(linearParam);
    mGridView.setLayoutParams(gridParam);
    mGridView.setSelector(R.drawable.list_grid_selector_xml);
    picContainer.addView(mLineLayout);
    mLineLayout.addView(mGridView);

    // One column per picture lays all pictures out in a single row.
    mGridView.setNumColumns(pictures.size());
    mGridView.setHorizontalSpacing(10);
    UserPhotoAdapter mAdapter = new UserPhotoAdapter(mContext, pictures,
        R.layout.brilarix_user_photo_item_100x100);
    mGridView.setAdapter(mAdapter);
    mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View v, int position,
          long id) {
        // The user id is read back from the grid's tag, which is set at the end of this method.
        long userId = (Long)mGridView.getTag();
        // A picture tap records a recent visit to the poster, then opens the picture viewer at the
        // tapped position with isMy false.
        JApi.sharedAPI().recentVisit(mContext, userId);
        Intent data = new Intent(mContext, ShowOtherPicturesActivity.class);
        data.putStringArrayListExtra("pictures", pictures);
        data.putExtra("selection", position);
        data.putExtra("isMy", false);
        mContext.startActivity(data);
      }
    });
    mGridView.setTag(userId);
  }

  /**
   * Only leaving the scrolling state redraws, so rows bound while scrolling then load their
   * images; entering it changes nothing already shown.
   */
  public void setScrolling(boolean scrolling){
    this.mScrolling = scrolling;
    if(!this.mScrolling)
      this.notifyDataSetChanged();
  }
}
