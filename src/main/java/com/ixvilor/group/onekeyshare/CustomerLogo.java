/*
 * Plain holder for a custom share entry: its label, logo bitmap and click handler.
 */
package com.ixvilor.group.onekeyshare;

import android.graphics.Bitmap;
import android.view.View;

public class CustomerLogo {
	
	public String label;
	public Bitmap logo;
	public View.OnClickListener listener;

}
