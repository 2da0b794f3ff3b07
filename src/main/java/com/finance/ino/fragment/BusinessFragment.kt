/*
 * Builds the business tab: it inflates its layout, wires each row to a screen, and fills the
 * header from stored preferences. Row taps push a new fragment through the inherited
 * mFragmentNavigation. The edit button is the exception and starts FragmentActivity instead. On
 * each onResume the inherited loadData property is read. onLoadData first shows the cached icon,
 * business name and financial-year title, then calls onLoadFromServer.
 */
package com.finance.ino.fragment

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.finance.ino.R
import com.finance.ino.activity.FragmentActivity
import com.finance.ino.balance.fragment.AccountsBalanceFragment
import com.finance.ino.contact.fragment.ContactFragment
import com.finance.ino.fragment.adapter.FinanceYearsAdapter
import com.finance.ino.product.fragment.ProductFragment
import com.finance.ino.setting.AboutFragment
import com.finance.ino.setting.SettingFragment
import com.finance.ino.source.fragment.SourceFragment
import kotlinx.android.synthetic.main.fragment_tab_business.view.*

class BusinessFragment : BaseFragment() {
    private var mAdapter: FinanceYearsAdapter? = null
    companion object {
        /**
         * An empty Bundle is set as the arguments, so arguments is non-null even though no values
         * are passed.
         */
        fun newInstance(): BusinessFragment {
            val args = Bundle()
            val fragment = BusinessFragment()
            fragment.arguments = args
            return fragment
        }
    }
    /***************************************** onAttach ******************************************************/
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The adapter is rebuilt on every attach against the newly attached context, with null as
        // its first argument.
        mAdapter = FinanceYearsAdapter(null, context)
    }
    /***************************************** onCreateView ******************************************************/
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_tab_business, container, false)
    }

    /***************************************** onViewCreated ******************************************************/
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The top padding equals baseActivity.statusBarHeight, so baseActivity must already be set
        // when the view is created, or the !! throws.
        view.linear_top.setPadding(0, baseActivity!!.statusBarHeight, 0, 0)

        view.btn_finance_years.setOnClickListener {
        }
        // This button opens a separate FragmentActivity, which is told what to show through the
        // "FragmentName" extra, instead of pushing onto mFragmentNavigation like the rows below.
        view.btn_edit.setOnClickListener {
            val intent = Intent(context, FragmentActivity::class.java)
            intent.putExtra("FragmentName", "ShopSettingFragment")
            startActivity(intent)
        }

        view.linear_safes_bank.setOnClickListener {
            // mFragmentNavigation is dereferenced when the row is tapped, not when the listener is
            // set, so it must be non-null by the time the user taps any row.
            mFragmentNavigation!!.pushFragment(
                SourceFragment.Companion.newInstance(
                    "",
                    false
                )
            )
        }

        view.linear_product.setOnClickListener { mFragmentNavigation!!.pushFragment(ProductFragment.newInstance(false)) }

        view.linear_contact.setOnClickListener {
            mFragmentNavigation!!.pushFragment(
                ContactFragment.newInstance(
                    false,
                    false
                )
            )
        }

        view.linear_account_balance.setOnClickListener {
            mFragmentNavigation!!.pushFragment(
                AccountsBalanceFragment.newInstance()
            )
        }
        view.linear_setting.setOnClickListener { mFragmentNavigation!!.pushFragment(SettingFragment.newInstance()) }
        view.linear_about_us.setOnClickListener { mFragmentNavigation!!.pushFragment(AboutFragment.newInstance()) }

    }
    /********************************************** lifecycle ***************************************************/
    override fun onResume() {
        super.onResume()
        // This reads the inherited loadData property and discards the value, so only the getter's
        // side effects matter here.
        loadData

    }
    /*************************************onLoadData *************************************************/
    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)
        // This guards against calls made before onCreateView or after the view is destroyed,
        // because the requireView() calls below would throw IllegalStateException.
        if (view == null) return
        val res: Resources = requireContext().getResources()

        // The drawable name is taken from the "BusinessIcon" preference; getIdentifier returns 0
        // when no drawable with that name exists in this package.
        val resID: Int = res.getIdentifier(baseActivity!!.helper!!.getPreferences("BusinessIcon"),
            "drawable", requireContext().getPackageName())
        requireView().img_profile.setImageResource(resID)

        requireView().tv_profile.text = baseActivity!!.helper!!.getPreferences("BusinessName")
        // Both labels are overwritten on every load, so they always reflect the current stored
        // business name and financial-year title.
        requireView().tv_finance_years.text = baseActivity!!.helper!!.getPreferences("FinancialYearTitle")

        // The server load is called only after the stored values are on screen, so the header
        // first shows cached data.
        onLoadFromServer(progress)
    }
}
