// Stand-in for the Tencent QQ SDK's IUiListener: the outcome of a QQ sign-in, user-info request
// or share; onComplete gets the answer as a JSONObject.
package com.tencent.tauth;

public interface IUiListener {

	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
