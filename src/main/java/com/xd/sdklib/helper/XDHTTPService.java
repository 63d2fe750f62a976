/*
 * Sends the SDK's HTTP requests through one shared AsyncHttpClient, which initialize_client
 * creates lazily and every request method calls first. A relative path beginning with "/" is
 * resolved against one of three bases (site, OAuth v1 or OAuth v2), and an absolute URL passes
 * through unchanged. Before sending, each GET or POST adds the device id, OS level, SDK version
 * and device model, either as request parameters or as extra keys merged into a JSON body. Most
 * JSON-handler variants wrap the caller's handler and pass results through. On a string failure
 * whose resolved URL matches isNeedToGF, they resend to the address produced by changeToGF,
 * reusing the already enriched parameters or body.
 */
package com.xd.sdklib.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.xd.sdk.Device;
import com.xd.sdklib.helper.http.AsyncHttpClient;
import com.xd.sdklib.helper.http.AsyncHttpResponseHandler;
import com.xd.sdklib.helper.http.BinaryHttpResponseHandler;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.sdklib.helper.http.PersistentCookieStore;
import com.xd.sdklib.helper.http.RequestParams;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XDHTTPService {
    /**
     * Prepended by getAbsoluteUrl to paths that start with "/".
     */
    private static final String BASE_URL = "https://www.vendor.example"; //线上
	/**
	 * Chosen by getOauth2(url, version) only when version is 2.
	 */
	private static final String Oauth2_URL_V2 = "https://api-sdk.vendor.example/v2";
    /**
     * Default OAuth base, used by getOauth2(url) and by getOauth2(url, version) for any version
     * other than 2.
     */
    private static final String Oauth2_URL = "https://api-sdk.vendor.example/v1";

	/**
	 * Shared client that stays null until the first initialize_client call and is then reused by
	 * every request, so all requests share its cookie store and settings.
	 */
	private static AsyncHttpClient client = null;
	
	/**
	 * Builds the client only on the first call and returns the same instance afterwards.
	 * XDPlatform._context must already be set by then, because the cookie store is built from it.
	 */
	static public AsyncHttpClient initialize_client()
	{
		if( client == null )
		{
			client = new AsyncHttpClient();
			
			//把cookie保存在本地。
			PersistentCookieStore myCookieStore = new PersistentCookieStore(XDPlatform._context);
			List<Cookie> cookies = myCookieStore.getCookies();

			int sz = cookies.size();
			if( sz > 0 )
				for (Cookie cookie : cookies) {
				}

			// From here on the shared client keeps its cookies in this store for every request it
			// makes.
			client.setCookieStore(myCookieStore);
		}
		return client;
	}
    
    // 判断URL是否需要替换为高防域名
    public static boolean isNeedToGF(String url) {
    	// Requires an http or https scheme, exactly that host and a "/" after it. The dots are
    	// escaped so they match literally, and a URL with no slash after the host does not match.
    	return url.matches("^(http|https)://api\\.vendor\\.example/.*");
    }
    
    // 替换URL中的域名为高防域名
    public static String changeToGF(String url) {
    	// A plain substring replace of the "//" plus host prefix, so the scheme and path are kept.
    	// A URL without that host comes back unchanged.
    	return url.replace("//api-sdk.vendor.example", "//api-gf.vendor.example");
    }
    
	/**
	 * Does the same as the AsyncHttpResponseHandler overload of get: the same device keys,
	 * including "model", and a relative path resolved against the site base.
	 */
	static public void get_copy(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		
		initialize_client();
		// A null params is replaced so the device fields always have a target; a non-null params
		// object from the caller is filled in place.
		if( params == null )
			params = new RequestParams();

        //获取设备ID
		params.put("did", Device.instance().getId());
		// For example, API level 30 gives "android30".
		params.put("system", "android" + Integer.toString(Build.VERSION.SDK_INT));
		//SDK版本号
		params.put("sdk_version", XDCore.getSDKVersion());
		//设备型号
		params.put("model",  Build.MANUFACTURER + " " + Build.MODEL);
		
		client.get(getAbsoluteUrl(url), params, responseHandler);
	}
	
	/**
	 * GET against the site base for a plain response handler; nothing here intercepts failures, so
	 * they reach responseHandler as the client reports them.
	 */
	static public void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) 
	{
		initialize_client();
		if( params == null )
			params = new RequestParams();

        //获取设备ID
		params.put("did", Device.instance().getId());
		params.put("system", "android" + Integer.toString(Build.VERSION.SDK_INT));
		//SDK版本号
		params.put("sdk_version", XDCore.getSDKVersion());
		//设备型号
		params.put("model",  Build.MANUFACTURER + " " + Build.MODEL);
		
		client.get(getAbsoluteUrl(url), params, responseHandler);
	}

    /**
     * JSON variant of get that wraps the caller's handler to add logging and the fallback retry.
     */
    static public void get(final String url, RequestParams params,final JsonHttpResponseHandler responseHandler)
    {
        initialize_client();
        if( params == null )
            params = new RequestParams();

        //获取设备ID
        params.put("did", Device.instance().getId());
        params.put("system", "android" + Integer.toString(Build.VERSION.SDK_INT));
        //SDK版本号
        params.put("sdk_version", XDCore.getSDKVersion());
        //设备型号
        params.put("model",  Build.MANUFACTURER + " " + Build.MODEL);
        // Held in a final variable so the anonymous handler can resend the same, already enriched
        // parameters.
        final RequestParams p = params;
        client.get(getAbsoluteUrl(url), params, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(JSONObject jsonObject) {
                Log.d("onSuccess",jsonObject.toString());
                responseHandler.onSuccess(jsonObject);
            }

            @Override
            public void onSuccess(JSONArray jsonArray) {
                responseHandler.onSuccess(jsonArray);
            }

            @Override
            public void onSuccess(int i, JSONObject jsonObject) {
                responseHandler.onSuccess(i,jsonObject);
            }

            @Override
            public void onFailure(Throwable throwable,String failMessage){
                Log.d("onFailure", failMessage);
            	
            	// 如果是需要替换为高防域名的接口，则直接替换
                if (isNeedToGF(getAbsoluteUrl(url))) {
                	Log.d("切换到高防域名", "api-gf.vendor.example");
                	get(changeToGF(getAbsoluteUrl(url)), p, responseHandler);
                } else {
                	responseHandler.onFailure(throwable, failMessage);
                }
            }
            @Override
            public void onFailure(Throwable throwable,JSONArray failMessage){
                responseHandler.onFailure(throwable, failMessage);
            }
            @Override
            public void onFailure(Throwable throwable,JSONObject failMessage){
                responseHandler.onFailure(throwable,failMessage);
            }

            // Defers to the base class, so this integer-only failure is not forwarded to
            // responseHandler.
            @Override
            public void onFailure(int i) {
                super.onFailure(i);
            }
        });
		
    }

	/**
	 * Works like get, except that a relative path is resolved against the OAuth v1 base and the
	 * model is sent under "device_model" instead of "model".
	 */
	static public void get_(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) 
	{
		initialize_client();
		if( params == null )
			params = new RequestParams();
        //获取设备ID
		params.put("did", Device.instance().getId());
		params.put("system", "android" + Integer.toString(Build.VERSION.SDK_INT));
		//SDK版本号
		params.put("sdk_version", XDCore.getSDKVersion());
		//设备型号 
		params.put("device_model",  Build.MANUFACTURER + " " + Build.MODEL);

		client.get(getOauth2(url), params, responseHandler);
	}
	
	/**
	 * Form POST to the site base. addDeviceinfoInParams creates the params when null and enriches
	 * them, and the result goes to responseHandler with no fallback.
	 */
	static public void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler)
	{
		initialize_client();
        //加入设备信息
        RequestParams p = addDeviceinfoInParams(params);

		client.post(getAbsoluteUrl(url), p, responseHandler);
	}

    /**
     * Form POST to the OAuth v1 base with the JSON wrapper; p is final so a failed request can be
     * resent with the same enriched params.
     */
    static public void post_(final String url, RequestParams params, final JsonHttpResponseHandler responseHandler)
    {
        initialize_client();
        //加入设备信息
        final RequestParams p = addDeviceinfoInParams(params);
        client.post(getOauth2(url), p,  new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                Log.d("onSuccess",jsonObject.toString());
                responseHandler.onSuccess(jsonObject);
            }

            @Override
            public void onSuccess(JSONArray jsonArray) {
                responseHandler.onSuccess(jsonArray);
            }

            @Override
            public void onSuccess(int i, JSONObject jsonObject) {
                responseHandler.onSuccess(i,jsonObject);
            }

            @Override
            public void onFailure(Throwable throwable,String failMessage){
                Log.d("onFailure", failMessage);
            	
            	// 如果是需要替换为高防域名的接口，则直接替换
                if (isNeedToGF(getOauth2(url))) {
                	Log.d("切换到高防域名", "api-gf.vendor.example");
                	// The retry passes the rewritten absolute URL, so getOauth2 returns it
                	// unchanged, and addDeviceinfoInParams puts the device keys into p a second
                	// time.
                	post_(changeToGF(getOauth2(url)), p, responseHandler);
                } else {
                	responseHandler.onFailure(throwable, failMessage);
                }
            }
            @Override
            public void onFailure(Throwable throwable,JSONArray failMessage){
                responseHandler.onFailure(throwable,failMessage);
            }
            @Override
            public void onFailure(Throwable throwable,JSONObject failMessage){
                responseHandler.onFailure(throwable,failMessage);
            }
        });
    }

	/**
	 * JSON-body POST whose relative path is resolved by getOauth2(url, version).
	 * addDeviceInfoInEntity rebuilds the body, and failures reach responseHandler with no
	 * fallback.
	 */
	static public void post(String url, StringEntity entity, String contentType, AsyncHttpResponseHandler responseHandler, int version)
	{
		initialize_client();
		
		//加入设备信息
		StringEntity resultEntity = addDeviceInfoInEntity(entity);

		client.post(null, getOauth2(url, version), resultEntity, contentType, responseHandler);
	}

    /**
     * Same as the previous overload but with a wrapped JSON handler. Its string failure is
     * forwarded straight to the caller, with no domain fallback.
     */
    static public void post(String url, StringEntity entity, String contentType, final JsonHttpResponseHandler responseHandler, int version)
    {
        initialize_client();

		//加入设备信息
        final StringEntity resultEntity;
		resultEntity = addDeviceInfoInEntity(entity);

        client.post(null, getOauth2(url, version), resultEntity, contentType, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                Log.d("onSuccess",jsonObject.toString());
                responseHandler.onSuccess(jsonObject);
            }

            @Override
            public void onSuccess(JSONArray jsonArray) {
                responseHandler.onSuccess(jsonArray);
            }

            @Override
            public void onSuccess(int i, JSONObject jsonObject) {
                responseHandler.onSuccess(i,jsonObject);
            }

            @Override
            public void onFailure(Throwable throwable,String failMessage){
                responseHandler.onFailure(throwable,failMessage);
            }
            @Override
            public void onFailure(Throwable throwable,JSONArray failMessage){
                responseHandler.onFailure(throwable,failMessage);
            }
            @Override
            public void onFailure(Throwable throwable,JSONObject failMessage){
                responseHandler.onFailure(throwable,failMessage);
            }
        });
    }

    /**
     * JSON-body POST to the OAuth v1 base with fallback; resultEntity is final so a failed call
     * can resend the already enriched body.
     */
    static public void post(String url, StringEntity entity, String contentType, final JsonHttpResponseHandler responseHandler)
    {
        initialize_client();

		//加入设备信息
        final StringEntity resultEntity;
		resultEntity = addDeviceInfoInEntity(entity);

		//支持http和https的请求
        client.post(null, getOauth2(url), resultEntity, contentType, new JsonHttpResponseHandler() 
        {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                Log.d("onSuccess",jsonObject.toString());
                responseHandler.onSuccess(jsonObject);
            }

            @Override
            public void onSuccess(JSONArray jsonArray) {
                responseHandler.onSuccess(jsonArray);
            }

            @Override
            public void onSuccess(int i, JSONObject jsonObject) {
            	responseHandler.onSuccess(i,jsonObject);
            }

            @Override
            public void onFailure(Throwable throwable,String failMessage) {
            	// 如果是需要替换为高防域名的接口，则直接替换
                if (isNeedToGF(getOauth2(url))) {
                	Log.d("切换到高防域名", "api-gf.vendor.example");
                	// The enriched entity goes back through this method, and a StringEntity's
                	// content can be read again. addDeviceInfoInEntity therefore reparses it, and
                	// JSONObject.put replaces the device keys already present.
                	post(changeToGF(getOauth2(url)), resultEntity, contentType, responseHandler);
                } else {
                	responseHandler.onFailure(throwable,failMessage);
                }
            }
            @Override
            public void onFailure(Throwable throwable,JSONArray failMessage){
            	responseHandler.onFailure(throwable,failMessage);
            }
            @Override
            public void onFailure(Throwable throwable,JSONObject failMessage){
            	responseHandler.onFailure(throwable,failMessage);
            }
        });
    }

