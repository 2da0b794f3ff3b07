/*
 * Gives sign-in fragments their host as BaseActivity and, when the host implements the nested
 * FragmentNavigation, its navigation; both are set in onAttach. Back defaults to true, letting the
 * host handle it. hideSoftInput hides the keyboard for the activity's focused view through
 * BaseFragment's helper.
 */
package com.finance.ino.fragment;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.finance.ino.activity.BaseActivity;

/**
 * Base of the sign-in screens hosted by UserActivity.
 */
public abstract class BaseUserFragment extends Fragment implements OnBackPressed {

    private BaseActivity baseActivity;
    private FragmentNavigation mFragmentNavigation;

    /** The same navigation as BaseFragment's, under the name UserActivity implements. */
    public interface FragmentNavigation extends BaseFragment.FragmentNavigation {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        baseActivity = (BaseActivity) context;
        // A host implementing only BaseFragment.FragmentNavigation is not enough; the navigation
        // then stays null.
        if (context instanceof FragmentNavigation)
            mFragmentNavigation = (FragmentNavigation) context;
    }

    public BaseActivity getBaseActivity() {
        return baseActivity;
    }

    public FragmentNavigation getMFragmentNavigation() {
        return mFragmentNavigation;
    }

    public AlertDialog getProgress() {
        return baseActivity.progress;
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    public void hideSoftInput() {
        BaseFragment.keyboard(getActivity() == null ? null : getActivity().getCurrentFocus(), false);
    }
}
