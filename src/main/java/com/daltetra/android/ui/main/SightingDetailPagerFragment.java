/*
 * Shows the full details of one sighting as a page inside a parent SightDetailFragment, and lets
 * the user act on it. onCreateView restores the tag, position, date window and row id, then loads
 * the row through SightingTableManager. It marks the row read if this page is the parent's current
 * item, starts a background fetch of likes and comments, binds the widgets and fills them. One
 * onClick routes taps to sound and picture activities, navigation, a map fragment, a follow-up
 * edit fragment or the favorite toggle. The odd field is state shared by the populateViews steps:
 * each shown box flips it to alternate background colours.
 */
package com.daltetra.android.ui.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.daltetra.android.R;
import com.daltetra.android.database.CommentTableManager;
import com.daltetra.android.database.ReadTableManager;
import com.daltetra.android.database.SightingTableManager;
import com.daltetra.android.enumeration.EnumUtils;
import com.daltetra.android.http.APIConnector;
import com.daltetra.android.images.ViewImageActivity;
import com.daltetra.android.model.CommentModel;
import com.daltetra.android.model.DateTimeModel;
import com.daltetra.android.model.MySightingModel;
import com.daltetra.android.model.SightingModel;
import com.daltetra.android.model.VolatileDataMessageModel;
import com.daltetra.android.soundrecording.PlaySoundActivity;
import com.daltetra.android.utils.MyUrls;
import com.daltetra.android.utils.MyUtils;
import com.daltetra.android.widget.LogoutHelper;
import com.daltetra.android.widget.SystemUiHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so that one onClick serves every button, the star frame and the
 * indicator that initializeViews registers with this; the phone number is the only view with its
 * own listener.
 */
public class SightingDetailPagerFragment extends Fragment implements OnClickListener {
    private static final String TAG = "SightingDetailPagerFrg";

    /**
     * Keys shared by newInstance, onSaveInstanceState and the restore path in onCreateView, so all
     * three must keep using the same constants.
     */
    public final static String BUNDLE_KEY_TAG = "tag";
    public final static String BUNDLE_KEY_POSITION = "position";
    public final static String BUNDLE_KEY_TODATE = "todate";
    public final static String BUNDLE_KEY_FROMDATE = "fromdate";
    public final static String BUNDLE_KEY_ROWID = "rowId";

    private Button bt_follow_up, bt_show_map, bt_show_directions, bt_show_picture, bt_play_sound;
    private FrameLayout bt_star;
    private TextView tv_detail_quantity, tv_detail_plumage, tv_detail_circumstance, tv_detail_trustworthy, tv_detail_condition,
            tv_detail_basic_name, tv_detail_basic_lastseen, tv_detail_basic_lastupdated, tv_detail_reporter,
            tv_detail_phone, tv_latitude, tv_longitude, tv_detail_positionRadius,
            tv_detail_positionSelection, tv_additional_info, detail_box_site_title, detail_box_region_title,
            detail_box_additionalInfo_title, detail_box_positionSelection_title;
    private ImageView iv_indicator, iv_star;
    private LinearLayout detail_box_site_list, detail_box_region_list,
            detail_box_site, detail_box_region, detail_box_additionalInfo, detail_box_last;
    private EnumUtils enumUtils;
    private SightingTableManager tm;
    private SightingModel birdSighting;
    private MySightingModel mySightingModel;
    private ReadTableManager readManager;
    /**
     * Scale factor from MyUtils.fixTextSize; populateViews multiplies it by 22 to get the sp size
     * of each site and region row, e.g. 0.8 gives 17.6 sp.
     */
    private float size;
    /**
     * Flipped by every setAlternateBGColor call; starting at true gives the first coloured box the
     * half dark blue background.
     */
    private boolean odd = true;
    /**
     * Created on the first type 1 reply; being non-null afterwards also keeps the comment cache
     * from being rewritten again by this fragment instance.
     */
    private CommentTableManager ctm;

    /**
     * A tag below 3 makes onCreateView look the row up from tag, position and date window; any
     * other tag uses the rowId passed in directly.
     */
    private int mTag;
    private int rowId;
    private int mPosition;
    private long mToDate, mFromDate;

