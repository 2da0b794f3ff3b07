/*
 * Renders one account row in a tree-style account chooser and hands the picked account back to the
 * fragment that opened the chooser. bindView reads the node's value as an array: index 0 is the
 * account id, 1 the display name, 2 the detail type, and 3 a flag that matters only when the
 * fragment's type is non-empty. It then sets the row's margins, indent, font and expand icon. A
 * tap on the card sends the id and detail type to the fragment's target fragment and dismisses the
 * chooser. Expanding or collapsing a node records its id in the fragment's expended and remove
 * sets.
 */
package com.finance.ino.choose.account

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

import com.finance.drawme.DrawMeTextView
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.treeview.TreeNode
import com.finance.treeview.base.BaseNodeViewBinder

class AccountNodeViewBinder (itemView: View?, val context: Context, var fragment: AccountChooseFragment) : BaseNodeViewBinder(
    itemView
) {
    /**
     * The context must be a BaseActivity or construction throws ClassCastException; it supplies
     * dpToPx for every margin and indent below.
     */
    private val baseActivity: BaseActivity = context as BaseActivity
    /**
     * Taps on this button expand or collapse the node, and onNodeToggled swaps its icon.
     */
    override fun getToggleTriggerViewId(): Int {
        return R.id.btn_expand
    }


    override fun bindView(treeNode: TreeNode?) {
        // The node and its value must be non-null, and the value must be an Array; the ids at
        // index 0 and 2 are parsed from toString, so a non-numeric entry throws when the row is
        // tapped or toggled.
        val values = treeNode!!.value as Array<*>
        // Only adapter position 0 gets a 5 dp top gap; the other branch sets zero margins
        // explicitly because row views are recycled and could otherwise keep that gap.
        if (layoutPosition == 0) {
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            params.setMargins(
                baseActivity.dpToPx(0),
                baseActivity.dpToPx(5),
                baseActivity.dpToPx(0),
                baseActivity.dpToPx(0)
            )
            val mainLayout = itemView.findViewById<LinearLayout>(R.id.linear_main)
            mainLayout.layoutParams = params
        } else {
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            params.setMargins(
                baseActivity.dpToPx(0),
                baseActivity.dpToPx(0),
                baseActivity.dpToPx(0),
                baseActivity.dpToPx(0)
            )
            val mainLayout = itemView.findViewById<LinearLayout>(R.id.linear_main)
            mainLayout.layoutParams = params
        }
        val typeName = itemView.findViewById<TextView>(R.id.tv_name)
        typeName.text = values[1].toString()
        val typeCode = itemView.findViewById<DrawMeTextView>(R.id.tv_type)
        typeCode.visibility = View.GONE
        // Hands the chosen account back to the target fragment and closes the chooser
        itemView.findViewById<CardView>(R.id.card_index).setOnClickListener {
            // With an empty type every node can be picked; otherwise a tap works only when
            // values[3] equals the Int 1, so a Long 1L or the string "1" is not selectable.
            if (fragment.type == ""){
                val bundle = Bundle()
                bundle.putLong("account_id", values[0].toString().toLong())
                bundle.putInt("detail_type", values[2].toString().toInt())
                val intent = Intent()
                intent.putExtras(bundle)
                // The chooser must have been opened with a target fragment, or this throws
                // NullPointerException.
                val target: Fragment = fragment.targetFragment!!
                target.onActivityResult(fragment.targetRequestCode, Activity.RESULT_OK, intent)
                fragment.dismiss()
            }else{
                if (values[3] == 1){
                    val bundle = Bundle()
                    bundle.putLong("account_id", values[0].toString().toLong())
                    bundle.putInt("detail_type", values[2].toString().toInt())
                    val intent = Intent()
                    intent.putExtras(bundle)
                    val target: Fragment = fragment.targetFragment!!
                    target.onActivityResult(fragment.targetRequestCode, Activity.RESULT_OK, intent)
                    fragment.dismiss()
                }
            }
        }

        // Root nodes use the medium-weight font and deeper nodes the regular one, so top-level
        // accounts stand out.
        if (treeNode.level == 0){
            val typeface = Typeface.createFromAsset(context.assets, "fonts/IRANSansMobileFaMedium.ttf")
            itemView.findViewById<TextView>(R.id.tv_name).typeface = typeface
        }else{
            val typeface = Typeface.createFromAsset(context.assets, "fonts/IRANSansMobileFa.ttf")
            itemView.findViewById<TextView>(R.id.tv_name).typeface = typeface

        }
        val indentParams = itemView.findViewById<LinearLayout>(R.id.linear_index).layoutParams as ViewGroup.MarginLayoutParams
        // The indent grows 25 dp per level, so a level-2 node gets dpToPx(25) * 2, the pixel size
        // of 50 dp.
        indentParams.marginStart = baseActivity.dpToPx(25) * treeNode.level
        // INVISIBLE rather than GONE keeps the button's space, so leaf names line up with their
        // siblings.
        itemView.findViewById<ImageButton>(R.id.btn_expand).visibility =
            if (!treeNode.hasChild()) View.INVISIBLE else View.VISIBLE
        if (treeNode.isExpanded) {
            itemView.findViewById<ImageButton>(R.id.btn_expand).setImageResource(
                R.drawable.ic_minus_square_outline_24dp
            )
        } else {
            itemView.findViewById<ImageButton>(R.id.btn_expand).setImageResource(R.drawable.ic_plus_square_24dp)
        }
    }

    override fun onNodeToggled(treeNode: TreeNode?, expand: Boolean) {
        super.onNodeToggled(treeNode, expand)
        val values = treeNode!!.value as Array<*>
        // Each toggle adds the id to one set and removes it from the other, so after a toggle the
        // id is in at most one of expended and remove.
        if (expand){
            fragment.expended.add(values[0].toString().toLong())
            fragment.remove.remove(values[0].toString().toLong())
            itemView.findViewById<ImageButton>(R.id.btn_expand).setImageResource(R.drawable.ic_minus_square_outline_24dp)
        }else{
            fragment.expended.remove(values[0].toString().toLong())
            fragment.remove.add(values[0].toString().toLong())
            itemView.findViewById<ImageButton>(R.id.btn_expand).setImageResource(R.drawable.ic_plus_square_24dp)
        }
    }
}
