/*
 * Stores reminder settings in SQLite: one table for shared settings and one for per-user ticket
 * settings, with each row stamped with the yyyyMMdd integer from which it applies. open must run
 * before the save, query and delete methods, since they use mDb directly; getLastSetRemindParams
 * opens and closes on its own when needed. Saves compute the start date with getUseDate, then
 * update a row already dated that day or insert a new one. Readers pick the newest row not after a
 * given day, and the delete methods prune rows older than it.
 */
package com.ixvilor.group.mine.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvilor.group.IxvilorApp;

import java.util.Calendar;
import java.util.HashMap;

/**
 * 提醒设置的数据库。
 * 每条设置带生效日期 use_date（yyyyMMdd）：当天的提醒已发出时，新设置从明天起生效，否则当天生效。
 * 某天使用的是生效日期不晚于这一天的最新一条设置；更早的设置随之作废。
 * 公共设置（每日团购提醒、提醒时间）存 public_remind，个人设置（团购券到期提醒，按用户）存 person_remind
 */
public class RemindDbAdapter {

	private static final String DATABASE_NAME = "ixvilor_remind.db";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_PUBLIC = "public_remind";
	private static final String TABLE_PERSON = "person_remind";

	public static final String KEY_ID = "_id";
	public static final String KEY_IS_DAILY_BUY_REMIND = "is_daily_buy_remind";
	public static final String KEY_REMIND_TIME = "remind_time";
	public static final String KEY_IS_TICKET_DUE_REMIND = "is_ticket_due_remind";
	public static final String KEY_USER_ID = "user_id";
	public static final String KEY_USE_DATE = "use_date";

	/** 没有设置时的默认值 */
	private static final String DEFAULT_DAILY_BUY_REMIND = "true";
	/**
	 * Defaults are strings to match the text columns that saved values are read back from.
	 */
	private static final String DEFAULT_REMIND_TIME = "09:30";
	private static final String DEFAULT_TICKET_DUE_REMIND = "true";

	/**
	 * use_date is an integer column, so <, <= and descending order compare yyyyMMdd values
	 * numerically.
	 */
	private static final String CREATE_PUBLIC = "create table " + TABLE_PUBLIC + " (" + KEY_ID
			+ " integer primary key autoincrement, " + KEY_IS_DAILY_BUY_REMIND + " text not null, "
			+ KEY_REMIND_TIME + " text not null, " + KEY_USE_DATE + " integer not null);";
	private static final String CREATE_PERSON = "create table " + TABLE_PERSON + " (" + KEY_ID
			+ " integer primary key autoincrement, " + KEY_IS_TICKET_DUE_REMIND + " text not null, "
			+ KEY_USER_ID + " text not null, " + KEY_USE_DATE + " integer not null);";

	private final Context mContext;
	private DatabaseHelper mDbHelper;
	/**
	 * Null before open and after close; getLastSetRemindParams tests it to decide whether it must
	 * open the database itself.
	 */
	private SQLiteDatabase mDb;

	/**
	 * onUpgrade drops both tables and recreates them, so raising DATABASE_VERSION discards every
	 * saved setting.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_PUBLIC);
			db.execSQL(CREATE_PERSON);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("drop table if exists " + TABLE_PUBLIC);
			db.execSQL("drop table if exists " + TABLE_PERSON);
			onCreate(db);
		}
	}

	public RemindDbAdapter(Context context) {
		this.mContext = context;
	}

	public RemindDbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mContext);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		if (mDbHelper != null) {
			mDbHelper.close();
			mDbHelper = null;
		}
		// Clearing mDb is what lets getLastSetRemindParams see the adapter as closed.
		mDb = null;
	}

	/**
	 * 把 calendar 设为当前时间，返回当天日期 yyyyMMdd（sb 作为缓冲区，内容被替换）
	 */
	public static String getDate(Calendar calendar, StringBuilder sb) {
		// The caller's calendar is moved to now as a side effect; getUseDate relies on this when
		// it adds a day to today.
		calendar.setTimeInMillis(System.currentTimeMillis());
		sb.setLength(0);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		sb.append(year);
		// Pads month and day to two digits so the string parses to a sortable yyyyMMdd number; for
		// example, month 3 and day 7 append as 03 and 07.
		if (month < 10) {
			sb.append('0');
		}
		sb.append(month);
		if (day < 10) {
			sb.append('0');
		}
		sb.append(day);
		return sb.toString();
	}