    /**
     * Packs all five values into the fragment arguments, which the framework keeps when it
     * re-creates the fragment, so onCreateView can read them back.
     */
    public static SightingDetailPagerFragment newInstance(int tag, int position, long toDate, long fromDate, int rowId) {
        SightingDetailPagerFragment f = new SightingDetailPagerFragment();

        Bundle args = new Bundle();
        args.putInt(BUNDLE_KEY_TAG, tag);
        args.putInt(BUNDLE_KEY_POSITION, position);
        args.putLong(BUNDLE_KEY_TODATE, toDate);
        args.putLong(BUNDLE_KEY_FROMDATE, fromDate);
        args.putInt(BUNDLE_KEY_ROWID, rowId);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemUiHelper.SetSystemUiFlags(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_detail_view, container, false);

        // Arguments take priority; the saved-state bundle is read only when the fragment has no
        // arguments at all.
        Bundle args = getArguments();
        if (args != null) {
            mTag = args.getInt(BUNDLE_KEY_TAG);
            mPosition = args.getInt(BUNDLE_KEY_POSITION);
            mToDate = args.getLong(BUNDLE_KEY_TODATE);
            mFromDate = args.getLong(BUNDLE_KEY_FROMDATE);
            rowId = args.getInt(BUNDLE_KEY_ROWID);
        } else {
            if (savedInstanceState != null) {
                mTag = savedInstanceState.getInt(BUNDLE_KEY_TAG);
                mPosition = savedInstanceState.getInt(BUNDLE_KEY_POSITION);
                mToDate = savedInstanceState.getLong(BUNDLE_KEY_TODATE);
                mFromDate = savedInstanceState.getLong(BUNDLE_KEY_FROMDATE);
                rowId = savedInstanceState.getInt(BUNDLE_KEY_ROWID);
            }
        }

        // Each helper is created only when missing, so a re-created view reuses the existing
        // managers.
        if (enumUtils == null) {
            enumUtils = new EnumUtils(getActivity());
        }

        if (tm == null) {
            tm = new SightingTableManager(getActivity(), "sighting");
        }

        if (readManager == null) {
            readManager = new ReadTableManager(getActivity());
        }


        // The long id returned for tag 0, 1 or 2 is narrowed to int, matching the int row ids used
        // by the table managers in this class.
        if (mTag < 3)
            rowId = (int) tm.getSightingDetailRowId(mTag, mPosition, mToDate, mFromDate);

        // The loaded row is dereferenced at once, so a row must exist for rowId; birdSighting has
        // to be set here because setAsRead, the volatile-data task, initializeViews and
        // populateViews all read it.
        mySightingModel = tm.getSingleRow(rowId);
        birdSighting = mySightingModel.getBirdSighting();
        setAsRead();
        getVolatileData();

        // set values to view widget
        initializeViews(view);
        // populateViews writes into the widget fields that initializeViews has just looked up, so
        // the two must run in this order.
        populateViews(view);

        return view;
    }

    /**
     * Opens the edit screen in follow-up mode for this row: the flag and row id travel in the
     * fragment arguments, and the host must be a MainFragmentActivity for the cast to work.
     */
    private void OpenIntentView(int rowId) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isFollowup", true);
        bundle.putInt("rowid", rowId);
        SightingEditFragment fragment = new SightingEditFragment();
        fragment.setArguments(bundle);

