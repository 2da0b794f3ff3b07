/*
 * Gives dialog screens the same host access as BaseFragment. onAttach casts the host to
 * BaseActivity, reads the stored user token and builds a CommunicateServer with it. The keyboard,
 * last-task and server-load helpers delegate to BaseFragment's static methods. The activity and
 * server getters return null until onAttach has run.
 */
package com.finance.ino.fragment;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.finance.ino.activity.BaseActivity;
import com.finance.ino.server.ApiClient;
import com.finance.ino.server.TaskApiService;
import com.finance.ino.utils.CommunicateServer;

/**
 * Base of the pickers and other full-screen dialogs: the same server access and reload as
 * BaseFragment; results go back through the target fragment's onActivityResult.
 */
public abstract class BaseDialogFragment extends DialogFragment implements OnLoadData {

    /**
     * Static, so shared by all instances; each attach overwrites it with the stored user value, or
     * an empty string when none is stored.
     */
    public static String apiToken = "";

    private BaseActivity baseActivity;
    private CommunicateServer communicateServer;
    private final TaskApiService apiService = ApiClient.INSTANCE.getClient().create(TaskApiService.class);

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        baseActivity = (BaseActivity) context;
        apiToken = BaseActivity.Companion.getMyPrefs().getString("user", "");
        communicateServer = new CommunicateServer(baseActivity, apiToken);
    }

    public BaseActivity getBaseActivity() {
        return baseActivity;
    }

    public TaskApiService getApiService() {
        return apiService;
    }

    public CommunicateServer getCommunicateServer() {
        return communicateServer;
    }

    public long getLastTaskId() {
        return BaseFragment.lastTaskId(baseActivity);
    }

    /**
     * Starts a load with progress and always returns true. onLoadData does nothing until a
     * subclass overrides it.
     */
    public boolean getLoadData() {
        onLoadData(true);
        return true;
    }

    @Override
    public void onLoadData(boolean progress) {
    }

    public void onLoadFromServer(boolean progress) {
        BaseFragment.loadFromServer(this, this, communicateServer, progress);
    }

    public void hideSoftInput() {
        // Uses the focused view of the dialog's own window, since the dialog's fields are not in
        // the activity's window.
        View view = getDialog() == null ? null : getDialog().getCurrentFocus();
        if (view != null)
            hideSoftInput(view);
    }

    public void hideSoftInput(View view) {
        BaseFragment.keyboard(view, false);
    }

    public void showSoftInput(View view) {
        BaseFragment.keyboard(view, true);
    }
}
