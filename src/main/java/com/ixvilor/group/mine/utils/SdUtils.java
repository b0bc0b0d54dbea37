/*
 * Reports the external storage state as one of three int codes: not mounted, mounted with fewer
 * than CACHE_SIZE free megabytes, or mounted with enough room.
 */
package com.ixvilor.group.mine.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * 工具类，提供SD卡状态
 */
public class SdUtils {

	/**
	 * Minimum free space, in whole megabytes.
	 */
	public static final long CACHE_SIZE = 10;

	public static final int MB = 1024 * 1024;

	public static final int SD_CARD_AVAILABLE = 101;

	public static final int SD_CARD_SPACE_NOT_ENOUGH = 102;

	public static final int SD_CARD_NOT_AVAILABLE = 103;

	/**
	 * 查询SD卡当前状态
	 */
	public static int getSDCardStatus() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File sdcardDir = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(sdcardDir.getPath());
			long availCount = sf.getAvailableBlocks();
			long blockSize = sf.getBlockSize();
			// Each factor is a long, so the product is computed in long arithmetic.
			long bytesAvailable = availCount * blockSize;
			// Integer division truncates: 10,485,759 free bytes gives 9, which is below 10 and so
			// reports not enough space.
			long mb = bytesAvailable / MB;
			if (mb < CACHE_SIZE) {
				return SD_CARD_SPACE_NOT_ENOUGH;
			}
			return SD_CARD_AVAILABLE;
		}
		return SD_CARD_NOT_AVAILABLE;
	}
}
