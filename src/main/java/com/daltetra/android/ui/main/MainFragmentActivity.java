/*
 * Runs the app's main screen: a single fragment container whose screen is swapped by tag, a bottom
 * bar driven by BottomMenuListener, and two table managers (sightings and admin messages) opened
 * in onCreate, reopened in onResume if either is closed, and closed in onDestroy. Screens are
 * pushed through openNewFragment, which adds each one to the back stack unless it is already
 * current or is the sighting list. The first sighting list is placed by addNewFragment without a
 * back-stack entry. Each onResume registers a broadcast receiver (removed in onPause), checks Play
 * Services, creates the notification channel and fetches an FCM token if it was not yet sent.
 * Fragments call back in through the package-private methods to refresh lists, switch the bottom
 * button and submit sightings.
 */
package com.daltetra.android.ui.main;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.daltetra.android.ApplicationEx;
import com.daltetra.android.R;
import com.daltetra.android.Tasks.TaskAppVersion;
import com.daltetra.android.database.AdminMessageTableManager;
import com.daltetra.android.database.SightingTableManager;
import com.daltetra.android.listener.BottomMenuListener;
import com.daltetra.android.push.FCMMessaging;
import com.daltetra.android.push.FcmService;
import com.daltetra.android.push.RegistrationIntentService;
import com.daltetra.android.utils.MyLog;
import com.daltetra.android.widget.SystemUiHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;

public class MainFragmentActivity extends FragmentActivity implements FragmentManager.OnBackStackChangedListener {

    private static final String TAG = "MainFragmentActivity";

	private RelativeLayout fl_main_layout;
	private FrameLayout fl_bottombar;

	private SightingTableManager tm;
	private AdminMessageTableManager tm_admin;

	private BottomMenuListener bottomMenuListener;

	private List<OnSetAllSightingsAsReadListener> mOnSetAllSightingsAsReadListener_list;

	/**
	 * Tags are only compared for equality in this class; the dotted values carry no structure the
	 * code relies on.
	 */
	public static final String FRAGMENT_TAG_MAINMENU = "0";
	static final String FRAGMENT_TAG_SIGHTING_LIST = "1";
	public static final String FRAGMENT_TAG_SIGHTING_DETAIL_MAP = "1.1.1";
	public static final String FRAGMENT_TAG_SIGHTING_COMMENTS = "1.1.2";
	public static final String FRAGMENT_TAG_SIGHTING_COMMENT_EDIT = "1.1.3";
	static final String FRAGMENT_TAG_SIGHTING_DETAIL = "1.1";
	static final String FRAGMENT_TAG_PROFILE = "3";
	static final String FRAGMENT_TAG_SETTINGS = "4";
	public static final String FRAGMENT_TAG_ADMINMESSAGE_LIST = "5";
	static final String FRAGMENT_TAG_ADMINMESSAGE_DETAIL = "5.1";
	static final String FRAGMENT_TAG_MYSIGHTING_DRAFT = "6";
	public static final String FRAGMENT_TAG_SIGHTING_EDIT = "7";

	static final int ACTIVITY_REQUESTCODE_LanguageListActivity = 9;
	static final int ACTIVITY_REQUESTCODE_RingtoneListActivity = 10;
	static final int ACTIVITY_REQUESTCODE_SystemNotificationSettings = 11;

    /**
     * Set to true only when openNewFragment is asked for the sighting list; other code reads it
     * through getNavigatedFromMenu.
     */
    private boolean navigatedFromMenu = false;
    
    private String CurrentAppVersion;