	/**
	 * 新设置的生效日期：今天的提醒已发出时为明天，否则为今天
	 */
	private static int getUseDate(boolean isReminded) {
		Calendar calendar = Calendar.getInstance();
		int today = Integer.parseInt(getDate(calendar, new StringBuilder(10)));
		if (!isReminded) {
			return today;
		}
		// Calendar.add rolls over month and year ends, so the last day of a year becomes January 1
		// of the next, encoded as next year * 10000 + 101.
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100
				+ calendar.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * 保存公共提醒设置（is_daily_buy_remind, remind_time）。同一生效日期只保留一条
	 */
	public long savePublicRemindSet(ContentValues values, boolean isReminded) {
		int useDate = getUseDate(isReminded);
		// Copies the caller's values before adding use_date, so the ContentValues passed in is
		// left unchanged.
		ContentValues v = new ContentValues(values);
		v.put(KEY_USE_DATE, useDate);
		int updated = mDb.update(TABLE_PUBLIC, v, KEY_USE_DATE + "=?", new String[] { String.valueOf(useDate) });
		// Returns the count of updated rows when a row for that date exists; otherwise it returns
		// the new row id from insert, which is -1 if the insert fails.
		if (updated > 0) {
			return updated;
		}
		return mDb.insert(TABLE_PUBLIC, null, v);
	}

	/**
	 * 保存个人提醒设置（is_ticket_due_remind, user_id）。同一用户同一生效日期只保留一条
	 */
	public long savePersonRemindSet(ContentValues values, boolean isReminded) {
		int useDate = getUseDate(isReminded);
		ContentValues v = new ContentValues(values);
		v.put(KEY_USE_DATE, useDate);
		// Rows are matched per user and date, with the user id read from the caller's values.
		String userId = v.getAsString(KEY_USER_ID);
		int updated = mDb.update(TABLE_PERSON, v, KEY_USE_DATE + "=? and " + KEY_USER_ID + "=?", new String[] {
				String.valueOf(useDate), userId });
		if (updated > 0) {
			return updated;
		}
		return mDb.insert(TABLE_PERSON, null, v);
	}

	/**
	 * date 这一天使用的公共设置（最多一条）
	 */
	public Cursor getUsePublicRecord(int date) {
		// Rows dated after date are excluded, the newest remaining date wins, _id breaks ties, and
		// the limit keeps one row. The caller owns the returned cursor and must close it.
		return mDb.query(TABLE_PUBLIC, new String[] { KEY_ID, KEY_IS_DAILY_BUY_REMIND, KEY_REMIND_TIME, KEY_USE_DATE },
				KEY_USE_DATE + "<=?", new String[] { String.valueOf(date) }, null, null, KEY_USE_DATE + " desc, "
						+ KEY_ID + " desc", "1");
	}

	/**
	 * date 这一天该用户使用的个人设置（最多一条）
	 */
	public Cursor getUsePersonRecord(int date, String userId) {
		return mDb.query(TABLE_PERSON, new String[] { KEY_ID, KEY_IS_TICKET_DUE_REMIND, KEY_USER_ID, KEY_USE_DATE },
				KEY_USE_DATE + "<=? and " + KEY_USER_ID + "=?", new String[] { String.valueOf(date), userId }, null,
				null, KEY_USE_DATE + " desc, " + KEY_ID + " desc", "1");
	}

	/**
	 * 删除生效日期早于 useDate 的公共设置（已被取代）
	 */
	public int deleteInvalidPublicRecord(int useDate) {
		// The comparison is strictly earlier, so the row dated useDate itself survives.
		return mDb.delete(TABLE_PUBLIC, KEY_USE_DATE + "<?", new String[] { String.valueOf(useDate) });
	}

	/**
	 * 删除该用户生效日期早于 useDate 的个人设置
	 */
	public int deleteInvalidPersonRecord(int useDate, String userId) {
		return mDb.delete(TABLE_PERSON, KEY_USE_DATE + "<? and " + KEY_USER_ID + "=?", new String[] {
				String.valueOf(useDate), userId });
	}

	/**
	 * 最近一次保存的设置（包括明天才生效的），供设置界面显示。没有记录的项取默认值。
	 * 未打开时自行打开并关闭数据库
	 */
	public HashMap<String, String> getLastSetRemindParams() {
		// True when this call must open the database itself, and so must also close it in finally.
		boolean opened = (mDb == null);
		if (opened) {
			open();
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(KEY_IS_DAILY_BUY_REMIND, DEFAULT_DAILY_BUY_REMIND);
		params.put(KEY_REMIND_TIME, DEFAULT_REMIND_TIME);
		params.put(KEY_IS_TICKET_DUE_REMIND, DEFAULT_TICKET_DUE_REMIND);
		try {
			// Has no date filter, so a setting saved to start tomorrow is already shown.
			Cursor c = mDb.query(TABLE_PUBLIC, new String[] { KEY_IS_DAILY_BUY_REMIND, KEY_REMIND_TIME }, null, null,
					null, null, KEY_USE_DATE + " desc, " + KEY_ID + " desc", "1");
			if (c.moveToFirst()) {
				params.put(KEY_IS_DAILY_BUY_REMIND, c.getString(0));
				params.put(KEY_REMIND_TIME, c.getString(1));
			}
			c.close();
			// Concatenation with "" turns the user id into the string form stored in user_id.
			String userId = "" + IxvilorApp.app.userInfo.getAccount().getUserId();
			c = mDb.query(TABLE_PERSON, new String[] { KEY_IS_TICKET_DUE_REMIND }, KEY_USER_ID + "=?",
					new String[] { userId }, null, null, KEY_USE_DATE + " desc, " + KEY_ID + " desc", "1");
			if (c.moveToFirst()) {
				params.put(KEY_IS_TICKET_DUE_REMIND, c.getString(0));
			}
			c.close();
		} finally {
			if (opened) {
				close();
			}
		}
		return params;
	}
}
