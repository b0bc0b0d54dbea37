/*
 * Shows every branch of one product's retailer as an inflated item with name, address and phone
 * rows, and lets the user share a branch by SMS, open the retail map or open the dialer. onCreate
 * reads the Product from the launching intent; when one is present, init builds an item per branch
 * through createRetailerItemLayout, with divider images between items, and appends them to the
 * list container. Address, map and header taps all go through showMap, which needs coordinates and
 * a non-empty branch address list, and otherwise falls back to showNoMapToast. The product field
 * is shared state that the click listeners read after onCreate returns.
 */
package com.ixvilor.group;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvilor.group.mine.domain.Product;
import com.ixvilor.group.mine.domain.ProductRetailerBranch;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * 商家详情
 */
public class RetailerDetailActivity extends AutoActivity {

	/** 商家布局 */
	private LinearLayout retailerLayout = null;

	/** 团购商品信息 */
	private Product product = null;

	/** 返回键 */
	private ImageView backLayout = null;
	/** 查看地图 */
	private ImageView toMapView = null;

	/**
	 * Keeps the last toast shown so that a new one can cancel it.
	 */
	private Toast toast = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, or the framework rejects
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.retailer_detail);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle instanceof Bundle) {
			// Without a "product" extra the field stays null, so only the back button is wired and
			// the retailer list stays empty.
			product = (Product) bundle.getSerializable("product");
		}

		// 返回键
		backLayout = (ImageView) findViewById(R.id.back);
		backLayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// 响应返回键
				RetailerDetailActivity.this.finish();
			}
		});

		retailerLayout = (LinearLayout) findViewById(R.id.product_item_retailer_list);
		// The container is emptied before branch items are appended, so only views built by init
		// remain in it.
		retailerLayout.removeAllViewsInLayout();

		if (product != null) {
			init();
			toMapView = (ImageView) findViewById(R.id.product_item_retailer_tomap);
			toMapView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The header map button uses the product's branch address list, not the
					// retailer's branch list, and always opens entry 0 of it; an empty list shows
					// the no-map toast.
					if (product.getBranchAddressList().size() == 0) {
						showNoMapToast();
					} else {
						showMap(product.getBranchAddressList().get(0));
					}
				}
			});
		}
	}

	/** 初始化商家信息 */
	private void init() {
		// A null retailer or a null branch list leaves the container empty.
		if (product.getProductRetailer() != null) {
			LinkedList<View> addViewList = new LinkedList<View>();
			int index = 0;
			if (product.getProductRetailer().getBranchList() != null) {
				for (int i = 0; i < product.getProductRetailer().getBranchList().size(); i++) {
					ProductRetailerBranch branch = product
							.getProductRetailer().getBranchList().get(i);
					// index counts the items already built, so a divider goes only between items:
					// three branches give item, line, item, line, item, which is five views.
					if (index > 0) {
						ImageView line = new ImageView(RetailerDetailActivity.this);
						line.setBackgroundResource(R.drawable.divideback);
						LinearLayout.LayoutParams line_params = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						// These margins are raw pixels, 5 above and 5 below.
						line_params.setMargins(0, 5, 0, 5);
						line.setLayoutParams(line_params);
						addViewList.add(line);
					}
					LinearLayout layout = createRetailerItemLayout(branch);
					addViewList.add(layout);
					index++;
				}
			}
			// Views are collected first and added in a single pass; with no branches built nothing
			// is added.
			if (index > 0) {
				ListIterator<View> it = addViewList.listIterator();
				while (it.hasNext()) {
					retailerLayout.addView(it.next());
				}
			}
		}
	}

	/**
	 * 短信分享 newname 商户名称 newaddress 商户地址 newtel 商户电话
	 */
	private void onSms(String newname, String newaddress, String newtel) {
		// A null or empty name, address or phone is replaced by the not-available text, so the
		// message always carries three values.
		String name = newname;
		// 判断商户名称是否为空
		if (name == null || name.length() == 0) {
			name = getString(R.string.str_not_available);
		}
		String address = newaddress;
		// 判断商户地址是否为空
		if (address == null || address.length() == 0) {
			address = getString(R.string.str_not_available);
		}
		String tel = newtel;
		// 判断电话号码是否为空
		if (tel == null || tel.length() == 0) {
			tel = getString(R.string.str_not_available);
		}
		// 短信内容
		String message = String.format(getString(R.string.str_merchant_name) + "%s"
				+ getString(R.string.str_address) + "%s" + getString(R.string.str_telephone) + "%s",
				name, address, tel);
		// 调用發送短信
		IxvilorApp.sendSms(this, message);
	}

	/**
	 * 创建商家的布局
	 */
	private LinearLayout createRetailerItemLayout(final ProductRetailerBranch branch) {
		LinearLayout retailerItemLayout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.product_retailer_item, null);

		/** 商家名称的布局 */
		LinearLayout retailerNameLayout = (LinearLayout) retailerItemLayout
				.findViewById(R.id.product_item_retailer_name_linear);

		TextView retailerName = (TextView) retailerItemLayout
				.findViewById(R.id.product_item_retailer_name);
		ImageView nameLine = (ImageView) retailerItemLayout.findViewById(R.id.line_name);
		ImageView smsView = (ImageView) retailerItemLayout
				.findViewById(R.id.product_retail_name_sms);

		/** 商家地址的布局 */
		LinearLayout retailerAddressLayout = (LinearLayout) retailerItemLayout
				.findViewById(R.id.product_item_retailer_address_linear);

		TextView retailerAddress = (TextView) retailerItemLayout
				.findViewById(R.id.product_item_retailer_address);
		ImageView addressLine = (ImageView) retailerItemLayout.findViewById(R.id.line_address);

		/** 所有电话的布局 */
		LinearLayout telephoneGroup = (LinearLayout) retailerItemLayout
				.findViewById(R.id.telephone_group);

		ImageView map = (ImageView) retailerItemLayout.findViewById(R.id.map);

		String name = branch.getName();
		String address = branch.getAddress();
		String telephone = branch.getTel();

		// 名称存在
		if (name != null && !name.equals("")) {
			// The name divider is hidden only when both the address and the phone are empty; when
			// a phone exists the empty if-branch keeps it visible.
			if (address == null || address.equals("")) {
				if (!(telephone == null || telephone.equals(""))) {
				} else {
					nameLine.setVisibility(View.GONE);
				}
			}
			retailerName.setText(name);
			// Storing the branch as the tag lets the shared listener code read back the branch
			// this row was built for.
			retailerNameLayout.setTag(branch);

			// This flag decides whether the name row also sends the SMS; it is false only when the
			// branch has neither address nor phone, and then the SMS icon is hidden too.
			Boolean onClick = true;
			// 名称这一行是否显示并添加点击事件
			if ((branch.getAddress() != null && !branch.getAddress().equals(""))
					|| (branch.getTel() != null && !branch.getTel().equals(""))) {
				onClick = true;
				smsView.setTag(branch);
				smsView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ProductRetailerBranch sendBranch = (ProductRetailerBranch) v.getTag();
						onSms(sendBranch.getName(), sendBranch.getAddress(), sendBranch.getTel());
					}
				});
			} else {
				smsView.setVisibility(View.GONE);
				onClick = false;
			}

			if (onClick) {
				retailerNameLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ProductRetailerBranch sendBranch = (ProductRetailerBranch) v.getTag();
						onSms(sendBranch.getName(), sendBranch.getAddress(), sendBranch.getTel());
					}
				});
			}
			retailerName.getPaint().setFakeBoldText(true);

		} else {
			// A branch with no name hides its whole name row and the map icon; the address block
			// below can still attach a listener to that hidden icon.
			retailerName.setVisibility(View.GONE);
			retailerNameLayout.setVisibility(View.GONE);
			map.setVisibility(View.GONE);
			nameLine.setVisibility(View.GONE);
		}

		if (address != null && !address.equals("")) {
			// The address is parsed as HTML, so markup in it is rendered rather than shown as
			// text.
			retailerAddress.setText(Html.fromHtml(address));
			retailerAddressLayout.setTag(branch);
			retailerAddressLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// 判断显示地图
					showMap((ProductRetailerBranch) (view.getTag()));
				}

			});

			// 查看地图
			map.setTag(branch);
			map.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					showMap((ProductRetailerBranch) view.getTag());
				}
			});
		} else {
			// 隐藏
			map.setVisibility(View.GONE);
			retailerAddress.setVisibility(View.GONE);
			addressLine.setVisibility(View.GONE);
			retailerAddressLayout.setVisibility(View.GONE);
		}

		if (telephone == null || telephone.equals("")) {
			// With no phone, nothing follows the address, so its divider is hidden along with the
			// empty phone group.
			addressLine.setVisibility(View.GONE);
			telephoneGroup.setVisibility(View.GONE);
		} else {
			// 拆分号码
			String[] phoneArray = telephone.split("<br>");
			for (String tel : phoneArray) {
				if (!tel.trim().equals("")) {
					LinearLayout.LayoutParams telephoneLinerLayoutParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);

					LinearLayout telephoneLiner = new LinearLayout(this);
					telephoneLiner.setLayoutParams(telephoneLinerLayoutParams);
					telephoneLiner.setBackgroundResource(R.drawable.d_btn_retaileritem);
					telephoneLiner.setGravity(Gravity.CENTER_VERTICAL);

					ImageView iconView = new ImageView(this);
					LinearLayout.LayoutParams linerLayoutParamsImageView = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					linerLayoutParamsImageView.setMargins(0, 0,
							IxvilorApp.app.ui.DipToPixels(10.0f), 0);
					iconView.setLayoutParams(linerLayoutParamsImageView);
					iconView.setBackgroundResource(R.drawable.phone_call);
					telephoneLiner.addView(iconView);

					LinearLayout.LayoutParams linerLayoutParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					linerLayoutParams.setMargins(0, IxvilorApp.app.ui.DipToPixels(8.0f), 0,
							IxvilorApp.app.ui.DipToPixels(8.0f));

					TextView singlePhone = new TextView(this);
					singlePhone.setLayoutParams(linerLayoutParams);
					singlePhone.setTextColor(Color.argb(0xff, 66, 66, 66));
					singlePhone.setCompoundDrawablePadding(2);
					singlePhone.setGravity(Gravity.CENTER_VERTICAL);
					// The text size is 18 in dip units.
					singlePhone.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
					singlePhone.setText(Html.fromHtml(tel));

					// The untrimmed piece is kept as the tag and passed to doCall when the row is
					// tapped.
					telephoneLiner.setTag(tel);
					telephoneLiner.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							doCall(String.valueOf(v.getTag()));
						}
					});
					telephoneLiner.addView(singlePhone);
					telephoneGroup.addView(telephoneLiner);
				}
			}
		}
		return retailerItemLayout;
	}

	/** 提示没有地图 */
	private void showNoMapToast() {
		// A still-visible toast is cancelled first, so repeated taps do not queue several long
		// toasts.
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		toast = Toast
				.makeText(this, getResources().getString(R.string.no_map_info), Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * 查看地图
	 */
	private void showMap(ProductRetailerBranch branch) {
		// Latitude and longitude must both be non-empty; otherwise the no-map toast is shown.
		if (branch.getLat() == null || branch.getLat().equals("") || branch.getLon() == null
				|| branch.getLon().equals("")) {
			showNoMapToast();
		} else {
			int index = 0;
			ArrayList<ProductRetailerBranch> listRetailer = product.getBranchAddressList();
			if (listRetailer.size() == 0) {
				showNoMapToast();
			} else {
				// Picks the first entry in the branch address list whose name equals the branch
				// name (two null names count as equal); with no match index stays 0 and the map
				// opens at the first entry.
				for (int i = 0; i < listRetailer.size(); i++) {
					if (TextUtils.equals(branch.getName(), listRetailer.get(i).getName())) {
						index = i;
						break;
					}
				}
				IxvilorApp.showRetailMap(this, product.getTypeCode(), index, listRetailer);
			}
		}
	}

	/**
	 * 打电话
	 */
	private void doCall(String strPhoneNum) {
		if (strPhoneNum != null && !strPhoneNum.trim().equals("")) {
			// ACTION_DIAL only opens the dialer with the number filled in; the user still has to
			// place the call.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + strPhoneNum));
			startActivity(intent);
		}
	}
}
