/*
 * Hosts three child list fragments for sightings, drafts and favorites in three stacked
 * containers, and switches between them by toggling visibility rather than replacing fragments.
 * The header buttons route through onClick to setMode, which sets the page title, disables the
 * button of the current mode and shows only that mode's container. onCreateView must fill the
 * button, title and container fields before setMode runs. The children are added in one
 * transaction in onActivityCreated on a fresh start. The mode field lives on the instance, so a
 * rebuilt view comes back on the last chosen tab.
 */
package com.daltetra.android.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.daltetra.android.ApplicationEx;
import com.daltetra.android.R;
import com.daltetra.android.listener.BackListenerForFragment;
import com.daltetra.android.utils.MyUrls;
import com.daltetra.android.widget.SystemUiHelper;

public class MySightingMainFragment extends Fragment implements View.OnClickListener {
    /**
     * setMode accepts only these three values; any other value throws before any field or view is
     * touched.
     */
    public static final int MODE_MY_SIGHTINGS = 1;
    public static final int MODE_DRAFTS = 2;
    public static final int MODE_FAVORITES = 3;
    // UI
    private TextView tv_page_title;
    private FrameLayout fl_mySightings_button;
    private FrameLayout fl_drafts_button;
    private FrameLayout fl_favorites_button;
    /**
     * All three containers stay in the layout at once, and exactly one is VISIBLE while the other
     * two are GONE, so a hidden list keeps its fragment and content while another tab is shown.
     */
    private RelativeLayout mysighting_fragment_container, mydraft_fragment_container, myfavorite_fragment_container;
    /**
     * Reapplied by onCreateView through setMode(mode), so when the view is rebuilt on the same
     * instance the tab chosen before comes back instead of the default.
     */
    private int mode = MODE_MY_SIGHTINGS;
    private boolean isFirst = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemUiHelper.SetSystemUiFlags(getActivity());
        // Lists that the manager restores with the saved state are not added again.
        isFirst = savedInstanceState == null;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_my_sigtings_drafts, container, false);
        initializeHeaderBar(view);

        mysighting_fragment_container = (RelativeLayout) view.findViewById(R.id.mysighting_fragment_container);
        mydraft_fragment_container = (RelativeLayout) view.findViewById(R.id.mydraft_fragment_container);
        myfavorite_fragment_container = (RelativeLayout) view.findViewById(R.id.myfavorite_fragment_container);
        // This must come after initializeHeaderBar and the three container lookups, because
        // setMode writes to the title, all three buttons and all three containers, and any of them
        // still null would throw.
        setMode(mode);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // check token
        if (MyUrls.TOKEN.length() == 0) {
            ((ApplicationEx) getActivity().getApplication()).setTokenInMyUrls();
        }

        // All three children are added in one commit, each into its own container, so switching
        // tabs later only changes visibility. Clearing isFirst stops a later onActivityCreated on
        // the same instance, after its view is rebuilt, from adding a second set of children.
        if (isFirst) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            MySightingListFragment mySightingListFragment = new MySightingListFragment();
            transaction.add(R.id.mysighting_fragment_container, mySightingListFragment);

            MyDraftListFragment myDraftListFragment = new MyDraftListFragment();
            transaction.add(R.id.mydraft_fragment_container, myDraftListFragment);

            MyFavoritesListFragment myFavoritesListFragment = new MyFavoritesListFragment();
            transaction.add(R.id.myfavorite_fragment_container, myFavoritesListFragment);

            transaction.commit();
            isFirst = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The ids do not follow tab order: right1 is drafts, right2 is my sightings and right3 is
     * favorites. onClick and setMode depend on this mapping. Each label uses the same string that
     * setMode later shows as the page title for that tab.
     */
    private void initializeHeaderBar(View v) {
        FrameLayout fl_backButton = (FrameLayout) v.findViewById(R.id.bt_button_back);
        fl_backButton.setOnClickListener(new BackListenerForFragment(this));

        fl_mySightings_button = (FrameLayout) v.findViewById(R.id.bt_button_right2);
        fl_mySightings_button.setOnClickListener(this);
        fl_mySightings_button.setVisibility(View.VISIBLE);
        TextView tv_button_mySightings = (TextView) v.findViewById(R.id.tv_button_right2_text);
        tv_button_mySightings.setText(getResources().getString(R.string.MySightingsVTitle));

        fl_drafts_button = (FrameLayout) v.findViewById(R.id.bt_button_right1);
        fl_drafts_button.setOnClickListener(this);
        fl_drafts_button.setVisibility(View.VISIBLE);
        TextView tv_button_drafts = (TextView) v.findViewById(R.id.tv_button_right1_text);
        tv_button_drafts.setText(getResources().getString(R.string.DraftsVTitle));

        fl_favorites_button = (FrameLayout) v.findViewById(R.id.bt_button_right3);
        fl_favorites_button.setOnClickListener(this);
        fl_favorites_button.setVisibility(View.VISIBLE);
        TextView tv_button_favorites = (TextView) v.findViewById(R.id.tv_button_right3_text);
        tv_button_favorites.setText(getResources().getString(R.string.MyFavoritesVTitle));

        tv_page_title = (TextView) v.findViewById(R.id.tv_page_title);
    }

    @Override
    public void onClick(View v) {
        // Dispatch is by view id, so only the three right buttons bound in initializeHeaderBar
        // change the mode; any other id is ignored.
        switch (v.getId()) {
            case R.id.bt_button_right1: // drafts button
                setMode(MODE_DRAFTS);
                break;
            case R.id.bt_button_right2: // my sightings button
                setMode(MODE_MY_SIGHTINGS);
                break;
            case R.id.bt_button_right3: // favorites button
                setMode(MODE_FAVORITES);
                break;
            default:
                break;
        }
    }

    /**
     * Each branch sets the title, disables the active tab's button so it cannot be chosen again,
     * enables the other two, and shows one container. For example, setMode(MODE_FAVORITES) sets
     * the title to MyFavoritesVTitle, disables right3, enables right1 and right2, and leaves only
     * myfavorite_fragment_container visible. The field is assigned only inside a valid branch.
     */
    private void setMode(int mode) {
        if (mode == MODE_DRAFTS){
            this.mode = mode;
            this.tv_page_title.setText(R.string.DraftsVTitle);
            fl_mySightings_button.setEnabled(true);
            fl_favorites_button.setEnabled(true);
            fl_drafts_button.setEnabled(false);
            mysighting_fragment_container.setVisibility(View.GONE);
            myfavorite_fragment_container.setVisibility(View.GONE);
            mydraft_fragment_container.setVisibility(View.VISIBLE);
        } else if (mode == MODE_MY_SIGHTINGS){
            this.mode = mode;
            this.tv_page_title.setText(R.string.MySightingsVTitle);
            fl_mySightings_button.setEnabled(false);
            fl_favorites_button.setEnabled(true);
            fl_drafts_button.setEnabled(true);

            mysighting_fragment_container.setVisibility(View.VISIBLE);
            mydraft_fragment_container.setVisibility(View.GONE);
            myfavorite_fragment_container.setVisibility(View.GONE);

        } else if (mode == MODE_FAVORITES){
            this.mode = mode;
            this.tv_page_title.setText(R.string.MyFavoritesVTitle);
            fl_favorites_button.setEnabled(false);
            fl_mySightings_button.setEnabled(true);
            fl_drafts_button.setEnabled(true);

            myfavorite_fragment_container.setVisibility(View.VISIBLE);
            mysighting_fragment_container.setVisibility(View.GONE);
            mydraft_fragment_container.setVisibility(View.GONE);
        } else {
            throw new RuntimeException("unsupported mode");
        }
    }
}
