/*
 * Wraps an AlertDialog around a layout that is inflated once in the constructor, so callers can
 * reach its views through getView before or after showing it. When the dialog is created, it shows
 * that layout against the bottom of the window with a fixed animation style.
 */
package com.brilarix.jahl.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.brilarix.jahl.R;

public class AlertDialogView extends AlertDialog {
	private View mView;
	private int style;
	private int animStyle;
	public AlertDialogView(Context context, int contentView) {
		super(context, R.style.dialog);
		// Inflated with a null parent, so the layout_ attributes on the root element are not
		// turned into layout params here.
		mView = LayoutInflater.from(context).inflate(contentView, null);
	}
	public AlertDialogView(Context context, int contentView, int theme){
		super(context, theme);
		mView = LayoutInflater.from(context).inflate(contentView, null);
	}
	public AlertDialogView(Context context,int contentView, int theme, int animStyle){
		super(context, theme);
		this.animStyle = animStyle;
		mView = LayoutInflater.from(context).inflate(contentView, null);
	}
		

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(mView);
		Window window = getWindow();
		// Bottom gravity puts the dialog window against the bottom edge of the screen.
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.mystyle);
	}
	public View getView(){
		return mView;
	}
	
}
