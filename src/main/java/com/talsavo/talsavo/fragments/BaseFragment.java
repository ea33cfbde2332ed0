/*
 * Fragment base whose helpers cast the hosting activity to BaseActivity to reach its DataManager
 * and its support action bar, so both helpers need the fragment attached to such an activity.
 */
package com.talsavo.talsavo.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.talsavo.talsavo.DataManager;
import com.talsavo.talsavo.activities.BaseActivity;

public class BaseFragment extends Fragment {
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
    public DataManager getDataManager() {
        return ((BaseActivity) getActivity()).getDataManager();
	}
    
    public void setActionBarTitle(int resId){
    	((BaseActivity) getActivity()).getSupportActionBar().setTitle(resId);
    }
}