//引入http header
    public static void postAddHeader(String url, StringEntity entity, String contentType, final JsonHttpResponseHandler responseHandler, String header){
        // Like the fallback JSON POST, but it sends through client.postAddHeader with the extra
        // header argument and forwards onStart and onFinish when a handler is given.
        initialize_client();
        //添加设备信息
        final StringEntity stringEntity = addDeviceInfoInEntity(entity);
        
        client.postAddHeader(null, getOauth2(url), stringEntity, contentType, new JsonHttpResponseHandler() {
        	@Override
	        public void onStart()
	        {
	            if (responseHandler != null) responseHandler.onStart();
	        }

	        @Override
	        public void onFinish() 
	        {
	            if (responseHandler != null) responseHandler.onFinish();
	        }
        	
            @Override
            public void onFailure(Throwable throwable,String failMessage){
                Log.d("onFailure", failMessage);
            	
            	// 如果是需要替换为高防域名的接口，则直接替换
                if (isNeedToGF(getOauth2(url))) {
                	Log.d("切换到高防域名", "api-gf.vendor.example");
                	// The retry keeps the same header and the enriched body; on the second pass
                	// JSONObject.put replaces the device keys.
                	postAddHeader(changeToGF(getOauth2(url)), stringEntity, contentType, responseHandler, header);
                } else {
                	responseHandler.onFailure(throwable, failMessage);
                }
            }
            @Override
            public void onFailure(Throwable throwable,JSONArray failMessage){
                responseHandler.onFailure(throwable,failMessage);
            }
            @Override
            public void onFailure(Throwable throwable,JSONObject failMessage){
                responseHandler.onFailure(throwable,failMessage);
            }
            
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
            	// The base handler runs first, then the caller's handler gets the status, headers
            	// and parsed body.
            	super.onSuccess(statusCode, headers, response);
                if (responseHandler != null) responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response)
            {
            	super.onSuccess(statusCode, headers, response);
                if (responseHandler != null) responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody)
            {
                super.onSuccess(statusCode, headers, responseBody);
                if (responseHandler != null) responseHandler.onSuccess(statusCode, headers, responseBody);
            }
        }, header);
    }

    /**
     * Image GET against the site base; the binary handler is given GIF, JPEG and PNG as its
     * allowed content types.
     */
    public static void getImage(String url, final bitmapHandler handler){
        initialize_client();
        String[] allowedTypes = new String[] { "image/gif","image/jpeg","image/png" };
        Log.d("image",getAbsoluteUrl(url));
        client.get(getAbsoluteUrl(url), new BinaryHttpResponseHandler(allowedTypes) {
            @Override
            public void onSuccess(byte[] binaryData) {
                Log.d("image",Integer.toString(binaryData.length));
                BitmapFactory.Options options =new BitmapFactory.Options();
                // decodeByteArray returns null when the bytes are not a decodable image, and that
                // null is passed to the handler unchanged.
                Bitmap bp = BitmapFactory.decodeByteArray(binaryData, 0,binaryData.length, options);
                handler.onSuccess( bp );
            }
        });
    }

    /**
     * Receives the bitmap that getImage decoded.
     */
    public interface bitmapHandler{
        public void onSuccess(Bitmap bitmap);
    }


    /*
     * 加入设备ID等基本信息
     */
    private static RequestParams addDeviceinfoInParams(RequestParams params){
        //如果参数为空，创建一个新参数
        if( params == null ){
            // A null argument gets a fresh object; otherwise the caller's own object is filled and
            // returned.
            params = new RequestParams();
        }
        //加入设备id
        params.put("did", Device.instance().getId());
        params.put("system", "android" + Integer.toString(Build.VERSION.SDK_INT));
        //SDK版本号
        params.put("sdk_version", XDCore.getSDKVersion());
        //设备型号
        params.put("device_model",  Build.MANUFACTURER + " " + Build.MODEL);

		//添加额外信息
		JSONObject obj = AndNativeInfo.getAndNativeInfo(XDPlatform.getActivity());
		// Native info is optional: when getAndNativeInfo returns null, only the four base fields
		// are added.
		if( obj != null ){
			// Keys are copied in order. A missing key makes getString throw, so that key and every
			// later one are skipped, while earlier ones stay in params.
			try {
				params.put("IMEI", obj.getString("IMEI"));
				params.put("ANID", obj.getString("ANID"));
				params.put("build_serial", obj.getString("build_serial"));
				params.put("os_version", obj.getString("os_version"));
				params.put("app_package", obj.getString("app_package"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
        return params;
    }


	/**
	 * Returns null for null input. It returns the original entity when the body is empty,
	 * unreadable or not a JSON object. Otherwise it returns a new UTF-8 entity, e.g. {"code":"x"}
	 * gains did, system, sdk_version, device_model and, when available, the five native keys.
	 */
	private static StringEntity addDeviceInfoInEntity(StringEntity entity){

		if( entity == null )
			return null;
		try {
			//先解析input stream
			BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
			// Line breaks are dropped while joining; whitespace between JSON tokens does not
			// matter, so parsing is unaffected.
			StringBuilder responseBuilder = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				responseBuilder.append(line);
			}
			reader.close();
			String jsonString = responseBuilder.toString();

			//加入已有的json数据
			if( jsonString.length() > 0 ) {
				// Text that is a JSON array or not JSON at all throws JSONException here, and the
				// untouched original entity is returned.
				JSONObject obj = new JSONObject(jsonString);
				//加入设备ID等信息
				obj.put("did", Device.instance().getId());
				obj.put("system", "android" + Integer.toString(Build.VERSION.SDK_INT));
				obj.put("sdk_version", XDCore.getSDKVersion());
				obj.put("device_model",  Build.MANUFACTURER + " " + Build.MODEL);

				//添加额外信息
				JSONObject native_obj = AndNativeInfo.getAndNativeInfo(XDPlatform.getActivity());
				if( native_obj != null ){
					// Same partial-copy rule as in addDeviceinfoInParams: keys before a missing
					// one stay in obj.
					try {
						obj.put("IMEI", native_obj.getString("IMEI"));
						obj.put("ANID", native_obj.getString("ANID"));
						obj.put("build_serial", native_obj.getString("build_serial"));
						obj.put("os_version", native_obj.getString("os_version"));
						obj.put("app_package", native_obj.getString("app_package"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// The rebuilt body is always encoded as UTF-8.
				entity = new StringEntity(obj.toString(), "UTF-8");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return entity;
	}


    /**
     * Example: "/user" becomes the v1 base plus "/user". Anything that does not start with "/" is
     * treated as absolute and returned unchanged.
     */
    private static String getOauth2(String url){
        return url.startsWith("/") ? Oauth2_URL + url : url;
    }

	/**
	 * Example: ("/user", 2) uses the v2 base, while ("/user", 1) or any other version uses the v1
	 * base.
	 */
	public static String getOauth2(String url,int version){
		if (url.startsWith("/"))
		{
			if (version==2){
				return Oauth2_URL_V2 + url;
			}else {
				return Oauth2_URL + url;
			}
		}
		return url;
	}
    
    
    /**
     * Only paths with a leading "/" get the site base. Anything else is returned as it is, which
     * lets the fallback pass full URLs through.
     */
    private static String getAbsoluteUrl(String relativeUrl) {
		return relativeUrl.startsWith("/") ? BASE_URL + relativeUrl : relativeUrl;
	}

}
