/*
 * Backs a forum list view with SubjectObj rows, reusing row views through ViewHolder. setData
 * loads the list, and getView binds each row's avatar, name, content, attachment icon, gender,
 * reply count, time, location and delete link. A delete goes through a confirm dialog and then
 * JApi.deleteSubject, and on success hands the position to the OnListItemChanged callback, which
 * has to update the data itself. setScrolling lets the owner pause remote avatar loading while the
 * list scrolls and rebind once it stops.
 */
package com.brilarix.jahl.adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilarix.jahl.Constants;
import com.brilarix.jahl.JApi;
import com.brilarix.jahl.JApplication;
import com.brilarix.jahl.R;
import com.brilarix.jahl.msg.SubjectObj;
import com.brilarix.jahl.ui.MyInfoActivity;
import com.brilarix.jahl.ui.UserInfoActivity;
import com.brilarix.jahl.utils.DateUtils;
import com.brilarix.jahl.utils.SettingUtils;

import java.util.ArrayList;

public class SubjectsAdapter extends BaseAdapter {
    private static final String TAG = SubjectsAdapter.class.getSimpleName();
    
    private Context mContext;

    private ArrayList<SubjectObj> mSubjects = new ArrayList<SubjectObj>();

    private LayoutInflater mInflater;
    
    /**
     * Receives the position of a deleted row; when null, every bind clears the delete link text,
     * so no row offers deletion.
     */
    private OnListItemChanged mItemRemoved;
    
    /**
     * True while the list scrolls; getView then skips loading remote avatars, so a recycled row
     * keeps whichever image it last had.
     */
    private boolean mScrolling = false;
    
    public SubjectsAdapter(Context context, OnListItemChanged onItemRemoved) {
        mContext = context;
        mItemRemoved = onItemRemoved;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mSubjects == null ? 0 : mSubjects.size();
    }

