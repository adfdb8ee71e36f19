/*
 * Reads and writes the app's settings in one private SharedPreferences file: auth token and email,
 * mobile and species language, user permission and club id, push registration id, notification
 * switches and per-view text size. The language syncs first copy the stored token into
 * MyUrls.TOKEN, fetch the server value through APIConnector, parse it with ResponseParser and
 * compare it with the stored value. A new token or mobile language clears the local database, and
 * a new species language empties BirdTable. Applying a mobile language changes the process default
 * Locale and the resources' configuration.
 */
package com.daltetra.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.daltetra.android.database.BirdTableManager;
import com.daltetra.android.database.DBManager;
import com.daltetra.android.http.APIConnector;
import com.daltetra.android.http.ResponseParser;
import com.daltetra.android.model.UserModel;

import java.util.Locale;

public class PreferencesUtils {

    private Context context;
    /**
     * Opened once in the constructor; every instance opens the same file name, so separate
     * instances see the same values.
     */
    SharedPreferences sharedPreferences;

    public PreferencesUtils(Context context){
        this.context = context;
        sharedPreferences = context.getSharedPreferences("bird_alarm",Context.MODE_PRIVATE);
    }

    public void changeLocalMobileLanguage(String language) {
        // A null language is ignored. Only resources read after the update use the new locale;
        // text already shown is not reloaded.
        if (language != null) {
            Resources res = context.getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();

            Locale locale = new Locale(language);
            Locale.setDefault(locale);
            conf.locale = locale;
            res.updateConfiguration(conf, dm);
        }
    }

    /**
     * Deletes all rows of BirdTable
     */
    public void changeLocalSpeciesLanguage(String language){
        // Opens its own manager and closes it right after the delete, so no database handle stays
        // open.
        BirdTableManager birdTableManager = new BirdTableManager(context);
        birdTableManager.deleteAllRows();
        birdTableManager.close();
    }

    //read active mobile language in the preference file
    public String getActiveMobileLanguageFromSharedPreferences(){
        // Falls back to "English" when the key is absent, so the "" branch in
        // getActiveMobileLanguageFromServer is reached only if "" was stored explicitly.
        return sharedPreferences.getString("language","English");
    }

    //read active species language in the preference file
    public String getActiveSpeciesLanguageFromSharedPreferences(){
        return sharedPreferences.getString("language_species","English");
    }

    public void cleanDatabase(){
        DBManager dbManager = new DBManager(context);
        dbManager.clearDatabase();
        dbManager.close();

    }

    public String readTokenFromSharedPreferences(){
        // "" means no token is stored; isTokenOk treats that as not logged in.
        return sharedPreferences.getString("token","");
    }

    //encode email and password to authentication token
    //if the new token is not equal the saved token, delete the DB and save new token and email
    //return the token
    public String saveTokenToSharedPreferences(String email,String password,Context context){
        String token = MyUrls.getB64Auth(email,password,context);

        //if the new token is not equal the saved token, delete the DB and save new token and email
        if(!token.equals(readTokenFromSharedPreferences())){
           cleanDatabase();
           sharedPreferences.edit().putString("token", token).apply();
           sharedPreferences.edit().putString("email", email).apply();
        }
        return token;
    }

    public void clearTokenInSharedPreferences(){
        // Clears only the token; email, permission, club id and languages stay stored.
        sharedPreferences.edit().putString("token", "").apply();
    }

    public void setTokenInMyUrls(){
        // MyUrls.TOKEN is static and shared, so this must run before API calls that need the
        // token, as both language syncs do.
        MyUrls.TOKEN = readTokenFromSharedPreferences();
    }

    //if there is no token, return false
    //else, apply the saved mobile language and return true
    public boolean isTokenOk(){
        String saved_Token = readTokenFromSharedPreferences();
        if (saved_Token==null || saved_Token.length()<=0) return false;
        // Besides the check, each successful call applies the stored mobile language to the app's
        // locale.
        changeLocalMobileLanguage(getActiveMobileLanguageFromSharedPreferences());
        return true;
    }

    public void getActiveSpeciesLanguageFromServer(){
        setTokenInMyUrls();
        String body = APIConnector.GetActiveSpeciesLanguage();
        String activeLanguage = ResponseParser.getActiveLanguage(body,context);
        String speciesLanguageFromServer = getActiveSpeciesLanguageFromSharedPreferences();
        // Both branches do the same thing: empty BirdTable and store the server language. The
        // comparison ignores case, so a stored "English" and a server "english" cause no change.
        if(speciesLanguageFromServer.equals("")){
            changeLocalSpeciesLanguage(activeLanguage);
            sharedPreferences.edit().putString("language_species", activeLanguage).apply();
        }else if(!speciesLanguageFromServer.equalsIgnoreCase(activeLanguage)){
            changeLocalSpeciesLanguage(activeLanguage);
            sharedPreferences.edit().putString("language_species", activeLanguage).apply();
        }
    }

