/*
 * Shows sighting details in a ViewPager, under a header of like, comment, sound and picture
 * buttons that act on the sighting passed to setSightingModel. Paging parameters come from the
 * arguments on first creation and from saved state afterwards, and go to
 * ViewPagerSightingDetailAdapter; each page the user swipes to is marked read. A like is flagged
 * on the model at once and sent on a background task. On a confirmed reply it is counted and
 * written to the local sighting table through setAsLiked; a failed reply clears the flag. The
 * comment button opens CommentFragment with the sighting id and the local row of the page on
 * screen.
 */
package com.daltetra.android.ui.main;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.daltetra.android.ApplicationEx;
import com.daltetra.android.R;
import com.daltetra.android.adapter.ViewPagerSightingDetailAdapter;
import com.daltetra.android.database.SightingTableManager;
import com.daltetra.android.http.APIConnector;
import com.daltetra.android.images.ViewImageActivity;
import com.daltetra.android.listener.BackListenerForFragment;
import com.daltetra.android.model.SightingModel;
import com.daltetra.android.soundrecording.PlaySoundActivity;
import com.daltetra.android.widget.SystemUiHelper;

import org.json.JSONObject;

public class SightDetailFragment extends Fragment implements View.OnClickListener {

    /**
     * Keys shared by the arguments and the saved state; onSaveInstanceState writes every one of
     * them back.
     */
    public static final String BUNDLE_KEY_TAG = "tag";
    public static final String BUNDLE_KEY_TODATE = "todate";
    public static final String BUNDLE_KEY_FROMDATE = "fromdate";
    public static final String BUNDLE_KEY_TOTAL = "rowtotal";
    public static final String BUNDLE_KEY_POSITION = "position";
    public static final String BUNDLE_KEY_ROWID = "rowId";
    public static final String BUNDLE_KEY_DISABLE_PAGE = "disablePage";
    /**
     * Selects how rows are found: below 3 a row is looked up in the table by page position and
     * date range, otherwise rowId is used as is.
     */
    private int mTag;
    private long mToDate;
    private long mFromDate;
    private int mTotal;
    private int mPosition;
    private int rowId;
    /**
     * Boxed, but always filled from getBoolean, which gives false for a missing key.
     */
    private Boolean mDisablePage;
    private ViewPager mPager;
    private ViewPagerSightingDetailAdapter mPagerAdapter;

    private FrameLayout btnHeaderPlaySound, btnHeaderShowPic, btnHeaderLike,
            btnHeaderComment;

    /**
     * Set by setSightingModel; onClick and the like task read it, so it must be set before any
     * header button is tapped.
     */
    private SightingModel birdSighting;
    private TextView tv_likecount, tv_commentcount;
    private ImageView iv_likethumb;
    private OnUnReadStateChangeListener mOnUnReadStateChangeListener;
    /**
     * Local table "sighting", created in onCreateView; setAsLiked skips the write while it is
     * null.
     */
    private SightingTableManager tm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemUiHelper.SetSystemUiFlags(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.activity_detail,
                container, false);

        // The arguments are read only on first creation; after recreation the saved state holds
        // the same keys.
        if (savedInstanceState == null) {
            mTotal = getArguments().getInt(BUNDLE_KEY_TOTAL);
            mPosition = getArguments().getInt(BUNDLE_KEY_POSITION);
            mTag = getArguments().getInt(BUNDLE_KEY_TAG);
            mToDate = getArguments().getLong(BUNDLE_KEY_TODATE);
            mFromDate = getArguments().getLong(BUNDLE_KEY_FROMDATE);
            rowId = getArguments().getInt(BUNDLE_KEY_ROWID);
            mDisablePage = getArguments().getBoolean(BUNDLE_KEY_DISABLE_PAGE);
        } else {
            mTotal = savedInstanceState.getInt(BUNDLE_KEY_TOTAL);
            mPosition = savedInstanceState.getInt(BUNDLE_KEY_POSITION);
            mTag = savedInstanceState.getInt(BUNDLE_KEY_TAG);
            mToDate = savedInstanceState.getLong(BUNDLE_KEY_TODATE);
            mFromDate = savedInstanceState.getLong(BUNDLE_KEY_FROMDATE);
            rowId = savedInstanceState.getInt(BUNDLE_KEY_ROWID);
            mDisablePage = savedInstanceState
                    .getBoolean(BUNDLE_KEY_DISABLE_PAGE);
        }

        FrameLayout headerBackButton = (FrameLayout) fragmentView
                .findViewById(R.id.bt_button_back);

        headerBackButton.setOnClickListener(new BackListenerForFragment(this));

        btnHeaderPlaySound = (FrameLayout) fragmentView
                .findViewById(R.id.btnHeaderPlaySound);
        btnHeaderPlaySound.setOnClickListener(this);
        // The sound and picture buttons stay hidden until setSightingModel shows them for a
        // sighting that has them.
        btnHeaderPlaySound.setVisibility(View.GONE);

