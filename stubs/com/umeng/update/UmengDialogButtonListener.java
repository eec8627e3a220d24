// Stand-in for the Umeng self-update SDK's UmengDialogButtonListener: the button pressed in the
// update dialog (the stand-in never shows one).
package com.umeng.update;

public interface UmengDialogButtonListener {

	void onClick(int status);
}
