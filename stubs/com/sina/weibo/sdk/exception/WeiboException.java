// Stand-in for the Weibo SDK's WeiboException: a failed Weibo request (the stand-ins never fail).
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
}
