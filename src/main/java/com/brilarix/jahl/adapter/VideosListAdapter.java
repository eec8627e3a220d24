/*
 * Feeds a scrolling list of video cards: update takes the list, sorts it newest first and redraws.
 * For each row, getView fills the photo, name, age with height, province, and degree with income,
 * and wires the zan area to JApi.zanVideo. It then shows the video through getVideoURL.
 * getVideoURL resolves the id with Video.getVideoAddress and writes the result back into the video
 * as a "thumbUrl,videoUrl" id, so later binds reuse it. setScrolling gates the head photo and
 * video loading: while it is set, rows are bound without them, and clearing it redraws so the
 * skipped rows are filled.
 */
package com.brilarix.jahl.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.jahl.Constants;
import com.brilarix.jahl.JApi;
import com.brilarix.jahl.JApi.JApiResponse;
import com.brilarix.jahl.JApplication;
import com.brilarix.jahl.R;
import com.brilarix.jahl.msg.Videos;
import com.brilarix.jahl.utils.SettingUtils;
import com.brilarix.jahl.utils.Utils;
import com.wole56.sdk.Video;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class VideosListAdapter extends BaseAdapter {
    private static final String TAG = VideosListAdapter.class.getSimpleName();
    private LayoutInflater mInflater;
    private Context mContext;
    private ArrayList<Videos> mData = new ArrayList<Videos>();
    /**
     * While true, getView skips head photo loading and video lookups.
     */
    private boolean mScrolling = false;

    public VideosListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }

    /**
     * Keeps the caller's list without copying and sorts it in place; a null list becomes an empty
     * one.
     */
    public void update(ArrayList<Videos> data) {
        Log.d(TAG, "update");
        if (data == null) {
            mData = new ArrayList<Videos>();
        } else {
            mData = data;
        }

        sortByZanTime(mData);

        notifyDataSetChanged();
    }

    /**
     * Orders by time alone, newest first; the zan count plays no part here.
     */
    private void sortByZanTime(ArrayList<Videos> data) {
        if (data != null && data.size() > 1) {
            Collections.sort(data, new Comparator<Videos>() {
                @Override
                public int compare(Videos lhs, Videos rhs) {
                    // For example, times 10, 30 and 20 sort to 30, 20, 10. Equal times return 0,
                    // so those items keep their relative order, since Collections.sort is stable.
                    return (rhs.getTime() == lhs.getTime() ? 0 : (rhs.getTime() > lhs.getTime() ? 1 : -1));
                }

            });
        }
    }

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever update re-sorts the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.brilarix_videos_list_item_layout, null);
            holder = new ViewHolder();
            convertView.setTag(holder);

            holder.headPhotoIv = (ImageView) convertView.findViewById(R.id.head_iv);
            holder.nameTv = (TextView) convertView.findViewById(R.id.name_tv);
            holder.ageTv = (TextView) convertView.findViewById(R.id.age_height_tv);
            holder.incomeTv = (TextView) convertView.findViewById(R.id.income_tv);
            holder.locationTv = (TextView) convertView.findViewById(R.id.location_tv);

            holder.videoThumbIv = (ImageView) convertView.findViewById(R.id.video_thum_iv);
            holder.playIv = (ImageView) convertView.findViewById(R.id.video_play_iv);

            holder.thumbIv = (ImageView) convertView.findViewById(R.id.thumb_iv);
            holder.zanNumberTv = (TextView) convertView.findViewById(R.id.zan_number);
            holder.zanBg = (View) convertView.findViewById(R.id.zan_bg_layout);

            holder.videoLayout = (RelativeLayout) convertView.findViewById(R.id.video_layout);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Videos vedio = (Videos) getItem(position);

        // While scrolling, a recycled row keeps its earlier head photo until the redraw that
        // setScrolling(false) triggers.
        if (!mScrolling) {
            String picUrl = vedio.getHeadPhotoUrl();
            JApplication.mApp.displayImage(picUrl, holder.headPhotoIv);
        }

        holder.nameTv.setText(vedio.getUsername());
        // Joins the age, a fixed suffix, the height cast to int, and "cm"; the cast drops any
        // fraction, e.g. 170.8 shows as 170.
        holder.ageTv.setText(new StringBuilder(vedio.getAge() + "岁 ").append((int) (vedio.getHeight())).append("cm").toString());

        int prov = vedio.getProvince();
        // For user ids 1000 through 1999, the province comes from the current settings; no city is
        // shown in this layout.
        if (vedio.getUserId() > 999 && vedio.getUserId() <= 1999) {
            prov = SettingUtils.getInstance().getCurrProvince();
        }
        holder.locationTv.setText(Constants.provinces[prov]);

        // Degree and income are joined with a space only when both are present. A value of 0 for
        // either leaves it out, and both 0 leaves the text empty.
        StringBuffer sbuf = new StringBuffer();
        if (vedio.getDegree() > 0) {
            sbuf.append(Constants.degrees[vedio.getDegree()]);
        }
        if (vedio.getIncome() > 0) {
            if (sbuf.length() > 0) {
                sbuf.append(" ");
            }
            sbuf.append(Constants.incomeRanges[vedio.getIncome()]);
        }
        holder.incomeTv.setText(sbuf.toString());

        // Both states use white text; only the backgrounds differ.
        if (vedio.isZan()) {
            holder.thumbIv.setBackgroundResource(R.drawable.brilarix_video_zan_true);
            holder.zanBg.setBackgroundResource(R.drawable.brilarix_video_zan_layout_true);
            holder.zanNumberTv.setTextColor(Color.parseColor("#ffffff"));
        } else {
            holder.thumbIv.setBackgroundResource(R.drawable.brilarix_video_zan_false);
            holder.zanBg.setBackgroundResource(R.drawable.brilarix_video_zan_layout_false);
            holder.zanNumberTv.setTextColor(Color.parseColor("#ffffff"));

        }
        holder.zanNumberTv.setText(new StringBuilder(vedio.getZanNumber() + "").toString());
        // The row's current video: a like reply paints the row only while it still shows that video.
        holder.zanBg.setTag(vedio);

        final ViewHolder viewHolder = holder;
        holder.zanBg.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Zanning requires a head photo pass value of at least 2; below that the user is
                // prompted instead.
                if (SettingUtils.getInstance().getHeadPhotoPass() < 2) {
                    Utils.promptHeadphoto(mContext);
                } else {

                    if (!vedio.isZan()) {
                        if (SettingUtils.getInstance().getHeadPhotoPass() < 2) {
                            Utils.promptHeadphoto(mContext);
                        } else {
                            // Disabled until a reply arrives. onResponseSuccess, onRequestFailed
                            // and onResponseFail each re-enable it; onHit does nothing.
                            viewHolder.zanBg.setEnabled(false);
                            JApi.sharedAPI().zanVideo(mContext, vedio.getFrom(), vedio.getSourceContentId(),
                                    new JApiResponse() {

                                        @Override
                                        public void onResponseSuccess(String jsonReply) {

                                            // The Videos object is updated whether or not the row
                                            // still shows it, so the new count appears on the next
                                            // bind.
                                            vedio.setZan(true);
                                            vedio.setZanNumber(vedio.getZanNumber() + 1);
                                            if (viewHolder.zanBg.getTag() == vedio) {
                                                viewHolder.thumbIv.setBackgroundResource(R.drawable.brilarix_video_zan_true);
                                                viewHolder.zanNumberTv.setText(vedio.getZanNumber() + "");
                                                viewHolder.zanNumberTv.setTextColor(Color.parseColor("#ffffff"));
                                                viewHolder.zanBg.setBackgroundResource(R.drawable.brilarix_video_zan_layout_true);
                                            }
                                            viewHolder.zanBg.setEnabled(true);
                                        }

                                        @Override
                                        public void onRequestFailed(String jsonReply) {

                                            viewHolder.zanBg.setEnabled(true);
                                        }

                                        @Override
                                        public void onResponseFail(String jsonReply, int ret, String errorMessage) {

                                            viewHolder.zanBg.setEnabled(true);
                                        }

                                        @Override
                                        public void onHit(String jsonReply) {

                                        }
                                    });
                        }
                    } else {
                        Toast.makeText(mContext, "您已经赞过", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        if (!mScrolling) {//当页面滚动时不加载
            if (vedio.getVideoId() != null) {
                getVideoURL(vedio, holder, position, vedio.getUserId());
            } else {
                // no video: the checking placeholder, so a recycled row keeps no earlier video
                showChecking(holder);
            }
        }
        // Thumbnail size does not depend on scrolling. The width is 75% of the display width and
        // the height is 0.5625 of that width. For example, a display width of 1080 gives 810 by
        // 455, since 455.625 is truncated.
        android.widget.RelativeLayout.LayoutParams param = (android.widget.RelativeLayout.LayoutParams) holder.videoThumbIv.getLayoutParams();
        param.width = (int) (Utils.getDisplayWidth() * 0.75);
        param.height = (int) (param.width * 0.75 * 0.75);

        holder.videoThumbIv.setLayoutParams(param);

        convertView.forceLayout();
        return convertView;
    }

    /** The checking placeholder: no play icon, and the thumbnail takes no tap. */
    private void showChecking(ViewHolder holder) {
        holder.videoThumbIv.setImageResource(R.drawable.brilarix_video_checking_bg);
        holder.playIv.setVisibility(View.INVISIBLE);
        holder.videoThumbIv.setEnabled(false);
    }

    /**
     * An id starting with "http:" is a cached "thumb,video" pair, which is split without a network
     * lookup. Any other id is resolved through Video.getVideoAddress, and the pair is written back
     * into the video's id. The row gets the play state only when both URLs are known; otherwise it
     * shows the checking placeholder.
     */
    private void getVideoURL(final Videos video, final ViewHolder holder, int position, final long userId) {
        String videoID = video.getVideoId();
        String thumbImgUrl = null;

        String videoUrl = null;
        if (videoID.startsWith("http:")) {
            // cached form: "thumbUrl,videoUrl"
            String[] urls = videoID.split(",");
            thumbImgUrl = urls[0];
            // Only a split into exactly two parts yields a video URL; any other count leaves
            // videoUrl null, so the row shows the placeholder.
            if (urls.length == 2) {
                videoUrl = urls[1];
            }

        } else {
            JSONObject result = Video.getVideoAddress(mContext, videoID);
            if (result != null && !result.has("err")) {
                try {
                    JSONObject info = result.getJSONObject("info");
                    thumbImgUrl = info.getString("bimg");
                    videoUrl = info.getJSONArray("rfiles").getJSONObject(1).getString("url");
                    // Caching the pair means the next bind of this video takes the "http:" branch
                    // above; a JSON error skips the caching, so the lookup is tried again next
                    // time.
                    video.setVideoId(new StringBuilder(thumbImgUrl).append(",").append(videoUrl).toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (thumbImgUrl != null && videoUrl != null) {

            holder.playIv.setVisibility(View.VISIBLE);
            holder.videoThumbIv.setEnabled(true);
            holder.videoThumbIv.setVisibility(View.VISIBLE);
            final ImageView playIv = holder.playIv;
            holder.videoThumbIv.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The tag holds "videoUrl,userId". After starting playback, the poster's id is
                    // parsed back to a long and passed to recentVisit.
                    String[] tag = ((String) playIv.getTag()).split(",");
                    String videoUrl = tag[0];
                    String userId = tag[1];
                    if (videoUrl != null) {
                        Video.play(mContext, videoUrl);
                        JApi.sharedAPI().recentVisit(mContext, Long.parseLong(userId));
                    }
                }
            });
            // Stored after the listener is set; this order does not matter, because the listener
            // reads the tag only when tapped.
            holder.playIv.setTag(new StringBuilder(videoUrl).append(",").append(userId).toString());
            JApplication.mApp.displayImage(thumbImgUrl, holder.videoThumbIv);

        } else {
            showChecking(holder);
        }
    }

    private class ViewHolder {

        public ImageView headPhotoIv;
        public TextView nameTv;
        public TextView ageTv;
        public TextView incomeTv;
        public TextView locationTv;

        public ImageView videoThumbIv;
        public ImageView playIv;

        public ImageView thumbIv;
        public TextView zanNumberTv;
        private View zanBg;
        RelativeLayout videoLayout;
    }

    /**
     * Call with true when the list starts moving and false when it stops. Only the false call
     * redraws, so rows bound during scrolling get their photos and videos.
     */
    public void setScrolling(boolean scrolling) {
        mScrolling = scrolling;
        if (!mScrolling) {
            notifyDataSetChanged();
        }
    }
}
