/*
 * Reads and writes rows of the history table through a database helper made once per instance;
 * each public method opens a readable or writable database for its own call and closes it, with
 * any cursor, in a finally block through closeQuietly. Writers insert either a short row (text,
 * format, timestamp, urlstate, title) or a full HistoryRecord, and updateHistory rewrites the
 * detail columns of rows matched by text. Readers map rows to CodeSettings lists (all, paged,
 * searched by title, or in a caller-given order) or to one HistoryRecord found by timestamp or
 * text. Exceptions are caught and logged, so callers get an empty list, false, zero or a partly
 * filled record instead.
 */
package com.galsazo.anxinsao.history;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galsazo.anxinsao.base.HistoryDbHelper;
import com.galsazo.anxinsao.base.Logger;
import com.galsazo.anxinsao.model.CodeSettings;
import com.galsazo.anxinsao.model.HistoryRecord;

import java.util.ArrayList;

public class HistoryDao {
	private Context context;
	/**
	 * Each method asks this helper for a fresh database and closes it before returning, so no
	 * connection is held between calls.
	 */
	private HistoryDbHelper dbHelper;
	
	public HistoryDao(Context cxt) {
		context = cxt;
		dbHelper = new HistoryDbHelper(context);
	}
	
	//获取记录数目
	public long getHistoryCount() {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		long numCount = 0;
		try{
			db = dbHelper.getReadableDatabase();
			String sql = "select count(*) from history";
			cursor = db.rawQuery(sql,null);
			// count(*) always yields exactly one row, so moveToFirst needs no check here; if
			// anything fails the method returns 0.
			cursor.moveToFirst();  
			numCount = cursor.getLong(0);
    	} catch (Exception e) {
    		Logger.info("get history num", "error");
    	} finally {
			closeQuietly(cursor, db);
		}
		
		return numCount;
	}
	
	//获取简单的历史记录
	public ArrayList<CodeSettings> getAllSimpleHistory() {
		// Stays empty when the table is empty or the query throws.
		ArrayList<CodeSettings> csList = new ArrayList<CodeSettings>();
		
		SQLiteDatabase db = null;
		Cursor cursor = null;
		
		try{
			db = dbHelper.getReadableDatabase();
			// Rows come back highest _id first.
			String sql = "select text, title, urlstate, timestamp, format from history order by _id desc";
			cursor = db.rawQuery(sql,null);
			// On an empty result moveToFirst returns false and leaves the cursor after the last
			// row, so the loop below never runs.
			cursor.moveToFirst();  
			Logger.info("cursor size", cursor.getCount() + "--isFirst:" + cursor.isFirst() + "--isLast:" + cursor.isLast());
			
			while (!cursor.isAfterLast()) {  
				// CodeSettings takes title, text, timestamp, urlstate, format in that order, which
				// differs from the select list; columns are looked up by name, so the select order
				// does not matter.
				CodeSettings cs = new CodeSettings(cursor.getString(cursor.getColumnIndex("title")),
						cursor.getString(cursor.getColumnIndex("text")),
						cursor.getLong(cursor.getColumnIndex("timestamp")),
						cursor.getInt(cursor.getColumnIndex("urlstate")),
						cursor.getString(cursor.getColumnIndex("format"))
						) ; 
				csList.add(cs);
				cursor.moveToNext();
			}

    	} catch (Exception e) {
    		e.printStackTrace();
    		Logger.info("get all simpleHistoryInfo", "all array error");
    	} finally {
			closeQuietly(cursor, db);
		}
		
		return csList;
	}
	
