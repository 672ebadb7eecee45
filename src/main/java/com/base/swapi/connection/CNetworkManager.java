/*
 * Wraps the app's backend endpoints as blocking HTTP calls. Each public method packs its arguments
 * into form fields or a query string and sends them through httpsPostString or httpGetString
 * against the shared HOST prefix. It then hands back the raw body, a parsed JSONObject or
 * JSONArray, a list of CUser, a status code, or nothing. Both transport methods build a new
 * MyHttpClient from the stored Context on every call and set the same user-agent, so no connection
 * state is kept between requests. Checked network and JSON errors are printed and turned into null
 * rather than thrown, so callers must check results for null.
 */
package com.base.swapi.connection;

import android.content.Context;
import android.util.Log;

import com.base.swapi.SwapiApp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CNetworkManager {

	/**
	 * Set once in the constructor and passed to MyHttpClient on every request.
	 */
	private Context context;

	public CNetworkManager(Context context) {
		super();
		this.context = context;
	}
	
	/**
	 * Sends nvps as a UTF-8 url-encoded form POST to HOST + suburl and returns the whole response
	 * body as a string, whatever the HTTP status. Returns null when encoding, protocol or I/O
	 * handling throws.
	 */
	public String httpsPostString(String suburl, List<NameValuePair> nvps) {
		String receivedString = null;
		try {			
			DefaultHttpClient httpClient = new MyHttpClient(context);
			httpClient.getParams().setParameter("http.useragent", "uff ya");
			HttpPost request = new HttpPost(HOST + suburl);
	        
	        // Post Method:
	        request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
	        
	        // execute blocks the calling thread until the response arrives. EntityUtils then reads
	        // the entire body into memory.
	        HttpResponse response = httpClient.execute(request);
	        receivedString = EntityUtils.toString(response.getEntity());			
	        
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return receivedString;
	}
	
	/**
	 * GET counterpart of httpsPostString, with the same client setup and user-agent but no body.
	 * suburl must already carry any query string. Returns null on any caught failure.
	 */
	public String httpGetString(String suburl) {
		String receivedString = null;
		try {
			DefaultHttpClient httpClient = new MyHttpClient(context);
			httpClient.getParams().setParameter("http.useragent", "uff ya");
			
			HttpGet request = new HttpGet(HOST + suburl);
	        HttpResponse response = httpClient.execute(request);
	        receivedString = EntityUtils.toString(response.getEntity());			
	        
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return receivedString;
	}
	
	/**
	 * Posts the id as field "id" and parses the reply as a single JSON object. Returns null if the
	 * request failed or the body is not a JSON object, for example an empty body or plain text.
	 */
	public JSONObject getUserById(int userID) {
		JSONObject user = null;
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("id", String.valueOf(userID)));
		try {
			String ret = httpsPostString("user/getUserByIdNew.php", nvps);
			user = ret == null ? null : new JSONObject(ret);
		} catch (JSONException e) {
			user = null;
			e.printStackTrace();
		}
		return user;
	}	
	
	/**
	 * isRefresh is sent as field r, with true giving "1" and false giving "0". timestamp and area
	 * are passed through unchanged. Returns null on transport failure or when the body is not a
	 * JSON array.
	 */
	public JSONArray getSwaps(String timestamp, String area, boolean isRefresh) {
		JSONArray swaps = null;
		String r = isRefresh ? "1" : "0";
		
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("timestamp", timestamp));	
		nvps.add(new BasicNameValuePair("area", area));	
		nvps.add(new BasicNameValuePair("r", r));	
		try {			
			String ret = httpsPostString("swaps/swapsNew.php", nvps);
			swaps = ret == null ? null : new JSONArray(ret);
		} catch (JSONException e) {
			swaps = null;
			e.printStackTrace();
		}
		return swaps;
	}
	
	/**
	 * Coordinates are formatted with String.valueOf(double): 48.1 becomes "48.1", but a value as
	 * small as 0.0001 becomes "1.0E-4". Returns null in the same cases as getSwaps.
	 */
	public JSONArray getSwapsByLatLng(String timestamp, boolean isRefresh, double lat, double lng) {
		JSONArray swaps = null;
		String r = isRefresh ? "1" : "0";
		
		Log.d("REquest" , "Request Timestamp: " + timestamp + " R: " + r + " Lat: " + lat + " Long: " + lng);
		
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("timestamp", timestamp));	
		nvps.add(new BasicNameValuePair("r", r));	
		nvps.add(new BasicNameValuePair("latitude", String.valueOf(lat)));	
		nvps.add(new BasicNameValuePair("longitude", String.valueOf(lng)));	
		try {			
			String ret = httpsPostString("swaps/swapsNewGPS.php", nvps);
			Log.d("SWAPS NEW", "SWAPS NEW GPS "+ ret);
			swaps = ret == null ? null : new JSONArray(ret);
		} catch (JSONException e) {
			swaps = null;
			e.printStackTrace();
		}
		return swaps;
	}
	
	/**
	 * Each array element is converted through JSONHelper.jsonToUser. The whole result becomes null
	 * if the body or any element is not valid JSON. An element missing a user field still yields a
	 * null entry, because jsonToUser catches that itself.
	 */
	public ArrayList<CUser> getRadarUsers(double latitude, double longitude, int uid) {
		ArrayList<CUser> radarUser = new ArrayList<CUser>();
		
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("latitude", String.valueOf(latitude)));	
		nvps.add(new BasicNameValuePair("longitude", String.valueOf(longitude)));	
		nvps.add(new BasicNameValuePair("uid", String.valueOf(uid)));	
		try {
			String ret = httpsPostString("radar/radarNew.php", nvps);
			// Returning here separates a failed request (null) from an empty array, which gives an
			// empty list.
			if (ret == null)
				return null;
			JSONArray radarUsers = new JSONArray(ret);
			for(int i=0; i< radarUsers.length(); i++) {		
				radarUser.add(JSONHelper.jsonToUser(radarUsers.getJSONObject(i)));
			}
		} catch (JSONException e) {
			radarUser = null;
			e.printStackTrace();
		}
		return radarUser;
	}
	
	/**
	 * Identifier and password travel as form fields i and pass. The reply is parsed as a JSON
	 * object, or null on any failure.
	 */
	public JSONObject login(String identifier, String password) {
		JSONObject ret = null;
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("i", identifier));	
		nvps.add(new BasicNameValuePair("pass", password));	
		try {
			String loginRet = httpsPostString("user/loginNew.php", nvps);
			ret = loginRet == null ? null : new JSONObject(loginRet);
		} catch (JSONException e) {
			ret = null;
			e.printStackTrace();			
		}
		return ret;
	}
	
	/**
	 * Returns the registration reply body unparsed. Coordinates must already be strings in the
	 * form the endpoint expects.
	 */
	public String register(String nickname, String password, String email, String city, String lat, String lng) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("nickname", nickname));	
		nvps.add(new BasicNameValuePair("password", password));	
		nvps.add(new BasicNameValuePair("email", email));	
		nvps.add(new BasicNameValuePair("city", city));
		nvps.add(new BasicNameValuePair("latitude", lat));	
		nvps.add(new BasicNameValuePair("longitude", lng));	

		return httpsPostString("user/registerNew.php", nvps);
	}
	
	/**
	 * The query is built by plain concatenation without URL encoding, so qid and uid must not
	 * contain characters such as & or spaces.
	 */
	public String setQuickbloxID(String qid, String uid) {
		return httpGetString("/user/setQuickblox.php?qid=" + qid + "&id=" + uid);
	}
	
	/**
	 * Requests a swap's replies with both the swap id and the user id. The body is parsed as a
	 * JSON array, or null on failure.
	 */
	public JSONArray fetchReplies(int swapID, int uid) {
		JSONArray replies = null;
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("id", String.valueOf(swapID)));
		nvps.add(new BasicNameValuePair("uid", String.valueOf(uid)));
		try {
			String recv = httpsPostString("/swaps/repliesNew.php", nvps);
			replies = recv == null ? null : new JSONArray(recv);
		} catch (JSONException e) {
			replies = null;
			e.printStackTrace();
		}
		return replies;
	}
	
	/**
	 * isPost is sent as field isPost, "1" or "0". Returns the raw body, or null on failure.
	 */
	public String updatePost(int swapID, String newContent, boolean isPost) {
		String r = isPost ? "1" : "0";
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("id", String.valueOf(swapID)));
		nvps.add(new BasicNameValuePair("new", newContent));
		nvps.add(new BasicNameValuePair("isPost", r));
		return httpsPostString("/swaps/update.php", nvps);
	}
	
	/**
	 * Each profile value is its own form field. profession travels under the name job, and gender
	 * as its decimal string, so 2 becomes "2". Returns the raw body.
	 */
	public String updateUser(int uid, String nickname, String firstname, String lastname, String city, String profession, String residence, int gender, String education, String origin, String interests, String latitude,
			String longitude) {
		Log.d("Update user", "Updateuser " + nickname);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("id", String.valueOf(uid)));
		nvps.add(new BasicNameValuePair("nickname", nickname));
		nvps.add(new BasicNameValuePair("firstname", firstname));
		nvps.add(new BasicNameValuePair("lastname", lastname));
		nvps.add(new BasicNameValuePair("city", city));
		nvps.add(new BasicNameValuePair("job", profession));
		nvps.add(new BasicNameValuePair("residence", residence));
		nvps.add(new BasicNameValuePair("gender", String.valueOf(gender)));
		nvps.add(new BasicNameValuePair("education", education));
		nvps.add(new BasicNameValuePair("origin", origin));
		nvps.add(new BasicNameValuePair("interests", interests));
		nvps.add(new BasicNameValuePair("latitude", latitude));
		nvps.add(new BasicNameValuePair("longitude", longitude));
		return httpsPostString("/user/updateUser.php", nvps);
	}
	
	/**
	 * creatorID is sent under the field name authorID. Returns the raw body, or null on failure.
	 */
	public String createSwap(String title, String content, String creatorID, String area, String latitude, String longitude) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("title", title));	
		nvps.add(new BasicNameValuePair("content", content));
		nvps.add(new BasicNameValuePair("authorID", creatorID));
		nvps.add(new BasicNameValuePair("area", area));
		nvps.add(new BasicNameValuePair("latitude", latitude));	
		nvps.add(new BasicNameValuePair("longitude", longitude));	
		return httpsPostString("/swaps/createSwap.php", nvps);
	}
	
	/**
	 * The response is discarded, so a failed request gives the caller no sign.
	 */
	public void closeSwap(int id) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("id", String.valueOf(id)));
		httpsPostString("/swaps/close.php", nvps);
	}
	
	public void closeAccount(int id) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("id", String.valueOf(id)));
		httpsPostString("/swaps/close.php", nvps);
	}
	
	/**
	 * Sent as fields swapID and reporterID. The response is ignored.
	 */
	public void reportSwap(int swapID, int userID) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("swapID", String.valueOf(swapID)));
		nvps.add(new BasicNameValuePair("reporterID", String.valueOf(userID)));
		httpsPostString("/swaps/report.php", nvps);
	}
	
	/**
	 * Maps the reply text to a code: "noemail" gives 1, "emailnotfound" gives 2, and
	 * "errorsendingmail" or no response at all gives 3. Any other body, including an empty one,
	 * gives 0. The comparisons are exact, so a trailing newline after "noemail" also yields 0.
	 */
	public int resetPassword(String email) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("email", email));
		String ret = httpsPostString("/mail/reset.php", nvps);
		Log.d("Password", "Password recovery " + ret);
		if (ret == null)
			return 3;
		if (ret.equals("noemail"))
			return 1;
		if (ret.equals("emailnotfound"))
			return 2;
		if (ret.equals("errorsendingmail"))
			return 3;
		return 0;
	}
	
	/**
	 * Static final, so it is computed once through SwapiApp.backend when the class loads and
	 * shared by every instance.
	 */
	private static final String HOST = SwapiApp.backend("https://203.0.113.10/Swapi/");
	
}