    private Context context;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only request code 0 is handled; other codes, including the notification request 112,
		// match no case and are ignored.
		switch(requestCode){
			case 0:
				// On a grant the current fragment is cast to SightingEditFragment, so this
				// permission must be requested while the edit screen is showing.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					{
						((SightingEditFragment) getCurrentFragment()).onPermissionGrantedLocation();
					}
				}else{
					Toast.makeText(getApplicationContext(), "Permission not granted for location!",
							Toast.LENGTH_SHORT).show();
				}
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(android.R.style.Animation_Toast);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Kept so the FCM completion listener can reach the activity, since inside the listener
		// `this` is the listener.
		context = this;

		setContentView(R.layout.main_fragment_activity_layout);

        CurrentAppVersion = ((ApplicationEx) this.getApplication()).getAppVersion();

        ((ApplicationEx) this.getApplication()).isAppInFront = true;

        tm = new SightingTableManager(this, "sighting");
        tm_admin = new AdminMessageTableManager(this);
        
        // Built with both managers, so it must be rebuilt whenever they are replaced, as onResume
        // does.
        bottomMenuListener = new BottomMenuListener(this, tm, tm_admin);

		getSupportFragmentManager().addOnBackStackChangedListener(this);

		// On recreation the restored fragment with this tag already exists, so addNewFragment
		// clears the back stack and replaces it instead of adding a second one.
		addNewFragment(new SightingMainFragment(), FRAGMENT_TAG_SIGHTING_LIST);

		fl_bottombar = findViewById(R.id.fl_bottombar);

		fl_main_layout = findViewById(R.id.fl_main_layout);

		fl_main_layout.setFitsSystemWindows(true);
		fl_main_layout.invalidate();

		SystemUiHelper.SetSystemUiFlags(this);

		final View activityRootView = fl_main_layout;

		// hide the bottom bar while the soft keyboard takes up screen height
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Root height minus layout height in pixels: root 2000 and layout 1200 gives 800,
				// so the keyboard is taken as open and the bar hidden; layout 1960 gives 40 and
				// the bar shows.
				int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
				if (heightDiff > 100 ) {
					hideBottomBar();
				} else {
					showBottomBar();
				}
			}
		});

		new TaskAppVersion(CurrentAppVersion, this).execute();

		// Asked on every onCreate; the method itself skips older platforms.
		requestNotificationPermission();
	}

    @Override
    protected void onResume() {
        super.onResume();

		// If either manager reports closed, both are recreated together with a new
		// BottomMenuListener so the listener never holds a closed manager.
		if (!tm_admin.isOpen() || !tm.isOpen())
		{
			tm = new SightingTableManager(this, "sighting");
			tm_admin = new AdminMessageTableManager(this);

			bottomMenuListener = new BottomMenuListener(this, tm, tm_admin);

		}

		bottomMenuListener.refreshUnreadAdminBadge();
        
        // Paired with unregisterReceiver in onPause, so the receiver is live only while the
        // activity is resumed.
        setupBroadcastReceiver();
        		
        checkPlayServices();

		// Notification channels exist only from API 26.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createNotificationChannels();
		}

        // The token is fetched only until FcmService records that it was sent to the server.
        if(!(FcmService.getIsSentToServer(this)))
        {
        	getFcmInstanceId();
        }
    }

	/**
	 * Fetches the token asynchronously; the listener runs on the main thread. A failed task is
	 * only logged. A token differing from the stored one (or no stored one) is saved, then
	 * RegistrationIntentService is started only when push is enabled.
	 */
	public void getFcmInstanceId() {

		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
			@Override
			public void onComplete(@NonNull Task<String> task) {
				if (!task.isSuccessful()) {
					Log.d("FCM", "Fetching fcm token failed", task.getException());
					return;
				}

				String tokenResult = task.getResult();

				String storedToken = FcmService.getStoredToken(context);

				if (storedToken == null || !tokenResult.contentEquals(storedToken)) {
					FcmService.setToken(context, tokenResult);
				}

				if(FCMMessaging.PushEnabled(context))
				{
					Intent intent = new Intent(context, RegistrationIntentService.class);
					startService(intent);
				}
			}
		});
	}

	@Override
    protected void onPause() {
        super.onPause();
        
        // Must match the registration done in onResume; it runs on each pause.
        unregisterReceiver(broadcastReceiver);
    }

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
    protected void onDestroy() {
		
		// Both managers are closed before super.onDestroy so their resources are released while
		// the activity is still valid.
		if(tm != null)
		{
			tm.close();
			tm = null;
		}
		
		if(tm_admin != null)
		{
			tm_admin.close();
			tm_admin = null;
		}

		super.onDestroy();
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Pops one entry asynchronously; does nothing when the back stack is empty.
     */
    public void BackButtonClick() {
    	if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
    		getSupportFragmentManager().popBackStack();
    	}
    }
    
    /**
     * With no fragment under this tag the new one is added without a back-stack entry; otherwise
     * the back stack is cleared and the existing one replaced, again with no entry.
     */
    private void addNewFragment(Fragment newFragment, String TAG)
    {
    	FragmentManager fm = getSupportFragmentManager();
    	
    	if(fm.findFragmentByTag(TAG) ==  null)
    	{
    		FragmentTransaction fragmentTransaction = fm.beginTransaction();
    		fragmentTransaction.add(R.id.main_fragment_container, newFragment, TAG);
    		fragmentTransaction.commit();
    	}
    	else
    	{
    		clearBackStack();
    		
    		FragmentTransaction fragmentTransaction = fm.beginTransaction();
    		fragmentTransaction.replace(R.id.main_fragment_container, newFragment, TAG);
    		fragmentTransaction.commit();
    	}
    }

    /**
     * The list fragment can be found even when another screen covers it, because replaced
     * fragments on the back stack stay known to the manager.
     */
    void refreshSightingListFragment() {
    	
    	Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_SIGHTING_LIST);
    	if(fragment != null && fragment instanceof SightingMainFragment)
    	{
    		SightingMainFragment sightingMainFragment = (SightingMainFragment) fragment;
    		sightingMainFragment.reLoadAll3Lists();
    	}
    	
    	bottomMenuListener.displayUnreadAdminCountString();
    }

    void onLanguageChangeFromSettings() {

    	// Settings is popped and a new instance pushed so its views are inflated again in the new
    	// language, then the list is reloaded.
    	getSupportFragmentManager().popBackStackImmediate();

    	openNewFragment(new SettingsFragment(), FRAGMENT_TAG_SETTINGS);
    	
    	refreshSightingListFragment();
    }
    
    /**
     * The list is refreshed first, then the back stack cleared so the list shows, then the bottom
     * button returns to report.
     */
    void onNewSightingSubmitSuccess() {
    
    	refreshSightingListFragment();
    	
    	clearBackStack();
    	
    	bottomMenuListener.changeToReportButton();
    }
    
    void onSightingEditFragmentFinish() {
    	
    	BackButtonClick();
    		
    	bottomMenuListener.changeToReportButton();
    }
    
    /**
     * The button switches to submit even when openNewFragment does nothing because the tag is
     * already current.
     */
    void openSightingEditFragment(Fragment newFragment, String TAG) {
         	
    	openNewFragment(newFragment, TAG);

    	bottomMenuListener.changeToSubmitButton();
    }
    
    void openSightDetailFragment(Fragment newFragment, String TAG) {
 		
    	openNewFragment(newFragment, TAG);
    	
    	bottomMenuListener.changeToSubmitButton();
     }
    
    /**
     * Returns false when the container holds no fragment.
     */
    public boolean checkIfSameAsCurrent(String TAG)
    {
    	Fragment currentFrag = getCurrentFragment();
    	if(currentFrag != null)
    	{
    		if(currentFrag.getTag().equals(TAG))
    		{
    			return true;
    		}
    		else
    		{
    			return false;
    		}
    	}
    	else
    	{
    		return false;
    	}
    }
    
    public boolean getNavigatedFromMenu()
     {
     	return navigatedFromMenu;
     }
 
 	public void setNavigatedFromMenu(boolean navigatedFromMenu)
 	{
 		this.navigatedFromMenu = navigatedFromMenu;
 	}
  
    /**
     * Example: current "1", request "3" replaces it and pushes "3". Request "1" sets
     * navigatedFromMenu and clears the back stack, revealing the original list; newFragment is not
     * used then. Request "0" first clears any entries so the menu is never stacked twice.
     */
    public void openNewFragment(Fragment newFragment, String Tag) {

		FragmentManager fm = getSupportFragmentManager();

		// Assumes the container already holds a fragment.
		String currentFragmentTag = fm.findFragmentById(R.id.main_fragment_container).getTag();

		if (currentFragmentTag != null && currentFragmentTag.equals(Tag))
		{
			MyLog.d(TAG,  "same as current fragment, do nothing!");
		}
    	else if (Tag.equals(FRAGMENT_TAG_SIGHTING_LIST))
         {
			navigatedFromMenu = true;
			clearBackStack();
         }
         else
         {
			if (Tag.equals(FRAGMENT_TAG_MAINMENU))
			{
				if (fm.getBackStackEntryCount() > 0)
				{
					clearBackStack();//don't keep adding several times this menu item to backstack
				}
			}

   			FragmentTransaction transaction = fm.beginTransaction();

 
   			transaction.replace(R.id.main_fragment_container, newFragment, Tag);
    		transaction.addToBackStack(Tag);
    		
    		transaction.commit();

			// Runs the commit now so getCurrentFragment right after this call returns the new
			// screen.
			fm.executePendingTransactions(); 
		}
    }
    
    private Fragment getCurrentFragment()
    {
    	FragmentManager fm = getSupportFragmentManager();
    	return fm.findFragmentById(R.id.main_fragment_container);
    }
    
    /**
     * The count is read once; each immediate pop removes one entry, so the stack is empty after
     * the loop.
     */
    public void clearBackStack() {
    	FragmentManager fm = getSupportFragmentManager();
    	int backStackEntryCount = fm.getBackStackEntryCount();
    	for (int i = 0; i < backStackEntryCount; i++) {
    		fm.popBackStackImmediate();
    	}
    }
    
    @Override
	public void onBackStackChanged() {
		MyLog.d(TAG, "onBackStackChanged() "+getSupportFragmentManager().getBackStackEntryCount());
	}
    
    @Override
    public void onBackPressed() {    	
    	Fragment currentFrag = getCurrentFragment();
    	
    	// The edit screen handles back itself and must pop or finish on its own; the default
    	// handling is skipped.
    	if(currentFrag != null && currentFrag instanceof SightingEditFragment)
    	{
    		((SightingEditFragment) currentFrag).onBackPressed();
    	}
    	else
    	{
    		super.onBackPressed();
    	}
    }
    
    public void submitNewSighting()
    {
    	Fragment currentFrag = getCurrentFragment();
    	
    	// Does nothing unless the edit screen is current.
    	if(currentFrag != null && currentFrag instanceof SightingEditFragment)
    	{
    		((SightingEditFragment) currentFrag).submitSighting();
    	}
    }
    
    @Override	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
	}
    
    private void setupBroadcastReceiver() {
    	
        IntentFilter filter = new IntentFilter();
        filter.addAction("daltetra.refresh");
        
        filter.addAction("daltetra.close");
        filter.addAction("registrationComplete");
    	filter.addAction("unregistrationComplete");
    	filter.addAction("gcmerror");
        
    	// RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
    	registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
	}
    
    private void forwardBroadcastReceiverToSettingsFragment(String action, Intent intent) {
    	Fragment currentFrag = getCurrentFragment();
    	
    	if(currentFrag != null && currentFrag instanceof SettingsFragment)
    	{
    		((SettingsFragment) currentFrag).receiveBroadcastReceiver(action, intent);
    	}
    }

	/**
	 * "daltetra.close" finishes the activity, "daltetra.refresh" restarts it, and "gcmerror"
	 * reaches the settings screen only if it is current, otherwise it is dropped.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("daltetra.close")) {
				finish();
			}
			else if(action.equals("daltetra.refresh")) {
				restartFragmentActivity();
			}
			else if(action.equals("gcmerror"))
			{
				forwardBroadcastReceiverToSettingsFragment(action, intent);
			}
		}
	};


    public interface OnSetAllSightingsAsReadListener {
		
		void onSetAllAsRead();
	}
    
    /**
     * Null until the first listener is registered.
     */
    public List<OnSetAllSightingsAsReadListener> getOnSetAllSightingsAsReadListenerList()
	{
		return mOnSetAllSightingsAsReadListener_list;
	}
    
    /**
     * The list is created lazily; duplicates are kept and nothing removes entries.
     */
    public void setOnSetAllSightingsAsReadListener(OnSetAllSightingsAsReadListener l)
	{
		if(mOnSetAllSightingsAsReadListener_list == null)
			mOnSetAllSightingsAsReadListener_list = new ArrayList<OnSetAllSightingsAsReadListener>();

		mOnSetAllSightingsAsReadListener_list.add(l);
	}
    
    /**
     * Runs on each onResume, so while the problem persists the Google dialog (request code 9001)
     * or the toast appears again on every resume.
     */
    private void checkPlayServices() {
        final int REQUEST_CODE = 9001;
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                Dialog errorDialog = googleAPI.getErrorDialog(this,
                        result, REQUEST_CODE );
                errorDialog.show();
            } else {
                Toast.makeText(this, "Google Play Services Required - Device unsupported", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * One high-importance channel with lights, public lockscreen content, badges and the default
     * notification sound tagged as instant communication.
     */
    private void createNotificationChannels(){
		Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationManager mNotificationManager =
				(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		String channelId = "ba_sighting";
		String channelName = "Sightings";
		int importance = NotificationManager.IMPORTANCE_HIGH;
		NotificationChannel mChannel1 =
				new NotificationChannel(channelId, channelName, importance);
		mChannel1.enableLights(true);
		mChannel1.setLightColor(Color.argb(255, 255, 106, 0));
		mChannel1.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		mChannel1.canShowBadge();
		mChannel1.setShowBadge(true);
		mChannel1.setSound(
				defaultSound,
				new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
						.build()
		);
		// Set description
		mChannel1.setDescription(getResources().getString(R.string.NotificationDescription));
		// register the channel with the system; you can't change the importance
		// or other notification behaviors after this
		mNotificationManager.createNotificationChannel(mChannel1);

	}

    void updateAdminMessagebadge() {
    	bottomMenuListener.displayUnreadAdminCountString();
	}

    /**
     * Relaunches with the same intent; overridePendingTransition(0, 0) on both sides of finish and
     * start, plus the no-animation flag, suppress the transition.
     */
    private void restartFragmentActivity() {
	    Intent intent = getIntent();
    	overridePendingTransition(0, 0);
    	intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	finish();

    	overridePendingTransition(0, 0);
    	startActivity(intent);
	}

	/**
	 * The isShown guard avoids setting visibility again on every layout pass, since each change
	 * triggers another global layout.
	 */
	private void hideBottomBar() {
		if (fl_bottombar.isShown()) {
			fl_bottombar.setVisibility(View.GONE);
		}
	}

	private void showBottomBar() {
		if (!fl_bottombar.isShown()) {
			fl_bottombar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns the current fragment only when its tag is the edit tag, else null; assumes the
	 * container holds a fragment.
	 */
	public SightingEditFragment getSightingEdit(){
		Fragment currentFragment = getCurrentFragment();
		if(currentFragment.getTag().equals(MainFragmentActivity.FRAGMENT_TAG_SIGHTING_EDIT)){
			return (SightingEditFragment) currentFragment;
		}
		return null;
	}

	public void requestNotificationPermission() {
		// POST_NOTIFICATIONS is a runtime permission only above S_V2, i.e. API 33 and up.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
			ActivityCompat.requestPermissions(MainFragmentActivity.this,
					new String[]{Manifest.permission.POST_NOTIFICATIONS}, 112);
		}
	}
}
