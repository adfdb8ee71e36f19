// Stand-in for Firebase's RemoteMessage (the real one arrives from Google's servers, which are out of
// reach): a push message's data payload. The public constructor lets a sender (a test) make one.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
