/*
 * Connects the app to a chat-style AI service and acts on its answers by showing toasts, paging or
 * closing the open report, or opening a report with parameters. connect reads server addresses,
 * user identity and session key through Connector, and must run before the text handlers, which
 * build their URLs from those fields. A typed message goes to the req endpoint, the returned reqid
 * is sent to the ans endpoint, and that answer is routed to a toast, a page command or a report
 * opening. UI work reaches the main looper through three Handler fields, and the registered
 * activities decide where reports open.
 */
package cn.com.alvevan.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.LinearLayout;

import cn.com.alvevan.MainViewPortraitWebActivity;
import cn.com.alvevan.R;
import cn.com.alvevan.WebViewActivity;
import cn.com.alvevan.thirdpart.library.Style;
import cn.com.alvevan.thirdpart.library.SuperActivityToast;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance holds the connection settings and the activity references that the
 * registered activities set through the setters.
 */
public class AIUtility {
    /**
     * When set, this activity takes precedence over the web view activity for opening resources
     * and as the toast context.
     */
    private MainViewPortraitWebActivity currentMainwActivity;
	private WebViewActivity currentWebViewActivity;
    /**
     * Set only by connect, and only after the license, the BROWSE_AI permission, the session key,
     * the AI server and the callback address have all checked out.
     */
    public boolean available =false;
    /** 语音图标显示 */
    public boolean isSpeechControlShow = false;
    /**
     * The Handler fields below bind to the main looper. Network callbacks run on OkHttp threads
     * and reach the UI only through those handlers, or through the web view's own post.
     */
    private static AIUtility instance =new AIUtility();
    
	/**
	 * Chosen in connect from the AI_Voice_Engine_type setting: exactly "Baidu" picks the second
	 * constant, any other value picks the first.
	 */
	public EVoiceRecognitionEngineType engineType = EVoiceRecognitionEngineType.kVoiceRecognitionEngine_ifly;
    public enum EVoiceRecognitionEngineType {
		kVoiceRecognitionEngine_ifly, kVoiceRecognitionEngine_baidu
	};
    
	public static AIUtility getInstance() {
	        return instance;
	    }
	    
	/**
	 * Base address of the AI server; judgeAIServer may later replace it with the public address.
	 */
	public String aiServer = "";
    /**
     * Session key used only by the paired-mode request in handlePaireModeInputText.
     */
    public String sessionKey_QR = "";//二维码连接session
    /**
     * Always aiServer plus "/chat"; for aiServer "S" this is "S/chat", and it is rebuilt whenever
     * aiServer changes.
     */
    public String chaturl = "";
    /**
     * Sent as the surl parameter when fetching an answer; an empty value keeps available false.
     */
    public String smartbiurl = "";//callbackaddress
    public String userid = "";
	public String username = "";
	public String sessionkey = "";
    /**
     * Read and written only inside tipHandle, so every access happens on the main looper.
     */
    private SuperActivityToast superActivityToast = null;
	    
