/*
 * Thin helpers over the Apache HttpClient API: each request builds a fresh client with
 * getHttpclient, runs one POST or GET, and reads the response body as a string. All request
 * methods catch their protocol and I/O exceptions, log them, and return an empty string, so
 * callers can't tell a failure from an empty body. The GET overload with parameters first builds
 * the query string with setURL. One Post overload is an instance method; all the others are
 * static.
 */
package com.ixvilor.group;

import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * 网络连接
 */
public class HttpUtil {
	
	private static final String TAG="HttpUtil";
	
	/**
	 * A new client on every call, with a 15000 ms connect timeout, a 20000 ms read timeout and an
	 * 8192-byte socket buffer.
	 */
	public static HttpClient getHttpclient() {
		HttpParams httpparams=new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpparams, 15*1000);
		HttpConnectionParams.setSoTimeout(httpparams, 20*1000);
		HttpConnectionParams.setSocketBufferSize(httpparams, 8192);
		HttpClient httpclient=new DefaultHttpClient(httpparams);
		return httpclient;
	}
	
	/**
	 * 发出POST请求
	 */
	public  String Post(String url) {
		HttpPost httppost=new HttpPost(url);
		// Stays empty when the request throws, and that empty string is what the caller gets.
		String result="";
		HttpResponse httpResponse;
		try {
			httpResponse = getHttpclient().execute(httppost);
			result=EntityUtils.toString(httpResponse.getEntity());
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static String Post(String url,List<NameValuePair> params) {
		HttpPost httppost=new HttpPost(url);
		String result="";
		HttpResponse httpResponse;
		try {
			// Parameters are sent as a form-encoded body in UTF-8.
			httppost.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8));
			httpResponse = getHttpclient().execute(httppost);
			result=EntityUtils.toString(httpResponse.getEntity());
			Log.d(TAG, "result="+result);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Log.d(TAG, e.toString());
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(TAG, e.toString());
		}
		return result;
	}
	
	/**
	 * 发出GET请求
	 */
	public static String Get (String url) {
		HttpGet httpGet;
		HttpResponse hr;
		String result="";
		try {
			httpGet=new HttpGet(url);
			hr=getHttpclient().execute(httpGet);
			// The body is decoded as UTF-8 when the response gives no charset.
			result=EntityUtils.toString(hr.getEntity(),HTTP.UTF_8);
			Log.d(TAG, "result1" + result);
		} catch (ParseException e) {
			e.printStackTrace();
			Log.d(TAG, "ParseException"+e.toString());
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Log.d(TAG, "ClientProtocolException"+e.toString());
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(TAG, "IOException"+e.toString());
		}
		return result;
	}
	
	public static String setURL(String url,ArrayList<NameValuePair> params)
	{
	    
	    // The question mark is always added, so an empty parameter list returns the url with a
	    // bare "?" at its end.
	    String theUrl = url + "?";
	    
	    String string = "";
	    for(int i = 0;i<params.size();i++)
	    {
	                NameValuePair nvPair = params.get(i);
	               // Only values are URL-encoded; names are appended as they are. Example: url
	               // "api" with a=1 and b="x y" gives "api?a=1&b=x+y".
	               string += nvPair.getName() + "=" + URLEncoder.encode(nvPair.getValue()) + "&";
	    }
	    
	    // drop the trailing '&'
	    if (string.length() > 0) {
	        theUrl += string.substring(0,string.length()-1);
	    }
	    return theUrl;
	}
	
	
	public static String Get(String url,ArrayList<NameValuePair> urlParams) {
		HttpGet httpGet;
		HttpResponse hr;
		String result="";
		
		
		try {
			// The parameters end up in the request line, not in a body.
			httpGet=new HttpGet(setURL(url,urlParams));
			hr=getHttpclient().execute(httpGet);
			result=EntityUtils.toString(hr.getEntity(),HTTP.UTF_8);
			Log.d(TAG, "result1" + result);
		} catch (ParseException e) {
			e.printStackTrace();
			Log.d(TAG, "ParseException"+e.toString());
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Log.d(TAG, "ClientProtocolException"+e.toString());
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(TAG, "IOException"+e.toString());
		}
		return result;
		
	}
}
