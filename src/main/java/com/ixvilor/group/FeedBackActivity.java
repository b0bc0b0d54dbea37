/*
 * Collects a feedback text and a contact entry, checks them, and sends them off the main thread
 * while a progress dialog is shown. The submit button checks the network and the length, onIssue
 * strips control whitespace and rejects empty text, and doIssue opens the dialog and starts
 * FeedBackoutThread. That watcher starts FeedBackThread, which logs in if needed and sends, and
 * polls the shared volatile operSuccess flag for up to ten seconds. Both threads write result; the
 * watcher then posts MSG_FEEDBACK_FINISHED to myHandler, which closes the dialog and, when result
 * is 0, shows a success toast and closes the screen.
 */
package com.ixvilor.group;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixvilor.group.mine.widget.BuyProgressDialog;

public class FeedBackActivity extends AutoActivity {
	
	
	private EditText edit;
	private EditText contact;
	
	/**
	 * Limit of 500 characters used by the click hint, the text watcher and the submit check;
	 * submit accepts exactly 500, while both warnings already fire at 500.
	 */
	private final int TEXT_MAX = 500;
	public static final int MSG_FEEDBACK_FINISHED = 1;
	/**
	 * Written by the worker threads and read by the handler on the main thread; it starts at -1
	 * and the watcher sets it back to -1 on timeout.
	 */
	private volatile int result = -1;
	private BuyProgressDialog progressDialog = null;
	/**
	 * Elapsed-realtime stamp of the moment the dialog was shown, used only to decide whether a
	 * cancel request is honoured.
	 */
	private long progressStartTick = 0;
	
	/**
	 * Set by FeedBackThread to end the watcher's wait early; volatile so the polling thread sees
	 * the change.
	 */
	private volatile boolean operSuccess = false;
	/**
	 * In seconds: the watcher waits 10 * 1000 = 10000 ms, and a cancel is honoured only after 10 *
	 * 1000 * 6 = 60000 ms.
	 */
	private final int TIME_OUT = 10;
		
