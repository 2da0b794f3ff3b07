/*
 * Shows a full-screen dialog listing banks and hands the picked bank back to the fragment that
 * opened it. The adapter is created empty in onAttach and attached to the list in onViewCreated.
 * onResume then fills it from the parallel name, image and color arrays held by the activity's
 * helper. A tap packs the bank's name and image into an Intent, calls the target fragment's
 * onActivityResult with RESULT_OK, and closes the dialog.
 */
package com.finance.ino.source.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.finance.ino.R
import com.finance.ino.fragment.BaseDialogFragment
import com.finance.ino.items.BankItems
import com.finance.ino.source.adapter.BankAdapter
import com.finance.ino.utils.DividerItemDecoration
import kotlinx.android.synthetic.main.fragment_bank.view.*

class BankFragment : BaseDialogFragment() {

    // Created in onAttach, which runs before onViewCreated and onResume, the two places that use
    // it.
    private lateinit var mAdapter: BankAdapter

    companion object {
        fun newInstance(): BankFragment {
            val args = Bundle()
            val fragment = BankFragment()
            fragment.arguments = args
            return fragment
        }
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        setHasOptionsMenu(true)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogFragment)

        // Starts with no data; fillBankData supplies the list on each resume.
        mAdapter = BankAdapter(null)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_bank, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // Top padding equal to the status bar height keeps the toolbar content below the status
        // bar.
        view.appbar_toolbar.setPadding(0, baseActivity!!.statusBarHeight, 0, 0)
        view.toolbar.title = ""
        view.toolbar_title.text = "انتخاب بانک"
        view.toolbar.setNavigationIcon(R.drawable.ic_toolbar_arrow_back)
        view.toolbar.setNavigationOnClickListener {
            dismiss()
        }

        view.recycler_view.layoutManager = LinearLayoutManager(context)

        val itemDecoration = DividerItemDecoration(context, 1, false)
        itemDecoration.setDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.item_decorator)!!)
        view.recycler_view.addItemDecoration(itemDecoration)

        view.recycler_view.adapter = mAdapter
        mAdapter.setOnItemClickListener { adapter, _, position ->
            val model: BankItems = adapter.getItem(position) as BankItems
            val bundle = Bundle()
            bundle.putString("source_name", model.name)
            bundle.putString("source_image", model.image.toString())
            val intent: Intent = Intent().putExtras(bundle)
            // The result goes straight to the target fragment using targetRequestCode.
            // targetFragment must have been set by the caller, or the !! throws.
            targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
            dismiss()
        }

    }

    override fun onResume() {
        super.onResume()
        // Rebuilds the whole bank list each time the dialog resumes.
        fillBankData()
        loadData
    }

    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)
        onLoadFromServer(progress)
    }

    private fun fillBankData() {
        val list: MutableList<BankItems> = ArrayList()
        // bankImage and bankColor are read at the same index as bankName, so both must be at least
        // as long as the name list.
        for (i in baseActivity!!.helper!!.bankName.indices) {
            val resId = resources.getIdentifier(baseActivity!!.helper!!.bankImage[i], "drawable", requireContext().packageName)

            list.add(BankItems(baseActivity!!.helper!!.bankName[i], resId, baseActivity!!.helper!!.bankColor[i]))
        }

        // Replaces the adapter's data with the new list rather than appending to it.
        mAdapter.setNewInstance(list)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Treats the home/up menu item the same as the toolbar back arrow.
        if (item.itemId == android.R.id.home) {
            dismiss()
            return true
        }
        return super.onOptionsItemSelected(item)
    }


}