        btnHeaderShowPic = (FrameLayout) fragmentView
                .findViewById(R.id.btnHeaderShowPic);
        btnHeaderShowPic.setOnClickListener(this);
        btnHeaderShowPic.setVisibility(View.GONE);

        btnHeaderLike = (FrameLayout) fragmentView
                .findViewById(R.id.btnHeaderLike);
        btnHeaderLike.setOnClickListener(this);

        btnHeaderComment = (FrameLayout) fragmentView
                .findViewById(R.id.btnHeaderComment);
        btnHeaderComment.setOnClickListener(this);

        tv_likecount = (TextView) fragmentView.findViewById(R.id.tv_likecount);
        tv_commentcount = (TextView) fragmentView
                .findViewById(R.id.tv_commentcount);

        iv_likethumb = (ImageView) fragmentView.findViewById(R.id.iv_likethumb);

        // A disabled pager shows one page: with rowtotal 20, for example, the adapter gets a count
        // of 1, and 1 is what gets saved.
        if (mDisablePage) {
            mTotal = 1;
        }

        mPager = (ViewPager) fragmentView.findViewById(R.id.vp_sightings_detail);

        // The adapter receives every paging parameter and builds its pages in the child fragment
        // manager.
        mPagerAdapter = new ViewPagerSightingDetailAdapter(
                getChildFragmentManager(), mTotal, mTag, mToDate, mFromDate,
                rowId);

        mPager.setAdapter(mPagerAdapter);

        mPager.setCurrentItem(mPosition);

        // The listener is attached after setCurrentItem, so the starting page is not marked read
        // here; only pages reached later are.
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // instantiateItem is used to reach the page fragment at that position so setAsRead
                // can run on it.
                SightingDetailPagerFragment page = (SightingDetailPagerFragment) mPagerAdapter
                        .instantiateItem(mPager, position);
                page.setAsRead();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Created once per fragment instance, so a rebuilt view keeps the same table manager.
        if (tm == null) {
            tm = new SightingTableManager(getActivity(),
                    "sighting");
        }

        return fragmentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putInt(BUNDLE_KEY_TOTAL, mTotal);
        outState.putInt(BUNDLE_KEY_TAG, mTag);
        outState.putInt(BUNDLE_KEY_POSITION, mPosition);
        outState.putLong(BUNDLE_KEY_TODATE, mToDate);
        outState.putLong(BUNDLE_KEY_FROMDATE, mFromDate);
        outState.putInt(BUNDLE_KEY_ROWID, rowId);
        outState.putBoolean(BUNDLE_KEY_DISABLE_PAGE, mDisablePage);

