/*
 * Drives the sighting editor, opened before each test from the bottom bar's report button on a
 * freshly built main screen. It covers species, descriptors and time, four position sources,
 * picture and sound attachments, drafts, submission and edits, and checks the screen, the local
 * draft table or the server. started() builds each screen started for a result from its recorded
 * intent, and giveBack() hands a finished screen's result code and intent to its starter. click()
 * and most dialog steps idle the main looper so posted work runs before the next check.
 * ownReport() and row() find a species in the server's reply or in a list.
 */
package com.daltetra.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.daltetra.android.database.SightingTableManager;
import com.daltetra.android.http.APIConnector;
import com.daltetra.android.images.CameraActivity;
import com.daltetra.android.model.MySightingModel;
import com.daltetra.android.model.PollModel;
import com.daltetra.android.model.SightingBirdModel;
import com.daltetra.android.soundrecording.SoundGalleryActivity;
import com.daltetra.android.soundrecording.SoundRecorderActivity;
import com.daltetra.android.ui.main.MainFragmentActivity;
import com.daltetra.android.ui.main.ShowMapFragment;
import com.daltetra.android.ui.main.ShowMapFragmentActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 16-20: reporting, from the bottom bar's report button to the server. */
public class ReportTest extends ServerTest {

    /**
     * Built anew for each test in openEditor, and shared by the helpers that read the editor's
     * fields.
     */
    private MainFragmentActivity main;

    @Before
    public void openEditor() {
        signIn(MEMBER, MEMBER_PASSWORD);
        // A device with a camera and memory to spare (below 100 MB free, the editor warns first).
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 1 << 30 bytes is 1 GiB, far above the 100 MB below which the editor warns.
        memory.availMem = 1L << 30;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        // FileProvider keeps the folders of the first app it served; each test's app has its own.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        // Every test starts with the editor already open.
        click(main, R.id.iv_report_button);
    }

