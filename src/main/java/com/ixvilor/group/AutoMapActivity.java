/*
 * Map-screen base with the same lifecycle duties as AutoActivity, built on the AMap MapActivity.
 * Vector mode and the heap utilization target are set, and an earlier instance of the same class
 * is finished unless oneInstance is off. The instance then registers in the app activity list
 * before the superclass onCreate runs. Destroy unregisters it, stops both timers and recycles
 * tracked image bitmaps. The loading animation and the one-shot 10-second timer share one handler
 * exactly as in AutoActivity, and onSaveInstanceState skips the superclass call.
 */
package com.ixvilor.group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.amap.mapapi.map.MapActivity;
import com.ixvilor.group.mine.widget.BuyImageView;
import com.mobclick.android.MobclickAgent;

import dalvik.system.VMRuntime;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AutoMapActivity extends MapActivity  {
	private static final float TARGET_HEAP_UTILIZATION = 0.75f;
	
	/**
	 * Acts as a set: keys are the views to recycle on destroy, and values are always "".
	 */
	private Map<BuyImageView, String> imageViewMap = null;
	public String name;
	/**
	 * Checked by timerHandler so queued ticks after destroy are ignored.
	 */
	private boolean destroyed = false;
	/**
	 * Must be set by a subclass before it calls super.onCreate; only this class's onCreate reads
	 * it.
	 */
	private boolean oneInstance = true;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// horizontal
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// vertical
		}
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
			// show keyboard
		} else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
			// no keyboard
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Map mode is set before super.onCreate, ahead of the map setup.
		setMapMode(MAP_MODE_VECTOR);
		VMRuntime.getRuntime().setTargetHeapUtilization(
				TARGET_HEAP_UTILIZATION);
		if(oneInstance) {
			// Runs before this instance is registered, so only an earlier one can be found and
			// finished.
			Activity previous = IxvilorApp.app.getActivity(getClass());
			if(previous!=null) {
				previous.finish();
			}
		}
		name = getClass().getName();
		IxvilorApp.app.listActivity.add(this);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	protected void onDestroy(){
		Log.d("ixvilor","onDestroy:"+toString());
		destroyed = true;
		// The loading animation and the ten-second timer end with the screen.
		if(timerLoad != null){
			timerLoad.cancel();
		}
		closeTimer();
		if (imageViewMap != null) {
			for (Iterator<Map.Entry<BuyImageView, String>> it = imageViewMap.entrySet().iterator(); it.hasNext();) {
				Map.Entry<BuyImageView, String> entry = it.next();
				BuyImageView buyImageView = entry.getKey();
				buyImageView.recycleBitmap();
			}
			imageViewMap.clear();
			imageViewMap = null;
		}
		// Unregistered before super.onDestroy, mirroring the registration done before
		// super.onCreate.
		IxvilorApp.app.listActivity.remove(this);
		super.onDestroy();
	}
	
	protected Context getDialogContext() {
		Context context;
		// A parent activity, when present, is the context for dialogs.
		if (getParent() != null) {
			context = getParent();
		} else {
			context = this;
		}
		return context;
	}
	
	public void addImageView(BuyImageView buyImageView) {
		if(imageViewMap == null) {
			imageViewMap = new HashMap<BuyImageView, String>();
		}
		imageViewMap.put(buyImageView, "");
	}
	
	public boolean isDestroyed() {
		return destroyed;
	}
	
	public void setOneInstance(boolean oneInstance) {
		this.oneInstance = oneInstance;
	}
	
	// 不保存界面状态
	protected void onSaveInstanceState(Bundle outState) {
	}
	
	
	public ImageView loadImageView;	 // 显示等待的Imageview
	public Timer timerLoad = null; 		 // 等待的timer
	public TimerTask timerTaskLoad = null;
	/**
	 * Any message, from either timer, advances the loading frame unless the activity is destroyed.
	 */
	public Handler timerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(!isDestroyed()) {
				AutoMapActivity.this.onTimer();
			}
		}
	};
	public void showLoadView() {
		creatLoadView();
	}

	/**
	 * Only one loading timer runs; a previous one is cancelled before the new one starts.
	 */
	public void creatLoadView() {
		if(timerLoad != null){
			timerLoad.cancel();
		}
		timerLoad = new Timer();
		beginTimerOper();
	}
	
	public void beginTimerOper() {
		timerTaskLoad = null;
		timerTaskLoad = new TimerTask() {
			public void run() {
				Message message = new Message();
				message.what = 0;
				timerHandler.sendMessage(message);
			}
		};
		// Starts immediately and repeats every 100 ms from a Timer thread, so frames change
		// through the handler.
		timerLoad.schedule(timerTaskLoad, 0, 100);
	}

	private int loadImageIndex= 0; 

	public void onTimer() {
		int[] id = new int[]{R.drawable.loading01,R.drawable.loading02,
				R.drawable.loading03,R.drawable.loading04,
				R.drawable.loading05,R.drawable.loading06,
				R.drawable.loading07,R.drawable.loading08,
				R.drawable.loading09,R.drawable.loading10,
				R.drawable.loading11,
		};

		// Frames 0 to 10 are drawn; at 11 the index resets, then becomes 1 after the increment, so
		// that tick draws nothing.
		if (loadImageIndex < 11){
			Drawable d = getResources().getDrawable(id[loadImageIndex]);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			loadImageView.setBackgroundDrawable(d);
		}else {
			loadImageIndex=0;
		}
		loadImageIndex++;
	}
	
	private Timer timer=null;
	private TimerTask task=null;
	
	public static final int MSG_TIMER = 4;
	
	public void setTimer()
	{
		// Does nothing while a timer is pending; otherwise MSG_TIMER is sent once, 10000 ms later.
		if(timer == null){
			timer=new Timer();
			task=new TimerTask() {
				
				@Override
				public void run() {
					Message msg=new Message();
					msg.what=MSG_TIMER;
					timerHandler.sendMessage(msg);
				}
			};
			timer.schedule(task, 10000);
		}
	}
	public void closeTimer()
	{
		if(timer!=null){
			timer.cancel();
		}
		if(task!=null){
			task.cancel();
		}
		// Nulled so setTimer can start a new countdown.
		timer=null;
		task=null;
	}
	
	/**
	 * Stops the animation only; the background of loadImageView is left as the last frame.
	 */
	public void hideLoadView() {
		if(timerLoad != null){
			timerLoad.cancel();
			timerLoad = null;
		}
		if(timerTaskLoad != null){
			timerTaskLoad.cancel();
			timerTaskLoad = null;
		}
	}
	
	@Override
	public synchronized void startActivity(Intent intent) {
		super.startActivity(intent);
	}
	
	@SuppressWarnings("unchecked")
	protected <T extends View> T getViewByID(int id) {
		return (T) findViewById(id);
	}

}
