/*
 * Full-screen dialog that shows a five-column grid of named icons and hands the tapped icon's name
 * back to its target fragment. The adapter is created empty on attach, attached to the grid once
 * the view exists, and filled by onLoadData with a fixed list of 60 names. A selection is
 * delivered by calling the target's onActivityResult directly with the name under the "icon_name"
 * key, then dismissing, so callers must set a target fragment before showing it.
 */
package com.finance.ino.choose.icon

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.finance.ino.R
import com.finance.ino.fragment.BaseDialogFragment
import com.finance.ino.items.IconChooseItems
import com.google.android.material.appbar.AppBarLayout

class IconChooseFragment : BaseDialogFragment() {

    /**
     * Created in onAttach so it exists before onViewCreated attaches it to the grid and before
     * getData fills it.
     */
    private lateinit var mAdapter: IconChooseAdapter

    override fun onAttach(context: Context) {
        super.onAttach(context)
        setHasOptionsMenu(true)
        // The style is applied here, before the dialog is created, so the DialogFragment style
        // takes effect.
        setStyle(STYLE_NORMAL, R.style.DialogFragment)
        // Null data starts the adapter with no items; the list is supplied later by getData.
        mAdapter = IconChooseAdapter(null)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_icon_choose, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val appBar: AppBarLayout = view.findViewById(R.id.appbar_toolbar)
        // Top padding equal to the status bar height keeps the toolbar below it; baseActivity must
        // be non-null here or the !! throws.
        appBar.setPadding(0, baseActivity!!.statusBarHeight, 0, 0)
        val toolbar: Toolbar = view.findViewById(R.id.toolbar)
        toolbar.title = ""
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_arrow_back)
        toolbar.setNavigationOnClickListener { dismiss() }
        val toolbarTitle: TextView = view.findViewById(R.id.toolbar_title)
        toolbarTitle.text = "انتخاب آیکون کسب و کار"


        val recyclerView: RecyclerView = view.findViewById(R.id.recycler_view)
        // With five columns, the 60 icons lay out in 12 rows.
        val lytManager = GridLayoutManager(context,5)
        recyclerView.layoutManager = lytManager
        recyclerView.adapter = mAdapter
        mAdapter.setOnItemClickListener { adapter, view, position ->
            val data: IconChooseItems = adapter.getItem(position) as IconChooseItems
            //send data to target

            val bundle = Bundle()
            bundle.putString("icon_name", data.iconName)
            val intent = Intent()
                .putExtras(bundle)
            // targetFragment is non-null only if the caller set one, and this throws otherwise.
            // The result goes straight to the target's onActivityResult with its request code and
            // RESULT_OK.
            targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
            // Dismissal comes after the result is delivered, so the target receives it before this
            // dialog closes.
            dismiss()
        }
    }


    override fun onResume() {
        super.onResume()
        // Requests loading through the base class on every resume.
        getLoadData()
    }

    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)

        // Returns early when there is no view yet, so the list is only filled while the fragment
        // has one.
        if (view == null) return

        getData()
    }


    fun getData() {
        // A fresh list is built on each call, from ino_icon_1 to ino_icon_60 in order.
        val mData = arrayListOf<IconChooseItems>()
        mData.add(IconChooseItems("ino_icon_1"))
        mData.add(IconChooseItems("ino_icon_2"))
        mData.add(IconChooseItems("ino_icon_3"))
        mData.add(IconChooseItems("ino_icon_4"))
        mData.add(IconChooseItems("ino_icon_5"))
        mData.add(IconChooseItems("ino_icon_6"))
        mData.add(IconChooseItems("ino_icon_7"))
        mData.add(IconChooseItems("ino_icon_8"))
        mData.add(IconChooseItems("ino_icon_9"))
        mData.add(IconChooseItems("ino_icon_10"))
        mData.add(IconChooseItems("ino_icon_11"))
        mData.add(IconChooseItems("ino_icon_12"))
        mData.add(IconChooseItems("ino_icon_13"))
        mData.add(IconChooseItems("ino_icon_14"))
        mData.add(IconChooseItems("ino_icon_15"))

        mData.add(IconChooseItems("ino_icon_16"))
        mData.add(IconChooseItems("ino_icon_17"))
        mData.add(IconChooseItems("ino_icon_18"))
        mData.add(IconChooseItems("ino_icon_19"))
        mData.add(IconChooseItems("ino_icon_20"))
        mData.add(IconChooseItems("ino_icon_21"))
        mData.add(IconChooseItems("ino_icon_22"))
        mData.add(IconChooseItems("ino_icon_23"))
        mData.add(IconChooseItems("ino_icon_24"))
        mData.add(IconChooseItems("ino_icon_25"))
        mData.add(IconChooseItems("ino_icon_26"))
        mData.add(IconChooseItems("ino_icon_27"))
        mData.add(IconChooseItems("ino_icon_28"))
        mData.add(IconChooseItems("ino_icon_29"))
        mData.add(IconChooseItems("ino_icon_30"))

        mData.add(IconChooseItems("ino_icon_31"))
        mData.add(IconChooseItems("ino_icon_32"))
        mData.add(IconChooseItems("ino_icon_33"))
        mData.add(IconChooseItems("ino_icon_34"))
        mData.add(IconChooseItems("ino_icon_35"))
        mData.add(IconChooseItems("ino_icon_36"))
        mData.add(IconChooseItems("ino_icon_37"))
        mData.add(IconChooseItems("ino_icon_38"))
        mData.add(IconChooseItems("ino_icon_39"))
        mData.add(IconChooseItems("ino_icon_40"))
        mData.add(IconChooseItems("ino_icon_41"))
        mData.add(IconChooseItems("ino_icon_42"))
        mData.add(IconChooseItems("ino_icon_43"))
        mData.add(IconChooseItems("ino_icon_44"))
        mData.add(IconChooseItems("ino_icon_45"))

        mData.add(IconChooseItems("ino_icon_46"))
        mData.add(IconChooseItems("ino_icon_47"))
        mData.add(IconChooseItems("ino_icon_48"))
        mData.add(IconChooseItems("ino_icon_49"))
        mData.add(IconChooseItems("ino_icon_50"))
        mData.add(IconChooseItems("ino_icon_51"))
        mData.add(IconChooseItems("ino_icon_52"))
        mData.add(IconChooseItems("ino_icon_53"))
        mData.add(IconChooseItems("ino_icon_54"))
        mData.add(IconChooseItems("ino_icon_55"))
        mData.add(IconChooseItems("ino_icon_56"))
        mData.add(IconChooseItems("ino_icon_57"))
        mData.add(IconChooseItems("ino_icon_58"))
        mData.add(IconChooseItems("ino_icon_59"))
        mData.add(IconChooseItems("ino_icon_60"))

        // setNewInstance replaces the adapter's list rather than appending to it, so repeated
        // loads on resume do not duplicate icons.
        mAdapter.setNewInstance(mData)
    }


    companion object {
        fun newInstance(): IconChooseFragment {
            // The arguments are an empty Bundle; nothing is passed in at creation.
            val args = Bundle()
            val fragment = IconChooseFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
