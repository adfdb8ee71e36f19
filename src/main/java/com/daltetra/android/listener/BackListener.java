package com.daltetra.android.listener;

import android.app.Activity;
import android.view.View;

import com.daltetra.android.R;

/**
 * The activity counterpart of BackListenerForFragment: the back button closes the activity.
 */
public class BackListener implements View.OnClickListener {

    private Activity mActivity;

    public BackListener(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onClick(View v) {
        // Only the back button reacts.
        switch (v.getId()) {
            case R.id.bt_button_back:
                mActivity.finish();
                break;
            default:
                break;
        }
    }
}
