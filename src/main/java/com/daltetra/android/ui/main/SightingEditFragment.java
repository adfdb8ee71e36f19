/*
 * Edits one sighting report: species, location, time, quantity, several list-picked attributes, a
 * comment, one picture and one sound. onCreateView reads the row id and the draft and follow-up
 * flags, loads the row from one of three tables, fills the views through setUpSightPropertyViews
 * and setUpRelativeLayouts, and then applies any saved instance state. List choices live as view
 * tags holding list indexes, and buildSightingMessageModel turns them into keys when a draft is
 * saved locally or when TaskAddNewSight sends the report. The askForSave flag decides whether
 * leaving asks to save a draft. Location comes from a listener that keeps the most accurate fix,
 * and a 20-second timer warns if no signal arrives.
 */
package com.daltetra.android.ui.main;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.daltetra.android.ApplicationEx;
import com.daltetra.android.R;
import com.daltetra.android.SelectCountryActivity;
import com.daltetra.android.SelectSpeciesActivity;
import com.daltetra.android.database.SightingTableManager;
import com.daltetra.android.enumeration.EnumUtils;
import com.daltetra.android.http.APIConnector;
import com.daltetra.android.images.CameraActivity;
import com.daltetra.android.images.ImageUtils;
import com.daltetra.android.model.DateTimeModel;
import com.daltetra.android.model.MySightingModel;
import com.daltetra.android.model.SightingBirdModel;
import com.daltetra.android.model.SightingImageModel;
import com.daltetra.android.model.SightingMessageModel;
import com.daltetra.android.model.SightingModel;
import com.daltetra.android.model.SightingSoundModel;
import com.daltetra.android.model.SightingUserModel;
import com.daltetra.android.model.SiteModel;
import com.daltetra.android.soundrecording.SoundGalleryActivity;
import com.daltetra.android.soundrecording.SoundRecorderActivity;
import com.daltetra.android.utils.MyLog;
import com.daltetra.android.utils.MyUrls;
import com.daltetra.android.utils.MyUtils;
import com.daltetra.android.utils.PreferencesUtils;
import com.daltetra.android.utils.SoundUtils;
import com.daltetra.android.widget.DateTimePicker;
import com.daltetra.android.widget.LogoutHelper;
import com.daltetra.android.widget.SystemUiHelper;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONObject;

public class SightingEditFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener{
    //Request Codes for open intent
    private static final int SelectSpecies = 1;
    /**
     * Each request code goes to startActivityForResult and comes back unchanged in
     * onActivityResult, so the six values must stay distinct.
     */
    private static final int SelectSitesFromMap = 2;
    private static final int SelectSiteFromList = 3;
    private static final int SelectPicture = 4;
    private static final int SelectRecording = 5;
    private static final int NewRecordedSound = 6;
    /**
     * Used both as argument keys and as saved-state keys, so the two bundles share these names.
     */
    public static final String Key_isDraft = "isDraft";
    public static final String Key_isFollowup = "isFollowup";
    /**
     * These values are stored as the tag of the location button by setUpPosition.
     * saveInstanceState writes that tag out as site_tag, and onRestoreInstanceState hands it back
     * to setUpPosition.
     */
    private static final int Tag_fromMap = 0;
    private static final int Tag_fromSite = 1;
    private static final int Tag_manual = 2;
    private static final int Tag_passedValue = 3;
    private static final int Tag_none = 4;
    public static final int Type_Add = 0;
    public static final int Type_edit = 1;
    private static final String TAG = "SightEditActivity";
    /**
     * Compared with getAvailableMemory, which returns megabytes, so a warning is shown when less
     * than 100 MB is free.
     */
    private static final int MemoryBreakpoint = 100;

    private Button
            bt_edit_location,
            bt_edit_species,
            bt_edit_costume,
            bt_edit_circumstance,
            bt_edit_condition,
            bt_edit_trustworthy,
            bt_edit_time,
            bt_clear_all,
            bt_save_draft,
            bt_take_picture,
            bt_change_picture,
            bt_delete_picture;

    /**
     * v_picbar holds the change and delete picture controls, and v_soundbar holds the sound edit
     * and delete controls. Each is shown only while the form has that kind of media.
     */
    private RelativeLayout v_location_accuracy, v_picbar,v_soundbar;
    private TextView tv_location_accuracy;
    private ImageView iv_location_accuracy;

    /**
     * File path of the picture to send, or null when there is none. buildSightingMessageModel
     * Base64-encodes it through ImageUtils.
     */
    private String picturePath;
    private ImageView imgPicture;
    private EditText et_edit_quantity;
    private EditText et_edit_addition_com;
    private ScrollView sv_edit_sighting;

    private ApplicationEx app;
    private Context context;

    /**
     * Rebuilt from the views by buildSightingMessageModel each time a draft is saved or a report
     * is sent.
     */
    private SightingMessageModel smm;
    /**
     * Image records loaded from a draft or fetched by GetImagesFromServerTask. When an existing
     * sighting is edited, the first entry is reused and given action code 1 or 2.
     */
    private SightingImageModel[] sightingImages;
    private SightingSoundModel[] sightingSound;
    private EnumUtils enumUtils;

    /**
     * When true, quitDialog asks whether to save a draft before leaving. Clicks, picker results
     * and the text watchers set it, and saveDraft, clearAll and a successful send reset it.
     */
    private boolean askForSave = false;
    /**
     * The changed flags are set only when isEdit is true. Together with the deleted flags they
     * choose the action code sent for existing media.
     */
    private boolean pictureDeleted, pictureChanged, soundDeleted, soundChanged;
    private MyLocationlistener mLocationlistener;
    /**
     * Server id of the loaded sighting, or -1. It is sent as the record id only for edits and
     * follow-ups.
     */
    private int sightId=-1;
    /**
     * Id of the chosen species; -1 means none, and validateFields refuses to send in that case.
     */
    private int birdId=-1;
    private boolean isEdit;
    private boolean fromCamera;
    private SightingTableManager tm;
    /**
     * Set by the location listener on any fix or when the provider reports AVAILABLE. The
     * 20-second timer shows the no-signal dialog only while it is still false.
     */
    private boolean signal = false;
    /**
     * Date and time shown on bt_edit_time and sent as the mobile reported date. Every path that
     * builds the form sets it before it is read.
     */
    private DateTimeModel reportTime;
    /**
     * Current position, or (0, 0) for none. setUpPosition is the only place that assigns it.
     */
    private LatLng pointBird;
    private SightingModel birdSighting;

    /**
     * Stays 0 until a location source is picked or a stored one is loaded. It is sent with the
     * sighting and decides whether onResume restarts location updates.
     */
    private int positionSelection=0;

    //Recording variables
    private Button btnAddRecording=null;
    private Button btnEditRecording=null;
    private Button btnDeleteRecording=null;
    /**
     * selectedRecordFile is the file that the play button reads. newRecordedFile comes from the
     * recorder. soundPath is the path that is encoded and sent.
     */
    private File selectedRecordFile=null;
    private File newRecordedFile=null;
    private String soundPath;
    private TextView txtViewAddSoundTitle=null;
    private MediaPlayer mediaPlayer=null;
    /**
     * Row in the table chosen from the flags; -1 means a new sighting with nothing loaded.
     */
    private int rowId;
    /**
     * Set while clearAll runs so that a second click on the clear button is ignored.
     */
    private boolean clearBusy=false;
    private boolean isDraft, isFollowup;
    /**
     * Timer for the no-signal warning. stopLocationUpdates cancels it, and a cancelled Timer
     * cannot be scheduled again, so onPermissionGrantedLocation creates a new one each time.
     */
    private Timer timer=null;
    /**
     * Set when the user is sent to the system location settings and cleared again by onResume.
     */
    private boolean isBackFromSettings=false;

