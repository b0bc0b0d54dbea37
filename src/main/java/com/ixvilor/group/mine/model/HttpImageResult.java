/*
 * Pairs a url with a Bitmap; both fields are public and can be reassigned after construction.
 */
package com.ixvilor.group.mine.model;

import android.graphics.Bitmap;

public class HttpImageResult {
	public String url = "";
	public Bitmap bitmap = null;
	public HttpImageResult(String url,Bitmap bitmap)
	{
		this.url = url;
		this.bitmap = bitmap;
	}
}
