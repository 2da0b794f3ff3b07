/*
 * Screen fragments extend this. onAttach takes the host as BaseActivity, keeps its
 * FragmentNavigation when it implements one, and builds a CommunicateServer with the stored user
 * token. onLoadData is the hook subclasses fill. loadFromServer asks the server for tasks after
 * the stored LastTaskId and calls that hook again once new tasks were stored. The static helpers
 * are shared with BaseDialogFragment, and a flag in BaseActivity keeps quiet server loads from
 * overlapping.
 */
package com.finance.ino.fragment;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.finance.ino.activity.BaseActivity;
import com.finance.ino.server.ApiClient;
import com.finance.ino.server.CustomCallListener;
import com.finance.ino.server.TaskApiService;
import com.finance.ino.server.result.ResultTask;
import com.finance.ino.utils.CommunicateServer;

import java.util.List;

import kotlin.Pair;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Base of the app's screens: the host activity, its navigation, the server calls and the reload
 * that every screen runs on resume (local data first, then the server's newer tasks).
 */
public abstract class BaseFragment extends Fragment implements OnBackPressed, OnLoadData {

    /**
     * Separate from BaseDialogFragment's field of the same name; every attach overwrites it with
     * the stored user value, or an empty string when none is stored.
     */
    public static String apiToken = "";

    private BaseActivity baseActivity;
    private FragmentNavigation mFragmentNavigation;
    private CommunicateServer communicateServer;
    private final TaskApiService apiService = ApiClient.INSTANCE.getClient().create(TaskApiService.class);

    public interface FragmentNavigation {
        /**
         * MainActivity implements these; the one-argument forms below pass null shared elements.
         */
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

    public static String getApiToken() {
        return apiToken;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        baseActivity = (BaseActivity) context;
        // Stays null when the host does not implement FragmentNavigation.
        if (context instanceof FragmentNavigation)
            mFragmentNavigation = (FragmentNavigation) context;
        apiToken = BaseActivity.Companion.getMyPrefs().getString("user", "");
        communicateServer = new CommunicateServer(baseActivity, apiToken);
    }

    public BaseActivity getBaseActivity() {
        return baseActivity;
    }

    public FragmentNavigation getMFragmentNavigation() {
        return mFragmentNavigation;
    }

    public TaskApiService getApiService() {
        return apiService;
    }

    public CommunicateServer getCommunicateServer() {
        return communicateServer;
    }

    public AlertDialog getProgress() {
        return baseActivity.progress;
    }

    public long getLastTaskId() {
        return lastTaskId(baseActivity);
    }

    /** Read on resume: loads the screen's data, which then asks the server for newer tasks. */
    public boolean getLoadData() {
        onLoadData(true);
        return true;
    }

    @Override
    public void onLoadData(boolean progress) {
    }

    /**
     * true lets the host go on with back, so MainActivity pops or finishes; a subclass returns
     * false when it handled back itself.
     */
    @Override
    public boolean onBackPressed() {
        return true;
    }

    public void onLoadFromServer(boolean progress) {
        loadFromServer(this, this, communicateServer, progress);
    }

    public void startForResult(DialogFragment fragment, int requestCode) {
        // The target lets the dialog send its result to this fragment's onActivityResult; the
        // class's simple name is the tag.
        fragment.setTargetFragment(this, requestCode);
        fragment.show(getParentFragmentManager(), fragment.getClass().getSimpleName());
    }

    public void startFragment(DialogFragment fragment) {
        fragment.show(getParentFragmentManager(), fragment.getClass().getSimpleName());
    }

    public void hideSoftInput() {
        hideSoftInput(getActivity() == null ? null : getActivity().getCurrentFocus());
    }

    public void hideSoftInput(View view) {
        keyboard(view, false);
    }

    public void showSoftInput(View view) {
        keyboard(view, true);
    }

    /** Shows the keyboard for the view, or hides it; BaseDialogFragment shares it. */
    static void keyboard(View view, boolean show) {
        if (view == null) return;
        InputMethodManager input = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            // Focus comes first, since the input method opens for the focused view.
            view.requestFocus();
            input.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else input.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    static long lastTaskId(BaseActivity activity) {
        // Long.parseLong throws NumberFormatException if the stored value is not a whole number.
        return Long.parseLong(activity.stringForQuery("SELECT `preference_value` FROM `tbl_Preferences` WHERE `preference_name` = 'LastTaskId';"));
    }

    /**
     * get_data with the stored LastTaskId; CommunicateServer runs the tasks it returns, and the
     * screen loads again when any arrived. Without progress the call runs quietly.
     */
    static void loadFromServer(final Fragment fragment, final OnLoadData screen, final CommunicateServer server, boolean progress) {
        final BaseActivity activity = (BaseActivity) fragment.getActivity();
        // No host activity means the fragment is detached. A set hasCall flag, set below while a
        // quiet load runs, drops this call whether or not progress was asked for.
        if (activity == null || BaseActivity.Companion.getHasCall())
            return;
        // Read before the call so the listener can tell whether tasks were stored. For example,
        // 120 before and 125 after reloads the screen quietly, while 120 both times does nothing.
        final long before = lastTaskId(activity);
        final CustomCallListener listener = (result, status, message) -> {
            // isAdded keeps a screen that left while the call ran from reloading.
            if (fragment.isAdded() && lastTaskId(activity) != before)
                screen.onLoadData(false);
        };
        Call<ResultTask> call = ApiClient.INSTANCE.getClient().create(TaskApiService.class)
                .getData(server.getApiToken(), 5, String.valueOf(before));
        if (progress) {
            server.sendData(call, listener);
            return;
        }
        // Only the quiet path sets the flag here, and both callbacks clear it, so a failed call
        // does not block later loads.
        BaseActivity.Companion.setHasCall(true);
        call.enqueue(new Callback<ResultTask>() {
            @Override
            public void onResponse(@NonNull Call<ResultTask> call, @NonNull Response<ResultTask> response) {
                BaseActivity.Companion.setHasCall(false);
                ResultTask body = response.body();
                // A missing body, or any status other than "success", stores nothing and doesn't
                // reload.
                if (body != null && body.getStatus().equals("success")) {
                    server.insertTaskToTable(body.getTask());
                    listener.onResult(true, body.getStatus(), body.getMessage());
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResultTask> call, @NonNull Throwable t) {
                BaseActivity.Companion.setHasCall(false);
            }
        });
    }
}
