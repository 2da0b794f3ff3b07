/*
 * Fills each row of a list of SourceItems from the item_source layout. Every bind sets the card
 * margins, the logo, the name, an optional card number, the formatted amount and a gradient
 * background. The adapter needs a Context that is a BaseActivity, because it uses that activity's
 * dpToPx and currency. Rows are recycled, so convert sets every changeable view property on all
 * paths and never assumes values left over from an earlier item.
 */
package com.finance.ino.choose.source

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.items.SourceItems

/**
 * The layout must hold card_index, img_logo, tv_name, tv_cart_number, tv_amount and linear_main,
 * because convert looks up each one by id and uses the result without a null check.
 */
class SourceChooseAdapter(data: MutableList<SourceItems>?, context: Context) : BaseQuickAdapter<SourceItems, BaseViewHolder>(R.layout.item_source, data) {

    /**
     * The cast runs when the adapter is built, so a Context that is not a BaseActivity throws
     * ClassCastException at once rather than during binding.
     */
    private val baseActivity: BaseActivity = context as BaseActivity

    /**
     * Runs once per bound row, top to bottom: layout margins, then the text and image content,
     * then the background gradient chosen from item.image.
     */
    override fun convert(holder: BaseViewHolder, item: SourceItems) {
        // The first row gets an 8dp top margin and every other row gets 0. Each card keeps an 8dp
        // bottom margin, so the gap between cards stays at 8dp instead of 16dp. If adapterPosition
        // has no position it is -1, and the else branch applies.
        if (holder.adapterPosition == 0){
            // Fresh params are built on each bind. The LinearLayout.LayoutParams type assumes
            // card_index sits inside a LinearLayout.
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.setMargins(baseActivity.dpToPx(8), baseActivity.dpToPx(8), baseActivity.dpToPx(8), baseActivity.dpToPx(8))
            holder.itemView.findViewById<CardView>(R.id.card_index).layoutParams = params
        }else{
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.setMargins(baseActivity.dpToPx(8), baseActivity.dpToPx(0), baseActivity.dpToPx(8), baseActivity.dpToPx(8))
            holder.itemView.findViewById<CardView>(R.id.card_index).layoutParams = params
        }

        // The image field is a drawable resource name, not an id. getIdentifier returns 0 when no
        // drawable has that name, and setImageResource(0) then leaves the logo empty.
        val resourceId: Int = context.resources.getIdentifier(item.image, "drawable",  context.packageName)
        holder.itemView.findViewById<ImageView>(R.id.img_logo).setImageResource(resourceId)
        holder.itemView.findViewById<TextView>(R.id.tv_name).text = item.name

        // Only items with type 2 can show the card number line. Any other type hides it, which
        // also clears a visible line left on a recycled holder.
        if (item.type != 2){
            holder.itemView.findViewById<TextView>(R.id.tv_cart_number).visibility = View.GONE
        }else{
            holder.itemView.findViewById<TextView>(R.id.tv_cart_number).visibility = View.VISIBLE
            // A blank card value hides the line even for type 2. A blank value is empty or only
            // whitespace.
            if (item.cart.isNotBlank()){
                val split : CharSequence = item.cart
                // Every hyphen becomes a space. For example, "1234-5678-9012" is shown as "1234
                // 5678 9012".
                holder.itemView.findViewById<TextView>(R.id.tv_cart_number).text = split.replace(Regex("-")," ")
                holder.itemView.findViewById<TextView>(R.id.tv_cart_number).visibility = View.VISIBLE
            }else{
                holder.itemView.findViewById<TextView>(R.id.tv_cart_number).visibility = View.GONE
            }
        }

        // The !! throws NullPointerException when the activity's currency has not been set, so
        // that field must be filled before this list binds. The amount shown comes from the item's
        // inventory value.
        holder.itemView.findViewById<TextView>(R.id.tv_amount).text = baseActivity.currency!!.getMoneyText(item.inventory, true, false, false)

        // This pair is the fallback for any image name that the when below does not match, and it
        // is also the result for ic_bank_2 and ic_bank_27. TR_BL runs the gradient from the
        // top-right corner, starting with the first color, to the bottom-left corner with the
        // second.
        var gd : GradientDrawable = GradientDrawable(
            GradientDrawable.Orientation.TR_BL,
            intArrayOf(Color.parseColor("#8d68cd"), Color.parseColor("#a482de"))
        )

        // Names are matched as exact strings. For example, "ic_bank_35" or "IC_CASH" falls through
        // and keeps the default purple pair. Many names share a pair, so changing a color here
        // changes only that one name's case.
        when(item.image){
            "ic_cash" -> {
                // ic_cash uses the same blue pair as ic_bank_6, ic_bank_9, ic_bank_14 and several
                // other bank names.
                gd = GradientDrawable(
                    GradientDrawable.Orientation.TR_BL,
                    intArrayOf(Color.parseColor("#4186e0"), Color.parseColor("#659de7"))
                )
            }

            "ic_bank_1" -> {
                gd = GradientDrawable(
                    GradientDrawable.Orientation.TR_BL,
                    intArrayOf(Color.parseColor("#f37934"), Color.parseColor("#ff9153"))
                )
            }

            "ic_bank_2" -> {
                gd = GradientDrawable(
                    GradientDrawable.Orientation.TR_BL,
                    intArrayOf(Color.parseColor("#8d68cd"), Color.parseColor("#a482de"))
                )
            }

            "ic_bank_3" -> {
                gd = GradientDrawable(
                    GradientDrawable.Orientation.TR_BL,
                    intArrayOf(Color.parseColor("#4388e2"), Color.parseColor("#5c95df"))
                )
            }

            "ic_bank_4" -> {
                gd = GradientDrawable(
                    GradientDrawable.Orientation.TR_BL,
                    intArrayOf(Color.parseColor("#7ccdf4"), Color.parseColor("#9ddefe"))
                )
            }

            "ic_bank_5" -> {
                gd = GradientDrawable(
                    GradientDrawable.Orientation.TR_BL,
                    intArrayOf(Color.parseColor("#ec353c"), Color.parseColor("#f9696e"))
                )
            }

            "ic_bank_6" -> {
                gd = GradientDrawable(
                    GradientDrawable.Orientation.TR_BL,
                    intArrayOf(Color.parseColor("#4186e0"), Color.parseColor("#659de7"))
                )
            }

            "ic_bank_7" -> {
                // This green pair is repeated for ic_bank_10, 11, 30, 31 and 33. To change the
                // green for all of them, edit each branch.
                gd = GradientDrawable(
                    GradientDrawable.Orientation.TR_BL,
                    intArrayOf(Color.parseColor("#5bc767"), Color.parseColor("#78d782"))
                )
            }

            "ic_bank_8" -> {
                gd = GradientDrawable(
                    GradientDrawable.Orientation.TR_BL,
                    intArrayOf(Color.parseColor("#f74664"), Color.parseColor("#fe6b84"))
                )
            }

            "ic_bank_9" -> {
                gd = GradientDrawable(
                    GradientDrawable.Orientation.TR_BL,
                    intArrayOf(Color.parseColor("#4186e0"), Color.parseColor("#659de7"))
                )
            }

            "ic_bank_10" -> {
                gd = GradientDrawable(
                    GradientDrawable.Orientation.TR_BL,
                    intArrayOf(Color.parseColor("#5bc767"), Color.parseColor("#78d782"))
                )
            }

            "ic_bank_11" -> {
                gd = GradientDrawable(
                    GradientDrawable.Orientation.TR_BL,
                    intArrayOf(Color.parseColor("#5bc767"), Color.parseColor("#78d782"))
                )
            }

            "ic_bank_12" -> {
                // ic_bank_12 is the only name that gets this yellow pair.
                gd = GradientDrawable(
                    GradientDrawable.Orientation.TR_BL,
                    intArrayOf(Color.parseColor("#fac500"), Color.parseColor("#ffde62"))
                )
            }

            "ic_bank_13" -> {
                gd = GradientDrawable(
                    GradientDrawable.Orientation.TR_BL,
                    intArrayOf(Color.parseColor("#f74664"), Color.parseColor("#fe6b84"))
                )
            }

            "ic_bank_14" -> {
                gd = GradientDrawable(
                    GradientDrawable.Orientation.TR_BL,
                    intArrayOf(Color.parseColor("#4186e0"), Color.parseColor("#659de7"))
                )
            }

            "ic_bank_15" -> {
                gd = GradientDrawable(
                    GradientDrawable.Orientation.TR_BL,
                    intArrayOf(Color.parseColor("#4186e0"), Color.parseColor("#659de7"))
                )
            }

            "ic_bank_16" -> {
                gd = GradientDrawable(
                    GradientDrawable.Orientation.TR_BL,
                    intArrayOf(Color.parseColor("#eb6561"), Color.parseColor("#f97f7b"))
                )
            }

            "ic_bank_17" -> {
                gd = GradientDrawable(
                    GradientDrawable.Orientation.TR_BL,
                    intArrayOf(Color.parseColor("#4186e0"), Color.parseColor("#659de7"))
                )
            }

            "ic_bank_18" -> {
                gd = GradientDrawable(
                    GradientDrawable.Orientation.TR_BL,
                    intArrayOf(Color.parseColor("#4186e0"), Color.parseColor("#659de7"))
                )
            }

            "ic_bank_19" -> {
                gd = GradientDrawable(
                    GradientDrawable.Orientation.TR_BL,
                    intArrayOf(Color.parseColor("#ec353c"), Color.parseColor("#f9696e"))
                )
            }

            "ic_bank_20" -> {
                gd = GradientDrawable(
                    GradientDrawable.Orientation.TR_BL,
                    intArrayOf(Color.parseColor("#4186e0"), Color.parseColor("#659de7"))
                )
            }

            "ic_bank_21" -> {
                // ic_bank_21 is the only name that gets this light green pair.
                gd = GradientDrawable(
                    GradientDrawable.Orientation.TR_BL,
                    intArrayOf(Color.parseColor("#a4cf30"), Color.parseColor("#bbe252"))
                )
            }

            "ic_bank_22" -> {
                gd = GradientDrawable(
                    GradientDrawable.Orientation.TR_BL,
                    intArrayOf(Color.parseColor("#7ccdf4"), Color.parseColor("#9ddefe"))
                )
            }

            "ic_bank_23" -> {
                gd = GradientDrawable(
                    GradientDrawable.Orientation.TR_BL,
                    intArrayOf(Color.parseColor("#eb6561"), Color.parseColor("#f97f7b"))
                )
            }

            "ic_bank_24" -> {
                gd = GradientDrawable(
                    GradientDrawable.Orientation.TR_BL,
                    intArrayOf(Color.parseColor("#7ccdf4"), Color.parseColor("#9ddefe"))
                )
            }

            "ic_bank_25" -> {
                // ic_bank_25 is the only name that gets this teal pair.
                gd = GradientDrawable(
                    GradientDrawable.Orientation.TR_BL,
                    intArrayOf(Color.parseColor("#1abc9c"), Color.parseColor("#3ed7b9"))
                )
            }

            "ic_bank_26" -> {
                gd = GradientDrawable(
                    GradientDrawable.Orientation.TR_BL,
                    intArrayOf(Color.parseColor("#4186e0"), Color.parseColor("#659de7"))
                )
            }

            "ic_bank_27" -> {
                gd = GradientDrawable(
                    GradientDrawable.Orientation.TR_BL,
                    intArrayOf(Color.parseColor("#8d68cd"), Color.parseColor("#a482de"))
                )
            }

            "ic_bank_28" -> {
                gd = GradientDrawable(
                    GradientDrawable.Orientation.TR_BL,
                    intArrayOf(Color.parseColor("#f37934"), Color.parseColor("#ff9153"))
                )
            }

            "ic_bank_29" -> {
                gd = GradientDrawable(
                    GradientDrawable.Orientation.TR_BL,
                    intArrayOf(Color.parseColor("#ec353c"), Color.parseColor("#f9696e"))
                )
            }

            "ic_bank_30" -> {
                gd = GradientDrawable(
                    GradientDrawable.Orientation.TR_BL,
                    intArrayOf(Color.parseColor("#5bc767"), Color.parseColor("#78d782"))
                )
            }

            "ic_bank_31" -> {
                gd = GradientDrawable(
                    GradientDrawable.Orientation.TR_BL,
                    intArrayOf(Color.parseColor("#5bc767"), Color.parseColor("#78d782"))
                )
            }

            "ic_bank_32" -> {
                gd = GradientDrawable(
                    GradientDrawable.Orientation.TR_BL,
                    intArrayOf(Color.parseColor("#f74664"), Color.parseColor("#fe6b84"))
                )
            }

            "ic_bank_33" -> {
                gd = GradientDrawable(
                    GradientDrawable.Orientation.TR_BL,
                    intArrayOf(Color.parseColor("#5bc767"), Color.parseColor("#78d782"))
                )
            }

            "ic_bank_34" -> {
                // ic_bank_34 is the last listed name and ends the blue group. A new source name
                // needs its own branch here, or it falls back to the default purple pair.
                gd = GradientDrawable(
                    GradientDrawable.Orientation.TR_BL,
                    intArrayOf(Color.parseColor("#4186e0"), Color.parseColor("#659de7"))
                )
            }
        }
        // A zero radius keeps the gradient rectangular. Because a new GradientDrawable is built on
        // every bind, no two rows share a drawable, so this change affects only this row.
        gd.cornerRadius = 0f
        // The background is replaced on every bind, so a recycled row never keeps the gradient of
        // the item it showed before.
        holder.itemView.findViewById<LinearLayout>(R.id.linear_main).background = gd

    }
}