	//获取简单的历史记录 paged
	public ArrayList<CodeSettings> getSimpleHistoryPage(int page, int maxNum) {
		ArrayList<CodeSettings> csList = new ArrayList<CodeSettings>();
		// A page of 0 or less is read as page 1 and a maxNum of 0 or less as 20, so the offset is
		// never negative.
		if (page <= 0) page = 1;
		if (maxNum <= 0) maxNum = 20;
		
		SQLiteDatabase db = null;
		Cursor cursor = null;
		
		try{
			db = dbHelper.getReadableDatabase();
			// Offset is (page - 1) * maxNum: page 3 with maxNum 20 gives limit 20 offset 40, the
			// 41st to 60th rows counting from the highest _id.
			String sql = "select text, title, urlstate, timestamp, format from history order by _id desc limit " +
					maxNum + " offset " + (page - 1)*maxNum;
			cursor = db.rawQuery(sql,null);
			cursor.moveToFirst();  
			
			while (!cursor.isAfterLast()) {  
				CodeSettings cs = new CodeSettings(cursor.getString(cursor.getColumnIndex("title")),
						cursor.getString(cursor.getColumnIndex("text")),
						cursor.getLong(cursor.getColumnIndex("timestamp")),
						cursor.getInt(cursor.getColumnIndex("urlstate")),
						cursor.getString(cursor.getColumnIndex("format"))
						) ; 
				csList.add(cs);
				cursor.moveToNext();
			}

    	} catch (Exception e) {
    		Logger.info("get simpleHistoryInfo", "array error");
    	} finally {
			closeQuietly(cursor, db);
		}
		
		return csList;
	}
	
	//保存简单的历史记录
	public void saveSimpleHistory(CodeSettings cs) {
		SQLiteDatabase db = null;
		try{
			db = dbHelper.getWritableDatabase();
			
			// VALUES is positional, so its order must match the table's column order named in the
			// trailing comments; the leading NULL fills the first column, before text. Timestamp
			// and urlstate are put into the SQL text as numbers, and only text, format and title
			// are bound to the three ? marks, in that order. String.valueOf turns a null content,
			// format name or title into the string "null", not SQL NULL.
			db.execSQL("INSERT INTO " + "history" + " VALUES(NULL, "
					+ "?, "//text
					+ "?, "//format
					+ "NULL, "//display
					+ cs.getTimestamp() + ", "//timestamp
					+ "NULL, "//details
					+ "NULL, "//phish
					+ "NULL, "//similar_urls
					+ "NULL, "//company
					+ "NULL, "//trustworthiness
					+ "NULL, "//childrate
					+ "NULL, "//rate
					+ cs.getUrlState() + ", "//urlstate
					+ "?)"//title
					,new Object[]{String.valueOf(cs.getContent()), String.valueOf(cs.getFormatName()),
							String.valueOf(cs.getTitle())});
			Logger.info("save simpleHistoryInfo", "timestamp = " + cs.getTimestamp());
		} catch (Exception e) {
			Logger.info("save simpleHistoryInfo", "error");
			e.printStackTrace();
		} finally {
			closeQuietly(null, db);
		}
	}
	
	//保存历史记录
	public void saveHistory(HistoryRecord record) {
		//为空的值存为NULL
		Object[] args = new Object[]{String.valueOf(record.getText()), String.valueOf(record.getFormat()),
				record.getDisplay(), record.getDetails(), record.getSimilarUrls(), record.getCompany(),
				String.valueOf(record.getTitle())};
		SQLiteDatabase db = null;
		try{
			// The seven ? marks take args in order: text, format, display, details, similar_urls,
			// company, title. Display, details, similar urls and company are passed as they are,
			// so a null becomes SQL NULL, but text, format and title go through String.valueOf and
			// a null becomes "null". Phish, trustworthiness, childrate, rate, timestamp and
			// urlstate are put into the SQL text as numbers.
			db = dbHelper.getWritableDatabase();
			
			// Each field goes into the column of its name; the readers below read them back the same way.
			db.execSQL("INSERT INTO " + "history" + " VALUES(NULL, "
					+ "?, " //text
					+ "?, " //format
					+ "?, " //display
					+ record.getTimestamp() + ", " //timestamp
					+ "?, " //details
					+ record.getPhish() + ", "//phish
					+ "?, " //similar_urls
					+ "?, " //company
					+ record.getTrustworthiness() + ", " //trustworthiness
					+ record.getChildRate() + ", " //childrate
					+ record.getRate() + ", " //rate 
					+ record.getUrlState() + ", " //urlstate
					+ "?)" //title
					,args);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.info("save history", "error");
		} finally {
			closeQuietly(null, db);
		}
	}
	
