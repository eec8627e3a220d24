/*
 * Feeds a grid of video cards from a list of Videos: update takes the list, sorts it by zan count
 * and then by newest time, and asks the grid to redraw. For each row, getView reuses or inflates
 * the item layout, fills the poster's photo, name, badges, age, income and location, and wires the
 * zan area to JApi.zanVideo. It then calls getVideoURL, which resolves the video id through
 * Video.getVideoAddress into a thumbnail and a play URL. A ViewHolder stored as the row's tag
 * caches the child views, and tags on zanBg and playIv carry the row's current video and play URL
 * to the click handlers.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideosGridAdapter extends BaseAdapter {
    private static final String TAG = VideosGridAdapter.class.getSimpleName();
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Starts empty so getCount and getItem work before the first update; update later replaces the
     * reference with the caller's list.
     */
    private ArrayList<Videos> mData = new ArrayList<Videos>();
    /**
     * Grid column width in pixels as given to the constructor; getVideoURL sizes each thumbnail
     * from it.
     */
    private int mWidth;

    public VideosGridAdapter(Context context, int columnWidth) {
        mInflater = LayoutInflater.from(context);
        mWidth = columnWidth;
        Log.d(TAG, "columnWidth=" + columnWidth);
        mContext = context;
    }

    /**
     * The caller's list is kept without copying, so the sort below reorders the caller's own list.
     * A null list becomes an empty one, so getCount returns 0.
     */
    public void update(ArrayList<Videos> data) {
        Log.d(TAG, "update");
        if (data == null) {
            mData = new ArrayList<Videos>();
        } else {
            mData = data;
        }
        sortByZans(mData);

        notifyDataSetChanged();
    }

    /**
     * Sorts in descending order: a higher zan number comes first, and on a tie the larger time
     * comes first. For example, counts 3, 5 and 5, where the fives have times 10 and 20, come out
     * as (5, 20), (5, 10), (3, ...). Lists with fewer than two items are left as they are.
     */
    private void sortByZans(ArrayList<Videos> data) {
        if (data != null && data.size() > 1) {
            Collections.sort(data, new Comparator<Videos>() {
                @Override
                public int compare(Videos lhs, Videos rhs) {
                    // Returning 1 when rhs holds the larger value places rhs first, which is what
                    // makes both keys descending.
                    int order;
                    if (lhs.getZanNumber() == rhs.getZanNumber()) {
                        if (rhs.getTime() > lhs.getTime()) {
                            order = 1;
                        } else if (rhs.getTime() == lhs.getTime()) {
                            order = 0;
                        } else {
                            order = -1;
                        }
                    } else if (rhs.getZanNumber() > lhs.getZanNumber()) {
                        order = 1;
                    } else {
                        order = -1;
                    }

                    return order;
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
        // Ids are positions, so a given video's id changes whenever update re-sorts the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates only when the list offers no recycled view. The holder is stored as the view's
        // tag so that later calls skip the findViewById lookups.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.brilarix_videos_grid_item_layout, null);
            holder = new ViewHolder();
            convertView.setTag(holder);

            holder.headPhotoIv = (ImageView) convertView.findViewById(R.id.head_iv);
            holder.nameTv = (TextView) convertView.findViewById(R.id.name_tv);

            holder.vipIv = (ImageView) convertView.findViewById(R.id.vip);
            holder.weiboIv = (ImageView) convertView.findViewById(R.id.weibo);
            holder.personalIdIv = (ImageView) convertView.findViewById(R.id.personalId);
            holder.mobileIv = (ImageView) convertView.findViewById(R.id.mobile);

            holder.ageTv = (TextView) convertView.findViewById(R.id.age_tv);
            holder.incomeTv = (TextView) convertView.findViewById(R.id.income_tv);
            holder.videoThumbIv = (ImageView) convertView.findViewById(R.id.video_thum_iv);
            holder.playIv = (ImageView) convertView.findViewById(R.id.video_play_iv);

            holder.locationTv = (TextView) convertView.findViewById(R.id.location_tv);

            holder.thumbIv = (ImageView) convertView.findViewById(R.id.thumb_iv);
            holder.zanNumberTv = (TextView) convertView.findViewById(R.id.zan_number);
            holder.zanBg = (View) convertView.findViewById(R.id.zan_bg_layout);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Captured as final so the zan handlers below act on this row's video, even if the row
        // shows another video by the time the reply arrives.
        final Videos video = (Videos) getItem(position);

        String picUrl = video.getHeadPhotoUrl();

        JApplication.mApp.displayImage(picUrl, holder.headPhotoIv);

        holder.nameTv.setText(video.getUsername());
        // 加V
        if (video.isVip()) {
            holder.vipIv.setVisibility(View.VISIBLE);
        } else {
            holder.vipIv.setVisibility(View.GONE);
        }

        // 绑定微博
        if (video.isBoundWeibo()) {
            holder.weiboIv.setVisibility(View.VISIBLE);
        } else {
            holder.weiboIv.setVisibility(View.GONE);
        }
        // 手机验证
        if (video.isMobileVerified()) {
            holder.mobileIv.setVisibility(View.VISIBLE);
        } else {
            holder.mobileIv.setVisibility(View.GONE);
        }
        // 身份证验证
        if (video.isPersonalIdVerified()) {
            holder.personalIdIv.setVisibility(View.VISIBLE);
        } else {
            holder.personalIdIv.setVisibility(View.GONE);
        }
        // The empty-string prefix turns the int into text; setText with a bare int would be read
        // as a resource id.
        holder.ageTv.setText("" + video.getAge());

        // An income of 0 hides the field. Positive values index Constants.incomeRanges directly,
        // so they must stay within that array.
        if (video.getIncome() > 0) {
            holder.incomeTv.setVisibility(View.VISIBLE);
            holder.incomeTv.setText(Constants.incomeRanges[video.getIncome()]);
        } else {
            holder.incomeTv.setVisibility(View.GONE);
        }

        int prov = video.getProvince();
        int city = video.getCity();

        // For user ids 1000 through 1999, the place shown is the current province and city from
        // SettingUtils instead of the video's own.
        if (video.getUserId() > 999 && video.getUserId() <= 1999) {
            prov = SettingUtils.getInstance().getCurrProvince();
            city = SettingUtils.getInstance().getCurrCity();
        }
        // A positive city appends Constants.cities[prov][city] to the province name with no
        // separator, e.g. prov 2 and city 3 give provinces[2] followed by cities[2][3]. A city of
        // 0 or less shows the province alone.
        if (city > 0) {
            holder.locationTv.setText(new StringBuilder(String.valueOf(Constants.provinces[prov])).append(Constants.cities[prov][city]).toString());
        } else {
            holder.locationTv.setText(Constants.provinces[prov]);
        }

        // Liked rows get the "true" drawables and a pink count; other rows get the "false"
        // drawables and a grey count.
        if (video.isZan()) {
            holder.thumbIv.setImageResource(R.drawable.brilarix_video_zan_true);
            holder.zanBg.setBackgroundResource(R.drawable.brilarix_video_zan_layout_true);
            holder.zanNumberTv.setTextColor(Color.rgb(231, 82, 128));
        } else {
            holder.thumbIv.setImageResource(R.drawable.brilarix_video_zan_false);
            holder.zanBg.setBackgroundResource(R.drawable.brilarix_video_zan_layout_false);
            holder.zanNumberTv.setTextColor(Color.rgb(156, 156, 156));
        }
        holder.zanNumberTv.setText(new StringBuilder(video.getZanNumber() + "").toString());
        // The row's current video: a like reply paints the row only while it still shows that video.
        holder.zanBg.setTag(video);

        // Final copy so the anonymous listener and callbacks can reach the holder.
        final ViewHolder viewHolder = holder;
        holder.zanBg.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Zanning requires a head photo pass value of at least 2; below that the user is
                // prompted instead.
                if (SettingUtils.getInstance().getHeadPhotoPass() < 2) {
                    Utils.promptHeadphoto(mContext);
                } else {

                    if (!video.isZan()) {
                        if (SettingUtils.getInstance().getHeadPhotoPass() < 2) {
                            Utils.promptHeadphoto(mContext);
                        } else {
                            // Disabled until a reply arrives, so repeated taps send no second
                            // request. onResponseSuccess, onRequestFailed and onResponseFail each
                            // re-enable it; onHit does nothing.
                            viewHolder.zanBg.setEnabled(false);
                            JApi.sharedAPI().zanVideo(mContext, video.getFrom(), video.getSourceContentId(),
                                    new JApiResponse() {

                                        @Override
                                        public void onResponseSuccess(String jsonReply) {

                                            // The Videos object is updated even if the row was
                                            // recycled, so the new count appears when that video
                                            // is next bound.
                                            video.setZan(true);
                                            video.setZanNumber(video.getZanNumber() + 1);
                                            if (viewHolder.zanBg.getTag() == video) {
                                                viewHolder.thumbIv.setImageResource(R.drawable.brilarix_video_zan_true);
                                                viewHolder.zanNumberTv.setText(video.getZanNumber() + "");
                                                viewHolder.zanNumberTv.setTextColor(Color.rgb(231, 82, 128));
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
                        // A video already zanned only gets a short toast, and no request is sent.
                        Toast.makeText(mContext, "您已经赞过", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // A null video id shows the checking placeholder, so a recycled row keeps no earlier video.
        if (video.getVideoId() != null) {
            getVideoURL(video.getVideoId(), holder, position);
        } else {
            showChecking(holder);
        }

        // Marks the row for a fresh layout pass, since the thumbnail size may have changed in
        // getVideoURL.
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
     * Looks the id up synchronously through Video.getVideoAddress. A null result leaves the row's
     * thumbnail untouched. A result with "err" shows the checking placeholder. Otherwise the
     * thumbnail comes from info.bimg and the play URL from the url field of info.rfiles[1].
     */
    private void getVideoURL(String videoID, final ViewHolder holder, int position) {

        JSONObject result = Video.getVideoAddress(mContext, videoID);
        if (result != null) {
            if (result.has("err")) {
                showChecking(holder);
            } else {
                holder.playIv.setVisibility(View.VISIBLE);
                holder.videoThumbIv.setEnabled(true);

                try {
                    JSONObject info = result.getJSONObject("info");
                    String thumbImgUrl = info.getString("bimg");
                    JSONArray rfiles = info.getJSONArray("rfiles");
                    // Plays the second rfiles entry. With fewer than two entries a JSONException
                    // is caught, and the row shows the checking placeholder as for "err".
                    JSONObject rfile = rfiles.getJSONObject(1);

                    // The play URL is kept in playIv's tag and read at click time, so a recycled
                    // row's listener plays the URL bound most recently.
                    final ImageView playIv = holder.playIv;
                    holder.videoThumbIv.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            String uri = (String) playIv.getTag();
                            if (uri != null) {
                                Video.play(mContext, uri);
                            }
                        }
                    });
                    holder.playIv.setTag(rfile.getString("url"));
                    JApplication.mApp.displayImage(thumbImgUrl, holder.videoThumbIv);
                } catch (JSONException e) {
                    e.printStackTrace();
                    showChecking(holder);
                }
            }
            // Runs for any non-null result and sizes the thumbnail to the column width less 10 at
            // a 4:3 ratio. For example, a width of 250 gives 240 by 180.
            holder.videoThumbIv.setVisibility(View.VISIBLE);
            holder.videoThumbIv.getLayoutParams().width = mWidth - 10;
            holder.videoThumbIv.getLayoutParams().height = (mWidth - 10) * 3 / 4;
            holder.videoThumbIv.requestLayout();
        }
    }

    /**
     * Caches one row's child views; one instance is kept per inflated row, as that row's tag.
     */
    private class ViewHolder {

        public ImageView headPhotoIv;
        public TextView nameTv;

        public ImageView vipIv;
        public ImageView weiboIv;
        public ImageView personalIdIv;
        public ImageView mobileIv;

        public TextView ageTv;
        public TextView incomeTv;
        public ImageView videoThumbIv;
        public ImageView playIv;
        public TextView locationTv;

        public ImageView thumbIv;
        public TextView zanNumberTv;
        private View zanBg;
    }
}
