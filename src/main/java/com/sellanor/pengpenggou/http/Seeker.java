/*
 * Wraps the app's calls to its server. Each request method builds an endpoint URL with
 * prepareUrlString, fills a list of POST name/value pairs, sends it through the one shared
 * HttpRetriever, and turns the reply text into models, a boolean, a count or a status code. The
 * profile given to the constructor is the shared state: most methods add its token and package
 * name through addMyUserProfileToPostParamters, and a few refuse to send anything when that token
 * is empty. Failures are not thrown to callers: a null reply, and for several calls the literal
 * reply "1", is logged and mapped to null, false, 0 or an error code. Some calls also append fixed
 * latitude and longitude pairs.
 */
package com.sellanor.pengpenggou.http;

import android.graphics.Bitmap;
import android.util.Log;

import com.sellanor.pengpenggou.config.StaticDef;
import com.sellanor.pengpenggou.models.Comment;
import com.sellanor.pengpenggou.models.Duel;
import com.sellanor.pengpenggou.models.FullPicUpdates;
import com.sellanor.pengpenggou.models.MyUserProfile;
import com.sellanor.pengpenggou.models.Pic;
import com.sellanor.pengpenggou.models.UserProfile;
import com.sellanor.pengpenggou.utils.Utils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Seeker {
	/**
	 * Source of the token and package name sent with requests; setUserDataAndIcon can also
	 * overwrite its username with "-1". It stays null when the no-argument constructor is used.
	 */
	private MyUserProfile myUserProfile;
	
	/**
	 * Shared by every multipart string part so that text fields such as the user name go up as
	 * UTF-8.
	 */
	private static Charset charsetUtf8 = Charset.forName("UTF-8");

	/**
	 * One retriever per Seeker; every request method of this instance goes through it.
	 */
	private HttpRetriever httpRetriever = new HttpRetriever();
	
	/**
	 * Status values returned by setMySponsor; SUCCESS is also compared directly with the raw
	 * reply, so a reply of "0" maps to SUCCESS.
	 */
	public static String SUCCESS = "0";
	public static String ERROR_WITH_CONNECTION = "1";
	public static String ERROR_WITH_DATA = "2";
	
	/**
	 * Leaves myUserProfile null, so this instance fits only methods that never read it, such as
	 * initiate and getMarketCampaign.
	 */
	public Seeker()
	{
		
	}
	
	public Seeker(MyUserProfile myUserProfile)
	{
		this.myUserProfile = myUserProfile;
	}
	
    /**
     * Registers with the server and returns the profile it sends back, or null on a null reply, a
     * "1" reply or unparsable JSON. The caller's list is extended in place with the location
     * pairs. With null params a new list is built, so the request holds three pairs: the debug
     * registration type, latitude and longitude.
     */
    public MyUserProfile initiate(List<NameValuePair> params) {
		String requestURL = prepareUrlString(StaticDef.REQUEST_INITIATE);
		
		MyUserProfile myUserProfile = null;
			if (params == null) {
				params = new ArrayList<NameValuePair>();
				params
						.add(new BasicNameValuePair(
								StaticDef.REGISTRATION_TYPE,
								StaticDef.REGISTRATION_DEBUG));
			}
			params = addLocationToPostParameters(params);

			String responseJSONData = httpRetriever.retrievePost(requestURL,
					params);
			Log.d(getClass().getSimpleName(), "request url: " + requestURL
					+ "\t params: " + params);
			// A null reply from the retriever and the text "1" are both treated as failure; only
			// other replies reach the JSON parser.
			if (responseJSONData == null) {
				Log.w(getClass().getSimpleName(),
						"initiate failed: return response = null");
			} else if ("1".equals(responseJSONData)) {
				Log.w(getClass().getSimpleName(),
						"initiate failed: return response = 1");
			} else {
				// parse JSON data
				Log.d(getClass().getSimpleName(), "response json data: "
						+ responseJSONData);
				// Any parse or constructor error is swallowed, leaving the result null.
				try {
					JSONObject jsonObject = new JSONObject(responseJSONData);
					myUserProfile = new MyUserProfile(jsonObject);
				} catch (Exception ex) {
				}
			}

		return myUserProfile;
	}
	
    /**
     * Uploads the name, gender, date of birth and optional picture as a multipart POST, and
     * returns the profile built from the server's JSON reply, or null when the request or parsing
     * fails. It reads myUserProfile.token, so it needs a Seeker built with a profile.
     */
    public MyUserProfile setUserDataAndIcon(String username, String gender, String dateOfBirth, Bitmap bitmap) {
    	Log.i(getClass().getSimpleName(), "set user data and icon");
    	JSONObject jsonObject = null;
		MyUserProfile newUserProfile = null;
		// When this conversion yields null, the picture part is left out below and only the text
		// fields are sent.
		byte[] picData = Utils.bitmap2Bytes(bitmap);
		
		String requestURL = prepareUrlString(StaticDef.REQUEST_SET_USER_DATA_AND_ICON);

		try {
			// The progress callback is required by the entity but does nothing here.
			CustomMultipartEntity customMultipartEntity = new CustomMultipartEntity(null, null, charsetUtf8, new CustomMultipartEntity.ProgressListener(){
				@Override
				public void transferred(long transferedBytes) {
				}
			});
			
			customMultipartEntity.addPart(StaticDef.TOKEN, new StringBody(myUserProfile.token, charsetUtf8));
			customMultipartEntity.addPart(StaticDef.USERNAME, new StringBody(username, charsetUtf8));
			customMultipartEntity.addPart("gender", new StringBody(gender, charsetUtf8));
			customMultipartEntity.addPart("date_of_birth", new StringBody(dateOfBirth, charsetUtf8));
			if(picData!=null) {
				customMultipartEntity.addPart(StaticDef.PIC_BYTES, new ByteArrayBody(picData, "uploaded_file"));
			}
			Log.d(getClass().getSimpleName(), "customMultipartContent"  + customMultipartEntity );
			// Any exception while building the parts or sending them lands in the catch below,
			// leaving jsonObject null and the method returning null.
			jsonObject =  httpRetriever.retrieveCustomMultipartPost(requestURL, customMultipartEntity);
		} catch (Exception e) {
			Log.w(getClass().getSimpleName(), "Error:" + e.toString());
			e.printStackTrace();
		}
		
		Log.d(getClass().getSimpleName(), "request url: " + requestURL);
		if (jsonObject == null) {
			Log.i(getClass().getSimpleName(),
					"set user data failed: return response = null");
		} else {
			// parse JSON data
			Log.d(getClass().getSimpleName(), "response json data: "
					+ jsonObject.toString());
			try {
				// The name the server stored is compared with the one requested. For example,
				// asking for "alpha" and getting "alpha2" back sets the shared profile's username
				// to "-1", while the returned profile still carries "alpha2".
				if(!username.equals(jsonObject.getString("username"))) {
					Log.w(getClass().getSimpleName(), "old name: " + jsonObject.getString("username") + "\t new name: " + username);
					myUserProfile.username = "-1";
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			try {
				newUserProfile  = new MyUserProfile(jsonObject);
			} catch (Exception ex) {
			}
		}

		return newUserProfile;
	}

   	/**
   	 * Posts a comment on a picture and returns true only when the reply is exactly "0". It returns
   	 * false when the token is empty, when the reply is null or "1", or for any other text.
   	 * Credentials come first in the body, then location, then the picture file name and the
   	 * comment.
   	 */
   	public boolean insertComment(String picFile, String comment) {
   		boolean result = false;
  		String requestURL = prepareUrlString(StaticDef.REQUEST_INSERT_COMMENT);
   		
  		List<NameValuePair> params = new ArrayList<NameValuePair>();
  		// An empty token stops the method before any request is made.
  		if(addMyUserProfileToPostParamters(params)) {
  			
  			params = addLocationToPostParameters(params);
  			params.add(new BasicNameValuePair("pic_file_name", picFile));
  			params.add(new BasicNameValuePair("comment", comment));

  			String responseData = httpRetriever.retrievePost(requestURL, params);
		
  			Log.d(getClass().getSimpleName(), "request url: " + requestURL);
  			if (responseData == null) {
  				Log.w(getClass().getSimpleName(), "insert comment failed: return response = null");
  			} else if ("1".equals(responseData)) {
  				Log.w(getClass().getSimpleName(), "insert comment failed: return response = 1");
  			} else {
  				if ("0".equals(responseData)) {
  					result = true;
  				}
  			}
  		}

  		return result;
    }
    
    /**
     * Fetches the comments of one picture, starting at the position given by firstComment, which
     * is sent as "first". The request is sent even with an empty token, because the credential
     * check's result is ignored. An empty JSON array gives an empty list, not null.
     */
    public ArrayList<Comment> getComments(String picFile, int firstComment) {
		String requestURL = prepareUrlString(StaticDef.REQUEST_GET_COMMENTS);

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		addMyUserProfileToPostParamters(params);

		params = addLocationToPostParameters(params);
		
		params.add(new BasicNameValuePair("pic_file_name", picFile));
		params.add(new BasicNameValuePair("first", String.valueOf(firstComment)));

		String responseJSONData = httpRetriever.retrievePost(requestURL,
				params);
		Log.d(getClass().getSimpleName(), "request url: " + requestURL);
		ArrayList<Comment> commentList = null;
		if (responseJSONData == null) {
			Log.w(getClass().getSimpleName(),
					"get comments failed: return response = null");
		} else if ("1".equals(responseJSONData)) {
			Log.w(getClass().getSimpleName(),
					"get comments failed: return response = 1");
		} else {
			Log.d(getClass().getSimpleName(), "response: " + responseJSONData);
			// parse JSON data
			commentList = new ArrayList<Comment>();
			// One bad element throws away the whole list: the method returns null instead of the
			// entries parsed so far.
			try {
				JSONArray commentsJson = new JSONArray(responseJSONData);
				for (int i = 0; i < commentsJson.length(); i++) {
					JSONObject comment = commentsJson.getJSONObject(i);
					Comment commentData = new Comment(comment);
					commentList.add(commentData);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Log.e(getClass().getSimpleName(), "Parse Json data exception");
				commentList = null;
			}
		}

		return commentList;
	}
    
    // to set a pic in the favorite list
    public void setFavoriteToPic(Pic pic) {
    	// The request is skipped when there is no token or the picture has no file name; the reply
    	// is only logged.
    	String requestURL = prepareUrlString(StaticDef.REQUEST_SET_FAVORITE_TO_PIC);
    	List<NameValuePair> params = new ArrayList<NameValuePair>();
    	if(addMyUserProfileToPostParamters(params) && pic.getPicFileName()!=null) {
    		params.add(new BasicNameValuePair("pic_file_name", pic.getPicFileName()));
    	} else {
    		return;
    	}
    	
  		String responseData = httpRetriever.retrievePost(requestURL, params);
  		
  		Log.d(getClass().getSimpleName(), "request url: " + requestURL);
  		if (responseData == null) {
  			Log.w(getClass().getSimpleName(), "response = null");
  		} else if ("1".equals(responseData)) {
  			Log.w(getClass().getSimpleName(), "return response = 1");
  		} else {
  			Log.d(getClass().getSimpleName(), "response data: " + responseData);
  		}
    }
    
    /**
     * Reports the chosen picture as the winner of a duel when a token is present. The reply is
     * only logged, and the method returns null on every path.
     */
    public Duel setWinnerToDuel(String duelId, String picWinnerPicFile) {
    	String requestURL = prepareUrlString(StaticDef.REQUEST_SET_WINNER_TO_DUEL);
    	
    	List<NameValuePair> params = new ArrayList<NameValuePair>();

  		if(addMyUserProfileToPostParamters(params)) {
  			params.add(new BasicNameValuePair("duel_id", duelId));
  			params.add(new BasicNameValuePair("pic_winner_pic_file_name", picWinnerPicFile));

  			String responseData = httpRetriever.retrievePost(requestURL, params);
  			Log.d(getClass().getSimpleName(), "request url: " + requestURL);
  			if (responseData == null) {
  				Log.w(getClass().getSimpleName(), "set winner to duel failed: return response = null");
  			} else if ("1".equals(responseData)) {
  				Log.w(getClass().getSimpleName(), "set winner to duel failed: return response = 1");
  			} else {
  				Log.d(getClass().getSimpleName(), "response json data: " + responseData);
  			}
  		}

  		return null;
    }

    /**
     * Requests duels with count, start position and category sent as "number", "initial" and
     * "pic_category_id", plus credentials when present and the fixed location. Null or "1" replies
     * give null, and a JSON error on any element also gives null.
     */
    public ArrayList<Duel> getNewDuels(int numOfPics, int firstDuel, int categoryId) {
		String requestURL = prepareUrlString(StaticDef.REQUEST_GET_NEW_DUEL);

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		addMyUserProfileToPostParamters(params);

		params = addLocationToPostParameters(params);

		params.add(new BasicNameValuePair("number", String.valueOf(numOfPics)));
		params.add(new BasicNameValuePair("initial", String.valueOf(firstDuel)));
		params.add(new BasicNameValuePair("pic_category_id", String.valueOf(categoryId)));

		Log.d(getClass().getSimpleName(), "request url: " + requestURL);
		String response = httpRetriever.retrievePost(requestURL,
				params);

		ArrayList<Duel> duelList = null;
		
		if (response == null) {
			Log.w(getClass().getSimpleName(),
					"get new duel failed: return response = null");
		} else if ("1".equals(response)) {
			Log.w(getClass().getSimpleName(),
					"get new duel failed: return response = 1");
		} else {
			Log.d(getClass().getSimpleName(), "response: " + response);
			// parse JSON data
			duelList = new ArrayList<Duel>();
			try {
				JSONArray jsonArray = new JSONArray(response);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					Duel duel = new Duel(jsonObject);
					duelList.add(duel);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				duelList = null;
			}
		}

		return duelList;
	}

	public ArrayList<Duel> getLastDuels(Date dateOfLastUpload, int numberOfDuels) 
	{
		if(myUserProfile == null) 
		{
			Log.e(getClass().getSimpleName(), "MyUserProfile can't be null!");
			return null;
		}

		return null;
	}
		/**
		 * Returns null at once when the token is empty. date_of_last_updates is sent only when
		 * non-null, so a first call can go without it. There is no "1" check here: a reply of "1"
		 * is not a JSON object, so parsing fails and the result is null.
		 */
		public FullPicUpdates getPicUpdates(String dateOfLastUpdates) {
    	List<NameValuePair> params = new ArrayList<NameValuePair>();
    	FullPicUpdates fullPicUpdates = null;
    	
    	if(!addMyUserProfileToPostParamters(params)) {
    		return null;
    	}
    	
    	if(dateOfLastUpdates!=null) {
    		params.add(new BasicNameValuePair("date_of_last_updates", dateOfLastUpdates));
    	}
    	
		String requestURL = prepareUrlString(StaticDef.REQUEST_UPDATES_ON_MY_PICTURES);
		String responseJSONData = httpRetriever.retrievePost(requestURL,
					params);
		Log.d(getClass().getSimpleName(), "request url: " + requestURL);
		if (responseJSONData == null) {
			Log.w(getClass().getSimpleName(), "getPicUpdates: return response = null");
		} else {
			Log.d(getClass().getSimpleName(), "response json data: " + responseJSONData);
			try {
				fullPicUpdates = new FullPicUpdates(new JSONObject(responseJSONData));
			} catch (Exception ex) {
			}
		}
    	
		return fullPicUpdates;
    }

	/**
	 * A negative category leaves out the category filter. For example, category -1 sends only the
	 * credentials and "first", while category 0 adds pic_category_id=0.
	 */
	public ArrayList<Pic> getPicsForHallOfFame(int first, int category) {
		String requestURL = prepareUrlString(StaticDef.REQUEST_PICS_FOR_HALL_OF_FAME);
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		addMyUserProfileToPostParamters(params);
		if(category>=0) {
			params.add(new BasicNameValuePair("pic_category_id", String.valueOf(category)));
		}
		params.add(new BasicNameValuePair("first", String.valueOf(first)));
		
		String responseJSONData = httpRetriever.retrievePost(requestURL,
				params);
		Log.d(getClass().getSimpleName(), "request url: " + requestURL);
		
		ArrayList<Pic> picList = null;
		// As in getPicUpdates, there is no "1" branch; such a reply fails JSONArray parsing and
		// gives null.
		if (responseJSONData == null) {
			Log.w(getClass().getSimpleName(),
					"getPicsForHallOfFame: return response = null");
		} else {
			Log.d(getClass().getSimpleName(), "response: " + responseJSONData);
			// parse JSON data
			picList = new ArrayList<Pic>();
			try {
				JSONArray jsonArray = new JSONArray(responseJSONData);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					Pic pic = new Pic(jsonObject);
					picList.add(pic);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				picList = null;
			}
		}

		return picList;
	}

	/**
	 * Plain GET of the URL exactly as given, with no server prefix and no credentials.
	 */
	public String getMarketCampaign(String url) {
		return httpRetriever.retrieveGet(url);
	}
	
	/**
	 * Looks up one user by openid; a JSON error leaves the result null.
	 */
	public UserProfile getUserProfile(String openid){
		String requestURL = prepareUrlString(StaticDef.REQUEST_USER_PROFILE);
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		addMyUserProfileToPostParamters(params);
		
		params.add(new BasicNameValuePair("openid", openid));

		String responseJSONData = httpRetriever.retrievePost(requestURL,
				params);
		Log.d(getClass().getSimpleName(), "request url: " + requestURL);
		UserProfile userProfile = null;
		if (responseJSONData == null) {
			Log.w(getClass().getSimpleName(), "getUserProfile: return response = null");
		} else {
			Log.d(getClass().getSimpleName(), "response: " + responseJSONData);

			try {
				JSONObject jsonObject = new JSONObject(responseJSONData);
				userProfile = new UserProfile(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return userProfile;
	}
	
	/**
	 * Only the paging value is added here; getFriends appends the credentials afterwards, so they
	 * come last in the body.
	 */
	public ArrayList<UserProfile> getMyFollowers(int first) {
		String requestURL = prepareUrlString(StaticDef.REQUEST_MY_FOLLOWER);
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("first", String.valueOf(first)));
		return getFriends(requestURL, params);
	}
	
	public ArrayList<UserProfile> getMyFollowees(int first) {
		String requestURL = prepareUrlString(StaticDef.REQUEST_MY_FOLLOWEE);
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("first", String.valueOf(first)));
		return getFriends(requestURL, params);
	}
	
	public ArrayList<UserProfile> findNewFolloweesByName(String partialName, int first) {
		String requestURL = prepareUrlString(StaticDef.REQUEST_FIND_FOLLOWEE_BY_NAME);
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("name", partialName));
		params.add(new BasicNameValuePair("first", String.valueOf(first)));
		return getFriends(requestURL, params);
	}
	
	public ArrayList<UserProfile> getMyFolloweesForPic(String picFile, int first) {
		String requestURL = prepareUrlString(StaticDef.REQUEST_MY_FOLLOWEES_FOR_PIC);
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("pic_file", picFile));
		params.add(new BasicNameValuePair("first", String.valueOf(first)));
		return getFriends(requestURL, params);
	}
	
	/**
	 * Sends the full profile fields of each followee, while removeFolloweeList sends only openids.
	 * Both return the number parsed from the reply.
	 */
	public int addFolloweeList(ArrayList<UserProfile> followeeList) {
		String requestURL = prepareUrlString(StaticDef.REQUEST_ADD_FOLLOWEE_LIST);
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("followee_list", userProfileListToJsonString(followeeList, false)));
		return addOrRemoveFriends(requestURL, params);
	}
	
	public int removeFolloweeList(ArrayList<UserProfile> followeeList) {
		String requestURL = prepareUrlString(StaticDef.REQUEST_REMOVE_FOLLOWEE_LIST);
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("followee_list", userProfileListToJsonString(followeeList, true)));
		return addOrRemoveFriends(requestURL, params);
	}
	
	/**
	 * uid and openid are optional and are sent only when non-null; the SNS type goes under the
	 * registration-type key.
	 */
	public int addFolloweesFromSns(String accessToken, String type, String uid, String openid){
		String requestURL = prepareUrlString(StaticDef.REQUEST_ADD_FOLLOWEES_FROM_SNS);
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("access_token", accessToken));
		params.add(new BasicNameValuePair(StaticDef.REGISTRATION_TYPE, type));
		if (uid != null){
			params.add(new BasicNameValuePair("uid", uid));
		}
		if (openid != null){
			params.add(new BasicNameValuePair("openid", openid));
		}
		return addOrRemoveFriends(requestURL, params);
	}

	/**
	 * Returns null without sending when the token is empty; otherwise it follows the same null,
	 * "1" and parse rules as getComments.
	 */
	public ArrayList<Pic> getPicLists(int categoryId){
		String requestURL = prepareUrlString(StaticDef.REQUEST_PIC_LIST);

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		if(addMyUserProfileToPostParamters(params)) {
			params.add(new BasicNameValuePair("pic_category", String.valueOf(categoryId)));

			String responseJSONData = httpRetriever.retrievePost(requestURL,
					params);
			Log.d(getClass().getSimpleName(), "request url: " + requestURL);
			ArrayList<Pic> picLists = null;
			if (responseJSONData == null) {
				Log.w(getClass().getSimpleName(),
						"get pic lists failed: return response = null");
			} else if ("1".equals(responseJSONData)) {
				Log.w(getClass().getSimpleName(),
						"get pic lists failed: return response = 1");
			} else {
				Log.d(getClass().getSimpleName(), "response json data: "
						+ responseJSONData);
				// parse JSON data
				picLists = new ArrayList<Pic>();
				try {
					JSONArray jsonObjectArray = new JSONArray(responseJSONData);
					for (int i = 0; i < jsonObjectArray.length(); i++) {
						JSONObject jsonObject = jsonObjectArray.getJSONObject(i);
						Pic pic = new Pic(jsonObject);
						picLists.add(pic);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					Log.e(getClass().getSimpleName(), "Parse Json data exception");
					picLists = null;
				}
			}

			return picLists;
		} else {
			return null;
		}
	}
	
	/**
	 * Maps the reply to a status: null gives ERROR_WITH_CONNECTION ("1"), "0" gives SUCCESS, and
	 * any other text, even "1", gives ERROR_WITH_DATA ("2"). The request is sent even when the
	 * token is empty.
	 */
	public String setMySponsor(String sponsorId){
		String requestURL = prepareUrlString(StaticDef.REQUEST_SET_MY_SPONSOR);
		 
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		  
		params.add(new BasicNameValuePair("sponsor_id", sponsorId));
		addMyUserProfileToPostParamters(params);
		  
		String responseData = httpRetriever.retrievePost(requestURL, params);

		Log.d(getClass().getSimpleName(), "request url: " + requestURL);
		String result = ERROR_WITH_CONNECTION;
		if (responseData == null) {
			Log.w(getClass().getSimpleName(), "setMySponsor failed: return response = null");
		} else if (SUCCESS.equals(responseData)) {
			Log.w(getClass().getSimpleName(), "setMySponsor: return success");
			result = SUCCESS;
		} else {
			Log.w(getClass().getSimpleName(), "setMySponsor: return error with data");
			result = ERROR_WITH_DATA;
		}

		return result;
	}
	
	/**
	 * Shared by the four friend-list methods. It appends the credentials to the list the caller
	 * built, then parses a JSON array of profiles, returning null on a null reply or on any JSON
	 * error.
	 */
	private ArrayList<UserProfile> getFriends(String requestURL, List<NameValuePair> params) {
		addMyUserProfileToPostParamters(params);
		
		String response = httpRetriever.retrievePost(requestURL,
				params);
		Log.d(getClass().getSimpleName(), "request url: " + requestURL);
		
		ArrayList<UserProfile> friendsList = null;
		if (response == null) {
			Log.w(getClass().getSimpleName(),
					"getMyFriends: return response = null");
		} else {
			Log.d(getClass().getSimpleName(), "response: " + response);
			// parse JSON data
			friendsList = new ArrayList<UserProfile>();
			try {
				JSONArray jsonArray = new JSONArray(response);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					UserProfile userProfile = new UserProfile(jsonObject);
					friendsList.add(userProfile);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				friendsList = null;
			}
		}

		return friendsList;
	}
	
	/**
	 * Shared by the add, remove and SNS followee calls. The reply is read as a plain integer, so
	 * "12" gives 12 and "1" gives 1, not a failure. A null reply or non-numeric text gives 0, the
	 * same value as a real count of zero.
	 */
	private int addOrRemoveFriends(String requestURL, List<NameValuePair> params) {
		addMyUserProfileToPostParamters(params);
		
		String result = httpRetriever.retrievePost(requestURL, params);
		Log.d(getClass().getSimpleName(), "request url: " + requestURL);
		
		int followeeNumber = 0;
		if (result == null) {
			Log.w(getClass().getSimpleName(),
					"addOrRemoveFriends: return response = null");
		} else {
			Log.d(getClass().getSimpleName(), "response: " + result);

			try {
				followeeNumber = Integer.parseInt(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return followeeNumber;
	}
	
    /**
     * Serializes profiles into a JSON array in list order; with onlyOpenid true, two profiles give
     * [{"openid":…},{"openid":…}]. If a put throws, that profile is left out of the array and the
     * loop goes on with the next.
     */
    public String userProfileListToJsonString(ArrayList<UserProfile> userProfileList, boolean onlyOpenid) {
    	JSONArray jsonArray = new JSONArray();
    	for(int i=0; i<userProfileList.size(); i++) {
    		UserProfile userProfile = userProfileList.get(i);
    		JSONObject jsonObject = new JSONObject();
    		try {
				jsonObject.put("openid", userProfile.openid);
				if(!onlyOpenid) {
					jsonObject.put("username", userProfile.username);
					jsonObject.put("gender", userProfile.gender);
					jsonObject.put("age", userProfile.age);
					jsonObject.put("level", userProfile.level);
					jsonObject.put("city", userProfile.city);
					jsonObject.put("picFile", userProfile.picFile);
					jsonObject.put("playedDuels", userProfile.playedDuels);
					jsonObject.put("uploadedPictures", userProfile.uploadedPictures);
					jsonObject.put("followee", userProfile.followee);
					jsonObject.put("follower", userProfile.follower);
				}
				
				jsonArray.put(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}

    	return jsonArray.toString();
    }
    
	/**
	 * Adds token and package name and returns true only when the token is non-empty; otherwise it
	 * adds nothing and returns false. It dereferences myUserProfile and its token, so it needs a
	 * profile with a non-null token. Callers that ignore the result still send the request without
	 * credentials.
	 */
	private boolean addMyUserProfileToPostParamters(List<NameValuePair> params){
		if(!myUserProfile.token.equals("")) {
			params.add(new BasicNameValuePair(StaticDef.TOKEN, myUserProfile.token));
			params.add(new BasicNameValuePair(StaticDef.PACKAGE_NAME, myUserProfile.packageName));
			return true;
		}
		return false;
	}
	
	/**
	 * Adds the pair only when the value is non-null and non-empty, and logs the value.
	 */
	private void addParam(List<NameValuePair> params, String key, String value) {
		if (value != null && value != "" && value.length() != 0) {
			params.add(new BasicNameValuePair(key, value));
			Log.d("info", "value: ---" + value + "---");
		}
	}
	
	/**
	 * Plain concatenation of the server base and the endpoint name, with no separator added
	 * between them.
	 */
	private String prepareUrlString(String method) {
		StringBuffer urlBuffer = new StringBuffer();
		
		urlBuffer.append(StaticDef.URL_SERVER);
		urlBuffer.append(method);
		
		return urlBuffer.toString();
	}

    // the location is always sent as 0.0 / 0.0
    private List<NameValuePair> addLocationToPostParameters(List<NameValuePair> postParameters) {
		// The same list is extended and returned, so callers that reassign params still hold the
		// original list object.
		postParameters.add(new BasicNameValuePair(StaticDef.LATITUDE, "0.0"));
		postParameters.add(new BasicNameValuePair(StaticDef.LONGITUDE, "0.0"));
    	
    	return postParameters;
    }
}
