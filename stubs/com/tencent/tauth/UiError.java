// Stand-in for the Tencent QQ SDK's UiError: why a QQ request failed (the stand-ins never fail).
package com.tencent.tauth;

public class UiError {

	public String errorMessage;
}
