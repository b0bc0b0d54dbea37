/*
 * Shows a purchase summary built from intent extras and lets the user share the product or jump to
 * the ticket list. onCreate reads every extra into fields and trims a bracketed prefix from the
 * product name. Sharing hands the stored extras and the trimmed name on to ShareActivity, marked
 * as coming from a purchase.
 */
package com.ixvilor.group;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvilor.group.mine.utils.Logger;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class BuySuccessActivity extends AutoActivity {
	private TextView success_product_name;
	private TextView success_deal_count;
	private TextView success_total_price;
	private String product_name;
	private String deal_count;
	private String total_price;
	private String photoFile;
	private String url;
	private String token;
	private String tokenSecret;
	private String promotionUrl;
	private Button success_share;
	private Button success_search;
	private IWXAPI weixinApi;
	private ImageView near_back;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.buysuccess);
		success_product_name = (TextView) findViewById(R.id.success_product_name);
		success_deal_count = (TextView) findViewById(R.id.success_deal_count);
		success_total_price = (TextView) findViewById(R.id.success_total_price);
		success_share = (Button) findViewById(R.id.success_share);
		success_search = (Button) findViewById(R.id.success_search);
		
		near_back = (ImageView) findViewById(R.id.near_back);
		near_back.setOnClickListener(new  OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BuySuccessActivity.this.finish();
			}
		});
		
		Intent intent = getIntent();
		// The shareString extra must be present, because startsWith is called on it directly
		// below.
		product_name = intent.getStringExtra("shareString");
		deal_count = intent.getStringExtra("dealCount");
		total_price = intent.getStringExtra("totalPrice");
		photoFile = intent.getStringExtra("photoFile");
		promotionUrl = intent.getStringExtra("promotionUrl");
		token = intent.getStringExtra("token");
		tokenSecret = intent.getStringExtra("tokenSecret");
		url = intent.getStringExtra("photoUrl");

		// split treats the closing-bracket resource as a regular expression and keeps only the
		// second piece: for a name "<L>tag<R>Dinner" with <L> and <R> as the bracket strings, the
		// pieces are "<L>tag" and "Dinner", so "Dinner" is shown; text after any further closing
		// bracket is dropped.
		if (product_name.startsWith(getString(R.string.str_zh_middle_bracket_left))) {
			String[] spits = product_name
					.split(getString(R.string.str_zh_middle_bracket_right));
			if (spits.length > 1) {
				product_name = spits[1];
			}
		}
		success_product_name.setText(product_name);
		success_deal_count.setText(deal_count);
		// The price string is shown as received, only prefixed with the currency sign resource.
		success_total_price.setText(getString(R.string.str_yuan_sign) + total_price);
		success_share.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// 分享
				shareProduct();
			}
		});
		success_search.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				SystemClock.sleep(2500);
				Intent i = new Intent(BuySuccessActivity.this,
						MyIxvilorActivity.class);
				// Opens MyIxvilorActivity with initSelectorIndex 0.
				i.putExtra("initSelectorIndex", MyIxvilorActivity.SELECTOR_TICKET);
				startActivity(i);
			}
		});
	}

	private void regToWx() {
		weixinApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		boolean registerApp = weixinApi.registerApp("YOUR_WECHAT_APP_ID");
		Logger.s("======\u03a2\ufffd\ufffd\u05e2\ufffd\ufffd======" + registerApp);
	}

	public void shareProduct() {
		Intent shareintent = new Intent();
		shareintent.setClass(this, ShareActivity.class);
		shareintent.putExtra("photoFile", photoFile);
		// ShareActivity gets the trimmed product name, not the raw shareString extra.
		shareintent.putExtra("shareString", product_name);
		shareintent.putExtra("promotionUrl", promotionUrl);
		shareintent.putExtra("token", token);
		shareintent.putExtra("tokenSecret", tokenSecret);
		shareintent.putExtra("photoUrl", url);
		shareintent.putExtra("isFromBuy", true);
		startActivity(shareintent);
	}
}
