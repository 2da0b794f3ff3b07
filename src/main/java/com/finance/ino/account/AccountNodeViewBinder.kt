/*
 * Binds one account row in a tree list: from the node's value array it sets the name, a type badge
 * chosen by a numeric code, the indentation and font for the node's depth, and the expand icon. A
 * long press opens a bottom sheet menu. Edit starts FragmentActivity for the account id. Delete
 * asks for confirmation, sends a delete request through the fragment's apiService and
 * communicateServer, and reloads the list with getData(true) on success. Expanding or collapsing
 * moves the node id between the fragment's expended and remove sets, so the fragment knows which
 * nodes are open.
 */
package com.finance.ino.account

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.finance.drawme.DrawMeTextView
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.activity.FragmentActivity
import com.finance.ino.dialog.CustomErrorDialog
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.server.CustomCallListener
import com.finance.ino.server.result.ResultTask
import com.finance.materialdesigntoast.MDToast
import com.finance.treeview.TreeNode
import com.finance.treeview.base.BaseNodeViewBinder
import com.github.rubensousa.bottomsheetbuilder.BottomSheetBuilder
import com.github.rubensousa.bottomsheetbuilder.adapter.BottomSheetItemClickListener

import retrofit2.Call

/**
 * The fragment supplies the API service, the server channel, lastTaskId, getData and the expansion
 * sets used below, so it must be ready before any row is bound.
 */
class AccountNodeViewBinder(itemView: View, val context: Context, var fragment: AccountFragment) : BaseNodeViewBinder(itemView) {

    /**
     * Throws ClassCastException if the context is not a BaseActivity; the activity is needed for
     * dpToPx conversions.
     */
    private val baseActivity = context as BaseActivity

