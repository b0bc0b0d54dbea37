/*
 * Shows and changes which outside accounts, "sina" and "renren", are bound to the signed-in user,
 * with bind state read from IxvilorApp.app.bindList. A click checks the network, then either asks
 * to cancel an existing bind or opens a sign-in activity; onActivityResult passes the returned
 * token to BindThread. The worker threads report only through Message codes to handler, whose
 * success cases start GetBindThread, and bindHandler stores the fresh list and redraws the labels
 * and buttons. Screen updates and the progress dialog are handled on the main thread through the
 * two handlers, and the single dialog field is replaced by showProgressDialog and cleared by the
 * handlers and onDestroy.
 */
package com.ixvilor.group;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvilor.group.mine.domain.BindInfo;
import com.ixvilor.group.mine.domain.UserAccount;
import com.ixvilor.group.mine.model.Constants;
import com.ixvilor.group.mine.parser.XMLBind;
import com.ixvilor.group.mine.utils.GlobalConstant;
import com.ixvilor.group.mine.utils.JsonUtil;
import com.ixvilor.group.mine.utils.Logger;
import com.ixvilor.group.mine.utils.UIUtil;
import com.ixvilor.group.mine.utils.http.HttpAgent;
import com.ixvilor.group.mine.utils.http.NetAgent;
import com.ixvilor.group.sinaweibo.HttpManager;
import com.ixvilor.group.sinaweibo.WeiboParameters;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SynchronizeActivity extends AutoActivity{
	
	private Button sinaButton =null;
	private Button renrenButton=null;
	private TextView tv_sina_name,tv_renren_name;
	private GlobalConstant globalConstant=null;
	/**
	 * At most one progress dialog exists; showProgressDialog dismisses any earlier one before
	 * making a new one.
	 */
	private ProgressDialog dialog = null;
	/**
	 * Read only on the full-layout path; while false, the handlers close the screen after one bind
	 * or cancel round.
	 */
	private boolean syn;
	/**
	 * Reused by every globalConstant toast call so that messages share one Toast object.
	 */
	private Toast toast;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//不自动弹出输入法
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // With neverBind or neverRenBind the layout is never inflated, so globalConstant, toast
        // and the buttons stay null and syn stays false. The handlers check for null because of
        // this, and the screen closes after the bind list is refreshed, or as soon as nothing more
        // can happen (no network, no token, a failed bind).
        boolean neverBind=this.getIntent().getBooleanExtra("neverBind", false);
        boolean neverRenBind=this.getIntent().getBooleanExtra("neverRenBind", false);
        // If both extras are set, neverBind wins and only the sina path runs.
        if(neverBind){
        	onSinaShareClick();
        }else if(neverRenBind){
        	onRenrenShareClick();
        }else{
        	setContentView(R.layout.synchronize);
    		syn=this.getIntent().getBooleanExtra("syn", false);
    		ImageView backLayout=(ImageView)this.findViewById(R.id.sys_synchronize);
    		// The back image returns RESULT_OK with an empty Intent, so the caller gets no data.
    		backLayout.setOnClickListener(new View.OnClickListener(){
        		public void onClick(View v) {
        			Intent data=new Intent();
        			//把返回数据存入Intent
        			setResult(RESULT_OK, data);
        			finish();
        		}
        	});
    		LinearLayout synchronizeContentLayout=(LinearLayout)this.findViewById(R.id.synchronize_content);
    		View synchronizeContentView= this.getLayoutInflater().inflate(R.layout.syn_set_2, null);
    		// Only the row is hidden; tv_renren_name and renrenButton are still found and updated
    		// like the sina ones.
    		RelativeLayout renren_bind=(RelativeLayout)synchronizeContentView.findViewById(R.id.renren_bind);
    		//隐藏人人绑定
    		renren_bind.setVisibility(View.GONE);
    		tv_sina_name=(TextView)synchronizeContentView.findViewById(R.id.tv_sina_name);
    		tv_renren_name=(TextView)synchronizeContentView.findViewById(R.id.tv_renren_name);
    		synchronizeContentLayout.addView(synchronizeContentView);
            globalConstant=new GlobalConstant(this);
            toast=new Toast(this.getApplicationContext());
            // Must follow addView, because initControls finds the buttons through the activity's
            // own findViewById.
            initControls();
        }
	}
	
	/**
	 * 初始化控件
	 */
	private void initControls(){
        // For each source, a bound entry shows the cached name and a cancel label; an unbound one
        // clears the cached name and the stored value keyed by account name plus suffix, e.g.
        // account "abc" gives key "abcrenren_account_name".
        sinaButton=(Button)this.findViewById(R.id.syn_set_item_bound_sina);
        renrenButton=(Button)this.findViewById(R.id.syn_renrenset_item_bound);
        if(isAccountBinding("renren")){
        	// An empty cached name keeps the layout's default text in the label.
        	if(!Constants.renren_account_name.equals("")){
        		tv_renren_name.setText(Constants.renren_account_name);
        	}
        	renrenButton.setText(R.string.a_cancel_bind);
		}else{
			Constants.renren_account_name = "";
			IxvilorApp.app.removeWeibo(IxvilorApp.app.userInfo.getAccount().getName()+"renren_account_name");
			tv_renren_name.setText(R.string.renren_weibo);
			renrenButton.setText(R.string.add_bind);
		}
        if(isAccountBinding("sina")){
			if(!Constants.sina_account_name.equals("")){
				tv_sina_name.setText(Constants.sina_account_name);
			}
			sinaButton.setText(R.string.a_cancel_bind);
		}else{
			Constants.sina_account_name = "";
			IxvilorApp.app.removeWeibo(IxvilorApp.app.userInfo.getAccount().getName()+"sina_account_name");
			tv_sina_name.setText(R.string.sina_weibo);
			sinaButton.setText(R.string.add_bind);
		}
        sinaButton.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
        		onSinaShareClick();
        	}
        });
        renrenButton.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
        		onRenrenShareClick();
        	}
        });
	}
	
	/**
	 * 点击新浪微博选项卡
	 */
	private void onSinaShareClick() {
		if (!(IxvilorApp.app.isNetWorkAvailable())) {
			if (globalConstant == null) { // opened only to bind, with no layout: say so and close
				UIUtil.showToast(R.string.no_connection);
				finish();
				return;
			}
			globalConstant.autoToastLength(
					this.getResources().getString(R.string.no_connection),
					toast);
			return;
		}
		if(isAccountBinding("sina")){
			// When the user signed in with a sina account, the sina bind cannot be cancelled here;
			// a toast is shown and nothing else happens.
			if(IxvilorApp.app.userInfo.getAccount().getAccountType()==UserAccount.ACCOUNT_TYPE_SINA){
				UIUtil.showToast(R.string.sina_acount_bind);
				return;
			}
			tryCancelBinding("sina", this.getResources().getString(R.string.cancel_syn_sina),this.getResources().getString(R.string.cancel_syn_sina_text));
		}else{
			bindingSinaWeibo();
		}
    }
	
	/**
	 * 点击人人微博选项卡*/
    private void onRenrenShareClick() {
    	if (!(IxvilorApp.app.isNetWorkAvailable())) {
			if (globalConstant == null) { // opened only to bind, with no layout: say so and close
				UIUtil.showToast(R.string.no_connection);
				finish();
				return;
			}
			globalConstant.autoToastLength(
					this.getResources().getString(R.string.no_connection),
					toast);
			return;
		}
    	if(isAccountBinding("renren")){
    		tryCancelBinding("renren", this.getResources().getString(R.string.cancel_syn_renren),this.getResources().getString(R.string.cancel_syn_renren_text));
		}else{
			//先加载人人登录页，加载完成后进入绑定
			WebView wv = new WebView(this);
			wv.loadUrl("https://login.renren.com/mlogin/auth/swipe");
			wv.setWebViewClient(new RenrenWebViewClient());
		}
    }
    
    /**
     * 询问是否取消绑定*/
    private void tryCancelBinding(final String bindingSource,String title,String msg){
    	new AlertDialog.Builder(getDialogContext())  
		  .setTitle(title)  
		  .setMessage(msg)  
		  .setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {  
			  public void onClick(DialogInterface dialog, int which) {  
				  // With no matching entry no thread or dialog is started, yet the list below is
				  // still cleared.
				  BindInfo bindInfo=getBindingInfo(bindingSource);
				  if(bindInfo!=null){
					  showProgressDialog();
					  new CancelBindThread(bindingSource,bindInfo.getPuid()).start();
					  
				  }
				  // The cached list is dropped before the server replies, so isAccountBinding
				  // reports unbound until GetBindThread stores a fresh list.
				  IxvilorApp.app.bindList=null;
				  IxvilorApp.app.saveBindList("");
				  if(bindingSource.equals("renren")){
					  // This WebView has no client set, so finishing this load does not open
					  // RenrenWeibo.
					  WebView wv = new WebView(SynchronizeActivity.this);
					  wv.loadUrl("https://login.renren.com/mlogin/auth/swipe");
				  }
			  }
		  })
		  .setNeutralButton("取消",new DialogInterface.OnClickListener() {  
			  public void onClick(DialogInterface dialog, int which) {  
				  
			  }  
		  })  
			  .show();
    }
    
    /**
     * 获取绑定信息*/
    private BindInfo getBindingInfo(String bindingSource){
    	// Linear scan returning the first entry whose usersrc equals bindingSource exactly; a null
    	// list or no match gives null.
    	BindInfo find=null;
    	if(IxvilorApp.app.bindList!=null){
    		for(int i=0;i<IxvilorApp.app.bindList.size();i++){
    			BindInfo tryBindInfo=IxvilorApp.app.bindList.get(i);
    			if(tryBindInfo.getUsersrc().equals(bindingSource)){
    				find=tryBindInfo;
    				break;
    			}
    		}
    	}
    	return find;
    }

    /**
     *  判断账号是否已经绑定 */
    private boolean isAccountBinding(String bindingSource){
    	BindInfo info=getBindingInfo(bindingSource);
    	if(info!=null){
    		return true;
    	}else{
    		return false;
    	}
    }
  
    /**
     * 显示绑定微博进度条*/
    private void showProgressDialog() {
		// Dismissing the old dialog first keeps a second tap from leaving an orphaned window on
		// screen.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}

		dialog = new ProgressDialog(this);
		dialog.setMessage(this.getResources().getString(R.string.wait_please));
		dialog.show();
	}
  
    /**
     * 进行新浪微博绑定*/
    private void bindingSinaWeibo(){
    	Intent sinaOAuthIntent = new Intent(this, SinaWeiboActivity.class);
		// Request code 0 selects the sina branch in onActivityResult.
		startActivityForResult(sinaOAuthIntent, 0);
    }
    
   
    /**
     * 进行人人绑定微博*/
    private void bindingRenWeibo(){
    	Intent renrenIntent = new Intent(this, RenrenWeibo.class);
		// Request code 1 selects the renren branch in onActivityResult.
		startActivityForResult(renrenIntent, 1);
    }
    
     /**
      * 释放资源*/
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the dialog from outliving its activity window.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Opened only to bind: a sign-in that brings no token leaves nothing to do here.
		if (!syn && (resultCode != RESULT_OK || intent == null || intent.getStringExtra("access_token") == null
				|| intent.getStringExtra("expires_in") == null)) {
			// finish() only schedules closing; the switch below still runs.
			finish();
		}
		switch (requestCode) {
			case 0://新浪微博
				switch (resultCode) {
					case RESULT_OK:
					if (intent != null && resultCode == RESULT_OK) {
						String sinaAcctoken = intent.getStringExtra("access_token");
						String expires_in = intent.getStringExtra("expires_in");
						// uid is passed on as returned, possibly null, and is used later to look
						// up the sina screen name.
						String uid = intent.getStringExtra("uid");
						if (sinaAcctoken != null && expires_in != null) {
							showProgressDialog();
							new BindThread("sina",uid,sinaAcctoken,"",expires_in).start();
						}
					}
					break;
				}
				break;
			case 1://人人网
				
				if (resultCode == RESULT_OK) {
					String renrenAcctoken = intent.getStringExtra("access_token");
					String expires_in = intent.getStringExtra("expires_in");
	
					if (renrenAcctoken != null && expires_in !=null) {
						showProgressDialog();
						// For renren the device IMEI fills the uid slot of the bind request.
						new BindThread("renren",IxvilorApp.app.userInfo.getIMEI(),renrenAcctoken,"",expires_in).start();
					}
				}
				break;
		}
	}
	
	/**
	* 绑定微博账号，成功后获取并保存账号名称
	*/
	private class BindThread extends Thread{
		 String src;
		 String uid;
		 String token;
		 String tokenSecret;
		 String expires_in;
		public BindThread(String srcM,String uidM,String tokenM,String tokenMSecret,String expires_inM){
			 src=srcM;
			 uid=uidM;
			 token=tokenM;
			 tokenSecret=tokenMSecret;
			 expires_in = expires_inM;
		}
		public void run(){
			byte[] buffer =null;
			int i=0;
			NetAgent netAgent = IxvilorApp.app.netAgent;
			// i runs 0..2, so bindSina is called at most three times with a 500 ms pause after
			// each null, about 1.5 s of waiting at worst.
			while(buffer==null&&i<=2){
				buffer = netAgent.bindSina(src,uid,token,tokenSecret,expires_in);
				if(buffer==null){
					try {
						Thread.sleep(500);
					} catch (Exception e) {}
					i++;
				}
			}
			String xml="";//接收到的xml
			if(buffer==null){
				handler.sendEmptyMessage(-1);
			}else {
				try {
					// On OutOfMemoryError xml stays empty and the parse below works on that.
					xml = new String(buffer);
				} catch (OutOfMemoryError e) {
					//分配内存出错，则又不处理
				}
				XMLBind xmlBind = new XMLBind();
				try {
				  // Parse errors are only logged; the outcome then rests on whatever xmlBind
				  // collected before the error.
				  Xml.parse(xml, xmlBind);
				} catch (Exception e) {
				  Log.d("ixvilor", e.getMessage());
				}
				//得到数据
				String result = xmlBind.getData();
				if(result==null||result.equals("")){
					handler.sendEmptyMessage(-1);
				}else{
					if(result.equals("0")){//绑定成功
						//如果为人人  则从网络上获取用户的人人名称并且保存到本地
						if(src.equals("renren")){
							// The TreeMap hands the parameters to Util.signature in key order:
							// access_token, call_id, v.
							TreeMap<String, String> treemap = new TreeMap<String, String>();
							// call_id is the current time in milliseconds, so it changes with
							// every request.
							treemap.put("call_id", String.valueOf(System.currentTimeMillis()));
							treemap.put("access_token", token);
							treemap.put("v", "1.0");
							com.ixvilor.group.mine.utils.Util.signature(treemap,IxvilorApp.app.RENREN_SECRET);
							String dataString=HttpAgent.postData("https://api.m.renren.com/api/profile/getInfo", treemap);
							System.out.println("------\ufffd\ufffd\ufffd\ufffd\ufffd\u00fb\ufffd--------"+dataString);
							Map<String, String > resultMap=JsonUtil.toMap(dataString);
							// If the profile call gives no user_name, the bind still counts as a
							// success; only the display name is missing.
							if(resultMap != null && resultMap.containsKey("user_name")){
								Constants.renren_account_name = resultMap.get("user_name");
								IxvilorApp.app.saveWeibo(IxvilorApp.app.userInfo.getAccount().getName()+"renren_account_name", resultMap.get("user_name"));
							}
						}else{
							WeiboParameters parameters = new WeiboParameters();
							parameters.add("access_token", token);
							parameters.add("uid", uid);
							String dataString = HttpManager.openUrl("https://api.weibo.com/2/users/show.json", "GET",parameters, "");
							// An empty or null response skips the name lookup; success is still
							// reported below.
							if(dataString!=null&&dataString.length()>0){
								Map<String, String > resultMap=JsonUtil.toMap(dataString);
								if(resultMap.containsKey("screen_name")){
									Constants.sina_account_name = resultMap.get("screen_name");
									Logger.s("-----Constants.sina_account_name--------" + Constants.sina_account_name);
									IxvilorApp.app.saveWeibo(IxvilorApp.app.userInfo.getAccount().getName()+"sina_account_name", resultMap.get("screen_name"));
								}
							}
						}
						// Sent after the name lookup, so the cached name is already set when
						// GetBindThread's list triggers the redraw.
						Message message=new Message();
						message.what=1;
						handler.sendMessage(message);
					}else{
						handler.sendEmptyMessage(-1);
					}
				}
			}
		}
	}
	
	/**
	* 人人登录页加载完成后进入绑定
	*/
	private class RenrenWebViewClient extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView follow redirects itself instead of handing them
			// elsewhere.
			return false;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			//进行人人绑定微博
			bindingRenWeibo();
			super.onPageFinished(view, url);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}
	}
	
   /**
	 * 取消微博账号绑定
	 */
	private class CancelBindThread extends Thread{
		String uid;
		String usersrc;
		/**
		 * Argument order is source first, then the bind's puid, the reverse of the field order.
		 */
		public CancelBindThread(String usersrcM,String uidM){
			 uid = uidM;
			 usersrc=usersrcM;
		}
		public void run(){
			byte[] buffer =null;
			int i=0;
			NetAgent netAgent = IxvilorApp.app.netAgent;
			// Up to three cancelBind calls, 500 ms apart, stopping at the first non-null reply.
			while(buffer==null&&i<=2){
				buffer = netAgent.cancelBind(usersrc,uid);
				if(buffer==null){
					try {
						Thread.sleep(500);
					} catch (Exception e) {}
					i++;
				}
			}
			String xml="";//接收到的xml
			if(buffer==null){
				handler.sendEmptyMessage(-1);
			}else{
				try {
					xml = new String(buffer);
				} catch (OutOfMemoryError e) {
					//分配内存出错，则又不处理
				}
				XMLBind xmlBind = new XMLBind();
				try {
				  Xml.parse(xml, xmlBind);
				} catch (Exception e) {
				  Log.d("ixvilor", e.getMessage());
				}
				//得到数据
				String result = xmlBind.getData();
				//判断数据是否正确
				if(result==null||result.equals("")){
					handler.sendEmptyMessage(-1);
				}else{
					if(result.equals("0")){//取消绑定成功
						Message message=new Message();
						message.what=2;
						handler.sendMessage(message);
					}else{
						handler.sendEmptyMessage(-1);
					}
				}
			}
		}
	}
	
	
	/**
	 * 获取绑定列表
	 */
	class GetBindThread extends Thread{
		public void run(){
			NetAgent netAgent = IxvilorApp.app.netAgent;
			List<BindInfo> bindList = netAgent.getBindList();
			//通知界面修改
			Message message = new Message();
			message.what =0;
			message.obj = bindList;
			bindHandler.sendMessage(message);
		}
	}
	
	/**
	 * Codes: 1 bind done, 2 cancel done, -1 failure, 0 also treated as a failure; the null checks
	 * cover the no-layout mode.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
				case 1:
					if(globalConstant!=null){
						globalConstant.autoToastShort(SynchronizeActivity.this.getResources().getString(R.string.already_bind), toast);
					}
					// The progress dialog stays up on purpose; bindHandler dismisses it once the
					// fresh list arrives.
					new GetBindThread().start();//重新获取绑定
					break;
				case 2:
					if(globalConstant!=null){
						globalConstant.autoToastShort(SynchronizeActivity.this.getResources().getString(R.string.cancel_bind), toast);
					}
					new GetBindThread().start();//重新获取绑定
					break;
				case -1:
					if(globalConstant!=null){
						globalConstant.autoToastShort(SynchronizeActivity.this.getResources().getString(R.string.again_auth), toast);
					}
					if(dialog!=null){
						dialog.dismiss();
						dialog=null;
					}
					// Opened only to bind, the screen closes on a failure too.
					if(!syn){
						SynchronizeActivity.this.finish();
					}
					break;
				case 0:
					//提示重新授权
					if(globalConstant!=null){
						globalConstant.autoToastLength(SynchronizeActivity.this.getResources().getString(R.string.again_auth), toast);
					}
					if(dialog!=null){
						dialog.dismiss();
						dialog=null;
					}
					//如果本界面不是同步界面则关闭
					if(!syn){
						SynchronizeActivity.this.finish();
					}
					break;
			}
		}
	};
	
	/**
	 * Runs on the main thread, so bindList and the views change only there.
	 */
	Handler bindHandler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
				case 0:
					// A null list is stored as is, and isAccountBinding then reports both sources
					// as unbound.
					IxvilorApp.app.bindList = (List<BindInfo>)msg.obj;
					if(dialog!=null){
						dialog.dismiss();
						dialog=null;
					}
					// Binding state is read from IxvilorApp here rather than from isAccountBinding.
					// Both are decided by the list stored just above.
					if(IxvilorApp.app.isWeiboBinding("sina")){//绑定并填充默认数据
						// sinaButton is null in no-layout mode, so the cached name and stored
						// value are only cleared when the screen was shown.
						if(sinaButton!=null){
							if(!Constants.sina_account_name.equals("")){
								tv_sina_name.setText(Constants.sina_account_name);
							}
							sinaButton.setText(R.string.a_cancel_bind);
						}
					}else{//未绑定并填充默认数据
						if(sinaButton!=null){
							Constants.sina_account_name = "";
							IxvilorApp.app.removeWeibo(IxvilorApp.app.userInfo.getAccount().getName()+"sina_account_name");
							tv_sina_name.setText(R.string.sina_weibo);
							sinaButton.setText(R.string.add_bind);
						}
					}
					
					if(IxvilorApp.app.isWeiboBinding("renren")){//绑定并填充默认数据
						if(renrenButton!=null){
							if(!Constants.renren_account_name.equals("")){
								tv_renren_name.setText(Constants.renren_account_name);
							}
							renrenButton.setText(R.string.a_cancel_bind);
						}
					}else{//未绑定并填充默认数据
						if(renrenButton!=null){
							Constants.renren_account_name = "";
							IxvilorApp.app.removeWeibo(IxvilorApp.app.userInfo.getAccount().getName()+"renren_account_name");
							tv_renren_name.setText(R.string.renren_weibo);
							renrenButton.setText(R.string.add_bind);
						}
					}
					// A bind or cancel started in no-layout mode ends here, after the list has
					// been refreshed.
					if(!syn){
						SynchronizeActivity.this.finish();
					}
					break;
			}
		}
	};
}
