/*
 * Turns app actions into server calls: each public static method takes an endpoint from MyUrls,
 * builds a list of header name/value pairs and a body, and passes them to RestClient.restPost or
 * restGet, returning the raw reply string. Bodies are JSON from Gson, from JSONObject or from
 * joined strings, or form-encoded key=value text. Most header lists carry Accept, Content-Type and
 * a Cred value from MyUrls.getB64Auth, which is read again on every call. The comment and
 * app-version methods pass the reply through parseResponseFromServer to reduce it to a boolean.
 * The class keeps no mutable state between calls.
 */
package com.daltetra.android.http;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.daltetra.android.enumeration.EnumUtils;
import com.daltetra.android.model.DateTimeModel;
import com.daltetra.android.model.DeviceModel;
import com.daltetra.android.model.PollModel;
import com.daltetra.android.model.SightingMessageModel;
import com.daltetra.android.utils.MyUrls;
import com.daltetra.android.utils.MyUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class APIConnector {

    @SuppressWarnings("unused")
    private static final String TAG = "RestClient";
    private static final boolean RESPONSE_TRUE = true;
    private static final boolean RESPONSE_FALSE = false;

    // SIGHTINGS
    /* Add new sight:
     * SightingMessageModel:
     */
    public static String addNewSight(SightingMessageModel sighting) {
        // serializeNulls makes Gson write null fields as explicit nulls instead of leaving them
        // out, so the server receives every key of the sighting.
        Gson gson = new GsonBuilder().serializeNulls().create();
        String data = gson.toJson(sighting);
        String serverUrl = MyUrls.MobileSighting_Add;

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new BasicNameValuePair("Accept", "application/json; charset=utf-8"));
        nameValuePairs.add(new BasicNameValuePair("Content-Type", "application/json; charset=utf-8"));
        // Cred takes whatever MyUrls.getB64Auth returns when this call runs.
        nameValuePairs.add(new BasicNameValuePair("Cred", MyUrls.getB64Auth()));
        //no parameter
        return RestClient.restPost(serverUrl, null, nameValuePairs, data);
    }

    /* Poll for sightings:
     * PollModel:
     */
    public static String pollForSightings(PollModel parameter) {
        // The PollModel is serialised with its nulls kept and posted as the body; the reply string
        // is returned unparsed for the caller to decode.
        Gson gson = new GsonBuilder().serializeNulls().create();
        String json = gson.toJson(parameter);
        String serverUrl = MyUrls.MobileSighting_PollForSightings;

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new BasicNameValuePair("Accept", "application/json; charset=utf-8"));
        nameValuePairs.add(new BasicNameValuePair("Content-Type", "application/json; charset=utf-8"));
        nameValuePairs.add(new BasicNameValuePair("Cred", MyUrls.getB64Auth()));
        //no parameter
        return RestClient.restPost(serverUrl, null, nameValuePairs, json);
    }

    /* Get user sightings:
     * PollModel:
     */
    public static String GetUserSightings(PollModel parameter) {
        Gson gson = new GsonBuilder().serializeNulls().create();
        String json = gson.toJson(parameter);
        // Same PollModel body and headers as pollForSightings; only the endpoint differs.
        String serverUrl = MyUrls.MobileSighting_GetUserSightings;

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new BasicNameValuePair("Accept", "application/json; charset=utf-8"));
        nameValuePairs.add(new BasicNameValuePair("Content-Type", "application/json; charset=utf-8"));
        nameValuePairs.add(new BasicNameValuePair("Cred", MyUrls.getB64Auth()));
        //no parameter
        return RestClient.restPost(serverUrl, null, nameValuePairs, json);
    }

    //USER
    /* RegisterDevice:
     * DeviceModel:
    */
    public static String registerDevice(DeviceModel device) {
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();

        // These setters change the caller's DeviceModel before it is serialised, overwriting any
        // osVersion and model it held, and the object keeps the new values after the call returns.
        device.setOsVersion(Build.VERSION.RELEASE);
        device.setModel(MyUtils.getDeviceName());
        Gson gson = new GsonBuilder().serializeNulls().create();
        String data = gson.toJson(device);

        String serverUrl = MyUrls.MobileUser_RegisterDevice;

        // Unlike the sighting calls, no Accept header is sent here.
        nameValuePairs.add(new BasicNameValuePair("Content-Type", "application/json; charset=utf-8"));
        nameValuePairs.add(new BasicNameValuePair("Cred", MyUrls.getB64Auth()));
        //no parameter
        return RestClient.restPost(serverUrl, null, nameValuePairs, data);
    }

    /* UnRegisterDevice:
     * DeviceModel:
    */
    public static String unregisterDevice(DeviceModel device, boolean logOut) {
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();

        device.setOsVersion(Build.VERSION.RELEASE);
        device.setModel(MyUtils.getDeviceName());

        Gson gson = new GsonBuilder().serializeNulls().create();
        // The device JSON is wrapped by hand with the flag beside it; for logOut true the body is
        // {"device":{...},"logout":true}, the boolean printing as the bare literal true or false.
        String data = "{\"device\":" + gson.toJson(device) + ",\"logout\":" + logOut + "}";

        String serverUrl = MyUrls.MobileUser_UnregisterDevice;

        nameValuePairs.add(new BasicNameValuePair("Content-Type", "application/json; charset=utf-8"));
        nameValuePairs.add(new BasicNameValuePair("Cred", MyUrls.getB64Auth()));
        //no parameter
        return RestClient.restPost(serverUrl, null, nameValuePairs, data);
    }

    /* Login:
     * username, password
    */
    public static String Login(String username, String password, Context context) {
        String serverUrl = MyUrls.MobileUser_Login;

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new BasicNameValuePair("Accept", "application/json; charset=utf-8"));
        // Cred is built from the given username, password and context instead of the parameterless
        // getB64Auth that the other calls use.
        nameValuePairs.add(new BasicNameValuePair("Cred", MyUrls.getB64Auth(username, password, context)));

        //no parameter
        return RestClient.restGet(serverUrl, null, nameValuePairs);
    }

    /**
     * Takes an already encoded credential and sends it unchanged as Cred, to the same login
     * endpoint as the overload above.
     */
    public static String Login(String authorization) {
        String serverUrl = MyUrls.MobileUser_Login;

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new BasicNameValuePair("Accept", "application/json; charset=utf-8"));
        nameValuePairs.add(new BasicNameValuePair("Cred", authorization));

        //no parameter
        return RestClient.restGet(serverUrl, null, nameValuePairs);
    }

    /* ChangeMobileLanguage:
     * @language: language code
    */
    public static String ChangeMobileLanguage(String languageCode) {
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
        //{"language":"hu"}
        String data = "{\"language\":\"" + languageCode + "\"}";

        String serverUrl = MyUrls.MobileUser_ChangeMobileLanguage;

        nameValuePairs.add(new BasicNameValuePair("Accept", "application/json; charset=utf-8"));
        nameValuePairs.add(new BasicNameValuePair("Content-Type", "application/json; charset=utf-8"));
        nameValuePairs.add(new BasicNameValuePair("Cred", MyUrls.getB64Auth()));
        //no parameter
        return RestClient.restPost(serverUrl, null, nameValuePairs, data);
    }

    /* AddSightLike:
     * @sightId: id of sight
    */
    public static String AddSightingLike(int sightId) {
        // For sightId 42 the body is {"sightingId":42}; the headers come from getJSONAuthHeader,
        // which gives the same three pairs the methods above add by hand.
        String data = "{\"sightingId\":" + sightId + "}";

        String serverUrl = MyUrls.MobileSighting_AddSightingLike;

        return RestClient.restPost(serverUrl, null, getJSONAuthHeader(), data);
    }

    /* ChangeSpeciesLanguage:
     * @language: language code
    */
    public static String ChangeSpeciesLanguage(String languageCode) {
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
        //{"language":"hu"}
        String data = "{\"language\":\"" + languageCode + "\"}";

        String serverUrl = MyUrls.MobileUser_ChangeSpeciesLanguage;

        nameValuePairs.add(new BasicNameValuePair("Accept", "application/json; charset=utf-8"));
        nameValuePairs.add(new BasicNameValuePair("Content-Type", "application/json; charset=utf-8"));
        nameValuePairs.add(new BasicNameValuePair("Cred", MyUrls.getB64Auth()));
        //no parameter
        return RestClient.restPost(serverUrl, null, nameValuePairs, data);
    }

    /* GetProfiles:
    */
    public static String GetProfiles() {
        String serverUrl = MyUrls.MobileUser_GetProfiles;

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new BasicNameValuePair("Accept", "application/json; charset=utf-8"));
        nameValuePairs.add(new BasicNameValuePair("Cred", MyUrls.getB64Auth()));

        //no parameter

        return RestClient.restGet(serverUrl, null, nameValuePairs);
    }

    /* setActiveProfile:
     * id: profileId
    */
    public static String SetActiveProfile(String id) {
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
        // The id string is placed without quotes, so it must already be a JSON value: "12" gives
        // {"Id":12}.
        String data = "{\"Id\":" + id + "}";

        String serverUrl = MyUrls.MobileUser_SetActiveProfile;

        nameValuePairs.add(new BasicNameValuePair("Content-Type", "application/json; charset=utf-8"));
        nameValuePairs.add(new BasicNameValuePair("Cred", MyUrls.getB64Auth()));
        //no parameter
        return RestClient.restPost(serverUrl, null, nameValuePairs, data);
    }

    /* GetActiveMobileLanguage:
    */
    public static String GetActiveMobileLanguage() {
        // A GET with only Accept and Cred headers and no body.
        String serverUrl = MyUrls.MobileUser_GetActiveMobileLanguage;

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new BasicNameValuePair("Accept", "application/json; charset=utf-8"));
        nameValuePairs.add(new BasicNameValuePair("Cred", MyUrls.getB64Auth()));
        //no parameter
        return RestClient.restGet(serverUrl, null, nameValuePairs);
    }

    /* CheckConnection:
    */
    public static String CheckConnection() {
        // Calls the same endpoint with the same headers as GetActiveMobileLanguage, so the two
        // requests are identical on the wire.
        String serverUrl = MyUrls.MobileUser_GetActiveMobileLanguage;

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new BasicNameValuePair("Accept", "application/json; charset=utf-8"));
        nameValuePairs.add(new BasicNameValuePair("Cred", MyUrls.getB64Auth()));
        //no parameter
        return RestClient.restGet(serverUrl, null, nameValuePairs);
    }

    /* GetActiveSpeciesLanguage:
    */
    public static String GetActiveSpeciesLanguage() {
        String serverUrl = MyUrls.MobileUser_GetActiveSpeciesLanguage;

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new BasicNameValuePair("Accept", "application/json; charset=utf-8"));
        nameValuePairs.add(new BasicNameValuePair("Cred", MyUrls.getB64Auth()));
        //no parameter
        return RestClient.restGet(serverUrl, null, nameValuePairs);
    }

    public static String GetClubsByCountry(int countryId) {
        // Sent as a form-encoded body: countryId 7 gives "Id=7". This request adds no Cred header.
        String data = "Id=" + countryId;

        String serverUrl = MyUrls.MobileData_GetClubsByCountry;

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("Accept", "application/json; charset=utf-8"));
        nameValuePairs.add(new BasicNameValuePair("Content-Type", "application/x-www-form-urlencoded; charset=utf-8"));
        //no parameter
        return RestClient.restPost(serverUrl, null, nameValuePairs, data);
    }

    public static String GetBirdList() {
        String serverUrl = MyUrls.MobileData_GetBirdList;

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new BasicNameValuePair("Accept", "application/json; charset=utf-8"));
        nameValuePairs.add(new BasicNameValuePair("Cred", MyUrls.getB64Auth()));
        //no parameter
        return RestClient.restGet(serverUrl, null, nameValuePairs);
    }

    public static String GetCountries() {
        // An authenticated GET, unlike GetLocalizedCountries below, which posts a form body
        // without Cred.
        String serverUrl = MyUrls.MobileData_GetCountries;

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new BasicNameValuePair("Accept", "application/json; charset=utf-8"));
        nameValuePairs.add(new BasicNameValuePair("Cred", MyUrls.getB64Auth()));
        //no parameter
        return RestClient.restGet(serverUrl, null, nameValuePairs);
    }

    public static String GetRegions(int countryId, int customId) {
        String data = "CountryId=" + countryId;
        // The pairs are joined with &, so countryId 3 and customId 0 give
        // "CountryId=3&CustomId=0".
        data += "&CustomId=" + customId;
        String serverUrl = MyUrls.MobileData_GetRegions;

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new BasicNameValuePair("Accept", "application/json; charset=utf-8"));
        nameValuePairs.add(new BasicNameValuePair("Content-Type", "application/x-www-form-urlencoded; charset=utf-8"));
        nameValuePairs.add(new BasicNameValuePair("Cred", MyUrls.getB64Auth()));
        //no parameter
        return RestClient.restPost(serverUrl, null, nameValuePairs, data);
    }

    public static String GetRegionGroups(int countryId) {
        String data = "CountryId=" + countryId;
        // The old flag is always sent as false; no argument controls it.
        data += "&old=false";

        String serverUrl = MyUrls.MobileData_GetRegionGroups;

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new BasicNameValuePair("Accept", "application/json; charset=utf-8"));
        nameValuePairs.add(new BasicNameValuePair("Content-Type", "application/x-www-form-urlencoded; charset=utf-8"));
        nameValuePairs.add(new BasicNameValuePair("Cred", MyUrls.getB64Auth()));
        //no parameter
        return RestClient.restPost(serverUrl, null, nameValuePairs, data);
    }

    public static String GetRegionSites(int regionId, boolean isCustom) {
        String data = "RegionId=" + regionId;
        // The flag is spelled out as lowercase text, so regionId 15 with isCustom true gives
        // "RegionId=15&Custom=true".
        data += "&Custom=" + (isCustom ? "true" : "false");
        String serverUrl = MyUrls.MobileData_GetRegionSites;

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new BasicNameValuePair("Accept", "application/json; charset=utf-8"));
        nameValuePairs.add(new BasicNameValuePair("Content-Type", "application/x-www-form-urlencoded; charset=utf-8"));
        nameValuePairs.add(new BasicNameValuePair("Cred", MyUrls.getB64Auth()));
        //no parameter
        return RestClient.restPost(serverUrl, null, nameValuePairs, data);
    }

    public static String GetMessages(DateTimeModel lastSuccessfulScan) {
        // A plain Gson is used here, so null fields of the model are left out of the JSON, unlike
        // the serializeNulls builders above.
        Gson gson = new Gson();
        String json = gson.toJson(lastSuccessfulScan);
        String serverUrl = MyUrls.MobileData_GetMessages;

        return RestClient.restPost(serverUrl, null, getJSONAuthHeader(), json);
    }

    public static String GetLocalizedCountries(String languageCode) {

        // The code is appended without URL encoding, so it must only contain characters that are
        // valid in form data; no Accept or Cred header is sent.
        String data = "LanguageCode=" + languageCode;
        String serverUrl = MyUrls.MobileData_GetLocalizedCountries;

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new BasicNameValuePair("Content-Type", "application/x-www-form-urlencoded; charset=utf-8"));
        //no parameter
        return RestClient.restPost(serverUrl, null, nameValuePairs, data);
    }

    public static String GetAvailableSpecimenLanguages() {

        String serverUrl = MyUrls.MobileData_GetAvailableSpecimenLanguages;

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();

        // Only Accept is sent; this request carries no Cred.
        nameValuePairs.add(new BasicNameValuePair("Accept", "application/json; charset=utf-8"));

        return RestClient.restGet(serverUrl, null, nameValuePairs);
    }

    public static String ReadMessage(int id) {

        String serverUrl = MyUrls.MobileData_ReadMessage;
        // ReadMessage and DeleteMessage send the same {"id":n} body and differ only in endpoint.
        String json = "{\"id\":" + id + "}";

        return RestClient.restPost(serverUrl, null, getJSONAuthHeader(), json);
    }

    public static String DeleteMessage(int id) {

        String serverUrl = MyUrls.MobileData_DeleteMessage;
        String json = "{\"id\":" + id + "}";

        return RestClient.restPost(serverUrl, null, getJSONAuthHeader(), json);
    }

    public static String GetSightingImages(int id) {
        String serverUrl = MyUrls.MobileSighting_GetSightingImages;
        // The key is SightingId with a capital S, unlike the sightingId key used by the like,
        // comment and favourite calls; the server receives it exactly as written.
        String json = "{\"SightingId\":" + id + "}";
        return RestClient.restPost(serverUrl, null, getJSONAuthHeader(), json);
    }

    public static String GetSightingSound(int id) {
        String serverUrl = MyUrls.MobileSighting_GetSightingSound;
        String json = "{\"SightingId\":" + id + "}";
        return RestClient.restPost(serverUrl, null, getJSONAuthHeader(), json);
    }

    /**
     * Returns a new list on each call, so a caller may add to it without affecting other requests.
     * It reads getB64Auth each time, so Cred reflects the credentials as they are when the request
     * is built.
     */
    private static ArrayList<NameValuePair> getJSONAuthHeader() {
        ArrayList<NameValuePair> authHeader = new ArrayList<>();
        authHeader.add(new BasicNameValuePair("Accept", "application/json; charset=utf-8"));
        authHeader.add(new BasicNameValuePair("Content-Type", "application/json; charset=utf-8"));
        authHeader.add(new BasicNameValuePair("Cred", MyUrls.getB64Auth()));
        return authHeader;
    }

    public static String birdListUpdateRequired(DateTimeModel parameter) {
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();

        Gson gson = new Gson();
        String json = gson.toJson(parameter);
        String serverUrl = MyUrls.MobileUser_ReportablesUpdateRequired;

        // Passes an empty list as the second argument where the other calls pass null; the plain
        // Gson leaves null fields of the DateTimeModel out.
        return RestClient.restPost(serverUrl, nameValuePairs, getJSONAuthHeader(), json);
    }

    public static String setPushNotification(EnumUtils.PushNotificationType type, boolean isEnable) {
        String serverUrl = MyUrls.MobileUser_SetPushNotification;
        // The enum's ordinal is sent as the number, so reordering the constants of
        // PushNotificationType changes what the server receives. For example, the second constant
        // with isEnable true gives {"pushType":1, "setting":true}.
        String json = "{\"pushType\":" +type.ordinal()+ ", \"setting\":" + isEnable + "}";

        return RestClient.restPost(serverUrl, null, getJSONAuthHeader(), json);
    }

    public static String getVolatileData(int sightingId) {
        ArrayList<NameValuePair> params = getJSONAuthHeader();
        String serverUrl = MyUrls.MobileSighting_GetVolatileData;

        // Returns RestClient's reply, or null only if building the JSON throws.
        JSONObject json = null;
        try {
            json = new JSONObject()
                    .put("sightingId", sightingId)
            ;
            return RestClient.restPost(serverUrl, null, params, json.toString());
        } catch (JSONException e) {
            Log.d("VolatileData", null, e);
        }

        return null;
    }

    public static boolean addSightingComment(int sightingId, String comment) {
        ArrayList<NameValuePair> params = getJSONAuthHeader();
        String serverUrl = MyUrls.MobileSighting_AddSightingComment;

        JSONObject json;
        try {
            json = new JSONObject()
                    .put("sightingId", sightingId)
                    .put("text", comment)
            ;
            // True only when the reply parses as Type 2 with a true Data value; a failed request
            // or an error reply both give false.
            return parseResponseFromServer(RestClient.restPost(serverUrl, null, params, json.toString()));
        } catch (JSONException e) {
            Log.e("addSightingComment", null, e);
        }

        return false;
    }

    public static boolean editSightingComment(int commentId, String comment) {
        ArrayList<NameValuePair> params = getJSONAuthHeader();
        String serverUrl = MyUrls.MobileSighting_EditSightingComment;

        JSONObject json;
        try {
            json = new JSONObject()
                    .put("commentId", commentId)
                    .put("text", comment)
            ;
            // Same result rule as addSightingComment, but keyed by the comment's own id instead of
            // the sighting's.
            return parseResponseFromServer(RestClient.restPost(serverUrl, null, params, json.toString()));
        } catch (JSONException e) {
            Log.e("editSightingComment", null, e);
        }

        return false;
    }

    public static boolean deleteSightingComment(int commentId) {
        ArrayList<NameValuePair> params = getJSONAuthHeader();
        String serverUrl = MyUrls.MobileSighting_DeleteSightingComment;

        JSONObject json;
        try {
            json = new JSONObject()
                    .put("commentId", commentId)
            ;
            // Only the comment id is sent; the result follows the same rule as the add and edit
            // calls.
            return parseResponseFromServer(RestClient.restPost(serverUrl, null, params, json.toString()));
        } catch (JSONException e) {
            Log.e("deleteSightingComment", null, e);
        }

        return false;
    }

    public static String GetUserPermissionAndClubId() {
        String serverUrl = MyUrls.MobileUser_GetUserPermissionAndClubId;

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new BasicNameValuePair("Accept", "application/json; charset=utf-8"));
        nameValuePairs.add(new BasicNameValuePair("Cred", MyUrls.getB64Auth()));

        //no parameter

        return RestClient.restGet(serverUrl, null, nameValuePairs);
    }

    /*
 *-- Beállítja a megadott bejegyzést a Kedvencek közé vagy eltávolítja --*/
    public static String SetSightingFavorite(int sightingId, boolean isFavorite) {
        // Returns null if the JSON cannot be built, otherwise the raw reply; the body holds
        // sightingId and isFavorite, for example sightingId 5 with isFavorite true.
        String json = null, serverUrl = MyUrls.MobileSighting_SetSightingFavorite;
        try {
            json = new JSONObject().put("sightingId", sightingId).put("isFavorite", isFavorite).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return RestClient.restPost(serverUrl, null, getJSONAuthHeader(), json);
    }

    /*
 *-- Visszaadja azokat a bejegyzéseket amiket a felhasználó kedvencnek jelölt  --*/
    public static String GetSightingFavorites() {
        // A GET with no body; unlike SetSightingFavorite, it builds its header list by hand and
        // leaves out Content-Type.
        String serverUrl = MyUrls.MobileSighting_GetSightingFavorites;

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new BasicNameValuePair("Accept", "application/json; charset=utf-8"));
        nameValuePairs.add(new BasicNameValuePair("Cred", MyUrls.getB64Auth()));

        //no parameter

        return RestClient.restGet(serverUrl, null, nameValuePairs);
    }

    public static boolean GetLatestAppVersion(String lastAppVersion) {
        // deviceType is always sent as 2, alongside the version string the caller gives.
        String json = null, serverUrl = MyUrls.MobileUser_GetCurrentAppVersion;
        try {
            json = new JSONObject().put("deviceType", 2).put("currentAppVersion", lastAppVersion).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            // A failure to build the JSON gives true here, whereas a failed or non-Type-2 reply
            // from the server gives false through parseResponseFromServer.
            return true;
        }
        return parseResponseFromServer(RestClient.restPost(serverUrl, null, getJSONAuthHeader(), json));
    }

    /**
     * Reduces a server reply to a boolean from its Type and Data fields, using the same Type
     * numbers as ResponseParser. Type 2 reads Data as a boolean, while Type 0 and any other type
     * give false. Any exception is caught and also gives false, including the NullPointerException
     * from a null response.
     */
    private static boolean parseResponseFromServer(String response) {
        boolean isOk = false;
        JSONObject data = null;

        try {
            // For {"Type":2,"Data":true} the result is true; for {"Type":0,"Data":"some error"} it
            // is false.
            data = new JSONObject(new String(response.getBytes(), "UTF-8"));
            int type = data.optInt("Type");

            if (type == 0) {
                // the error message in "Data" is not used
                String mess = data.optString("Data");
            } else if (type == 2) {
                // optBoolean also accepts the strings "true" and "false" in any case, and gives
                // false when Data is absent or of another kind.
                isOk = data.optBoolean("Data");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isOk;
    }

}
