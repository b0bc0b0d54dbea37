/*
 * Progress dialog with a spinner and a message that neither outside touches nor the back key can
 * close. The back key is turned into a message to the given handler, which decides when to
 * dismiss.
 */
package com.ixvilor.group.mine.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 进度对话框。按返回键时不直接关闭，而是向 handler 发送 what=-65535，由界面决定是否关闭（一般在超过 60 秒后）
 */
public class BuyProgressDialog extends Dialog {

	public static final int MSG_CANCEL = -65535;

	private Handler handler;

	public BuyProgressDialog(Context context, String message, Handler handler) {
		super(context);
		this.handler = handler;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// With cancelable set to false, the system never dismisses the dialog; only a dismiss call
		// closes it.
		setCancelable(false);
		setCanceledOnTouchOutside(false);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		// This is 16 dp in pixels; at density 2.0 it is 32.
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);

		ProgressBar progressBar = new ProgressBar(context);
		layout.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView messageView = new TextView(context);
		messageView.setText(message);
		messageView.setPadding(padding, 0, 0, 0);
		layout.addView(messageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(layout);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (handler != null) {
				handler.sendEmptyMessage(MSG_CANCEL);
			}
			// Consuming the back key keeps the dialog open; with a null handler the key is simply
			// ignored.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
