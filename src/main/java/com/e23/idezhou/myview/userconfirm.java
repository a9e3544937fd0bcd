/*
 * A themed dialog whose content is set to the userconfirm layout as soon as it is built.
 */
package com.e23.idezhou.myview;

import android.app.Dialog;
import android.content.Context;

import com.e23.idezhou.R;

/**
 * 首次登录时确认用户名的对话框
 */
public class userconfirm extends Dialog {

	public userconfirm(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.userconfirm);
	}
}
