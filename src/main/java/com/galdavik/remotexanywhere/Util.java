/*
 * Static helpers shared across the app. Most of them read the static context field, which must be
 * assigned before uuid, toast, string, the preference helpers, getImageLoader or the locale
 * getters are called. They cover device identity, logging, toasts, default SharedPreferences, app
 * and device details, and a lazily built Volley queue and image loader. requestHttp and
 * requestJson only enqueue work on that shared queue, and their results arrive on the given
 * listeners. APIErrorCheck reads the service's "error" object, and sendMail builds a send intent
 * with device details appended.
 */
package com.galdavik.remotexanywhere;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.LruCache;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Util {

	/**
	 * Application context used by most helpers here. It stays null until code outside this class
	 * assigns it.
	 */
	public static Context context;
	public static final int SOUND_DING = 1;
	public static final int SOUND_TAP = 2;

	
	/**
	 * Builds a stable ID from three device values. The high 64 bits hold the ANDROID_ID hash, and
	 * the low 64 bits hold the device ID hash in the top 32 bits ORed with the SIM serial hash.
	 */
	public static UUID uuid() {
		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		// Prefixing "" turns a null result into the text "null", so hashCode is never called on
		// null.
		final String tmDevice = "" + tm.getDeviceId();
		final String tmSerial = "" + tm.getSimSerialNumber();
		final String androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		
		UUID deviceUUID = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		
		return deviceUUID;
	}
	
	public static String uuidToString() {
		UUID id = Util.uuid();
		
		return id.toString();
	}
	
	/**
	 * Drops the message silently when the tag or the message is null. Otherwise it logs at info
	 * level.
	 */
	public static void log(String tag, String msg) {
		do {
			if (null == msg) {
				break;
			}
			if (null == tag)  {
				break;
			}
			Log.i(tag, msg);
		} while(false);
	}
	
	public static void toast(String msg) {
		do {
			if (null == msg) {
				break;
			}
			Toast t = Toast.makeText(context, msg, Toast.LENGTH_LONG);
			t.show();
		} while(false);
	}
	
	public static String string(int id) {
		return context.getResources().getString(id);
	}
	
	/**
	 * commit writes synchronously. A failure is only logged and is not reported to the caller.
	 */
	public static void setSharedPreference(String key, String val) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		try {
			editor.putString(key, val);
			editor.commit();
		} catch (Exception e) {
			Util.log("prefs", e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null for a key that was never stored, since that is the default passed to getString.
	 * It returns "" only when the read throws.
	 */
	public static String getSharedPreference(String key) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String val = "";
		try {
			val = prefs.getString(key, null);
		} catch (Exception e) {
			Util.log("prefs", e.toString());
			e.printStackTrace();
		}
		return val;
	}
	
	/**
	 * Returns the package name, or null for a null context. The declared checked exceptions are
	 * not raised by this body.
	 */
	public static String getAppName(Context context) throws PackageManager.NameNotFoundException, UnsupportedEncodingException {
		String appName = null;

		do { 
			if (null != context) {
				appName = context.getPackageName();
			}
		} while(false);
		return appName;
	}
	
	/**
	 * The version name is URL-encoded so it can go into a query string as it is: "1.0 beta"
	 * becomes "1.0+beta".
	 */
	public static String getAppVersion(Context context) throws PackageManager.NameNotFoundException, UnsupportedEncodingException {
		PackageManager pkgManager = context.getPackageManager();
		PackageInfo pkgInfo = pkgManager.getPackageInfo(context.getPackageName(), 0);
		return URLEncoder.encode(pkgInfo.versionName, "utf-8");
	}
	
	public static String getDeviceName() throws UnsupportedEncodingException {
		return URLEncoder.encode(android.os.Build.MODEL, "utf-8");
	}
	
	public static String getDeviceId(Context context) throws UnsupportedEncodingException {
		return URLEncoder.encode(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), "utf-8");
	}
	
	public static String getDeviceNameNotEncoded() {
		return android.os.Build.MODEL;
	}
	
	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}
	
	public static int getOsSdkInt() {
		return Build.VERSION.SDK_INT;
		
	}
	
	/**
	 * Formats the current connection, for example SSID, rssi -60 and supplicant state COMPLETED.
	 */
	public static String getWifiInfo(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		
		String ssid = info.getSSID();
		int rssi = info.getRssi();
		String state = info.getSupplicantState().name();
		
		return String.format("SSID: %s, rssi: %d, ApState: %s", ssid, rssi, state);
	}
	
	private static RequestQueue req;
	
	/**
	 * One queue is created on the first call with that call's context. Contexts passed later are
	 * ignored.
	 */
	public static RequestQueue getHttpQueue(Context context) {
		if (null == req) {
			req = Volley.newRequestQueue(context);
		}
		return req;
	}
	
	private static ImageLoader imageLoader;
	/**
	 * Image loader over the shared queue with an in-memory LRU cache. The cache counts entries,
	 * not bytes, so it holds at most 20 bitmaps.
	 */
	public static ImageLoader getImageLoader() {
		if (null == imageLoader) {
			imageLoader = new ImageLoader(getHttpQueue(Util.context),
					new ImageLoader.ImageCache() {
						private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);
						
						@Override
						public Bitmap getBitmap(String url) {
							return cache.get(url);
						}
						
						@Override
						public void putBitmap(String url, Bitmap bitmap) {
							cache.put(url, bitmap);
						}
					});
		}
		return imageLoader;
	}
	
	/**
	 * Send HTTP request.
	 * 
	 * @param context Calling context
	 * @param method Request HTTP method
	 * @param url HTTP request url
	 * @param listener String listener. When http request success, this listener is called.
	 * @param errorListener ErrorListener. When http request fails, this listener is called.
	 * @return true on success otherwise false
	 */
	public static boolean requestHttp(Context context, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		// True means only that the request was queued. Success or failure arrives later through
		// the listeners.
		boolean bRet = false;
		
		do {
			try {
				StringRequest sreq = new StringRequest(method, url, listener, errorListener);
			
				Util.getHttpQueue(context).add(sreq);
				bRet = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} while(false);
		return bRet;
	}
	
	
	/**
	 * Send HTTP request.
	 * HTTP request result is get by the parameter JsonObjectListener.
	 * 
	 * @param context Calling context
	 * @param method Request HTTP method
	 * @param url HTTP request url
	 * @param listener JsonObject listener. When http request success, this listener is called.
	 * @param errorListener ErrorListener. When http request fails, this listener is called.
	 * @return true on success otherwise false
	 */
	public static boolean requestJson(Context context, int method, String url, Response.Listener<JSONObject>listener,  Response.ErrorListener errorListener) {
		boolean bRet = false;
		do {
			try {
				// A null body makes this request carry no JSON payload, so any parameters must be
				// in the url.
				JsonObjectRequest jsonObjReq = new JsonObjectRequest(method, url, null, listener, errorListener);
				
				Util.getHttpQueue(context).add(jsonObjReq);
				
				bRet = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} while(false);
		return bRet;
	}
	
	/**
	 * Check the result value of an api request.
	 * 	check result has error object.
	 *  if error object is exist,
	 *  	check error code.
	 *  	if error code is 0, notice as no error
	 *  	otherwise, if a non-empty msg is included, show toast to client.
	 * @param root api response
	 * @return true when the error code is 0, otherwise false
	 */
	public static boolean APIErrorCheck(JSONObject root) {
		// A payload of {"error":{"code":0}} gives true. A payload of
		// {"error":{"code":3,"msg":"x"}} shows a toast "x", logs the error object and gives false.
		// A missing error object, a missing code or a non-integer code also gives false.
		boolean bRet = false; // default value is api error.
		
		do {
			try {
				
				if (root.has("error")) {
					JSONObject errorObj = root.getJSONObject("error");
					
					if (errorObj.has("code")) {
						int code = errorObj.getInt("code");
						do {
							if (0 == code) {
								bRet = true;
								break;
							}
							String msg;
							// isNull is true both for an absent key and for a JSON null. Either
							// way msg becomes "", and no toast is shown.
							if (!errorObj.isNull("msg")) {
								msg = errorObj.getString("msg");
							}
							else {
								msg = "";
							}
							do {
								if (null == msg) {
									break;
								}
								if (msg.isEmpty()) {
									break;
								}
								Util.toast(msg);
							} while(false);
							Util.log("HTTP Request error", errorObj.toString());
						} while(false);
					}
					else {
						Util.log("HTTP Request error", String.format("has no error code [%s]", root.toString()));
					}
					
				}
				else {
					Util.log("Http Request Error", String.format("has no error object [%s]", root.toString()));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} while(false);
		
		return bRet;
	}
	
	/**
	 * StateListDrawable uses the first state set that matches. normalImage therefore shows only
	 * when the view is not pressed, focused or selected, and the empty set catches every other
	 * case. Adding the empty set first would hide normalImage.
	 */
	public static StateListDrawable imageChange(Drawable normalImage, Drawable touchImage) {
		StateListDrawable imageDraw = new StateListDrawable();        
	    imageDraw.addState(new int[] {-android.R.attr.state_pressed, -android.R.attr.state_focused, -android.R.attr.state_selected}, normalImage);
	    // Any other state: pressed, focused or selected.
	    imageDraw.addState(new int[] {}, touchImage);
	    return imageDraw;
	}
	
	/**
	 * Get system language code
	 * if system language is Korean, "ko" is returned.
	 * @return language code of the system locale
	 */
	public static String getLanguageCode() {
		Locale systemLocale = Util.context.getResources().getConfiguration().locale;
		return systemLocale.getLanguage();
	}
	
	public static String getCountryCode() {
		Locale systemLocale = Util.context.getResources().getConfiguration().locale;
		
		return systemLocale.getCountry();
	}
	
	/**
	 * Returns the intent without starting it, so the caller must launch it. The subject gains an
	 * app-name prefix, so "Bug" becomes "[AppName] Bug". The body gains a footer with the app
	 * name, OS version, model and UUID.
	 */
	public static Intent sendMail(final Context context, String[] recvAddress, String subject, String text) {
		String appName = "";
		String osVersion = "";
		String model = "";
		
		Intent it = new Intent(Intent.ACTION_SEND);
		it.setType("plain/text");
		
		do {
			try {
				appName = context.getString(R.string.app_name);
				osVersion = Util.getOsVersion();
				// Decoding undoes the URL encoding in getDeviceName and restores the raw model
				// text. If encoding fails, model stays "" while the values already set are kept.
				model = URLDecoder.decode(Util.getDeviceName(), "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} while(false);
		
		subject = "[" + context.getString(R.string.app_name) + "] " + subject;
		text += "\n" + "\n" + "------------------------------" + "\n" + "App Name : " + appName + "\n" + "Os Version : " + osVersion + "\n" + "Model : " + model + "\n" + "UUID : " + Util.uuidToString();
		
		it.putExtra(Intent.EXTRA_EMAIL, recvAddress);
		it.putExtra(Intent.EXTRA_SUBJECT, subject);
		it.putExtra(Intent.EXTRA_TEXT, text);

		return it;
	}
}
