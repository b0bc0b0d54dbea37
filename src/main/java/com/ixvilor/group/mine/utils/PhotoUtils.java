/*
 * Keeps one shared MediaPlayer for the shake sound under the class lock, and provides mobile
 * number checks and masking.
 */
package com.ixvilor.group.mine.utils;

import android.content.Context;
import android.media.MediaPlayer;

import java.util.regex.Pattern;

/**
 * 声音播放与手机号码工具
 */
public class PhotoUtils {

	/**
	 * Null when nothing is playing. A finished player clears this field only if it is still the
	 * current one, so a newer sound is not lost.
	 */
	private static MediaPlayer mediaPlayer;

	/**
	 * 播放摇一摇的音效（raw资源），先释放上一次的播放器
	 */
	public static synchronized void playShakeSound(Context context, int rawId) {
		releaseMediaPlay();
		try {
			mediaPlayer = MediaPlayer.create(context, rawId);
			if (mediaPlayer != null) {
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						synchronized (PhotoUtils.class) {
							if (mp == mediaPlayer) {
								mediaPlayer = null;
							}
						}
						mp.release();
					}
				});
				mediaPlayer.start();
			}
		} catch (Exception e) {
			Logger.d("playShakeSound", e);
		}
	}

	/**
	 * 释放播放器
	 */
	public static synchronized void releaseMediaPlay() {
		if (mediaPlayer != null) {
			try {
				mediaPlayer.stop();
			} catch (Exception e) {
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Accepts a 1, then a digit from 3 to 9, then nine more digits, for example 13812345678;
	 * isMobileNO trims the input first.
	 */
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

	/**
	 * 是否为11位的手机号码
	 */
	public static boolean isMobileNO(String mobile) {
		if (mobile == null) {
			return false;
		}
		return MOBILE.matcher(mobile.trim()).matches();
	}

	/**
	 * 隐藏号码中间四位，如 138****5678
	 */
	public static String replaceNumber(String mobile) {
		if (mobile == null || mobile.length() < 11) {
			return mobile;
		}
		// Masks the middle four characters without trimming: for 11 characters start is (11-4)/2 =
		// 3, giving 138****5678.
		int start = (mobile.length() - 4) / 2;
		return mobile.substring(0, start) + "****" + mobile.substring(start + 4);
	}
}