	//根据text更新某个记录
	public boolean updateHistory(HistoryRecord record) {
		boolean result = false;
		Logger.info("update history", record.getText());
		SQLiteDatabase db = null;
		try{
			// Every row whose text matches is updated, not only the newest; text, format and
			// timestamp keep their values. Bound values follow the ? marks in order: display,
			// details, similar_urls, company, title, then text for the WHERE clause.
			db = dbHelper.getWritableDatabase();
			
			// The row matched is the one whose text column holds record.getText(). Null display,
			// details, similar urls and company
			// are stored as NULL, as saveHistory stores them.
			db.execSQL("UPDATE " + "history" + " SET display = ?, details = ?, phish = "
					+ record.getPhish() + ", similar_urls = ?, company = ?, trustworthiness = " //int类型
					+ record.getTrustworthiness() + ", childrate = "
					+ record.getChildRate() + ", rate = "
					+ record.getRate() + ", urlstate = "
					+ record.getUrlState() + ", title = ? WHERE text = ?"
					,new Object[]{record.getDisplay(), record.getDetails(),
							record.getSimilarUrls(), record.getCompany(),
							String.valueOf(record.getTitle()), String.valueOf(record.getText())});
			// True only means the statement ran without an exception; it is still true when no row
			// matched.
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			Logger.info("save history", "error");
		} finally {
			closeQuietly(null, db);
		}
		
		return result;
	}
	
	//根据timestamp删除某个记录
	public void deleteHistoryByTimestamp(long timestamp) {
		SQLiteDatabase db = null;
		try{
			db = dbHelper.getWritableDatabase();
			// Removes every row with this exact timestamp, not just one; the value is part of the
			// SQL text, so the bind array is empty.
			db.execSQL("DELETE FROM " + "history" + " WHERE timestamp = " + timestamp,new String[]{});
			Logger.info("delete history - timestamp", "success");
		} catch (Exception e) {
			e.printStackTrace();
			Logger.info("delete history - timestamp", "error");
		} finally {
			closeQuietly(null, db);
		}
	}

	//根据 自增id 删除某个记录
	public void deleteHistoryById(int id) {
		SQLiteDatabase db = null;
		try{
			db = dbHelper.getWritableDatabase();
			// Deletes at most the row with this _id; an id that matches nothing is logged as
			// success all the same.
			db.execSQL("DELETE FROM " + "history" + " WHERE _id = " + id,new String[]{});
			Logger.info("delete history - id", "success");
		} catch (Exception e) {
			e.printStackTrace();
			Logger.info("delete history - id", "error");
		} finally {
			closeQuietly(null, db);
		}
	}

	//根据timestamp获取一个记录
	public HistoryRecord getHistoryByTimestamp (long timestamp) {
		HistoryRecord record = new HistoryRecord();
		SQLiteDatabase db = null;
		Cursor cursor = null;

		try {
			db = dbHelper.getReadableDatabase();
			// With no ORDER BY, if several rows share the timestamp, which of them comes first is
			// left to SQLite.
			String sql = "select * from " + "history" + " where timestamp = " + timestamp;
			cursor = db.rawQuery(sql, null);
			Logger.info("cursor count", "" + cursor.getCount());
			// A miss returns null, and the finally block still closes the cursor and database. An
			// exception instead returns the record with only the fields set before it.
			if (cursor.getCount() == 0) return null;
			cursor.moveToFirst();

			record.setTitle(cursor.getString(cursor.getColumnIndex("title")));
			record.setText(cursor.getString(cursor.getColumnIndex("text")));
			record.setDisplay(cursor.getString(cursor.getColumnIndex("display"))); //取display的值
			record.setDetails(cursor.getString(cursor.getColumnIndex("details"))); //取details的值
			record.setPhish(cursor.getInt(cursor.getColumnIndex("phish")));
			record.setSimilarUrls(cursor.getString(cursor.getColumnIndex("similar_urls")));
			record.setCompany(cursor.getString(cursor.getColumnIndex("company")));
			record.setTrustworthiness(cursor.getInt(cursor.getColumnIndex("trustworthiness")));
			record.setChildRate(cursor.getInt(cursor.getColumnIndex("childrate")));
			record.setRate(cursor.getInt(cursor.getColumnIndex("rate")));
			record.setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
			record.setUrlState(cursor.getInt(cursor.getColumnIndex("urlstate")));
			record.setFormat(cursor.getString(cursor.getColumnIndex("format")));

		} catch (Exception e) {
			e.printStackTrace();
			Logger.info("get history", "all array error");
		} finally {
			closeQuietly(cursor, db);
		}

		return record;
	}

