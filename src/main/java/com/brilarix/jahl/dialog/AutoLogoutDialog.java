/*
 * Shows a one-button notice in a dialog with the transparent theme. onCreate sets the layout and
 * wires its ok button to dismiss, and closing the dialog does nothing else.
 */
package com.brilarix.jahl.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.brilarix.jahl.R;

/**
 * Notice shown on the login screen after the server signed this device off (the account was
 * signed in elsewhere). The button only closes it.
 */
public class AutoLogoutDialog extends Dialog {

	public AutoLogoutDialog(Context context) {
		// TransparenceTheme is the same style the picker dialogs of this package use.
		super(context, R.style.TransparenceTheme);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.brilarix_auto_logout_dialog);
		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dismiss();
			}

		});
	}

}
