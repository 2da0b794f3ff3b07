/*
 * Runs a two-step first-run setup. Users with no saved user name are sent to UserActivity;
 * everyone else sees the business information and general setting fragments as tabs of a
 * FragNavController, starting at the step saved in the StartStep preference. The next button asks
 * the current fragment, through OnDonePressed and a StartCallListener, to finish its step. On
 * success it moves forward, or on the last step reports StartStep as true to the server and opens
 * MainActivity. The previous button reports StartStep as 1 before stepping back. index holds the
 * shared step state, and getData must run after every change to it to redraw the step indicators.
 */
package com.finance.ino.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.finance.fragnav.FragNavController
import com.finance.ino.R
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.fragment.OnDonePressed
import com.finance.ino.server.ApiClient
import com.finance.ino.server.CustomCallListener
import com.finance.ino.server.TaskApiService
import com.finance.ino.server.result.ResultTask
import com.finance.ino.setting.BusinessInformationFragment
import com.finance.ino.setting.GeneralSettingFragment
import com.finance.ino.utils.CommunicateServer
import com.finance.materialdesigntoast.MDToast
import kotlinx.android.synthetic.main.activity_start.*
import retrofit2.Call

/**
 * Serves as the navigation host that fragments call and as the controller's transaction listener,
 * so every fragment switch closes the keyboard.
 */
class StartActivity : BaseActivity(), BaseFragment.FragmentNavigation, FragNavController.TransactionListener {

