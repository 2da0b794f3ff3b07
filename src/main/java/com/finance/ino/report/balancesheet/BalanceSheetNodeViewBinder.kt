/*
 * Fills one balance-sheet tree row from its node's value array and records expand and collapse
 * state back into the owning fragment. bindView reads value[1] as the label, value[2] as a signed
 * amount, and value[0] as an id that picks the root-row color, while the node's depth sets font,
 * size, indent and name color. onNodeToggled moves the node's value[0] id between
 * fragment.expended and fragment.remove and animates the expand button to match.
 */
package com.finance.ino.report.balancesheet

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.treeview.TreeNode
import com.finance.treeview.base.BaseNodeViewBinder
import kotlinx.android.synthetic.main.item_balancesheet.view.*
import kotlin.math.abs

class BalanceSheetNodeViewBinder(
    nodeView: View?,
    val context: Context,
    var fragment: BalanceSheetFragment
) : BaseNodeViewBinder(nodeView) {

    /**
     * The cast throws ClassCastException unless the context is a BaseActivity, which supplies
     * currency formatting and dpToPx.
     */
    private val baseActivity = context as BaseActivity

    override fun bindView(treeNode: TreeNode?) {

        // The value must hold at least three entries whose text parses as Long at index 0 and 2;
        // otherwise toLong throws NumberFormatException.
        val value = treeNode!!.value as Array<Any>

        itemView.tv_name.text = value[1].toString()

        val price = value[2].toString().toLong()
        // The sign shows only through color: -2500 is formatted as 2500 in the error color, and
        // zero counts as non-negative.
        if (price >= 0) {
            itemView.tv_price.text = baseActivity.currency!!.getMoneyText(price, true, false, false)
            itemView.tv_price.setTextColor(ContextCompat.getColor(context, R.color.main_color))
        } else {
            itemView.tv_price.text =
                baseActivity.currency!!.getMoneyText(abs(price), true, false, false)
            itemView.tv_price.setTextColor(ContextCompat.getColor(context, R.color.error))
        }

        // Root rows get the medium font at 16sp, and every deeper row gets the regular font at
        // 13sp.
        if (treeNode.level == 0) {
            val fontPath = "fonts/IRANSansMobileFaMedium.ttf"
            val rTypeface = Typeface.createFromAsset(context.assets, fontPath)
            itemView.tv_name.typeface = rTypeface
            itemView.tv_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        } else {
            val fontPath = "fonts/IRANSansMobileFa.ttf"
            val rTypeface = Typeface.createFromAsset(context.assets, fontPath)
            itemView.tv_name.typeface = rTypeface
            itemView.tv_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        }

        // This cast requires linear_index to sit in a parent whose layout params support margins.
        val layoutParams = itemView.linear_index.layoutParams as ViewGroup.MarginLayoutParams
        // Indent grows by 15dp per depth, so a level-2 row is shifted by dpToPx(15) * 2 and a root
        // row by 0.
        layoutParams.marginStart = baseActivity.dpToPx(15) * treeNode.level

        // INVISIBLE rather than GONE keeps the button's space, so leaf names stay aligned with
        // their siblings.
        itemView.btn_expand.visibility = if (treeNode.hasChild()) View.VISIBLE else View.INVISIBLE
        // The resting angle is set from the node's state here; onNodeToggled only animates the
        // change.
        itemView.btn_expand.rotation = if (treeNode.isExpanded) -90f else 0f

        // Root rows are colored by the type id stored in value[0]
        val level = value[0].toString().toLong()
        // For example, id 2 gives colorRed, and any id outside 1 to 3 falls back to main_color.
        val color = when (level) {
            1L   -> R.color.success
            2L   -> R.color.colorRed
            3L   -> R.color.info
            else -> R.color.main_color
        }
        // Only root rows use the id-based color, and levels 1, 2 and deeper get fixed colors.
        when (treeNode.level) {
            0    -> itemView.tv_name.setTextColor(ContextCompat.getColor(context, color))
            1    -> itemView.tv_name.setTextColor(ContextCompat.getColor(context, R.color.main_color))
            2    -> itemView.tv_name.setTextColor(ContextCompat.getColor(context, R.color.grey_70))
            else -> itemView.tv_name.setTextColor(ContextCompat.getColor(context, R.color.grey_50))
        }

    }

    override fun getToggleTriggerViewId(): Int {
        return R.id.btn_expand
    }

    override fun onNodeToggled(treeNode: TreeNode?, expand: Boolean) {

        val value = treeNode!!.value as Array<Any>

        // The sets are keyed by the value[0] id, and each toggle adds it to one set and removes it
        // from the other, so an id is never in both after a toggle.
        super.onNodeToggled(treeNode, expand)
        if (expand) {

            fragment.expended.add(value[0].toString().toLong())
            fragment.remove.remove(value[0].toString().toLong())
            itemView.btn_expand.animate().rotation(-90f).setDuration(200).start()

        } else {

            fragment.expended.remove(value[0].toString().toLong())
            fragment.remove.add(value[0].toString().toLong())
            itemView.btn_expand.animate().rotation(0f).setDuration(200).start()

        }

    }

}