	/**
	 * Resets available to false first, so any exception thrown before the availability check
	 * leaves the service marked unavailable. The calls are blocking remote invocations, so connect
	 * should not run on the main thread.
	 */
	public void connect(){
		try {
			available = false;
			InvokeResult isLicenseAvailableRet = Connector.getInstance().remoteInvoke("mobilePortalModule","isLicenseAvailable", new Object[0]);
			// Unboxing throws if the result is null; the catch below then stops all remaining
			// setup.
			boolean isLicenseAvailable = (Boolean) isLicenseAvailableRet.getResult();
			boolean canBROWSE_AI = Connector.getInstance().isCurUserFuncTypeAccessible("BROWSE_AI");
			
			InvokeResult currentUserRet = Connector.getInstance().remoteInvoke("UserService", "getCurrentUser", new Object[0]);
			JSONObject currentUserresult = (JSONObject) currentUserRet.getResult();
			userid = currentUserresult.optString("name");
			username = currentUserresult.optString("alias");
			
			InvokeResult sessionKeyRet = Connector.getInstance().remoteInvoke("AIModule", "getSessionKey", new Object[0]);
			sessionkey = (String) sessionKeyRet.getResult();
            
			//首先拿到publicserver地址，判断本地serer可用性设置具体访问地址	            
            InvokeResult systemConfigRet = Connector.getInstance().remoteInvoke("ConfigClientService", "getSystemConfig",
					new String[] { "AI_SERVER" });
			JSONObject systemConfig = (JSONObject) systemConfigRet.getResult();
			aiServer = systemConfig.optString("value");
            // chaturl is set here before the probe so that it holds a value even if the probe
            // never finishes.
            chaturl = (new StringBuilder(String.valueOf(aiServer))).append("/chat").toString();
            // The probe runs asynchronously, so the availability check below sees the configured
            // aiServer rather than the address the probe finally picks.
            judgeAIServer();
            InvokeResult callBackAdressRet = Connector.getInstance().remoteInvoke("ConfigClientService", "getSystemConfig",
					new String[] { "AI_CALLBACKADDRESS" });
			JSONObject systemConfig2 = (JSONObject) callBackAdressRet.getResult();
			smartbiurl = systemConfig2.optString("value");
			
			// All five conditions must hold; for example, an empty AI_CALLBACKADDRESS value leaves
			// available false even with a valid license.
			if (isLicenseAvailable && canBROWSE_AI && sessionkey.length() > 0 && aiServer.length() > 0 && smartbiurl.length() > 0) {
                available = true;
            }
			
			//获取配置信息
			InvokeResult voiceEngineTypeRet =  Connector.getInstance().remoteInvoke("ConfigClientService", "getSystemConfig",
					new String[] { "AI_Voice_Engine_type" });
			JSONObject voiceEngineType = (JSONObject) voiceEngineTypeRet.getResult();
			String voiceEngineTypeString = voiceEngineType.optString("value");
			// The comparison is case-sensitive, so "baidu" selects the first engine.
			if("Baidu".equals(voiceEngineTypeString)){
				engineType = EVoiceRecognitionEngineType.kVoiceRecognitionEngine_baidu;
			}else{
				engineType = EVoiceRecognitionEngineType.kVoiceRecognitionEngine_ifly;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Probes aiServer plus "/chat/test" with 5-second timeouts and reads the public fallback
	 * address first. Any HTTP response, including an error status, keeps the configured server;
	 * only a transport failure switches aiServer and chaturl to the public address. Exceptions,
	 * such as a URL the builder rejects, are swallowed, so no probe is sent.
	 */
	public void judgeAIServer(){
		try {
        	InvokeResult aiPublicServerConfigRet = Connector.getInstance().remoteInvoke("ConfigClientService", "getSystemConfig",
					new String[] { "AI_PUBLIC_SERVER" });
			JSONObject aiPublicServerConfig = (JSONObject) aiPublicServerConfigRet.getResult();
			final String aiPublicServer = aiPublicServerConfig.optString("value");
			
        	String urlString = (new StringBuilder(String.valueOf(aiServer))).append("/chat/test").toString();
			
			OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
	        .readTimeout(5, TimeUnit.SECONDS)
	        .writeTimeout(5, TimeUnit.SECONDS)
	        .connectTimeout(5, TimeUnit.SECONDS)
	        .build();

			final Request request = new Request.Builder()
			        .url(urlString)
			        .build();
			 
			Call call = mOkHttpClient.newCall(request);
			call.enqueue(new okhttp3.Callback(){
		    	@Override 
				public void onFailure(Call call, IOException e) { 
		    		// Runs on an OkHttp thread, so these two fields may change while other
		    		// requests are being built.
		    		aiServer = aiPublicServer;
		    		chaturl = (new StringBuilder(String.valueOf(aiServer))).append("/chat").toString();
		    		Log.i("smartbi", "aiServer public address set up");
		    	} 
		    	@Override 
				public void onResponse(Call call, Response response) throws IOException { 
		    		// Closing the response releases the connection; the body is never read.
		    		response.close();
		    		Log.i("smartbi", "aiServer local address set up");
		    	}
		    });
			

		}catch(Exception ex){}
	}

	
	//电脑端扫描二维码接口
	public void handlePaireModeInputText(String msg){
	    	// Only msg is URL-encoded; the session key is appended as it is. The reply is ignored,
	    	// and only a transport failure produces a toast.
	    	String urlString = (new StringBuilder(String.valueOf(aiServer))).append("/chat/imreq?uid=admin").append("&sessionkey=").append(sessionKey_QR)
					.append("&msg=").append(Uri.encode(msg)).toString();
			
			OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
	        .readTimeout(5, TimeUnit.SECONDS)
	        .writeTimeout(5, TimeUnit.SECONDS)
	        .connectTimeout(5, TimeUnit.SECONDS)
	        .build();

			final Request request = new Request.Builder()
			        .url(urlString)
			        .build();
			 
			Call call = mOkHttpClient.newCall(request);
			call.enqueue(new okhttp3.Callback(){
		    	@Override
		    	public void onFailure(Call call, IOException e) { 
		    		onFailureCallBack(e, "网络请求失败");
		    	} 
		    	@Override
		    	public void onResponse(Call call, Response response) throws IOException { response.close(); } 
		    });
	}

	
	/**
	 * First step of the two-step exchange: the req endpoint returns a reqid, which
	 * handleRespByReqid uses to fetch the real answer. userid and username are appended without
	 * encoding.
	 */
	public void handleSingleModeInputText(String msg){
	    	String urlString = (new StringBuilder(String.valueOf(chaturl))).append("/req?uid=").append(userid).append("&uname=").append(username)
					.append("&msg=").append(Uri.encode(msg)).toString();
			
			OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
	        .readTimeout(5, TimeUnit.SECONDS)
	        .writeTimeout(5, TimeUnit.SECONDS)
	        .connectTimeout(5, TimeUnit.SECONDS)
	        .build();

			final Request request = new Request.Builder()
			        .url(urlString)
			        .build();
			 
			Call call = mOkHttpClient.newCall(request);
			call.enqueue(new okhttp3.Callback(){
		    	@Override
		    	public void onFailure(Call call, IOException e) { 

		    		onFailureCallBack(e, "网络请求失败");
		    		
		    	} 
		    	@Override
		    	public void onResponse(Call call, Response response) throws IOException { 
		    		
		    		// Reading the body with string() also closes the response.
		    		String body = response.body().string();
					try {
						// A missing reqid gives an empty string, which is still sent to the ans
						// endpoint.
						String reqid = new JSONObject(body).optString("reqid");
						handleRespByReqid(reqid);
					} catch (JSONException e) {

						// A body that is not JSON ends the exchange with the parser's message
						// shown as a toast.
						onFailureCallBack(e, e.getMessage());
						
					}
		    	}
		    });
	}


	/**
	 * Fetches the answer for reqid and routes it. A state of 2 is text to show. Otherwise the
	 * rptid is checked for the five command markers in order, then for an empty value, which shows
	 * ret as a plain message. Any other rptid opens that report with the returned parameters.
	 */
	private void handleRespByReqid(String reqid) {
		
		String urlString = (new StringBuilder(String.valueOf(chaturl))).append("/ans?uid=").append(userid).append("&reqid=").append(reqid)
				.append("&sessionkey=").append(sessionkey).append("&surl=").append(smartbiurl).toString();
		
		OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
        .readTimeout(5, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.SECONDS)
        .connectTimeout(5, TimeUnit.SECONDS)
        .build();

		final Request request = new Request.Builder()
		        .url(urlString)
		        .build();
		 
		Call call = mOkHttpClient.newCall(request);
		call.enqueue(new okhttp3.Callback(){
	    	@Override
	    	public void onFailure(Call call, IOException e) { 
	    		onFailureCallBack(e, "网络请求失败");
	    	} 
	    	@Override
	    	public void onResponse(Call call, Response response) throws IOException { 
	    		String body = response.body().string();
	    		try {
					JSONObject respObj = new JSONObject(body);
					// getJSONObject throws when "data" is missing, which lands in the catch and
					// shows a toast.
					JSONObject data = respObj.getJSONObject("data");
					String rptid = data.optString("rptid");
					JSONArray parm = data.optJSONArray("parm");
					
					int state = data.optInt("state");
					if (state == 2){
						String retString = data.optString("ret");
						if(retString != null){
							//重新加工answer使之符合需求：分行显示可选options和显示时长
							String optionsFormatString = retString;
							// Example: "Which one？Sales？Cost" becomes "Which
							// one？\n1，Sales\n2，Cost\n", which differs from the input, so state
							// stays 2 and the text is left-aligned.
							retString = seperateOptions(retString);
							// no options were split out, so show it centered
							if (optionsFormatString.equals(retString)){
								state = 0;
							}
							// Display time grows with length: 5 characters give 1000, raised to
							// the floor of 1500, while 20 characters give 4000.
							onFailureCallBack(respObj, retString,state,Math.max(1500, retString.length()*200));
						}else{
							onFailureCallBack(respObj, "undefined error");
						}
					}else if(rptid.indexOf("#closeReport") >= 0){
						// Page commands go through commandHandler because this callback runs on an
						// OkHttp thread.
						commandHandler.obtainMessage(0, "close").sendToTarget();
					}else if(rptid.indexOf("#reportNextPage") >= 0){
						commandHandler.obtainMessage(0, "nextPage").sendToTarget();
					}else if(rptid.indexOf("#reportPrevPage") >= 0){
						commandHandler.obtainMessage(0, "prevPage").sendToTarget();
					}else if(rptid.indexOf("#reportLastPage") >= 0){
						commandHandler.obtainMessage(0, "lastPage").sendToTarget();
					}else if(rptid.indexOf("#reportFirstPage") >= 0){
						commandHandler.obtainMessage(0, "firstPage").sendToTarget();
					}else if(rptid == null || rptid.length() == 0){
						String retString = data.optString("ret");
						if(retString != null){
							onFailureCallBack(respObj, retString);
						}else{
							onFailureCallBack(respObj, "undefined error");
						}
					}else{
						//rptid and parms means open report with params
						handleRespByRptidAndParams(rptid,parm);
					}
					
				} catch (JSONException e) {
		    		onFailureCallBack(e, e.getMessage());
				}
	    	}
	    });
	}


	/**
	 * Each params entry is an array of name, value and display value; entries with an empty value
	 * are skipped. Given the entries region/east/East and year/""/"", only one object is sent,
	 * with name and alias both "region", value "east" and displayValue "East". Every exception,
	 * including a remote failure, becomes a toast.
	 */
	private void handleRespByRptidAndParams(String rptid, JSONArray params) {

		try {
			Connector connector = Connector.getInstance();
			JSONArray objArr = new JSONArray();
			for(int i=0;params != null && i<params.length();i++){
	    		JSONArray subArray = (JSONArray)params.get(i);
	    		if(StringUtil.isNullOrEmpty(subArray.optString(1))){
	    			continue;
	    		}
	    		JSONObject obj = new JSONObject();
	    		obj.put("name", subArray.optString(0));
	    		obj.put("alias", subArray.optString(0));
	    		obj.put("value", subArray.optString(1));
				obj.put("displayValue", subArray.optString(2));
	    		objArr.put(obj);
	    	}
			
			String paramsString = objArr.toString();
			InvokeResult openReportRet = connector.remoteInvoke("AIModule", "openReport", new Object[]{rptid,paramsString});
			String openReportResult = (String) openReportRet.getResult();
			// Matching is case-insensitive; a result without "reportid" opens nothing and shows no
			// message.
			if(openReportResult.toLowerCase().indexOf("reportid") >= 0){
				// For "reportId=abc" the part after "=" is "abc"; a result with no "=" throws, and
				// the catch shows a toast.
				String[] parts = openReportResult.split("=");
				String reportId = parts[1];
				
				InvokeResult reportStateRet = connector.remoteInvoke("AIModule", "getMobileReportStateBySessionId", new Object[]{reportId});
				JSONObject reportStateResult = (JSONObject) reportStateRet.getResult();
				
				String resid = reportStateResult.optString("reportId");
				String alias = reportStateResult.optString("alias");
				String paramsInfo = reportStateResult.optString("paramsInfo");
				String type = reportStateResult.optString("type");
				Boolean isShowOnPhone = reportStateResult.optBoolean("isShowOnPhone");
				Boolean isAccessible = reportStateResult.optBoolean("isAccessible");

				// The report opens only when both flags are true; optBoolean treats a missing flag
				// as false, so that case is reported as not openable.
				if(!isShowOnPhone && !isAccessible){
					onFailureCallBack(null,"无法打开:该资源不在手机终端显示且未发布到手机主题");
					return;
				}else if(!isShowOnPhone){
					onFailureCallBack(null,"无法打开:该资源设置为手机终端不显示");
					return;
				}else if(!isAccessible){
					onFailureCallBack(null,"无法打开:该资源未发布到手机主题");
					return;
				}else{
					openResource(resid,alias,type,paramsInfo);
				}
			}
			
		} catch (Exception e) {
    		onFailureCallBack(e, e.getMessage());
		}
	}

	
	/**
	 * Runs openPortalPage on the main looper for requests posted by openResource from a network
	 * thread; currentWebViewActivity must still be set when the message is handled.
	 */
	Handler openPortalPageHandler = new Handler(Looper.getMainLooper())
	{
	    @Override
	    public void handleMessage(Message msg)
	    {
	        super.handleMessage(msg);
	        Bundle bundle = msg.getData();
	        currentWebViewActivity.openPortalPage(bundle.getString("resId"),
	        		bundle.getString("resAlias"), bundle.getString("type"),
	        		bundle.getString("paramsInfo"), false, true);
	    }
	};
	
	/**
	 * Prefers the main portrait activity. In the web view activity, reopening the current page
	 * only pushes the new parameters into the loaded page through jsChangeParams. Any other page
	 * is opened through the handler. With neither registered, the report opens in a new web view
	 * activity from the current one.
	 */
	private void openResource(String resId,String resAlias,String type,String paramsInfo) {
		// Queued before any opening step, so an earlier message toast is dismissed when the report
		// appears.
		hideToast();
		if(currentMainwActivity != null){
			currentMainwActivity.nativeOpenResource(resId, resAlias, paramsInfo);
		}else if(currentWebViewActivity != null){
			// getCurrentPageId must return non-null here, since equals is called on it.
			if(currentWebViewActivity.getCurrentPageId().equals(resId)){
				try {
					final WebView webView = (WebView) currentWebViewActivity.findViewById(R.id.wv);
					// Both arguments are escaped so that quotes or backslashes in type or
					// paramsInfo cannot end the single-quoted JavaScript strings.
					final String script = (new StringBuilder( "javascript:"))
							.append("jsChangeParams('")
							.append(escapeJsString(type)).append("','").append(escapeJsString(paramsInfo)).append("')").toString();
					// loadUrl belongs to the web view's thread; this runs on an OkHttp callback thread.
					webView.post(new Runnable() {
						public void run() {
							webView.loadUrl(script);
						}
					});
				} catch (Exception e) {}
			}else{
                // Passing the values in a Bundle lets the handler rebuild the call on the main
                // thread.
                Message msg = new Message();  
                Bundle bundle = new Bundle();  
                bundle.putString("resId", resId);
                bundle.putString("resAlias", resAlias);
                bundle.putString("type", type);
                bundle.putString("paramsInfo", paramsInfo);
                msg.setData(bundle);  
                openPortalPageHandler.sendMessage(msg);  
			}
		}else{
			// With no activity registered, the report opens in a new WebViewActivity started from
			// the current context, with the ai extra set to true.
			Context context = Config.getInstance().getCurrentContext();
			Intent i = new Intent(context, WebViewActivity.class);
			i.putExtra("id", resId);
			i.putExtra("alias", resAlias);
			i.putExtra("paramsInfo", paramsInfo);
			i.putExtra("ai", true);
			context.startActivity(i);
		}
	}
	
	private static String escapeJsString(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
	
	/**
	 * Posts the page id, flag and session key as a form to chaturl plus "/changetabs", and only
	 * when chaturl is non-empty. The outcome is only logged.
	 */
	public void postChangeTabs(String pageid,String flag){
    	try {
    		if(getInstance().chaturl != null && getInstance().chaturl.length() != 0){
    			String urlString = (new StringBuilder(String.valueOf(getInstance().chaturl))).append("/changetabs").toString();
				OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
    	        .readTimeout(5, TimeUnit.SECONDS)
    	        .writeTimeout(5, TimeUnit.SECONDS)
    	        .connectTimeout(5, TimeUnit.SECONDS)
    	        .build();
    			// A null argument makes the form builder throw; the catch below logs the message
    			// and nothing is sent.
    			RequestBody formBody = new FormBody.Builder()
    		    .add("id", pageid)
    		    .add("flag", flag)
    		    .add("sessionkey", getInstance().sessionkey)
    		    .build();
    			 final Request request = new Request.Builder()
			        .url(urlString)
					.post(formBody)
			        .build();
    			 
    			Call call = mOkHttpClient.newCall(request);
    			call.enqueue(new okhttp3.Callback(){
			    	@Override
			    	public void onFailure(Call call, IOException e) { 
			    		Log.i("smartbi", "changetabs failure call back");
			    	} 
			    	@Override
			    	public void onResponse(Call call, Response response) throws IOException { 
			    		response.close();
			    		Log.i("smartbi", "changetabs success call back");
			    	}
			    });
    		}
    	} catch (Exception e) {
    		Log.i("smartbi", e.getMessage());
    	}
	}
	
	/**
	 * Runs doCommand on the looper thread, since page commands come from an OkHttp callback thread.
	 */
	Handler commandHandler = new Handler(Looper.getMainLooper())
	{
	    @Override
	    public void handleMessage(Message msg)
	    {
	        super.handleMessage(msg);
	        doCommand((String) msg.obj);
	    }
	};
	
	/**
	 * Page commands act on the web view activity only. Unknown commands, or any with no report
	 * open, do nothing.
	 */
	private void doCommand(String cmd){
		if(currentWebViewActivity == null){
			return;
		}
		if(cmd.equals("close")){
			currentWebViewActivity.doNativeClosePage();
		}else if(cmd.equals("nextPage")){
			WebView webView = (WebView) currentWebViewActivity.findViewById(R.id.wv);
			String script = (new StringBuilder( "javascript:"))
					.append("jsDoNextPage()").toString();
			webView.loadUrl(script);
		}else if(cmd.equals("prevPage")){
			WebView webView = (WebView) currentWebViewActivity.findViewById(R.id.wv);
			String script = (new StringBuilder( "javascript:"))
					.append("jsDoPrevPage()").toString();
			webView.loadUrl(script);
		}else if(cmd.equals("lastPage")){
			WebView webView = (WebView) currentWebViewActivity.findViewById(R.id.wv);
			String script = (new StringBuilder( "javascript:"))
					.append("jsDoLastPage()").toString();
			webView.loadUrl(script);
		}else if(cmd.equals("firstPage")){
			WebView webView = (WebView) currentWebViewActivity.findViewById(R.id.wv);
			String script = (new StringBuilder( "javascript:"))
					.append("jsDoFirstPage()").toString();
			webView.loadUrl(script);
		}
	}
	
	/**
	 * Defaults to state 0, which centers the text, and a display time of 1500.
	 */
	void onFailureCallBack(Object obj,String errorMsg) {
		onFailureCallBack(obj, errorMsg, 0, 1500);
	}
	
	
	/**
	 * A single toast is kept. A hide request dismisses it and clears the field. A show request
	 * dismisses any current toast before building a new one, so messages replace each other rather
	 * than stacking. Context and width come from the main activity when it is set, otherwise from
	 * the web view activity, otherwise from the current activity.
	 */
	Handler tipHandle = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			// Show requests never put this key, so getBoolean returns false for them.
			boolean hideToast = bundle.getBoolean("hideToast");
			if (hideToast) {
				if (superActivityToast != null) {
					superActivityToast.dismiss();
					superActivityToast = null;
				}
			}else{
				String errorMsg = bundle.getString("errorMsg");
				Context context = Config.getInstance().getCurrentContext();
				if (currentMainwActivity != null){
					context = currentMainwActivity;
				}else if(currentWebViewActivity != null){
					context = currentWebViewActivity;
				}
				
				int state = bundle.getInt("errorState");
				int duration = bundle.getInt("errorDuration");
				if (superActivityToast != null) {
					superActivityToast.dismiss();
				}
				// The cast assumes the chosen context is an Activity, which the width conversion
				// below also needs.
				Activity activeActivity = (Activity) context;
				superActivityToast = new SuperActivityToast(
						context, new Style(),
						1);
				// The toast width is fixed at 250 dp, converted to pixels for the active activity.
				superActivityToast.mStyle.width = Utility.getPixelsFromDp(activeActivity,250);
				superActivityToast.setFrame(SuperActivityToast.FRAME_STANDARD);
				superActivityToast.setDuration(duration);
				superActivityToast.setText(errorMsg);
				superActivityToast.setTouchToDismiss(true);
				// state 2: left-aligned option list
				if(state == 2){
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.LEFT;
					superActivityToast.mTextView.setLayoutParams(params);
				}else{
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.CENTER;
					superActivityToast.mTextView.setLayoutParams(params);
				}
				superActivityToast.show();
			}
		}
	};
	



	/**
	 * Packs the message, state and display time into a Bundle for tipHandle; it can be called from
	 * any thread.
	 */
	void onFailureCallBack(Object obj,String errorMsg,int state,int duration) {
        Message msg = new Message();  
        Bundle bundle = new Bundle();  
        bundle.putString("errorMsg", errorMsg);
        bundle.putInt("errorState", state);
        bundle.putInt("errorDuration", duration);
        msg.setData(bundle);  
        tipHandle.sendMessage(msg);  
	}
	
	/**
	 * Sends only the hide flag, which tipHandle handles by dismissing and clearing the current
	 * toast.
	 */
	void hideToast() {
        Message msg = new Message();  
        Bundle bundle = new Bundle();  
        bundle.putBoolean("hideToast", true);
        msg.setData(bundle);  
        tipHandle.sendMessage(msg);  
	}

	public WebViewActivity getCurrentWebViewActivity() {
		return currentWebViewActivity;
	}
	
	
	/**
	 * Registers the web view activity that page commands, same-page parameter changes and
	 * openPortalPage calls act on.
	 */
	public void setCurrentWebViewActivity(WebViewActivity currentWebView) {
		this.currentWebViewActivity = currentWebView;
	}
	
	
	public MainViewPortraitWebActivity getCurrentMainwActivity() {
		return currentMainwActivity;
	}

	/**
	 * While this is non-null, reports open through nativeOpenResource and the web view activity is
	 * bypassed for resources.
	 */
	public void setCurrentMainwActivity(
			MainViewPortraitWebActivity currentMainwActivity) {
		this.currentMainwActivity = currentMainwActivity;
	}
	
	
	/**
	 * Splits on the full-width question mark. The first piece keeps its mark and a line break;
	 * each later non-empty piece becomes a numbered line using a full-width comma. Text with fewer
	 * than two pieces is returned unchanged; "A？" splits into just "A", because split drops
	 * trailing empty strings.
	 */
	public String seperateOptions(String string) {
		String[] subStrings = string.split("？");
		if(subStrings.length >= 2){
			for(int i = 0;i<subStrings.length;i++){
				String subString = subStrings[i];
				if(subString.length() != 0){
					// When the first piece is empty, the original text is kept and the numbered
					// lines are appended to it.
					if(i == 0){
						string = String.format("%s？\n", subString);
					}else{
						string = string + String.format("%d，%s\n", i,subString);
					}
				}
				
			}
		}
		return string;
	}
	
}