    @SuppressLint("SetTextI18n")
    override fun bindView(treeNode: TreeNode?) {
        // The node value must be an Array<Any> holding the id at index 0, the name at 1 and the
        // type code at 2; a null node throws at the !! here.
        @Suppress("UNCHECKED_CAST")
        val values = treeNode!!.value as Array<Any>
        // Only the row at adapter position 0 gets a 5dp top margin. Other rows are reset to zero
        // explicitly because holders are recycled and would otherwise keep that margin.
        if (layoutPosition == 0) {
            val params: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
            params.setMargins(baseActivity.dpToPx(0), baseActivity.dpToPx(5), baseActivity.dpToPx(0), baseActivity.dpToPx(0))
            itemView.findViewById<LinearLayout>(R.id.linear_main).layoutParams = params
        } else {
            val params: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
            params.setMargins(baseActivity.dpToPx(0), baseActivity.dpToPx(0), baseActivity.dpToPx(0), baseActivity.dpToPx(0))
            itemView.findViewById<LinearLayout>(R.id.linear_main).layoutParams = params
        }

        itemView.findViewById<TextView>(R.id.tv_name).text=values[1].toString()

        // Code 0 hides the badge and codes 1 to 8 map to fixed labels; any other nonzero code
        // shows an empty badge.
        if (values[2]==0){
            itemView.findViewById<DrawMeTextView>(R.id.tv_type).visibility= View.GONE
        }else {
            itemView.findViewById<DrawMeTextView>(R.id.tv_type).visibility= View.VISIBLE
            val selected = when {
                values[2]==1 -> "حساب"
                values[2]==2 -> "شخص"
                values[2]==3 -> "بانک"
                values[2]==4 -> "صندوق"
                values[2]==5 -> "تنخواه گردان"
                values[2]==6 -> "کالا"
                values[2]==7 -> "خدمت"
                values[2]==8 -> "سهامدار"
                else -> ""
            }

            itemView.findViewById<DrawMeTextView>(R.id.tv_type).text=selected
        }

        // The listener returns true at the end, which consumes the long press so it is not also
        // handled as a normal click.
        itemView.findViewById<CardView>(R.id.card_index).setOnLongClickListener {
            BottomSheetBuilder(context, R.style.AppTheme_BottomSheetDialog)
                    .setMode(BottomSheetBuilder.MODE_LIST)
                    .setMenu(R.menu.long_menu_edit_delete)
                    .setItemTextColorResource(R.color.main_color)
                    .setIconTintColorResource(R.color.grey_60)
                    .setItemClickListener(
                            object : BottomSheetItemClickListener {
                                override fun onBottomSheetItemClick(item: MenuItem) {
                                    when (item.itemId) {
                                        R.id.action_edit -> {
                                            val intent = Intent(context, FragmentActivity::class.java)
                                            intent.putExtra("FragmentName", "OperationAccountFragment")
                                            // The id is parsed with toString().toLong(), so a
                                            // non-numeric value throws NumberFormatException when
                                            // Edit is tapped.
                                            intent.putExtra("edit_id",values[0].toString().toLong())
                                            context.startActivity(intent)
                                        }
                                        R.id.action_delete -> CustomErrorDialog(
                                                context,
                                                "آیا از حذف این حساب مطمئن هستید؟",
                                                "حذف",
                                                "انصراف",
                                                object : CustomErrorDialog.OnDialogClickListener {
                                                    override fun onDialogDoneClick(dialog: Dialog) {
                                                        dialog.dismiss()

                                                        // Sends the static apiToken, the fixed argument 5,
                                                        // the fragment's lastTaskId and the account id
                                                        // parsed from values[0].
                                                        val call: Call<ResultTask> = fragment.apiService.deleteAccount(BaseFragment.apiToken, 5, fragment.lastTaskId, values[0].toString().toLong())

                                                        // communicateServer must be set by this point, or
                                                        // the !! throws.
                                                        fragment.communicateServer!!.sendData(call,object : CustomCallListener{
                                                            override fun onResult(success: Boolean, error: String, message: String) {
                                                                // Nothing is done here on failure; only success
                                                                // reloads the tree and shows the confirmation toast.
                                                                if (success){
                                                                    fragment.getData(true)

                                                                    MDToast.makeText(context, "حساب با موفقیت حذف شد", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                                                                }
                                                            }

                                                        })
                                                    }

                                                    override fun onDialogCancelClick(dialog: Dialog) {
                                                        dialog.dismiss()
                                                    }

                                                }
                                        ).show()
                                    }
                                }
                            }
                    )
                    .createDialog()
                    .show()

            true
        }


        // Root rows use the medium font file and deeper rows the regular one; the typeface is
        // loaded from assets on every bind.
        if (treeNode.level == 0) {
            val typeface = Typeface.createFromAsset(context.assets, "fonts/IRANSansMobileFaMedium.ttf")
            itemView.findViewById<TextView>(R.id.tv_name).typeface=typeface
        }else {
            val typeface = Typeface.createFromAsset(context.assets, "fonts/IRANSansMobileFa.ttf")
            itemView.findViewById<TextView>(R.id.tv_name).typeface=typeface
        }

        val params = itemView.findViewById<LinearLayout>(R.id.linear_index).layoutParams as ViewGroup.MarginLayoutParams
        // Indentation grows linearly with depth: for example, level 2 gives dpToPx(25) * 2, and
        // level 0 gives no margin.
        params.marginStart = baseActivity.dpToPx(25) * (treeNode.level)

        // INVISIBLE rather than GONE keeps the button's space, so leaf names stay aligned with
        // rows that can expand.
        itemView.findViewById<ImageButton>(R.id.btn_expand).visibility = if (treeNode.hasChild()) View.VISIBLE else View.INVISIBLE

        // The icon is reset on every bind because a recycled view may still show the previous
        // node's state.
        if (treeNode.isExpanded) {
            itemView.findViewById<ImageButton>(R.id.btn_expand).setImageResource(R.drawable.ic_minus_square_outline_24dp)
        } else {
            itemView.findViewById<ImageButton>(R.id.btn_expand).setImageResource(R.drawable.ic_plus_square_24dp)
        }
    }

    /**
     * super handles the toggle first. Each call then moves this node's id from one fragment set to
     * the other and swaps the icon to match the new state.
     */
    override fun onNodeToggled(treeNode: TreeNode?, expand: Boolean) {
        @Suppress("UNCHECKED_CAST")
        val values = treeNode!!.value as Array<Any>
        super.onNodeToggled(treeNode, expand)

        if (expand) {
            fragment.expended.add(values[0].toString().toLong())
            fragment.remove.remove(values[0].toString().toLong())
            itemView.findViewById<ImageButton>(R.id.btn_expand).setImageResource(R.drawable.ic_minus_square_outline_24dp)
        } else {
            fragment.expended.remove(values[0].toString().toLong())
            fragment.remove.add(values[0].toString().toLong())
            itemView.findViewById<ImageButton>(R.id.btn_expand).setImageResource(R.drawable.ic_plus_square_24dp)
        }
    }

    /**
     * Marks the expand button as the view whose click toggles this node.
     */
    override fun getToggleTriggerViewId(): Int {
        return R.id.btn_expand
    }
}