	Handler myHandler = new  Handler() 
    {
         public void handleMessage(Message msg)
         {
        	 // cancel request from the progress dialog
        	 if(msg.what == BuyProgressDialog.MSG_CANCEL)
        	 {
        		 long cur = SystemClock.elapsedRealtime();
        		 // Example: a cancel 30000 ms after the dialog opened is ignored and the dialog
        		 // stays until the finish message arrives.
        		 if(cur - progressStartTick > TIME_OUT * 1000 * 6 && progressDialog != null)
        		 {
        			 progressDialog.dismiss();
        			 progressDialog = null;
        		 }
        	 }
        	 else {
        		 	if(progressDialog != null)
        		 	{
        		 		progressDialog.dismiss();
        		 		progressDialog = null;
        		 	}
        		 // The finish message is sent with a delay, so it can arrive after the activity is
        		 // gone; the dialog is still dismissed first.
        		 if(isDestroyed())
        			 return;
        		 // The handler treats 0 as success; any other value leaves the screen open with no
        		 // message, so the user can submit again.
        		 if(result == 0)
        		 {
        			 String success = getResources().getString(R.string.feed_back_success);
        			 Toast toast=Toast.makeText(IxvilorApp.app, success, Toast.LENGTH_LONG); 			 
        			 toast.show();
        			 FeedBackActivity.this.finish();
        		 }
        	 }
         }
     };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.feedback);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		 ImageView backLayout = (ImageView) findViewById(R.id.sys_set_back);
		    
		  	backLayout.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					FeedBackActivity.this.finish();
				}
			});
		   	   
		    WindowManager windowManager = getWindowManager();
	        Display display = windowManager.getDefaultDisplay();
	        int screenHeight = display.getHeight();
	        
	        edit = (EditText) findViewById(R.id.comments_edit);
	        // The text box takes a third of the screen height, for example 1920 px gives 640 px.
	        edit.setHeight(screenHeight/3);
	        edit.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					if(edit.length()>= TEXT_MAX){
					Toast.makeText(FeedBackActivity.this, R.string.feed_back_edit_content_limit,Toast.LENGTH_SHORT).show();
					}
				}
	        });
	        contact = (EditText) findViewById(R.id.comments_contact_edit);
	        
	        setWordSize();
	        
	        Button btnIssue = (Button) findViewById(R.id.comments_issue);
	        
	        btnIssue.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Network is checked before length, so with no network the length warning is
					// never shown.
					if(IxvilorApp.app.isNetWorkAvailable()){
						if(edit.length() <= TEXT_MAX){
							onIssue();
						}else{
							Toast.makeText(FeedBackActivity.this, R.string.feed_back_edit_content_limit,Toast.LENGTH_SHORT).show();
						}
					}else{
			    		Toast toast=Toast.makeText(IxvilorApp.app, FeedBackActivity.this.getString(R.string.feed_no_net), Toast.LENGTH_SHORT); 			 
			    				toast.show();
			        }
					
				}
			});
	}

	
	private void onIssue(){
		// Tabs, carriage returns and line feeds are removed, but spaces stay, so text of only
		// spaces still passes the empty check below.
		String editMessage = edit.getText().toString().replaceAll("\t|\r|\n", "");
		String contactMessage = contact.getText().toString();
		// Example: input of just "\n\n" becomes "" after stripping and gets the no-input toast
		// instead of a request.
		if(editMessage == null || editMessage.length() == 0){
			
			
			Toast toast=Toast.makeText(this, R.string.feed_no_input, Toast.LENGTH_SHORT); 			 
			toast.show();
			return;
		}
		
		doIssue(editMessage,contactMessage);
		
	}
	
	private void doIssue(String text, String contactText) {
		String ing_tip = getResources().getString(R.string.feed_ing);
		
		// The dialog is shown before the thread starts, so progressStartTick is set before any
		// result can arrive.
		showProgressDialog(ing_tip);
		new FeedBackoutThread(text, contactText).start();
		
		
	}
	
	private void showProgressDialog(String message)
	{
		// Dismisses an earlier dialog so that at most one is open and progressDialog always points
		// to the visible one.
		if(progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		progressStartTick = SystemClock.elapsedRealtime();
		// myHandler is passed in so that cancelling the dialog reaches the MSG_CANCEL branch
		// above.
		progressDialog = IxvilorApp.showBuyProgressDialog(FeedBackActivity.this, message, myHandler);
	}
	
	
	 private void setWordSize(){
		  
		 edit.addTextChangedListener(new TextWatcher() {  
	            public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {  
	            }  
	            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {  
	            }  
	            public void afterTextChanged(Editable s) {  
	            	Log.d("ixvilor", "feedback_size:" + edit.length());
	            	// Runs after every edit, so each keystroke while at or over 500 characters
	            	// shows the warning again.
	            	if(edit.length() >= TEXT_MAX){
	            		Toast.makeText(FeedBackActivity.this, R.string.feed_back_edit_content_limit,Toast.LENGTH_SHORT).show();
	            	}
	            }  
	        });
	  }
	 
	 /**
	  * Worker that makes sure a session exists and then sends the feedback, reporting through
	  * result and operSuccess.
	  */
	 class FeedBackThread extends Thread {
			 String text;
			 String contactText;
			public  FeedBackThread(String text, String contactText) {
				this.text = text;
				this.contactText = contactText;
			}
			
		@Override
		public void run() {
			if (!IxvilorApp.app.netAgent.isSessionOnline()) {
				IxvilorApp.app.netAgent.doLogin();
				// A failed login ends the wait at once; after a good one the send below ends it.
				operSuccess = !IxvilorApp.app.netAgent.isSessionOnline();
			}

			// Checked again so that a failed login skips the send and leaves result unchanged.
			if (IxvilorApp.app.netAgent.isSessionOnline()) {
				result = IxvilorApp.app.netAgent.getFeedBack(text,contactText);
				operSuccess = true;
			}
		}
		};
		
		/**
		 * Watcher that bounds the wait for FeedBackThread and always ends by posting the finish
		 * message.
		 */
		class FeedBackoutThread extends Thread {
			String text;
			String contactText;
			public FeedBackoutThread(String text, String contactText) {
				this.text = text;
				this.contactText = contactText;
			}
			
			@Override
			public void run() {
				// Cleared before the worker starts; a true value left from an earlier submit would
				// otherwise end this wait at once.
				operSuccess = false;
				long startTime = SystemClock.elapsedRealtime();
				(new FeedBackThread(text,contactText)).start();
				while (IxvilorApp.app.threadForever && !operSuccess) {
					// Polls every 200 ms, about 50 times, until 10000 ms have passed.
					if ((SystemClock.elapsedRealtime() - startTime) < (TIME_OUT * 1000)) {
						try {
							Thread.sleep(200);
						} catch (Exception e) {
							e.printStackTrace();
						}
						continue;
					}

					// On timeout result becomes -1, so a late or missing reply is not reported as
					// success.
					result = -1;
					break;
				}
				
				// Also sent when the loop ends because threadForever turned false; the 500 ms
				// delay comes before the handler closes the dialog.
				myHandler.sendEmptyMessageDelayed(MSG_FEEDBACK_FINISHED, 500);
			}
		};
}