	//根据text获取最新的一个记录（order by timestamp desc）
	public HistoryRecord getHistoryByText (String text) {
		HistoryRecord record = new HistoryRecord();
		SQLiteDatabase db = null;
		Cursor cursor = null;

		try {
			db = dbHelper.getReadableDatabase();
			// Newest timestamp first, so the row read below is the latest one with this text; a
			// null text is bound as the string "null".
			String sql = "select * from " + "history" + " where text = ? order by timestamp desc";
			cursor = db.rawQuery(sql, new String[]{String.valueOf(text)});
			Logger.info("cursor count", "" + cursor.getCount());
			// Null for no match; after an exception a partly filled record is returned instead.
			if (cursor.getCount() == 0) return null;
			cursor.moveToFirst();

			record.setTitle(cursor.getString(cursor.getColumnIndex("title")));
			record.setText(cursor.getString(cursor.getColumnIndex("text")));
			record.setDisplay(cursor.getString(cursor.getColumnIndex("display"))); //取display的值
			record.setDetails(cursor.getString(cursor.getColumnIndex("details"))); //取details的值
			record.setPhish(cursor.getInt(cursor.getColumnIndex("phish")));
			record.setSimilarUrls(cursor.getString(cursor.getColumnIndex("similar_urls")));
			record.setCompany(cursor.getString(cursor.getColumnIndex("company")));
			record.setTrustworthiness(cursor.getInt(cursor.getColumnIndex("trustworthiness")));
			record.setChildRate(cursor.getInt(cursor.getColumnIndex("childrate")));
			record.setRate(cursor.getInt(cursor.getColumnIndex("rate")));
			record.setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
			record.setUrlState(cursor.getInt(cursor.getColumnIndex("urlstate")));
			record.setFormat(cursor.getString(cursor.getColumnIndex("format")));
		} catch (Exception e) {
			e.printStackTrace();
			Logger.info("get history", "all array error");
		} finally {
			closeQuietly(cursor, db);
		}

		return record;
	}

	//根据text获取一个记录,添加ordered by
	public HistoryRecord getHistoryByTextOrdered (String text, String order) {
		HistoryRecord record = new HistoryRecord();
		// Only a null order is replaced by "desc"; any other string, whatever its value, is put
		// into the ORDER BY clause as given.
		if (order == null && (order!="asc" || order!="desc")) order = "desc";
		SQLiteDatabase db = null;
		Cursor cursor = null;

		try {
			db = dbHelper.getReadableDatabase();
			// With "asc" the first row read is the oldest with this text, with "desc" the newest.
			String sql = "select * from " + "history" + " where text = ? order by timestamp " + order;
			cursor = db.rawQuery(sql, new String[]{String.valueOf(text)});
			Logger.info("cursor count", "" + cursor.getCount());
			if (cursor.getCount() == 0) return null;
			cursor.moveToFirst();

			record.setTitle(cursor.getString(cursor.getColumnIndex("title")));
			record.setText(cursor.getString(cursor.getColumnIndex("text")));
			record.setDisplay(cursor.getString(cursor.getColumnIndex("display"))); //取display的值
			record.setDetails(cursor.getString(cursor.getColumnIndex("details"))); //取details的值
			record.setPhish(cursor.getInt(cursor.getColumnIndex("phish")));
			record.setSimilarUrls(cursor.getString(cursor.getColumnIndex("similar_urls")));
			record.setCompany(cursor.getString(cursor.getColumnIndex("company")));
			record.setTrustworthiness(cursor.getInt(cursor.getColumnIndex("trustworthiness")));
			record.setChildRate(cursor.getInt(cursor.getColumnIndex("childrate")));
			record.setRate(cursor.getInt(cursor.getColumnIndex("rate")));
			record.setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
			record.setUrlState(cursor.getInt(cursor.getColumnIndex("urlstate")));
			record.setFormat(cursor.getString(cursor.getColumnIndex("format")));
		} catch (Exception e) {
			e.printStackTrace();
			Logger.info("get history", "all array error");
		} finally {
			closeQuietly(cursor, db);
		}

		return record;
	}

