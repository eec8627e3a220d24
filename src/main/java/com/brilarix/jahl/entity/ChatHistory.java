/*
 * Holds the columns of one chat message. The chat code fills it before ChatHistoryDbManager.save,
 * and findPage fills it from a database row.
 */
package com.brilarix.jahl.entity;

/**
 * One chat message with a partner (userId), stored by ChatHistoryDbManager.
 * isCome 1 = incoming; voiceLen > 0 voice (message = URL), -1 picture, 0 text;
 * admin = system message code (0 ordinary, 100..109 notices).
 */
public class ChatHistory {

	private long userId;
	private String userName;
	private String userHeadUrl;
	private String myHeadUrl;
	private String message;
	private int messageType;
	private int voiceLen;
	/**
	 * Two units meet here: save treats this as a readable time and converts it to milliseconds,
	 * while findPage fills it with the stored milliseconds.
	 */
	private long messageTime;
	private int isCome;
	/**
	 * 0 means unread; the manager's unread counts look for 0, and its update methods set 1.
	 */
	private int isRead;
	/**
	 * The unread counts take codes below 100 for chat and 100..109 for notices, so a code outside
	 * both ranges is never counted.
	 */
	private int admin;

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserHeadUrl() {
		return userHeadUrl;
	}

	public void setUserHeadUrl(String userHeadUrl) {
		this.userHeadUrl = userHeadUrl;
	}

	public String getMyHeadUrl() {
		return myHeadUrl;
	}

	public void setMyHeadUrl(String myHeadUrl) {
		this.myHeadUrl = myHeadUrl;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public int getVoiceLen() {
		return voiceLen;
	}

	public void setVoiceLen(int voiceLen) {
		this.voiceLen = voiceLen;
	}

	public long getMessageTime() {
		return messageTime;
	}

	public void setMessageTime(long messageTime) {
		this.messageTime = messageTime;
	}

	public int getIsCome() {
		return isCome;
	}

	public void setIsCome(int isCome) {
		this.isCome = isCome;
	}

	public int getIsRead() {
		return isRead;
	}

	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}

	public int getAdmin() {
		return admin;
	}

	public void setAdmin(int admin) {
		this.admin = admin;
	}
}
