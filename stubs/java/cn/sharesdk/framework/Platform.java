// Stand-in for ShareSDK's Platform (cn.sharesdk.framework), one share target of the share service.
// The service reaches no network: share() hands the parameters over and reports onComplete with
// them to the listener, on the main Looper.
package cn.sharesdk.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class Platform {

	public static final int ACTION_SHARE = 9;

	/** The parameters of one share, kept by key as the share service reads them. */
	public static class ShareParams {

		private final HashMap<String, Object> params;

		public ShareParams() {
			params = new HashMap<String, Object>();
		}

		public ShareParams(HashMap<String, Object> params) {
			this.params = new HashMap<String, Object>(params);
		}

		public void set(String key, Object value) {
			params.put(key, value);
		}

		public <T> T get(String key, Class<T> type) {
			Object value = params.get(key);
			return type.isInstance(value) ? type.cast(value) : null;
		}

		public HashMap<String, Object> toMap() {
			return new HashMap<String, Object>(params);
		}

		public void setText(String text) {
			set("text", text);
		}

		public String getText() {
			return get("text", String.class);
		}

		public void setTitle(String title) {
			set("title", title);
		}

		public String getTitle() {
			return get("title", String.class);
		}

		public void setImagePath(String imagePath) {
			set("imagePath", imagePath);
		}

		public String getImagePath() {
			return get("imagePath", String.class);
		}

		public void setImageUrl(String imageUrl) {
			set("imageUrl", imageUrl);
		}

		public String getImageUrl() {
			return get("imageUrl", String.class);
		}

		public void setUrl(String url) {
			set("url", url);
		}

		public String getUrl() {
			return get("url", String.class);
		}
	}

	private final Context context;
	private final String name;
	private PlatformActionListener listener;
	private boolean valid = false;

	Platform(Context context, String name) {
		this.context = context;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Context getContext() {
		return context;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/** Whether an account is bound (authorised) to this platform. */
	public boolean isValid() {
		return valid;
	}

	public void removeAccount(boolean removeCookie) {
		valid = false;
	}

	/** The parameters of the latest share handed to this platform, as the service received them (null before any). */
	public ShareParams getLastShared() {
		return lastShared;
	}

	private ShareParams lastShared;

	public void share(final ShareParams params) {
		lastShared = params;
		final PlatformActionListener l = listener;
		if (l == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				l.onComplete(Platform.this, ACTION_SHARE, params.toMap());
			}
		});
	}
}
