/*
 * Sends HTTP requests through one HttpClient obtained from CustomHttpClient and returns the
 * response body, or null when building the request, sending it, or the status check fails. Three
 * POST variants cover URL-encoded forms, multipart forms with an optional picture stream, and a
 * prepared CustomMultipartEntity whose reply is parsed as JSON. retrieveGet covers a plain GET.
 * I/O failures are logged and turned into null, so callers test the result for null.
 */
package com.sellanor.pengpenggou.http;

import android.util.Log;

import com.sellanor.pengpenggou.config.StaticDef;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpRetriever {
	
	/**
	 * Shared by every instance for the multipart text parts and the entity itself.
	 */
	private static Charset charsetUtf8 = Charset.forName("UTF-8");
	private HttpClient client;
	
	public HttpRetriever(){
		client = CustomHttpClient.getHttpClient();
	}
	
	public String retrievePost(String url, List<NameValuePair> postParameters){
		String responseString = null;
		HttpPost postRequest = new HttpPost(url);
		try {
			// Encodes the pairs as application/x-www-form-urlencoded in UTF-8; an encoding failure
			// returns null before any request is sent.
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters, "UTF-8");
			postRequest.setEntity(formEntity); 
		} catch (Exception e) {
        	Log.w(this.getClass().getSimpleName(), "Error for URL " + url,e);
        	return responseString;
		} 
	    try { 
			HttpResponse postResponse = client.execute(postRequest);
			// Only status 200 yields a body; any other status, 405 included, is logged and gives
			// null.
			int statusCode = postResponse.getStatusLine().getStatusCode();
			if (statusCode == 405){
				Log.w(this.getClass().getSimpleName(), "Error " + statusCode + " for URL: " + url);
			} else if (statusCode != 200){
				Log.w(this.getClass().getSimpleName(), "Error " + statusCode + " for URL: " + url);
			} else {
				HttpEntity postResponseEntity = postResponse.getEntity();
				if (postResponseEntity != null) {
					responseString =  EntityUtils.toString(postResponseEntity);
				}
			}
			// Reading off an error reply's body too gives its connection back to the shared client.
			EntityUtils.consume(postResponse.getEntity());
		} catch (IOException e) {
			// Aborting releases the connection held by the failed request.
			postRequest.abort();
			Log.w(this.getClass().getSimpleName(), "Error for URL " + url, e);
		}
	    return responseString;
	}
	
	
	public String retrievePostMultiPart(String url, List<NameValuePair> postParameters, String fileName, ByteArrayInputStream byteArrayInputStream){
		String responseString;
		HttpPost postRequest = new HttpPost(url);
		try {
			// A null stream means a text-only form, and no file part is added below.
			InputStreamBody inputStreamBody = byteArrayInputStream == null ? null : new InputStreamBody(byteArrayInputStream, fileName);
			
			// Null mode and boundary leave both to the library defaults; the charset makes the
			// text parts UTF-8.
			MultipartEntity multipartContent = new MultipartEntity(null, null, charsetUtf8);
			
			Iterator<NameValuePair> itParameters = postParameters.iterator();

			NameValuePair nameValuePair;

			while(itParameters.hasNext()) {     
				nameValuePair = itParameters.next();

					// Each pair becomes its own text part, named after the pair's name.
					multipartContent.addPart(nameValuePair.getName(), new StringBody(nameValuePair.getValue(), charsetUtf8));

					Log.w(this.getClass().getSimpleName(), "Preparing request" + " name: " + nameValuePair.getName() + ", value " + nameValuePair.getValue());
			}     

			if(byteArrayInputStream != null) {
				multipartContent.addPart(  StaticDef.PIC_FILE, inputStreamBody);
			}
			postRequest.setEntity(multipartContent);
		} catch (Exception e) {
        	Log.w(this.getClass().getSimpleName(), "Error " + url, e);
			return null;
		}

		try {
			Log.v(this.getClass().getSimpleName(), "Start uploading picture");
			HttpResponse postResponse = client.execute(postRequest);
			Log.v(this.getClass().getSimpleName(), "Result of uploading");
			
			int statusCode = postResponse.getStatusLine().getStatusCode();
 			// Non-200 replies are drained so the connection can be reused, and then give null.
 			if (statusCode != 200){
		    	Log.w(this.getClass().getSimpleName(), "Error " + statusCode + " for URL " + url);
		    	EntityUtils.consume(postResponse.getEntity());
		    	return null;
		    }
			HttpEntity postResponseEntity = postResponse.getEntity();
			// A 200 reply without an entity falls through to the final null.
			if (postResponseEntity != null) {
				responseString =  EntityUtils.toString(postResponseEntity);
				return responseString;
			}
		} catch (IOException e) {
			postRequest.abort();
			Log.w(this.getClass().getSimpleName(), "Error for URL " + url, e);
		}
		return null;
	}
	
	public JSONObject retrieveCustomMultipartPost(String url, CustomMultipartEntity multipartContent){
		JSONObject jObject = null;
		HttpContext httpContext = new BasicHttpContext();
		String postResponseString = null;
		HttpPost httpPost = new HttpPost(url);
        try {
			httpPost.setEntity(multipartContent);
			HttpResponse response = client.execute(httpPost, httpContext);
			int statusCode = response.getStatusLine().getStatusCode(); 
			if (statusCode != 200){
		    	Log.w(this.getClass().getSimpleName(), "Error " + statusCode +  " for url: " + url);
		    	EntityUtils.consume(response.getEntity());
		    } else {
		    	HttpEntity postResponseEntity = response.getEntity();
				if (postResponseEntity != null) {
					postResponseString = EntityUtils.toString(postResponseEntity);
					// A body equal to either known error string is logged but not parsed, leaving
					// null. Any other 200 body must be JSON, and a parse failure lands in the
					// catch below, which also gives null.
					if (!postResponseString.equals(StaticDef.RESPONSE_UPLOAD_PICTURE_ERROR_ONE) && !postResponseString.equals(StaticDef.RESPONSE_UPLOAD_PICTURE_ERROR_TWO)){
			    		Log.w(this.getClass().getSimpleName(), "postResponseString: " + postResponseString);
			    		jObject = new JSONObject(postResponseString);
			    	} else {
			    		Log.w(this.getClass().getSimpleName(), "postResponseString: " + postResponseString);
			    	}
				}
		    }
        } catch (Exception e) {
            Log.w(this.getClass().getSimpleName(), "Error:" + e.toString());
        	e.printStackTrace();
        }
        return jObject;
	}
	
	public String retrieveGet(String url){
		String response = null;
		HttpGet httpGet = new HttpGet(url);
		try {
			// BasicResponseHandler returns the body for 2xx replies and throws a
			// ClientProtocolException for status 300 or above, so such replies give null here.
			response = client.execute(httpGet, new BasicResponseHandler());
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return response;
	}

}
