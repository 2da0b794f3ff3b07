/*
 * Binds product rows and a count header row for the product picker, with the layout chosen by each
 * item's type. Product rows show a stock or services label, pin and hide markers, and an icon read
 * from a stored image file. If that file is missing, the row shows a default icon, and the image
 * is downloaded from the API through a shared Picasso instance and written to that file, so a
 * later bind finds it. The header row reads the hide flag and the arguments from the fragment, and
 * its filter and hide buttons report to the child click listener.
 */
package com.finance.ino.choose.product

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.amulyakhare.textdrawable.util.ColorGenerator
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.ProductItems
import com.finance.ino.server.ApiClient
import com.finance.roundedimageview.RoundedImageView
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import java.io.File
import java.io.FileOutputStream

class ProductChooseAdapter(data: MutableList<ProductItems>?, context: Context, private val fragment: ProductChooseFragment) : BaseMultiItemQuickAdapter<ProductItems, BaseViewHolder>(data) {
    /**
     * Throws ClassCastException unless the context is a BaseActivity; the cast is needed to reach
     * currency.
     */
    private val baseActivity: BaseActivity = context as BaseActivity

    companion object {
        private var sharedPicasso: Picasso? = null

        /**
         * Built on the first call and reused by every later call, even from other adapter
         * instances. It is built from applicationContext, so the cached instance holds no
         * activity.
         */
        private fun downloadPicasso(context: Context): Picasso =
            sharedPicasso ?: Picasso.Builder(context.applicationContext)
                .downloader(OkHttp3Downloader(ApiClient.getOkHttpClient))
                .build().also { sharedPicasso = it }
    }

    init {
        // 1: product row, 2: total/hide header row
        addItemType(ProductItems.MAIN_TYPE, R.layout.item_product)
        addItemType(ProductItems.TOTAL_TYPE, R.layout.item_total_item_hide)
        // The header's filter and hide buttons reach the child click listener.
        addChildClickViewIds(R.id.btn_filter, R.id.btn_hide_show)
    }

