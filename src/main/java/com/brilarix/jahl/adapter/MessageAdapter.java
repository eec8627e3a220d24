/*
 * Renders a chat conversation as list rows, one per ChatHistory held in mMsgList, oldest first.
 * getView picks a left or right layout from getIsCome and a text, voice or image layout from
 * getVoiceLen. It shows a timestamp only after a gap, turns bracketed emoticon codes into inline
 * images, and sets the avatar from per-message, per-partner or stored settings. Clicks open
 * profiles, images, GIFs or links, or play voice clips through the ChatActivity's player. The last
 * played position and animation are kept in fields so that a second tap on the same clip toggles
 * it.
 */
package com.brilarix.jahl.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.jahl.Constants;
import com.brilarix.jahl.JApi;
import com.brilarix.jahl.JApplication;
import com.brilarix.jahl.QQFace;
import com.brilarix.jahl.R;
import com.brilarix.jahl.cache.CacheManager;
import com.brilarix.jahl.entity.ChatHistory;
import com.brilarix.jahl.ui.ChatActivity;
import com.brilarix.jahl.ui.GifActivity;
import com.brilarix.jahl.ui.MyInfoActivity;
import com.brilarix.jahl.ui.ShowLivingPicturesActivity;
import com.brilarix.jahl.ui.UserInfoActivity;
import com.brilarix.jahl.utils.DateUtils;
import com.brilarix.jahl.utils.ImageUtils;
import com.brilarix.jahl.utils.SettingUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rows read mMsgList on every getView and click, so any change to the list must be followed by
 * notifyDataSetChanged, as the update methods here do.
 */
public class MessageAdapter extends BaseAdapter {

    // 这个对象是专门用来处理表情和文字混排的对象
    private QQFace mFace;
    // 表情图片的正则表达式
    public static final Pattern EMOTION_URL = Pattern.compile("\\[(\\S+?)\\]");

    /**
     * Kept by reference, so the list passed to setMessageList is the one later prepends and
     * appends modify.
     */
    private List<ChatHistory> mMsgList;
    private LayoutInflater mInflater;
    /**
     * Shared across getView calls and reassigned for each row, so it is only valid until that call
     * returns; the click listeners capture item and mPosition rather than this field.
     */
    private ViewHolder holder;
    private String userHeadUrl;
    /**
     * Partner avatar used for incoming rows whose message carries no URL of its own; set through
     * updateUserHeaderUrl.
     */
    private String mAccepterHeadPhotoUrl;
    private ChatActivity mContext;
    private Intent intent;
    /**
     * Drawable of the voice row most recently found in playVoice; if no animation view is found,
     * the previous value is passed on.
     */
    private AnimationDrawable animationDrawable;
    /**
     * Position of the last clip handed to stopOrRunItem; -1 means nothing played yet, so the first
     * tap always takes the new-clip branch.
     */
    int lastPostion = -1;
    AnimationDrawable lastAnimationDrawable = null;

    public MessageAdapter(ChatActivity context) {
        mContext = context;
        mMsgList = new ArrayList<ChatHistory>();
        mInflater = LayoutInflater.from(context);
        mFace = new QQFace();
    }

    /**
     * A null list is ignored, so the current messages stay shown.
     */
    public void setMessageList(List<ChatHistory> msgList) {
        if (msgList != null) {
            this.mMsgList = msgList;
            notifyDataSetChanged();
        }
    }

