/*
 * Background service that runs two periodic jobs and also handles taps on the notifications it
 * posts. DealThread wakes every 30 seconds, reloads reminder settings through RemindDbAdapter, and
 * within the daily reminder minute runs ticketDue at most once per date. ActiveTask runs on a
 * Timer every 30 minutes during 9:00–21:59. It fetches a daily message for the stored city and,
 * depending on the message type, fetches a topic or product page or compares a version code before
 * notifying. Each notification's PendingIntent restarts this service with an "op" extra, which
 * onStart hands to doByOp to open the matching screen. The fields remindSecond, userId, city, id
 * and attemptCount are shared between onCreate, DealThread and ActiveTask.
 */
package com.ixvilor.group;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.util.Xml;

import com.ixvilor.group.mine.db.RemindDbAdapter;
import com.ixvilor.group.mine.domain.DailyBuyRemind;
import com.ixvilor.group.mine.domain.Product;
import com.ixvilor.group.mine.domain.Ticket;
import com.ixvilor.group.mine.domain.Topics;
import com.ixvilor.group.mine.parser.XML2DailyBuyRemind;
import com.ixvilor.group.mine.parser.XML2Product;
import com.ixvilor.group.mine.parser.XML2Ticket;
import com.ixvilor.group.mine.parser.XML2Topics;
import com.ixvilor.group.mine.utils.Logger;
import com.ixvilor.group.mine.utils.http.HttpAgent;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.xml.sax.SAXException;

public class RemindService extends Service {
	/**
	 * These ids serve as notification ids, PendingIntent request codes and the "op" values that
	 * doByOp switches on, so each must stay distinct.
	 */
	public static final int UPDATE_REMIND_NOTIFICATION_ID = 2;
	public static final int PRODUCT_REMIND_NOTIFICATION_ID = 0;
	public static final int TOPICS_REMIND_NOTIFICATION_ID = 1;
	public static final int TICKET_DUE_REMIND_NOTIFICATION_ID = 3;
	public static final String MY_NAME = "RemindService";

	/**
	 * Set to true on each settings reload in DealThread. Cleared after a reminder fires or once
	 * the current time has passed the reminder window.
	 */
	private boolean isRequestRemind = true;
	private boolean isDailyBuyRemind;
	private boolean isTicketDueRemind;
	private String remindTime;
	/**
	 * remindSecond is the window start in seconds since midnight, plus 0–9 random seconds.
	 * remindLastSecond is the start without the random part plus 59. For "09:30", the window ends
	 * at 34259 and starts between 34200 and 34209.
	 */
	private int remindSecond;
	private int remindLastSecond;
	private RemindDbAdapter remindDbAdapter = null;
	/**
	 * "0" stands for no signed-in user; getUsePersonParams and ticketDue both stop on it.
	 */
	private String userId = "0";

