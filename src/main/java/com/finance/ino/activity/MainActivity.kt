/*
 * Hosts the tab screens in one FragNavController and forwards each screen's navigation requests to
 * it, so pushes, replaces and pops change the selected tab's stack. The back key asks the current
 * fragment first. It then pops, or at a tab's root closes the database and leaves. The
 * controller's stacks are saved with the activity's state and rebuilt in onCreate.
 */
package com.finance.ino.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.finance.fragnav.FragNavController
import com.finance.ino.R
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.fragment.BusinessFragment
import com.finance.ino.fragment.HomeFragment
import com.finance.ino.fragment.OnBackPressed
import com.finance.ino.fragment.ShowFragment
import com.finance.ino.fragment.TransactionFragment
import kotlinx.android.synthetic.main.activity_main.*

/**
 * The main screen: the four tabs (home, transactions, reports, business), each with its own
 * stack, and the "new" action that opens a new invoice, receipt, payment, transfer or document.
 */
class MainActivity : BaseActivity(), BaseFragment.FragmentNavigation, FragNavController.TransactionListener {

    private val fragNavController: FragNavController = FragNavController(supportFragmentManager, R.id.main_content)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // List order is tab order: positions 0 to 3 here must match the order of the tab views
        // wired below.
        fragNavController.rootFragments = listOf<Fragment>(
            HomeFragment.newInstance(),
            TransactionFragment.newInstance(),
            ShowFragment.newInstance(),
            BusinessFragment.newInstance()
        )
        // Set before initialize so the first tab's onTabTransaction reaches this activity.
        // initialize opens tab 0 on a fresh start and the saved tab after recreation.
        fragNavController.transactionListener = this
        fragNavController.initialize(0, savedInstanceState)

        listOf(tab_home, tab_transaction, tab_show, tab_business).forEachIndexed { index, tab ->
            tab.setOnClickListener { fragNavController.switchTab(index) }
        }

        // The names FragmentActivity opens with its slide-up animation, for a new record
        val names = arrayOf("CartFragment", "ReceiveFragment", "PaymentFragment", "TransferFragment", "DocumentFragment")
        // The chosen item's position picks the name at the same position. For example, the third
        // item starts FragmentActivity with "PaymentFragment".
        btn_new.setOnClickListener {
            AlertDialog.Builder(this, R.style.MyDialogTheme)
                .setItems(arrayOf("فاکتور جدید", "دریافت", "پرداخت", "انتقال", "سند حسابداری")) { _, which ->
                    startActivity(Intent(this, FragmentActivity::class.java).putExtra("FragmentName", names[which]))
                }
                .show()
        }
    }

    // The shared elements are ignored here and in replaceFragment; the controller only pushes or
    // replaces.
    override fun pushFragment(fragment: Fragment, sharedElementList: List<Pair<View, String>>?) {
        fragNavController.pushFragment(fragment)
    }

    override fun replaceFragment(fragment: Fragment, sharedElementList: List<Pair<View, String>>?) {
        fragNavController.replaceFragment(fragment)
    }

    override fun popFragment() {
        fragNavController.popFragment()
    }

    override fun onTabTransaction(fragment: Fragment?, index: Int) {
    }

    override fun onFragmentTransaction(fragment: Fragment?, transactionType: FragNavController.TransactionType) {
    }

    override fun onBackPressed() {
        // The cast requires the fragment on top of each stack to implement OnBackPressed. A false
        // return means the fragment handled back itself, and nothing more happens.
        val fragment = fragNavController.getCurrentFrag() as OnBackPressed
        if (fragment.onBackPressed()) {
            if (!fragNavController.isRootFragment) {
                fragNavController.popFragment()
            } else {
                // Leaving from a tab root closes the activity's database and clears db before the
                // activity goes on with back.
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
