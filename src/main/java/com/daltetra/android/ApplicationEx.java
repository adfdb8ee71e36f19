/*
 * Holds process-wide app state and helpers: a static handle to the single Application object, the
 * saved login token, the current SiteModel, and calls that log in with the saved token, register
 * or unregister this device for push, and check network and external storage. onCreate stores the
 * instance first, then builds preferencesUtils, copies the saved token into MyUrls.TOKEN and hands
 * the application context to RestClient. getInstance, getContext and every method that uses
 * preferencesUtils therefore depend on onCreate having run. isValideUser acts on the server reply
 * that APIConnector.Login returns, so it returns only after that reply is in hand.
 */
package com.daltetra.android;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;

import com.daltetra.android.http.APIConnector;
import com.daltetra.android.http.RestClient;
import com.daltetra.android.model.DeviceModel;
import com.daltetra.android.model.SiteModel;
import com.daltetra.android.utils.MyPreferences;
import com.daltetra.android.utils.MyUrls;
import com.daltetra.android.utils.PreferencesUtils;

import org.json.JSONObject;

public class ApplicationEx extends Application {
	
	private boolean mExternalStorageAvailable = false;
    private boolean mExternalStorageWriteable = false;
	/**
	 * Set in onCreate and null before it, so getInstance and getContext must not be called until
	 * the Application has been created.
	 */
	private static ApplicationEx instance;
    private PreferencesUtils preferencesUtils;
    /**
     * Kept only in memory through the accessors below; nothing here saves it to preferences.
     */
    private SiteModel siteModel;
    /**
     * Public so other code can set it; this class only resets it to false in onTerminate.
     */
    public boolean isAppInFront = false ;
   
    /**

     * @return The only Application instance.

     */

    public static ApplicationEx getInstance() {

        return instance;

    }

    

    public static Context getContext() {

        return instance.getApplicationContext();

    }
    
	@Override
    public void onCreate() {
		// Assigned first so the static accessors return this object for the rest of startup.
		instance = this;
        super.onCreate();   
        preferencesUtils = new PreferencesUtils(this);
        // Loads the stored token into MyUrls.TOKEN at startup; setTokenInMyUrls below repeats this
        // after a new login saves a token.
        preferencesUtils.setTokenInMyUrls();
        // RestClient reads this static context, and it is set here once per process.
        RestClient.context = getApplicationContext();
         
    }
	@Override
    public void onLowMemory()
	{
		super.onLowMemory();
	}
    
	@Override
	public void onTerminate()
	{
		super.onTerminate();
		isAppInFront = false ;
	}
	
	/**
	 * Checks only that a non-empty token is saved, with no server call. As a side effect it
	 * reapplies the saved mobile language when LanguageMap has an entry for it. A language with no
	 * entry gives a null code, leaves the locale as it is, and still returns true.
	 */
	public boolean isTokenOk()
	{
		boolean result =false;
        String Token = preferencesUtils.readTokenFromSharedPreferences();
		
        
    	if(Token != null && Token.length() > 0)
    	{
    		/** update the locale in the mobile **/
    		String language = preferencesUtils.getActiveMobileLanguageFromSharedPreferences();
    		String languageCode = MyPreferences.LanguageMap.get(language); 
    		if(languageCode != null)
    		{
    			preferencesUtils.changeLocalMobileLanguage(languageCode);    		
    		}    	
    		
    		result = true ;
    	}
    	
		return result ;
		
	}
	