        super.onSaveInstanceState(outState);
    }

    public int getCurrentItemPosition() {

        // Needs the view, because mPager is set in onCreateView.
        return mPager.getCurrentItem();

    }

    /**
     * The local row of the page on screen, found as its page finds it.
     */
    private int getCurrentRowId() {
        // With mTag 1 and page 4 on screen, the table is asked for the row at position 4 between
        // mFromDate and mToDate; with mTag 3 or more, the rowId argument is returned.
        return mTag < 3 ? (int) tm.getSightingDetailRowId(mTag, getCurrentItemPosition(), mToDate, mFromDate) : rowId;
    }


    public void notifySightingListUpdate(int position) {
        // Forwards the position only when a listener is set; otherwise the call does nothing.
        if (mOnUnReadStateChangeListener != null) {
            mOnUnReadStateChangeListener.onUnReadStateChange(position);
        }
    }


    public void setSightingModel(SightingModel sightingModel) {
        this.birdSighting = sightingModel;
        // Visibility follows the model on every call, so a later model can hide buttons that an
        // earlier one showed.
        if (birdSighting.isHasImages()) {
            btnHeaderShowPic.setVisibility(View.VISIBLE);
        } else {
            btnHeaderShowPic.setVisibility(View.GONE);
        }
        if (birdSighting.isHasSound()) {
            btnHeaderPlaySound.setVisibility(View.VISIBLE);
            // With sound but no pictures, the play button is laid out to the left of the comment
            // button.
            if (birdSighting.isHasImages() == false) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) btnHeaderPlaySound
                        .getLayoutParams();
                layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.btnHeaderComment);
            }
        } else {
            btnHeaderPlaySound.setVisibility(View.GONE);
        }

        // A like already given shows the orange thumb and disables the button, so it cannot be
        // sent twice.
        if (birdSighting.getLikes().isLikedByUser()) {
            iv_likethumb.setImageResource(R.drawable.like_thumb_orange);
            btnHeaderLike.setEnabled(false);
            btnHeaderLike.setVisibility(View.VISIBLE);
        } else {
            iv_likethumb.setImageResource(R.drawable.like_thumb_white);
            btnHeaderLike.setEnabled(true);
            btnHeaderLike.setVisibility(View.VISIBLE);
        }
        btnHeaderComment.setVisibility(View.VISIBLE);

        // The counts come from the model; after a like, the task adds one before setAsLiked
        // redraws this.
        tv_likecount.setText(String.valueOf(birdSighting.getLikes().getCount()));
        tv_commentcount.setText(String.valueOf(birdSighting
                .getNumberOfComments()));
    }


    /**
     * Told the page position whenever notifySightingListUpdate is called; registered through
     * setOnUnReadStateChangeListener.
     */
    public static interface OnUnReadStateChangeListener {

        void onUnReadStateChange(int position);

    }


    public void setOnUnReadStateChangeListener(
            OnUnReadStateChangeListener listener) {
        mOnUnReadStateChangeListener = listener;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnHeaderLike:
                // Without a network connection the tap only shows an error toast and changes
                // nothing.
                if (((ApplicationEx) getActivity().getApplication())
                        .haveNetworkConnection()) {
                    // The flag is set before sending, so further taps are ignored while the
                    // request runs; onPostExecute clears it again on failure.
                    if (birdSighting.getLikes().isLikedByUser() == false) {
                        birdSighting.getLikes().setLikedByUser(true);
                        new TaskAddSightingLike().execute();
                    }
                } else {
                    Toast.makeText(getContext(),
                            getResources().getString(R.string.ComError),
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.btnHeaderComment:
                Fragment fragment = new CommentFragment();
                Bundle args = new Bundle();
                // CommentFragment gets the server sighting id and the local row, found as in
                // getCurrentRowId; the cast requires MainFragmentActivity as host.
                args.putInt("sightId", birdSighting.getId());
                args.putInt(BUNDLE_KEY_ROWID, getCurrentRowId());
                fragment.setArguments(args);
                ((MainFragmentActivity) getActivity()).openNewFragment(fragment, MainFragmentActivity.FRAGMENT_TAG_SIGHTING_COMMENTS);
                break;
            case R.id.btnHeaderPlaySound:
                // The sound and picture screens both get the sighting id and the species name,
                // falling back to the international name when the name is null.
                startActivityForResult(
                        new Intent()
                                .putExtra(
                                        "sightingId",
                                        birdSighting.getId())
                                .putExtra(
                                        "speciesName",
                                        (birdSighting.getBird()
                                                .getName() != null) ? birdSighting
                                                .getBird().getName()
                                                : birdSighting
                                                .getBird()
                                                .getInternationalName()).setClass(
                                        getActivity(), PlaySoundActivity.class), 0);
                break;
            case R.id.btnHeaderShowPic:
                startActivityForResult(
                        new Intent()
                                .putExtra(
                                        "sightingId",
                                        birdSighting.getId())
                                .putExtra(
                                        "speciesName",
                                        (birdSighting.getBird()
                                                .getName() != null) ? birdSighting
                                                .getBird().getName()
                                                : birdSighting
                                                .getBird()
                                                .getInternationalName()).setClass(
                                        getActivity(), ViewImageActivity.class),
                        0);
                break;

            default:
                break;
        }
    }


    /**
     * Refreshes the header, then writes the liked flag and the count to the local table, in the row
     * of the page on screen.
     */
    public void setAsLiked() {
        setSightingModel(birdSighting);
        if (tm != null) {
            long rowid = getCurrentRowId();
            // Flag and count are both written, so the stored row matches what the header now
            // shows.
            tm.updateRowAsLikedByUser(rowid, true);
            tm.updateRowLikeCount(rowid, birdSighting.getLikes().getCount());
        }
    }

    public SightingModel getSightingModel() {
        return birdSighting;
    }


    /**
     * Sends the like on a background thread; onPostExecute runs on the main thread. Only a Type 2
     * reply whose Data is true records the like.
     */
    private class TaskAddSightingLike extends AsyncTask<Void, Void, String> {

        // Taken while the screen is shown: the reply may come after the user has left it.
        private final Context context = getActivity().getApplicationContext();

        @Override
        protected String doInBackground(Void... params) {

            // Runs off the main thread; the response string is only parsed in onPostExecute.
            return APIConnector.AddSightingLike(birdSighting.getId());

        }


        @Override
        protected void onPostExecute(String response) {
            boolean liked = false;
            try {
                JSONObject reply = new JSONObject(response);
                // optInt and optBoolean give 0 and false for missing keys, so
                // {"Type":2,"Data":true} records a like while {"Type":2} or {"Type":1,"Data":true}
                // does not.
                liked = reply.optInt("Type") == 2 && reply.optBoolean("Data");
            } catch (Exception e) {
                // a missing or unreadable reply records no like
            }
            if (!liked) {
                // Not liked: a later tap sends it again.
                birdSighting.getLikes().setLikedByUser(false);
                Toast.makeText(context, context.getString(R.string.Error), Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(context,
                    context.getString(R.string.ToastLiked),
                    Toast.LENGTH_SHORT).show();
            // The count is raised locally, for example from 4 to 5, rather than read back from the
            // reply.
            birdSighting.getLikes().setLikedByUser(true);
            birdSighting.getLikes().setCount(birdSighting.getLikes().getCount() + 1);
            // Redraws the header from the model, now with the orange thumb and a disabled button,
            // then stores the flag and count for the page on screen.
            setAsLiked();

        }

    }
}
