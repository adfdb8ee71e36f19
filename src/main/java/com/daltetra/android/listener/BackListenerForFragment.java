/*
 * Sends back-button clicks from a fragment's view to its hosting MainFragmentActivity, which must
 * be the fragment's activity for the cast to hold.
 */
package com.daltetra.android.listener;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.daltetra.android.R;
import com.daltetra.android.ui.main.MainFragmentActivity;

public class BackListenerForFragment implements View.OnClickListener{

    private Fragment mFragment;

    public BackListenerForFragment(Fragment fragment){
        mFragment = fragment;
    }
    @Override
    public void onClick(View v) {
        // Only the back button id is handled; clicks from other views are ignored.
        switch (v.getId()){
            case R.id.bt_button_back:
                ((MainFragmentActivity)mFragment.getActivity()).BackButtonClick();
                break;
            default:
                break;
        }
    }
}