        ((MainFragmentActivity) getActivity()).openSightingEditFragment(fragment, MainFragmentActivity.FRAGMENT_TAG_SIGHTING_EDIT);
    }

    /**
     * Only the page whose position equals the parent's current item is marked read. The method
     * flags the sighting row, records the sighting id with its mobile-updated Unix time in the
     * read table, asks the parent to refresh that list entry and hands it the model.
     */
    public void setAsRead() {
        if (mySightingModel == null) {
            return;
        }
        // The parent must be a SightDetailFragment; the cast fails with a ClassCastException
        // otherwise.
        SightDetailFragment parent = (SightDetailFragment) this.getParentFragment();
        if (parent.getCurrentItemPosition() == this.mPosition) {
            tm.updateRowAsRead(this.rowId, true);
            readManager.addRead(mySightingModel.getBirdSighting().getId(),
                    mySightingModel.getBirdSighting().getMobileUpdatedDate().getUnixTime());
            parent.notifySightingListUpdate(mPosition);
            parent.setSightingModel(birdSighting);
        }
    }

    /**
     * Writes the lookup values under the same keys that the saved-state branch of onCreateView
     * reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(BUNDLE_KEY_TAG, mTag);
        outState.putInt(BUNDLE_KEY_POSITION, mPosition);
        outState.putLong(BUNDLE_KEY_TODATE, mToDate);
        outState.putLong(BUNDLE_KEY_FROMDATE, mFromDate);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onCreateView recreates the helper whenever this field is null.
        enumUtils = null;
    }

    /**
     * Looks up every widget and wires the click listeners. It also sets the indicator icon and the
     * star from the current model, so birdSighting must be loaded first.
     */
    private void initializeViews(View view) {
        bt_show_map = (Button) view.findViewById(R.id.bt_show_map);
        bt_show_map.setOnClickListener(this);

        bt_show_directions = (Button) view.findViewById(R.id.bt_show_directions);
        bt_show_directions.setOnClickListener(this);

        bt_show_picture = (Button) view.findViewById(R.id.bt_show_picture);
        bt_play_sound = (Button) view.findViewById(R.id.bt_play_sound);
        // The picture and sound buttons need both media on the sighting and the matching MyUrls
        // switch; otherwise they are removed from the layout and get no listener.
        if (birdSighting.isHasImages() && MyUrls.PicturesEnabled) {
            bt_show_picture.setOnClickListener(this);
        } else {
            bt_show_picture.setVisibility(View.GONE);
        }
        if (birdSighting.isHasSound() && MyUrls.SoundsEnabled) {
            bt_play_sound.setOnClickListener(this);
        } else {
            bt_play_sound.setVisibility(View.GONE);
        }

        bt_follow_up = (Button) view.findViewById(R.id.bt_follow_up);
        bt_follow_up.setOnClickListener(this);

        bt_star = (FrameLayout) view.findViewById(R.id.bt_star);
        bt_star.setOnClickListener(this);

        tv_additional_info = (TextView) view.findViewById(R.id.tv_additional_info);
        tv_detail_circumstance = (TextView) view.findViewById(R.id.tv_detail_circumstance);
        tv_detail_trustworthy = (TextView) view.findViewById(R.id.tv_detail_trustworthy);
        tv_detail_condition = (TextView) view.findViewById(R.id.tv_detail_condition);
        tv_detail_quantity = (TextView) view.findViewById(R.id.tv_detail_quantity);
        tv_detail_plumage = (TextView) view.findViewById(R.id.tv_detail_plumage);

        // One icon encodes trustworthiness and circumstance together; tapping it opens
        // showSymbolMeaning, which spells out both.
        iv_indicator = (ImageView) view.findViewById(R.id.iv_indicator);
        iv_indicator.setImageResource(EnumUtils.getIndicatorId(birdSighting.getTrustworthy(), birdSighting.getCircumstance()));
        iv_indicator.setOnClickListener(this);
        iv_star = (ImageView) view.findViewById(R.id.iv_star);
        // The star only shows the state at bind time; later changes come from the bt_star branch
        // of onClick.
        if (birdSighting.isFavorite()) {
            iv_star.setImageResource(R.drawable.star_orange);
        } else {
            iv_star.setImageResource(R.drawable.star_white);
        }

        tv_detail_basic_name = (TextView) view.findViewById(R.id.tv_detail_basic_name);
        tv_detail_basic_lastseen = (TextView) view.findViewById(R.id.tv_detail_basic_lastseen);
        tv_detail_basic_lastupdated = (TextView) view.findViewById(R.id.tv_detail_basic_lastupdated);
        tv_detail_reporter = (TextView) view.findViewById(R.id.tv_detail_reporter);
        tv_detail_phone = (TextView) view.findViewById(R.id.tv_detail_phone);

        tv_latitude = (TextView) view.findViewById(R.id.tv_latitude);
        tv_longitude = (TextView) view.findViewById(R.id.tv_longitude);

        tv_detail_positionRadius = (TextView) view.findViewById(R.id.tv_detail_positionRadius);
        tv_detail_positionSelection = (TextView) view.findViewById(R.id.tv_detail_positionSelection);

        // The boxes marked optional, and the position-selection rows, are hidden by populateViews
        // when their data is absent.
        detail_box_additionalInfo = (LinearLayout) view.findViewById(R.id.detail_box_additionalInfo); //optional
        detail_box_site = (LinearLayout) view.findViewById(R.id.detail_box_site); //optional
        detail_box_region = (LinearLayout) view.findViewById(R.id.detail_box_region);
        detail_box_last = (LinearLayout) view.findViewById(R.id.detail_box_last);
        detail_box_region_list = (LinearLayout) view.findViewById(R.id.detail_box_region_list);
        detail_box_site_list = (LinearLayout) view.findViewById(R.id.detail_box_site_list);

        detail_box_site_title = (TextView) view.findViewById(R.id.detail_box_site_title);
        detail_box_region_title = (TextView) view.findViewById(R.id.detail_box_region_title);
        detail_box_additionalInfo_title = (TextView) view.findViewById(R.id.detail_box_additionalInfo_title);
        detail_box_positionSelection_title = (TextView) view.findViewById(R.id.detail_box_positionSelection_title);

        // populateViews uses size for the text rows it creates, so it must be set before that
        // method runs.
        size = MyUtils.fixTextSize(view, 0);
    }

    /**
     * Fills the bound widgets from birdSighting and returns early when there is no model. Values
     * of 0 for plumage, circumstance and condition hide their views. Each box that stays visible
     * takes the next alternate background, so hidden boxes do not break the striping.
     */
    private void populateViews(View view) {
        if (birdSighting == null) {
            return;
        }

        // fill the widgets with data from db
        // basic bird info
        String name = birdSighting.getBird().getName();
        // The literal text "null", in any letter case, is treated like a missing name, and the
        // international name is shown instead.
        if (name != null && !name.equalsIgnoreCase("null")) {
            tv_detail_basic_name.setText(name);
        } else {
            tv_detail_basic_name.setText(birdSighting.getBird().getInternationalName());
        }

        // getDateTimeText picks the date format, depending on whether the time falls before today.
        tv_detail_basic_lastseen.setText(
                this.getResources().getString(R.string.DetailVLastSeen)
                        + ": "
                        + getDateTimeText(birdSighting.getMobileReportedDate()));

        tv_detail_basic_lastupdated.setText(
                this.getResources().getString(R.string.DetailVLatestUpdate)
                        + ": "
                        + getDateTimeText(birdSighting.getMobileUpdatedDate()));

        // A null reporter name leaves the view with whatever text the layout gives it.
        String reporterName = birdSighting.getReporter().getName();
        if (reporterName != null) {
            tv_detail_reporter.setText(reporterName);
        }
        // With a phone number, the number becomes tappable and the reporter name gets a trailing
        // comma, so the two read as "name, number". Without one, the phone view is hidden and no
        // comma is added.
        String reporterPhone = birdSighting.getReporter().getPhoneNumber();
        if (reporterPhone != null) {
            tv_detail_phone.setText(reporterPhone);
            tv_detail_phone.setClickable(true);
            tv_detail_phone.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                    // The number is read from the view at tap time; ACTION_DIAL only opens the
                    // dialer with it filled in and does not place the call.
                    String phoneUri = "tel:" + tv_detail_phone.getText();
                    dialIntent.setData(Uri.parse(phoneUri));
                    startActivity(dialIntent);
                }
            });
            tv_detail_reporter.append(",");
        } else {
            tv_detail_phone.setVisibility(View.GONE);
        }
        // The quantity is always shown, e.g. 3 followed by a space and the NrOf text.
        tv_detail_quantity.setText(birdSighting.getQuantity() + " " + getString(R.string.NrOf));
        if (birdSighting.getCostume() == 0){
            tv_detail_plumage.setVisibility (View.GONE);
        } else {
            tv_detail_plumage.setText(enumUtils.getCostumeString(birdSighting.getCostume()));
        }

        if (birdSighting.getCircumstance() == 0) {
            tv_detail_circumstance.setVisibility(View.GONE);
        } else {
            tv_detail_circumstance.setText(enumUtils.getCircumstanceString(birdSighting.getCircumstance()));
        }

        // Trustworthiness has no zero check, so it is always shown, unlike the neighbouring
        // fields.
        tv_detail_trustworthy.setText(enumUtils.getTrustString(birdSighting.getTrustworthy()));
        if (birdSighting.getCondition() == 0) {
            tv_detail_condition.setVisibility(View.GONE);
        } else {
            tv_detail_condition.setText(enumUtils.getConditionString(birdSighting.getCondition()));
        }

        // detail box site
        String[] sites = birdSighting.getSites();
        // The list is cleared first so that rows are never added twice. Each site becomes one
        // TextView, and the box is coloured only when it is shown.
        if (sites.length > 0) {
            detail_box_site_title.setText(getResources().getText(R.string.DetailVSites) + ":");
            detail_box_site_list.removeAllViews();
            for (String site : sites) {
                TextView tv = new TextView(getActivity());
                tv.setText(site);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, size * 22);
                tv.setTextAppearance(getActivity(), R.style.detail_basic_info_textview);
                // The bold typeface is set after the style is applied, so every row ends up bold.
                tv.setTypeface(null, Typeface.BOLD);
                detail_box_site_list.addView(tv);
            }
            setAlternateBGColor(detail_box_site);
        } else {
            detail_box_site.setVisibility(View.GONE);
        }

        //detail box region
        detail_box_region_list.removeAllViews();
        // The region box is always shown and coloured, with up to three kinds of rows in this
        // order: location, each region, then country. Even when all three are missing, it keeps
        // just its title.
        detail_box_region_title.setText(getResources().getText(R.string.DetailVLocation) + ":");

        if (birdSighting.getLocation() != null) {
            TextView tv = new TextView(getActivity());
            tv.setText(birdSighting.getLocation());
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, size * 22);
            tv.setTextAppearance(getActivity(), R.style.detail_basic_info_textview);
            tv.setTypeface(null, Typeface.BOLD);
            detail_box_region_list.addView(tv);
        }
        String[] regions = birdSighting.getRegions();
        if (regions.length > 0) {
            for (String region : regions) {
                TextView tv = new TextView(getActivity());
                tv.setText(region);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, size * 22);
                tv.setTextAppearance(getActivity(), R.style.detail_basic_info_textview);
                tv.setTypeface(null, Typeface.BOLD);
                detail_box_region_list.addView(tv);
            }
        }
        if (birdSighting.getCountry() != null) {
            TextView tv = new TextView(getActivity());
            tv.setText(birdSighting.getCountry());
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, size * 22);
            tv.setTextAppearance(getActivity(), R.style.detail_basic_info_textview);
            tv.setTypeface(null, Typeface.BOLD);
            detail_box_region_list.addView(tv);
        }
        setAlternateBGColor(detail_box_region);

        // Additional info
        if (birdSighting.getAdditionalInfo() != null) {
            // Additional info takes its stripe only when present; otherwise the whole box is
            // hidden and the colour sequence moves on to the next box.
            detail_box_additionalInfo_title.setText(getResources().getText(R.string.DetailVAdditional) + ":");
            tv_additional_info.setText(birdSighting.getAdditionalInfo());
            setAlternateBGColor(detail_box_additionalInfo);
        } else {
            detail_box_additionalInfo.setVisibility(View.GONE);
        }

        // The radius stays hidden unless the selection branch below shows it.
        tv_detail_positionRadius.setVisibility(View.GONE);

        int posSel = birdSighting.getPositionSelection();
        // The position block is hidden for a selection of 0 or below, and for selection 1 with a
        // zero radius. For example, selection 1 with radius 50 shows its text plus "50 m", while
        // selection 2 shows the text only.
        if (posSel <= 0 || (posSel == 1 && birdSighting.getPositionRadius() == 0)) {
            detail_box_positionSelection_title.setVisibility(View.GONE);
            tv_detail_positionSelection.setVisibility(View.GONE);
        } else {
            tv_detail_positionSelection.setText(enumUtils.getPositionSelectionString(posSel));

            if (posSel == 1) {
                tv_detail_positionRadius.setText(birdSighting.getPositionRadius() + " m");
                tv_detail_positionRadius.setVisibility(View.VISIBLE);
            }
        }

        // The boxed coordinates are unboxed and formatted by MyUtils; prefixing "" makes the
        // result a String.
        tv_latitude.setText("" + MyUtils.getDecimalString(birdSighting.getLatitude().doubleValue()));
        tv_longitude.setText("" + MyUtils.getDecimalString(birdSighting.getLongitude().doubleValue()));
        setAlternateBGColor(detail_box_last);
    }

    /**
     * Colours the box from odd, then flips it. With sites present and no additional info, sites
     * get half dark blue, region black and the last box half dark blue; with no sites but
     * additional info, region, additional info and the last box get blue, black and blue.
     */
    private void setAlternateBGColor(View v) {
        v.setBackgroundColor(odd ? getResources().getColor(R.color.bg_dark_blue_half) : Color.BLACK);
        odd = !odd;
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the id of the tapped view; ids without a case do nothing.
        int id = view.getId();
        switch (id) {
            // The sound and picture branches send the same extras: the sighting id and a species
            // name that falls back to the international name when the name is null. Here only a
            // real null triggers the fallback, not the text "null".
            case R.id.bt_play_sound:
                startActivityForResult(
                        new Intent()
                                .putExtra("sightingId", birdSighting.getId())
                                .putExtra("speciesName",
                                        birdSighting.getBird().getName() != null ?
                                                birdSighting.getBird().getName() : birdSighting.getBird().getInternationalName())
                                .setClass(getActivity(), PlaySoundActivity.class), 0);
                break;

            case R.id.iv_indicator:
                showSymbolMeaning();
                break;

            case R.id.bt_show_directions:
                // Coordinates are joined with Double.toString, e.g. 52.1 and 4.3 give
                // "google.navigation:q=52.1,4.3", which asks a navigation app for directions.
                String coordinates = birdSighting.getLatitude().toString() + "," + birdSighting.getLongitude().toString();
                Intent locationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + coordinates)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(locationIntent);
                break;

            // The map fragment gets the coordinates under its own bundle keys, and the host
            // activity opens it under the detail-map tag.
            case R.id.bt_show_map:
                Fragment showmapFragment = new ShowMapFragment();
                Bundle bundle = new Bundle();
                bundle.putDouble("bird_latitude", birdSighting.getLatitude());
                bundle.putDouble("bird_longitude", birdSighting.getLongitude());
                showmapFragment.setArguments(bundle);
                ((MainFragmentActivity) getActivity()).openNewFragment(showmapFragment, MainFragmentActivity.FRAGMENT_TAG_SIGHTING_DETAIL_MAP);
                break;

            case R.id.bt_show_picture:
                startActivityForResult(
                        new Intent()
                                .putExtra("sightingId", birdSighting.getId())
                                .putExtra("speciesName",
                                        birdSighting.getBird().getName() != null ?
                                                birdSighting.getBird().getName() : birdSighting.getBird().getInternationalName())
                                .setClass(getActivity(), ViewImageActivity.class), 0);
                break;

            case R.id.bt_follow_up:
                OpenIntentView(rowId);
                break;

            // The icon, the local row and the in-memory flag change at once, without waiting for
            // the background server call. The flag is updated last, so the next tap reads the new
            // state and reverses it.
            case R.id.bt_star:
                if (birdSighting.isFavorite()) {
                    iv_star.setImageResource(R.drawable.star_white);
                    tm.updateRowIsFavorite(rowId, false);
                    new TaskSetSightingFavorite(birdSighting.getId(), false).execute();
                    birdSighting.setFavorite(false);
                } else {
                    iv_star.setImageResource(R.drawable.star_orange);
                    tm.updateRowIsFavorite(rowId, true);
                    new TaskSetSightingFavorite(birdSighting.getId(), true).execute();
                    birdSighting.setFavorite(true);
                }
                break;
        }
    }

    /**
     * Builds a three-part message: the shape line names the circumstance and the colour line the
     * trustworthiness, followed by a blank line and a general note.
     */
    private void showSymbolMeaning() {
        String txt = getString(R.string.SymbolMessageboxShape) + " "
                + enumUtils.getCircumstanceString(birdSighting.getCircumstance());
        txt += "\n" + getString(R.string.SymbolMessageboxColour) + " "
                + enumUtils.getTrustString(birdSighting.getTrustworthy());
        txt += "\n\n" + getString(R.string.SymbolMessageboxInfo);

        // The OK handler is empty because a dialog button dismisses the dialog by itself.
        new AlertDialog.Builder(getActivity()).setTitle(R.string.SymbolMessageboxTitle)
                .setMessage(txt)
                .setNegativeButton(R.string.Ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    /**
     * Sets a calendar to local midnight today and compares the sighting's instant with it. For
     * example, at 15:00 a time of yesterday 23:00 is before midnight and takes toShortTime(true),
     * while 08:00 this morning takes toShortTime(false).
     */
    private String getDateTimeText(DateTimeModel dateTimeModel) {
        Calendar today = new GregorianCalendar();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        if (dateTimeModel.getUTCDateTime().getDate().before(today.getTime()))
            return dateTimeModel.toShortTime(true);
        else
            return dateTimeModel.toShortTime(false);
    }

    /**
     * Each call starts a new task. The reply updates the table, the comment cache, the model and
     * the parent, but does not refill the views this fragment has already drawn.
     */
    public void getVolatileData() {
        TaskGetVolatileData task = new TaskGetVolatileData();
        task.execute();
    }

    /**
     * The fetch runs off the UI thread, and the result is applied in onPostExecute on the UI
     * thread. Type 0 is an error and is only logged. Type 1 carries likes and comments, and 3
     * forces a logout. Any other type is ignored, and JSON errors are only logged. No reply (no
     * connection) leaves the page as the cached row shows it.
     */
    private class TaskGetVolatileData extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            // Runs on a worker thread and reads only the sighting id.
            return APIConnector.getVolatileData(birdSighting.getId());
        }

        @Override
        protected void onPostExecute(String response) {
            // No reply leaves the table and the model unchanged.
            if (response == null) {
                return;
            }
            try {
                // The two-argument String constructor declares UnsupportedEncodingException, which
                // is why the second catch exists.
                JSONObject jobj = new JSONObject(new String(response.getBytes(), "UTF-8"));
                // optInt returns 0 when Type is missing or not numeric, so such replies take the
                // error branch.
                int type = jobj.optInt("Type");
                Log.d("VolatileData", birdSighting.getId() + jobj.toString());
                if (type == 0) { // error
                    String errorDetail = jobj.optString("Data");
                    // optString gives an empty string for a missing Data field, which logs the
                    // generic message.
                    if (errorDetail != null && errorDetail.length() > 0) {
                        Log.e("VolatileData", errorDetail);
                    } else {
                        Log.e("VolatileData", "no error message from server");
                    }
                } else if (type == 1) { // sighting info
                    // The anonymous TypeToken subclass carries the target type for Gson; Data is
                    // turned back into JSON text and parsed into the message model.
                    Type dataType = new TypeToken<VolatileDataMessageModel>() {
                    }.getType();
                    VolatileDataMessageModel res =
                            new Gson().fromJson(jobj.opt("Data").toString(), dataType);

                    SightDetailFragment parentFragment = (SightDetailFragment) getParentFragment();
                    // The like count, liked-by-user flag and comment count of the row are
                    // refreshed; the comment count is the length of the returned array.
                    tm.updateRowLikeCount(rowId, res.getLikes().getCount());
                    tm.updateRowAsLikedByUser(rowId, res.getLikes().isLikedByUser());
                    tm.updateRowCommentCount(rowId, res.getComments().length);
                    // Runs only while ctm is still null. It removes every cached comment of this
                    // sighting, then stores the reply's comments under the sighting id narrowed to
                    // int.
                    if (ctm == null) {
                        ctm = new CommentTableManager(getContext());
                        for (CommentModel cached : ctm.getCommentsBySightingId(birdSighting.getId()))
                            ctm.deleteComment(cached.getId());
                        for (CommentModel c : res.getComments()) {
                            ctm.addComment(c, birdSighting.getId().intValue());
                        }
                    }
                    // Keeps the in-memory model in step with the table for anyone who reads it
                    // later, such as the parent.
                    birdSighting.setLikes(res.getLikes());
                    birdSighting.setComments(res.getComments());
                    birdSighting.setNumberOfComments(res.getComments().length);
                    // The parent gets the model again only if it already holds this exact
                    // instance, so a reply for a neighbouring page never replaces the sighting the
                    // parent currently holds.
                    if (parentFragment != null) {
                        if (parentFragment.getSightingModel() == birdSighting)
                            parentFragment.setSightingModel(birdSighting);
                    }
                } else if (type == 3) {
                    // Type 3 ends the session through LogoutHelper on the host activity.
                    LogoutHelper.ForceLogout(getActivity());
                }
            } catch (JSONException e) {
                // Parse failures are only logged; the table, the cache and the page stay as they
                // were.
                Log.d(TAG, "onPostExecute: " + e.toString());
            } catch (UnsupportedEncodingException e) {
                Log.d(TAG, "onPostExecute: " + e.toString());
            }
        }
    }

    private class TaskSetSightingFavorite extends AsyncTask<Void, Void, Void> {
        /**
         * Holds the sighting id and the new favorite flag captured when the star is tapped, so the
         * request sends that state even if the model changes later.
         */
        private int sightingId;
        private boolean isFavorite;

        public TaskSetSightingFavorite(int id, boolean isFavorite) {
            this.sightingId = id;
            this.isFavorite = isFavorite;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Sends the flag on a worker thread; nothing is returned and nothing on screen changes
            // after the call.
            APIConnector.SetSightingFavorite(this.sightingId, this.isFavorite);
            return null;
        }

    }
}
