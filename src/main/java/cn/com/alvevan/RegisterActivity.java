/*
 * Shows a text field prefilled with a permission-request message. Pressing the button sends the
 * static uuid and the field's text to the remote registerDevice call, then hides the keyboard,
 * switches to a loading layout, shows a waiting toast and closes with RESULT_OK after three
 * seconds. If the remote call throws, the screen stays unchanged and an alert is shown instead.
 * The static showing flag is cleared when the screen closes, by back or after registering.
 */
package cn.com.alvevan;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import cn.com.alvevan.core.Config;
import cn.com.alvevan.core.Connector;

import java.io.IOException;

import org.json.JSONException;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Static and read at click time: whatever it holds then, null included, goes into the argument
     * array of the remote call.
     */
    public static String uuid;
    
    /**
     * Only ever reset to false in this class, on back and after the delayed close.
     */
    public static boolean showing = false;
    
    @Override
    public void onBackPressed() {
        showing = false;
        // Back is reported as RESULT_OK, the same result the caller gets after a registration.
        setResult(Activity.RESULT_OK);
        finish();
    }
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		EditText registerText = (EditText) this.findViewById(R.id.editTextRegister);
		String applyForPermission = Config.getInstance().getCurrentContext().getString(R.string.APPLY_FOR_ANDROID_PERMISSION);  
		registerText.setText(applyForPermission);
		findViewById(R.id.buttonRegister).setOnClickListener(this);
	}

	public void onClick(View v) {
	    EditText registerText = (EditText) this.findViewById(R.id.editTextRegister);
		try {
			// The remote call comes before any UI change, so an IOException or JSONException
			// leaves the form in place for another try.
			Connector.getInstance().remoteInvoke("IPadPortalModule", "registerDevice", new Object[] {RegisterActivity.uuid, registerText.getText().toString()});
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Uses the field's window token, taken before setContentView below replaces the layout
			// that holds the field.
			imm.hideSoftInputFromWindow(registerText.getWindowToken(),0);
			setContentView(R.layout.loading);	
			String waitingAudit = Config.getInstance().getCurrentContext().getString(R.string.DEVICE_WAITING_ADMIN_AUDIT); 
			Toast.makeText(this, waitingAudit, Toast.LENGTH_LONG).show();
			
			// close the screen after a short delay so the toast can be read
			new Thread() {
	            @Override
	            public void run() {
	               try{
	                   // If the thread is interrupted, the close is skipped and the loading layout
	                   // stays on screen.
	                   sleep(3000);  
	                   RegisterActivity.showing = false;
	                   setResult(Activity.RESULT_OK);
	                   finish();
	               } catch (InterruptedException e) {
	                
	               }
	            }
			}.start();
		} catch (IOException e) {
           showAlert(e);	
		} catch (JSONException e) {
		   showAlert(e);	
		}
	}
}