	/**
	 * Scratch objects reused across calls; they are passed to RemindDbAdapter.getDate and used by
	 * getCurrentTotalSecond.
	 */
	private Calendar calendar = Calendar.getInstance();
	private StringBuilder sb = new StringBuilder(10);

	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not supported; the service is only started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Closes any adapter left over from an earlier instance before opening a new one.
		if (remindDbAdapter != null) {
			remindDbAdapter.close();
			remindDbAdapter = null;
		}
		remindDbAdapter = new RemindDbAdapter(this);
		// If opening fails, onCreate returns before the thread and timer start, so this instance
		// posts no reminders.
		try {
			remindDbAdapter.open();
		} catch (Exception e) {
			remindDbAdapter.close();
			return;
		}
		// Settings must be loaded before DealThread starts, because it compares against
		// remindSecond. getSomeParams fills city and id before ActiveTask first reads them.
		getUseParams();
		getSomeParams();
		new DealThread().start();
		if (timer == null) {
			timer = new Timer();
		}
		if (task == null) {
			task = new ActiveTask();
		}
		// First run after 1 second, then every 1,800,000 ms (30 minutes).
		timer.schedule(task, 1 * 1000, 30*60 * 1000);

	}
	/**
	 * Created only if null and cancelled in onDestroy.
	 */
	ActiveTask task;
	Timer timer;

	/**
	 * Reloads id from the "ActiveMsg" string, the id of the last daily message handled. The city
	 * code comes from the app first, then from the stored "city_code". If both are null or empty,
	 * city keeps its previous value.
	 */
	private void getSomeParams() {
		String cityCode= IxvilorApp.app.getCityCode();
		id= IxvilorApp.app.loadSharedString("ActiveMsg");
		if (cityCode==null||cityCode.equals("")) {
			
			  cityCode= IxvilorApp.app.loadSharedString("city_code");
			  
		}
		if (cityCode!=null&&!cityCode.equals("")) {
			city=cityCode;
		}

	}

	/**
	 * Reads today's general settings row. If getDate cannot be parsed, useDate stays 0 and the
	 * query is skipped. With no row, the defaults apply: daily reminder on and time "09:30". With
	 * a row, its flag and time are used and its use_date is passed to deleteInvalidPublicRecord.
	 */
	private void getUseParams() {
		if (remindDbAdapter == null) {
			remindDbAdapter = new RemindDbAdapter(this);
		}
		int useDate = 0;
		try {
			// Any parse failure is swallowed and leaves useDate at 0.
			useDate = Integer.parseInt(RemindDbAdapter.getDate(calendar, sb));
		} catch (Exception e) {
		}
		Cursor useSystemCursor = null;
		RemindDbAdapter tmpDb = remindDbAdapter;
		if (useDate != 0) {
			useSystemCursor = tmpDb.getUsePublicRecord(useDate);
		}
		int count = 0;
		if (useSystemCursor != null) {
			count = useSystemCursor.getCount();
		}
		if (count > 0) {
			useSystemCursor.moveToFirst();
			isDailyBuyRemind = Boolean
					.parseBoolean(useSystemCursor.getString(useSystemCursor
							.getColumnIndexOrThrow("is_daily_buy_remind")));
			remindTime = useSystemCursor.getString(useSystemCursor
					.getColumnIndexOrThrow("remind_time"));
			useDate = useSystemCursor.getInt(useSystemCursor
					.getColumnIndexOrThrow("use_date"));
			tmpDb.deleteInvalidPublicRecord(useDate);
		} else if (count == 0) {
			isDailyBuyRemind = Boolean.parseBoolean("true");
			remindTime = "09:30";
		}
		// Example: "09:30" gives (9*60+30)*60 = 34200.
		remindSecond = convertTime(remindTime);
		remindLastSecond = remindSecond + 59;
		// The random offset is added after remindLastSecond is fixed, so only the start of the
		// window moves.
		remindSecond = remindSecond + (int) (Math.random() * 10);
		if (useSystemCursor != null) {
			useSystemCursor.close();
		}
		// Per-user settings are reloaded on every general reload.
		getUsePersonParams();
	}

	/**
	 * Takes the user id from the app's account, falling back to the stored "account_uid". When it
	 * is still "0", ticket reminders are switched off and no query is made. Otherwise it reads
	 * today's per-user row the same way as getUseParams, defaulting the ticket flag to true.
	 */
	private void getUsePersonParams() {
		if (remindDbAdapter == null) {
			remindDbAdapter = new RemindDbAdapter(this);
		}
		userId = ""
				+ IxvilorApp.app.userInfo.getAccount().getUserId();
		if (userId == null || userId.equals("0")) {
			SharedPreferences sp = getSharedPreferences("ixvilor", MODE_PRIVATE);
			userId = "" + sp.getInt("account_uid", 0);
			if (userId == null || userId.equals("0")) {
				isTicketDueRemind = false;
				return;
			}
		}
		Cursor useSystemCursor = null;
		int useDate = 0;
		RemindDbAdapter tmpDb = remindDbAdapter;
		useDate = Integer.parseInt(RemindDbAdapter.getDate(calendar, sb));
		useSystemCursor = tmpDb.getUsePersonRecord(useDate, userId);
		int count = 0;
		if (useSystemCursor != null) {
			count = useSystemCursor.getCount();
		}
		if (count > 0) {
			useSystemCursor.moveToFirst();
			isTicketDueRemind = Boolean
					.parseBoolean(useSystemCursor.getString(useSystemCursor
							.getColumnIndexOrThrow("is_ticket_due_remind")));
			useDate = useSystemCursor.getInt(useSystemCursor
					.getColumnIndexOrThrow("use_date"));
			// Passes the row's own use_date and the user id to deleteInvalidPersonRecord.
			tmpDb.deleteInvalidPersonRecord(useDate, userId);
		} else if (count == 0) {
			isTicketDueRemind = Boolean.parseBoolean("true");
		}
		if (useSystemCursor != null) {
			useSystemCursor.close();
		}
	}

	/**
	 * Parses "H:MM" into seconds since midnight: hours before the colon times 3600 plus minutes
	 * after it times 60. A string without a colon makes substring(0, -1) throw.
	 */
	private int convertTime(String time) {
		int total = ((Integer.parseInt(time.substring(0, time.indexOf(":"))) * 60 + Integer
				.parseInt(time.substring(time.indexOf(":") + 1))) * 60);
		return total;
	}

	/**
	 * Loops while IxvilorApp.app.threadForever is true. Each pass compares the current second of
	 * the day against the reminder window.
	 */
	class DealThread extends Thread {

		@Override
		public void run() {
			long visitTime = System.currentTimeMillis();
			while (IxvilorApp.app.threadForever) {
				long curTime = System.currentTimeMillis();
				int now = getCurrentTotalSecond();
				// The loop sleeps half a minute, so this re-read runs on every pass after the first.
				// It also re-arms isRequestRemind, which then disarms again at the next pass
				// outside the window.
				if (curTime - visitTime >= 5 * 1000) {
					// 每5秒重新读取一次提醒设置
					isRequestRemind = true;
					getUseParams();
					visitTime = curTime;
				}
				if (isRequestRemind) {
					// Example: with remindSecond 34205 and remindLastSecond 34259, a pass at now
					// 34230 falls inside the window.
					if (now >= remindSecond && now <= remindLastSecond) {
						String date=RemindDbAdapter.getDate(calendar, sb);
						SharedPreferences mySharedPreferences=getSharedPreferences("ixvilor", MODE_PRIVATE);
						// "isReminded" holds the date of the last reminder sent. A match means
						// today's reminder is already done, so nothing happens.
						String isReminded = mySharedPreferences
								.getString("isReminded", "");
						if(isReminded.equals(date)){
							
						}else{
							// The date is committed before dealRemind runs, so a failure inside
							// dealRemind still counts as today's reminder.
							mySharedPreferences.edit().putString("isReminded", date).commit();
							dealRemind();
							isRequestRemind = false;
						}
						
					} else if (remindSecond < now) {
						isRequestRemind = false;
					}
				}
				try {
					// Shorter than the reminder window (50 to 59 s), so one pass falls inside it.
					Thread.sleep(30 * 1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

	}

	/**
	 * Only the ticket branch does any work.
	 */
	private void dealRemind() {

		if (isTicketDueRemind) {
			ticketDue();
		}
		if (isDailyBuyRemind) {
		}
	}

	@Override
	public void onDestroy() {
		// DealThread is not stopped here; its loop ends only when IxvilorApp.app.threadForever
		// turns false.
		super.onDestroy();
		System.out.println("onDestroy");
		if (remindDbAdapter != null) {
			remindDbAdapter.close();
			remindDbAdapter = null;
		}
		if(timer!=null){
			timer.cancel();
			timer=null;
		}
		if(task!=null){
			task.cancel();
			task=null;
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// The intent can be null when the system restarts the service. A missing "op" becomes -1
		// and is ignored.
		if (intent != null) {
			int op = intent.getIntExtra("op", -1);
			doByOp(intent, op);
		}
	}

	/**
	 * Routes a notification tap by op. If no activities are tracked, Main is started with the
	 * extras. Otherwise child activities are closed, and the tracked IndexActivity (or Main, for
	 * tickets) decides between a direct screen and restarting from Main.
	 */
	private void doByOp(Intent intent, int op) {
		if (op == -1)
			return;
		switch (op) {
		case PRODUCT_REMIND_NOTIFICATION_ID:
			// Product may be null if the extra is absent. The background request is then skipped,
			// but curProduct is still set to null.
			final Product pro = (Product)intent.getSerializableExtra("product");
			Bundle bundle = new Bundle();
			bundle.putSerializable("product", pro);
			bundle.putBoolean("isProFromService", true);
			
			//后台请求一次surl
			if(pro!=null){
				// The GET runs on its own thread so onStart, which runs on the main thread, does
				// not wait on the network. The response is ignored.
				new Thread(){
					@Override
					public void run() {					
						HttpAgent.get(pro.getSurl(),false);
					}
				}.start();
			}

			IxvilorApp.app.curProduct = pro;
			if (IxvilorApp.app.listActivity.size() == 0) {// 第一次或者被killed掉
				Intent showIntent = new Intent(IxvilorApp.app, Main.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				showIntent.putExtras(bundle);
				IxvilorApp.app.startActivity(showIntent);
			} else if (IxvilorApp.app.listActivity.size() > 0) {
				IxvilorApp.app.closeChildActivity();
				Activity mainActivity=IxvilorApp.app.getActivity(IndexActivity.class);
				if(mainActivity!=null){	
					Intent showIntent = new Intent(IxvilorApp.app,ProductActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// Only the ProductActivity path adds the "type" extra.
					bundle.putString("type", "type");
					showIntent.putExtras(bundle);
					IxvilorApp.app.startActivity(showIntent);
				}else{//说明main界面已经被销毁了
					IxvilorApp.app.closeAllActivity();
					Intent showIntent = new Intent(IxvilorApp.app,Main.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					showIntent.putExtras(bundle);
					IxvilorApp.app.startActivity(showIntent);
				}
				
			}
			break;
		case TOPICS_REMIND_NOTIFICATION_ID:
			
			final Topics topics = (Topics) intent.getSerializableExtra("topics");
			Bundle bundleTop = new Bundle();
			bundleTop.putSerializable("topics", topics);
			bundleTop.putBoolean("isTopFromService", true);
			if(topics!=null){
				new Thread(){
					@Override
					public void run() {					
						HttpAgent.get(topics.getSurl(),false);
					}
				}.start();
			}

			if (IxvilorApp.app.listActivity.size() == 0) {// 第一次或者被killed掉
				Intent showIntent = new Intent(IxvilorApp.app, Main.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				showIntent.putExtras(bundleTop);
				IxvilorApp.app.startActivity(showIntent);
			} else if (IxvilorApp.app.listActivity.size() > 0) {
				IxvilorApp.app.closeChildActivity();
				Activity mainActivity=IxvilorApp.app.getActivity(IndexActivity.class);
				if(mainActivity!=null){	
					// The first character of the topic type picks the screen: "1" opens the list,
					// "2" the web page, and "3" with target "1" the movie ticket screen. Any other
					// value starts nothing.
					if(topics.getType().substring(0, 1).equals("1")){
						Intent showIntent = new Intent(IxvilorApp.app, TopicsListActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						showIntent.putExtras(bundleTop);
						IxvilorApp.app.startActivity(showIntent);
						
					}else if(topics.getType().substring(0, 1).equals("2")){
						Intent showIntent = new Intent(IxvilorApp.app, TopicsWebActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						showIntent.putExtras(bundleTop);
						IxvilorApp.app.startActivity(showIntent);
					}else if(topics.getType().substring(0, 1).equals("3")){
						if(topics.getTarget().equals("1")){
							IxvilorApp.app.curMovieTicketIndex=1;//got to movie ticket activity
							
							Intent showIntent = new Intent(this, MovieTicketActivity.class)
									.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							showIntent.putExtra("movie_ticket_index",
									IxvilorApp.app.curMovieTicketIndex);
							startActivity(showIntent);
						}
					}
				}else{//说明main界面已经被销毁了
					IxvilorApp.app.closeAllActivity();
					Intent showIntent = new Intent(IxvilorApp.app,Main.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					showIntent.putExtras(bundleTop);
					IxvilorApp.app.startActivity(showIntent);
				}
				
			}
			
			
			break;
			case UPDATE_REMIND_NOTIFICATION_ID:
				
				// Only the isUpdateFromService flag is passed on; the "vertionCoder" extra set by
				// showNotification is not read here.
				final Bundle bundleUpdate = new Bundle();
				bundleUpdate.putBoolean("isUpdateFromService", true);
				if (IxvilorApp.app.listActivity.size() == 0) {//说明程序被killed掉了
					Intent showIntent = new Intent(IxvilorApp.app,Main.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					showIntent.putExtras(bundleUpdate);
					IxvilorApp.app.startActivity(showIntent);
				} else if (IxvilorApp.app.listActivity.size() > 0) {
					IxvilorApp.app.closeChildActivity();
					Activity mainActivity=IxvilorApp.app.getActivity(IndexActivity.class);
					if(mainActivity!=null){//说明main还存在
						Intent showIntent =new Intent(IxvilorApp.app,IndexActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						showIntent.putExtras(bundleUpdate);
						IxvilorApp.app.startActivity(showIntent);
					}else{//说明main界面已经被销毁了
						IxvilorApp.app.closeAllActivity();
						Intent showIntent = new Intent(IxvilorApp.app,Main.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						showIntent.putExtras(bundleUpdate);
						IxvilorApp.app.startActivity(showIntent);
					}
					
				}
				break;
			case TICKET_DUE_REMIND_NOTIFICATION_ID:
				if(IxvilorApp.app.listActivity.size()==0){//第一次或者程序被killed掉
					// Started without extras.
					Intent showIntent = new Intent(IxvilorApp.app, Main.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					IxvilorApp.app.startActivity(showIntent);
				}else{
					
					// Only when Main is not found, any open MyIxvilorActivity is finished and a
					// fresh one is started.
					Activity mainActivity=IxvilorApp.app.getActivity(Main.class);
					if(mainActivity==null){
						Activity accontActivity=IxvilorApp.app.getActivity(MyIxvilorActivity.class);
						if(accontActivity!=null){
							accontActivity.finish();
						}
						Intent showIntent = new Intent(this, MyIxvilorActivity.class)
								.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(showIntent);
					}
				}
				break;
		}
	}

	/**
	 * 得到当前系统的总时间当前总秒
	 */
	private int getCurrentTotalSecond() {
		int total = 0;
		long curTime = System.currentTimeMillis();
		calendar.setTimeInMillis(curTime);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		// Example: 14:05:30 gives (14*60+5)*60+30 = 50730.
		total = ((hour * 60 + minute) * 60 + second);
		return total;
	}

	/**************************************
	 * 通知用户即将到期的优惠券
	 **************************************/
	private void ticketDue() {
		// No signed-in user means no tickets to check.
		if (userId == null || userId.equals("0"))
			return;

		// Uses the cached ticket list stored under the key userId + "_1". A null or empty cache
		// skips the whole check.
		String urlTicketList = IxvilorApp.app.loadTicketList(userId + "_" + "1");
		if (urlTicketList != null && urlTicketList.length() != 0) {
			XML2Ticket xml2Ticket = new XML2Ticket();
			try {
				// Parse errors are only logged, and processing continues with whatever was
				// collected.
				Xml.parse(urlTicketList, xml2Ticket);
			} catch (final Exception e) {
				Log.d("dealapp", e.getMessage());
			}

			if (xml2Ticket == null || xml2Ticket.getTickets().size() == 0) {
				return;
			} else {
				// After a non-empty parse, the same XML is also given to setXMLToList and
				// setProductToList.
				xml2Ticket.setXMLToList(urlTicketList);
				xml2Ticket.setProductToList(urlTicketList);
			}

			Ticket dueTicket = null;
			for (int i = 0; i < xml2Ticket.getTickets().size(); i++) {
				Ticket ticket = xml2Ticket.getTickets().get(i);
				int status = IxvilorApp.getTicketStatus(ticket);
				// Takes the first ticket whose status has the 4 bit set. Tickets whose product
				// type is "5", or whose priceOff is "0" or "0.0", are skipped. At most one
				// notification is posted, naming that ticket's product.
				if ((status & 4) != 0) {
					if(ticket.getProduct().getType()!=null&&ticket.getProduct().getType().equals("5")){//类型5不处理
						
					}else if(ticket.getProduct().getPriceOff()!=null&&(ticket.getProduct().getPriceOff().equals("0")||ticket.getProduct().getPriceOff().equals("0.0"))){//不在通知范围
						
					}else{
						dueTicket = ticket;
						break;
					}
				}
			}
			if (dueTicket == null) {
				return;
			}
			String productName = dueTicket.getProduct().getName();
			showNotification(
					String.format(getString(R.string.ticket_due), productName),
					getString(R.string.more_ticket_due_remind),
					TICKET_DUE_REMIND_NOTIFICATION_ID);
		}
	}

	/**
	 * Posts a notification whose tap restarts this service with "op" set to notifyId. The full
	 * title is the ticker text, and titles over 15 characters are cut to 15 plus "..." for the
	 * content title; a 20-character title shows its first 15. The request code is notifyId and
	 * FLAG_UPDATE_CURRENT is set, so a later notification with the same id replaces the earlier
	 * one and its extras.
	 */
	private void showNotification(String title, String msg, int notifyId) {
		String firstText = title;
		if (title.length() > 15) {
			firstText = title.substring(0, 15) + "...";
		}
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification notify = new Notification(R.drawable.notification_icon,
				title, System.currentTimeMillis());
		notify.flags = Notification.FLAG_AUTO_CANCEL;
		Intent intent = new Intent(this, RemindService.class);
		Bundle bundle = new Bundle();
		bundle.putInt("op", notifyId);
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getService(this, notifyId,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notify.setLatestEventInfo(this, firstText, msg, contentIntent);
		mNotificationManager.notify(notifyId, notify);
	}

	/**
	 * Same as above, adding the product that doByOp reads under "product".
	 */
	private void showNotification(String title, String msg, int notifyId, Product pro) {
		String firstText = title;
		if (title.length() > 15) {
			firstText = title.substring(0, 15) + "...";
		}
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification notify = new Notification(R.drawable.notification_icon,
				title, System.currentTimeMillis());
		notify.flags = Notification.FLAG_AUTO_CANCEL;
		Intent intent = new Intent(this, RemindService.class);
		Bundle bundle = new Bundle();
		bundle.putInt("op", notifyId);
		bundle.putSerializable("product", pro);
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getService(this, notifyId,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notify.setLatestEventInfo(this, firstText, msg, contentIntent);
		mNotificationManager.notify(notifyId, notify);
	}
	
	/**
	 * Same as above, adding the topic that doByOp reads under "topics".
	 */
	private void showNotification(String title, String msg, int notifyId, Topics top) {
		String firstText = title;
		if (title.length() > 15) {
			firstText = title.substring(0, 15) + "...";
		}
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification notify = new Notification(R.drawable.notification_icon,
				title, System.currentTimeMillis());
		notify.flags = Notification.FLAG_AUTO_CANCEL;
		Intent intent = new Intent(this, RemindService.class);
		Bundle bundle = new Bundle();
		bundle.putInt("op", notifyId);
		bundle.putSerializable("topics", top);
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getService(this, notifyId,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notify.setLatestEventInfo(this, firstText, msg, contentIntent);
		mNotificationManager.notify(notifyId, notify);
	}
	/**
	 * Same as above, adding verCode under "vertionCoder".
	 */
	private void showNotification(String title, String msg, int notifyId, int verCode) {
		String firstText = title;
		if (title.length() > 15) {
			firstText = title.substring(0, 15) + "...";
		}
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification notify = new Notification(R.drawable.notification_icon,
				title, System.currentTimeMillis());
		notify.flags = Notification.FLAG_AUTO_CANCEL;
		Intent intent = new Intent(this, RemindService.class);
		Bundle bundle = new Bundle();
		bundle.putInt("op", notifyId);
		bundle.putInt("vertionCoder", verCode);
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getService(this, notifyId,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notify.setLatestEventInfo(this, firstText, msg, contentIntent);
		mNotificationManager.notify(notifyId, notify);
	}
	XML2DailyBuyRemind xml2DailyBuyRemind = null;
	/**
	 * Caps ActiveTask's fetch loop at five tries and is reset at the start of each run.
	 */
	int attemptCount=0;
	private String id;
	/**
	 * True only until the first fetch made since this service instance was created.
	 */
	boolean isFirst=true;
	private String city="";
	/**
	 * visitTime records when the daily message URL was last requested; it sets the 2-minute gap
	 * between requests.
	 */
	class ActiveTask extends TimerTask{
		long visitTime = System.currentTimeMillis();

		@Override
		public void run() {
			String xml="";
			
			long nowTime=System.currentTimeMillis();
			// The URL is built before getSomeParams runs, so it uses the city loaded by the
			// previous call.
			String uri=IxvilorApp.app.getDailyMessageUrl(city);
		    getSomeParams();
		    System.out.println("----------------");
		    // Each run makes its own tries.
		    attemptCount=0;
	    	//只在9:00~22:00之间请求数据
	    	Date date = new Date(System.currentTimeMillis());
	    	// If reading the hour fails, 9 is kept, which passes the time check.
	    	int hour=9;
			try {
				Calendar ca = Calendar.getInstance();
		    	ca.setTime(date);
				hour=ca.get(Calendar.HOUR_OF_DAY);
			} catch (Exception e) {
			}
			// Hours 9 to 21 cover 9:00 through 21:59.
			if(9<=hour&&hour<=21){//先判断时间
				// 1、拿到url，并解析出link请求具体链接
				while(attemptCount<5){//最多尝试5次
				Logger.s("====\u00fb\ufffd\ufffd\u05b4\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0221\ufffd\ufffd\ufffd===>>>>>>");
				System.out.println(attemptCount+"----------");
				nowTime=System.currentTimeMillis();
				if(isFirst){
					isFirst=false;
					visitTime=nowTime;
					byte[] buffer = HttpAgent.get(uri,false);
					Logger.s("=isfirst====\u0221\ufffd\ufffd\u03e2url===>>>>>>>"+uri);
					Logger.s("=isfirst===\u0221\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u03e2\ufffd\ufffd\ufffd\u05bd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u05b7====>>>>>>>"+buffer);
					if(buffer!=null){
						try {//防止内存溢出
							// Bytes are decoded with the platform default charset. An
							// OutOfMemoryError is caught, leaving the loop to try again.
							xml=new String(buffer);
							Logger.s("====\u0221\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u03e2xml===>>>>>>"+xml);
							break;
							} catch (OutOfMemoryError e) {
							}
					}
				}else{
					if(nowTime-visitTime>=1000*60*2){//2分钟请求一次
				    visitTime=nowTime;
				    byte[] buffer = HttpAgent.get(uri,false);
					Logger.s("=====\u0221\ufffd\ufffd\u03e2url===>>>>>>>"+uri);
					Logger.s("=====\u0221\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u03e2\ufffd\ufffd\ufffd\u05bd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u05b7===>>>>>>>"+buffer);
					if(buffer!=null){
						try {//防止内存溢出
							xml=new String(buffer);
							Logger.s("=====\u0221\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u03e2xml===>>>>>>>"+xml);
							break;
						} catch (OutOfMemoryError e) {
						}
					}
					}
				}
			
				attemptCount++;
				try {
					Thread.sleep(1000*5);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		    Logger.s(xml);
			// An empty xml means no request returned data during this run, so the run ends.
			if(xml!=null&&!xml.equals("")){
				xml2DailyBuyRemind=null;
				xml2DailyBuyRemind = new XML2DailyBuyRemind();
				try {
					// A SAXException is printed and the reminders parsed so far are still used.
					Xml.parse(xml, xml2DailyBuyRemind);
				} catch (SAXException e) {
					e.printStackTrace();
				}
				List<DailyBuyRemind> dailyBuyReminds = new ArrayList<DailyBuyRemind>();
				dailyBuyReminds = xml2DailyBuyRemind.getDailyBuyReminds();
				if(dailyBuyReminds!=null&&dailyBuyReminds.size()>0){
					// 2、拿到链接请求数据显示通知
					SharedPreferences mySharedPreferences=getSharedPreferences("ixvilor", MODE_PRIVATE);
					String buyProductDetailUrl = "";
					String topUrl="";
					// Only the first reminder in the list is used; its value and id drive
					// everything below.
					String activeStr=dailyBuyReminds.get(0).getVal();
					String active=dailyBuyReminds.get(0).getIdString();
					// This id was handled before, so nothing more is fetched for it.
					if (id.equals(active)) {
						attemptCount=5;
					}
					// A reminder with an empty id ends the run.
					if(!active.equals("")){
						if (!id.equals(active)) {
							boolean isFirstTime=true;
					 {
						DailyBuyRemind dailyBuyRemind = dailyBuyReminds.get(0);
						String pageXml="";
						long oldTime=System.currentTimeMillis();
						// Up to five tries, with a 5-second sleep after each try that does not
						// break out. The first try fetches at once. Later tries fetch only when
						// over 5000 ms have passed, which the sleep normally ensures.
						for (int i = 0; i < 5; i++) {//尝试5次
							long nTime = System.currentTimeMillis();
							if (isFirstTime) {//第一次直接进入
								isFirstTime=false;
								// Type "1" fetches the city's home page XML, type "2" the product
								// detail XML, and type "4" needs no page. Any other type never
								// fetches, so pageXml stays empty and nothing is posted.
								if(dailyBuyRemind.getType().equals("1")){//首页推荐 首页
									topUrl = String.format("http://mp.dealsite.example/china/%s/home_1.xml", city);
									byte[] buffer = HttpAgent.get(topUrl, false);
									if(buffer!=null){
										try {
											pageXml=new String(buffer);
											break;
										} catch (OutOfMemoryError e) {}
									}
								}else if(dailyBuyRemind.getType().equals("2")){//商品
									String productId=dailyBuyRemind.getVal();
									// The product id divided by 10000 names the folder; for
									// example, 1234567 gives 123. A non-numeric value throws
									// NumberFormatException.
									int parentFolder=Integer.valueOf(productId)/10000;
									String parentID=String.valueOf(parentFolder);
									buyProductDetailUrl = String.format("http://mp.dealsite.example/china/prm/%s/%s.xml",parentID, productId);
									byte[] buffer = HttpAgent.get(buyProductDetailUrl, false);
									if(buffer!=null){
										try {
											pageXml=new String(buffer);
											break;
										} catch (OutOfMemoryError e) {}
									}
								}else if(dailyBuyRemind.getType().equals("4")){//activeMessage
									// The id is stored at once, so the next run's getSomeParams
									// loads it and skips this message.
									SharedPreferences.Editor mySharedEdits = mySharedPreferences.edit();
									mySharedEdits.putString("ActiveMsg",active);
									mySharedEdits.commit();
									if(!activeStr.equals("")){
										attemptCount=5;//就不在尝试了
										//判断版本号
										if(IxvilorApp.app.appVerCode>=Integer.parseInt(activeStr)){
											showNotification(
													dailyBuyRemind.getAlert(),
													getString(R.string.more_daily_buy_remind),
													UPDATE_REMIND_NOTIFICATION_ID,Integer.parseInt(activeStr));
										}
									}
									break;
								}
							}else{
								// Later tries repeat the first-try fetch logic.
								if (nTime - oldTime > 5000) {
									oldTime = nTime;
									if(dailyBuyRemind.getType().equals("1")){//首页推荐 首页
										topUrl = String.format("http://mp.dealsite.example/china/%s/home_1.xml", city);
										byte[] buffer = HttpAgent.get(topUrl, false);
										if(buffer!=null){
											try {
												pageXml=new String(buffer);
												break;
											} catch (OutOfMemoryError e) {}
										}
									}else if(dailyBuyRemind.getType().equals("2")){//商品
										String productId=dailyBuyRemind.getVal();
										int parentFolder=Integer.valueOf(productId)/10000;
										String parentID=String.valueOf(parentFolder);
										buyProductDetailUrl = String.format("http://mp.dealsite.example/china/prm/%s/%s.xml",parentID, productId);
										byte[] buffer = HttpAgent.get(buyProductDetailUrl, false);
										if(buffer!=null){
											try {
												pageXml=new String(buffer);
												break;
											} catch (OutOfMemoryError e) {}
										}
									}else if(dailyBuyRemind.getType().equals("4")){//activeMessage
										SharedPreferences.Editor mySharedEdits = mySharedPreferences.edit();
										mySharedEdits.putString("ActiveMsg",active);
										mySharedEdits.commit();
										if(!activeStr.equals("")){
											attemptCount=5;
											//判断版本号
											if(IxvilorApp.app.appVerCode>=Integer.parseInt(activeStr)){
												showNotification(
														dailyBuyRemind.getAlert(),
														getString(R.string.more_daily_buy_remind),
														UPDATE_REMIND_NOTIFICATION_ID,Integer.parseInt(activeStr));
											}
										}
										break;
									}
								}
							}
							try {
								Thread.sleep(5000);
							} catch (Exception e) {
								e.printStackTrace();
							}							
						}
						// Reached with a page only for types "1" and "2".
						if(pageXml!=null&&!pageXml.equals("")){
							if (dailyBuyRemind.getType().equals("1")) { // 优惠专题
								// 专题页面
								XML2Topics xml2Topics = new XML2Topics();
								try {
									Xml.parse(pageXml, xml2Topics);
								} catch (Exception e) {
								}
								// Looks up the topic whose id matches the reminder value; no match
								// means no notification.
								Topics top = xml2Topics.getTopicsById(dailyBuyRemind.getVal());
								if (top != null) {
									showNotification(dailyBuyRemind.getAlert(),
											getString(R.string.more_daily_buy_remind),
											TOPICS_REMIND_NOTIFICATION_ID, top);
								}
								
							} else if (dailyBuyRemind.getType().equals("2")) { // 商品
								// 商品页面
								XML2Product pro = new XML2Product();
								try {
									Xml.parse(pageXml,pro);
								} catch (Exception e) {
									e.printStackTrace();
								}
								// Looks up the product by the reminder value; no match means no
								// notification.
								Product product = pro.getProduct(dailyBuyRemind.getVal());
								if(product!=null){
									showNotification(dailyBuyRemind.getAlert(),
											getString(R.string.more_daily_buy_remind),
											PRODUCT_REMIND_NOTIFICATION_ID, product);
								}
							} 
							attemptCount=5;
							// The id is stored even when no topic or product matched, so this
							// message is not fetched again.
							SharedPreferences.Editor mySharedEdits = mySharedPreferences.edit();
							mySharedEdits.putString("ActiveMsg",active);
							mySharedEdits.commit();
						}
					}
						}
					}else{
						return;
					}
				}else{
					return;
				}
			}else{
				return;
			}
			}
		}

	}

}
