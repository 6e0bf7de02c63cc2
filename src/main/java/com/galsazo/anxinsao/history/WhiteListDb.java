package com.galsazo.anxinsao.history;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galsazo.anxinsao.base.AppConstants;
import com.galsazo.anxinsao.base.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The whitelist of hosts, in whiteLists.db. The database is created from the statements in the
 * asset whiteLists.sql that ships with the app.
 */
public class WhiteListDb extends SQLiteOpenHelper {
	private Context context;

	private WhiteListDb(Context cxt) {
		super(cxt, AppConstants.DATABASE_NAME_WHITELIST, null, 1);
		context = cxt;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			InputStream in = context.getAssets().open("whiteLists.sql");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[AppConstants.BUFFER_SIZE];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			for (String statement : out.toString(AppConstants.CHARSET_UTF8).split(";")) {
				if (!statement.trim().equals(""))
					db.execSQL(statement);
			}
		} catch (IOException e) {
			throw new RuntimeException("whitelist asset missing", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	//whether the host (without "www.") is in the whitelist
	public static boolean isUrlWhitelisted(Context context, String host) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = new WhiteListDb(context).getReadableDatabase();
			cursor = db.rawQuery("select host from whitelist where host = ?", new String[]{host.toLowerCase()});
			return cursor.getCount() > 0;
		} catch (Exception e) {
			Logger.info("whitelist", "error");
			return false;
		} finally {
			if (cursor != null)
				cursor.close();
			if (db != null)
				db.close();
		}
	}
}
