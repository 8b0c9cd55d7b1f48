/*
 * SQLite helper for two tables. The cookie table stores one HttpClient cookie per row, with one
 * column per field. The reminder table stores each LoanRemind as JSON text next to its id. The
 * constructor opens the database for writing and runs onCreate itself, which works only because
 * every CREATE uses "if not exists". Cookies are replaced by name and rebuilt as BasicClientCookie
 * objects when read. Some methods close the database handle and others leave it open.
 */
package com.vallanor.youmi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.vallanor.youmi.models.LoanRemind;
import com.vallanor.youmi.parser.JsonParser;
import com.vallanor.youmi.parser.JsonSerializer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * 数据库操作
 * 
 */
public class DatabaseConnection extends SQLiteOpenHelper {
	/** 数据库名字 */
	private static final String DATABASE_NAME = "db_jingdai";
	/** 数据库版本 */
	private static final int DATABASE_VERSION = 1;
	/** Cookie表名 */
	private static final String COOKIE = "cookie";
	/** 我的提醒表名 */
	private static final String REMIND = "remind";

	/**
	 * DatabaseConnection的构造方法
	 * 
	 * @param context
	 *            Context
	 */
	public DatabaseConnection(Context context) {

		super(context, DATABASE_NAME, null, DATABASE_VERSION);

		// 第一次打开数据库时创建表
		SQLiteDatabase dbWriter = getWritableDatabase();
		// Called directly so both tables exist even when the database file was already there.
		// Repeating it is harmless because of "if not exists".
		onCreate(dbWriter);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// EXPIRY_DATE holds epoch milliseconds and SECURE holds 0 or 1. VERSION is declared TEXT
		// but is written from an int and read back with getInt.
		final String COOKIE_TABLE = "create table if not exists " + COOKIE
				+ " (AUTO_ID INTEGER PRIMARY KEY AUTOINCREMENT" + ",VALUE TEXT" + ",NAME TEXT" + ",COMMENT TEXT" + ",DOMAIN TEXT" + ",EXPIRY_DATE INTEGER" + ",PATH TEXT"
				+ ",SECURE INTEGER" + ",VERSION TEXT" + ")";
		db.execSQL(COOKIE_TABLE);

		// remindID has no unique constraint, so the same id can appear in more than one row.
		final String REMIND_TABLE = "create table if not exists " + REMIND + " (AUTO_ID INTEGER PRIMARY KEY AUTOINCREMENT" + ",remindID INTEGER" + ",remind TEXT"
				+ ")";
		db.execSQL(REMIND_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			// Only the cookie table is dropped. The reminder table keeps its rows, and onCreate
			// recreates whatever is missing.
			db.execSQL("drop table if exists " + COOKIE);
			onCreate(db);
			db.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 返回Cookie列表
	 * 
	 * @return
	 */
	public List<Cookie> getCookies() {
		List<Cookie> cookies = new ArrayList<Cookie>();

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(COOKIE, null, null, null, null, null, null);
		// 从第一行记录开始查找
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			String name = cursor.getString(cursor.getColumnIndex("NAME"));
			String value = cursor.getString(cursor.getColumnIndex("VALUE"));
			BasicClientCookie cookie = new BasicClientCookie(name, value);
			cookie.setComment(cursor.getString(cursor.getColumnIndex("COMMENT")));
			cookie.setDomain(cursor.getString(cursor.getColumnIndex("DOMAIN")));
			long expireTime = cursor.getLong(cursor.getColumnIndex("EXPIRY_DATE"));
			// saveCookie leaves EXPIRY_DATE unset for cookies that have no expiry. A value of 0 is
			// read as "no expiry", so the cookie is rebuilt without an expiry date.
			if (expireTime != 0) {
				cookie.setExpiryDate(new Date(expireTime));
			}
			cookie.setPath(cursor.getString(cursor.getColumnIndex("PATH")));
			cookie.setSecure(cursor.getInt(cursor.getColumnIndex("SECURE")) == 1);
			cookie.setVersion(cursor.getInt(cursor.getColumnIndex("VERSION")));

			cookies.add(cookie);

			// 查找下一条记录
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		return cookies;
	}

	/**
	 * 保存Cookie
	 * 
	 * @param cookie
	 *            Cookie
	 */
	public void saveCookie(Cookie cookie) {
		if (cookie != null) {
			SQLiteDatabase db = getWritableDatabase();
			// Deleting by name alone before inserting keeps one row per name. Two cookies with the
			// same name but different domains or paths replace each other.
			db.delete(COOKIE, "NAME = ? ", new String[] { cookie.getName() });

			ContentValues values = new ContentValues();
			values.put("VALUE", cookie.getValue());
			values.put("NAME", cookie.getName());
			values.put("COMMENT", cookie.getComment());
			values.put("DOMAIN", cookie.getDomain());
			// Cookies without an expiry leave the column NULL.
			if (cookie.getExpiryDate() != null) {
				values.put("EXPIRY_DATE", cookie.getExpiryDate().getTime());
			}
			values.put("PATH", cookie.getPath());
			values.put("SECURE", cookie.isSecure() ? 1 : 0);
			values.put("VERSION", cookie.getVersion());

			db.insert(COOKIE, null, values);
		}
	}

	/**
	 * 保存Cookie
	 * 
	 * @param cookies
	 *            Cookie的数组。
	 */
	public void saveCookies(Cookie[] cookies) {
		if (cookies != null) {
			SQLiteDatabase db = getWritableDatabase();
			// SQLiteOpenHelper gives back its cached database object, so the writes made inside
			// saveCookie join this transaction and are committed together.
			db.beginTransaction();
			for (Cookie cookie : cookies) {
				// Null elements are skipped by saveCookie's own check.
				saveCookie(cookie);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * 清除所有Cookie
	 */
	public void clear() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(COOKIE, null, null);
		db.close();
	}

	/**
	 * 清除过期的Cookie。
	 */
	public void clearExpired() {
		long now = System.currentTimeMillis();
		SQLiteDatabase db = getWritableDatabase();
		// Example: with now = 1000, a row with expiry 900 is deleted, while rows with 0 or NULL
		// are kept because NULL never satisfies the comparison.
		db.delete(COOKIE, "EXPIRY_DATE < ? AND EXPIRY_DATE != 0", new String[] { String.valueOf(now) });
	}

	/**
	 * 添加提醒列表
	 * 
	 * @param reminds
	 */
	public void addReminds(List<LoanRemind> reminds) {
		SQLiteDatabase db = getWritableDatabase();
		// Rows are only added here, never checked first, so adding a reminder whose id is already
		// stored gives a second row.
		for (LoanRemind remind : reminds) {
			ContentValues values = new ContentValues();
			values.put("remindID", remind.id);
			// The whole object is stored as JSON, and remindID exists only so deleteRemind can
			// find the row.
			values.put("remind", JsonSerializer.toJsonObject(remind).toString());
			db.insert(REMIND, null, values);
		}
	}

	/**
	 * 删除提醒
	 * @param remindId
	 */
	public void deleteRemind(long remindId) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(REMIND, "remindID = ?", new String[] { String.valueOf(remindId) });
	}

	/**
	 * 删除全部
	 */
	public void deleteReminds() {
		SQLiteDatabase db = getWritableDatabase();
		// Removes every reminder row. User.logoffed calls this on logout.
		db.delete(REMIND, "", null);
	}

	/**
	 * 提醒列表
	 * 
	 * @return 返回提醒List
	 */
	public List<LoanRemind> getReminds() {
		List<LoanRemind> reminds = new ArrayList<LoanRemind>();

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(REMIND, null, null, null, null, null, null);
		// 从第一行记录开始查找
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			String remindJson = cursor.getString(cursor.getColumnIndex("remind"));
			try {
				// A row that fails to parse is logged and skipped, so one bad row does not stop
				// the rest of the list from loading.
				reminds.add((LoanRemind) JsonParser.parse(LoanRemind.class, remindJson));
			} catch (Exception e) {
				e.printStackTrace();
			}

			// 查找下一条记录
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		return reminds;
	}
}