    @Override
    public Object getItem(int position) {
        return mSubjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they do not stay with a subject across setData calls.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A new row is inflated, its child views are cached in a ViewHolder and the delete
        // listener is attached once; recycled rows reuse all of this, so nothing set in this
        // branch may depend on position.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.brilarix_forum_listview, null);
            holder = new ViewHolder();
            holder.headPhotoIv = (ImageView) convertView.findViewById(R.id.forum_header);
            holder.genderIv = (ImageView) convertView.findViewById(R.id.gender_iv);
            holder.titleTv = (TextView) convertView.findViewById(R.id.forum_title);
            holder.zanTv = (TextView) convertView.findViewById(R.id.zan);
            holder.timeTv = (TextView) convertView.findViewById(R.id.forum_time);
            holder.frumIv = (ImageView) convertView.findViewById(R.id.frum_img);
            holder.deleteTv = (TextView) convertView.findViewById(R.id.delete);
            holder.deleteTv.setText(Html.fromHtml("<u>" + "刪除" + "</u>"));
            holder.deleteTv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The position comes from the tag written on each bind below rather than from
                    // the captured position, so a recycled row deletes the subject it currently
                    // shows.
                    final int pos = (Integer) v.getTag();
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setIcon(R.drawable.icon_small);
                    builder.setTitle("提示");
                    builder.setMessage("删除此贴吗？");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            delete(pos);
                        }
                    });
                    builder.setNegativeButton("取消", null);
                    builder.create().show();
                }

                // Shows a progress dialog and asks the server to delete the subject at pos; each
                // outcome dismisses the dialog, but only success reports pos to mItemRemoved, and
                // mSubjects itself is not changed here.
                private void delete(final int pos) {
                    final ProgressDialog dialog = ProgressDialog.show(mContext, null, "正在删除");
                    JApi.sharedAPI().deleteSubject(mContext, mSubjects.get(pos).getSubjectId(), new JApi.JApiResponse() {

                        @Override
                        public void onHit(String jsonReply) {
                        }

                        @Override
                        public void onResponseSuccess(String jsonReply) {
                            dialog.dismiss();
                            if(mItemRemoved != null){
                                mItemRemoved.removed(pos);
                            }
                        }

                        @Override
                        public void onResponseFail(String jsonReply, int ret, String errorMessage) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onRequestFailed(String jsonReply) {
                            dialog.dismiss();
                        }
                    });
                }
            });
            holder.nameTv = (TextView) convertView.findViewById(R.id.name_tv);
            holder.locationTv = (TextView) convertView.findViewById(R.id.location_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        final SubjectObj sp = mSubjects.get(position);
        holder.nameTv.setText(sp.getName());
        // publisher 998 is the forum manager
        if(sp.getPublisherId() == 998L){
            holder.headPhotoIv.setImageResource(R.drawable.forum_manager_head_photo);
        }else if(sp.getPublisherHeadPhotoUrl() == null || Constants.HEADPHOTO_CHECKING.equals(sp.getPublisherHeadPhotoUrl())){
            if(sp.getGender() == 0){
                holder.headPhotoIv.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nv);
            }else{
                holder.headPhotoIv.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nan);
            }
        }else{
            // Skipped while scrolling; setScrolling(false) rebinds the visible rows, so these
            // loads happen then.
            if(!mScrolling){
                JApplication.mApp.displayImage(sp.getPublisherHeadPhotoUrl(), holder.headPhotoIv);
            }
        }
        holder.headPhotoIv.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                // Tapping your own avatar opens your own profile screen; anyone else's opens their
                // profile by publisher id.
                if(sp.getPublisherId() == SettingUtils.getInstance().getMyUserId()){
                    MyInfoActivity.startMe(mContext);
                }else{
                    UserInfoActivity.startMe(mContext, sp.getPublisherId());
                }
            }
        });
        
        holder.titleTv.setText(sp.getContent());
        
        // At most one icon is shown, picked image first, then video, then voice: a post with both
        // an image and a voice URL shows the image icon. INVISIBLE rather than GONE keeps the
        // space the icon takes.
        if((sp.getImageUrl() == null) && (sp.getVideoId() == null) && (sp.getVoiceUrl() == null)){
            holder.frumIv.setVisibility(View.INVISIBLE);
        }else{
            if (sp.getImageUrl() != null) {
                holder.frumIv.setBackgroundResource(R.drawable.brilarix_lt_icon1_bg);
            } else if (sp.getVideoId() != null) {
                holder.frumIv.setBackgroundResource(R.drawable.brilarix_lt_icon2_bg);
            } else if (sp.getVoiceUrl() != null) {
                holder.frumIv.setBackgroundResource(R.drawable.brilarix_lt_icon3_bg);
            }
            holder.frumIv.setVisibility(View.VISIBLE);
        }
        
        if(sp.getGender() == 0){
            holder.genderIv.setImageResource(R.drawable.forum_gender_female);
        }else{
            holder.genderIv.setImageResource(R.drawable.forum_gender_male);
        }
        // The reply count is cast to int before being shown as text.
        holder.zanTv.setText(""+(int) sp.getReplyNumber());
        // The stored readable time string is parsed to milliseconds and then reformatted for
        // display.
        holder.timeTv.setText(DateUtils.formatDateTime(DateUtils.readableTimeToMills(sp.getTime())));
        // The delete link shows only on the signed-in user's own posts and only if a removal
        // callback was given; the tag holds the position the click handler reads.
        if(JApi.sharedAPI().getUserId() == sp.getPublisherId() && mItemRemoved != null){
            holder.deleteTv.setText("删除");
            holder.deleteTv.setTag(position);
        }else{
            holder.deleteTv.setText("");
        }
        // getCurrProvince must be a valid index into Constants.provinces, or this throws
        // ArrayIndexOutOfBoundsException.
        holder.locationTv.setText(Constants.provinces[sp.getCurrProvince()]);
        return convertView;
    }

    /**
     * Null leaves the current rows in place. The given SubjectObj instances are modified in place,
     * then their references are copied into mSubjects, so later changes to the caller's list
     * itself are not seen.
     */
    public synchronized void setData(ArrayList<SubjectObj> subjects) {
        if (subjects == null) {
            return;
        }
        
        // publishers in this id range take the local province and city
        for(SubjectObj sp : subjects){
            // The bounds are 1000 to 1999 inclusive: ids 1000 and 1999 are rewritten, while 999
            // and 2000 keep their own location.
            if((sp.getPublisherId() > 999L) && (sp.getPublisherId() <= 1999L)){
                sp.setCurrProvince(SettingUtils.getInstance().getCurrProvince());
                sp.setCurrCity(SettingUtils.getInstance().getCurrCity());
            }
        }

        mSubjects.clear();
        mSubjects.addAll(subjects);
        notifyDataSetChanged();
    }

    /**
     * Holds a row's child views so that recycled rows skip findViewById.
     */
    class ViewHolder {
        ImageView headPhotoIv; // 头像
        TextView titleTv; // 主题
        TextView zanTv; // 赞
        TextView timeTv; // 回复时间
        ImageView frumIv; // 附件图标
        ImageView genderIv; //性别
        TextView deleteTv;
        TextView nameTv;
        TextView locationTv;
    }
    
    /**
     * Only a change to false triggers a rebind, which loads the avatars skipped during scrolling.
     */
    public void setScrolling(boolean b){
        mScrolling = b;
        if(!mScrolling){
            notifyDataSetChanged();
        }
    }
}