    //Photo picker
    private ActivityResultLauncher<PickVisualMediaRequest> pickMedia;
    PreferencesUtils preferencesUtils;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The photo picker launcher is registered here because AndroidX requires
        // registerForActivityResult to run before the fragment is started. Registering it when the
        // gallery is opened would throw.
        super.onCreate(savedInstanceState);
        SystemUiHelper.SetSystemUiFlags(getActivity());
        pickMedia = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
            if (uri != null) {
                try {
                    Log.d("PhotoPicker", "Selected URI: " + uri);
                    // The picked content is copied into a new app file so that a plain path can be
                    // stored in picturePath and encoded later.
                    File imageFile=getImageFile(uri);
                    String path=imageFile.getAbsolutePath();
                    ImageUtils.rotateImage(path);
                    // pictureChanged matters only for edits, where it makes
                    // buildSightingMessageModel send the new data with action code 1.
                    if(isEdit)
                        pictureChanged=true;
                    pictureDeleted=false;
                    imgPicture.setVisibility(View.VISIBLE);
                    picturePath = path;
                    bt_take_picture.setVisibility(View.GONE);
                    v_picbar.setVisibility(View.VISIBLE);
                    // The width is 0 before layout. In that case the picture is shown without a
                    // bitmap until it is set again elsewhere.
                    if(imgPicture.getWidth()>0) imgPicture.setImageBitmap(ImageUtils.GetFittedImage(path, imgPicture.getWidth()));
                } catch (Exception e) {
                    Log.d("Gallery", "Error", e);
                }
            } else {
                Log.d("PhotoPicker", "No media selected");
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated first, and every later setup step finds its widgets inside this
        // root.
        View root = inflater.inflate(R.layout.activity_edit_sight, container, false);
        // When pictures are disabled globally, the whole picture section is hidden.
        if(!MyUrls.PicturesEnabled){
            View layout=root.findViewById(R.id.picture_layout);
            if(layout!=null) layout.setVisibility(View.GONE);
        }

        // The hosting activity serves as the Context for every dialog and toast in this fragment.
        context = getActivity();
        preferencesUtils = new PreferencesUtils(context);
        //Fragment args
        app = (ApplicationEx) getActivity().getApplication();
        // On first creation all values come from the arguments. After recreation they come from
        // the saved bundle, except isFollowup, which is still read from the arguments. The
        // argument key is "isedit" and the state key is "isEdit". Both default to true.
        Bundle extras = getArguments();

        if (savedInstanceState == null) {
            this.rowId= extras.getInt("rowid");
            isFollowup = extras.getBoolean(Key_isFollowup, false);
            isDraft = extras.getBoolean(Key_isDraft, false);
            isEdit=extras.getBoolean("isedit", true);
        } else {
            this.rowId = savedInstanceState.getInt("rowid");
            isFollowup = extras.getBoolean(Key_isFollowup, false);
            isDraft = savedInstanceState.getBoolean(Key_isDraft, false);
            isEdit = savedInstanceState.getBoolean("isEdit", true);
        }
        //Retrieving sighting info
        if(isDraft) tm = new SightingTableManager(context, "sighting_draft");
        else if(isFollowup) tm = new SightingTableManager(context, "sighting");
        else tm = new SightingTableManager(context, "mysighting");
        // tm was picked above from the flags: drafts use "sighting_draft", follow-ups use
        // "sighting", and other reports use "mysighting". A row id of -1 skips loading and leaves
        // birdSighting null, so a blank form is built.
        if (rowId != -1){
            if(isDraft) {
                MySightingModel draft=tm.getSingleDraftRow(rowId);
                if(draft!=null){
                    birdSighting = draft.getBirdSighting();
                    // A draft's image and sound flags are set to true when any stored entry
                    // carries data. setUpRelativeLayouts checks these flags to decide whether to
                    // show the stored media at once.
                    if(!birdSighting.isHasImages()) {
                        if (birdSighting.getImages() != null && birdSighting.getImages().length > 0) {
                            for (SightingImageModel sim : birdSighting.getImages()) {
                                if (sim.getData() != null)
                                    birdSighting.setHasImages(true);
                            }
                        }
                    }

                    if(!birdSighting.isHasSound()) {
                        if (birdSighting.getSound() != null) {
                            for (SightingSoundModel sound : birdSighting.getSound()) {
                                if (sound.getData() != null)
                                    birdSighting.setHasSound(true);
                            }
                        }
                    }
                }
                else {
                    // A draft row that is no longer found is treated as a new sighting. With
                    // isDraft false and rowId -1, saveDraft adds a new row instead of updating.
                    isDraft = false;
                    isEdit = false;
                    rowId=-1;
                }
            }
            else birdSighting = tm.getSingleRow(rowId).getBirdSighting();
        }
        // The request token is loaded from preferences only when the shared field is still empty.
        if(MyUrls.TOKEN.length()==0) preferencesUtils.setTokenInMyUrls();

        FrameLayout buttonBack = root. findViewById(R.id.bt_button_back);
        buttonBack.setOnClickListener(this);
        // bestAccuracy starts at 9999, meaning no fix yet. setUpSightPropertyViews may overwrite it
        // with the radius stored on the loaded sighting.
        bestAccuracy = 9999;

        // Order matters here. setUpSightPropertyViews creates enumUtils and finds bt_edit_location
        // and imgPicture, and setUpRelativeLayouts uses all three.
        setUpSightPropertyViews(root);
        setUpRelativeLayouts(root);

        // These views were partly found in setUpRelativeLayouts already. Finding them again by id
        // returns the same widgets, so the listeners stay in place.
        btnAddRecording=root.findViewById(R.id.btnAddRecording);
        btnAddRecording.setOnClickListener(this);
        btnEditRecording=root.findViewById(R.id.btnEditRecording);
        btnEditRecording.setOnClickListener(this);
        btnDeleteRecording=root.findViewById(R.id.btnDeleteRecording);
        btnDeleteRecording.setOnClickListener(this);
        txtViewAddSoundTitle=root.findViewById(R.id.TxtViewAddSoundTitle);

        // State is restored only after all widgets exist, because onRestoreInstanceState writes
        // straight into them.
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }
        // The listener is created here, and requests are made only later from startLocationUpdate
        // or onResume, so it exists before any provider can call it.
        mLocationlistener = new MyLocationlistener();
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // enumUtils is dropped with the fragment and is created again in setUpSightPropertyViews
        // on the next view creation.
        enumUtils = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The form values are written before super, into the same bundle the framework stores.
        saveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Field values are restored only for a new sighting (rowid -1). A loaded row is filled again
     * from the database in onCreateView, and its bundle carries no field values. For example,
     * after a rotation with a map point at 59.3, 18.0, the stored title and Tag_fromMap go back
     * through setUpPosition and the button shows that point again.
     */
    public void onRestoreInstanceState(Bundle state) {
        int rowID = state.getInt("rowid");
        isDraft = state.getBoolean(Key_isDraft, false);
        isFollowup = state.getBoolean(Key_isFollowup, false);
        if (rowID == -1){
            isEdit = state.getBoolean("isEdit");
            sightId = state.getInt("sightId");
            double latitude = state.getDouble("latitude", 0);
            double longitude = state.getDouble("longitude", 0);
            // A stored (0, 0) is treated as no position. The Tag_none label set during view setup
            // then stays.
            if (latitude != 0 || longitude != 0) {
                String label = state.getString("site_title");
                int siteTag = state.getInt("site_tag");
                setUpPosition(latitude, longitude, label, siteTag);
            }
            reportTime = new DateTimeModel(state.getLong("reportTime"));
            bt_edit_time.setText(reportTime.toString());

            String species = state.getString("species");
            bt_edit_species.setText(species);
            // birdId is written only when a species was chosen, so a missing key falls back to -1,
            // meaning no species.
            birdId = state.getInt("birdId", -1);
            int costume = state.getInt("costume");
            bt_edit_costume.setText(enumUtils.getCostumeString(costume));
            bt_edit_costume.setTag(costume);
            int quantity = state.getInt("quantity");
            et_edit_quantity.setText(""+quantity);
            // The saved values are list indexes, shown through their keys. -1 means none was
            // chosen, so the prompt and the null tag of a new form stay.
            int circumstance = state.getInt("circumstance");
            if(circumstance>=0) {
                bt_edit_circumstance.setText(enumUtils.getCircumstanceString(enumUtils.getCircumstanceKey(circumstance)));
                bt_edit_circumstance.setTag(circumstance);
            }
            // Condition is always written, as 0 when it had no tag, so it is always restored with
            // a tag.
            int condition = state.getInt("condition");
            bt_edit_condition.setText(enumUtils.getConditionString(enumUtils.getConditionKey(condition)));
            bt_edit_condition.setTag(condition);
            int trustworthy = state.getInt("trustworthy");
            if(trustworthy>=0) {
                bt_edit_trustworthy.setText(enumUtils.getTrustString(enumUtils.getTrustKey(trustworthy)));
                bt_edit_trustworthy.setTag(trustworthy);
            }
            String comment = state.getString("comment");
            // Only a non-blank comment is put back. Its tag is set to true so the next save writes
            // it out again.
            if(comment!=null&&comment.trim().length()>0){
                et_edit_addition_com.setText(comment);
                et_edit_addition_com.setTag(true);
            }
        }
    }

    /**
     * Save the current form state
     */
    private void saveInstanceState(Bundle state) {
        // isEdit is written in both branches because onCreateView reads it back after recreation.
        state.putBoolean("isEdit",isEdit);
        // A loaded row needs only its id and flags, since onCreateView reloads it from the table.
        if(birdSighting!=null){
            state.putInt("rowid", rowId);
            state.putBoolean(Key_isDraft, isDraft);
            state.putBoolean(Key_isFollowup, isFollowup);
        }
        else{
            state.putInt("rowid", -1);
            state.putInt("sightId",sightId);
            state.putBoolean(Key_isDraft, isDraft);
            state.putBoolean(Key_isFollowup, isFollowup);
            if(et_edit_addition_com!= null){
                // The comment is written only when its tag is true. That tag is set when a comment
                // is loaded or restored, not by typing.
                Object tag=et_edit_addition_com.getTag();
                if (tag != null && (Boolean) tag)
                    state.putString("comment", et_edit_addition_com.getText().toString());
            }
            // The location button tag is cast to Integer, which holds because setUpPosition sets
            // the tag together with pointBird.
            if (pointBird != null) {
                state.putDouble("latitude", pointBird.latitude);
                state.putDouble("longitude", pointBird.longitude);
                state.putString("site_title", bt_edit_location.getText()
                        .toString());
                state.putInt("site_tag", (Integer) bt_edit_location.getTag());
            }
            state.putLong("reportTime", reportTime.getUnixTime());
            if (birdId != -1) {
                state.putInt("birdId", birdId);
            }
            String selected_species = bt_edit_species.getText().toString();
            if(selected_species!=null&&selected_species.length()>0)
                state.putString("species", selected_species);
            else state.putString("species", "");

            // The tags hold list indexes. A missing circumstance or trust value is stored as -1,
            // and onRestoreInstanceState reads -1 as not chosen. Condition and costume fall back
            // to index 0.
            Object object=bt_edit_circumstance.getTag();
            if(object!=null) state.putInt("circumstance", (Integer) object);
            else state.putInt("circumstance", -1);

            object=bt_edit_condition.getTag();
            if(object!=null) state.putInt("condition", (Integer) object);
            else state.putInt("condition", 0);

            object=bt_edit_costume.getTag();
            if(object!=null) state.putInt("costume", (Integer) object);
            else state.putInt("costume", 0);

            // An empty quantity is stored as 1, the form's default.
            String quant=et_edit_quantity.getText().toString();
            if(quant!=null&&quant.length()>0) state.putInt("quantity", Integer.parseInt(quant));
            else state.putInt("quantity", 1);

            object=bt_edit_trustworthy.getTag();
            if(object!=null)
                state.putInt("trustworthy", (Integer) object);
            else state.putInt("trustworthy", -1);
        }
    }