	/**
	 * Sends the saved token to the server login. On a success reply it pulls the mobile language,
	 * the species language and the permission and club data into preferences, then returns true. A
	 * refused or unreadable reply clears the token so later checks see no login. With no token it
	 * returns false and makes no call.
	 */
	public boolean isValideUser()
	{
		boolean result =false;
		String Token = preferencesUtils.readTokenFromSharedPreferences();
		if(Token != null && Token.length() > 0)
		{
			String response = APIConnector.Login(Token);
			if(parseResponseFromLogIn(response))
			{
				/** get some informations **/
				preferencesUtils.getActiveMobileLanguageFromServer();
				preferencesUtils.getActiveSpeciesLanguageFromServer();
				preferencesUtils.getUserPermissionAndClubIdFromServer();
				result = true;					
			}
			else
			{
				/** Clear the token in the SharedPreferences **/
				preferencesUtils.clearTokenInSharedPreferences();
			}				 
		}
		return result ;		
	}
    /**
     * True only for Type 2 with Data true. Type 2 with Data false, any other Type, a missing Type
     * (optInt gives 0) or a reply that fails to parse all give false; a null reply throws inside
     * the try and also gives false.
     */
    private boolean parseResponseFromLogIn(String aResponse) {
		try
		{
	        JSONObject jObject = new JSONObject(new String(aResponse.getBytes(),"UTF-8"));
	        int type = jObject.optInt("Type");
	        if(type !=2){
	        	return false;
	        }else{
	        	if(jObject.optBoolean("Data")){
	        		return true;
	        	}else {
	        		return false;	        		
	        	}          	
	        }
		}catch(Exception e){
			e.printStackTrace();
		}		
		return false;
		
	}
    /** Register this device on the server.
     * @param Category -- the push enabled value
     * @param RegId -- the callback address for push messages
     * */
    void registerDevice(int Category, String RegId){
    	DeviceModel dm = new DeviceModel();
    	String uuid = getAndroidID();
    	String appVersion = null ;
    	try {
    	    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
    	    // Example: versionName "2.0" and versionCode 7 give "2.0 (7)". If the package lookup
    	    // fails, appVersion stays null and is sent as null.
    	    appVersion = String.format("%s (%d)", pInfo.versionName, pInfo.versionCode);
    	} catch (PackageManager.NameNotFoundException e) {

    	}
    	// Device type 2 is also sent by unregisterDevice.
    	dm.setDeviceType(2);
    	dm.setPushEnabled(Category);
    	dm.setuID(uuid);
    	dm.setCallbackAddress(RegId);
    	dm.setAppVersion(appVersion);
    	APIConnector.registerDevice(dm);
    }
 /**
  * Same as unregisterDevice(false), the non-forced variant passed on to APIConnector.
  */
 public void unregisterDevice(){
 	unregisterDevice(false);
 }
 
 /**
  * Builds the same DeviceModel as registerDevice, but with push set to 0, the saved login token in
  * the callback address field and only versionName as the version. It then hands the model and
  * isForce to APIConnector.
  */
 public void unregisterDevice(boolean isForce){
  	String uuid = getAndroidID();
  	DeviceModel dm = new DeviceModel();
  	PreferencesUtils preferencesUtils = new PreferencesUtils(getApplicationContext());
    String aToken = preferencesUtils.readTokenFromSharedPreferences();
    String appVersion = null ;
	try {
	    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	    appVersion = pInfo.versionName;
	} catch (PackageManager.NameNotFoundException e) {
	}
 	
	dm.setDeviceType(2);
	dm.setPushEnabled(0);
	dm.setuID(uuid);
	dm.setCallbackAddress(aToken);
	dm.setAppVersion(appVersion);
 	APIConnector.unregisterDevice(dm,isForce);
 }
 public void setTokenInMyUrls() {
     MyUrls.TOKEN = preferencesUtils.readTokenFromSharedPreferences();  	
 }
 public SiteModel getSiteModel() {
	return siteModel;
}
public void setSiteModel(SiteModel siteModel) {
	this.siteModel = siteModel;
}
 /**
  * True if any network reported as WIFI or MOBILE is connected. Networks of any other type name
  * are ignored, so a link of another type alone gives false.
  */
 public boolean haveNetworkConnection() {
     boolean haveConnectedWifi = false;
     boolean haveConnectedMobile = false;

     ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
     NetworkInfo[] netInfo = cm.getAllNetworkInfo();
     for (NetworkInfo ni : netInfo) {
         if (ni.getTypeName().equalsIgnoreCase("WIFI"))
             if (ni.isConnected())
                 haveConnectedWifi = true;
         if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
             if (ni.isConnected())
                 haveConnectedMobile = true;
     }
     return haveConnectedWifi || haveConnectedMobile;
 }
 
 /**
  * Maps the storage state to two flags. Mounted gives readable and writable, mounted read-only
  * gives readable only, and any other state gives neither.
  */
 private void updateExternalStorageState() {
     String state = Environment.getExternalStorageState();
     if (Environment.MEDIA_MOUNTED.equals(state)) {
         mExternalStorageAvailable = mExternalStorageWriteable = true;
     } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
         mExternalStorageAvailable = true;
         mExternalStorageWriteable = false;
     } else {
         mExternalStorageAvailable = mExternalStorageWriteable = false;
     }
 }
 /**
  * Refreshes the flags on each call, so the answer follows media being mounted or removed.
  */
 public boolean isExternalStorageReadAndWritable() {
	 	updateExternalStorageState();
	 	return mExternalStorageAvailable && mExternalStorageWriteable;
 }
 private String getAndroidID(){
	 // The ANDROID_ID from secure settings is sent as uID by both registerDevice and
	 // unregisterDevice.
	 return Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
 }
 public String getAppVersion(){
 	// Returns an empty string rather than null when the package lookup fails, unlike the null
 	// version the device calls send.
 	String appVersion = "" ;
	try {
	    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	    appVersion = pInfo.versionName;
	} catch (PackageManager.NameNotFoundException e) {
	}
	return appVersion ;
 }
	
 
}
