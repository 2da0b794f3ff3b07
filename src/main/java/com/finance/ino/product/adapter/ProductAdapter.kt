/*
 * Binds product rows and a single summary row of a product list into views of two layouts, picked
 * by each item's type. Product rows show the name, a stock or service label whose wording and
 * colour depend on the fragment's balance flag and the inventory sign, an icon, and pin and hide
 * markers. The icon comes from a bundled default drawable, a cached file under the app's external
 * photo folder, or a server download that is then written to that file so later binds load it
 * locally. The summary row reads the fragment's hide and balance flags to set its toggle icon and
 * filter button.
 */
package com.finance.ino.product.adapter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.view.View

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.amulyakhare.textdrawable.util.ColorGenerator
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.ProductItems
import com.finance.ino.product.fragment.ProductFragment
import com.finance.ino.server.ApiClient
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import kotlinx.android.synthetic.main.item_product.view.*
import kotlinx.android.synthetic.main.item_total_item_hide.view.*

import java.io.File
import java.io.FileOutputStream

/**
 * The fragment is kept so each bind can read its current balance and hide flags, so a change to
 * them shows once rows are rebound.
 */
class ProductAdapter(data: MutableList<ProductItems>?, context: Context, private val fragment: ProductFragment) :
    BaseMultiItemQuickAdapter<ProductItems, BaseViewHolder>(data) {

    /**
     * The constructor needs a BaseActivity as context; any other context makes this cast throw,
     * because its currency formatter is used for inventory numbers.
     */
    private val baseActivity = context as BaseActivity
    /**
     * A separate Picasso instance that downloads through the API's OkHttp client; local and
     * resource images go through the shared Picasso.get() instance instead.
     */
    private val picasso = Picasso.Builder(context)
        .downloader(OkHttp3Downloader(ApiClient.getOkHttpClient))
        .build()

    init {
        addItemType(ProductItems.MAIN_TYPE, R.layout.item_product)
        addItemType(ProductItems.TOTAL_TYPE, R.layout.item_total_item_hide)
        // Taps on these views reach the adapter's child-click listener rather than the row's item
        // click.
        addChildClickViewIds(R.id.btn_filter, R.id.btn_hide_show)
    }

    override fun convert(holder: BaseViewHolder, item: ProductItems) {
        when (holder.itemViewType) {
            ProductItems.MAIN_TYPE -> {
                holder.itemView.tv_name.text = item.name
                // Only type 1 shows an inventory figure; every other type shows the fixed service
                // label in grey.
                if (item.type == 1) {
                    // In balance mode the initial-inventory label is always grey, whatever the
                    // sign of the amount.
                    if (fragment.balance) {
                        holder.itemView.tv_amount.text =
                            "موجودی اولیه : " + baseActivity.currency!!.getNavigateNum(item.inventory) + " " + item.unit
                        holder.itemView.tv_amount.setTextColor(ContextCompat.getColor(context, R.color.grey_70))
                    } else {
                        // Inventory is compared as a double: -2 gives a red figure, 3 a grey one,
                        // and exactly 0 the red out-of-stock label with no number.
                        when {
                            item.inventory.toDouble() < 0 -> {
                                holder.itemView.tv_amount.text =
                                    "موجودی : " + baseActivity.currency!!.getNavigateNum(item.inventory) + " " + item.unit
                                holder.itemView.tv_amount.setTextColor(ContextCompat.getColor(context, R.color.colorRed))
                            }
                            item.inventory.toDouble() > 0 -> {
                                holder.itemView.tv_amount.text =
                                    "موجودی : " + baseActivity.currency!!.getNavigateNum(item.inventory) + " " + item.unit
                                holder.itemView.tv_amount.setTextColor(ContextCompat.getColor(context, R.color.grey_70))
                            }
                            else -> {
                                holder.itemView.tv_amount.text = "ناموجود"
                                holder.itemView.tv_amount.setTextColor(ContextCompat.getColor(context, R.color.colorRed))
                            }
                        }
                    }
                } else {
                    holder.itemView.tv_amount.text = "خدمات"
                    holder.itemView.tv_amount.setTextColor(ContextCompat.getColor(context, R.color.grey_70))
                }

                //insert image
                val defaultItem = if (item.type == 2) R.drawable.service_default else R.drawable.product_default
                // The tag is cleared on every bind so a download started for an earlier item in
                // this recycled view no longer matches and cannot set its bitmap here.
                holder.itemView.img_icon.tag = null
                // A blank image name loads the bundled default through an android.resource URI;
                // the same drawable is the error fallback.
                if (item.image!!.isBlank()) {
                    val path =
                        if (item.type == 2) "service_default" else "product_default"
                    val mPlaceHolderImage = context.applicationContext.run {
                        Uri.parse("android.resource://$packageName/drawable/$path")
                    }

                    Picasso.get().load(mPlaceHolderImage)
                        .resize(300, 300)
                        .error(defaultItem)
                        .into(holder.itemView.img_icon)
                } else {
                    // The local cache path is the photo/product folder plus the image name, so
                    // items with the same image name share one file.
                    val rootFile = File(
                        context.getExternalFilesDir("photo/product")!!.path + File.separator + item.image
                    )
                    if (rootFile.exists()) {
                        // From API 24 (N) the file goes through the FileProvider with authority
                        // "com.finance.ino"; older versions use a plain file URI.
                        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            FileProvider.getUriForFile(context, "com.finance.ino", rootFile)
                        else Uri.fromFile(rootFile)

                        Picasso.get().load(uri)
                            .resize(300, 300)
                            .error(defaultItem)
                            .into(holder.itemView.img_icon)
                    } else {
                        val url = ApiClient.API_URL + "download_product_image?api_token=" +
                                BaseFragment.apiToken + "&id=${item.id}"
                        // download the image and cache it at the local path
                        Picasso.get().cancelRequest(holder.itemView.img_icon)
                        // The default shows right away, replacing whatever the recycled view held,
                        // while the download runs.
                        holder.itemView.img_icon.setImageResource(defaultItem)
                        val target = object : Target {
                                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
                                override fun onBitmapFailed(e: java.lang.Exception?, errorDrawable: Drawable?) {}

                                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                                    // Identity check against the tag: the bitmap is shown only if
                                    // this view still belongs to the bind that started the
                                    // request, but the file is written in either case.
                                    if (holder.itemView.img_icon.tag === this)
                                        holder.itemView.img_icon.setImageBitmap(bitmap)
                                    val fos = FileOutputStream(rootFile)
                                    // The bitmap is saved as JPEG at quality 100 to the cache
                                    // path, so the next bind of this item takes the local-file
                                    // branch.
                                    bitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                                    fos.flush()
                                    fos.close()
                                }
                            }
                        // Picasso keeps only a weak reference to a Target, so holding it in the
                        // tag keeps it alive until the download finishes.
                        holder.itemView.img_icon.tag = target
                        picasso.load(url).into(target)
                    }
                }

                // The background colour comes from the item's name, so the same name always gets
                // the same colour.
                val color = ColorGenerator.MATERIAL.getColor(item.name)
                holder.itemView.img_icon.setBackgroundColor(color!!)

                // Pinned items get the pin marker and a grey_0 card, and all others a white card;
                // both branches set values so recycled views don't keep old state.
                if (item.pin == 1) {
                    holder.itemView.img_pin.visibility = View.VISIBLE
                    holder.itemView.card_main.setCardBackgroundColor(ContextCompat.getColor(context, R.color.grey_0))
                } else {
                    holder.itemView.img_pin.visibility = View.GONE
                    holder.itemView.card_main.setCardBackgroundColor(Color.WHITE)
                }

                if (item.hide == 1) {
                    holder.itemView.img_hide.visibility = View.VISIBLE
                } else {
                    holder.itemView.img_hide.visibility = View.GONE
                }
            }
            ProductItems.TOTAL_TYPE -> {
                // The count leaves out one row, taken to be this summary row: 6 rows in the
                // adapter show 5 items.
                holder.itemView.tv_total_item.text = "${itemCount - 1} آیتم"
                if (fragment.hide)
                    holder.itemView.btn_hide_show.setImageDrawable(
                        AppCompatResources.getDrawable(
                            context,
                            R.drawable.ic_visibility_off_24dp
                        )
                    )
                else
                    holder.itemView.btn_hide_show.setImageDrawable(
                        AppCompatResources.getDrawable(
                            context,
                            R.drawable.ic_visibility_24dp
                        )
                    )

                // The filter button is hidden in balance mode but never made visible again here,
                // so a recycled summary row keeps whatever state it last had.
                if (fragment.balance) {
                    holder.itemView.btn_filter.visibility = View.GONE
                }
            }
        }
    }
}
