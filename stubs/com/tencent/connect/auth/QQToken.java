// Stand-in for the Tencent QQ SDK's QQToken: the sign-in state of one QQ app id (openid, access
// token and when it expires).
package com.tencent.connect.auth;

public class QQToken {

	String openId;
	String accessToken;
	long expiresTime;
}
