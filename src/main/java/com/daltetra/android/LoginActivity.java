/*
 * Runs the login screen: it reads the email and password, logs in on a background task, and on
 * success saves the token and starts push registration. It then sends a changed language to the
 * server if needed, opens MainFragmentActivity and finishes. Picking a language applies and saves
 * it locally, then restarts this activity through doReload. The Intent carries the typed email,
 * password, visibility choice and the updateOnServer flag, which onCreate restores. The login path
 * runs in order: TaskLogin, parseResponseFromLogIn, loginSuccess, TaskChangeLanguage, then
 * loginAndChangeLanguageSuccess.
 */
package com.daltetra.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.daltetra.android.http.APIConnector;
import com.daltetra.android.push.RegistrationIntentService;
import com.daltetra.android.ui.main.MainFragmentActivity;
import com.daltetra.android.utils.MyPreferences;
import com.daltetra.android.utils.MyUrls;
import com.daltetra.android.utils.MyUtils;
import com.daltetra.android.utils.PreferencesUtils;
import com.daltetra.android.widget.LogoutHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Screen with the login form.
 */
public class LoginActivity extends Activity implements OnClickListener{
    /**
     * Set to this activity in onCreate; both task progress dialogs and the language picker are
     * built on it.
     */
    private Context context;
    
    private ApplicationEx app ; 
    private final String TAG = "LoginActivity";
    private EditText et_login_useremail;
    private EditText et_login_password;   
    private Button bt_login;
    private Button bt_change_language;
    private Button bt_register;
    private TextView tv_website;
    private CheckBox cb_passwordVisible;
    
    /**
     * Intent extra keys written by doReload and read back in onCreate to restore the form after a
     * restart.
     */
    private static final String KEY_UPDATE_ON_SERVER = "update_on_server";
    private static final String KEY_PWD = "password";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PWD_VISIBLE = "pwd_visible";
    
   
    private String username;
    private String password;  
    /**
     * Language active when this instance was created; a pick that differs from it sets
     * updateOnServer.
     */
    private String oldLanguage = "";
    private String current_language;  
    /**
     * Code sent to the server by TaskChangeLanguage; it comes from LanguageMap and is null for a
     * name with no entry.
     */
    private String languageCode = "";   
    private PreferencesUtils preferencesUtils;

    /**
     * Raised by a language pick that differs from oldLanguage. When it is true, TaskChangeLanguage
     * sends languageCode to the server after login.
     */
    private boolean updateOnServer = false;
 

    @Override
    public void onCreate(Bundle icicle) {

        super.onCreate(icicle);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_login);
        
        context = this;
        app = (ApplicationEx) getApplication();
        
    	preferencesUtils = new PreferencesUtils(app.getBaseContext());
        /** remember the language in use when the screen opens **/
    	String language = preferencesUtils.getActiveMobileLanguageFromSharedPreferences();
		// Applies the saved language on every creation, which is how the instance started by
		// doReload shows the newly picked language.
		oldLanguage = current_language = language;
		languageCode = MyPreferences.LanguageMap.get(current_language);
		preferencesUtils.changeLocalMobileLanguage(languageCode);
		
        /** find view **/
		et_login_useremail = (EditText) findViewById(R.id.et_login_useremail);
		et_login_password = (EditText) findViewById(R.id.et_login_password);
		bt_login = (Button) findViewById(R.id.bt_login);
		bt_change_language = (Button) findViewById(R.id.bt_change_language);
		bt_register = (Button) findViewById(R.id.bt_register);
		bt_change_language.setText(oldLanguage);
		
		tv_website = (TextView) findViewById(R.id.tv_website_text);
		// The site label shows the configured server address.
		tv_website.setText(MyUrls.SERVER);
		
		/** find check box **/		
		cb_passwordVisible = (CheckBox) findViewById(R.id.show_clear_pwd_chb);
		
		// The extras are present only after doReload; on a first launch they are absent, so the
		// flags default to false and the fields stay empty.
		Intent intent = getIntent();  
		if(intent != null){
			updateOnServer = intent.getBooleanExtra(KEY_UPDATE_ON_SERVER, false);
			
			String pwd = intent.getStringExtra(KEY_PWD);
			String email = intent.getStringExtra(KEY_EMAIL);
			if(pwd != null){
				// append leaves the cursor after the restored text.
				et_login_password.append(pwd);
			}
			if(email != null){
				et_login_useremail.append(email);
			}	
			
			boolean pwd_visible = intent.getBooleanExtra(KEY_PWD_VISIBLE, false);
			cb_passwordVisible.setChecked(pwd_visible);
			// Sets the checkbox and the field's input type together so they agree after a reload.
			setPasswordVisible(pwd_visible);
		}	
		
