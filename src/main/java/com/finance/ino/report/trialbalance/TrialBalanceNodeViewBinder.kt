/*
 * Draws one trial balance tree node per row and reports expand and collapse changes to the owning
 * TrialBalanceFragment. Each node's value is an array read by position: index 0 is a numeric id, 1
 * the name, 2 to 5 four amounts shown as money, and 6 a flag compared with "0". The tree library
 * calls bindView each time a row is shown and onNodeToggled when the expand button toggles the
 * node. onNodeToggled keeps the fragment's expended and remove id sets in step with the node's
 * state.
 */
package com.finance.ino.report.trialbalance

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.View

import androidx.core.content.ContextCompat

import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.report.ShowTransactionsFragment
import com.finance.treeview.TreeNode
import com.finance.treeview.base.BaseNodeViewBinder
import kotlinx.android.synthetic.main.item_trial_balance.view.*

class TrialBalanceNodeViewBinder(itemView: View,
                                 val context: Context,
                                 var fragment: TrialBalanceFragment)
    : BaseNodeViewBinder(itemView) {

    private val baseActivity: BaseActivity = context as BaseActivity

    override fun getToggleTriggerViewId(): Int {
        return R.id.btn_expand
    }

    override fun bindView(treeNode: TreeNode) {
        // The unchecked cast assumes the node value is an Array; the toString().toLong() calls
        // below throw NumberFormatException when a slot isn't numeric.
        val item = treeNode.value as Array<Any>

        itemView.tv_name.text = item[1].toString()
        itemView.tv_balance_debit.text = baseActivity.currency!!.getMoneyText(item[2].toString().toLong(), false, false, false)
        itemView.tv_balance_credit.text = baseActivity.currency!!.getMoneyText(item[3].toString().toLong(), false, false, false)
        itemView.tv_circulation_debit.text = baseActivity.currency!!.getMoneyText(item[4].toString().toLong(), false, false, false)
        itemView.tv_circulation_credit.text = baseActivity.currency!!.getMoneyText(item[5].toString().toLong(), false, false, false)

        // Root nodes use the medium-weight font and all deeper levels use the regular one; the
        // typeface is loaded from assets on every bind.
        if (treeNode.level == 0) {
            val weightMedium = Typeface.createFromAsset(context.assets, "fonts/IRANSansMobileFaMedium.ttf")
            itemView.tv_name.typeface = weightMedium
        } else {
            val weightRegular = Typeface.createFromAsset(context.assets, "fonts/IRANSansMobileFa.ttf")
            itemView.tv_name.typeface = weightRegular
        }
        // Indentation goes into the right padding at 15dp per level, so a level 2 node gets 30dp.
        itemView.linear_index2.setPadding(0, 0,
                baseActivity.dpToPx(15) * treeNode.level, 0)
        // INVISIBLE rather than GONE keeps the button's space, so leaf names stay aligned with
        // their siblings.
        itemView.btn_expand.visibility = if (treeNode.hasChild()) View.VISIBLE else View.INVISIBLE
        // The rotation is set from the node's state so a recycled view matches the angle the
        // toggle animation leaves.
        itemView.btn_expand.rotation = if (treeNode.isExpanded) -90f else 0f

        // Only a node whose flag is "0" gets a white card and the button that opens its
        // transactions.
        if (item[6].toString() == "0") {
            itemView.card_main.setCardBackgroundColor(ContextCompat.getColor(context, R.color.colorWhite))
            itemView.btn_show.visibility = View.VISIBLE
        } else {
            itemView.card_main.setCardBackgroundColor(ContextCompat.getColor(context, R.color.grey_0))
            itemView.btn_show.visibility = View.GONE
        }

        // Level 3 and every deeper level share the same name color.
        when (treeNode.level) {
            0 -> itemView.tv_name.setTextColor(ContextCompat.getColor(context, R.color.main_color))
            1 -> itemView.tv_name.setTextColor(Color.parseColor("#1c84c6"))
            2 -> itemView.tv_name.setTextColor(Color.parseColor("#1ab394"))
            3 -> itemView.tv_name.setTextColor(Color.parseColor("#cd3dbf"))
            else -> itemView.tv_name.setTextColor(Color.parseColor("#cd3dbf"))
        }

        // Opens the transactions screen for this node's id taken from index 0.
        itemView.btn_show.setOnClickListener {
            fragment.startFragment(ShowTransactionsFragment.newInstance(item[0].toString().toLong()))
        }
    }

    override fun onNodeToggled(treeNode: TreeNode, expand: Boolean) {
        val item = treeNode.value as Array<Any>
        super.onNodeToggled(treeNode, expand)
        // On expand, the id moves from remove to expended, and collapse does the reverse, so the
        // id sits in only one of the two sets.
        if (expand) {
            fragment.expended.add(item[0].toString().toLong())
            fragment.remove.remove(item[0].toString().toLong())
            itemView.btn_expand
                    .animate()
                    .rotation(-90f)
                    .setDuration(200)
                    .start()
        } else {
            fragment.expended.remove(item[0].toString().toLong())
            fragment.remove.add(item[0].toString().toLong())
            itemView.btn_expand
                    .animate()
                    .rotation(0f)
                    .setDuration(200)
                    .start()
        }
    }
}