	/**
	 * Returns rows whose title contains keyword anywhere, newest timestamp first; a null keyword
	 * is joined in as "null", and any % or _ inside keyword works as a LIKE wildcard.
	 */
	public ArrayList<CodeSettings> searchSimpleHistory(String keyword) {
		ArrayList<CodeSettings> csList = new ArrayList<CodeSettings>();

		SQLiteDatabase db = null;
		Cursor cursor = null;

		try{
			db = dbHelper.getReadableDatabase();
			String sql = "select * from history where title like ? order by timestamp desc";
			cursor = db.rawQuery(sql, new String[]{"%" + keyword + "%"});

			Logger.info("searchSimpleHistory", "cursor num : " + cursor.getCount());
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				CodeSettings cs = new CodeSettings(cursor.getString(cursor.getColumnIndex("title")),
						cursor.getString(cursor.getColumnIndex("text")),
						cursor.getLong(cursor.getColumnIndex("timestamp")),
						cursor.getInt(cursor.getColumnIndex("urlstate")),
						cursor.getString(cursor.getColumnIndex("format"))
				) ;
				csList.add(cs);
				cursor.moveToNext();
			}

		} catch (Exception e) {
			e.printStackTrace();
			Logger.info("searchSimpleHistory", "error");
		} finally {
			closeQuietly(cursor, db);
		}

		return csList;
	}
	/**
	 * Either argument may be null, as the writers pass no cursor; the cursor is closed before its
	 * database.
	 */
	private void closeQuietly(Cursor cursor, SQLiteDatabase db) {
		if (cursor != null) {
			cursor.close();
		}
		if (db != null) {
			db.close();
		}
	}

	public ArrayList<CodeSettings> getSimpleHistoryOrdered(String order,String dir) {
		ArrayList<CodeSettings> csList = new ArrayList<CodeSettings>();

		SQLiteDatabase db = null;
		Cursor cursor = null;

		try{
			db = dbHelper.getReadableDatabase();
			// Order and dir are joined with no space between them, so dir must start with one:
			// "timestamp" with " desc" gives "order by timestamp desc".
			String sql = "select text, title, urlstate, timestamp, format from history order by "+order+dir;
			cursor = db.rawQuery(sql,null);
			cursor.moveToFirst();
			Logger.info("cursor size", cursor.getCount() + "--isFirst:" + cursor.isFirst() + "--isLast:" + cursor.isLast());

			while (!cursor.isAfterLast()) {
				CodeSettings cs = new CodeSettings(cursor.getString(cursor.getColumnIndex("title")),
						cursor.getString(cursor.getColumnIndex("text")),
						cursor.getLong(cursor.getColumnIndex("timestamp")),
						cursor.getInt(cursor.getColumnIndex("urlstate")),
						cursor.getString(cursor.getColumnIndex("format"))
				) ;
				csList.add(cs);
				cursor.moveToNext();
			}

		} catch (Exception e) {
			e.printStackTrace();
			Logger.info("get all simpleHistoryInfo", "all array error");
		} finally {
			closeQuietly(cursor, db);
		}

		return csList;
	}
}
