/*
 * Shows toasts with a custom layout inflated from the held Activity. Each method swaps the given
 * Toast's view for that layout, writes the text into its TextView and shows it. The methods differ
 * only in the duration they set.
 */
package com.ixvilor.group.mine.utils;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvilor.group.R;

public class GlobalConstant {
	private Activity mContext;

	public GlobalConstant(Activity context) {
		mContext = context;
	}

	public void autoToastShort(String value, Toast toast) {
		View toastRoot = mContext.getLayoutInflater().inflate(R.layout.toast,
				null);
		toast.setView(toastRoot);
		TextView toastView = (TextView) toastRoot
				.findViewById(R.id.toast_textview);
		toastView.setText(value);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}

	public void autoToastLength(String value, Toast toast) {
		View toastRoot = mContext.getLayoutInflater().inflate(R.layout.toast,
				null);
		toast.setView(toastRoot);
		TextView toastView = (TextView) toastRoot
				.findViewById(R.id.toast_textview);
		toastView.setText(value);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Sets no duration, so the Toast keeps whatever duration it already had.
	 */
	public void autoBlackToast(String value, Toast toast) {
		View toastRoot = mContext.getLayoutInflater().inflate(R.layout.toast,
				null);
		toast.setView(toastRoot);
		TextView toastView = (TextView) toastRoot
				.findViewById(R.id.toast_textview);
		toastView.setText(value);
		toast.show();
	}
}
