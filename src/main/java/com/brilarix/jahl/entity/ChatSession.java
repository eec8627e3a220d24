/*
 * A mutable holder for one recent-chat row: every field starts at its Java default (0 or null) and
 * is filled only through the setters, so callers build it field by field.
 */
package com.brilarix.jahl.entity;

/**
 * One row of the recent chats list: a partner and the summary of the messages with him/her.
 */
public class ChatSession {

	private long memberId;
	private String memberName;
	/**
	 * The pinyin spelling of the name and its first character can be set but have no getters here,
	 * so nothing in this class reads them back.
	 */
	private String memberNamePinyin;
	private String memberNamePinyinFirstChar;
	private String memberUrl;
	/**
	 * Count of messages from this partner not yet read; only ever changed through
	 * setUnreadMsgCount.
	 */
	private int unreadMsgCount;
	private long lastMessageTime;
	private String content;
	/**
	 * Length of a voice message, kept as a plain int with no unit fixed by this class.
	 */
	private int voiceLen;
	/**
	 * An int flag rather than a boolean; this class attaches no meaning to its values.
	 */
	private int isTop;

	public long getMemberId() {
		return memberId;
	}

	public void setMemberId(long memberId) {
		this.memberId = memberId;
	}

	public String getMemberName() {
		return memberName;
	}

	public void setMemberName(String memberName) {
		this.memberName = memberName;
	}

	public void setMemberNamePinyin(String memberNamePinyin) {
		this.memberNamePinyin = memberNamePinyin;
	}

	public void setMemberNamePinyinFirstChar(String memberNamePinyinFirstChar) {
		this.memberNamePinyinFirstChar = memberNamePinyinFirstChar;
	}

	public String getMemberUrl() {
		return memberUrl;
	}

	public void setMemberUrl(String memberUrl) {
		this.memberUrl = memberUrl;
	}

	public int getUnreadMsgCount() {
		return unreadMsgCount;
	}

	public void setUnreadMsgCount(int unreadMsgCount) {
		this.unreadMsgCount = unreadMsgCount;
	}

	public long getLastMessageTime() {
		return lastMessageTime;
	}

	public void setLastMessageTime(long lastMessageTime) {
		this.lastMessageTime = lastMessageTime;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getVoiceLen() {
		return voiceLen;
	}

	public void setVoiceLen(int voiceLen) {
		this.voiceLen = voiceLen;
	}

	public int getIsTop() {
		return isTop;
	}

	public void setIsTop(int isTop) {
		this.isTop = isTop;
	}
}
