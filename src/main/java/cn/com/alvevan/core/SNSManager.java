/*
 * Drives sign-in through the Tencent SDKs for WeChat and QQ and keeps the signed-in identity in
 * the shared singleton's currentUserName, currentUserId and currentUserAlias. A login call stores
 * the caller's ISNSManagerCallBack. The SDK's result then leads to HTTP calls that fetch the
 * openid or unionid and the nickname, after which that callback is invoked. On the failure and
 * cancel paths the identity fields are cleared before the callback runs, so callers read the
 * fields to learn the outcome. Only one callback is held at a time, so a second login replaces the
 * first caller's callback.
 */
package cn.com.alvevan.core;

import android.app.Activity;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class SNSManager implements IWXAPIEventHandler{
    
	/**
	 * Volatile for the double-checked locking in sharedSNSManager, so another thread cannot see a
	 * partly constructed instance.
	 */
	private static volatile SNSManager _sharedSNSManager; 
    
    private Tencent mTencent;
    
    private IWXAPI wxApi;
    
    private static final String QQ_LOGIN_APP_ID = "YOUR_QQ_APP_ID";
    
    private static final String WEIXIN_LOGIN_APP_ID = "YOUR_WEIXIN_APP_ID";
    
    private static final String WEIXIN_LOGIN_APP_Secret   = "YOUR_WEIXIN_APP_SECRET";
    
    private ISNSManagerCallBack callBack;
    
    public String currentUserName = "";   //用于smartbi登录的用户名
    
    public String currentUserId = "";     // 用户唯一标识
    
    public String currentUserAlias = "";    //用户昵称
	
	private SNSManager(){}
	
	public static SNSManager sharedSNSManager() {  
        if (_sharedSNSManager == null) {  
            synchronized (SNSManager.class) {  
                if (_sharedSNSManager == null) {  
                	_sharedSNSManager = new SNSManager();  
                }  
            }  
        }  
        return _sharedSNSManager;  
    }  
	
	/**
	 * Forwards an activity result to the QQ SDK; the listener passed here does nothing on any
	 * outcome.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) { 
		Tencent.onActivityResultData(requestCode, resultCode, data, new IUiListener(){
			@Override
			public void onError(UiError error) {
			}
			@Override
			public void onComplete(Object response) {
			}
			
			@Override
			public void onCancel() {
			}
		});
	}

	/**
	 * Must run before loginWX or getWxApi are used, since they call wxApi without a null check.
	 */
	public void initWXApi(Activity activity) {
		wxApi = WXAPIFactory.createWXAPI(activity, WEIXIN_LOGIN_APP_ID, true); 
	}

	public void loginWX(final Activity activity, ISNSManagerCallBack callBack) {
		this.callBack = callBack;
		try{
			// Lets the SDK route any WeChat result carried by the activity's intent to onReq or
			// onResp; a failure here is printed and login continues.
			wxApi.handleIntent(activity.getIntent(), this);
		}catch(Exception e){
			e.printStackTrace();
		}
		getWxApi().registerApp(WEIXIN_LOGIN_APP_ID);
		final SendAuth.Req req = new SendAuth.Req();  
        req.scope = "snsapi_userinfo";  
        req.state = "wechat_sdk_demo_test";  
        // If the request cannot be sent, the callback runs at once with cleared fields; otherwise
        // the result arrives later through onResp.
        if (!getWxApi().sendReq(req)) {
        	clearUserState();
        	callBack.loginWXCallBack();
        }
	}

	public void loginQQ(Activity activity,ISNSManagerCallBack callBack) {
		this.callBack = callBack;
		mTencent = Tencent.createInstance(QQ_LOGIN_APP_ID, activity.getApplicationContext());
		final SNSManager manager = this;
		
		mTencent.login(activity , "get_user_info,add_topic",  
	            new IUiListener() {  
	        @Override  
	        public void onError(UiError error) {  
	        	manager.clearUserState();
	        	manager.callBack.loginQQCallBack();
	            System.out.println(error);
	        }  
	          
	        @Override  
	        public void onComplete(Object response) { 
	            try {  
	                // 获得的数据是JSON格式的
	                if(response instanceof JSONObject){  
	                    JSONObject resJson = (JSONObject)response;  
	                    String accessToken = resJson.getString("access_token");  
	                    String openid = resJson.getString("openid");  
	                    if(openid != null && !"".equals(openid)){
	                    	// The id is the openid prefixed with QQ_ and doubles as the login user
	                    	// name; for example, openid ABC gives QQ_ABC.
	                    	manager.currentUserId = "QQ_" + openid;
			              	manager.currentUserName = manager.currentUserId;
				    		manager.getQQInfo(accessToken,openid);
	                    }else{
	                    	manager.clearUserState();
	        	        	manager.callBack.loginQQCallBack();
	                    }
	               }  
	            } catch (JSONException e) {  
	                e.printStackTrace();  
	            }  
	        }  
	          
	        @Override  
	        public void onCancel() {  
	        	manager.clearUserState();
	        	manager.callBack.loginQQCallBack();
	            System.out.println("on cancel");  
	        }  
	    }); 
	}
	
	public void clearUserState(){
		currentUserName = "";   
	    currentUserId = "";      
	    currentUserAlias = "";    
	}

	public Tencent getmTencent() {
		return mTencent;
	}
	
	public IWXAPI getWxApi() {
		return wxApi;
	}

	@Override
	public void onReq(BaseReq req) {
		System.out.print(req);
	}

	@Override
	public void onResp(BaseResp baseResp) {
		System.out.print(baseResp);
		
		if (baseResp instanceof SendAuth.Resp) {  
            final SendAuth.Resp resp = (SendAuth.Resp) baseResp;  
            final String code = resp.code;
            // A missing or empty code ends the flow with cleared fields and the WeChat callback.
            if(code != null && !"".equals(code)){
            	getWeXinAccessTokenInfo(code);
            }else{
            	clearUserState();
            	callBack.loginWXCallBack();
            }
        } 
	}
	
	
	/**
	 * Posts the code with the app id and secret to get an access token and openid, then passes
	 * both to getWeXinUserInfo.
	 */
	public void getWeXinAccessTokenInfo(String code){
		String param = "appid=" + WEIXIN_LOGIN_APP_ID + "&code=" + code + "&secret=" + WEIXIN_LOGIN_APP_Secret + "&grant_type=authorization_code";
		String data = HttpRequest.sendPost("https://api.weixin.qq.com/sns/oauth2/access_token", param);
		if(data != null){
			try {
				JSONObject obj = new JSONObject(data);
				if (obj != null) {  
	               String openid = obj.optString("openid");  
	               String accessToken = obj.optString("access_token");  
	               getWeXinUserInfo(accessToken,openid);  
	            }  
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void getWeXinUserInfo(String access_token,String openid){
		String param = "access_token=" + access_token + "&openid=" + openid; 
		String data = HttpRequest.sendPost("https://api.weixin.qq.com/sns/userinfo", param);
		if(data != null){
			try {
				JSONObject obj = new JSONObject(data);
				if (obj != null) {  
	               String unionid = obj.optString("unionid");  
	               String nickname = obj.optString("nickname");  
	               // The id is the unionid prefixed with Wechat_ and doubles as the login user
	               // name; the nickname becomes the alias.
	               this.currentUserId = "Wechat_" + unionid;
	               this.currentUserName = this.currentUserId;
	               this.currentUserAlias = nickname;
	               callBack.loginWXCallBack();
	            }
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Adds the QQ nickname to currentUserAlias and fires the QQ callback; the id fields were
	 * already set in loginQQ. It returns null on every path, so callers get the profile only
	 * through the fields.
	 */
	public JSONObject getQQInfo(String access_token,String openid){
		String param = "oauth_consumer_key=" + QQ_LOGIN_APP_ID + "&access_token=" + access_token + "&openid=" + openid;
		String data = HttpRequest.sendPost("https://graph.qq.com/user/get_user_info", param);
		if(data != null){
			try {
				JSONObject obj = new JSONObject(data);
				if (obj != null) {  
	               String nickname = obj.optString("nickname");
	               this.currentUserAlias = nickname;
	               callBack.loginQQCallBack();
	            }  
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