		bt_login.setOnClickListener(this);
		bt_change_language.setOnClickListener(this);
		bt_register.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
    	switch(v.getId()){
    	case R.id.bt_login:
    		// Hides the keyboard for both fields before the request starts.
    		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    		imm.hideSoftInputFromWindow(et_login_useremail.getWindowToken(), 0);
    		imm.hideSoftInputFromWindow(et_login_password.getWindowToken(), 0);
	    	
	    	username = et_login_useremail.getText().toString();	    	
	    	password = et_login_password.getText().toString();
	    	// Both fields must pass validateText before a request is sent; otherwise only the
	    	// generic login error is shown.
	    	if(MyUtils.validateText(username) 
	    			&& MyUtils.validateText(password)){
	    		new TaskLogin().execute(username,password);
	    	}
	    	else
    		{
    			showToast(getResources().getString(R.string.LoginError));
    		}
	    	break;
    	case R.id.bt_change_language:
    		createDialogChangeLanguage();
    		break;
    	case R.id.bt_register:
    		// Opens the registration page in whichever app handles the web link; this screen stays
    		// underneath.
    		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.signup-portal.example/Account/Register"));
    		startActivity(i);
    		break;
    	default:
    		break;
    	}
    }
    
    @Override
    public void  onConfigurationChanged (Configuration newConfig){
    	super.onConfigurationChanged(newConfig);	
    }

    
    private class TaskLogin extends AsyncTask<String, Void, String> {
		/**
		 * Built on context when the task object is created. onPreExecute shows it as
		 * non-cancelable, so the screen is blocked until the reply arrives.
		 */
		private ProgressDialog Dialog = new ProgressDialog(context);
		@Override
		protected void onPreExecute() {
			Dialog.setMessage(LoginActivity.this.getResources().getString(R.string.LoggingIn));
			Dialog.setCancelable(false);
			Dialog.show();
			
		}
		/** username: params[0],  password: params[1]  **/
		@Override
		protected String doInBackground(String... params) {
			// Runs on a worker thread and returns the raw reply text. A null reply is skipped in
			// onPostExecute, with no message shown.
			return APIConnector.Login(params[0], params[1], context);
	
		}
		@Override
		protected void onPostExecute(String result) {
			try {
				// An exception from dismiss is caught and printed, so the reply is still parsed.
				Dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (result != null) {
				parseResponseFromLogIn(result);
			}
	
		}	
	}
    
    /**
     * Type 0 shows the server message, and Type 2 with Data true means success. Type 2 with Data
     * false does nothing. Any other Type, or a reply that is not JSON, shows the generic login error.
     */
    private void parseResponseFromLogIn(String aResponse) {
		try
		{
	        JSONObject jObject = new JSONObject(new String(aResponse.getBytes(),"UTF-8"));
	        int type = jObject.optInt("Type");
	        if(type ==0){
	        	String errMsg = jObject.optString("Data");
	        	if(errMsg != null && errMsg.length() > 0){
	        		showToast(errMsg);
	        	}          	
	        } else if (type == 2) {
	        	if (jObject.optBoolean("Data"))
	        		loginSuccess();
    		} else {
    			showToast(getResources().getString(R.string.LoginError));
    		}
		}catch(Exception e){
			e.printStackTrace();
			showToast(getResources().getString(R.string.LoginError));
		}
		
	}
    
    /**
     * The token is saved and copied into MyUrls.TOKEN before the push service and the language
     * task start, so MyUrls.TOKEN already holds it when they run.
     */
    private void loginSuccess() {
    	preferencesUtils.saveTokenToSharedPreferences(username,password,this);
    	/** update the token in MyUrls **/
    	app.setTokenInMyUrls();
    	
    	Intent intent = new Intent(this, RegistrationIntentService.class);
	    startService(intent);    
	    // Always started, even with no language change; in that case the task only waits and then
	    // reports success.
	    new TaskChangeLanguage(this).execute();
	}
	private void loginAndChangeLanguageSuccess() {
        
        // Reached only after TaskChangeLanguage succeeds; finish removes the login screen, so Back
        // from the main screen does not return here.
        startActivity(new Intent().setClass(LoginActivity.this, MainFragmentActivity.class));
    	finish();        
		
	}
    
    private void showToast(final String aString) {
        
        // May be called from a background task; the dialog is built on the UI thread.
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(LoginActivity.this)
				
				.setTitle(R.string.Error)
				
				.setMessage(aString).setNegativeButton(R.string.Ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
												
						}
						
					}).show();
			}
		});
		
	}
    
    /**
     * Receives the checkbox as view and applies its new checked state to the password field.
     */
    public void onCheckboxClicked(View view) {
    	// Is the view now checked?
    	boolean checked = ((CheckBox) view).isChecked();
    	setPasswordVisible(checked);   
    	
    }
    
    /**
     * The visible variant shows the typed characters, and both variants keep suggestions off.
     * Changing the input type moves the cursor, so it is put back at the end afterwards.
     */
    private void setPasswordVisible(boolean visible) {
    	if(visible){
    		this.et_login_password.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS 
    				| InputType.TYPE_CLASS_TEXT
    				| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);  
    	}else{
    		this.et_login_password.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS 
    				| InputType.TYPE_CLASS_TEXT
    				| InputType.TYPE_TEXT_VARIATION_PASSWORD); 	
    	}
    	
    	// After setting, move the cursor to the end position
    	this.et_login_password.setSelection(this.et_login_password.getText().length()); 	
    }
    
    private void createDialogChangeLanguage() {    
	    // Offers every name in languageArray except the one on the button, compared ignoring case.
	    // With three languages and one shown, the dialog lists the other two.
	    final List<String> itemList = new ArrayList<String>();
	    current_language = bt_change_language.getText().toString();
	    for(String item :MyPreferences.languageArray)	
	    {
	    	if(!current_language.equalsIgnoreCase(item)){
	    		itemList.add(item);
	    	}				    		
	    }
	   
		new AlertDialog.Builder(context)
		.setItems(itemList.toArray(new String[itemList.size()]),new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which indexes the filtered itemList, not languageArray.
				current_language = itemList.get(which);
	            languageCode = MyPreferences.LanguageMap.get(current_language);
	            /** force the local phone **/
	            preferencesUtils.changeLocalMobileLanguage(languageCode);
	            preferencesUtils.saveLanguageToSharedPreferences(current_language);
	            
	            bt_change_language.setText(current_language);
	            
	            // Only ever raised here, never cleared. Once true, it stays true through later
	            // picks and, through the Intent, across reloads.
	            if(!oldLanguage.equals(current_language)){	            	
	            	updateOnServer = true;
	            }
	            // reload activity
	            doReload(); 
			}
		}).show();
	}
    
    /**
     * Reload the current activity
     */
    private void doReload() {
        // Reuses the launching Intent, so its original extras remain, with the current field
        // values and flags added on top.
        Intent intent = getIntent();
        overridePendingTransition(0, 0); //0 for no animation
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(KEY_EMAIL, et_login_useremail.getText().toString());
        intent.putExtra(KEY_PWD, et_login_password.getText().toString());
        intent.putExtra(KEY_UPDATE_ON_SERVER, updateOnServer);
        intent.putExtra(KEY_PWD_VISIBLE, cb_passwordVisible.isChecked());
        // finish and then startActivity, with animations off, make the restart look like an
        // in-place refresh. The new instance's onCreate then applies the saved language.
        finish();
        
        overridePendingTransition(0, 0); 
        startActivity(intent);
    }
    
    private class TaskChangeLanguage extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog Dialog = new ProgressDialog(context);

		private Activity activity;

		public TaskChangeLanguage(Activity activity) {
			this.activity = activity;
		}
		@Override
		protected void onPreExecute() {
			Dialog.setMessage(LoginActivity.this.getResources().getString(R.string.ReportVProgressBarText));
			Dialog.setCancelable(false);
			Dialog.show();

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// short delay before continuing
			try {
				// Waits 2000 ms; an interrupt only prints the trace, and the task continues.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// With no language change the task succeeds without contacting the server.
			boolean result = true;
			if(updateOnServer){
				String response = APIConnector
						.ChangeMobileLanguage(languageCode);
				// The active language is then fetched from the server, whatever the change call
				// returned.
				result = parseResponseFromChangeLanguage(response, activity);
				preferencesUtils.getActiveMobileLanguageFromServer();
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Dialog.dismiss();
			if(result){
				bt_change_language.setText(current_language);
				loginAndChangeLanguageSuccess();
			}else{
				// A failed language update clears the token that loginSuccess just saved, so the
				// user stays on this screen without a saved login.
				preferencesUtils.clearTokenInSharedPreferences();
				showToast(getResources().getString(R.string.Error));					
			}
				
		}
	}
	
    /**
     * Type 2 returns its Data boolean. Type 0 shows a non-empty Data as an error, and Type 3
     * forces a logout through the given activity. Any other Type or a parse failure gives false.
     * This runs on the background thread, and showToast posts its dialog to the UI thread.
     */
    private boolean parseResponseFromChangeLanguage(String aResponse, Activity activity) {
		try {
			JSONObject jObject = new JSONObject(new String(aResponse.getBytes(), "UTF-8"));
			int type = jObject.optInt("Type");
			if (type == 0) {
				String errMsg = jObject.optString("Data");
				if (errMsg != null && errMsg.length() > 0) {
					showToast(errMsg);
				}
			}else if (type == 2) {
				return jObject.optBoolean("Data");
			} else if (type == 3) {
				LogoutHelper.ForceLogout(activity);
			}
		} catch (Exception e) {
			
			// Parse failures are only logged here; the false result still leads to the generic
			// error dialog in onPostExecute.
			Log.d(TAG, "parseResponseFromChangeLanguage: "+e.toString());
		}
		return false;

	}
} /** end of LoginActivity **/
