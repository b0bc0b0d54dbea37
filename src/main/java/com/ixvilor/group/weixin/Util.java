/*
 * Encodes a Bitmap as PNG bytes for WeChat sharing and recycles it afterwards when asked. The
 * bytes are taken before the bitmap is recycled, and PNG ignores the quality argument.
 */
package com.ixvilor.group.weixin;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * 微信分享用的工具
 */
public class Util {

	/**
	 * 把图片压缩成 PNG 字节，needRecycle 时随后回收图片
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}
}
