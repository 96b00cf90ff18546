/*
 * Shares a report either through WeChat or through the system share chooser. One doShare sends an
 * image file as a WeChat image message, or attaches the file to an ACTION_SEND intent. The other
 * sends a link to a server resource page, either as a WeChat web page with a thumbnail or as text
 * plus a PNG written under the app files directory. init must set up the shared wxAPI before the
 * image variant runs, while the link variant creates it on demand. A shareType of exactly WEIXIN
 * targets a chat session, any other value starting with WEIXIN targets the timeline, and
 * everything else opens the chooser.
 */
package cn.com.alvevan.core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.Toast;

import cn.com.alvevan.BaseActivity;
import cn.com.alvevan.R;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareUtility {

	/**
	 * Shared by both doShare methods and set only by init.
	 */
	private static IWXAPI wxAPI;
	private static final String APP_ID = "YOUR_WEIXIN_APP_ID"; // 填移动应用(App)的AppId

	public static void init(Activity context) {
		ShareUtility.wxAPI = WXAPIFactory.createWXAPI(context,  APP_ID, true);
		ShareUtility.wxAPI.registerApp(APP_ID);
	}
	
	
	
	public static void doShare(final BaseActivity activity, final String shareType, final String printTitle, File imageFile) {

		try {
			if (shareType.startsWith("WEIXIN")) {
				if (wxAPI.isWXAppInstalled()) {
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					
					WXImageObject imgObj = new WXImageObject();

					imgObj.setImagePath(imageFile.getCanonicalPath()); 
					
					Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getCanonicalPath()); 

					// The whole file is copied into memory for imageData, in 40960-byte chunks, on
					// top of the path set above.
					FileInputStream fi = new FileInputStream(imageFile); 
					
					byte[] buff = new byte[40960]; 
					
					while (true) {
						int readed = fi.read(buff);
						if (readed <= 0)
							break;
						os.write(buff, 0, readed);
					}
					fi.close();
					
					imgObj.imageData = os.toByteArray(); 
					// The buffer is reset so the same stream can collect the thumbnail bytes next.
					os.reset();

					WXMediaMessage msg = new WXMediaMessage();
					msg.mediaObject = imgObj;
					msg.description = printTitle;

					// Scales so the longer side fits 150 pixels without ever enlarging; for
					// example, 600x300 gives min(0.25, 0.5) = 0.25 and a 150x75 thumbnail, while
					// 100x80 keeps scale 1.
					double zoomScale = Math.min(1, Math.min(150.0 / bitmap.getWidth(), 150.0 / bitmap.getHeight())); 

					Bitmap thubnail = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * zoomScale), (int)(bitmap.getHeight() * zoomScale), true);
					thubnail.compress(Bitmap.CompressFormat.PNG, 100, os);
					msg.thumbData = os.toByteArray();

					os.reset();
					msg.title = printTitle; 

					final SendMessageToWX.Req req = new SendMessageToWX.Req();
					req.transaction = "share_" +  System.currentTimeMillis();
					req.message = msg;
					req.scene = shareType.equals("WEIXIN") ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
					
					final boolean sent = wxAPI.sendReq(req);

					// The toast reporting whether sendReq accepted the request is handed to
					// Utility.post rather than shown directly.
					Utility.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(activity, sent + " sent", Toast.LENGTH_LONG).show();
						}
						
					});
				} else {
					String value = Config.getInstance().getCurrentContext().getString(R.string.NOT_INSTALL_WEIXIN);
					Toast.makeText(activity, value,Toast.LENGTH_LONG).show();
				}
			}  else {
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				
				emailIntent.setType("image/png");

				// Requires the launching intent to carry extras with an alias, which is used as
				// both the subject and the body text.
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getIntent().getExtras().getString("alias"));
				emailIntent.putExtra(Intent.EXTRA_TEXT, activity.getIntent().getExtras().getString("alias"));
				emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
				emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				emailIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

				activity.startActivityForResult(Intent.createChooser(emailIntent, "分享"), 0);
			}

			
		} catch (IOException ex) {
			activity.showAlert(ex);
		}
	}
	
	
	public static void doShare(final BaseActivity activity, final String shareType, final String resourceId, final String printTitle, final String shareDescription, final Bitmap pictureBitmap, boolean sharePublic) {

		try {
			if (shareType.startsWith("WEIXIN")) {
				WXWebpageObject webpage = new WXWebpageObject();
				// A public share adds the public user and an empty password to the URL; otherwise
				// the page is told to enforce login. Either way, the resource id is appended as
				// resid.
				if (sharePublic)
					webpage.webpageUrl = Connector.getInstance().getUrl() + "/vision/openresource.jsp?refresh=true&user=public&password=&showtoolbar=false&resid=" + resourceId; 
				else
					webpage.webpageUrl = Connector.getInstance().getUrl() + "/vision/openresource.jsp?isEnforceLogin=true&refresh=true&showtoolbar=false&resid=" + resourceId; 
				WXMediaMessage msg = new WXMediaMessage(webpage);
				msg.title = printTitle;
				msg.description = shareDescription;
				
				double zoomScale = Math.min(1, Math.min(150.0 / pictureBitmap.getWidth(), 150.0 / pictureBitmap.getHeight())); 

				msg.setThumbImage(Bitmap.createScaledBitmap(pictureBitmap, 
						(int)(pictureBitmap.getWidth() * zoomScale),
						(int)(pictureBitmap.getHeight() * zoomScale),
						true));
				
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = String.valueOf(System.currentTimeMillis());
				req.message = msg;
				req.scene = shareType.equals("WEIXIN") ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
				// Created on demand here, unlike in the image variant, so this path works without
				// an earlier init call.
				if(ShareUtility.wxAPI == null){
					ShareUtility.init(activity);
				}
				
				if (ShareUtility.wxAPI.isWXAppInstalled()) {
					ShareUtility.wxAPI.sendReq(req);
				} else {
					Utility.post(new Runnable() {
						@Override
						public void run() {
							String value = Config.getInstance().getCurrentContext().getString(R.string.NOT_INSTALL_WEIXIN);
							Toast.makeText(activity, value, Toast.LENGTH_LONG).show();
						}
					});
				}
			} else {
                String urlString;
                
                // The link text uses the same public or login-enforcing URL as the WeChat branch.
                if (sharePublic)
                    urlString = Connector.getInstance().getUrl() + "/vision/openresource.jsp?refresh=true&user=public&password=&showtoolbar=false&resid=" + resourceId;
                else
                    urlString = Connector.getInstance().getUrl() + "/vision/openresource.jsp?isEnforceLogin=true&refresh=true&showtoolbar=false&resid=" + resourceId;
                
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, printTitle);
				emailIntent.putExtra(Intent.EXTRA_TEXT, urlString);
				
                // The bitmap is saved as alias plus .png in the mail folder under
                // Utility.getFilesDir, overwriting any earlier file of that name, and attached by
                // file URI.
                String alias = activity.getIntent().getExtras().getString("alias");
                alias += ".png";
		        File dir = Utility.getFilesDir();
                File dir1 = new File(dir, "mail");
                File file = new File(dir1, alias);
                dir1.mkdirs();
                FileOutputStream fos = new FileOutputStream(file);
                pictureBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
                
                emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

                emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                emailIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

				activity.startActivityForResult(Intent.createChooser(emailIntent, "分享"), 0);
			}
		} catch (Exception ex) {
			// Any failure, including writing the file, is shown to the user through showAlert.
			activity.showAlert(ex);
		}
	}
}
