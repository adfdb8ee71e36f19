/*
 * Shows a splash layout while ApplicationEx.isValideUser runs on a background task, then opens
 * MainFragmentActivity or LoginActivity and finishes. The task's result reaches a main-thread
 * Handler as a message with what 4 and arg1 set to 1 or 0.
 */
package com.daltetra.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.daltetra.android.ui.main.MainFragmentActivity;

public class SplashActivity extends Activity {
	private ApplicationEx 												app 					= null;

	private static final int 											Stop_Splash				= 4;	

	private TaskValidateUser 											mTaskValidateUser;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		app = (ApplicationEx) getApplication();

		mTaskValidateUser = (TaskValidateUser) new TaskValidateUser().execute();	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A splash that is gone opens no screen; the check itself still ends, so its sync is kept.
		mTaskValidateUser.cancel(false);
	}

	@SuppressLint("HandlerLeak")
	private Handler mMainHandler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			boolean isValideUser = (msg.arg1 == 1) ? true : false;

			// Opens the main screen when the check passed, or when it failed but app.isTokenOk()
			// is true, and otherwise opens login; messages with any other what are ignored.
			if(msg.what == Stop_Splash) {
				if(isValideUser) {
					startActivity(new Intent(SplashActivity.this, MainFragmentActivity.class));				
				} 
				else {
					if(app.isTokenOk())
						startActivity(new Intent(SplashActivity.this, MainFragmentActivity.class));
					else 
						startActivity(new Intent(SplashActivity.this, LoginActivity.class));
				}
				finish();
			}
		}
	};

	private class TaskValidateUser extends AsyncTask<String, Void, Boolean>{

		@Override
		protected Boolean doInBackground(String... params) {
			return app.isValideUser();
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			Message msg = new Message();			
			msg.what = Stop_Splash;
			// The Boolean result travels in arg1 as 1 for true and 0 for false.
			msg.arg1 = success ? 1 : 0;
			mMainHandler.sendMessage(msg);			

		}

	}

}
