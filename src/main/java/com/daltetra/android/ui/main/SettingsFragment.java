/*
 * Runs the app's settings screen: it loads stored preferences into buttons and labels, then turns
 * each click into a dialog, a child activity or a background request, and writes the outcome back
 * to preferences and views. onCreateView binds views and listeners, and onActivityCreated creates
 * preferencesUtils and fills in the labels, so it must run before any click handler or task
 * touches preferences. Turning push on or off starts a registration or unregistration service and
 * waits for local broadcasts, which are received only between onResume and onPause, with an 8
 * second timer as a fallback. Like and comment push, app language and species language changes go
 * through AsyncTasks that call APIConnector and then update preferences and buttons on the UI
 * thread.
 */
package com.daltetra.android.ui.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.daltetra.android.ApplicationEx;
import com.daltetra.android.LanguageListActivity;
import com.daltetra.android.LoginActivity;
import com.daltetra.android.R;
import com.daltetra.android.RingtoneListActivity;
import com.daltetra.android.Tasks.TaskAppVersion;
import com.daltetra.android.enumeration.EnumUtils;
import com.daltetra.android.http.APIConnector;
import com.daltetra.android.listener.BackListenerForFragment;
import com.daltetra.android.model.RingtoneObject;
import com.daltetra.android.push.FCMMessaging;
import com.daltetra.android.push.RegistrationIntentService;
import com.daltetra.android.push.UnregistrationIntentService;
import com.daltetra.android.utils.MyPreferences;
import com.daltetra.android.utils.MyUrls;
import com.daltetra.android.utils.PreferencesUtils;
import com.daltetra.android.widget.LogoutHelper;
import com.daltetra.android.widget.SystemUiHelper;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The fragment is its own click listener, so every button goes to the single onClick switch, which
 * picks the action by view id.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener{
    private static final String TAG = "SettingsFragment";
    /**
     * DETAIL and LIST are the indexes into bt_change_text_size and current_text_size, and they
     * match the tags set in onCreateView; of the two, only LIST is compared, in
     * createTextSizeDialog.
     */
    private static final int DETAIL = 0;
    private static final int LIST = 1;

    private Button bt_change_language, bt_change_species_language, bt_change_account, bt_change_push,
            bt_location_services, bt_clear_local_data, bt_change_sound, bt_change_like_push,bt_change_comment_push;
    /**
     * Holds two elements, indexed by DETAIL and LIST; the same index is passed to the text size
     * getters and setters of PreferencesUtils.
     */
    private Button[] bt_change_text_size;
    private TextView tv_current_account, tv_current_app_version;
    /**
     * Progress dialog shared by the three push toggles; it is created on first use, reused
     * afterwards and dismissed through closeDialog.
     */
    private ProgressDialog load_dialog;
    private PreferencesUtils preferencesUtils;
    private LinearLayout ll_push_panel,ll_push_like_panel,ll_push_comment_panel, ll_version;

    /**
     * languageCode and speciesLanguageCode are set just before the matching task is started, and
     * are read in that task's doInBackground.
     */
    private String current_language, languageCode, current_species_language, speciesLanguageCode, current_email;
    private String[] current_text_size;
    private String current_app_version;
    /**
     * Cached result of FCMMessaging.PushEnabled, refreshed by getPushFromSharedPreferences; it
     * decides whether the push button unregisters or registers, and whether logging off
     * unregisters the device.
     */
    private boolean current_push;
    private IntentFilter broadcastReceiverIntentFilter;
    /**
     * Index of the text size button whose dialog is open; it is kept in a field so the dialog's
     * item listener can read it later.
     */
    private int list_type;
    /**
     * Set when the push button starts a service and cleared by a completion or error broadcast;
     * error broadcasts are only shown while it is true.
     */
    private boolean isChangePush = false;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Applies the system UI flags to the host activity before any view of this fragment is
        // inflated.
        SystemUiHelper.SetSystemUiFlags(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_settings,container,false);
        // Both arrays need their two slots before the lookups below and before onActivityCreated
        // fills them.
        bt_change_text_size = new Button[2];
        current_text_size = new String[2];
        tv_current_account = (TextView)view.findViewById(R.id.tv_current_account);
        tv_current_app_version = (TextView)view.findViewById(R.id.tv_current_app_version);
        bt_change_language = (Button)view.findViewById(R.id.bt_change_language);
        bt_change_species_language = (Button)view.findViewById(R.id.bt_change_species_language);
        bt_change_account = (Button)view.findViewById(R.id.bt_change_account);
        bt_clear_local_data = (Button)view.findViewById(R.id.bt_clear_local_data);
        bt_change_push = (Button)view.findViewById(R.id.bt_change_push);
        bt_location_services = (Button)view.findViewById(R.id.bt_location_services);
        bt_change_sound = (Button)view.findViewById(R.id.bt_change_sound);
        bt_change_text_size[0] = (Button)view.findViewById(R.id.bt_change_text_size_detail);
        bt_change_text_size[1] = (Button)view.findViewById(R.id.bt_change_text_size_list);
        bt_change_like_push = (Button) view.findViewById(R.id.bt_change_like_push);
        bt_change_comment_push = (Button)view.findViewById(R.id.bt_change_comment_push);

        // The like and comment labels are set from preferences straight away;
        // getPushFromSharedPreferences sets them again only when push is on.
        setPushLikeButtonText();
        setPushCommentButtonText();

        String sound = getResources().getString(R.string.Sound);

        // On API 26 and later the sound label is read from the notification channel; on older
        // versions it comes from the sound URI saved in preferences.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Passing an empty default means the label shows only the sound prefix if no title can
            // be resolved.
            setSystemNotificationSettings("");
        }
        else {
            PreferencesUtils notiSoundpreferencesUtils = new PreferencesUtils(getActivity());
            String currentNotifyTone = notiSoundpreferencesUtils.getNotificationSoundFromSharedPreferences();
            // When this check matches, the system default notification sound URI is used instead,
            // so the label names a real sound.
            if(currentNotifyTone == "")
                currentNotifyTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
            String currentNotifyToneName = RingtoneObject.getName(currentNotifyTone, getActivity().getApplicationContext());
            bt_change_sound.setText(sound + ": " + currentNotifyToneName);
        }

        bt_change_language.setOnClickListener(this);
        bt_change_species_language.setOnClickListener(this);
        bt_change_account.setOnClickListener(this);
        bt_change_push.setOnClickListener(this);
        bt_location_services.setOnClickListener(this);
        bt_clear_local_data.setOnClickListener(this);
        bt_change_sound.setOnClickListener(this);
        bt_change_like_push.setOnClickListener(this);
        bt_change_comment_push.setOnClickListener(this);

        // The tag stores the array index (0 for detail, 1 for list), which lets the shared onClick
        // case know which button was pressed.
        for(int i = 0; i <bt_change_text_size.length; i++)
        {
            bt_change_text_size[i].setOnClickListener(this);
            bt_change_text_size[i].setTag(i);
        }

        //back
        FrameLayout layoutButton = (FrameLayout)view.findViewById(R.id.bt_button_back);
        // The back area is handled by BackListenerForFragment, not by onClick.
        layoutButton.setOnClickListener(new BackListenerForFragment(this));

        ll_push_panel = (LinearLayout)view.findViewById(R.id.ll_push_panel);
        ll_push_like_panel = (LinearLayout)view.findViewById(R.id.ll_push_like_panel);
        ll_push_comment_panel = (LinearLayout)view.findViewById(R.id.ll_push_comment_panel);

        ll_version = (LinearLayout)view.findViewById(R.id.ll_version);
        ll_version.setOnClickListener(this);

        // The filter is built once here and registered in onResume; its three action strings are
        // the same ones the receiver compares against.
        broadcastReceiverIntentFilter = new IntentFilter();
        broadcastReceiverIntentFilter.addAction("registrationComplete");
        broadcastReceiverIntentFilter.addAction("unregistrationComplete");
        broadcastReceiverIntentFilter.addAction("gcmerror");

        return view;
    }

    /**
     * The stored string goes through Boolean.parseBoolean, so any value other than "true"
     * (ignoring case), null included, shows Off.
     */
    private void setPushLikeButtonText() {
        String likePushSetting = new PreferencesUtils(getActivity()).getNotificationPushLikeFromSharedPreferences();
        boolean likeEnabled = Boolean.parseBoolean(likePushSetting);
        int id = R.string.On;

        if (likeEnabled == false)
            id = R.string.Off;

        bt_change_like_push.setText(this.getString(id));
    }

    /**
     * Same rule as the like label: only a stored "true" in any letter case shows On.
     */
    private void setPushCommentButtonText() {
        String commentsPushSetting = new PreferencesUtils(getActivity()).getNotificationPushCommentFromSharedPreferences();
        boolean commentEnabled = Boolean.parseBoolean(commentsPushSetting);
        int id = R.string.On;

        if (commentEnabled == false)
            id = R.string.Off;

        bt_change_comment_push.setText(this.getString(id));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Created here rather than in onCreateView; dialogs, click handlers and tasks all use this
        // field, so they depend on this step having run.
        preferencesUtils = new PreferencesUtils(getActivity());

        // If the token in MyUrls is empty, the application object is asked to set it before any
        // request from this screen.
        if(MyUrls.TOKEN.length()==0)// if TOKEN is missing
            ((ApplicationEx)getActivity().getApplication()).setTokenInMyUrls();

        current_language = preferencesUtils.getActiveMobileLanguageFromSharedPreferences();
        current_species_language = preferencesUtils.getActiveSpeciesLanguageFromSharedPreferences();
        current_email = preferencesUtils.getEmailFromSharedPreferences();

        int current_text_size_type;
        // Maps each stored size code to its label: 0 is Small, 1 Normal, 2 Large, and any other
        // value is shown as Small. For example, a stored 2 at index 1 makes the list button read
        // Large.
        for(int i = 0; i <bt_change_text_size.length; i++) {
            current_text_size_type = preferencesUtils.getTextSizeFromSharedPreferences(i);
            switch (current_text_size_type)
            {
                case 0: current_text_size[i] = getResources().getString(R.string.TextSizeSmall); break;
                case 1: current_text_size[i] = getResources().getString(R.string.TextSizeNormal); break;
                case 2: current_text_size[i] = getResources().getString(R.string.TextSizeLarge); break;
                default: current_text_size[i] = getResources().getString(R.string.TextSizeSmall);
            }
        }

        // Must run after onCreateView, because it sets texts and visibility on the bound views.
        getPushFromSharedPreferences();
        current_app_version = ((ApplicationEx)getActivity().getApplication()).getAppVersion();

        bt_change_language.setText(current_language);
        bt_change_species_language.setText(current_species_language);
        tv_current_account.setText(current_email);
        tv_current_app_version.setText(current_app_version);
        bt_change_text_size[0].setText(current_text_size[0]);
        bt_change_text_size[1].setText(current_text_size[1]);
    }

    /**
     * Does nothing when no progress dialog has been created yet, so the timer and the broadcasts
     * can call it at any time.
     */
    private void closeDialog()
    {
        if(load_dialog != null)
            load_dialog.dismiss();
    }

    private void getPushFromSharedPreferences()
    {
        // Push state comes from FCMMessaging.PushEnabled, not from a local flag, so it reflects
        // what the registration services recorded.
        current_push = FCMMessaging.PushEnabled(getActivity());

        // The like and comment panels are shown only while push is on, and their labels are
        // refreshed from preferences each time.
        if(current_push)
        {
            bt_change_push.setText(getString(R.string.On));
            ll_push_like_panel.setVisibility(View.VISIBLE);
            ll_push_comment_panel.setVisibility(View.VISIBLE);
            setPushLikeButtonText();
            setPushCommentButtonText();
        }
        else
        {
            bt_change_push.setText(getString(R.string.Off));
            ll_push_like_panel.setVisibility(View.GONE);
            ll_push_comment_panel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_change_comment_push:
                // A network check runs before the progress dialog opens; without a connection only
                // an error dialog with ComErroHead is shown and nothing is sent.
                if(((ApplicationEx)getActivity().getApplication()).haveNetworkConnection())
                {
                    // Reuses one dialog across clicks, so its message and cancelable flag are set
                    // again on every show.
                    if(load_dialog == null)
                        load_dialog = new ProgressDialog(getActivity());

                    load_dialog.setMessage(getResources().getString(R.string.ReportVProgressBarText));
                    load_dialog.setCancelable(false);
                    load_dialog.show();

                    // Requests the opposite of the stored state: a stored "true" sends false. The
                    // preference itself is written only in TaskSetPushNotification.onPostExecute.
                    String commentsPushSetting = new PreferencesUtils(getContext())
                            .getNotificationPushCommentFromSharedPreferences();
                    boolean state = Boolean.parseBoolean(commentsPushSetting);
                    PushNotificationSetting setting = new PushNotificationSetting(!state, EnumUtils.PushNotificationType.Comment);
                    new TaskSetPushNotification().execute(setting);
                }
                else
                    showToast(getString(R.string.ComErroHead));
                break;
            case R.id.bt_change_like_push:
                if(((ApplicationEx)getActivity().getApplication()).haveNetworkConnection())
                {
                    if(load_dialog == null)
                        load_dialog = new ProgressDialog(getActivity());

                    load_dialog.setMessage(getResources().getString(R.string.ReportVProgressBarText));
                    load_dialog.setCancelable(false);
                    load_dialog.show();

                    // Same flow as the comment toggle, but for the like notification type.
                    String likePushSetting = new PreferencesUtils(getContext())
                            .getNotificationPushLikeFromSharedPreferences();
                    boolean state = Boolean.parseBoolean(likePushSetting);
                    PushNotificationSetting setting = new PushNotificationSetting(!state, EnumUtils.PushNotificationType.Like);
                    new TaskSetPushNotification().execute(setting);
                }
                else
                    showToast(getString(R.string.ComErroHead));
                break;
            case R.id.bt_change_language:
                createDialogChangeLanguage();
                break;
            case R.id.bt_change_account:
                showDialogLogOff();
                break;
            case R.id.bt_location_services:
                showLocationServicesInfo();
                break;
            case R.id.bt_clear_local_data:
                clearLocalData();
                break;
            case R.id.bt_change_text_size_detail:
            case R.id.bt_change_text_size_list:
                // The tag is the Integer 0 or 1 set in onCreateView, so it can be used directly as
                // the array index.
                createTextSizeDialog((Integer) v.getTag());
                break;
            case R.id.bt_change_sound:
                {
                    // On API 26 and later the system settings page of the "ba_sighting" channel
                    // opens, and onActivityResult reads the channel sound again afterwards; older
                    // versions open RingtoneListActivity with the soundSetting extra.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                        intent.putExtra(Settings.EXTRA_CHANNEL_ID, "ba_sighting");
                        startActivityForResult(intent, MainFragmentActivity.ACTIVITY_REQUESTCODE_SystemNotificationSettings);
                    }
                    else {
                        Intent ringtoneIntent = new Intent();
                        ringtoneIntent.putExtra("soundSetting", "notification_sound");
                        ringtoneIntent.setClass(getActivity(), RingtoneListActivity.class);
                        startActivityForResult(ringtoneIntent, MainFragmentActivity.ACTIVITY_REQUESTCODE_RingtoneListActivity);
                    }
                }   break;
            case R.id.bt_change_species_language:
                Intent intent = new Intent();
                intent.setClass(getActivity(), LanguageListActivity.class);
                startActivityForResult(intent, MainFragmentActivity.ACTIVITY_REQUESTCODE_LanguageListActivity);
                break;
            case R.id.bt_change_push:
                // Toggles push as a whole; a network connection is required, as for the like and
                // comment toggles.
                if(((ApplicationEx)getActivity().getApplication()).haveNetworkConnection())
                {
                    if(load_dialog == null)
                        load_dialog = new ProgressDialog(getActivity());

                    load_dialog.setMessage(getResources().getString(R.string.ReportVProgressBarText));
                    load_dialog.setCancelable(false);
                    load_dialog.show();

                    // Set before the service starts, so an error broadcast that arrives during the
                    // change is shown to the user.
                    isChangePush = true;
                    // The direction depends on the cached current_push: when it is on,
                    // unregistration starts, and otherwise registration starts.
                    if(current_push)
                    {
                        Intent serviceIntent = new Intent(getActivity(), UnregistrationIntentService.class);
                        getActivity().startService(serviceIntent);
                    }
                    else
                    {
                        Intent serviceIntent = new Intent(getActivity(), RegistrationIntentService.class);
                        getActivity().startService(serviceIntent);
                    }

                    // Fallback if no broadcast comes: after 8000 ms it rereads the push state and
                    // closes the dialog. The null check skips this when the fragment is no longer
                    // attached. isChangePush is not reset here.
                    new Handler().postDelayed(new Runnable(){
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                getPushFromSharedPreferences();
                                closeDialog();
                            }
                        }
                    }, 8000);
                }
                else
                    showToast(getString(R.string.ComErroHead));
                break;
            // The default branch sits before the ll_version case; in a Java switch, the order of
            // labels does not change which case matches.
            default:
                break;
            case R.id.ll_version:
                // Hands the displayed version to TaskAppVersion, which receives the activity as
                // its context.
                new TaskAppVersion(current_app_version, getActivity()).execute();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case MainFragmentActivity.ACTIVITY_REQUESTCODE_LanguageListActivity:
                if (resultCode == Activity.RESULT_OK) {
                    // On RESULT_OK the result intent is expected to carry extras holding both the
                    // language code and the language name.
                    String speciesLanguageCode = data.getExtras().getString("languageCode");
                    String speciesLanguage = data.getExtras().getString("language");
                    receiveActivityResult(speciesLanguageCode, speciesLanguage);
                }
                break;
            case MainFragmentActivity.ACTIVITY_REQUESTCODE_RingtoneListActivity:
                {
                    // The result code is not checked; the stored sound is read again, so the label
                    // shows whatever is saved, even after a cancel.
                    String ringToneUri = new PreferencesUtils(getActivity()).getNotificationSoundFromSharedPreferences();
                    String title = "";
                    if(ringToneUri != "")
                        title = RingtoneObject.getName(ringToneUri, getActivity().getApplicationContext());
                    String sound = getResources().getString(R.string.Sound);
                    bt_change_sound.setText(sound + ": " + title);
                }
                break;
            case MainFragmentActivity.ACTIVITY_REQUESTCODE_SystemNotificationSettings:
                // Reads the channel sound again after the system settings screen returns, because
                // the user may have changed it there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    setSystemNotificationSettings("");
                }
                break;
            default:
                break;
        }
    }

    /**
     * On API 26 and later it resolves the title of the channel's sound in this order: first the
     * TITLE column from the content resolver, then the matching Ringtone's title, and last the
     * default ringtone's title. On older versions it does nothing.
     */
    public void setSystemNotificationSettings(String defaultTitle) {
        // the passed text is shown when no title can be read from the channel sound
        String title = defaultTitle;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String sound = getResources().getString(R.string.Sound);

            NotificationManager manager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel id must match the one passed to the system settings intent in onClick.
            NotificationChannel channel = manager.getNotificationChannel("ba_sighting");
            Uri notisoundUri = channel.getSound();

            ContentResolver contentResolver = getContext().getContentResolver();
            String[] projection = {MediaStore.Audio.Media.TITLE};

            Cursor cursor = null;
            // Exceptions from the query are swallowed, which leaves the cursor null so the
            // ringtone fallback runs.
            try {
                cursor = contentResolver.query(notisoundUri, projection, null, null, null);
            }
            catch(Exception ignored)
            {

            }

            if (cursor != null){
                // An empty cursor keeps defaultTitle. Column 0 is TITLE, since it is the only
                // column in the projection.
                if (cursor.moveToFirst()) {
                    int column = 0;
                    title = cursor.getString(column);
                }
                cursor.close();
            }
            else {
                Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), notisoundUri);
                if(ringtone != null)
                    title = ringtone.getTitle(getActivity());
                else {
                    // Falls back to the default URI of the ringtone type, not the notification
                    // type.
                    Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                    ringtone = RingtoneManager.getRingtone(getActivity(), defaultUri);
                    title = ringtone.getTitle(getActivity());
                }
            }
            bt_change_sound.setText(sound + ": " + title);
        }
    }

    /**
     * Null or empty values leave the earlier field values in place, but the task starts either
     * way. For example, code "de" with an empty name sends "de" and keeps the old displayed name.
     */
    public void receiveActivityResult(String speciesLanguageCode, String speciesLanguage) {
        if (speciesLanguageCode != null && speciesLanguageCode.length() > 0)
            this.speciesLanguageCode = speciesLanguageCode;
        if (speciesLanguage != null && speciesLanguage.length() > 0)
            this.current_species_language = speciesLanguage;
        new TaskChangeSpeciesLanguage().execute();
    }

    /**
     * Empty; broadcasts are handled by the broadcastReceiver field instead.
     */
    public void receiveBroadcastReceiver(String action, Intent intent) {
    }

    @Override
    public void onResume() {
        // Registration here pairs with the unregistration in onPause, so broadcasts reach the
        // fragment only while it is resumed.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver, broadcastReceiverIntentFilter);
        super.onResume();
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
        super.onPause();
    }

    /**
     * Both completion actions refresh the push state and close the dialog whatever isChangePush
     * holds; an error only shows its errorid extra while a change started here is still pending.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){
        public void onReceive(Context context,Intent intent)
        {
            String action = intent.getAction();
            if(action.equals("registrationComplete"))
            {
                getPushFromSharedPreferences();
                isChangePush = false;
                closeDialog();
            }
            else if(action.equals("unregistrationComplete"))
            {
                getPushFromSharedPreferences();
                isChangePush = false;
                closeDialog();
            }
            else if(action.equals("gcmerror") && isChangePush)
            {
                isChangePush = false;
                closeDialog();

                showToast(intent.getExtras().getString("errorid"));
            }
        }
    };

    /**
     * Builds its progress dialog when the task is constructed. The background step sends
     * languageCode, then on success cleans the database, saves the language name and switches the
     * locale; onPostExecute then refreshes all fragments.
     */
    private class TaskChangeLanguage extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog progressDialog = new ProgressDialog(getActivity());
        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getResources().getString(R.string.ReportVProgressBarText));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // languageCode was looked up in createDialogChangeLanguage just before this task was
            // started.
            String json = APIConnector.ChangeMobileLanguage(languageCode);
            boolean result = parseResponseFromChangeLanguage(json);
            if(result)
            {
                preferencesUtils.cleanDatabase();
                preferencesUtils.saveLanguageToSharedPreferences(current_language);
                // A null code, meaning the name was not in LanguageMap, skips the locale switch,
                // but the request has already been sent with it.
                if(languageCode != null)
                    setMyLocale(languageCode);
            }
            return result;
        }
        //locale
        private void setMyLocale(String language)
        {
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            Locale locale = new Locale(language);
            Locale.setDefault(locale);
            conf.locale = locale;
            getResources().updateConfiguration(conf, dm);
        }
        @Override
        protected void onPostExecute(Boolean result) {
            progressDialog.dismiss();
            // The button text changes only on success; on failure it keeps its old label, while
            // current_language already holds the new choice.
            if(result)
            {
                notifyRefreshAllFragments();
                bt_change_language.setText(current_language);
            }
            else
                showToast(getResources().getString(R.string.ComError));
        }
    }

    /**
     * Sends speciesLanguageCode; on success it updates and saves the species language in the
     * background, then cleans the database and refreshes the sighting list on the UI thread.
     */
    private class TaskChangeSpeciesLanguage extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog progressDialog = new ProgressDialog(getActivity());
        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getResources().getString(R.string.ReportVProgressBarText));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            String json = APIConnector.ChangeSpeciesLanguage(speciesLanguageCode);
            boolean result = parseResponseFromChangeSpeciesLanguage(json);
            if(result)
            {
                // The local species language is changed before it is saved to preferences.
                preferencesUtils.changeLocalSpeciesLanguage(current_species_language);
                preferencesUtils.saveSpeciesLanguageToSharedPreferences(current_species_language);
            }
            return result;
        }
        @Override
        protected void onPostExecute(Boolean result) {
            progressDialog.dismiss();
            if(result)
            {
                bt_change_species_language.setText(current_species_language);
                // The database is cleared after the button update so that the sighting list
                // reloads in the new species language.
                preferencesUtils.cleanDatabase();
                notifyRefreshSightingListFragment();
            }
            else
                showToast(getResources().getString(R.string.ComError));
        }
    }

    /**
     * Offers every entry of MyPreferences.languageArray except the current one, compared ignoring
     * case; for example, a button reading "english" hides an entry "English". The chosen name is
     * mapped to its code through LanguageMap.
     */
    private void createDialogChangeLanguage()
    {
        final ArrayList<String> itemList = new ArrayList<String>();
        // current_language is reread from the button so that the excluded entry matches what is
        // displayed.
        current_language = bt_change_language.getText().toString();
        for(String language : MyPreferences.languageArray){
            if(!current_language.equalsIgnoreCase(language))
                itemList.add(language);
        }

        new AlertDialog.Builder(getActivity()).setItems(itemList.toArray(new String[itemList.size()]), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                current_language = itemList.get(which);
                languageCode = MyPreferences.LanguageMap.get(current_language);
                new TaskChangeLanguage().execute();
            }
        }).show();
    }

    /**
     * Type 2 returns the Data boolean; Type 0 shows Data as a message if it is not empty; Type 3
     * forces a logout; Type 1, any other type, or a missing Type (optInt gives 0) returns false.
     * Any exception, including a null result, is logged and gives false.
     */
    private boolean parseResponseFromChangeLanguage(String result)
    {
        int errorType;
        try
        {
            // The bytes from the default charset are decoded again as UTF-8 before parsing.
            JSONObject obj = new JSONObject(new String(result.getBytes(),"UTF-8"));
            errorType = obj.optInt("Type");
            switch (errorType)
            {
                case 2:
                    return obj.optBoolean("Data");
                case 1:
                    break;
                case 0:
                    String response = obj.optString("Data");
                    if(response != null && response.length() > 0)
                        showToast(response);
                    break;
                case 3:
                    LogoutHelper.ForceLogout(getActivity());
                    break;
            }
        }
        catch(Exception e)
        {
            Log.d(TAG, "parseResponseFromChangeLanguage: " + e.toString());
        }

        return false;
    }

    /**
     * Same Type rules as parseResponseFromChangeLanguage, applied to the species language
     * response.
     */
    private boolean parseResponseFromChangeSpeciesLanguage(String result)
    {
        int errorType;
        try
        {
            JSONObject obj = new JSONObject(new String(result.getBytes(),"UTF-8"));
            errorType = obj.optInt("Type");
            switch (errorType)
            {
                case 2:
                    return obj.optBoolean("Data");
                case 1:
                    break;
                case 0:
                    String response = obj.optString("Data");
                    if(response != null && response.length() > 0)
                        showToast(response);
                    break;
                case 3:
                    LogoutHelper.ForceLogout(getActivity());
                    break;
            }
        }
        catch(Exception e)
        {
            Log.d(TAG, "parseResponseFromChangeSpeciesLanguage: " + e.toString());
        }

        return false;
    }

    /**
     * Shows a modal dialog titled Error with an OK button, not a toast. It is posted with
     * runOnUiThread, so the parse methods can call it from doInBackground.
     */
    private void showToast(final String message)
    {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(getActivity()).setTitle(R.string.Error).setMessage(message)
                        .setNegativeButton(R.string.Ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            }
        });
    }

    /**
     * An information dialog with fixed text; OK only closes it.
     */
    private void showLocationServicesInfo()
    {
        new AlertDialog.Builder(getActivity()).setTitle(R.string.SettingsVLocationServices).setMessage(R.string.SettingsOurLocationServicesPolicy)
                .setNegativeButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    /**
     * Asks for confirmation first; only Yes cleans the database and refreshes the sighting list,
     * and Cancel changes nothing.
     */
    private void clearLocalData()
    {
        new AlertDialog.Builder(getActivity()).setTitle(R.string.SettingsVAskSure).setMessage(R.string.SettingsVClearLocalMessage)
                .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        preferencesUtils.cleanDatabase();
                        notifyRefreshSightingListFragment();
                    }
                }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    /**
     * Calls unregisterDevice(true) on a background thread; the task has no completion step.
     */
    private class TaskUnregisterDevice extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            ((ApplicationEx)(getActivity().getApplication())).unregisterDevice(true);
            return null;
        }
    }

    /**
     * On Yes it clears the database and the token, then unregisters if push is on and the network
     * is up, then goes back to login. Without a network it shows an error dialog but still
     * restarts.
     */
    private void showDialogLogOff()
    {
        new AlertDialog.Builder(getActivity()).setTitle(R.string.LogOut).setMessage(R.string.LogOutPrompt)
                .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        preferencesUtils.cleanDatabase();
                        preferencesUtils.clearTokenInSharedPreferences();
                        if(current_push)
                        {
                            if(((ApplicationEx)getActivity().getApplication()).haveNetworkConnection())
                            {
                                new TaskUnregisterDevice().execute();
                                Intent serviceIntent = new Intent(getActivity(), UnregistrationIntentService.class);
                                getActivity().startService(serviceIntent);
                            }
                            else
                                showToast(getString(R.string.ComErroHead));
                        }
                        // Runs on every Yes path, so logging off always ends on LoginActivity.
                        restartApplication();
                    }
                }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    /**
     * Opens LoginActivity and finishes the host activity.
     */
    private void restartApplication()
    {
        Intent i = new Intent(getActivity(), LoginActivity.class);
        startActivity(i);
        getActivity().finish();
    }

    /**
     * Casts the host to MainFragmentActivity, so this fragment must be hosted by that activity.
     */
    private void notifyRefreshSightingListFragment()
    {
        ((MainFragmentActivity)getActivity()).refreshSightingListFragment();
    }
    private void notifyRefreshAllFragments()
    {
        ((MainFragmentActivity)getActivity()).onLanguageChangeFromSettings();
    }

    /**
     * Items are ordered Small, Normal, Large so that the index of the choice equals the stored
     * size code read back in onActivityCreated. Only the list size also cleans the database and
     * refreshes the sighting list.
     */
    private void createTextSizeDialog(int type)
    {
        list_type = type;
        CharSequence[] items = { getResources().getString(R.string.TextSizeSmall), getResources().getString(R.string.TextSizeNormal), getResources().getString(R.string.TextSizeLarge)};
        new AlertDialog.Builder(getActivity()).setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).setItems(items, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the item index, 0 to 2; the Cancel button goes through its own listener
                // and never reaches this switch.
                switch (which)
                {
                    case 0:
                        preferencesUtils.saveTextSizeInSharedPreferences(list_type, 0);
                        bt_change_text_size[list_type].setText(getResources().getString(R.string.TextSizeSmall));
                        break;
                    case 1:
                        preferencesUtils.saveTextSizeInSharedPreferences(list_type, 1);
                        bt_change_text_size[list_type].setText(getResources().getString(R.string.TextSizeNormal));
                        break;
                    case 2:
                        preferencesUtils.saveTextSizeInSharedPreferences(list_type, 2);
                        bt_change_text_size[list_type].setText(getResources().getString(R.string.TextSizeLarge));
                        break;
                }
                // A detail size change only saves and relabels; a list size change also clears
                // cached data so the list redraws.
                if(list_type == LIST)
                {
                    preferencesUtils.cleanDatabase();
                    notifyRefreshSightingListFragment();
                }
            }
        }).show();
    }

    /**
     * Carries the requested on or off value and the push type through the AsyncTask, from
     * doInBackground to onPostExecute.
     */
    private class PushNotificationSetting
    {
        private boolean setting;
        private EnumUtils.PushNotificationType pushType;

        public PushNotificationSetting(boolean setting, EnumUtils.PushNotificationType pushType) {
            this.setting = setting;
            this.pushType = pushType;
        }

        public boolean isSetting() {
            return setting;
        }

        public EnumUtils.PushNotificationType getPushType() {
            return pushType;
        }
    }

    /**
     * Sends the request in the background, then saves and relabels from the requested value; the
     * return value of setPushNotification is not read.
     */
    private class TaskSetPushNotification extends AsyncTask<PushNotificationSetting, Void, PushNotificationSetting> {

        @Override
        protected PushNotificationSetting doInBackground(PushNotificationSetting... setting) {
            APIConnector.setPushNotification(setting[0].getPushType(), setting[0].isSetting());
            return setting[0];
        }

        @Override
        protected void onPostExecute(PushNotificationSetting response) {
            // Boxed so toString yields "true" or "false", which Boolean.parseBoolean reads back
            // when the labels are set.
            Boolean requestedState = response.setting;

            if (response.getPushType() == EnumUtils.PushNotificationType.Like) {
                new PreferencesUtils(getContext()).saveNotificationPushLikeInSharedPreferences(requestedState.toString());
                setPushLikeButtonText();
            } else if (response.getPushType() == EnumUtils.PushNotificationType.Comment) {
                new PreferencesUtils(getContext()).saveNotificationPushCommentInSharedPreferences(requestedState.toString());
                setPushCommentButtonText();
            }

            // Closes the shared progress dialog that onClick opened for this toggle.
            closeDialog();
        }

    }
}
