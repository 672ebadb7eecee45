/*
 * Converts server JSON into user, swap and reply model objects. jsonToSwap and jsonToReply read
 * their own fields and call jsonToUser for the nested "user" object. Because of that, a nested
 * user that fails to convert leaves a null user rather than failing the outer object. Each
 * converter returns null instead of throwing when one of its required fields is missing or has the
 * wrong type.
 */
package com.base.swapi.connection;

import com.base.swapi.Swapi.CReply;
import com.base.swapi.Swapi.CSwapi;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {
	
	/**
	 * Fields read with getString or getInt are required: if any is absent, the exception is caught
	 * and null is returned. getString also accepts numbers, so "gender": 1 yields "1". avatarPath,
	 * replyCount and postCount fall back to "error", "0" and "0" when absent or JSON null.
	 * distance, latitude and longitude are set only when present. A failure after construction,
	 * such as a non-numeric latitude, still returns the partly filled user.
	 */
	public static CUser jsonToUser(JSONObject user) {
		CUser newUser = null;
		
		if (user == null)
			return null;

		try {
			int id = user.getInt("id");	
			String firstname = user.getString("firstname");	
			String surname = user.getString("surname");	
			String email = user.getString("email");	
			String phone = user.getString("phone");	
			String city = user.getString("city");	
			String quickbloxID = user.getString("quickbloxID");	
			String date = user.getString("date");	
			String originCity = user.getString("originCity");	
			String job = user.getString("job");		
			String education = user.getString("education");
			String interests = user.getString("interests");	
			int enabled = user.getInt("enabled");	
			String gender = user.getString("gender");	
			String residence = user.getString("residence");	
			String nickname = user.getString("nickname");				
			String avatarPath = !user.isNull("avatarPath") ? user.getString("avatarPath") : "error";
			String replyCount = !user.isNull("replyCount") ? user.getString("replyCount") : "0";
			String postCount = !user.isNull("postCount") ? user.getString("postCount") : "0";
			
			newUser = new CUser(id, firstname, surname, email, phone, city, avatarPath, quickbloxID, enabled, replyCount, postCount,
					date, job, originCity, education, interests, gender, residence, nickname);
			
			if (!user.isNull("distance"))
				newUser.setDistance(user.getString("distance"));
			
			if (!user.isNull("latitude"))
				newUser.setLatitude(user.getDouble("latitude"));
			
			if (!user.isNull("longitude"))
				newUser.setLongitude(user.getDouble("longitude"));
	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return newUser;
	}

	/**
	 * A missing or non-object "user" key makes the whole swap null. A user object that jsonToUser
	 * cannot convert only gives a swap whose user is null.
	 */
	public static CSwapi jsonToSwap(JSONObject swap) {
		CSwapi newSwap = null;

		if (swap == null)
			return null;
		
		try {
			int id = swap.getInt("id");	
			String title = swap.getString("title");	
			String content = swap.getString("content");	
			String created = swap.getString("created");		
			String elapsedTime = swap.getString("elapsedTime");		
			int replies = swap.getInt("replies");		
			int open = swap.getInt("open");		
			int creator = swap.getInt("creator");		
			CUser user = JSONHelper.jsonToUser(swap.getJSONObject("user"));		
			
			newSwap = new CSwapi(id, title, content, created, elapsedTime, replies, open, creator, user);

		} catch (JSONException e) {
			newSwap = null;
			e.printStackTrace();
		}
		return newSwap;
	}
	
	/**
	 * liked is an int flag: 1 becomes true and any other value false. Unlike the other converters,
	 * there is no null check, so jReply must not be null.
	 */
	public static CReply jsonToReply(JSONObject jReply) {		
		CReply reply = null;		
		try {			
			int id = jReply.getInt("id");				
			String response = jReply.getString("response");				
			int creatorID = jReply.getInt("creatorID");					
			int swapID = jReply.getInt("swapID");					
			String date = jReply.getString("date");	
			String elapsedTime = jReply.getString("elapsedTime");
			int likedAlready = jReply.getInt("liked");
			boolean hasLikedAlready = likedAlready == 1;
			int likes = jReply.getInt("likes");
			
			CUser user = jsonToUser(jReply.getJSONObject("user"));				
			reply = new CReply(id, response, creatorID, swapID, date, elapsedTime, user, hasLikedAlready, likes);			
		}			
		catch (JSONException e) {
			reply = null;
			e.printStackTrace();			
		}		
		return reply;	
	}
}
