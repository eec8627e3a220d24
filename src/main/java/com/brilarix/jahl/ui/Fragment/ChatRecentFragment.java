/*
 * Shows the recent chat sessions with two fixed entries kept at the top: the greeting session
 * (member id 0) and the session with member id 999. updateSessions reads the session ids from
 * ChatHistoryDbManager on the calling thread. QuerySessionsAsyncTask then loads each session on a
 * worker thread. Its onPostExecute refills mFilterSessions, sorts it with pinned sessions first
 * and newest first, and puts the two fixed sessions at positions 0 and 1. Long-pressing any other
 * row opens a dialog that pins, unpins or deletes that session. onPause sets a flag that makes a
 * running load stop early.
 */
package com.brilarix.jahl.ui.Fragment;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.jahl.JApplication;
import com.brilarix.jahl.R;
import com.brilarix.jahl.adapter.ChatRencentAdapter;
import com.brilarix.jahl.db.ChatHistoryDbManager;
import com.brilarix.jahl.entity.ChatSession;
import com.brilarix.jahl.ui.ChatActivity;
import com.brilarix.jahl.ui.HomeActivity;
import com.brilarix.jahl.ui.UserListActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class ChatRecentFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    protected static final String TAG = ChatRecentFragment.class.getSimpleName();
    private View view;
    private HomeActivity activity;
    private ListView mChatRencentListView;

    private ChatRencentAdapter mAdapter;
    /**
     * List the adapter shows. The ListView has no header views, so a ListView position is an index
     * straight into this list. After addHongniangAndPublicAccount, index 0 holds the id-999
     * session and index 1 holds mHiMe.
     */
    private ArrayList<ChatSession> mFilterSessions = new ArrayList<ChatSession>();
    /**
     * Snapshot of session ids, taken on the main thread in updateSessions and then iterated by the
     * worker thread in doInBackground.
     */
    private ArrayList<Long> mSessionIds = new ArrayList<Long>();

    /**
     * Set by onPause and cleared by onPreExecute. The worker checks it before each id, so a load
     * started before a pause ends early, and onPostExecute still shows the sessions found up to
     * that point.
     */
    private boolean mForceStopFlag = false;

    /**
     * These two placeholder instances are reused on every refresh, and the worker thread writes
     * the unread count and time of mHiMe.
     */
    private ChatSession mXiaoAi = new ChatSession();
    private ChatSession mHiMe = new ChatSession();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (HomeActivity) getActivity();

        initViews();

        initHongniang();

        // onResume also calls updateSessions, so the callback on a successful pull adds a second
        // refresh that picks up the pulled messages.
        JApplication.mApp.checkPushInfoForCurrUser();
        JApplication.mApp.pullMessage(new JApplication.SyncMessageCallback() {
            @Override
            public void onSuccess() {
                updateSessions();
            }
        });
    }

    public void updateSessions() {
        // The id list is read synchronously, before the task starts, so the task iterates the ids
        // as they were at this call.
        mSessionIds = ChatHistoryDbManager.getInstance(activity).findSessionIds();
        // 异步查询数据库，更新显示
        (new QuerySessionsAsyncTask()).execute();
        // 检查未读消息
        activity.checkUnreadMessage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.brilarix_fragment_chat_viewpager1, container, false);
        mChatRencentListView = (ListView) view.findViewById(R.id.chat_listView);

        mChatRencentListView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // 从其他页面返回时，更新会话列表
        updateSessions();
    }

    @Override
    public void onPause() {
        super.onPause();
        mForceStopFlag = true;
    }

    /**
     * 接收到新的消息
     *
     * @param senderId
     * @param senderName
     * @param voiceLength
     * @param message
     */
    public void messageIncoming(long senderId, String senderName, int voiceLength, String message) {
        updateSessions();
    }

    /**
     * 初始化View
     */
    private void initViews() {
        mAdapter = new ChatRencentAdapter(activity);
        // setScrolling(true) is passed only during a fling. Both idle and finger-drag clear it.
        mChatRencentListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        mAdapter.setScrolling(false);
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        mAdapter.setScrolling(false);
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        mAdapter.setScrolling(true);
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        mChatRencentListView.setAdapter(mAdapter);
        mChatRencentListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int i, long l) {
                // Positions 0 and 1 are always the two fixed sessions, so no dialog is offered for
                // them. Returning true consumes the long press even for those rows, so no click
                // follows it.
                if (i != 0 && i != 1) {
                    showItemDialog(i);
                }
                return true;
            }
        });
    }

    /*
    * 长按对象时候显示Dialog
    *
    * */
    private void showItemDialog(final int position) {
        DisplayMetrics dm = new DisplayMetrics();// 获取屏幕分辨率
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        View mView = LayoutInflater.from(activity).inflate(R.layout.brilarix_fragment_chat_dialog, null);
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        // The dialog is shown first and its window content is replaced afterwards, because
        // AlertDialog installs its own layout when it is first shown.
        dialog.show();
        final Window window = dialog.getWindow();
        window.setContentView(mView);
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.DialogStyle);
        TextView userName = (TextView) window.findViewById(R.id.dialog_uername);
        RelativeLayout topTop = (RelativeLayout) window.findViewById(R.id.set_Top);
        TextView setTopTv = (TextView) window.findViewById(R.id.set_top_tv);
        // The list may be reloaded and re-sorted while the dialog is open, so the buttons act on
        // this session, not on the position.
        final ChatSession session = mFilterSessions.get(position);
        // getIsTop() == 1 marks a pinned session, and the button label and its action both follow
        // that value.
        if (session.getIsTop() == 1) {
            setTopTv.setText("取消置顶");
        } else {
            setTopTv.setText("置顶聊天");
        }

        RelativeLayout delete_Session = (RelativeLayout) window.findViewById(R.id.delete_session);
        userName.setText(session.getMemberName());

        delete_Session.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The session is looked up again by member id in the current list. If a reload has
                // dropped it, nothing is deleted and the dialog simply closes.
                for (int i = 0; i < mFilterSessions.size(); i++) {
                    if (mFilterSessions.get(i).getMemberId() == session.getMemberId()) {
                        deleteChatSession(i);
                        break;
                    }
                }
                dialog.dismiss();
            }
        });
        topTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pin flag is changed only in the database. updateSessions then reloads and
                // re-sorts the list, so the row moves into or out of the pinned group.
                long memberId = session.getMemberId();
                if (session.getIsTop() == 1) {
                    ChatHistoryDbManager.getInstance(activity).cancelTop(memberId);
                } else {
                    ChatHistoryDbManager.getInstance(activity).changeTop(memberId);
                }
                updateSessions();
                dialog.dismiss();
            }
        });
    }

    /**
     * 删除某一条会话
     * id为该会话在列表中的位置
     *
     * @param id
     */
    private void deleteChatSession(int id) {
        Log.d(TAG, "deleteChatSession " + id);
        // The adapter item and mFilterSessions share indices because the adapter was last given
        // this same list.
        final ChatSession cs = (ChatSession) mAdapter.getItem(id);
        if (cs != null) {
            // Ids below 1000 cover both fixed sessions (0 and 999), so neither can be removed this
            // way.
            if (cs.getMemberId() < 1000) {
                Toast.makeText(activity, "系统会话不允许删除", Toast.LENGTH_SHORT).show();
                return;
            }

            ChatHistoryDbManager.getInstance(activity).deleteSession(cs.getMemberId());
            // The row is removed locally without a reload. addHongniangAndPublicAccount then
            // re-sorts, takes out the fixed sessions and re-inserts them, so they do not end up
            // listed twice.
            mFilterSessions.remove(id);
            addHongniangAndPublicAccount();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        ChatSession cs = mFilterSessions.get(position);
        if (cs != null) {
            // The greeting entry (id 0) opens a user list instead of a chat with a member.
            if (cs.getMemberId() == 0) {
                UserListActivity.startHiMe(activity);
            } else {
                ChatActivity.startMe(activity, cs.getMemberId(), cs.getMemberName(), cs.getMemberUrl());
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        return false;
    }

    /**
     * 初始化客服小艾和打招呼会话
     */
    private void initHongniang() {
        // 客服小艾会话
        mXiaoAi.setMemberId(999);
        mXiaoAi.setMemberName("客服小艾");
        mXiaoAi.setMemberNamePinyin("hongniangxiaoai");
        // 设置拼音首字母
        mXiaoAi.setMemberNamePinyinFirstChar("hnxa");

        // 打招呼会话
        mHiMe.setMemberId(0);
        mHiMe.setMemberName("打招呼");
        mHiMe.setMemberNamePinyin("xihuanwode");
        // 设置拼音首字母
        mHiMe.setMemberNamePinyinFirstChar("xhwd");
    }

    /**
     * 添加客服小艾和打招呼会话到聊天列表顶部
     */
    private void addHongniangAndPublicAccount() {
        // Sorting comes first and the fixed sessions are moved afterwards, so they sit above even
        // pinned sessions. Example: [pinned A, B, 999 session] becomes [999 session, mHiMe, pinned
        // A, B].
        sortByTime(mFilterSessions);

        // 初始化打招呼
        Iterator<ChatSession> iterator = mFilterSessions.iterator();
        while (iterator.hasNext()) {
            ChatSession cs = iterator.next();
            // The loaded list never holds id 0 because the worker skips it. After a delete,
            // however, the list still holds mHiMe itself, so it is removed here before being added
            // back.
            if (cs.getMemberId() == mHiMe.getMemberId()) {
                // 打招呼
                mHiMe.setUnreadMsgCount(cs.getUnreadMsgCount());
                iterator.remove();
                break;
            }
        }
        mFilterSessions.add(0, mHiMe);

        // 初始化客服小艾
        ChatSession hongniang = null;
        // A session with id 999 loaded from the database is kept in place of the placeholder, so
        // its own data is shown. Otherwise mXiaoAi fills the slot.
        iterator = mFilterSessions.iterator();
        while (iterator.hasNext()) {
            ChatSession cs = iterator.next();
            if (cs.getMemberId() == mXiaoAi.getMemberId()) {
                hongniang = cs;
                iterator.remove();
                break;
            }
        }

        if (hongniang != null) {
            // Inserting at 0 after mHiMe pushes mHiMe down to index 1.
            mFilterSessions.add(0, hongniang);
        } else {
            mFilterSessions.add(0, mXiaoAi);
        }

        if (mAdapter != null) {
            mAdapter.setData(mFilterSessions);
        }
    }

    /**
     * 排序会话列表，置顶优先，再从最新到最旧
     */
    private void sortByTime(ArrayList<ChatSession> data) {
        // Null, empty or one-element lists are left untouched.
        if (data == null || data.size() <= 1) {
            return;
        }

        Collections.sort(data, new Comparator<ChatSession>() {
            @Override
            public int compare(ChatSession chatSession, ChatSession chatSession1) {
                // Sessions with the same pin flag go newest first, and a higher getIsTop() goes
                // first. Example: A (top 1, time 5) against B (top 0, time 9) gives -1, so A
                // precedes B despite being older.
                int ret = 1;
                if (chatSession.getIsTop() == chatSession1.getIsTop()) {
                    if (chatSession1.getLastMessageTime() == chatSession.getLastMessageTime()) {
                        ret = 0;
                    } else if (chatSession1.getLastMessageTime() <= chatSession.getLastMessageTime()) {
                        ret = -1;
                    }
                } else {
                    if (chatSession1.getIsTop() <= chatSession.getIsTop()) {
                        ret = -1;
                    }
                }
                return ret;
            }
        });
    }

    /**
     * Each updateSessions call starts a new task. The task reads the fragment's fields and writes
     * to mHiMe.
     */
    class QuerySessionsAsyncTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Filled on the AsyncTask worker thread. It is copied into mFilterSessions, the list the
         * adapter shows, only in onPostExecute on the main thread. Each task has its own, so the
         * next task cannot clear it while it is copied.
         */
        private ArrayList<ChatSession> mRawSessions = new ArrayList<ChatSession>();

        @Override
        protected Void doInBackground(Void... voids) {
            mRawSessions.clear();
            for (long id : mSessionIds) {
                if (mForceStopFlag) {// 停止加载
                    break;
                }

                // Ids of 0 or below are skipped. The greeting session's unread count and time are
                // read separately below into mHiMe.
                if (id > 0) {// 排除id=0的会话, 添加到会话列表
                    ChatSession session = ChatHistoryDbManager.getInstance(activity).findSession(id);
                    if (session != null) {
                        mRawSessions.add(session);
                    }
                }
            }

            // 更新打招呼的未读消息数
            ChatSession hiSession = ChatHistoryDbManager.getInstance(activity).findSession(0);
            if (hiSession != null) {
                mHiMe.setUnreadMsgCount(hiSession.getUnreadMsgCount());
                mHiMe.setLastMessageTime(hiSession.getLastMessageTime());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The same list object is refilled instead of replaced, so the adapter keeps working
            // on the list it was given.
            mFilterSessions.clear();

            mFilterSessions.addAll(mRawSessions);
            // 添加客服小艾和打招呼会话
            addHongniangAndPublicAccount();

        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the main thread before doInBackground, so a load started after
            // onResume is not stopped by the flag left from an earlier pause.
            mForceStopFlag = false;
        }
    }

}
