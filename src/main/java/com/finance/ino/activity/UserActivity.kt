/*
 * Hosts the user screen as the single root fragment of a FragNavController in the fragment_user
 * container. It also serves as the navigation host that user fragments call to push, replace or
 * pop. Every tab or fragment transaction closes the soft keyboard, and the controller's state is
 * saved and passed back to initialize on recreation. Back presses go first to the current
 * fragment, which can consume them.
 */
package com.finance.ino.activity

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import com.finance.fragnav.FragNavController
import com.finance.ino.R
import com.finance.ino.fragment.BaseUserFragment
import com.finance.ino.fragment.OnBackPressed
import com.finance.ino.user.UserFragment

class UserActivity : BaseActivity(), BaseUserFragment.FragmentNavigation, FragNavController.TransactionListener {

    /**
     * Bound to fragment_user; the root fragments and listener must be set before initialize.
     */
    private val fragNavController: FragNavController = FragNavController(supportFragmentManager, R.id.fragment_user)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user)


        val fragmentUser = mutableListOf<Fragment>(
                UserFragment()
        )
        fragNavController.rootFragments = fragmentUser
        fragNavController.transactionListener = this
        // Opens tab 0, the only root; a non-null savedInstanceState restores the saved stack
        // instead.
        fragNavController.initialize(0, savedInstanceState)

    }

    override fun onTabTransaction(fragment: Fragment?, index: Int) {
        hideSoftInput()
    }

    override fun onFragmentTransaction(fragment: Fragment?, transactionType: FragNavController.TransactionType) {
        hideSoftInput()
    }

    fun hideSoftInput() {
        if (currentFocus != null) {
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }
    }


    //*************************************************************************************
    override fun pushFragment(fragment: Fragment, sharedElementList: List<Pair<View, String>>?) {
        fragNavController.pushFragment(fragment)
    }

    override fun replaceFragment(fragment: Fragment, sharedElementList: List<Pair<View, String>>?) {
        fragNavController.replaceFragment(fragment)
    }

    override fun popFragment() {
        fragNavController.popFragment()
    }

    override fun onBackPressed() {
        // The current fragment must implement OnBackPressed. If it returns false the press is
        // consumed and nothing else happens. If it returns true, a pushed fragment is popped, or
        // at the root the database is closed and nulled before the default back handling.
        val fragment = fragNavController.getCurrentFrag() as OnBackPressed
        if (fragment.onBackPressed()){
            if (!fragNavController.isRootFragment) {
                fragNavController.popFragment()
            } else {
                db!!.close()
                db = null
                super.onBackPressed()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        fragNavController.onSaveInstanceState(outState)
    }


}
