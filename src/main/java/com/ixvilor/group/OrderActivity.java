/*
 * Shows one order (a Ticket plus an int "type" taken from the launching intent's extras) and, for
 * type 0, lets the user cancel it. onCreate fills the views once from the ticket. For type 0 the
 * cancel button leads onCancel to a confirmation dialog, then showProgressDialog and a
 * ProgressThread that calls the network agent off the UI thread. The thread posts its result as
 * message 0 to myHandler, which dismisses the progress dialog and passes the result to
 * onCancelFinished on the UI thread. progressDialog and progressStartTick are shared by
 * showProgressDialog, myHandler and onCancelFinished.
 */
package com.ixvilor.group;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvilor.group.mine.domain.CancelDealResult;
import com.ixvilor.group.mine.domain.Product;
import com.ixvilor.group.mine.domain.Ticket;
import com.ixvilor.group.mine.parser.XML2Ticket;
import com.ixvilor.group.mine.widget.BuyImageView;
import com.ixvilor.group.mine.widget.BuyProgressDialog;

public class OrderActivity extends AutoActivity {

	private Ticket ticket = null;
	private int type = 0;  //0=购买失败券；1=购买成功券
	private ImageView backLayout = null;
	
	private BuyProgressDialog progressDialog = null;
	/**
	 * Value of elapsedRealtime when the progress dialog was last opened; myHandler measures
	 * against it to decide whether a cancel message may close the dialog.
	 */
	private long progressStartTick = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.order);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			ticket = (Ticket)bundle.getSerializable("ticket");
			type = bundle.getInt("type");
		}
		
		// Without a ticket no view is filled and no click listener is set, not even the back
		// button's.
		if (ticket != null) {
			backLayout = (ImageView) findViewById(R.id.order_back);
			backLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			
			String rmb = getResources().getString(R.string.rmb_c);
			
			Product product = ticket.getProduct();
			// Delivery applies only when the product's flag equals exactly "1"; null or any other
			// value shows the user name and phone block instead.
			boolean needDelivery = false;
			if (product.getNeedDelivery()!=null && product.getNeedDelivery().equals("1"))
				needDelivery = true;
			
			String titleText;
			String time;
			
			// Type 0 shows the order time and keeps the footer with its cancel button; any other
			// type shows the pay time and hides the footer, so cancelling is reachable only for
			// type 0.
			if (type == 0) {
				titleText = getResources().getString(R.string.order_invalid);
				time = ticket.getOrderTime();  
				
				Button btnCancel = (Button) findViewById(R.id.order_btn_cancel);
				btnCancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onCancel();
					}
				});
				
			} else {
				titleText = getResources().getString(R.string.order_valid);
				time = ticket.getPayTime(); 
				LinearLayout cancelLayout = (LinearLayout)findViewById(R.id.order_footer);
				cancelLayout.setVisibility(View.GONE);
			}
			
			TextView titleTextView = (TextView)findViewById(R.id.order_title);
			titleTextView.setText(titleText);
			
			BuyImageView imageView = (BuyImageView)findViewById(R.id.order_img);
			Button btnReload = (Button)findViewById(R.id.order_img_btn);
			ProgressBar prgReload = (ProgressBar)findViewById(R.id.order_img_prg);
			imageView.setReloadView(prgReload, btnReload);
			imageView.setUrl(product.getWsdImg(), IxvilorApp.app.productDefault,
					ScaleType.FIT_XY, ScaleType.FIT_XY);
			
			TextView nameTextView = (TextView)findViewById(R.id.order_name_text);
			nameTextView.setText(product.getName());
			
			TextView idTextView = (TextView)findViewById(R.id.order_id_text);
			idTextView.setText(ticket.getId());
			
			TextView timeTextView = (TextView)findViewById(R.id.order_time_text);
			timeTextView.setText(time);						

			TextView productPriceTextView = (TextView)findViewById(R.id.order_per_price_text);
			productPriceTextView.setText(String.format("%s%s", rmb, product.getPriceOff()));
			
			TextView dealNumTextView = (TextView)findViewById(R.id.order_deal_number_text);
			dealNumTextView.setText(ticket.getDealNum());
			
			TextView totalPriceTextView = (TextView)findViewById(R.id.order_total_price_text);
			// The total price text must parse as a number; it is printed with two decimals, e.g.
			// "12.5" becomes the currency prefix followed by "12.50".
			totalPriceTextView.setText(String.format("%s%.2f", rmb, Double.valueOf(ticket.getTotalPrice())));
			
			// Delivery orders hide the user-info block and fill the delivery block; every missing
			// or empty field is shown as "-".
			if (needDelivery) {
				findViewById(R.id.order_user_info_layout).setVisibility(View.GONE);
				
				String deliveryCom = null;
				String deliveryId = null;
				String deliveryTrace = null;
				
				deliveryCom = ticket.getExpName();
				if(deliveryCom == null || deliveryCom.length() == 0)
				{
					deliveryCom = "-";
				}
				deliveryId = ticket.getExpId();
				if(deliveryId == null || deliveryId.length() == 0)
				{
					deliveryId = "-";
				}
				deliveryTrace = ticket.getTrace();
				if(deliveryTrace == null || deliveryTrace.length() == 0)
				{
					deliveryTrace = "-";
				}
				
				TextView deliveryComTextView = (TextView)findViewById(R.id.order_delivery_com_text);
				deliveryComTextView.setText(deliveryCom);
				
				TextView deliveryIdTextView = (TextView)findViewById(R.id.order_delivery_id_text);
				deliveryIdTextView.setText(deliveryId);
			
				TextView deliveryTraceTextView = (TextView)findViewById(R.id.order_delivery_trace_text);
				deliveryTraceTextView.setText(deliveryTrace);
				
				String deliveryName = null;
				String deliveryPhone = null;
				String deliveryAddress = null;
				
				deliveryAddress = ticket.getDeliverAddress();
				
				if(deliveryAddress == null || deliveryAddress.length() == 0)
				{
					deliveryAddress = "-";
				}
				else
				{
					// The address is split on the comma string resource; with three or more parts
					// it is read as name, phone, then the remaining parts joined with no
					// separator, e.g. [n, p, a, b] gives name n, phone p, address "ab". With two
					// parts or fewer the raw string stays the address and name and phone become
					// "-".
					String[] deliverArray = deliveryAddress.split(getString(R.string.str_zh_comma));
					if(deliverArray != null && deliverArray.length > 2)
					{
						deliveryName = deliverArray[0];
						
						final String phoneTip = getResources().getString(R.string.com_phone);
						
						// When the second part contains the phone label anywhere, its first
						// phoneTip.length() characters are dropped, treating the label as a
						// prefix; otherwise the whole part is the phone.
						if(deliverArray[1].indexOf(phoneTip) < 0)
						{
							deliveryPhone = deliverArray[1];
						}
						else
						{
							deliveryPhone = deliverArray[1].substring(phoneTip.length());
						}
						
						StringBuffer sb = new StringBuffer();
						
						for(int i = 2; i < deliverArray.length; i++)
						{
							sb.append(deliverArray[i]);
						}
						deliveryAddress = sb.toString();
					}
				}
				
				if(deliveryName == null || deliveryName.length() == 0)
				{
					deliveryName = "-";
				}
				if(deliveryPhone == null || deliveryPhone.length() == 0)
				{
					deliveryPhone = "-";
				}
				
				String deliveryTime = ticket.getDeliverTime();
				
				if(deliveryTime == null || deliveryTime.length() == 0)
				{
					deliveryTime = "-";
				}
				else
				{
					try{
						// The stored delivery time is an index into the express_time array, e.g.
						// "1" shows the second entry; text that is not an integer or is out of
						// range shows "-".
						String[] expressTimeItems = getResources().getStringArray(R.array.express_time);
						int index = Integer.valueOf(deliveryTime).intValue();
						if(index >= 0 && index < expressTimeItems.length)
						{
							deliveryTime = expressTimeItems[index];
						}
						else
						{
							deliveryTime = "-";
						}
					}
					catch(Exception e)
					{
						deliveryTime = "-";
					}
				}
				
				TextView deliveryNameTextView = (TextView)findViewById(R.id.order_delivery_name_text);
				deliveryNameTextView.setText(deliveryName);
				
				TextView deliveryPhoneTextView = (TextView)findViewById(R.id.order_delivery_phone_text);
				deliveryPhoneTextView.setText(deliveryPhone);
				
				TextView deliveryAddressTextView = (TextView)findViewById(R.id.order_delivery_address_text);
				deliveryAddressTextView.setText(deliveryAddress);
				
				TextView deliveryTimeTextView = (TextView)findViewById(R.id.order_delivery_time_text);
				deliveryTimeTextView.setText(deliveryTime);
			} else {
				findViewById(R.id.order_delivery_info_layout).setVisibility(View.GONE);
				
				TextView userNameValueView = (TextView)findViewById(R.id.order_user_name_text);
				userNameValueView.setText(ticket.getUserName());
				TextView userPhoneValueView = (TextView)findViewById(R.id.order_user_phone_text);
				userPhoneValueView.setText(ticket.getUserPhone());
			}
		}
	}
	
	/**
	 * Ids match those added in onCreateOptionsMenu: 0 returns via closeChildActivity, 1 opens the
	 * dialer prefilled with the service number (ACTION_DIAL, so no call is placed by itself), 2
	 * opens MoreActivity. Returning true marks every item as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case 0:
			IxvilorApp.app.closeChildActivity();
			break;
		case 1:
		{
			Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri
					.parse("tel:"+IxvilorApp.app.SERVICE_PHONE_NUMBER));
			startActivity(callIntent);
		}
			break;
		case 2:
			Intent intent = new Intent(this, MoreActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, 0, Menu.NONE, R.string.back_main).setIcon(
				R.drawable.main);
		menu.add(Menu.NONE, 1, Menu.NONE, R.string.service).setIcon(
				R.drawable.service);
		menu.add(Menu.NONE, 2, Menu.NONE, R.string.setting).setIcon(
				R.drawable.setting_img);
		return true;
	}
	
	/**
	 * Only the positive button starts the cancel request; the neutral button just closes the
	 * dialog.
	 */
	private void onCancel() {
		new AlertDialog.Builder(getDialogContext())
		.setTitle(R.string.prompt)
		.setMessage(R.string.cancel_deal_prompt)
		.setPositiveButton(R.string.confirm, 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showProgressDialog();
				new ProgressThread().start();
			}
		})
		.setNeutralButton("取消", 
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.show();
	}
	
	/**
	 * Any earlier progress dialog is dismissed first so only one is held, and the start tick is
	 * reset for myHandler's 60-second check. myHandler is handed to the dialog so its messages
	 * reach this activity.
	 */
	private void showProgressDialog() {
		if(progressDialog!=null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		progressStartTick = SystemClock.elapsedRealtime();
		progressDialog = IxvilorApp.showBuyProgressDialog(
				this, getResources().getString(R.string.order_canceling),
				myHandler);
	}
	
	/**
	 * Runs the blocking cancelDeal call, whose result may be null, and reports through myHandler
	 * with a 100 ms delay instead of touching views from this background thread.
	 */
	class ProgressThread extends Thread {
		public ProgressThread() {}
		
		@Override
		public void run() {
			CancelDealResult resultObj = IxvilorApp.app.netAgent.cancelDeal(ticket.getId());
			Message message = new Message();
			message.what = 0;
			message.obj = resultObj;
			OrderActivity.this.myHandler.sendMessageDelayed(message, 100);
		}
	}
	
	private void onCancelFinished(CancelDealResult cancelDealResult) {
		if(progressDialog!=null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		// A null result means no usable reply; the message depends on whether the network is
		// available.
		if(cancelDealResult == null) {
			String errMsg;
  		    if (!IxvilorApp.app.isNetWorkAvailable()) {
  		    	errMsg = getResources().getString(R.string.try_connect);
  		    } else {
  		    	errMsg = getResources().getString(R.string.sys_error);
  		    }
  		    Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
		} else {
			final int res = cancelDealResult.getResult();
			// A non-zero result is an error: -1101 shows cancel_deal_error as is, -11003 shows
			// sys_error, and any other code is formatted into cancel_deal_error with
			// String.format.
			if(res != 0) {
				String errMsg;
				switch(res) {
				case -1101: {
					errMsg = getResources().getString(R.string.cancel_deal_error);
					break;
				}
				case -11003: {
					errMsg = getResources().getString(R.string.sys_error);
					break;
				}
				default: {
					errMsg = String.format(
							getResources().getString(R.string.cancel_deal_error),
							res);
				}
				}
				
				Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
				
			} else {
				// On result 0 the balance is set from the returned text; any failure while parsing
				// or reaching the account is swallowed, so the ticket removal and finish still
				// run.
				try {
					IxvilorApp.app.userInfo.getAccount().setBalance(Float.valueOf(cancelDealResult.getBalance()));
				} catch(Exception e) {
				}
				// The cached deal list at index 0 drops this ticket and its XML is saved back
				// under the user id plus "_4", so later loads of that list no longer show the
				// cancelled order.
				XML2Ticket xml2Deal = IxvilorApp.app.xml2Deal[0];
  		    	if(xml2Deal != null) {
					xml2Deal.removeTicket(ticket.getId());
					IxvilorApp.app.saveTicketList(IxvilorApp.app.userInfo.getAccount().getUserId()+"_4", xml2Deal.getXml());
				}
				
				finish();
			}
		}
	}
	
	public Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A MSG_CANCEL closes the dialog only once more than 60,000 ms have passed since
			// showProgressDialog; before that the dialog stays and the request keeps running.
			if (msg.what == BuyProgressDialog.MSG_CANCEL) {
				if(SystemClock.elapsedRealtime()-progressStartTick>60*1000) {
					if(progressDialog!=null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
			} else {
				// Any other message closes the dialog first; if the activity is already destroyed
				// the result is dropped, so no toast or finish runs on a dead screen.
				if(progressDialog!=null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				
				if(isDestroyed())
					return;
				switch(msg.what) {
					case 0: {
						CancelDealResult resultObj = (CancelDealResult)msg.obj;
						onCancelFinished(resultObj);
					}
					break;
					
					default: break;
				}
			}
		}
	};
}
