package com.daltetra.android;

import com.daltetra.android.http.APIConnector;
import com.daltetra.android.model.DateTimeModel;
import com.daltetra.android.model.PollModel;
import com.daltetra.android.model.SightingMessageModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The replacement sighting service's rules that the lists and the log-in rest on, through the app's calls. */
public class SightingServiceTest extends ServerTest {

    private static final long HOUR = 3600000;

    /** Ids of the polled sightings, in the order served. */
    private static List<Integer> poll(int amount, Long from, Long to, boolean earlier) throws Exception {
        PollModel poll = new PollModel(amount, from == null ? null : new DateTimeModel(from).getUTCDateTime(),
                to == null ? null : new DateTimeModel(to).getUTCDateTime(), earlier);
        List<SightingMessageModel> sightings = new Gson().fromJson(new JSONObject(APIConnector.pollForSightings(poll)).get("Data").toString(),
                new TypeToken<List<SightingMessageModel>>() { }.getType());
        List<Integer> ids = new ArrayList<>();
        for (SightingMessageModel sighting : sightings)
            ids.add(sighting.getBirdSighting().getId());
        return ids;
    }

    @Test
    public void pollServesSightingsUpdatedWithinTheDatesNewestFirst() throws Exception {
        signIn(MEMBER, MEMBER_PASSWORD);
        long now = System.currentTimeMillis();
        // seed: updated 24 h (4) and 24 h 3 min (5) ago; earlier ones 50 h (6), 72 h (7), 120 h (8) ago
        assertEquals(List.of(4, 5), poll(15, now - 30 * HOUR, now - HOUR, false));
        // Earlier: from FromDate back to ToDate (none: open), at most Amount
        assertEquals(List.of(6, 7), poll(2, now - 30 * HOUR, null, true));
    }

    @Test
    public void wrongCredIsRefused() throws Exception {
        signIn(MEMBER, "wrong");
        // Type 3: the app logs out
        assertEquals(3, new JSONObject(APIConnector.pollForSightings(new PollModel(15, null, null, false))).getInt("Type"));
        JSONObject login = new JSONObject(APIConnector.Login("nobody@club.example", MEMBER_PASSWORD, RuntimeEnvironment.getApplication()));
        assertEquals(0, login.getInt("Type"));
        assertEquals("Unknown user", login.getString("Data"));
    }
}