    /**
     * define ways of opening required activity
     * @param id
     */
    private void openSelectionActivity(int id) {
        Intent select = new Intent();
        // The id is also the request code that onActivityResult receives back.
        switch (id) {
            case SelectSpecies:
                select.setClass(getActivity(), SelectSpeciesActivity.class);
                startActivityForResult(select, id);
                break;
            case SelectSitesFromMap:
                select.setClass(getActivity(), ShowMapFragmentActivity.class);
                Bundle e = new Bundle();
                // The map opens only when there is a point to centre on: the loaded sighting's
                // coordinates for an edit, otherwise pointBird. If neither is available, nothing
                // opens.
                if(isEdit&&birdSighting!=null){
                    e.putDouble("bird_latitude",birdSighting.getLatitude());
                    e.putDouble("bird_longitude", birdSighting.getLongitude());
                    select.putExtras(e);
                    startActivityForResult(select, id);
                }
                else if(pointBird!=null){
                    e.putDouble("bird_latitude", pointBird.latitude);
                    e.putDouble("bird_longitude", pointBird.longitude);
                    select.putExtras(e);
                    startActivityForResult(select, id);
                }
                break;
            case SelectSiteFromList:
                select.setClass(getActivity(), SelectCountryActivity.class);
                startActivityForResult(select, id);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SelectSpecies:
                if (resultCode == Activity.RESULT_OK) {
                    // The species is shown by name and its id is kept in birdId, the value
                    // validateFields checks and buildSightingMessageModel sends.
                    if (data.hasExtra("species")) {
                        SightingBirdModel species = data.getParcelableExtra("species");
                        bt_edit_species.setText(species.getName());
                        birdId = species.getId();
                    }
                    askForSave=true;
                }
                break;
            case SelectSitesFromMap:
                if (resultCode == Activity.RESULT_OK)if (data.hasExtra("lat") && data.hasExtra("lon")) {
                    double lat = data.getDoubleExtra("lat", 0);
                    double lon = data.getDoubleExtra("lon", 0);
                    // A map result of exactly (0, 0) is ignored and the previous position stays.
                    // Any other point is labelled with the map-selection text.
                    if (lat == 0 && lon == 0) {
                        break;
                    } else {
                        String title = getResources().getString(R.string.MapSelection);
                        setUpPosition(lat, lon, title, Tag_fromMap);
                        askForSave=true;
                    }
                }
                break;
            case SelectSiteFromList:
                if (resultCode == Activity.RESULT_OK) {
                    // The site list puts no coordinates in the intent; the chosen site is read
                    // from the application object.
                    SiteModel site = app.getSiteModel();
                    double slat = site.getLatitude();
                    double slon = site.getLongitude();
                    String stitle = site.getName();
                    setUpPosition(slat, slon, stitle, Tag_fromSite);
                    askForSave=true;
                }
                break;
            case SelectPicture:
                if (resultCode == Activity.RESULT_OK) {
                    if(isEdit)pictureChanged=true;
                    pictureDeleted=false;
                    imgPicture.setVisibility(View.VISIBLE);
                    // The camera screen returns the picture's file path in the "picture" extra.
                    picturePath = data.getExtras().getString("picture");
                    bt_take_picture.setVisibility(View.GONE);
                    v_picbar.setVisibility(View.VISIBLE);
                    if(imgPicture.getWidth()>0) imgPicture.setImageBitmap(ImageUtils.GetFittedImage(picturePath, imgPicture.getWidth()));
                }
                break;
            case SelectRecording:
                if (resultCode == Activity.RESULT_OK) {
                    if(isEdit) soundChanged=true;
                    soundDeleted=false;

                    // The sound gallery returns a content Uri, and its data is copied below into a
                    // cache file that soundPath can name.
                    Uri uri = (Uri) data.getExtras().get("GALLERY_FILE_PATH");
                    String fileName = data.getExtras().getString("GALLERY_FILE_NAME");
                    if(uri == null){
                        Toast.makeText(context, "Could not open file", Toast.LENGTH_LONG).show();
                        return;
                    }
                    File file = null;
                    InputStream in = null;
                    OutputStream out = null;
                    try {
                        in = context.getContentResolver().openInputStream(uri);
                        try {
                            if(fileName == null) {
                                if(uri.getLastPathSegment() != null) {
                                    // Characters other than letters, digits, dot and dash become
                                    // underscores. For example, a last segment "my song.m4a"
                                    // becomes "my_song.m4a". Without a segment a random UUID is
                                    // used.
                                    fileName = uri.getLastPathSegment().replaceAll("[^a-zA-Z0-9.-]", "_");
                                } else {
                                    fileName = UUID.randomUUID().toString();
                                }
                            }
                            file = File.createTempFile(fileName, null, context.getCacheDir());
                            out = new FileOutputStream(file);
                            byte[] buf = new byte[1024];
                            int len;
                            // Bytes are copied 1024 at a time until read returns no more data.
                            while((len=in.read(buf))>0){
                                out.write(buf,0,len);
                            }
                            // Files over 1,024,000 bytes are deleted, and the views keep showing
                            // the previous sound.
                            if(file.length() > 1024000) {
                                Toast.makeText(context, "File size too big", Toast.LENGTH_LONG).show();
                                file.delete();
                                return;
                            }
                        } catch (IOException e) {
                            Toast.makeText(context, "Could not copy file", Toast.LENGTH_LONG).show();
                        } finally {
                            if(out != null) {
                                out.close();
                            }
                        }
                    } catch(FileNotFoundException e) {
                        Toast.makeText(context, "Could not find file", Toast.LENGTH_LONG).show();
                    } catch(IOException e) {
                        Toast.makeText(context, "Could not open file", Toast.LENGTH_LONG).show();
                    }

                    // When the stream could not be opened, no file exists and the views stay
                    // unchanged.
                    if(file == null) return;

                    // soundPath is what buildSightingMessageModel encodes and sends.
                    // selectedRecordFile is what the play button reads.
                    soundPath = file.getAbsolutePath();
                    selectedRecordFile = new File(soundPath);
                    btnAddRecording.setText(selectedRecordFile.getName());
                    v_soundbar.setVisibility(View.VISIBLE);
                    btnAddRecording.setVisibility(View.GONE);
                    txtViewAddSoundTitle.setText("Sound: " + selectedRecordFile.getName());
                }
                break;
            case NewRecordedSound:
                if (resultCode == Activity.RESULT_OK) {
                    if(isEdit) soundChanged=true;
                    soundDeleted=false;
                    // The recorder returns its file path in NEW_FILE_PATH. selectedRecordFile is
                    // not changed here.
                    soundPath = data.getExtras().getString("NEW_FILE_PATH");
                    newRecordedFile = new File(soundPath);
                    v_soundbar.setVisibility(View.VISIBLE);
                    btnAddRecording.setVisibility(View.GONE);
                    txtViewAddSoundTitle.setText("Sound: " + newRecordedFile.getName());
                }
            default:
                break;
        }
    }

