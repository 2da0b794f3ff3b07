package com.finance.ino.fragment;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.finance.ino.activity.BaseActivity;

import java.util.List;

import kotlin.Pair;

/**
 * Base of the sign-in screens hosted by UserActivity.
 */
public abstract class BaseUserFragment extends Fragment implements OnBackPressed {

    private BaseActivity baseActivity;
    private FragmentNavigation mFragmentNavigation;

    public interface FragmentNavigation {
        void pushFragment(@NonNull Fragment fragment, List<Pair<View, String>> sharedElementList);

        void replaceFragment(@NonNull Fragment fragment, List<Pair<View, String>> sharedElementList);

        void popFragment();

        default void pushFragment(@NonNull Fragment fragment) {
            pushFragment(fragment, null);
        }

        default void replaceFragment(@NonNull Fragment fragment) {
            replaceFragment(fragment, null);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        baseActivity = (BaseActivity) context;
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
        View view = getActivity() == null ? null : getActivity().getCurrentFocus();
        if (view != null)
            ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
