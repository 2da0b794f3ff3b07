/*
 * Shows a title above a vertical list of OptionItems. A tap on a row passes that item's id, as an
 * Int, and the dialog to the listener. Nothing here dismisses the dialog.
 */
package com.finance.ino.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.dialog.adapter.DialogListAdapter
import com.finance.ino.items.OptionItems
import com.finance.ino.utils.DividerItemDecoration
import kotlinx.android.synthetic.main.dialog_message_list.*

class CustomListDialog(private val _context: Context, var message: String, var list:ArrayList<OptionItems>,private var myListener: OnDialogClickListener) : Dialog(_context, R.style.MyDialogTheme) {

    private var baseActivity:BaseActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_message_list)

        // Throws if the context is not a BaseActivity.
        baseActivity = _context as BaseActivity

        tv_message.text = message
        // The adapter starts with no data; the rows come from setNewInstance after the adapter is
        // attached to the RecyclerView.
        val adapter = DialogListAdapter(null)
        
        recycler_view.layoutManager = LinearLayoutManager(context)

        val itemDecoration = DividerItemDecoration(context, LinearLayoutManager.VERTICAL, false)
        val mDivider = ContextCompat.getDrawable(context, R.drawable.item_decorator)
        // The `!!` throws if the item_decorator drawable cannot be loaded.
        itemDecoration.setDrawable(mDivider!!)
        recycler_view.addItemDecoration(itemDecoration)
        
        
        recycler_view.adapter = adapter
        adapter.setNewInstance(list)

        // The lambda's adapter parameter hides the local adapter; getItem(position) is the tapped
        // row, cast to OptionItems.
        adapter.setOnItemClickListener { adapter, _, position ->
            val item = adapter.getItem(position) as OptionItems
            // The item's id is converted with toInt before it is passed to the listener.
            myListener.onDialogItemSelectClick(this,item.id.toInt())
        }
    }

    interface OnDialogClickListener {
        fun onDialogItemSelectClick(dialog: Dialog,id:Int)
    }
}
