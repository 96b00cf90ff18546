/*
 * Caches remote-call results in SQLite, keeping one row for each service, method and parameter
 * string in table t_rmiresult. updateRMIResult replaces any earlier row for the same triple and
 * then inserts, getRMIResult reads the first match back or returns null, and cleanAll empties the
 * table. Each of these opens the database and closes it again in a finally block. getInstance
 * hands out one shared helper, created on first use.
 */
package cn.com.alvevan.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	public static final String DB_NAME = "smartbi";
	public static final int DB_VERSION = 1;

	private static DatabaseHelper instance = null;

	/**
	 * The first caller's Context builds the instance, and later calls reuse it whatever Context
	 * they pass.
	 */
	public static DatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseHelper(context, DB_NAME);
		}
		return instance;
	}

	public DatabaseHelper(Context context, String name) {
		this(context, name, null, DB_VERSION);
	}

	public DatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLite does not enforce varchar lengths, so a result longer than 2000 characters is
		// still stored in full.
		db.execSQL("create table t_rmiresult(c_service varchar(200), c_method varchar(200), c_params varchar(200),  c_result  varchar(2000))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void updateRMIResult(String service, String method, String params,
			String result) {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			// Deleting before inserting leaves one row per triple for writes made here, so
			// getRMIResult's first match is the latest result stored.
			db.delete("t_rmiresult", "c_service=? and c_method=? and c_params=?", new String[]{service,method,params});

			ContentValues cv = new ContentValues();
			cv.put("c_service", service);
			cv.put("c_method", method);
			cv.put("c_params", params);
			cv.put("c_result", result);
			db.insert("t_rmiresult", null, cv);
		} finally {
			// db is null if getWritableDatabase failed; its exception then reaches the caller.
			if (db != null) {
				db.close();
			}
		}
	}

	public String getRMIResult(String service, String method, String params) {
		SQLiteDatabase db = null;
		String result = null;
		try {
			db = getWritableDatabase();
			Cursor c = db.rawQuery("select c_result from t_rmiresult where c_service = ? and c_method=? and c_params=?",
					new String[]{service,method,params});
			// Only the first row is read. When nothing matches, result stays null and null is
			// returned.
			if (c.moveToNext()) {
				result = c.getString(0);
			}
			c.close();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return result;
	}

	public void cleanAll() {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			// The clause "1=1" matches every row, and the empty argument array fills no
			// placeholders.
			db.delete("t_rmiresult", " 1=1 ", new String[]{});			
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

}