    override fun convert(holder: BaseViewHolder, item: ProductItems) {

        // The view type comes from each ProductItems and selects the layout registered in init.
        when (holder.itemViewType) {
            ProductItems.MAIN_TYPE -> {

                holder.itemView.findViewById<TextView>(R.id.tv_name).text = item.name
                // Type 1 rows show stock; any other type shows the services label in grey.
                if (item.type == 1) {
                    // Inventory is compared as a double: -3 shows the formatted amount and unit in
                    // red, 2.5 shows them in grey, and 0 shows the out-of-stock label in red.
                    if (item.inventory.toDouble() < 0) {
                        holder.itemView.findViewById<TextView>(R.id.tv_amount).text = "موجودی : ${baseActivity.currency!!.getNavigateNum(item.inventory)} ${item.unit}"
                        holder.itemView.findViewById<TextView>(R.id.tv_amount).setTextColor(ContextCompat.getColor(context, R.color.colorRed))
                    } else if (item.inventory.toDouble() > 0) {
                        holder.itemView.findViewById<TextView>(R.id.tv_amount).text = "موجودی : ${baseActivity.currency!!.getNavigateNum(item.inventory)} ${item.unit}"
                        holder.itemView.findViewById<TextView>(R.id.tv_amount).setTextColor(ContextCompat.getColor(context, R.color.grey_70))
                    } else {
                        holder.itemView.findViewById<TextView>(R.id.tv_amount).text = "ناموجود"
                        holder.itemView.findViewById<TextView>(R.id.tv_amount).setTextColor(ContextCompat.getColor(context, R.color.colorRed))
                    }
                } else {
                    holder.itemView.findViewById<TextView>(R.id.tv_amount).text = "خدمات"
                    holder.itemView.findViewById<TextView>(R.id.tv_amount).setTextColor(ContextCompat.getColor(context, R.color.grey_70))

                }


                // Type 2 uses service_default and every other type uses product_default; this
                // drawable is the placeholder or error image below.
                var default = R.drawable.product_default
                if (item.type == 2) {
                    default = R.drawable.service_default
                }
                if (item.image.isNotBlank()) {
                    // The path is the app's external photo/product directory plus the item's image
                    // name; the download callback writes to the same path.
                    if (File(context.getExternalFilesDir("photo/product")!!.path + File.separator + item.image).exists()) {
                        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            FileProvider.getUriForFile(context, "com.finance.ino", File(context.getExternalFilesDir("photo/product")!!.path + File.separator + item.image))
                        } else {
                            Uri.fromFile(File(context.getExternalFilesDir("photo/product")!!.path + File.separator + item.image))
                        }
                        Picasso.get().load(uri).resize(300, 300).error(default).into(holder.itemView.findViewById<RoundedImageView>(R.id.img_icon))
                    } else {
                        // The download goes only to the cache file, never into this view, so the
                        // icon shows the default until a later bind finds the file.
                        Picasso.get().load(default).resize(300, 300).into(holder.itemView.findViewById<RoundedImageView>(R.id.img_icon))
                        // Uses one shared Picasso instance with the app's OkHttp client for the
                        // request.
                        downloadPicasso(context).load("${ApiClient.API_URL}download_product_image?api_token=${BaseFragment.apiToken}&id=${item.id}").into(object : Target {
                            override fun onBitmapFailed(e: java.lang.Exception?, errorDrawable: Drawable?) {


                            }

                            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

                            }

                            // Saves the bitmap as a quality-100 JPEG under the item's image name,
                            // so the existence check above succeeds on a later bind. A failed
                            // download leaves no file, so the download is tried again on the next
                            // bind.
                            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                                val out = FileOutputStream(File(context.getExternalFilesDir("photo/product")!!.path + File.separator + item.image))
                                bitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, out)
                                out.flush()
                                out.close()
                            }
                        })
                    }
                } else {
                    // With a blank image name, the default drawable is loaded through an
                    // android.resource URI built from the package name and the same type choice,
                    // with the default drawable as the error fallback.
                    val packageName: String = context.applicationContext.packageName
                    val package_name = if (item.type == 2) {
                        "service_default"
                    } else {
                        "product_default"
                    }
                    val imageUri = Uri.parse("android.resource://${packageName}/drawable/${package_name}")
                    Picasso.get().load(imageUri).resize(300, 300).error(default).into(holder.itemView.findViewById<RoundedImageView>(R.id.img_icon))

                }

                // The MATERIAL palette maps the name to a color, so products with the same name
                // get the same background behind the icon.
                val generator: ColorGenerator = ColorGenerator.MATERIAL
                val color = generator.getColor(item.name)

                holder.itemView.findViewById<RoundedImageView>(R.id.img_icon).setBackgroundColor(color)

                // Both the pin and the hide markers are set in both branches, so a recycled holder
                // is always reset.
                if (item.pin == 1) {
                    holder.itemView.findViewById<ImageView>(R.id.img_pin).visibility = View.VISIBLE
                    holder.itemView.findViewById<CardView>(R.id.card_main).setCardBackgroundColor(ContextCompat.getColor(context, R.color.grey_0))
                } else {
                    holder.itemView.findViewById<ImageView>(R.id.img_pin).visibility = View.GONE
                    holder.itemView.findViewById<CardView>(R.id.card_main).setCardBackgroundColor(Color.WHITE)

                }
                if (item.hide == 1) {
                    holder.itemView.findViewById<ImageView>(R.id.img_hide).visibility = View.VISIBLE

                } else {
                    holder.itemView.findViewById<ImageView>(R.id.img_hide).visibility = View.GONE

                }


            }
            ProductItems.TOTAL_TYPE -> {
                // itemCount includes this header row, so with 5 rows the label shows 4.
                holder.itemView.findViewById<TextView>(R.id.tv_total_item).text = "${itemCount - 1} آیتم"

                // When the fragment's hide flag is true, the button shows visibility_off, and
                // otherwise visibility.
                if (fragment.hide) {
                    holder.itemView.findViewById<ImageButton>(R.id.btn_hide_show).setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_visibility_off_24dp))
                } else {
                    holder.itemView.findViewById<ImageButton>(R.id.btn_hide_show).setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_visibility_24dp))
                }
                // The filter button is hidden when the fragment has a non-empty "type" argument;
                // requireArguments throws if the fragment has no arguments.
                if (fragment.requireArguments().getString("type", "") != "") {
                    holder.itemView.findViewById<ImageButton>(R.id.btn_filter).visibility = View.GONE
                }
            }
        }
    }

}
