/*
 * Shared keys for the "_" preferences file and the action names of the local broadcasts sent by
 * the registration and unregistration services.
 */
package com.daltetra.android.push;

public class FCMPreferences {


    public static final String GCM_DEFAULT_SENDER_ID="YOUR_GCM_SENDER_ID";

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";

    public static final String UNREGISTRATION_COMPLETE = "unregistrationComplete";


    public static final String GCM_CALLBACK_ADDRESS="gcmcallbackadress";

    public static final String GCM_ERROR="gcmerror";


}