    /**
     * A differing mobile language clears the whole database, not just BirdTable. The locale uses
     * the server's name, mapped through LanguageMap; without a map entry the server value goes to
     * Locale as is.
     */
    public void getActiveMobileLanguageFromServer(){
        setTokenInMyUrls();
        String responseBody = APIConnector.GetActiveMobileLanguage();
        String activeLanguage = ResponseParser.getActiveLanguage(responseBody,context);
        String languageFromPreference = getActiveMobileLanguageFromSharedPreferences();
        // With "" stored, the server value is applied directly, without the LanguageMap lookup and
        // without clearing the database.
        if(languageFromPreference.equals("")){
            changeLocalMobileLanguage(activeLanguage);
            sharedPreferences.edit().putString("language", activeLanguage).apply();
        }else{
            // Case-insensitive compare; on a difference the whole database is cleared and the new
            // name stored, and the locale below is applied on every call, changed or not.
            if(!languageFromPreference.equalsIgnoreCase(activeLanguage)){
                cleanDatabase();
                sharedPreferences.edit().putString("language", activeLanguage).apply();
            }
            String strRet = MyPreferences.LanguageMap.get(activeLanguage);
            if(strRet != null){
                changeLocalMobileLanguage(strRet);
            }else{
                changeLocalMobileLanguage(activeLanguage);
            }
        }
    }

    public void getUserPermissionAndClubIdFromServer(){
        String body = APIConnector.GetUserPermissionAndClubId();
        UserModel userModel = ResponseParser.parseUserInfoFromServer(body,context);
        // Values are stored as strings, so a permission of 2 is saved as "2".
        sharedPreferences.edit().putString("userPermission", userModel.getPermission() + "").apply();
        sharedPreferences.edit().putString("userClubId", userModel.getClubId() + "").apply();
    }

    public String getUserPermissionFromSharedPreferences(){
        // "-1" means the value has never been fetched from the server.
        return sharedPreferences.getString("userPermission","-1");
    }

    public String getUserClubIdFromSharedPreferences(){
        return sharedPreferences.getString("userClubId","-1");
    }

    public String getEmailFromSharedPreferences(){
        return sharedPreferences.getString("email","");
    }

    public void saveLanguageToSharedPreferences(String language){
        // Writes the same key the mobile language getter reads, but does not change the locale
        // itself.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("language", language);
        editor.apply();
    }

    public void saveSpeciesLanguageToSharedPreferences(String language){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("language_species", language);
        editor.apply();
    }

    public String readC2DMRegIdFromSharedPreferences() {
        // "" means no registration id is stored; the clear method writes "" rather than removing
        // the key.
        return sharedPreferences.getString("c2dm_regid","");
    }

    public void saveC2DMRegIdToSharedPreferences(String regID) {
        sharedPreferences.edit().putString("c2dm_regid", regID).apply();
    }

    public void clearC2DMRegIdInSharedPreferences() {
        sharedPreferences.edit().putString("c2dm_regid", "").apply();
    }

    /**
     * Flags are stored as strings, and their getters return "" when nothing was saved, so callers
     * must treat "" as unset.
     */
    public void saveNotificationSoundInSharedPreferences(String enabled){
        sharedPreferences.edit().putString("notification_sound", enabled).apply();
    }

    public void saveNotificationPushLikeInSharedPreferences(String enabled){
        sharedPreferences.edit().putString("pushLike", enabled).apply();
    }

    public void saveNotificationPushCommentInSharedPreferences(String enabled){
        sharedPreferences.edit().putString("pushComment", enabled).apply();
    }

    public String getNotificationSoundFromSharedPreferences(){
        return sharedPreferences.getString("notification_sound","");
    }

    public String getNotificationPushLikeFromSharedPreferences(){
        return sharedPreferences.getString("pushLike","");
    }

    public String getNotificationPushCommentFromSharedPreferences(){
        return sharedPreferences.getString("pushComment","");
    }

    // activityView: 0 = detail view, 1 = list view
    public void saveTextSizeInSharedPreferences(int activityView,int textSize){
        // Only 0 and 1 are stored; any other activityView is ignored without error.
        switch (activityView){
            case 1:
                sharedPreferences.edit().putInt("textsize_list", textSize).apply();
                break;
            case 0:
                sharedPreferences.edit().putInt("textsize_detail", textSize).apply();
                break;
        }
    }

    public int getTextSizeFromSharedPreferences(int activityView){
        // An unknown activityView or a size never saved gives 0, which fixTextSize turns into the
        // 0.8 ratio.
        int textSize = 0;
        switch (activityView){
            case 1:
                textSize = sharedPreferences.getInt("textsize_list",0);
                break;
            case 0:
                textSize = sharedPreferences.getInt("textsize_detail",0);
                break;
        }
        return textSize;
    }

}