    /**
     * Prepends a batch so that older history appears above what is loaded: a batch [a, b] into [c,
     * d] gives [a, b, c, d].
     */
    public void updateMessageList(List<ChatHistory> msgList) {
        if (msgList != null) {
            if (mMsgList == null) {
                this.mMsgList = msgList;
            } else {
                this.mMsgList.addAll(0, msgList);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Appends one message at the bottom, creating the list first if it is null.
     */
    public void updateMsg(ChatHistory msg) {
        if (this.mMsgList == null) {
            this.mMsgList = new ArrayList<>();
        }
        this.mMsgList.add(msg);
        notifyDataSetChanged();
    }

    /**
     * Creates an empty list when none is set, so the count is 0 rather than failing.
     */
    public int getCount() {
        if (mMsgList == null) {
            mMsgList = new ArrayList<>();
        }
        return mMsgList.size();
    }

    /**
     * Returns null only when no list existed; otherwise get throws for a position outside
     * 0..size-1.
     */
    public Object getItem(int position) {
        if (mMsgList == null) {
            mMsgList = new ArrayList<>();
            return null;
        } else {
            return mMsgList.get(position);
        }
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates one of six layouts (incoming or outgoing times text, voice or image), then fills
     * the time header, content, avatar and click handlers for the message at mPosition.
     */
    public View getView(final int mPosition, View convertView, ViewGroup parent) {
        final ChatHistory item = mMsgList.get(mPosition);
        // The sign of voiceLen picks the row type: above 0 is a voice clip of that many seconds,
        // -1 is an image whose message is its URL, and anything else is text.
        int voiceLen = item.getVoiceLen();
        int isComMsg = item.getIsCome(); // 接受到的消息
        item.getMessage();

        // 视图标签键按位置区分
        if (convertView != null && (convertView.getTag(R.drawable.icon + mPosition)) != null) {
            // Reuse is keyed by position: a recycled row is reused only if it holds a holder under
            // the icon id plus this position; otherwise a fresh row is inflated.
            holder = (ViewHolder) convertView.getTag(R.drawable.icon + mPosition);
        } else {
            holder = new ViewHolder();
            // 1 means the message was received and uses the left-hand layouts; any other value
            // uses the right-hand ones.
            if (isComMsg == 1) {
                if (voiceLen > 0) {
                    convertView = mInflater.inflate(R.layout.chatting_item_voice_text_left, null);
                    holder.voiceTime = (TextView) convertView.findViewById(R.id.voice_left_time);
                    holder.voiceImg = (ImageView) convertView.findViewById(R.id.animation_img_left);
                    holder.msg = (TextView) convertView.findViewById(R.id.tv_chat_come_voice_content);
                } else if (voiceLen == -1) {
                    convertView = mInflater.inflate(R.layout.chatting_item_msg_img_left, null);
                    holder.Img = (ImageView) convertView.findViewById(R.id.tv_chat_come_img);
                    holder.gifLogo = (TextView) convertView.findViewById(R.id.gif_logo);
                } else {
                    convertView = mInflater.inflate(R.layout.chatting_item_msg_text_left, null);
                    holder.msg = (TextView) convertView.findViewById(R.id.tv_chat_come_content);
                }
                holder.head = (ImageView) convertView.findViewById(R.id.iv_comehead);
                holder.time = (TextView) convertView.findViewById(R.id.message_time);
                holder.timeleft = (ImageView) convertView.findViewById(R.id.time_left);
                holder.timeright = (ImageView) convertView.findViewById(R.id.time_right);
            } else {
                if (voiceLen > 0) {
                    convertView = mInflater.inflate(R.layout.chatting_item_voice_text_right, null);
                    holder.voiceTime = (TextView) convertView.findViewById(R.id.voice_right_time);
                    holder.voiceImg = (ImageView) convertView.findViewById(R.id.animation_img_right);
                    holder.msg = (TextView) convertView.findViewById(R.id.tv_chat_send_voice_content);
                } else if (voiceLen == -1) {
                    convertView = mInflater.inflate(R.layout.chatting_item_msg_img_right, null);
                    holder.Img = (ImageView) convertView.findViewById(R.id.tv_chat_send_img);
                    holder.gifLogo = (TextView) convertView.findViewById(R.id.gif_logo);
                } else {
                    convertView = mInflater.inflate(R.layout.chatting_item_msg_text_right, null);
                    holder.msg = (TextView) convertView.findViewById(R.id.tv_chat_send_content);
                }
                holder.head = (ImageView) convertView.findViewById(R.id.iv_sendhead);
                holder.time = (TextView) convertView.findViewById(R.id.message_time);
                holder.timeleft = (ImageView) convertView.findViewById(R.id.time_left);
                holder.timeright = (ImageView) convertView.findViewById(R.id.time_right);
            }
            convertView.setTag(Integer.valueOf(R.drawable.icon + mPosition));
        }
        // Parses this row's and the previous row's readable times; the first row keeps
        // latMessageTime at 0 and so always shows its header.
        long msgTime = DateUtils.readableTimeToMills(mMsgList.get(mPosition).getMessageTime());
        long latMessageTime = 0;
        if (mPosition > 0) {
            latMessageTime = DateUtils.readableTimeToMills(mMsgList.get(mPosition - 1).getMessageTime());
        }
        // Shows the header when more than 600000 ms separate a message from the one before it:
        // 10:00 then 10:11 shows it, 10:00 then 10:05 hides it along with both divider images.
        if (latMessageTime == 0 || msgTime - latMessageTime > 10 * 60 * 1000) {
            holder.time.setText(DateUtils.formatDateTime3(msgTime));
            holder.time.setVisibility(View.VISIBLE);
            holder.timeleft.setVisibility(View.VISIBLE);
            holder.timeright.setVisibility(View.VISIBLE);
        } else {
            holder.time.setVisibility(View.GONE);
            holder.timeleft.setVisibility(View.GONE);
            holder.timeright.setVisibility(View.GONE);
        }
        // A 12-second clip is labelled 12" by appending a double quote to the length.
        if (voiceLen > 0) {
            // 语音信息文字长度特殊处理
            holder.voiceTime.setText(new StringBuilder(String.valueOf(voiceLen)).append("\"").toString());
        } else if (voiceLen == -1) {
            // 图片
            if (item.getMessage().toLowerCase().endsWith(".gif")) {
                // The GIF badge depends only on a .gif ending of the URL, in any letter case.
                holder.gifLogo.setVisibility(View.VISIBLE);
            } else {
                holder.gifLogo.setVisibility(View.GONE);
            }
            JApplication.mApp.displayImage(item.getMessage(), holder.Img);
        } else {
            // A null text leaves whatever text the view already held.
            if (item.getMessage() != null) {
                holder.msg.setText(convertNormalStringToSpannableString(item.getMessage()), TextView.BufferType.SPANNABLE);
            }
        }

        if (isComMsg == 1) {
            // Incoming avatar order: the message's own URL, then the partner URL, then a choice by
            // user id; the checking marker shows a placeholder picked by the current user's gender
            // instead of loading anything.
            userHeadUrl = item.getUserHeadUrl();
            if (userHeadUrl != null) {
                if (Constants.HEADPHOTO_CHECKING.equals(userHeadUrl)) {
                    if (JApi.sharedAPI().getMyGender() == 1) {
                        holder.head.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nv);
                    } else {
                        holder.head.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nan);
                    }
                } else {
                    JApplication.mApp.displayImage(userHeadUrl, holder.head);
                }
            } else {
                if (mAccepterHeadPhotoUrl != null) {
                    if (Constants.HEADPHOTO_CHECKING.equals(mAccepterHeadPhotoUrl)) {
                        if (JApi.sharedAPI().getMyGender() == 1) {
                            holder.head.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nv);
                        } else {
                            holder.head.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nan);
                        }
                    } else {
                        JApplication.mApp.displayImage(mAccepterHeadPhotoUrl, holder.head);
                    }
                } else {
                    // Id 999 gets its own fixed image and id 0 gets the app icon; the third test
                    // repeats the 999 check, so it is never reached.
                    if (item.getUserId() == 999) {
                        holder.head.setImageResource(R.drawable.brilarix_reg1_hongniang1);
                    } else if (item.getUserId() == 0) {
                        // 系统消息
                        holder.head.setImageResource(R.drawable.icon);
                    } else if (item.getUserId() == 999 && mAccepterHeadPhotoUrl == null) {
                        // 小助手
                        holder.head.setImageResource(R.drawable.icon);
                    } else {
                        // For any other sender without a URL, the activity is asked to fetch the
                        // avatar again, and a gender placeholder shows meanwhile.
                        mContext.retryDownoadUserHeadPhoto();
                        if (JApi.sharedAPI().getMyGender() == 1) {
                            holder.head.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nv);
                        } else {
                            holder.head.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nan);
                        }
                    }
                }
            }
        } else {
            // Outgoing rows use the stored own header URL, but only once the head photo pass value
            // is above 2; at 2 or below a placeholder is shown.
            userHeadUrl = SettingUtils.getInstance().getMyHeaderUrl();
            if (SettingUtils.getInstance().getHeadPhotoPass() <= 2) {
                if (JApi.sharedAPI().getMyGender() == 1) {
                    holder.head.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nan);
                } else {
                    holder.head.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nv);
                }
            } else {
                JApplication.mApp.displayImage(SettingUtils.getInstance().getMyHeaderUrl(), holder.head);
            }
        }
        // Tapping one's own avatar opens one's own profile; an incoming avatar opens a profile
        // only for user ids above 999, so ids 0 and 999 do nothing.
        holder.head.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ChatHistory ch = mMsgList.get(mPosition);
                if (ch.getIsCome() == 0) {// 自己
                    MyInfoActivity.startMe(mContext);
                } else if (ch.getUserId() > 999) {
                    UserInfoActivity.startMe(mContext, ch.getUserId());
                }
            }
        });
        // Only image rows have Img set; GIFs open in GifActivity, and other images open as a
        // one-item picture list with isMy false.
        if (holder.Img != null)
            holder.Img.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (item.getMessage().toLowerCase().endsWith(".gif")) {
                        Intent intent = new Intent(mContext, GifActivity.class);
                        intent.putExtra("url", item.getMessage());
                        mContext.startActivity(intent);
                    } else {
                        ArrayList<String> photoList = new ArrayList<String>();
                        ChatHistory ch = mMsgList.get(mPosition);
                        // Assigns the adapter's intent field rather than a local, unlike the GIF
                        // branch.
                        intent = new Intent(mContext, ShowLivingPicturesActivity.class);
                        photoList.add(ch.getMessage());
                        intent.putStringArrayListExtra("pictures", photoList);
                        intent.putExtra("isMy", false);
                        mContext.startActivity(intent);
                    }
                }
            });
        // Text taps play voice for clips and, for plain text from user 999 only, offer the links
        // it contains.
        if (holder.msg != null)
            holder.msg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int voiceLen = item.getVoiceLen();
                    if (voiceLen > 0) {
                        playVoice(v, mPosition);
                    } else {
                        if (voiceLen == 0 && item.getUserId() == 999) {
                            parseText(mPosition);
                        }
                    }
                }
            });
        return convertView;
    }


    /**
     * Collects every http or https link in the message at pos and shows them in a dialog; nothing
     * is shown when there is none.
     */
    private void parseText(int pos) {
        final String message = mMsgList.get(pos).getMessage();
        Pattern pattern = Pattern.compile("(http://|https://){1}[\\w\\.\\-/:]+");
        Matcher matcher = pattern.matcher(message);
        final ArrayList<String> https = new ArrayList<String>();
        while (matcher.find()) {
            https.add(matcher.group());
        }
        if(https.size()==0){
            return;
        }
        final String[] items = new String[https.size()];
        https.toArray(items);
        // Choosing a list item opens that link, while the positive button always opens the first
        // link found.
        new AlertDialog.Builder(mContext).setTitle("选择操作").setItems(items, new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Uri uri = Uri.parse(items[which]);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                mContext.startActivity(it);
            }
        }).setNegativeButton("知道了", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setPositiveButton("打开", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Uri uri = Uri.parse(items[0]);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                mContext.startActivity(it);
            }
        }).show();
    }

    /**
     * Fetches the clip through the cache manager, then finds the row's speaker animation and hands
     * both to stopOrRunItem; on failure it shows a toast and reports the URL.
     */
    private void playVoice(final View v, final int pos) {
        final String voiceUrl = mMsgList.get(pos).getMessage();
        JApplication.mApp.getCacheManager().downloadVoice(mContext, voiceUrl, new CacheManager.DownloadListener() {
            @Override
            public void onComplete(byte[] data) {
                // Plays the cached file for the URL rather than the bytes passed in.
                File voiceFile = JApplication.mApp.getCacheManager().getCacheFile(voiceUrl);
                // The clicked text's parent must be a RelativeLayout; the left animation id is
                // tried first, then the right one, since a row holds only one.
                ImageView view = (ImageView) ((RelativeLayout) v.getParent()).findViewById(R.id.animation_img_left);
                if (view == null) {
                    view = (ImageView) ((RelativeLayout) v.getParent()).findViewById(R.id.animation_img_right);
                }
                if (view != null) {
                    animationDrawable = (AnimationDrawable) view.getDrawable();
                }
                stopOrRunItem(pos, voiceFile, animationDrawable);
            }

            @Override
            public void onFailure() {
                Toast.makeText(JApplication.mContext, "播放失败", Toast.LENGTH_SHORT).show();
                MobclickAgent.reportError(JApplication.mContext, "播放失败, url:" + voiceUrl);
            }
        });
    }

    /**
     * Tapping the same position again toggles playback of that clip; tapping a different position
     * loads the new file, stops the previous animation and starts both the player and the new
     * animation.
     */
    public void stopOrRunItem(int clickPosition, File file, final AnimationDrawable anDrawable) {

        if (lastPostion == clickPosition) {

            // On the same clip, the player's isPlaying state decides whether to start over from
            // the file or stop.
            if (!mContext.getMPlayer().isPlaying()) {
                mContext.getMPlayer().setDataSource(file.getAbsolutePath());
                anDrawable.start();
                mContext.getMPlayer().start();
            } else {
                mContext.getMPlayer().stop();
                anDrawable.stop();
            }
        } else {
            mContext.getMPlayer().setDataSource(file.getAbsolutePath());
            // Stopping before starting restarts the animation from its first frame.
            anDrawable.stop();
            if (lastAnimationDrawable != null) {
                lastAnimationDrawable.stop();
            }
            mContext.getMPlayer().start();
            anDrawable.start();
        }
        // Records this clip so that the next tap can tell a toggle from a switch.
        lastPostion = clickPosition;
        lastAnimationDrawable = anDrawable;
        // Replaces the player's completion listener on each call, so only the latest clip's
        // animations are stopped when playback ends.
        mContext.getMPlayer().setCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (lastAnimationDrawable != null) {
                    lastAnimationDrawable.stop();
                }
                anDrawable.stop();
            }
        });
    }
    // =================对于表情和文字混合排版===================

    private CharSequence convertNormalStringToSpannableString(String message) {
        // Builds the text with emoticon images: each bracketed code found in the face map is
        // covered by an image span.
        String hackTxt;
        // A message that is exactly a bracketed code, such as [abc], gets a trailing space, so the
        // span no longer ends at the end of the text.
        if (message.startsWith("[") && message.endsWith("]")) {
            hackTxt = message + " ";
        } else {
            hackTxt = message;
        }
        SpannableString value = SpannableString.valueOf(hackTxt);

        Matcher localMatcher = EMOTION_URL.matcher(value);

        while (localMatcher.find()) {
            String emotion = localMatcher.group(0);

            int start = localMatcher.start();
            int end = localMatcher.end();

            // Only codes under 8 characters including brackets are replaced: [smile] (7) is looked
            // up, while [abcdefgh] (10) stays as text.
            if (end - start >= 8) {
                continue;
            }

            // Codes missing from the face map stay as plain text.
            if (!mFace.getFaceMap().containsKey(emotion)) {
                continue;
            }
            int resId = mFace.getFaceMap().get(emotion);
            // The bitmap comes wrapped in a WeakReference; a null reference skips the span and
            // leaves the code as text.
            WeakReference<Bitmap> bitmap = ImageUtils.readBitMapFromResource(mContext, resId);
            if (bitmap != null) {
                ImageSpan localImageSpan = new ImageSpan(mContext, bitmap.get(), ImageSpan.ALIGN_BASELINE);
                // Exclusive-exclusive spans do not grow when text is typed at either edge.
                value.setSpan(localImageSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return value;

    }

    /**
     * Views of one inflated row; fields that the chosen layout lacks stay null, which is why Img
     * and msg are checked before listeners are set.
     */
    class ViewHolder {

        ImageView voiceImg;
        TextView voiceTime;
        TextView msg;
        TextView time;
        ImageView head;
        ImageView Img;
        TextView gifLogo;
        ImageView timeleft;
        ImageView timeright;
    }

    /**
     * Stores the partner avatar used by incoming rows without their own URL and redraws all rows.
     */
    public void updateUserHeaderUrl(String accepterHeadPhotoUrl) {
        mAccepterHeadPhotoUrl = accepterHeadPhotoUrl;
        notifyDataSetChanged();
    }
}
