package com.dalderel.letsapp;

import android.support.v4.app.Fragment;

/**
 * Base of the fragments shown in a {@link BaseAuthenticatedActivity}.
 */
public class BaseFragment extends Fragment {

    public BaseAuthenticatedActivity getAuthenticatedActivity() {
        return (BaseAuthenticatedActivity) getActivity();
    }
}