    /**
     * Built with the activity from supportFragmentManager and the fragment_step container; root
     * fragments, listener and hide strategy must be set before initialize.
     */
    val fragNavController: FragNavController = FragNavController(supportFragmentManager, R.id.fragment_step)
    /**
     * Zero-based position of the current step: 0 is business information and 1 is general
     * settings. The buttons and getData read it.
     */
    var index: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)


        // *** check valid user ***
        val user = myPrefs!!.getString("user", "")!!
        // A blank stored user means nobody has signed in, so the user screen is opened and this
        // activity finishes.
        if (user.isBlank()){
            // *** not found ***
            val intent = Intent(this, UserActivity::class.java)
            this.startActivity(intent)
            this.finish()
        }
        // Shared by both button handlers to send preference updates for this user.
        val server = CommunicateServer(this, user)


        // *** start step ***
        val fragmentStart = mutableListOf<Fragment>(
                BusinessInformationFragment.newInstance(true),
                GeneralSettingFragment.newInstance(true)
        )
        // The list order fixes the step positions. The saved StartStep is one-based, so a stored 2
        // becomes index 1 and initialize opens the general settings tab directly.
        fragNavController.rootFragments = fragmentStart
        fragNavController.transactionListener = this
        fragNavController.fragmentHideStrategy = 0
        // *** check saved step ***
        index = helper!!.getPreferences("StartStep").toInt() - 1
        // *** start ***
        fragNavController.initialize(index, savedInstanceState)


        // Every step fragment must implement OnDonePressed or the cast throws. The fragment
        // decides when its step is complete and reports back through the callback.
        btn_next.setOnClickListener {
            // *** complete this step ***
            val fragment = fragNavController.getCurrentFrag() as OnDonePressed
            // With two steps this is true only at index 0.
            if (index < fragmentStart.size - 1) {
                // *** next step ***
                fragment.onDonePressed(object : StartCallListener {
                    override fun onResult(success: Boolean) {
                        if (success) {
                            // The index advances before switchTab and getData, so 0 becomes 1, the
                            // second radio is checked and the button shows the launch label.
                            index = index + 1
                            fragNavController.switchTab(index)
                            getData()
                        }
                    }
                })
            } else {
                // *** start app ***
                fragment.onDonePressed(object : StartCallListener {
                    override fun onResult(success: Boolean) {
                        if (success) {
                            // On the last step StartStep is set to true on the server. The task id
                            // is read fresh from the local table at this moment.
                            var call: Call<ResultTask> = ApiClient.client.create(TaskApiService::class.java).updatePreference(user, 5, lastTaskId, "StartStep", "true")
                            server.sendData(call, object : CustomCallListener {
                                override fun onResult(success: Boolean, error: String, message: String) {
                                    // A failed call leaves the user on the last step with nothing
                                    // changed.
                                    if (success){
                                        // *** go to main ***
                                        MDToast.makeText(this@StartActivity, "راه اندازی با موفقیت انجام شد", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                                        val intent = Intent(this@StartActivity, MainActivity::class.java)
                                        this@StartActivity.startActivity(intent)
                                        this@StartActivity.finish()
                                    }
                                }
                            })
                        }
                    }
                })

            }
        }
        // getData hides this button at index 0, so it is pressed only from the second step.
        btn_previous.setOnClickListener {
            // Takes the previous step at click time; index moves to it only once the server
            // confirms.
            val currentIndex = index - 1
            // Writing 1 means a later start resumes at index 0.
            var call: Call<ResultTask> = ApiClient.client.create(TaskApiService::class.java).updatePreference(user, 5, lastTaskId, "StartStep", "1")
            server.sendData(call, object : CustomCallListener {
                override fun onResult(success: Boolean, error: String, message: String) {
                    if (success){
                        index = currentIndex
                        fragNavController.switchTab(currentIndex)
                        getData()
                    }
                }
            })
        }


    }

    override fun onResume() {
        super.onResume()
        // Redraws the indicators each time the activity returns, including right after onCreate,
        // so they match the restored index.
        getData()
    }

    /**
     * Maps index to the checked radio, the text colors, the previous button's visibility and the
     * next label. Any index other than 0 or 1 leaves the views as they are.
     */
    fun getData() {
        when (index) {
            0 -> {
                radio_step1.isChecked = true
                radio_step2.isChecked = false
                tv_step1.setTextColor(Color.WHITE)
                tv_step2.setTextColor(ContextCompat.getColor(this, R.color.main_color))
                btn_previous.visibility = View.GONE
                btn_next.text = "بعدی"
            }
            1 -> {
                radio_step1.isChecked = false
                radio_step2.isChecked = true
                tv_step1.setTextColor(ContextCompat.getColor(this, R.color.main_color))
                tv_step2.setTextColor(Color.WHITE)
                btn_previous.visibility = View.VISIBLE
                btn_next.text = "راه اندازی"
            }
        }
    }

    /**
     * Recomputed on every access by reading LastTaskId from the local preferences table. A value
     * that is not a number makes toLong throw.
     */
    val lastTaskId: Long
        get() {
            val query = "SELECT `preference_value` FROM `tbl_Preferences` " +
                    "WHERE `preference_name` = 'LastTaskId';"
            return stringForQuery(query).toLong()
        }

    /**
     * Acts only when a view has focus, since the window token comes from that view.
     */
    fun hideSoftInput() {
        if (currentFocus != null) {
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }
    }

    //*************************************************************************************

    override fun pushFragment(fragment: Fragment, sharedElementList: List<Pair<View, String>>?) {
        // The shared element pairs are ignored; the controller changes fragments without them.
        fragNavController.pushFragment(fragment)
    }

    override fun replaceFragment(fragment: Fragment, sharedElementList: List<Pair<View, String>>?) {
        fragNavController.replaceFragment(fragment)
    }

    override fun popFragment() {
        fragNavController.popFragment()
    }

    override fun onTabTransaction(fragment: Fragment?, index: Int) {
        // Closes the keyboard on every tab change so it does not stay open over the next step.
        hideSoftInput()
    }

    override fun onFragmentTransaction(fragment: Fragment?, transactionType: FragNavController.TransactionType) {
        hideSoftInput()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the controller's stack so initialize in onCreate can rebuild it from
        // savedInstanceState.
        fragNavController.onSaveInstanceState(outState)
    }

    override fun onBackPressed() {
        // Back first pops within the current step's stack. Only at a root fragment is the database
        // closed and cleared, before the default back handling leaves the activity.
        if (!fragNavController.isRootFragment) {
            fragNavController.popFragment()
        } else {
            db!!.close()
            db = null
            super.onBackPressed()
        }
    }

}