    @Test
    public void speciesFromSearchedServerListDescriptorsAndTime() {
        // With no species chosen, submitting is refused with a toast.
        click(main, R.id.iv_submit_button);
        assertEquals(main.getString(R.string.ReportBirdError), ShadowToast.getTextOfLatestToast());

        click(main, R.id.bt_edit_species);
        Activity species = started(main, SelectSpeciesActivity.class);
        ListView list = species.findViewById(R.id.lv_species);
        // The full species list holds 8 entries; typing "owl" below narrows it to 1.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 8);
        ((EditText) species.findViewById(R.id.et_searchbar_search)).setText("owl");
        waitFor(() -> list.getAdapter().getCount() == 1);
        pick(species, "Great Grey Owl");
        giveBack(main, species);
        assertEquals("Great Grey Owl", text(R.id.bt_edit_species));

        click(main, R.id.iv_submit_button);
        // With a species but no position, submitting is refused with the first position error.
        assertEquals(main.getString(R.string.ReportPosError1), ShadowToast.getTextOfLatestToast());

        // The numbers are item positions in each dialog; the texts they must give are all checked
        // together below.
        choose(R.id.bt_edit_costume, 6);
        choose(R.id.bt_edit_circumstance, 1);
        choose(R.id.bt_edit_condition, 4);
        choose(R.id.bt_edit_trustworthy, 0);
        ((EditText) main.findViewById(R.id.et_edit_quantity)).setText("3");
        ((EditText) main.findViewById(R.id.et_edit_addition_com)).setText("Calling at dusk");
        click(main, R.id.bt_edit_time);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.DatePicker)).updateDate(2024, 4, 17);
        ((TimePicker) picker.findViewById(R.id.TimePicker)).setHour(21);
        ((TimePicker) picker.findViewById(R.id.TimePicker)).setMinute(5);
        picker.findViewById(R.id.SetDateTime).performClick();

        // All seven values are joined with "|" into one check, so a failure shows every field at
        // once.
        assertEquals(main.getString(R.string.SummerPlumage) + "|" + main.getString(R.string.HeardStationary) + "|"
                        + main.getString(R.string.BirdUnderObservation) + "|" + main.getString(R.string.UnderObservationConfirmed)
                        + "|3|Calling at dusk|2024-05-17 21:05",
                text(R.id.bt_edit_costume) + "|" + text(R.id.bt_edit_circumstance) + "|" + text(R.id.bt_edit_condition) + "|"
                        + text(R.id.bt_edit_trustworthy) + "|" + text(R.id.et_edit_quantity) + "|"
                        + text(R.id.et_edit_addition_com) + "|" + text(R.id.bt_edit_time));
    }

    @Test
    public void positionByHandByCurrentLocationAndFromMap() {
        // The latitude is typed with eight decimals and shown rounded to six, so 59.32932871
        // becomes 59.329329, while 18.0686 keeps its four decimals.
        typePosition("59.32932871", "18.0686");
        assertEquals(position("59.329329", "18.0686"), text(R.id.bt_edit_location));

        LocationManager locationManager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Source 1 uses the device's location. The permission request is answered first, and only
        // then does the simulated fix arrive.
        choosePosition(1);
        allowAsked(main);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.86);
        fix.setLongitude(17.64);
        fix.setAccuracy(35);
        shadowOf(locationManager).simulateLocation(fix);
        idle();
        // The fix's accuracy of 35 is shown in metres beside the position.
        assertEquals(position("59.86", "17.64") + "|35 m", text(R.id.bt_edit_location) + "|" + text(R.id.tv_location_accuracy));

        // Source 2 opens the map screen for a result.
        choosePosition(2);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ShowMapFragmentActivity.class.getName(), pick.getComponent().getClassName());
        ActivityController<ShowMapFragmentActivity> screen = Robolectric.buildActivity(ShowMapFragmentActivity.class, pick).setup();
        ShowMapFragmentActivity map = screen.get();
        ShowMapFragment mapFragment = (ShowMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map_fragment_container);
        GoogleMap[] googleMap = new GoogleMap[1];
        ((SupportMapFragment) mapFragment.getChildFragmentManager().findFragmentByTag("nested_map")).getMapAsync(m -> googleMap[0] = m);
        idle();
        // The tapped point becomes the picked position, which the editor later shows with two
        // decimals as 59.90 and 17.70.
        googleMap[0].click(new LatLng(59.9, 17.7));
        map = screen.recreate().get(); // the device turns
        // After the rotation the screen must still hold exactly one fragment, and the point tapped
        // before it must still be returned.
        assertEquals(1, map.getSupportFragmentManager().getFragments().size());
        idle();
        // Back finishes the map screen, leaving its result for giveBack.
        map.findViewById(R.id.bt_button_back).performClick();
        giveBack(main, map);
        assertEquals(position("59.90", "17.70"), text(R.id.bt_edit_location));
    }

    @Test
    public void positionFromSiteByCountryRegionGroupAndRegion() {
        // Source 3 picks a named site through a chain of four list screens.
        choosePosition(3);
        Activity country = started(main, SelectCountryActivity.class);
        pick(country, "Sweden");
        Activity group = started(country, SelectRegionActivity.class);
        pick(group, "Svealand");
        // SelectRegionActivity is started twice: first for the region group, then for a region
        // within that group.
        Activity region = started(group, SelectRegionActivity.class);
        pick(region, "Uppland");
        Activity site = started(region, SelectRegionSiteActivity.class);
        pick(site, "Ultuna");
        // Results go back in the reverse order of the starts, each screen to the one that started
        // it, ending at the editor.
        giveBack(region, site);
        giveBack(group, region);
        giveBack(country, group);
        giveBack(main, country);
        assertEquals("Ultuna", text(R.id.bt_edit_location));
    }

    @Test
    public void pictureByCameraReplacedFromPhotoPickerThenDeleted() throws Exception {
        click(main, R.id.bt_take_picture);
        // The positive button chooses the camera, while the negative button below chooses from a
        // photo picker.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        CameraActivity camera = started(main, CameraActivity.class);
        allowAsked(camera);
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera app writes through the FileProvider uri it is given.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = camera.getContentResolver().openOutputStream(output)) {
            picture(Color.RED, out);
        }
        // The camera screen gets RESULT_OK for the capture and finishes, leaving its result for
        // the editor.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        giveBack(main, camera);
        ImageView shown = main.findViewById(R.id.gallery_id);
        // The picture written into the camera's uri is the one the editor shows.
        assertEquals(Color.RED, colourOf(shown));

        click(main, R.id.bt_change_picture);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // The file must lie in a folder the app's FileProvider serves, or contentUri cannot build
        // a uri for it.
        File chosen = new File(main.getCacheDir(), "DalteTra/chosen.jpg");
        try (OutputStream out = new FileOutputStream(chosen)) {
            picture(Color.BLUE, out);
        }
        // The picker's result carries only the content uri of the chosen picture.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contentUri(chosen)));
        idle();
        assertEquals(Color.BLUE, colourOf(shown));

        click(main, R.id.bt_delete_picture);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Deleting hides the picture and gives the button back its add label.
        assertEquals(View.GONE, shown.getVisibility());
        assertEquals(main.getString(R.string.AddPicture), text(R.id.bt_take_picture));
    }

    @Test
    public void soundRecordedPlayedAndDeletedThenPickedFromFiles() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every media player reports a length of 2000 ms and no preparation delay, so playback can
        // start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Each created player's shadow is kept so the test can read the player's state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // RECORD_AUDIO is granted in advance, so no permission request comes between the dialog
        // and the recorder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        click(main, R.id.btnAddRecording);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        SoundRecorderActivity recorder = started(main, SoundRecorderActivity.class);
        click(recorder, R.id.BtnStartRec);
        click(recorder, R.id.BtnStopRec);
        click(recorder, R.id.BtnPlayRec);
        // The first player created is the one playing the new recording.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        click(recorder, R.id.BtnStopPlayRec);
        // END is the state after release, so stopping playback must release the player and not
        // just stop it.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        click(recorder, R.id.BtnSoundRecSave);
        giveBack(main, recorder);
        assertEquals(View.VISIBLE, main.findViewById(R.id.addSoundLayout_change_delete).getVisibility());
        // The recording's file name ends in "._Rec.mp4"; the title is also the check's message, so
        // a failure shows it.
        assertTrue(text(R.id.TxtViewAddSoundTitle), text(R.id.TxtViewAddSoundTitle).endsWith("._Rec.mp4"));

        click(main, R.id.btnDeleteRecording);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(View.GONE, main.findViewById(R.id.addSoundLayout_change_delete).getVisibility());
        // Deleting the recording brings back the placeholder title.
        assertEquals(main.getString(R.string.SoundRecorderEditSightTitle), text(R.id.TxtViewAddSoundTitle));

        click(main, R.id.btnAddRecording);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        SoundGalleryActivity files = started(main, SoundGalleryActivity.class);
        Intent chooser = shadowOf(files).getNextStartedActivityForResult().intent;
        // The files app gives the song's MediaStore uri.
        ContentValues song = new ContentValues();
        song.put(MediaStore.MediaColumns.DISPLAY_NAME, "my song.mp3");
        // Inserting gives a MediaStore uri, and its content is written next so the screen reads a
        // real file.
        Uri picked = files.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
        try (OutputStream out = files.getContentResolver().openOutputStream(picked)) {
            out.write(new byte[]{1, 2, 3});
        }
        shadowOf(files).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        giveBack(main, files);
        // Only the start of the title is checked, so the file extension may be shown or not.
        assertTrue(text(R.id.TxtViewAddSoundTitle), text(R.id.TxtViewAddSoundTitle).startsWith("Sound: my song"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.addSoundLayout_change_delete).getVisibility());

        click(main, R.id.bt_clear_all); // a cleared sound is not kept with the draft
        click(main, R.id.bt_save_draft);
        // After clearing the form, the saved draft holds no sound.
        assertNull(new SightingTableManager(main, "sighting_draft").getSingleDraftRow(1).getBirdSighting().getSound());
    }

    @Test
    public void recorderLetsGoOfItsRecorderOnANewTakeAndOnCancel() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        click(main, R.id.btnAddRecording);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ActivityController<SoundRecorderActivity> screen = Robolectric.buildActivity(SoundRecorderActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup();
        SoundRecorderActivity recorder = screen.get();
        click(recorder, R.id.BtnStartRec);
        // The recorder of the first take is read from the screen's private field by reflection, to
        // check it again after the next start.
        MediaRecorder first = ReflectionHelpers.getField(recorder, "mediaRecorder");
        click(recorder, R.id.BtnStopRec);
        click(recorder, R.id.BtnStartRec);
        // Starting a second take must release the recorder of the first.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(first).getState());
        MediaRecorder second = ReflectionHelpers.getField(recorder, "mediaRecorder");
        click(recorder, R.id.BtnSoundRecCancel); // while recording
        // The screen is taken through its teardown after the cancel, and the second recorder must
        // be released by the end of it.
        screen.pause().stop().destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(second).getState());
    }

    @Test
    public void soundPickedFromAFilesAppThatGivesNoFilePath() throws Exception {
        click(main, R.id.btnAddRecording);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        SoundGalleryActivity files = started(main, SoundGalleryActivity.class);
        File call = new File(main.getCacheDir(), "DalteTra/call.m4a");
        // mkdirs creates the cache folder in case no earlier step did.
        call.getParentFile().mkdirs();
        Files.write(call.toPath(), new byte[]{1, 2, 3});
        shadowOf(files).receiveResult(shadowOf(files).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(contentUri(call))); // a provider without MediaStore's file path column
        giveBack(main, files);
        // Even without a file path, the title shows the file's name, call.m4a.
        assertTrue(text(R.id.TxtViewAddSoundTitle), text(R.id.TxtViewAddSoundTitle).startsWith("Sound: call.m4a"));
    }

    @Test
    public void draftSavedFormClearedAndSavePromptOnLeaving() {
        // species() skips the species screen and answers the editor's request directly with a
        // SightingBirdModel.
        species(2, "White-tailed Eagle");
        ((EditText) main.findViewById(R.id.et_edit_addition_com)).setText("Two adults");
        click(main, R.id.bt_save_draft);
        // Saving a draft confirms it with a dialog titled DraftSaved.
        assertEquals(main.getString(R.string.DraftSaved), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        click(main, R.id.bt_clear_all);
        // After clearing, the species button shows its placeholder and the comment field is empty,
        // as the trailing "|" shows.
        assertEquals(main.getString(R.string.ReportVSelectABird) + "|", text(R.id.bt_edit_species) + "|" + text(R.id.et_edit_addition_com));

        ((EditText) main.findViewById(R.id.et_edit_addition_com)).setText("Left for later");
        choose(R.id.bt_edit_circumstance, 1); // no species nor trust chosen
        // The back button inside the editor's own view, not the system back.
        main.getSightingEdit().requireView().findViewById(R.id.bt_button_back).performClick();
        idle();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // Leaving a form with input in it prompts to save it as a draft; the positive button saves
        // it.
        assertEquals(main.getString(R.string.SaveDraft), shadowOf(prompt).getTitle());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The neutral button of the following dialog closes the editor, so getSightingEdit gives
        // null afterwards.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(null, main.getSightingEdit());

        click(main, R.id.iv_menub_button);
        click(main, R.id.mysightings_item);
        click(main, R.id.bt_button_right1);
        ListView drafts = main.findViewById(R.id.lv_draft);
        // Two drafts exist: the White-tailed Eagle saved first and the draft saved on leaving,
        // which has no species.
        waitFor(() -> drafts.getAdapter() != null && drafts.getAdapter().getCount() == 2);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 2; i++)
            names.add(((TextView) drafts.getAdapter().getView(i, null, drafts).findViewById(R.id.tv_sight_name)).getText().toString());
        // The bare draft's position is taken before sorting, since sorting reorders only this list
        // of names and not the list's rows.
        int bare = names.indexOf("");
        Collections.sort(names);
        // After sorting, the empty name comes before any species name.
        assertEquals("[, White-tailed Eagle]", names.toString());

        drafts.performItemClick(null, bare, 0); // the draft opens with species and trust still to choose
        idle();
        assertEquals(main.getString(R.string.ReportVSelectABird) + "|" + main.getString(R.string.EnterTrustworthy),
                text(R.id.bt_edit_species) + "|" + text(R.id.bt_edit_trustworthy));
        // A draft with no species still cannot be submitted.
        click(main, R.id.iv_submit_button);
        assertEquals(main.getString(R.string.ReportBirdError), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void submittedReportComesBackInTodayList() {
        species(5, "Steller's Eider");
        typePosition("59.8", "17.6");
        choose(R.id.bt_edit_circumstance, 0);
        choose(R.id.bt_edit_trustworthy, 0);
        click(main, R.id.iv_submit_button);
        waitFor(() -> main.getString(R.string.ReportSuccess).equals(ShadowToast.getTextOfLatestToast()));
        ListView list = todayList();
        // Row 0 is the list's header, so any row found for a sighting is above 0.
        waitFor(() -> row(list, "Steller's Eider") > 0);
    }

    /** On a device in a half-hour zone (+09:30, +10:30 in its summer) the time goes out in UTC and comes back local. */
    @Test
    public void reportTimeGoesOutInUtcAndComesBackLocal() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default zone applies to the whole JVM, so it is restored in finally and later tests
        // run in the zone they started with.
        TimeZone.setDefault(TimeZone.getTimeZone("Australia/Adelaide"));
        try {
            species(5, "Steller's Eider");
            typePosition("59.8", "17.6");
            choose(R.id.bt_edit_circumstance, 0);
            choose(R.id.bt_edit_trustworthy, 0);
            click(main, R.id.bt_edit_time);
            Dialog picker = ShadowDialog.getLatestDialog();
            ((DatePicker) picker.findViewById(R.id.DatePicker)).updateDate(2024, 4, 17);
            ((TimePicker) picker.findViewById(R.id.TimePicker)).setHour(21);
            ((TimePicker) picker.findViewById(R.id.TimePicker)).setMinute(5);
            picker.findViewById(R.id.SetDateTime).performClick();
            click(main, R.id.iv_submit_button);
            waitFor(() -> main.getString(R.string.ReportSuccess).equals(ShadowToast.getTextOfLatestToast()));
            JSONObject sent = ownReport("Steller's Eider").getJSONObject("MobileReportedDate");
            // On 17 May Adelaide is at +09:30, so 21:05 local time is sent as 11:35 UTC on the
            // 17th.
            assertEquals("17 11:35", sent.getInt("Day") + " " + sent.getInt("Hour") + ":" + sent.getInt("Minute"));
            click(main, R.id.iv_menub_button);
            click(main, R.id.mysightings_item);
            ListView mine = main.findViewById(R.id.lv_mysightings);
            waitFor(() -> row(mine, "Steller's Eider") >= 0);
            MySightingModel shown = (MySightingModel) mine.getAdapter().getItem(row(mine, "Steller's Eider"));
            // GregorianCalendar uses the default zone, Adelaide, so the time read back must be
            // 21:05 local, with month 4 meaning May.
            assertEquals(new GregorianCalendar(2024, 4, 17, 21, 5).getTime(), shown.getBirdSighting().getMobileReportedDate().getDate());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void editOfOwnReportAndFollowUpAreSentAsBuilt() throws Exception {
        click(main, R.id.iv_menub_button);
        click(main, R.id.mysightings_item);
        ListView mine = main.findViewById(R.id.lv_mysightings);
        waitFor(() -> row(mine, "Common Crane") >= 0);
        mine.performItemClick(null, row(mine, "Common Crane"), 0);
        idle();
        ((EditText) main.findViewById(R.id.et_edit_quantity)).setText("14");
        click(main, R.id.iv_submit_button);
        waitFor(() -> main.getString(R.string.ReportSuccess).equals(ShadowToast.getTextOfLatestToast()));
        JSONObject edited = ownReport("Common Crane");
        assertEquals(14, edited.getInt("Quantity"));
        // The edit keeps Id 1, and ownReport finds only one Common Crane, so the existing report
        // was changed and not copied.
        assertEquals(1, edited.getInt("Id"));

        // Without a reset, the previous success toast would satisfy the wait below before the
        // follow-up is sent.
        ShadowToast.reset();
        ListView list = todayList();
        waitFor(() -> row(list, "Eurasian Hoopoe") > 0);
        list.performItemClick(null, row(list, "Eurasian Hoopoe"), 0);
        idle();
        // Follow-up starts a new report from the shown sighting, with its species already filled
        // in.
        click(main, R.id.bt_follow_up);
        assertEquals("Eurasian Hoopoe", text(R.id.bt_edit_species));
        click(main, R.id.iv_submit_button);
        waitFor(() -> main.getString(R.string.ReportSuccess).equals(ShadowToast.getTextOfLatestToast()));
        JSONObject followUp = ownReport("Eurasian Hoopoe");
        assertEquals(2, followUp.getInt("Circumstance"));
        assertTrue(followUp.getInt("Id") > 8);
    }

    /** The Today page of the sighting lists (FragmentPagerAdapter tags its pages by position). */
    private ListView todayList() {
        Fragment today = main.getSupportFragmentManager().findFragmentByTag("1").getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.vp_sightings + ":0");
        return ((PullToRefreshListView) today.requireView().findViewById(R.id.lv_sightings)).getRefreshableView();
    }

    /** The signed-in user's one report of a species, as the server now holds it. */
    private static JSONObject ownReport(String species) throws Exception {
        // Reads the user's reports straight from the server, not through the app's screens.
        JSONArray reports = new JSONObject(APIConnector.GetUserSightings(new PollModel(50, null, null, false))).getJSONArray("Data");
        JSONObject found = null;
        for (int i = 0; i < reports.length(); i++) {
            JSONObject report = reports.getJSONObject(i).getJSONObject("BirdSighting");
            if (report.getJSONObject("Bird").getString("Name").equals(species)) {
                // A second report of the same species fails here, so callers know which report
                // they are checking.
                assertEquals(null, found);
                found = report;
            }
        }
        // Null if no report of the species is found.
        return found;
    }

    /** The list row (header rows counted) that shows a sighting of the species, or -1. */
    private static int row(ListView list, String species) {
        // The null-adapter check comes first in the loop condition, so a list that is not loaded
        // yet gives -1.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof MySightingModel && species.equals(((MySightingModel) item).getBirdSighting().getBird().getName()))
                return i;
        }
        return -1;
    }

    private void species(int id, String name) {
        click(main, R.id.bt_edit_species);
        SightingBirdModel bird = new SightingBirdModel();
        bird.setId(id);
        bird.setName(name);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("species", bird));
    }

    /** The user allows what the screen asked for, and the system tells the screen. */
    private static void allowAsked(Activity screen) {
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        // A new int array is all zeros, and 0 is PERMISSION_GRANTED, so this passes on the same
        // reply the system gives after the user allows.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        idle();
    }

    private static void picture(int colour, OutputStream out) {
        // A 40 by 30 bitmap filled with one colour; JPEG at quality 100 keeps its middle pixel
        // close to that colour.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
    }

    /** The shown picture's middle colour, to the nearest pure colour. */
    private static int colourOf(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // Each channel is rounded to 0 or 255: values from 0 to 127 give 0 and from 128 to 255
        // give 255. A red of 250, for example, gives 250 / 128 = 1, so 255, which lets small JPEG
        // shifts still match Color.RED.
        return Color.rgb(Color.red(pixel) / 128 * 255, Color.green(pixel) / 128 * 255, Color.blue(pixel) / 128 * 255);
    }

    /** Waits until a list screen shows the named row, then taps it. */
    private static void pick(Activity screen, String name) {
        ListView list = screen.findViewById(R.id.lv_species);
        int[] row = {-1};
        waitFor(() -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
                if (((TextView) list.getAdapter().getView(i, null, list)).getText().toString().equals(name)) row[0] = i;
            return row[0] >= 0;
        });
        list.performItemClick(null, row[0], 0);
    }

    private void typePosition(String latitude, String longitude) {
        // Source 0 is typing the coordinates into a dialog.
        choosePosition(0);
        AlertDialog coordinates = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) coordinates.findViewById(R.id.et_dialog_edit_latitude)).setText(latitude);
        ((EditText) coordinates.findViewById(R.id.et_dialog_edit_longitude)).setText(longitude);
        coordinates.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void choosePosition(int source) {
        click(main, R.id.bt_edit_location);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
        idle();
    }

    private String position(String latitude, String longitude) {
        // Builds the text the location button shows for typed or picked coordinates, with six
        // spaces between the latitude and the longitude.
        return main.getString(R.string.LatitudeShort) + ":" + latitude + "      " + main.getString(R.string.LongitudeShort) + ":" + longitude;
    }

    private void choose(int button, int item) {
        click(main, button);
        // Unlike click, no idle follows the item click here.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        // Runs every task posted to the main looper so far.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T started(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        // Fails if the screen started is not the one expected.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Built from the recorded intent so the new screen sees the extras its starter gave it.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Hands a finished screen's result back to the screen that started it. */
    private static void giveBack(Activity to, Activity from) {
        // Only a finishing screen has its final result code and data set.
        assertEquals(true, from.isFinishing());
        // The finished screen's own intent stands for the request, matching the start that was
        // recorded for it.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    /** The content uri a picker app gives for a file it holds; the app's FileProvider stands in for the picker's. */
    private static Uri contentUri(File file) {
        // The authority has to be the one the app's FileProvider is declared with, or no uri can
        // be built.
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.daltetra.android.fileprovider", file);
    }
}
