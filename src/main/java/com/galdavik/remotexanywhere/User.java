/*
 * Process-wide holder of the user's key and point balance. getUserInfo asks the user-info endpoint
 * for the current device's UUID through Util.requestJson, and the answer arrives asynchronously on
 * the success listener. Once Util.APIErrorCheck accepts the response, the listener copies the
 * user_info fields and broadcasts the point through Gateway. setUserPoint changes the point
 * locally and sends the same message. getUserPoint returns 0 until one of these has run.
 */
package com.galdavik.remotexanywhere;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
	
	private int mUserPoint;
	private String mUserKey;
	
	private static User mUser;
			
	private final String URL_USER_INFO = "http://service.example/api/remotex/user.info.php";

	private User() {
		
	}
	
	/**
	 * Created lazily without locking, and every caller shares that single instance.
	 */
	public static User getInstance() {
		if (null == mUser) {
			mUser = new User();
		}
		return mUser;
	}
	
	public void getUserInfo(Context context) {
		// The uuid comes from Util.uuid, which needs Util.context to be set.
		String query = URL_USER_INFO + "?" + "uuid=" + Util.uuidToString();
		Util.requestJson(context, Request.Method.GET, query, getUserInfoSuccessListener(), getUserInfoErrorListener());
	}

	public int getUserPoint() {
		return mUserPoint;
	}
	
	public int setUserPoint(int userPoint) {
		mUserPoint = userPoint;
		// send message
		Gateway.instance().sendMessage(Gateway.GATEWAY_USER_POINT, mUserPoint);

		return mUserPoint;
	}
	
	private Response.Listener<JSONObject> getUserInfoSuccessListener() {
		return new Response.Listener<JSONObject>() {
			public void onResponse(JSONObject response) {
				do {
					if (!Util.APIErrorCheck(response)) {
						break;
					}
					// Both keys are optional: a missing user_key or point keeps the old value, and
					// the message is still sent with the current point. A JSONException, such as
					// point not being a number, skips the message.
					if (response.has("user_info")) {
						try {
							JSONObject info = response.getJSONObject("user_info");
							if (info.has("user_key")) {
								mUserKey = info.getString("user_key");
							}
							if (info.has("point")) {
								mUserPoint = info.getInt("point");
							}
							
							// send message
							Gateway.instance().sendMessage(Gateway.GATEWAY_USER_POINT, mUserPoint);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					else {
						Util.log("User", String.format("Response has no user_info object [%s]", response.toString()));
						break;
					}
				} while(false);
			}
		};
	}
	
	/**
	 * Network errors are ignored, so the stored key and point stay unchanged.
	 */
	private Response.ErrorListener getUserInfoErrorListener() {
		return new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				
			}
		};
	}
}
