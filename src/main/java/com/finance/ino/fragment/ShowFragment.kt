/*
 * Builds the reports tab: it inflates its layout, pads its top view for the status bar, and maps
 * each button or row to a screen. Each of these taps, except the tax row, builds a fresh fragment
 * through its newInstance factory and pushes it with the inherited mFragmentNavigation. Because of
 * this, every visit starts a new instance rather than reusing an old one. onResume reads the
 * inherited loadData property. onLoadData passes the progress flag straight to onLoadFromServer
 * without touching any view.
 */
package com.finance.ino.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.finance.ino.R
import com.finance.ino.cheque.fragment.ChequeFragment
import com.finance.ino.document.fragment.DocumentFragment
import com.finance.ino.invoice.list.InvoiceFragment
import com.finance.ino.movement.MovementFragment
import com.finance.ino.report.balancesheet.BalanceSheetFragment
import com.finance.ino.report.capitalstatemant.CapitalStatementFragment
import com.finance.ino.report.dailyoffice.DailyOfficeFragment
import com.finance.ino.report.exploreaccounts.ExplorerAccountsFragment
import com.finance.ino.report.income.IncomeStatementFragment
import com.finance.ino.report.inventory.InventoryFragment
import com.finance.ino.report.ledger.LedgeFragment
import com.finance.ino.report.trialbalance.TrialBalanceFragment
import com.finance.materialdesigntoast.MDToast
import kotlinx.android.synthetic.main.fragment_tab_show.view.*

class ShowFragment : BaseFragment() {
    companion object {
        fun newInstance(): ShowFragment {
            // An empty Bundle is set as the arguments, so arguments is non-null even though no
            // values are passed.
            val args = Bundle()
            val fragment = ShowFragment()
            fragment.arguments = args
            return fragment
        }
    }
    /***************************************** onCreateView ******************************************************/
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_tab_show, container, false)
    }
    /***************************************** onViewCreated ******************************************************/
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The top padding equals baseActivity.statusBarHeight; the !! throws if baseActivity is
        // still null when the view is created.
        view.view_top.setPadding(0, baseActivity!!.statusBarHeight, 0, 0)


        // The cheque and invoice screens receive a false flag from this tab, while every screen
        // pushed below takes no arguments.
        view.btn_cheque.setOnClickListener {
            mFragmentNavigation!!.pushFragment(
                ChequeFragment.newInstance(
                    false
                )
            )
        }
        view.btn_invoice.setOnClickListener {

            mFragmentNavigation!!.pushFragment(
                InvoiceFragment.newInstance(
                    false
                )
            )
        }
        // mFragmentNavigation is read only when the button is tapped, so it must be non-null by
        // then or the !! throws.
        view.btn_transactions.setOnClickListener {
            mFragmentNavigation!!.pushFragment(
                MovementFragment.newInstance()
            )
        }
        view.btn_documents.setOnClickListener {

            mFragmentNavigation!!.pushFragment(
                DocumentFragment.newInstance()
            )
        }
        // The report rows from here on follow the same pattern: each tap creates a new report
        // fragment and pushes it, so two quick taps can push two instances.
        view.linear_inventory.setOnClickListener {

            mFragmentNavigation!!.pushFragment(
                InventoryFragment.newInstance()
            )
        }
        view.linear_cost_and_benefit.setOnClickListener {
            mFragmentNavigation!!.pushFragment(
                IncomeStatementFragment.newInstance()
            )
        }
        view.linear_balance_sheet.setOnClickListener {
            mFragmentNavigation!!.pushFragment(
                BalanceSheetFragment.newInstance()
            )
        }
        view.linear_daily_office.setOnClickListener {
            mFragmentNavigation!!.pushFragment(
                DailyOfficeFragment.newInstance()
            )
        }
        view.linear_trial_balance.setOnClickListener {

            mFragmentNavigation!!.pushFragment(
                TrialBalanceFragment.newInstance()
            )
        }
        view.linear_capital.setOnClickListener {

            mFragmentNavigation!!.pushFragment(
                CapitalStatementFragment.newInstance()
            )
        }
        // The explorer and ledger rows behave like the other reports; none of these screens is
        // given any state from this fragment.
        view.linear_explorer_accounts.setOnClickListener {

            mFragmentNavigation!!.pushFragment(
                ExplorerAccountsFragment.newInstance()
            )
        }
        view.linear_ledge.setOnClickListener {

            mFragmentNavigation!!.pushFragment(
                LedgeFragment.newInstance()
            )
        }
        // This row does not navigate anywhere; it only shows a long info toast built with the
        // fragment's context.
        view.linear_tax.setOnClickListener {
            MDToast.makeText(
                context,
                "تکمیل در آپدیت بعدی",
                MDToast.LENGTH_LONG,
                MDToast.TYPE_INFO
            ).show()
        }


    }

    override fun onResume() {
        super.onResume()
        // This reads the inherited loadData property and discards the value, so only the getter's
        // side effects run on resume.
        loadData

    }

    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)
        // No view is touched here, so unlike BusinessFragment there is no null-view guard before
        // onLoadFromServer.
        onLoadFromServer(progress)
    }

}
