// Stand-in for the Weibo SDK's BaseResponse: the outcome of a Weibo share (errCode 0 success,
// 1 cancelled, 2 failed).
package com.sina.weibo.sdk.api.share;

public class BaseResponse {

	public int errCode;
	public String errMsg;
}
