/*
 * Binds one income tree row from a node whose value is an array read by position: index 0 is
 * parsed as a numeric id, 1 is the shown name and 2 is a signed amount. bindView fills the row
 * from that array and from the node's level and expanded state. onNodeToggled keeps the fragment's
 * expended and remove collections in step with expand and collapse taps, and animates the button
 * to the same angles bindView sets, so a row that is bound again matches the animated one.
 */
package com.finance.ino.report.income

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.treeview.TreeNode
import com.finance.treeview.base.BaseNodeViewBinder

class IncomeNodeViewBinder(itemView: View?, val context: Context, var fragment: IncomeStatementFragment) :
    BaseNodeViewBinder(itemView) {

    /**
     * Throws ClassCastException unless the context is a BaseActivity, which supplies the currency
     * formatting and dpToPx used below.
     */
    private val baseActivity = context as BaseActivity

    @SuppressLint("SetTextI18n")
    override fun bindView(treeNode: TreeNode?) {

        // The node and its value must be non-null, and the value must be an array of at least
        // three elements, or this throws.
        val data = treeNode!!.value as Array<*>
        val tv: TextView = itemView.findViewById(R.id.tv_name)
        tv.text = data[1].toString()
        // Index 2 must be integer text. The sign only picks the color, because the text shows the
        // absolute value, so -2500 shows as 2500 in the error color.
        val priceLong = data[2].toString().toLong()
        if (priceLong >= 0) {
            itemView.findViewById<TextView>(R.id.tv_price).text =
                baseActivity.currency!!.getMoneyText(priceLong, true, false, false)
            itemView.findViewById<TextView>(R.id.tv_price)
                .setTextColor(ContextCompat.getColor(context, R.color.main_color))
        } else {
            itemView.findViewById<TextView>(R.id.tv_price).text =
                baseActivity.currency!!.getMoneyText(Math.abs(priceLong), true, false, false)
            itemView.findViewById<TextView>(R.id.tv_price)
                .setTextColor(ContextCompat.getColor(context, R.color.error))
        }
        if (treeNode.level == 0) {
            val font = Typeface.createFromAsset(context.assets, "fonts/IRANSansMobileFaMedium.ttf")
            itemView.findViewById<TextView>(R.id.tv_name).typeface =
                font
        } else {
            val font = Typeface.createFromAsset(context.assets, "fonts/IRANSansMobileFa.ttf")
            itemView.findViewById<TextView>(R.id.tv_name).typeface =
                font
        }
        // Indent the row by its depth in the tree
        val params =
            itemView.findViewById<LinearLayout>(R.id.linear_index).layoutParams as ViewGroup.MarginLayoutParams
        // Each level adds 15dp of start margin, so a level 2 row starts 30dp in.
        params.marginStart = baseActivity.dpToPx(15) * treeNode.level
        // INVISIBLE keeps the button's space, so the names of leaf rows line up with the names of
        // parent rows.
        itemView.findViewById<ImageButton>(R.id.btn_expand).visibility =
            if (treeNode.hasChild()) View.VISIBLE else View.INVISIBLE
        itemView.findViewById<ImageButton>(R.id.btn_expand).rotation =
            if (treeNode.isExpanded) -90f else 0f
        // Levels 0 to 2 each get their own name color, and level 3 and deeper share the last one.
        when (treeNode.level) {
            0 -> itemView.findViewById<TextView>(R.id.tv_name)
                .setTextColor(ContextCompat.getColor(context, R.color.main_color))
            1 -> itemView.findViewById<TextView>(R.id.tv_name).setTextColor(Color.parseColor("#1c84c6"))
            2 -> itemView.findViewById<TextView>(R.id.tv_name).setTextColor(Color.parseColor("#1ab394"))
            else -> itemView.findViewById<TextView>(R.id.tv_name).setTextColor(Color.parseColor("#cd3dbf"))
        }


    }

    override fun onNodeToggled(treeNode: TreeNode?, expand: Boolean) {
        val data = treeNode!!.value as Array<*>
        super.onNodeToggled(treeNode, expand)
        if (expand) {
            // Expanding moves the id into expended and out of remove, and collapsing does the
            // reverse.
            fragment.expended.add(data[0].toString().toLong())
            fragment.remove.remove(data[0].toString().toLong())
            itemView.findViewById<ImageButton>(R.id.btn_expand).animate().rotation(-90f).setDuration(200)
                .start()
        } else {
            fragment.expended.remove(data[0].toString().toLong())
            fragment.remove.add(data[0].toString().toLong())
            itemView.findViewById<ImageButton>(R.id.btn_expand).animate().rotation(0f).setDuration(200)
                .start()
        }

    }

    override fun getToggleTriggerViewId(): Int = R.id.btn_expand
}
