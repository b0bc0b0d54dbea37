/*
 * ImageView that shows a default bitmap, then a cached or downloaded image for the current url.
 * setUrl checks the cache synchronously and otherwise starts download, which fetches and decodes
 * on the shared thread pool and posts the result back to the main thread. The url field decides
 * whether a late result is still wanted. The view owns the loaded bitmap and recycles it when it
 * is replaced or when recycleBitmap runs.
 */
package com.ixvilor.group.mine.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ixvilor.group.AutoActivity;
import com.ixvilor.group.AutoMapActivity;
import com.ixvilor.group.IxvilorApp;
import com.ixvilor.group.mine.utils.Logger;
import com.ixvilor.group.mine.utils.http.HttpAgent;

/**
 * 异步加载网络图片的 ImageView。图片按 md5(url) 缓存在 IxvilorApp.app.IxvilorCacheRoot 下；
 * 加载时显示默认图，可选的进度条在下载时显示，重试按钮在失败时显示。
 * 设置中关闭“自动下载图片”时（showNetImage 为 false）只显示缓存，需点重试按钮才下载，setUseSwitch(false) 可忽略此设置
 */
public class BuyImageView extends ImageView {

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	private String url;
	private Bitmap defaultBitmap;
	private ScaleType loadedScaleType = ScaleType.FIT_XY;
	private ScaleType defaultScaleType = ScaleType.FIT_XY;
	private Bitmap bitmap;
	private ProgressBar reloadProgressBar;
	private Button reloadButton;
	/**
	 * When false, the auto-download setting is ignored and missing images are always fetched.
	 */
	private boolean useSwitch = true;

	public BuyImageView(Context context) {
		super(context);
		register(context);
	}

	public BuyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		register(context);
	}

	public BuyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		register(context);
	}

	/**
	 * 登记到所在界面，界面销毁时回收图片
	 */
	private void register(Context context) {
		if (context instanceof AutoActivity) {
			((AutoActivity) context).addImageView(this);
		} else if (context instanceof AutoMapActivity) {
			((AutoMapActivity) context).addImageView(this);
		}
	}

	public void setReloadView(ProgressBar progressBar, Button button) {
		this.reloadProgressBar = progressBar;
		this.reloadButton = button;
		if (reloadButton != null) {
			reloadButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A click downloads even when auto-download is off.
					if (url != null && url.length() > 0) {
						download(url);
					}
				}
			});
		}
	}

	public void setUseSwitch(boolean useSwitch) {
		this.useSwitch = useSwitch;
	}

	/**
	 * 显示 url 的图片：有缓存直接显示，否则先显示默认图再下载
	 */
	public void setUrl(String url, Bitmap defaultBitmap, ScaleType loadedScaleType, ScaleType defaultScaleType) {
		this.defaultBitmap = defaultBitmap;
		this.loadedScaleType = loadedScaleType;
		this.defaultScaleType = defaultScaleType;
		// The same url with a live bitmap only reapplies the scale types and skips any reload.
		if (url != null && url.equals(this.url) && bitmap != null && !bitmap.isRecycled()) {
			showLoaded(bitmap);
			return;
		}
		this.url = url;
		releaseBitmap();
		showDefault();
		showReload(false, false);
		if (url == null || url.length() == 0) {
			return;
		}
		// Reads the cache by the md5 of the url bytes before any network access.
		byte[] data = IxvilorApp.getBytesFromFile(IxvilorApp.md5(url.getBytes()));
		Bitmap cached = decode(data);
		if (cached != null) {
			bitmap = cached;
			showLoaded(cached);
			return;
		}
		if (useSwitch && !IxvilorApp.app.showNetImage) {
			showReload(false, true);
			return;
		}
		download(url);
	}

	private void download(final String imageUrl) {
		// Shows the progress bar and hides the retry button until the result comes back.
		showReload(true, false);
		IxvilorApp.threadPool.execute(new Runnable() {
			@Override
			public void run() {
				byte[] data = HttpAgent.get(imageUrl, false);
				final Bitmap loaded = decode(data);
				if (loaded != null) {
					// Raw bytes are saved only after they decode, so undecodable replies never
					// enter the cache.
					IxvilorApp.app.saveToFile(IxvilorApp.app.IxvilorCacheRoot + "/" + IxvilorApp.md5(imageUrl.getBytes()), data);
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Comparing with the current url discards results from an earlier setUrl,
						// or from after recycleBitmap set url to null.
						if (!imageUrl.equals(url)) {
							// 视图已用于别的图片
							if (loaded != null) {
								loaded.recycle();
							}
							return;
						}
						if (loaded != null) {
							releaseBitmap();
							bitmap = loaded;
							showLoaded(loaded);
							showReload(false, false);
						} else {
							Logger.d("BuyImageView", "load failed: " + imageUrl);
							showReload(false, true);
						}
					}
				});
			}
		});
	}

	private static Bitmap decode(byte[] data) {
		if (data == null || data.length == 0) {
			return null;
		}
		try {
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (OutOfMemoryError e) {
			// Out of memory is treated like a missing image.
			System.gc();
			return null;
		}
	}

	private void showLoaded(Bitmap bm) {
		setScaleType(loadedScaleType);
		setImageBitmap(bm);
	}

	private void showDefault() {
		setScaleType(defaultScaleType);
		setImageBitmap(defaultBitmap);
	}

	private void showReload(boolean loading, boolean failed) {
		if (reloadProgressBar != null) {
			reloadProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
		}
		if (reloadButton != null) {
			reloadButton.setVisibility(failed ? View.VISIBLE : View.GONE);
		}
	}

	private void releaseBitmap() {
		if (bitmap != null) {
			Bitmap old = bitmap;
			bitmap = null;
			// The view drops its reference before the bitmap is recycled, so it never draws a
			// recycled bitmap.
			setImageBitmap(null);
			if (!old.isRecycled()) {
				old.recycle();
			}
		}
	}

	/**
	 * 回收已加载的图片，恢复默认图
	 */
	public void recycleBitmap() {
		releaseBitmap();
		// Clearing url also makes any download still running discard its result.
		url = null;
		if (defaultBitmap != null && !defaultBitmap.isRecycled()) {
			showDefault();
		}
	}
}