    /**
     * Must run after setUpSightPropertyViews, because it uses bt_edit_location and imgPicture,
     * which that method finds.
     */
    private void setUpRelativeLayouts(View view){
        sv_edit_sighting = view.findViewById(R.id.sv_edit_sighting);

        bt_edit_species = view.findViewById(R.id.bt_edit_species);
        bt_edit_costume = view.findViewById(R.id.bt_edit_costume);
        et_edit_quantity = view.findViewById(R.id.et_edit_quantity);
        et_edit_quantity.setSelectAllOnFocus(true);
        bt_edit_circumstance = view.findViewById(R.id.bt_edit_circumstance);
        bt_edit_condition = view.findViewById(R.id.bt_edit_condition);
        bt_edit_trustworthy = view.findViewById(R.id.bt_edit_trustworthy);
        bt_edit_time = view.findViewById(R.id.bt_edit_time);
        et_edit_addition_com = view.findViewById(R.id.et_edit_addition_com);
        et_edit_addition_com.setSelectAllOnFocus(true);
        bt_clear_all = view.findViewById(R.id.bt_clear_all);
        bt_save_draft = view.findViewById(R.id.bt_save_draft);

        bt_take_picture = view.findViewById(R.id.bt_take_picture);
        v_picbar = view.findViewById(R.id.picbar_change_delete);
        v_soundbar = view.findViewById(R.id.addSoundLayout_change_delete);
        bt_change_picture = view.findViewById(R.id.bt_change_picture);
        bt_delete_picture = view.findViewById(R.id.bt_delete_picture);
        btnAddRecording=view.findViewById(R.id.btnAddRecording);
        // An edited sighting that was already sent shows a button that fetches its picture from
        // the server on click. A draft with images decodes its first image at once. Any other form
        // keeps the add-picture button.
        if(isEdit&&birdSighting!=null&&birdSighting.isHasImages()&&!isFollowup) {
            bt_take_picture.setText(R.string.ShowPicture);
        }
        else if(isDraft&&birdSighting!=null&&birdSighting.isHasImages()){
            bt_take_picture.setVisibility(View.GONE);
            v_picbar.setVisibility(View.VISIBLE);
            imgPicture.setVisibility(View.VISIBLE);
            Bitmap bitmap = ImageUtils.from64EncodedString(birdSighting.getImages()[0].getData());
            imgPicture.setImageBitmap(bitmap);
            sightingImages=birdSighting.getImages();
        }
        btnAddRecording.setText(R.string.SoundRecorderEditSightBtn);
        // For an edited sighting the sound is fetched in the background right away. A draft
        // decodes its first stored sound into a file and turns the add button into a play button.
        if(isEdit&&birdSighting!=null&&birdSighting.isHasSound()&&!isFollowup) {
            new GetSoundFromServerTask(getActivity(),birdSighting.getId()).execute();
        }
        else if(isDraft&&birdSighting!=null&&birdSighting.isHasSound()){
            selectedRecordFile = SoundUtils.decodeFromBase64String(birdSighting.getSound()[0].getData(), context);
            v_soundbar.setVisibility(View.VISIBLE);
            btnAddRecording.setText(R.string.SoundRecorderPlaySound);
            sightingSound=birdSighting.getSound();
        }
        btnAddRecording.setOnClickListener(this);
        bt_edit_location.setOnClickListener(this);
        bt_edit_species.setOnClickListener(this);
        bt_edit_costume.setOnClickListener(this);
        bt_edit_circumstance.setOnClickListener(this);
        bt_edit_condition.setOnClickListener(this);
        bt_edit_trustworthy.setOnClickListener(this);
        bt_edit_time.setOnClickListener(this);
        bt_clear_all.setOnClickListener(this);
        bt_save_draft.setOnClickListener(this);
        bt_take_picture.setOnClickListener(this);
        bt_change_picture.setOnClickListener(this);
        bt_delete_picture.setOnClickListener(this);
        //Set tag to 'imgPic'
        imgPicture.setTag("imgPic");
        et_edit_addition_com.setOnFocusChangeListener(this);
        et_edit_quantity.setOnFocusChangeListener(this);
        // Lets the multi-line comment field scroll inside the ScrollView: the parent is asked not
        // to intercept touches until the finger lifts. Returning false keeps the field's own touch
        // handling.
        et_edit_addition_com.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() ==R.id.et_edit_addition_com) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK){
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                return false;
            }
        });

        et_edit_quantity.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.et_edit_addition_com) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK){
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                return false;
            }
        });
        et_edit_addition_com.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                // This overwrites askForSave on every change, so emptying the comment clears the
                // flag even after other edits.
                if(s.length()>0) {
                    askForSave=true;
                }
                else
                    askForSave=false;
            }
        });
        et_edit_quantity.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Quantities below 1 or unparsable text are replaced with "1". For example, typing
                // "0" becomes "1" with the cursor after it, and "99999999999" overflows int, so it
                // also becomes "1".
                if(s.toString().length()>0)
                    try{
                        int i=Integer.parseInt(s.toString());
                        if(i<1) {
                            et_edit_quantity.setText("1");
                            et_edit_quantity.setSelection(1);
                        }
                    }
                    catch(NumberFormatException e){
                        et_edit_quantity.setText("1");
                    }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try{
                    // Any value other than the default 1 marks the form as changed. For example,
                    // "3" sets the flag and going back to "1" clears it. Empty text throws and
                    // also sets it.
                    if(Integer.parseInt(s.toString())!=1) {
                        askForSave = true;
                    }
                    else
                        askForSave=false;
                }
                catch(Exception ex){
                    askForSave=true;
                }
            }
        });
    }
    @Override
    public void onClick(View v) {

        // The keyboard is hidden before any click is handled, so dialogs and other screens open
        // without it.
        hideSoftKeyboard();

        switch (v.getId()) {
            case R.id.bt_button_back:
                hideSoftKeyboard();
                quitDialog();
                break;
            case R.id.bt_edit_location:
                createSelectSiteDialog();
                askForSave=true;
                break;
            case R.id.bt_edit_species:
                openSelectionActivity(SelectSpecies);
                askForSave=true;
                break;
            case R.id.btnAddRecording:
                // The add button has three roles, chosen by its current text: play the stored
                // sound, stop playback, or choose a new sound.
                if(btnAddRecording.getText().equals(getResources().getString(R.string.SoundRecorderPlaySound))){
                    btnAddRecording.setText(getResources().getString(R.string.SoundRecorderStopSound));
                    // A new player is made for each play. playbackComplete releases it when
                    // playback ends or when stop is pressed.
                    mediaPlayer= new MediaPlayer();
                    try {
                        mediaPlayer.setDataSource(selectedRecordFile.getAbsolutePath());
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            playbackComplete(mp);
                        }
                    });
                }
                else if(btnAddRecording.getText().equals(getResources().getString(R.string.SoundRecorderStopSound))){
                    playbackComplete(mediaPlayer);
                }
                else {
                    // The source chooser opens at once. With less than 100 MB free, a warning also
                    // appears, and its OK opens the chooser again.
                    showAddRecordingDialog();
                    if(getAvailableMemory()<MemoryBreakpoint){
                        new AlertDialog.Builder(context).setTitle(android.R.string.dialog_alert_title).setMessage(R.string.MemLowWarning)
                                .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showAddRecordingDialog();
                                    }
                                }).show();
                    }
                }
                break;
            case R.id.btnDeleteRecording:
                new AlertDialog.Builder(context).setTitle(R.string.Delete).setMessage(R.string.SettingsVAskSure)
                        .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clears the gallery file, the freshly recorded file and the path
                                // that is sent, marks the sound deleted and puts the add button back.
                                selectedRecordFile=newRecordedFile=null;
                                soundPath=null;
                                soundDeleted=true;
                                btnAddRecording.setText(R.string.SoundRecorderEditSightBtn);
                                v_soundbar.setVisibility(View.GONE);
                                btnAddRecording.setVisibility(View.VISIBLE);
                                txtViewAddSoundTitle.setText(R.string.SoundRecorderEditSightTitle);
                            }
                        })
                        .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // DO NOTHING
                            }
                        }).show();
                break;
            case R.id.btnEditRecording:
                // Replacing a recording uses the same chooser and memory warning as adding one.
                showAddRecordingDialog();
                if(getAvailableMemory()<MemoryBreakpoint){
                    new AlertDialog.Builder(context).setTitle(android.R.string.dialog_alert_title).setMessage(R.string.MemLowWarning)
                            .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showAddRecordingDialog();
                                }
                            }).show();
                }
                break;
            case R.id.bt_edit_costume:
                // createDialog stores the picked index as the button's tag. askForSave is set even
                // if the dialog is dismissed without a pick.
                createDialog(getResources().getString(R.string.ReportVCostSelection), enumUtils.costumeValues, bt_edit_costume);
                askForSave=true;
                break;
            case R.id.bt_edit_circumstance:
                createDialog(getResources().getString(R.string.ReportVCircSelection), enumUtils.circumstanceValues, bt_edit_circumstance);
                askForSave=true;
                break;
            case R.id.bt_edit_condition:
                createDialog(getResources().getString(R.string.ReportVCondition), enumUtils.conditionValues, bt_edit_condition);
                askForSave=true;
                break;
            case R.id.bt_edit_trustworthy:
                // The trust list goes through trustsSpecial so that the shown wording can differ
                // by language while the indexes stay the same.
                createDialog(getResources().getString(R.string.ReportVTrustSelection), trustsSpecial(), bt_edit_trustworthy);
                askForSave=true;
                break;
            case R.id.bt_edit_time:
                showDateTimeDialog();
                askForSave=true;
                break;
            case R.id.bt_clear_all:
                // clearBusy keeps a second click from starting another reset while clearAll is
                // running.
                if(!clearBusy){
                    clearAll();
                    askForSave=false;
                }
                break;
            case R.id.bt_save_draft:
                long result=saveDraft();
                // Only a positive row result shows the success dialog; a failed save shows
                // nothing.
                if(result>0){
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.DraftSaved)
                            .setMessage(R.string.Success)
                            .setNeutralButton(R.string.Ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();

                }
                break;
            case R.id.bt_take_picture:
            case R.id.bt_change_picture:
                //Check if we have enough memory to create bitmap for view
                if(((Button)v).getText().equals(getResources().getString(R.string.ShowPicture))){
                    new GetImagesFromServerTask(getActivity(),birdSighting.getId()).execute();
                }
                else{
                    if(getAvailableMemory()<MemoryBreakpoint) {
                        new AlertDialog.Builder(context).setTitle(android.R.string.dialog_alert_title).setMessage(R.string.MemLowWarning)
                                .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showTakePictureDialog();
                                    }
                                }).show();
                    }
                    else{
                        showTakePictureDialog();
                    }
                }
                break;
            case R.id.bt_delete_picture:
                new AlertDialog.Builder(context).setTitle(R.string.Delete).setMessage(R.string.SettingsVAskSure)
                        .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only files taken by the camera are deleted from disk.
                                // pictureDeleted makes an edit send action code 2 for the existing
                                // picture.
                                imgPicture.setImageBitmap(null);
                                if(picturePath!=null) {
                                    if(fromCamera)ImageUtils.deleteImage(picturePath);
                                    picturePath=null;
                                }
                                pictureDeleted=true;
                                imgPicture.setVisibility(View.GONE);
                                v_picbar.setVisibility(View.GONE);
                                bt_take_picture.setVisibility(View.VISIBLE);
                                bt_take_picture.setText(R.string.AddPicture);
                            }
                        })
                        .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
                break;
            default:
                break;
        }
    }

    /**
     * stop, reset and release free the player. A released player cannot be used again, so the next
     * play builds a new one.
     */
    private void playbackComplete(MediaPlayer player){
        if(player!=null){
            player.stop();
            player.reset();
            player.release();
            btnAddRecording.setText(getResources().getString(R.string.SoundRecorderPlaySound));
        }
    }

    /**
     * availMem is in bytes, so dividing by 1048576 gives whole megabytes. For example, 157286400
     * bytes gives 150.
     */
    private long getAvailableMemory(){
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        return mi.availMem / 1048576L;
    }

    /**
     * Recording a new sound returns through NewRecordedSound, and the gallery returns through
     * SelectRecording.
     */
    private void showAddRecordingDialog() {
        new AlertDialog.Builder(context)
                .setTitle("")
                .setMessage(R.string.SoundRecorderChooseSource)
                .setPositiveButton(R.string.SoundRecorderDialogBtn1,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent select = new Intent();
                        select.setClass(getActivity(), SoundRecorderActivity.class);
                        startActivityForResult(select, NewRecordedSound);
                    }
                })
                .setNegativeButton(R.string.SoundRecorderDialogBtn2, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openSoundGallery();
                    }
                })
                .show();
    }

    /**
     * The camera result comes back through SelectPicture in onActivityResult, and the gallery
     * result comes back through the pickMedia callback.
     */
    private void showTakePictureDialog() {
        new AlertDialog.Builder(context)
                .setTitle("")
                .setMessage(R.string.ChoosePictureSource)
                .setPositiveButton(R.string.Camera,new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SightingEditFragment.this.fromCamera=true;
                        openCamera();
                    }
                })
                .setNegativeButton(R.string.Gallery, new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openImageGallery();
                    }
                })
                .show();
    }
    /**
     * Check the permission:
     *
     * @return true if the permission is granted
     *
     */
    public boolean isPermissionGrantedStorage() {
        return (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * The result is handled by the callback registered in onCreate, not by onActivityResult.
     */
    public void openImageGallery() {
        // Launches the photo picker for a single image
        pickMedia.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build());
    }

    /**
     * Copies the picked content into a file from ImageUtils.createImageFile, reading until the
     * stream ends. The output is flushed before the file is returned, and both streams are closed
     * in finally. Errors go to the caller, the picker callback, which logs them.
     */
    private File getImageFile(Uri uri) throws Exception {
        final File imageFile = ImageUtils.createImageFile();
        InputStream inputStream = getActivity().getContentResolver().openInputStream(uri);
        OutputStream outputStream = new FileOutputStream(imageFile);
        try {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            outputStream.flush();
            return imageFile;
        } catch (Exception e) {
            throw e;
        } finally {
            outputStream.close();
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Results come back in onActivityResult under SelectRecording.
     */
    public void openSoundGallery() {
        Intent select = new Intent();
        select.setClass(getActivity(), SoundGalleryActivity.class);
        startActivityForResult(select, SelectRecording);
    }
    /**
     * Results come back in onActivityResult under SelectPicture.
     */
    public void openCamera() {
        Intent select = new Intent();
        select.setClass(getActivity(), CameraActivity.class);
        startActivityForResult(select, SelectPicture);
        fromCamera=false;
    }

    /**
     * Returns a copy of the trust labels, so the list held by enumUtils is not changed. When the
     * stored language is "svenska" (any case), entries equal to the NotApplicable string are
     * swapped for SNotApplicable. Positions stay the same, so the picked index still maps to the
     * same key.
     */
    private String[] trustsSpecial() {
        String[] ret = enumUtils.trustValues.clone();
        String ln=preferencesUtils.getActiveMobileLanguageFromSharedPreferences();
        if(ln.equalsIgnoreCase("svenska")) {
            for(int i=0; i<ret.length; i++)
                if(getResources().getString(R.string.NotApplicable).equals(ret[i])){
                    ret[i]=getResources().getString(R.string.SNotApplicable);
                }
        }
        return ret;
    }

    /**
     * Checks the fields, stops location updates so the position no longer changes, and checks for
     * a network connection before starting the send task. Without a network only a toast is shown.
     */
    public void submitSighting() {
        if(validateFields()) {
            // Removes Updates for GPS/via network
            stopLocationUpdates();

            ApplicationEx app = (ApplicationEx) getActivity().getApplication();
            // Test for network connection
            if(app.haveNetworkConnection()) {
                new TaskAddNewSight().execute();
            } else {
                Toast.makeText(getContext().getApplicationContext(), getResources().getString(R.string.ComError), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Type 0 shows the server's message from Data. Type 1 means success: a draft being edited is
     * deleted, askForSave is cleared and the host activity is told. Type 3 forces a logout. Other
     * types are ignored. A response that cannot be parsed shows the error text.
     */
    private void parseResponse(String response) {
        try {
            JSONObject jo = new JSONObject(new String(response.getBytes(),"UTF-8"));
            int type = jo.optInt("Type");
            if(type == 0) {
                String data = jo.optString("Data");
                if(data != null && data.length() > 0) {
                    Toast.makeText(context, data, Toast.LENGTH_LONG).show();
                }
            } else if(type == 1) {
                Toast.makeText(context, getString(R.string.ReportSuccess), Toast.LENGTH_SHORT).show();
                if(isDraft) tm.deleteDraftRow(rowId);
                askForSave=false;
                notifySubmitSuccess();
            } else if(type == 3) {
                // Server requests a logout
                LogoutHelper.ForceLogout(getActivity());
            }
        } catch (Exception e1) {
            Log.d(TAG, "parseResponse: " + e1.toString());
            Toast.makeText(context, getString(R.string.ReportErrorHead), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * The host must be a MainFragmentActivity, or the cast throws.
     */
    private void notifySubmitSuccess() {
        ((MainFragmentActivity)getActivity()).onNewSightingSubmitSuccess();
    }
    public void onBackPressed() {
        quitDialog();
    }

    /**
     * Sighting type 1 is sent for edits of an existing sighting and 0 for new reports and
     * follow-ups. The record id is sightId for edits and follow-ups and null for a new report.
     */
    private void buildSightingMessageModel() {
        smm = new SightingMessageModel();
        if(isEdit && !isFollowup) smm.setSightingType(1);
        else smm.setSightingType(0);

        //Bird Sighting Model
        SightingModel bsm = new SightingModel();
        smm.setBirdSighting(bsm);
        if(isEdit || isFollowup) bsm.setId(sightId);
        else bsm.setId(null);
        bsm.setEdit(null);
        SightingUserModel reporter=new SightingUserModel();
        bsm.setReporter(reporter);
        if(reportTime!=null)bsm.setMobileReportedDate(reportTime.getUTCDateTime());
        if(et_edit_addition_com.getText() != null) bsm.setAdditionalInfo(et_edit_addition_com.getText().toString());
        if (pointBird != null) {
            bsm.setLatitude(pointBird.latitude);
            bsm.setLongitude(pointBird.longitude);
        }

        //Bird
        if (birdId != -1) {
            SightingBirdModel sbm = new SightingBirdModel();
            sbm.setId(birdId);
            bsm.setBird(sbm);
        }

        //Custom values ahead
        Object object=bt_edit_circumstance.getTag();
        if(object!=null)bsm.setCircumstance(enumUtils.getCircumstanceKey((Integer)object));
        else bsm.setCircumstance(-1);

        object=bt_edit_condition.getTag();
        if(object!=null)bsm.setCondition(enumUtils.getConditionKey((Integer)object));
        else bsm.setCondition(0);

        object=bt_edit_costume.getTag();
        if(object!=null)bsm.setCostume(enumUtils.getCostumeKey((Integer)object));
        else bsm.setCostume(0);

        // An empty quantity, which validateFields allows, is sent as 0.
        String quantity = et_edit_quantity.getText().toString();
        if (quantity != null && quantity.length() > 0) {
            bsm.setQuantity(Integer.parseInt(quantity));
        } else
            bsm.setQuantity(0);

        object=bt_edit_trustworthy.getTag();
        if(object!=null) bsm.setTrustworthy(enumUtils.getTrustKey((Integer)object));
        else bsm.setTrustworthy(-1);

        // The accuracy is 9999 when no fix was accepted.
        bsm.setPositionSelection(positionSelection);
        bsm.setPositionRadius(bestAccuracy);
        // Action codes: 0 add, 1 edit, 2 delete
        if(isEdit&&!isFollowup){
            if(birdSighting.isHasImages()){
                if((pictureChanged)||(pictureDeleted)) {
                    // sightingImages is null until the stored picture was fetched, and then no
                    // image change is sent.
                    if(sightingImages!=null&&sightingImages.length>0) {
                        // Notify server that we are going to change existing picture
                        if(pictureDeleted) {
                            sightingImages[0].setData(null);
                            sightingImages[0].setAction(2);
                        }
                        else if(pictureChanged) {
                            sightingImages[0].setData(ImageUtils.to64EncodedString(picturePath));
                            sightingImages[0].setAction(1);
                        }
                        bsm.setImages(sightingImages);
                    }
                }
                else{
                    if(isDraft)
                        bsm.setImages(birdSighting.getImages());
                }
            }
            else {
                if(picturePath!=null) {
                    // New Image so an array length is going to be 1
                    bsm.setImages(new SightingImageModel[]{new SightingImageModel(0, ImageUtils.to64EncodedString(picturePath), 0)});
                    bsm.setHasImages(true);
                }
            }
        }
        else {
            // For new reports and follow-ups, the current picture is sent as one new record.
            // Otherwise a draft that still has its stored images resends them.
            if(picturePath!=null) {
                bsm.setImages(new SightingImageModel[]{new SightingImageModel(0,ImageUtils.to64EncodedString(picturePath),0)});
                bsm.setHasImages(true);
            }
            else if(isDraft&&!pictureDeleted)
                bsm.setImages(birdSighting.getImages());
        }

        // Sound follows the same rules as the picture, using the soundChanged, soundDeleted and
        // soundPath values.
        if(isEdit&&!isFollowup){
            if(birdSighting.isHasSound()){
                if((soundChanged)||(soundDeleted)) {
                    if(sightingSound!=null) {
                        if(soundDeleted) {
                            sightingSound[0].setData(null);
                            sightingSound[0].setAction(2);
                        }
                        else if(soundChanged){
                            sightingSound[0].setData(SoundUtils.encodeToBase64String(soundPath));
                            sightingSound[0].setAction(1);
                        }
                        bsm.setSound(sightingSound);
                    }
                }
                else{
                    if(isDraft)
                        bsm.setSound(birdSighting.getSound());
                }
            }
            else {
                if (soundPath != null) {
                    // New sound so an array length is going to be 1
                    bsm.setSound(new SightingSoundModel[]{new SightingSoundModel(0, SoundUtils.encodeToBase64String(soundPath), 0)});
                    bsm.setHasSound(true);
                }
            }
        }
        else {
            if(soundPath!=null) {
                bsm.setSound(new SightingSoundModel[]{new SightingSoundModel(0,SoundUtils.encodeToBase64String(soundPath),0)});
                bsm.setHasSound(true);
            }
            else if(isDraft&&!soundDeleted)
                bsm.setSound(birdSighting.getSound());
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, each showing its own toast. A
     * form where no position was picked still holds (0, 0) from setUpPosition, so it fails the
     * position check.
     */
    private boolean validateFields() {
        // Validate bird species
        if(birdId == -1) {
            Toast.makeText(context, getResources().getString(R.string.ReportBirdError),
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        // Validate position
        if(pointBird != null && pointBird.latitude == 0 && pointBird.longitude == 0) {
            Toast.makeText(context, getResources().getString(R.string.ReportPosError1), Toast.LENGTH_SHORT).show();
            return false;
        }
        if(bt_edit_circumstance.getTag()==null) {
            Toast.makeText(context,getResources().getString(R.string.EnterCircumstance), Toast.LENGTH_SHORT).show();
            return false;
        }
        else if(bt_edit_trustworthy.getTag()==null) {
            Toast.makeText(context, getResources().getString(R.string.EnterTrustworthy), Toast.LENGTH_SHORT).show();
            return false;
        }
        else {
            try {
                // Empty text passes. A negative or unparsable quantity is refused.
                if(et_edit_quantity.getText().toString().length()>0){
                    int res=Integer.parseInt(et_edit_quantity.getText().toString());
                    if(res<0) {
                        Toast.makeText(context, getResources().getString(R.string.ReportErrorHead), Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
                return true;
            }
            catch (Exception e1) {
                Log.d(TAG, "validateFields: " + e1.toString());
                Toast.makeText(context, getResources().getString(R.string.ReportErrorHead), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
    }

    /**
     * For an edit the fields start at the loaded sighting's coordinates. A standard dialog button
     * closes the dialog in every case, so invalid input only adds an error toast.
     */
    private void showDialogEditCoordinate() {
        View manualView = LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_edit_coordinate, null, false);
        final EditText et_latitude = manualView
                .findViewById(R.id.et_dialog_edit_latitude);
        final EditText et_longitude = manualView
                .findViewById(R.id.et_dialog_edit_longitude);
        if(isEdit){
            et_latitude.setText(""+birdSighting.getLatitude());
            et_longitude.setText(""+birdSighting.getLongitude());
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.ManualGPS)).setView(manualView)
                .setPositiveButton(getString(R.string.Done),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String latitude = et_latitude.getText().toString();
                                String longitude = et_longitude.getText().toString();
                                double lat;
                                double lon;
                                if (MyUtils.validateText(latitude)
                                        && MyUtils.validateText(longitude)) {
                                    try {
                                        lat = Double.parseDouble(latitude);
                                        lon = Double.parseDouble(longitude);
                                        // Rounds to six decimals. For example, 59.12345678 times
                                        // 1000000 rounds to 59123457, giving 59.123457.
                                        lat = Math.round(lat * 1000000) / 1000000.0;
                                        lon = Math.round(lon * 1000000) / 1000000.0;
                                        if (MyUtils.ValidateCoordinate(lat, lon)) {
                                            setUpPosition(
                                                    lat,
                                                    lon,
                                                    getResources().getString(
                                                            R.string.ManualGPS), Tag_manual);
                                            dialog.dismiss();
                                        } else {
                                            Toast.makeText(
                                                    context,
                                                    getResources()
                                                            .getString(R.string.Error),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
                                        Toast.makeText(
                                                context,
                                                getResources()
                                                        .getString(R.string.Error),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }).setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        final AlertDialog dialog = builder.create();
        dialog.show();
        // The keyboard is shown at once so coordinates can be typed straight away.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    private void setUpSightPropertyViews(View view) {
        // enumUtils is created first because every label and tag below is read through it.
        enumUtils = new EnumUtils(getActivity());
        PackageManager pm = context.getPackageManager();
        boolean hasCam = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        // Without a camera feature the picture section is hidden.
        if (!hasCam) {
            view.findViewById(R.id.picture_layout).setVisibility(View.GONE);
        }

        bt_edit_location = view.findViewById(R.id.bt_edit_location);
        bt_edit_species = view.findViewById(R.id.bt_edit_species);
        bt_edit_costume = view.findViewById(R.id.bt_edit_costume);
        et_edit_quantity = view.findViewById(R.id.et_edit_quantity);
        bt_edit_circumstance = view.findViewById(R.id.bt_edit_circumstance);
        bt_edit_condition = view.findViewById(R.id.bt_edit_condition);
        bt_edit_trustworthy = view.findViewById(R.id.bt_edit_trustworthy);
        bt_edit_time = view.findViewById(R.id.bt_edit_time);
        et_edit_addition_com = view.findViewById(R.id.et_edit_addition_com);
        et_edit_addition_com.clearFocus();
        tv_location_accuracy = view.findViewById(R.id.tv_location_accuracy);
        iv_location_accuracy = view.findViewById(R.id.iv_location_accuracy);
        v_location_accuracy = view.findViewById(R.id.v_location_accuracy);
        v_location_accuracy.setVisibility(View.GONE);
        imgPicture = view.findViewById(R.id.gallery_id);
        if(birdSighting!=null){
            // Only a bird with a non-empty name counts as chosen, so birdId stays -1 otherwise.
            sightId=birdSighting.getId();
            // A bird with no name is a draft saved before a species was chosen, so birdId stays -1.
            if(birdSighting.getBird()!=null&&birdSighting.getBird().getName()!=null&&birdSighting.getBird().getName().length()>0) {
                bt_edit_species.setText(birdSighting.getBird().getName());
                birdId=birdSighting.getBird().getId();
            }
            else
                bt_edit_species.setText(getString(R.string.ReportVSelectABird));
            // Stored keys become display text and tag indexes through enumUtils, the reverse of
            // what buildSightingMessageModel does.
            bt_edit_costume.setText(enumUtils.getCostumeString(birdSighting.getCostume()));
            et_edit_quantity.setText(""+birdSighting.getQuantity());
            bt_edit_condition.setText(enumUtils.getConditionString(birdSighting.getCondition()));
            bt_edit_costume.setTag(enumUtils.getCostumeTag(birdSighting.getCostume()));
            bt_edit_condition.setTag(enumUtils.getConditionTag(birdSighting.getCondition()));
            // A negative stored circumstance or trust means not chosen. The null tag makes
            // validateFields ask for it.
            if(birdSighting.getCircumstance()>=0) {
                bt_edit_circumstance.setText(enumUtils.getCircumstanceString(
                        birdSighting.getCircumstance()));
                bt_edit_circumstance.setTag(enumUtils.getCircumstanceTag(birdSighting.getCircumstance()));
            }
            else{
                bt_edit_circumstance.setText(this.getString(R.string.EnterCircumstance));
                bt_edit_circumstance.setTag(null);
            }
            if(birdSighting.getTrustworthy()>=0) {
                bt_edit_trustworthy.setText(enumUtils.getTrustString(birdSighting.getTrustworthy()));
                bt_edit_trustworthy.setTag(enumUtils.getTrustTag(birdSighting.getTrustworthy()));
            }
            else {
                bt_edit_trustworthy.setText(this.getString(R.string.EnterTrustworthy));
                bt_edit_trustworthy.setTag(null);
            }
            // A follow-up gets the current time, and other loads keep the stored reported date.
            if(isFollowup)
                getCurrentDateTime();
            else
                reportTime =birdSighting.getMobileReportedDate();

            bt_edit_time.setText(reportTime.toString());
            String additionalComment = birdSighting.getAdditionalInfo();
            if(additionalComment != null && additionalComment.trim().length() > 0) {
                et_edit_addition_com.append(additionalComment);
                et_edit_addition_com.setTag(true);
            }
            // A stored (0, 0) means no position.
            if((birdSighting.getLatitude()==0)&&
               (birdSighting.getLongitude()==0))
                setUpPosition(0,0,null,Tag_none);
            else{
                // Accuracy is restored only for a stored current-position fix. Its badge is green
                // under 20 m, yellow under 100 m and red otherwise; for example, 35 m gives
                // yellow. Codes other than 1 to 4 leave the location button and pointBird unset.
                positionSelection=birdSighting.getPositionSelection();
                bestAccuracy=birdSighting.getPositionRadius();
                switch(positionSelection){
                    case 1:
                        setUpPosition(birdSighting.getLatitude(),birdSighting.getLongitude(),null,Tag_passedValue);
                        tv_location_accuracy.setText(""+bestAccuracy+" m");
                        if(bestAccuracy<20)iv_location_accuracy.setImageResource(R.drawable.acc_green);
                        else if(bestAccuracy<100)iv_location_accuracy.setImageResource(R.drawable.acc_yellow);
                        else iv_location_accuracy.setImageResource(R.drawable.acc_red);
                        v_location_accuracy.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        setUpPosition(birdSighting.getLatitude(),birdSighting.getLongitude(),null,Tag_passedValue);
                        v_location_accuracy.setVisibility(View.GONE);
                        break;
                    case 3:
                        setUpPosition(birdSighting.getLatitude(),birdSighting.getLongitude(),null,Tag_passedValue);
                        v_location_accuracy.setVisibility(View.GONE);
                        break;
                    case 4:
                        String site=null;
                        // A site-based location uses its first site name as the label. Without
                        // one, setUpPosition falls back to showing the coordinates.
                        if(birdSighting.getSites()!=null&&birdSighting.getSites().length>=1)site=birdSighting.getSites()[0];
                        setUpPosition(birdSighting.getLatitude(),birdSighting.getLongitude(),site,Tag_passedValue);
                        v_location_accuracy.setVisibility(View.GONE);
                        break;
                }
            }
        }
        else{
            // A new form starts at index 0 for costume and condition, quantity 1, prompts for
            // circumstance and trust, no position and the current time.
            bt_edit_costume.setText(enumUtils.getCostumeString(0));
            et_edit_quantity.append("1");
            bt_edit_condition.setText(enumUtils.getConditionString(0));
            bt_edit_trustworthy.setText(R.string.EnterTrustworthy);
            bt_edit_circumstance.setText(R.string.EnterCircumstance);
            setUpPosition(0, 0, null, Tag_none);
            getCurrentDateTime();
            bt_edit_time.setText(reportTime.toString());
        }
    }
    /**
     * Sets reportTime to now as a side effect and also returns the Calendar. Calendar months start
     * at 0, so January is read as 0 and stored as 1.
     */
    private Calendar getCurrentDateTime() {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int date = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);
        int millisecond=c.get(Calendar.MILLISECOND);
        reportTime = new DateTimeModel(year, month, date, hour,
                minute, second, millisecond);

        return c;
    }

    /**
     * Sets the location label and pointBird together. Tag_none shows the no-position text.
     * Tag_passedValue uses the given label, or the coordinates when the label is empty.
     * Tag_fromSite uses the given label. Map and manual always show the coordinates and ignore the
     * text.
     */
    private void setUpPosition(double lat, double lon, String text, int infoTag) {
        // The button tag and pointBird are always set together, so saveInstanceState can read
        // both.
        String title = text;
        if(infoTag==Tag_none)
            title = getResources().getString(R.string.NoPositionSelected);
        else if(infoTag==Tag_passedValue) {
            // Fall back to coordinates when no label is given
            if (text==null||text.length()<=0)
                title = getResources().getString(R.string.LatitudeShort) + ":" + MyUtils.getDecimalString(lat)
                    + "      " + getResources().getString(R.string.LongitudeShort) + ":"
                    + MyUtils.getDecimalString(lon);
        } else if (infoTag != Tag_fromSite)
            title = getResources().getString(R.string.LatitudeShort) + ":" + MyUtils.getDecimalString(lat)
                    + "      " + getResources().getString(R.string.LongitudeShort) + ":"
                    + MyUtils.getDecimalString(lon);

        bt_edit_location.setText(title);
        bt_edit_location.setTag(infoTag);
        pointBird = new LatLng(lat, lon);
    }

    private void createSelectSiteDialog() {
        // The item order must match the switch below: 0 manual, 1 current position, 2 map, 3 site
        // list.
        CharSequence[] items = new CharSequence[] {
                getResources().getString(R.string.ManualGPS),
                getResources().getString(R.string.CurrentPosition),
                getResources().getString(R.string.MapSelection),
                getResources().getString(R.string.SiteSelection) };
        new AlertDialog.Builder(getActivity())
                .setNegativeButton(getResources().getString(R.string.Cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }

                        }).setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any running location session is stopped before a new source is chosen,
                        // so a later fix cannot overwrite the new choice.
                        stopLocationUpdates();
                        switch (which) {
                            case 0:
                                showDialogEditCoordinate();
                                // positionSelection codes are 1 current position, 2 manual, 3 map
                                // and 4 site.
                                positionSelection=2;
                                v_location_accuracy.setVisibility(View.GONE);
                                break;
                            case 1:
                                // startLocationUpdate either asks for the location permissions or
                                // starts updates at once. positionSelection becomes 1 only once
                                // updates really start.
                                startLocationUpdate();
                                break;
                            case 2:
                                // Map selection
                                positionSelection=3;
                                v_location_accuracy.setVisibility(View.GONE);
                                openSelectionActivity(SelectSitesFromMap);
                                break;
                            case 3:
                                positionSelection=4;
                                v_location_accuracy.setVisibility(View.GONE);
                                openSelectionActivity(SelectSiteFromList);
                                break;
                        }
                    }
                }).show();
    }

    /**
     * The button's tag becomes the chosen index, which is later turned into a key through
     * enumUtils.
     */
    private void createDialog(String title, String[] list, final Button button) {
        new AlertDialog.Builder(context).setTitle(title)
                .setItems(list, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        button.setText(list[which]);
                        button.setTag(which);
                    }
                }).show();
    }

    /**
     * The chosen time replaces reportTime only when Set is pressed; Cancel leaves it as it was.
     */
    private void showDateTimeDialog() {
        final Dialog dateTimeDialog = new Dialog(getActivity());
        RelativeLayout dateTimeLayout = (RelativeLayout) LayoutInflater.from(
                getActivity()).inflate(R.layout.date_time_dialog, null);
        final DateTimePicker dateTimePicker = dateTimeLayout
                .findViewById(R.id.DateTimePicker);
        // An edit starts the picker at reportTime, as does a new sighting. A draft with no stored
        // date starts at now.
        if(isEdit){
            MyLog.d(TAG, "Set Calendar in DataTimePicker");
            if(isDraft){
                if(birdSighting.getMobileReportedDate()!=null)dateTimePicker.setCalendar(reportTime.getCalendar());
                else dateTimePicker.setCalendar(getCurrentDateTime());
            }
            else dateTimePicker.setCalendar(reportTime.getCalendar());
        }
        else dateTimePicker.setCalendar(reportTime.getCalendar());
        dateTimeLayout.findViewById(R.id.SetDateTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateTimePicker.clearFocus();
                reportTime = dateTimePicker.getTime();
                bt_edit_time.setText(reportTime.toString());
                dateTimeDialog.dismiss();
            }
        });
        dateTimeLayout.findViewById(R.id.CancelDialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateTimeDialog.cancel();
            }
        });
        dateTimePicker.setIs24HourView(true);
        dateTimeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dateTimeDialog.setContentView(dateTimeLayout);
        dateTimeDialog.show();
    }
    /**
     * Resets every field to the new-form defaults. Costume and condition lose their tags, so they
     * are sent as 0. pictureDeleted and soundDeleted are set so that an edit sends delete actions
     * for existing media.
     */
    private void clearAll() {
        clearBusy=true;
        stopLocationUpdates();
        bt_edit_species.setText(getResources().getString(R.string.ReportVSelectABird));
        birdId=-1;
        bt_edit_costume.setText(getResources().getString(R.string.NotApplicable));
        bt_edit_costume.setTag(null);
        et_edit_quantity.setText("1");
        bt_edit_circumstance.setText(getString(R.string.EnterCircumstance));
        bt_edit_circumstance.setTag(null);
        bt_edit_condition.setText(getResources().getString(R.string.NotApplicable));
        bt_edit_condition.setTag(null);
        bt_edit_trustworthy.setText(getString(R.string.EnterTrustworthy));
        bt_edit_trustworthy.setTag(null);
        et_edit_addition_com.setText("");
        getCurrentDateTime();
        bt_edit_time.setText(reportTime.toString());
        et_edit_addition_com.clearFocus();
        et_edit_quantity.clearFocus();
        // Scrolls back to the top so the cleared form starts at its first field.
        sv_edit_sighting.pageScroll(ScrollView.FOCUS_UP);
        imgPicture.setImageBitmap(null);
        if (picturePath != null) {
            if(fromCamera)ImageUtils.deleteImage(picturePath);
            picturePath = null;
        }
        pictureDeleted=true;
        imgPicture.setVisibility(View.GONE);
        v_picbar.setVisibility(View.GONE);
        bt_take_picture.setVisibility(View.VISIBLE);
        bt_take_picture.setText(R.string.AddPicture);

        v_location_accuracy.setVisibility(View.GONE);
        setUpPosition(0, 0, null, Tag_none);
        btnAddRecording.setText(getResources().getString(R.string.SoundRecorderEditSightBtn));
        selectedRecordFile = null;
        newRecordedFile = null;
        // As with the picture, the sound that would be sent goes too.
        soundPath = null;
        soundDeleted = true;
        txtViewAddSoundTitle.setText(R.string.SoundRecorderEditSightTitle);
        v_soundbar.setVisibility(View.GONE);
        btnAddRecording.setVisibility(View.VISIBLE);
        clearBusy=false;
    }

    /**
     * The species name is copied into the bird only while the draft row is written, because
     * setUpSightPropertyViews needs a name to restore birdId. It is then cleared from the model.
     * An existing draft row is updated and otherwise a new one is added. Callers treat a result
     * above 0 as success.
     */
    public long saveDraft(){
        buildSightingMessageModel();
        SightingBirdModel bird = smm.getBirdSighting().getBird();
        if(bird!=null){
            bird.setName(bt_edit_species.getText().toString());
        }
        long result=-1;
        if(isDraft)result=tm.updateRowDraft(rowId, smm.getBirdSighting());
        else result=tm.addRowDraft(smm.getBirdSighting());
        if(bird!=null)smm.getBirdSighting().getBird().setName("");
        askForSave=false;
        return result;
    }
    /**
     * Yes saves a draft and leaves only after the success dialog's OK; a failed save stays on the
     * form. No leaves without saving and also deletes the draft row being edited. Cancel stays.
     */
    private void quitDialog() {
        if (askForSave) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.SaveDraft);
            builder.setMessage(R.string.SaveDraftConfirm);
            builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    long result=saveDraft();
                    if(result>0){
                        AlertDialog.Builder dialog1 = new AlertDialog.Builder(context);
                        dialog1.setTitle(R.string.DraftSaved);
                        dialog1.setMessage(R.string.Success);
                        dialog1.setNeutralButton(R.string.Ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finishFragment();
                            }
                        });
                        dialog1.show();
                    }
                }
            });
            builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if(isDraft) tm.deleteDraftRow(rowId);
                    finishFragment();
                }
            });
            builder.setNeutralButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        }
        else finishFragment();
    }
    /**
     * The host must be a MainFragmentActivity, or the cast throws.
     */
    private void finishFragment(){
        ((MainFragmentActivity) getActivity()).onSightingEditFragmentFinish();
    }
    /**
     * Receives both GPS and network fixes and keeps only fixes at least as accurate as the best so
     * far. For example, fixes of 48 m, 65 m and 12 m set the position at 48, skip 65 and then move
     * to 12 with a green badge.
     */
    private class MyLocationlistener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            int accuracy = Math.round(location.getAccuracy());
            signal=true;
            if (accuracy <= bestAccuracy) {
                bestAccuracy = accuracy;
                setUpPosition(location.getLatitude(), location.getLongitude(),null, Tag_passedValue);
                tv_location_accuracy.setText(accuracy + " m");
                if(accuracy<20)iv_location_accuracy.setImageResource(R.drawable.acc_green);
                else if(accuracy<100)iv_location_accuracy.setImageResource(R.drawable.acc_yellow);
                else iv_location_accuracy.setImageResource(R.drawable.acc_red);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // A provider reporting AVAILABLE also counts as a signal, which stops the no-signal
            // warning.
            if(status==LocationProvider.AVAILABLE) {
                signal=true;
            }
        }

        @Override
        public void onProviderEnabled(String provider) {}
        @Override
        public void onProviderDisabled(String provider) {}
    }


    /**
     * Accuracy in whole metres of the best accepted fix; 9999 means no fix yet.
     */
    private int bestAccuracy;

    @Override
    public void onResume() {
        super.onResume();
        // Coming back from location settings needs no further step here; the flag is just cleared.
        if(isBackFromSettings){
            isBackFromSettings=false;
        }
        // 1: current position
        if(positionSelection==1) {
            if(isPermissionGrantedLocation()) {
                beginLocationUpdate();
            }
        }
    }


    /**
     * Check the permission:
     *
     * @return true if the permission is granted
     *
     */
    public boolean isPermissionGrantedLocation() {
        // Both fine and coarse location must be granted.
        return (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                &&
                (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Starts a fresh current-position session. bestAccuracy goes back to 9999 so the first new fix is
     * accepted whatever the previous best was.
     */
    public void onPermissionGrantedLocation() {
        if(isPermissionGrantedLocation()) {
            bestAccuracy=9999;
            // 1: current position
            positionSelection=1;
            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            // Updates start only when the GPS provider is enabled. Otherwise the user is offered
            // the location settings.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // Removing first keeps the listener from being registered twice when the user
                // picks current position again.
                stopLocationUpdates();//To be sure that no duplication occurs
                beginLocationUpdate();
                timer = new Timer();
                timer.schedule(new TimerTask(){
                    @Override
                    public void run(){
                        if(!signal){
                            // The timer runs on its own thread. The dialog is posted to the UI
                            // thread, and nothing is shown if the fragment has lost its activity.
                            Activity activity=getActivity();
                            if(activity!=null){
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try{
                                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                            builder.setTitle(R.string.NoGpsSignal);
                                            builder.setNeutralButton(R.string.Ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            });
                                            builder.show();
                                        }
                                        catch (Exception e){
                                            Log.d(TAG, e.toString());
                                        }
                                    }
                                });
                            }
                        }
                    }
                },20000);
            } else showNoGPSDialog();
            // The accuracy badge is shown even without GPS, with its previous contents.
            v_location_accuracy.setVisibility(View.VISIBLE);
        }
    }
    public void beginLocationUpdate() {
        try {
            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            // A minimum time and distance of 0 deliver every update from both providers. A
            // SecurityException after the permission is revoked is ignored, and no updates start.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,mLocationlistener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,mLocationlistener);
        }catch(SecurityException se) {}
    }
    public void startLocationUpdate(){
        // The permission result is not handled here. Without permission, only the request is made.
        if(!isPermissionGrantedLocation()) ActivityCompat.requestPermissions(getActivity(),
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                0);
        else onPermissionGrantedLocation();
    }
    @Override
    public void onPause() {
        super.onPause();
        // onPause, onStop and onDetach all stop updates. Calling this again is harmless, since
        // cancelling a timer twice and removing an unregistered listener have no effect.
        stopLocationUpdates();
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopLocationUpdates();
    }


    @Override
    public void onDetach() {
        super.onDetach();
        stopLocationUpdates();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // When the quantity loses focus while empty, it becomes 1. The keyboard is hidden unless
        // focus moved to the other text field.
        if(!hasFocus){
            switch(v.getId()){
                case R.id.et_edit_quantity:
                    if(et_edit_quantity.getText().toString().matches("")) et_edit_quantity.setText("1");
                    if(!et_edit_addition_com.hasFocus()){
                        hideSoftKeyboard(et_edit_quantity);
                    }
                    break;
                case R.id.et_edit_addition_com:
                    if(!et_edit_quantity.hasFocus()){
                        hideSoftKeyboard(et_edit_addition_com);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    private void hideSoftKeyboard(View v) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Both fields live in the same window, so hiding through either token closes the keyboard.
        inputMethodManager.hideSoftInputFromWindow(et_edit_addition_com.getWindowToken(),0);
        inputMethodManager.hideSoftInputFromWindow(et_edit_quantity.getWindowToken(),0);
    }
    private void showNoGPSDialog(){
        Dialog dialog=new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.GPSDisabled))
                .setMessage(getString(R.string.GPSEnableMessage))
                .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Marks the trip to settings; onResume clears it on return.
                        isBackFromSettings=true;
                        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();
        // A touch outside does not close the dialog, so the user has to answer it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
    /**
     * Lets the host activity check whether leaving should ask to save.
     */
    public boolean isAskForSave(){
        return askForSave;
    }
    /**
     * Cancels the no-signal timer and removes the listener. Any error here is logged, so lifecycle
     * callbacks can call it at any time.
     */
    private void stopLocationUpdates(){
        try{
            if(timer!=null)timer.cancel();
            ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mLocationlistener);
        }
        catch(Exception e){
            Log.d(TAG, "stopLocationUpdates: "+e.toString());
        }
    }

    /**
     * Looks for the sound first in the local "sighting" table, then in the draft itself when its
     * id is 0, and otherwise on the server. Local data is wrapped in the server's Type 1 envelope
     * so onPostExecute handles every source the same way.
     */
    public class GetSoundFromServerTask extends AsyncTask<Void, Void, String> {

        private int sightingId;
        private Activity activity;
        private SightingTableManager tm;
        private boolean inDB=false;

        protected GetSoundFromServerTask(Activity activity, int sightingId) {
            this.sightingId =sightingId;
            this.activity = activity;
            tm=new SightingTableManager(activity,"sighting");
        }

        @Override
        protected String doInBackground(Void... params) {
            String sounds = tm.getSightingSounds(sightingId);
            if(sounds!=null){
                inDB=true;
                return "{\"Type\": 1, \"Data\": " + sounds + " }";
            }

            // isDraft and birdSighting are read from the fragment on the background thread.
            if(isDraft&&sightingId == 0) {
                return "{\"Type\": 1, \"Data\": " + (new Gson()).toJson(birdSighting.getSound()) +" }";
            }

            return APIConnector.GetSightingSound(sightingId);
        }

        @Override
        protected void onPostExecute(String result) {
            if(result != null) {
                try {
                    JSONObject jo = new JSONObject(new String(result.getBytes(), "UTF-8"));
                    int type = jo.optInt("Type");
                    if (type == 0) {
                        String msg = jo.optString("Data");
                        showErrorDialog(msg);
                    } else if (type == 1) {
                        Type t = new TypeToken<SightingSoundModel[]>() {
                        }.getType();
                        // Gson returns null when Data is JSON null, which leads to the error
                        // dialog.
                        SightingSoundModel[] models = new Gson().fromJson(jo.opt("Data").toString(), t);

                        if (models != null) {
                            // Only the first sound is used. An empty array throws here, and the
                            // catch below shows the error.
                            selectedRecordFile = SoundUtils.decodeFromBase64String(models[0].getData(), context);
                            v_soundbar.setVisibility(View.VISIBLE);
                            btnAddRecording.setText(R.string.SoundRecorderPlaySound);
                            // Server results are stored locally when the id is positive, so the
                            // next open reads them from the table.
                            if(!inDB&&(sightingId >0))tm.saveSightingSound(sightingId,models);
                            sightingSound = models;
                        } else {
                            showErrorDialog(getString(R.string.ComError));
                        }
                    } else if (type == 3) {
                        LogoutHelper.ForceLogout(getActivity());
                    }
                } catch (Exception e1) {
                    showErrorDialog(e1.toString());
                }
            }
        }

        /**
         * Runs on the UI thread of the activity captured at construction.
         */
        private void showErrorDialog(final String msg) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.Error)
                            .setMessage(msg)
                            .setNegativeButton(R.string.Ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                }
            });
        }
    }
    /**
     * Uses the same three sources and envelope as the sound task, for images.
     */
    public class GetImagesFromServerTask extends AsyncTask<Void, Void, String> {

        private int sightingId;
        private Activity activity;
        private SightingTableManager tm;
        private boolean inDB=false;

        protected GetImagesFromServerTask(Activity activity, int sightingId) {
            this.sightingId =sightingId;
            this.activity = activity;
            tm=new SightingTableManager(activity,"sighting");
        }

        @Override
        protected String doInBackground(Void... params) {
            String images = tm.getSightingImages(sightingId);
            if(images!=null){
                inDB=true;
                return "{\"Type\": 1, \"Data\": " + images + " }";
            }

            if(isDraft&&sightingId == 0) {
                return "{\"Type\": 1, \"Data\": " + (new Gson()).toJson(birdSighting.getImages()) +" }";
            }

            return APIConnector.GetSightingImages(sightingId);
        }

        @Override
        protected void onPostExecute(String result) {
            if(result != null) {
                try {
                    JSONObject jo = new JSONObject(new String(result.getBytes(), "UTF-8"));
                    int type = jo.optInt("Type");
                    if (type == 0) {
                        String msg = jo.optString("Data");
                        showErrorDialog(msg);
                    } else if (type == 1) {
                        Type t = new TypeToken<SightingImageModel[]>() {
                        }.getType();
                        SightingImageModel[] models = new Gson().fromJson(jo.opt("Data").toString(), t);

                        // A null result from Gson throws here, and the catch shows a communication
                        // error.
                        if (models.length>0) {
                            bt_take_picture.setVisibility(View.GONE);
                            v_picbar.setVisibility(View.VISIBLE);
                            imgPicture.setVisibility(View.VISIBLE);
                            Bitmap bitmap = ImageUtils.from64EncodedString(models[0].getData());
                            // The bitmap is fitted to the view's current width.
                            imgPicture.setImageBitmap(ImageUtils.GetFittedImage(bitmap,imgPicture.getWidth()));
                            if(!inDB&&(sightingId >0))tm.saveSightingImages(sightingId,models);
                            sightingImages = models;
                            // After a fetch, the button is relabelled so that a further click
                            // opens the picture chooser instead of fetching again.
                            bt_take_picture.setText(R.string.EditPicture);
                        } else {
                            showErrorDialog(getString(R.string.ComError));
                        }
                    } else if (type == 3) {
                        LogoutHelper.ForceLogout(getActivity());
                    }
                } catch (Exception e1) {
                    showErrorDialog(getString(R.string.ComError));
                }
            }
        }

        private void showErrorDialog(final String msg) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.Error)
                            .setMessage(msg)
                            .setNegativeButton(R.string.Ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                }
            });
        }
    }

    private class TaskAddNewSight extends AsyncTask<Void, Void, String> {
        /**
         * Created with the task, using the fragment's context.
         */
        private ProgressDialog progressDialog = new ProgressDialog(context);

        @Override
        protected void onPreExecute() {
            // The model is built on the UI thread in onPreExecute because it reads the views.
            // doInBackground only sends it.
            buildSightingMessageModel();
            progressDialog.setMessage(getResources().getString(R.string.Sending));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            return APIConnector.addNewSight(smm);
        }

        @Override
        protected void onPostExecute(String result) {
            try{
                // Dismissing can throw if the dialog's window is already gone. That is caught so
                // the response is still parsed.
                progressDialog.dismiss();
            }catch(Exception e){
                Log.d(TAG,"onPostExecute: "+e.toString());
            }
            // A null response closes the progress dialog and shows nothing else.
            if(result != null) {
                parseResponse(result);
            }
        }
    }
}
