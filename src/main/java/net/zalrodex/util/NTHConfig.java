/*
 * Keeps app settings as key/value rows in the "tbl_setting" table through a shared SQLite helper,
 * encrypting each value with NTHTripleDes on write and decrypting it on read. The accessors for
 * the GCM key, member key, session id and location-policy agreement all go through getEnt and set.
 * One key may hold several rows: set rewrites every row of a key or inserts one when there is
 * none, add inserts without checking, and addNotExists inserts only when no decrypted value
 * matches. The constructor assigns the static helper, so an instance must be built before any
 * query runs.
 */
package net.zalrodex.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

public class NTHConfig {

	/**
	 * Static, so each constructor call reassigns the helper that every instance uses.
	 */
	protected static NTHSQLiteHelper dbHelper;
	private final String KEY_MEMBER = "memberKey";
	private final String KEY_GCM = "gcmKey";
	private final String KEY_SESSION = "sessionId";
	private final String KEY_LBS_AGREEMENT = "agreeLBSPolicy";
	private final Context cntxt;
	
	public NTHConfig(Context context) {
		this.cntxt = context;
		dbHelper = NTHSQLiteHelper.getInstance(this.cntxt);
	}
	
	public static void log(String msg){
		Log.d("NINTH_DEV", msg);
	}
	
	// get/set gcm key
	public String getGcmKey(){
		return getEnt(KEY_GCM);
	}
	
	public boolean setGcmKey(String gcmKey) {
		return set(KEY_GCM, gcmKey);
	}
	
	// get/set LBS agreement
	public boolean isAgreeLBSPolicy(){
		// getEnt gives "" for a missing key, so an unset agreement reads as false; only the stored
		// text "1" counts as agreed.
		return getEnt(KEY_LBS_AGREEMENT).equals("1");
	}
	
	public boolean agreeLBSPolicy(){
		return set(KEY_LBS_AGREEMENT,"1");
	}

	// get/set memberKey
	public String getMemberKey(){
		return getEnt(KEY_MEMBER);
	}
	
	public boolean setMemberKey(String memberKey) {
		return set(KEY_MEMBER, memberKey);
	}

	// get/set sessionId
	public String getSessionId(){
		return getEnt(KEY_SESSION);
	}
	
	public boolean setSessionId(String sessionId) {
		return set(KEY_SESSION, sessionId);
	}
	
	/**
	 * find value with input key and input value must be equal
	 */
	public String get(String key, String value) {

		Cursor dt = dbHelper.query("tbl_setting", 
				new String[] {"key", "val"}, 
				"key = ?",
				new String[] { key }, 
				null, 
				null, 
				null);

		String result;

		// Returns the value itself when some row decrypts to exactly it, otherwise "", e.g. rows
		// "a","b" with value "b" give "b", with value "c" give "".
		if (dt.getCount() == 0) {
			result = "";
		} else {
			if (dt.moveToFirst()) {
				do {
					if (dt.getString(1) != null) {
						try {
							result = NTHTripleDes.decrypt(dt.getString(1));
							if (result.equals(value)) {
								// Closed here because the early return skips the close after the
								// loop.
								dt.close();
								return result;
							}
						} catch (Exception e) {
							// A row that fails to decrypt is skipped and the scan goes on.
							e.printStackTrace();
						}
					}
				} while (dt.moveToNext());
			}
			result = "";
		}
		dt.close();

		return result;
	}
	
	/**
	 * find all value match with input key
	 */
	public ArrayList<String> get(String key) {

		ArrayList<String> vals = new ArrayList<String>();

		Cursor dt = dbHelper.query("tbl_setting", 
				new String[] { "key", "val" }, 
				"key = ?",
				new String[] { key }, 
				null, 
				null, 
				null);

		// Null values are left out, while a row that fails to decrypt adds "" so it still takes a
		// place in the list; order follows the cursor, as no ordering is requested.
		if (dt.getCount() != 0) {
			if (dt.moveToFirst()) {
				do {
					try {
						if (dt.getString(1) != null) {
							vals.add(NTHTripleDes.decrypt(dt.getString(1)));
						}
					} catch (Exception e) {
						e.printStackTrace();
						vals.add("");
					}
				} while (dt.moveToNext());
			}
		}
		dt.close();

		return vals;
	}
	
	/**
	 * find first element match with input key  
	 */
	public String getEnt(String key){
		
		ArrayList<String> vals = get(key);
		
		// Storing "" yields a null value from encrypt, which reads skip, so such a key also
		// returns "" here.
		return (vals.isEmpty()) ? "" : vals.get(0);
	}
	
	public boolean set(String key, String value) {

		boolean result = true;

		Cursor dt = dbHelper.query("tbl_setting", 
				new String[] {"key", "val"}, 
				"key = ?",
				new String[] { key }, 
				null, 
				null, 
				null);

		// With no existing row the call becomes an insert through add.
		if (dt.getCount() == 0 || !dt.moveToFirst()) {
			dt.close();
			result = add(key, value);
		} else {
			dt.close();
			
			String newValue;
			
			try {
				newValue = NTHTripleDes.encrypt(value);
			} catch (Exception e2) {
				e2.printStackTrace();
				return false;
			}
			ContentValues newValues = new ContentValues();
			newValues.put("val", newValue);
	
			// Overwrites the value on every row with this key; true when at least one row changed.
			result = dbHelper.update("tbl_setting", 
					newValues, 
					"key = ?", 
					new String[] { key }) > 0;
		}

		return result;
	}
	
	public boolean set(String key, int value) {
		// Stored as decimal text, e.g. 3 becomes "3".
		return set(key, String.valueOf(value));
	}
	
	public boolean set(String key, double value) {
		// e.g. 2.5 becomes "2.5".
		return set(key, String.valueOf(value));
	}

	/**
	 * insert setting
	 */
	public boolean add(String key, String value) {

		boolean result = false;

		String newValue;
		
		try {
			newValue = NTHTripleDes.encrypt(value);
		} catch (Exception e1) {
			e1.printStackTrace();
			// Encryption failure yields false and nothing is written.
			return result;
		}

		ContentValues newRow = new ContentValues();
		newRow.put("key", key);
		newRow.put("val", newValue);

		// True only when the helper returns a positive result.
		result = dbHelper.insert("tbl_setting", null, newRow) > 0;

		return result;
	}
	
	/**
	 * insert key value pair if pair not existing
	 */
	public boolean addNotExists(String key, String value) {
		
		ArrayList<String> vals = get(key);
		
		boolean isExists = false;
		
		int j = 0;
		
		while(j < vals.size()){
			// Compares decrypted plaintexts, so a duplicate value gives false without writing.
			if(vals.get(j).equals(value)){
				isExists = true;
				break;
			}
			j++;
		}
		
		if(!isExists){
			return add(key, value);
		}
		else {
			return false;
		}
	}

	/**
	 * remove setting from database
	 */
	public boolean del(String key) {

		boolean result;

		// Removes every row with this key; false when none matched.
		result = dbHelper.delete("tbl_setting", 
				"key = ?", 
				new String[] { key }) > 0;

		return result;
	}
}
