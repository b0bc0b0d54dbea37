/*
 * Shows the about screen: a back arrow that closes it, the installed version name, the support
 * phone number that opens the dialer when tapped, and a web view that loads the about page only
 * when a network connection is present.
 */
package com.ixvilor.group;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvilor.group.mine.model.IxvilorUrl;

/**
 * 关于：版本、客服电话（点击拨号）和关于页面
 */
public class AboutIxvilorActivity extends AutoActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about_ixvilor);

		ImageView back = (ImageView) findViewById(R.id.about_back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// If the package lookup throws, versionName stays empty and the version label is formatted
		// with an empty string instead of the screen failing.
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		TextView versionView = (TextView) findViewById(R.id.about_version);
		versionView.setText(getString(R.string.about_version, versionName));

		TextView phoneView = (TextView) findViewById(R.id.about_phone);
		phoneView.setText(getString(R.string.about_phone, IxvilorApp.app.SERVICE_PHONE_NUMBER));
		phoneView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ACTION_DIAL only fills the number into the dialer; the user still places the
				// call, so no call permission is needed.
				Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + IxvilorApp.app.SERVICE_PHONE_NUMBER));
				startActivity(callIntent);
			}
		});

		WebView webView = (WebView) findViewById(R.id.about_web);
		// When offline the web view is simply left blank; nothing retries the load later.
		if (IxvilorApp.app.isNetWorkAvailable()) {
			webView.loadUrl(IxvilorUrl.urlAbout);
		}
	}
}
