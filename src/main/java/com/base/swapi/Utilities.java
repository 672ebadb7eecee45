/*
 * Groups static helpers around one private preferences file named "com.base.swapi". That file
 * holds the local user as a JSON string, plus the password and the avatar path under their own
 * keys. getLocalUser parses the stored JSON and passes it to JSONHelper, and updateLocalUser reads
 * that JSON, sets one key and writes it back through saveLocalUser. Other helpers show toasts,
 * read device and location state, build a year-only date picker, and drop request-queue cache
 * entries older than a given number of minutes.
 */
package com.base.swapi;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.Toast;

import com.base.swapi.connection.CUser;
import com.base.swapi.connection.JSONHelper;

import java.lang.reflect.Field;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class Utilities {
	public static final String EXTRA_MESSAGE = "message";
	public static final String NEW_PUSH_EVENT = "new-push-event";

	public static boolean isEmptyString(String string) {
		// Both null and "" count as empty; a string of spaces does not.
		return (string == null || string.equals(""));
	}

	public static CUser getLocalUser(Context context) {
		// Passes null to jsonToUser when nothing is stored or the stored text fails to parse.
		return JSONHelper.jsonToUser (getLocalUserAsJSON(context));
	}

	public static JSONObject getLocalUserAsJSON(Context context) {

		final SharedPreferences localPreferences = context.getSharedPreferences("com.base.swapi", Context.MODE_PRIVATE);
		String localUserAsJSON = localPreferences.getString("com.base.swapi.localuser", null);
		JSONObject jsonLocalUser = null;
		// A missing key yields null. Malformed JSON prints its stack trace and also returns null.
		if (localUserAsJSON != null) {
			try {
				jsonLocalUser = new JSONObject(localUserAsJSON);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonLocalUser;
	}

	/**
	 * Rewrites the whole stored JSON string, not just the one field, and always stores the value
	 * as a string.
	 */
	public static void updateLocalUser(Context context, String key, String value) {
		JSONObject jsonUserToSave = getLocalUserAsJSON(context);
		try {
			jsonUserToSave.put(key, value);
			saveLocalUser(context, jsonUserToSave);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void saveLocalUser(Context context, JSONObject jsonObject) {

		final SharedPreferences localPreferences = context.getSharedPreferences("com.base.swapi", Context.MODE_PRIVATE);
		// apply updates the in-memory preferences at once and writes to disk later, so a read
		// straight afterwards already sees the new user.
		localPreferences.edit().putString("com.base.swapi.localuser", jsonObject.toString()).apply();
	}



    public  static void savePassword(Context context, String password) {
		final SharedPreferences localPreferences = context.getSharedPreferences("com.base.swapi", Context.MODE_PRIVATE);
		// Stored under the same key that MainActivity's logout removes.
		localPreferences.edit().putString("com.base.swapi.security.password", password).apply();
	}

	public static String getSavedPassword(Context context) {
		final SharedPreferences localPreferences = context.getSharedPreferences("com.base.swapi", Context.MODE_PRIVATE);
		return localPreferences.getString("com.base.swapi.security.password", null);
	}
	public  static void saveImagePath(Context context, String path) {
		final SharedPreferences localPreferences = context.getSharedPreferences("com.base.swapi", Context.MODE_PRIVATE);
		localPreferences.edit().putString("com.base.swapi.avatarPath", path).apply();
	}

	public static String getSavedImagePath(Context context) {
		final SharedPreferences localPreferences = context.getSharedPreferences("com.base.swapi", Context.MODE_PRIVATE);
		return localPreferences.getString("com.base.swapi.avatarPath", null);
	}

	/**
	 * Opens on startYear with today's month and day. Reflection then hides the day and month
	 * spinners inside the fields named mDatePicker, mDaySpinner and mMonthSpinner, leaving only
	 * the year. Any reflection failure is swallowed and the full dialog is returned.
	 */
	public DatePickerDialog createDialogWithoutDateField(Context context, DatePickerDialog.OnDateSetListener myDateSetListener, int startYear) {
		DatePickerDialog dpd = null;
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH is zero-based, which is also what DatePickerDialog expects.
		int day = c.get(Calendar.DATE);//DAY
		int month = c.get(Calendar.MONTH);//MONTH
		dpd = new DatePickerDialog(context, myDateSetListener, startYear, month,day);
		// hide the day and month spinners through reflection
		try {
			Field[] datePickerDialogFields = dpd.getClass().getDeclaredFields();
			for (Field datePickerDialogField : datePickerDialogFields) {
				if (datePickerDialogField.getName().equals("mDatePicker")) {
					datePickerDialogField.setAccessible(true);
					DatePicker datePicker = (DatePicker) datePickerDialogField.get(dpd);
					Field datePickerFields[] = datePickerDialogField.getType().getDeclaredFields();
					for (Field datePickerField : datePickerFields) {
						if ("mDaySpinner".equals(datePickerField.getName()) || "mMonthSpinner".equals(datePickerField.getName())) {

							datePickerField.setAccessible(true);
							Object dayPicker = datePickerField.get(datePicker);
							((View) dayPicker).setVisibility(View.GONE);
						}
					}
				}
			}

		}
		catch (Exception ex) {
		}
		return dpd;
	}

	public static void showMessage(String message, Context context) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	public static String getIMEI (Context context) {
		TelephonyManager mngr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId needs the READ_PHONE_STATE permission.
		return mngr.getDeviceId();
	}

	public static long getMinutesDifference(long start, long stop) {

		// Integer division truncates, so 119999 ms gives 1 minute, and a stop before start gives a
		// negative count.
		return (stop - start) / 60000;
	}

	/**
	 * Drops the cached entry for url once its serverDate is at least minutes old. With minutes 5,
	 * an entry from 4 min 59 s ago gives a difference of 4 and is kept.
	 */
	public static void invalidateCache (String url, int minutes) {
		Calendar c = Calendar.getInstance();

		// Nothing happens when url has no cache entry.
		if (SwapiApp.getInstance().getRequestQueue().getCache().get(url) != null) {
			long storedTS = SwapiApp.getInstance().getRequestQueue().getCache().get(url).serverDate;
			if (getMinutesDifference(storedTS,c.getTimeInMillis()) >= minutes) {
				SwapiApp.getInstance().getRequestQueue().getCache().remove(url);
			}
		}

	}

	public static boolean isGPSEnabled(Context context) {
		LocationManager locationMgr = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		// True when either the GPS or the network provider is on, so network location alone also
		// counts as enabled.
		return (locationMgr.isProviderEnabled (LocationManager.GPS_PROVIDER) || locationMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}


}
