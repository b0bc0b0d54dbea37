/*
 * Callbacks for a threaded file download: progress steps, a finish call carrying one of four
 * result codes, and a hook to delete an original file.
 */
package com.ixvilor.group.mine.listener;

import java.io.File;

public interface HttpThreadFileDownAgentListener {
	// 下载进度回调
	public void doHttpProcess(int index, int value, int maxValue, Object data);
	// http请求的结果值：成功，失败，取消，缺少SD卡
	public static final int HTTP_RESULT_SUCCESS = 0;
	public static final int HTTP_RESULT_FAILED = 1;
	public static final int HTTP_RESULT_CANCEL  = 2;
	public static final int HTTP_RESULT_NOSDCARD  = 3;
	// http请求结束，index 用来区分不同的网络请求
	public void doHttpFinished(int index, int result, Object data);
	// 删除原始文件
	public void doDeleteAllOriginalFile(File originalFile);
}
