/*
 * Sends requests to a second backend prefix (host), mostly as GET query strings or url-encoded
 * POST forms, each through a new DefaultHttpClient. httpGetS handles reads; httpGetJO and
 * httpGetJA parse its body into JSON. The POST helpers ignore the response and shut down their
 * client's connection manager when finished. loadImage instead uses the app's Volley cache and
 * ImageLoader to fill an ImageView with a user's avatar. Checked failures are printed and show up
 * as null or as no effect.
 */
package com.base.swapi.connection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.Cache;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.base.swapi.SwapiApp;
import com.base.swapi.Utilities;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CServer {

	/**
	 * request must be a full absolute URL. A malformed one raises URISyntaxException and yields
	 * null, as do protocol and I/O errors.
	 */
	public String httpGetS(String request) {
		String ret = null;
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet();
			httpGet.setURI(new URI(request));
			HttpResponse response = httpClient.execute(httpGet);
			HttpEntity entity = response.getEntity();
			ret = EntityUtils.toString(entity);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
	/**
	 * Null both when the request fails and when the body is not a JSON object.
	 */
	public JSONObject httpGetJO(String request) {
		JSONObject json = null;
		try {
			String ret = httpGetS(request);
			json = ret == null ? null : new JSONObject(ret);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Array counterpart of httpGetJO, with the same null cases.
	 */
	public JSONArray httpGetJA(String request) {
		JSONArray json = null;
		try {
			String ret = httpGetS(request);
			json = ret == null ? null : new JSONArray(ret);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Identifier and password pass through Uri.encode, so characters such as & or spaces do not
	 * break the query string.
	 */
	public JSONObject doLogin(String identifier, String pass) {
		return httpGetJO(host + "login.php?i="+Uri.encode(identifier)+"&p="+Uri.encode(pass));
	}

	/**
	 * Each text field is encoded with Uri.encode; the numeric id is appended as is. Returns the
	 * raw body, or null.
	 */
	public String updateUser(int id, String newPrename, String newSurname,
			String newLocation, String newProfession, String newResidence) {
		return httpGetS(host + "update.php?uid="+id+"&newPrename="+Uri.encode(newPrename)+"&newSurname="+Uri.encode(newSurname)
				+ "&newLocation="+Uri.encode(newLocation)+"&newProfession="+Uri.encode(newProfession) + "&newResidence="+Uri.encode(newResidence));
	}

	/**
	 * Posts the reply form and discards the response. The shutdown call sits outside both try
	 * blocks, so it also runs after a caught exception. With no charset argument,
	 * UrlEncodedFormEntity uses the library's default encoding rather than UTF-8.
	 */
	public void addReply(int uid, int sid, String reply) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(host + "/Swapis/addReply.php");
		try {
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("uid", String.valueOf(uid)));
			nameValuePairs.add(new BasicNameValuePair("sid", String.valueOf(sid)));
			// String.valueOf turns a null reply into the text "null".
			nameValuePairs.add(new BasicNameValuePair("reply", String.valueOf(reply)));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			try {
				httpClient.execute(httpPost);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		httpClient.getConnectionManager().shutdown();
	}

	/**
	 * isPost is sent as 1 or 0. Otherwise it follows the same post-then-shutdown pattern as
	 * addReply.
	 */
	public void updateItem(int id, boolean isPost, String update) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(host + "/Swapis/update.php");
		try {
			int post = isPost ? 1 : 0;
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(id)));
			nameValuePairs.add(new BasicNameValuePair("newContent", update));
			nameValuePairs.add(new BasicNameValuePair("isPost", String.valueOf(post)));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			try {
				httpClient.execute(httpPost);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		httpClient.getConnectionManager().shutdown();
	}
	
	
	/**
	 * Same post-then-shutdown pattern; creatorID is sent as its decimal string.
	 */
	public void createSwap(String title, String content, int creatorID) {
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(host + "/Swapis/create.php");
		try {
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("title", title));	
			nameValuePairs.add(new BasicNameValuePair("content", content));
			nameValuePairs.add(new BasicNameValuePair("creatorID", String.valueOf(creatorID)));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			try {
				httpClient.execute(httpPost);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}		
		httpClient.getConnectionManager().shutdown();
	}
	
	/**
	 * img is url-encoded as a form value but otherwise sent unchanged. It must already be in the
	 * text form the endpoint expects.
	 */
	public void updateAvatar(String img, int id) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(host + "/setAvatar.php");
		try {
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(id)));
			nameValuePairs.add(new BasicNameValuePair("image", img));		
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			try {
				httpClient.execute(httpPost);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		httpClient.getConnectionManager().shutdown();
	}
	
	/**
	 * The ids are concatenated into the query. Returns the raw body, or null.
	 */
	public String likePost(int sid, int uid, int pid) {
		return httpGetS(host + "/Swapis/like.php?sid="+sid+"&uid="+uid+"&pid="+pid);
	}
	
	/**
	 * The response body is ignored.
	 */
	public void deletePost(int id) {
		httpGetS(host + "/Swapis/delete.php?id="+id);
	}
	
	public void addNeighbor(int sID, int nID) {
		
	}
	
	/**
	 * Does nothing for a null user or an avatarPath of "error", the placeholder jsonToUser stores
	 * when the JSON has none. Otherwise it builds the image URL. It draws from the Volley cache
	 * entry if one exists, or else asks the ImageLoader to fetch the image asynchronously.
	 */
	public void loadImage(CUser user, int size, final ImageView imageView, final Context context){
		if (user == null || "error".equals(user.getAvatarPath()))
			return;

		// Resulting folder by size: 1 gives "/256/" because the second check overwrites the first,
		// 2 gives "/512/", 3 gives "/", and any other value gives "/128/".
		String newSize = "/128/";
		if (size == 1)
			newSize = "/64/";
		if (size == 1)
			newSize = "/256/";
		if (size == 2)
			newSize = "/512/";
		if (size == 3)
			newSize = "/";
		
		// For example, user 7 with avatarPath abc and size 2 ends in "U7/512/abc.jpg" after the
		// base prefix.
		String url = SwapiApp.backend("http://203.0.113.10/Swapi/user/IMAGE/") + "U"+user.getId() + newSize + user.getAvatarPath() + ".jpg";
		Cache cache = SwapiApp.getInstance().getRequestQueue().getCache();
		// The entry is read before Utilities.invalidateCache runs, so the branch below acts on
		// this earlier lookup.
		Cache.Entry entry = cache.get(url);
		
		Utilities.invalidateCache(url, 30);

		// A cache hit is decoded on the calling thread. decodeByteArray returns null for bytes it
		// cannot decode, and setImageBitmap(null) then clears the view.
		if (entry != null) {
		    // convert byte[] to bitmap
		    Bitmap bmp = BitmapFactory.decodeByteArray(entry.data, 0,
		            entry.data.length);
		    imageView.setImageBitmap(bmp);
		} else {
		    // build the request and initiate it
			ImageLoader imageLoader = SwapiApp.getInstance().getImageLoader();
			// imageView is final so this anonymous listener can capture it.
			imageLoader.get(url, new ImageLoader.ImageListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.e("IMAGE", "Image Load Error: " + error.getMessage());
				}

				@Override
				public void onResponse(ImageLoader.ImageContainer response, boolean arg1) {
					// ImageLoader can call back at once with no bitmap while a download is still
					// pending. This check leaves the view unchanged in that case.
					if (response.getBitmap() != null) {
						imageView.setImageBitmap(response.getBitmap());
					}
				}
			});
		}
	}
	
	/**
	 * Coordinates are appended with default double formatting, and the response is ignored.
	 */
	public void updateLocation(double lat, double lng, int uid) {
		httpGetS(host + "/location.php?lat=" + lat +"&long=" + lng + "&uid=" + uid);	
	}

	/**
	 * Builds its own full URL instead of using host. An element that is not a JSON object is
	 * skipped rather than failing the whole call, so the list can be shorter than the array. A
	 * null array gives a null result.
	 */
	public ArrayList<CUser> getRadarUsers(double latitude, double longitude, int uid) {
		ArrayList<CUser> radarUsers = new ArrayList<CUser>();
		JSONArray rUsers;
		String request = "http://203.0.113.10/Swapi/radar/radar.php?latitude=" + latitude + "&longitude=" + longitude + "&uid=" + uid;
		rUsers = httpGetJA(request);
		if (rUsers == null)
			return null;
		for (int i=0; i < rUsers.length(); i++) {
			try {
				radarUsers.add(JSONHelper.jsonToUser(rUsers.getJSONObject(i)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return radarUsers;
	}

	/**
	 * Package-private base prefix, computed per instance through SwapiApp.backend.
	 */
	String host = SwapiApp.backend("http://203.0.113.20/swapi/");
}
