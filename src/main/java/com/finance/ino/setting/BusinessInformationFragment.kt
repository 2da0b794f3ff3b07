/*
 * Shows and edits a business profile (icon, name, registration identifiers, location and phone),
 * filling the form from the local tbl_Preferences table and sending edits to the server. The
 * "start" argument picks one of two modes. In start mode the owner-name field is shown and the up
 * button and options menu are hidden, so saving goes through onDonePressed, which reports each
 * outcome to a StartCallListener. In edit mode the done menu item calls done(), which finishes the
 * activity once the server accepts the data. The chosen icon lives in iconName, which getData,
 * onActivityResult and both save paths share, and neither save path sends while it is blank.
 */
package com.finance.ino.setting

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.activity.MainActivity
import com.finance.ino.activity.StartCallListener
import com.finance.ino.choose.icon.IconChooseFragment
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.fragment.OnDonePressed
import com.finance.ino.server.CustomCallListener
import com.finance.ino.utils.custom.CustomEditText
import com.finance.materialdesigntoast.MDToast
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.tooltip.Tooltip

import java.util.LinkedHashMap

class BusinessInformationFragment : BaseFragment(), OnDonePressed {

    /**
     * Request code passed to startForResult when opening the icon picker and matched again in
     * onActivityResult. It only has to differ from any other request code this fragment uses.
     */
    private val requestIcon: Int = 1
    /**
     * Drawable resource name of the chosen business icon. An empty value means no icon is chosen,
     * and both done() and onDonePressed stop with an error toast.
     */
    private var iconName = ""
    /**
     * Map from preference name to value, rebuilt by getAllPreferences. Because it is lateinit,
     * getData must not run before getAllPreferences or it throws.
     */
    private lateinit var preference: LinkedHashMap<String, String>
    /**
     * Set once the form has been filled from preferences. It is cleared in onViewCreated so that a
     * newly created view gets filled again.
     */
    private var localDataLoaded = false

    companion object {
        /**
         * Pass true for the first-run setup form. onViewCreated and getData read the flag back
         * from the arguments, defaulting to false.
         */
        fun newInstance(start: Boolean): BusinessInformationFragment {
            val args = Bundle()
            args.putBoolean("start", start)
            val fragment = BusinessInformationFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_business_information, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        localDataLoaded = false

        // Pads the app bar by the status bar height so the toolbar is drawn below the status bar.
        view.findViewById<AppBarLayout>(R.id.appbar_toolbar).setPadding(0, baseActivity!!.statusBarHeight, 0, 0)
        // Clears the toolbar's built-in title; the visible heading is set on toolbar_title
        // instead.
        view.findViewById<Toolbar>(R.id.toolbar).title = ""
        baseActivity!!.setSupportActionBar(view.findViewById(R.id.toolbar))
        view.findViewById<TextView>(R.id.toolbar_title).text = "مشخصات کسب و کار"
        // Five text fields get a CustomEditText watcher wrapping the same field. The national id,
        // registration number, economic code, postal code and phone fields are left without one.
        view.findViewById<TextInputEditText>(R.id.txt_name)
                .addTextChangedListener(CustomEditText(view.findViewById<TextInputEditText>(R.id.txt_name)))
        view.findViewById<TextInputEditText>(R.id.txt_owner_name)
                .addTextChangedListener(CustomEditText(view.findViewById<TextInputEditText>(R.id.txt_owner_name)))
        view.findViewById<TextInputEditText>(R.id.txt_area)
                .addTextChangedListener(CustomEditText(view.findViewById<TextInputEditText>(R.id.txt_area)))
        view.findViewById<TextInputEditText>(R.id.txt_city)
                .addTextChangedListener(CustomEditText(view.findViewById<TextInputEditText>(R.id.txt_city)))
        view.findViewById<TextInputEditText>(R.id.txt_address)
                .addTextChangedListener(CustomEditText(view.findViewById<TextInputEditText>(R.id.txt_address)))

        // Start mode hides the up arrow and the options menu and shows the owner-name row. Edit
        // mode shows linear_other and enables the done menu handled in onOptionsItemSelected.
        if (requireArguments().getBoolean("start", false)) {
            baseActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(false)
            view.findViewById<RelativeLayout>(R.id.relative_owner_name).visibility = View.VISIBLE
            view.findViewById<LinearLayout>(R.id.linear_other).visibility = View.GONE
            setHasOptionsMenu(false)
        } else {
            baseActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            view.findViewById<RelativeLayout>(R.id.relative_owner_name).visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.linear_other).visibility = View.VISIBLE
            setHasOptionsMenu(true)
        }
        // Tapping the image opens IconChooseFragment; its answer returns through onActivityResult
        // under requestIcon.
        view.findViewById<ImageView>(R.id.img_profile).setOnClickListener {
            startForResult(IconChooseFragment.newInstance(), requestIcon)
        }
        view.findViewById<ImageButton>(R.id.btn_owner_info).setOnClickListener {
            // The tooltip typeface is created from the asset file on every tap of the info button.
            val typefaceTooltip = Typeface.createFromAsset(requireContext().assets, "fonts/IRANSansMobileFa.ttf")
            Tooltip.Builder(view.findViewById<ImageButton>(R.id.btn_owner_info))
                    .setText("در صورتی که کسب و کار شما دارای دو یا چند شریک می باشد، پس از راه اندازی، در قسمت تنظیمات سهامداران می توانید آنها را همراه با درصد شراکتشان تعیین کنید.")
                    .setTextColor(Color.WHITE)
                    .setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorTooltip))
                    .setTextSize(12F)
                    .setCornerRadius(15F)
                    .setMargin(10F)
                    .setCancelable(true)
                    .setTypeface(typefaceTooltip)
                    .show()
        }
    }

    override fun onResume() {
        super.onResume()
        getLoadData()
    }

    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)

        // onLoadData can arrive when the fragment has no view. Without this early return, the
        // requireView calls in getData would throw.
        if (view == null) {
            return
        }

        // Preferences must be reloaded before getData reads them. The server load comes last,
        // after the local values are on screen. A resume keeps the user's unsaved choices; new
        // server tasks (progress false) reload.
        if (!localDataLoaded || !progress) {
            getAllPreferences()
            getData()
            localDataLoaded = true
        }
        onLoadFromServer(progress)
    }

    private fun getData() {
        // The forced lookup throws when the map has no BusinessIcon entry, for example when the
        // preferences table is empty or the database is null.
        iconName = preference["BusinessIcon"]!!
        if (iconName.isBlank()) {
            requireView().findViewById<ImageView>(R.id.img_profile)
                    .setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_sign_not_selected))
        } else {
            // A non-blank name is resolved to a drawable id by name within this app's package, the
            // same lookup onActivityResult uses.
            val resourceId = requireContext().resources.getIdentifier(iconName, "drawable",
                    requireContext().packageName)
            requireView().findViewById<ImageView>(R.id.img_profile).setImageResource(resourceId)
        }
        // A key missing from the map yields null, which setText shows as an empty field.
        requireView().findViewById<TextInputEditText>(R.id.txt_name).setText(preference["BusinessName"])
        requireView().findViewById<TextInputEditText>(R.id.txt_national_id).setText(preference["BusinessNationalId"])
        requireView().findViewById<TextInputEditText>(R.id.txt_registration_number).setText(preference["BusinessRegistrationNumber"])
        requireView().findViewById<TextInputEditText>(R.id.txt_economic_code).setText(preference["BusinessEconomicCode"])
        requireView().findViewById<TextInputEditText>(R.id.txt_area).setText(preference["BusinessArea"])
        requireView().findViewById<TextInputEditText>(R.id.txt_city).setText(preference["BusinessCity"])
        requireView().findViewById<TextInputEditText>(R.id.txt_postal_code).setText(preference["BusinessPostalCode"])
        requireView().findViewById<TextInputEditText>(R.id.txt_address).setText(preference["BusinessAddress"])
        requireView().findViewById<TextInputEditText>(R.id.txt_phone).setText(preference["BusinessPhone"])
        // In start mode the owner-name field is prefilled with the alias from getContactName; in
        // edit mode its layout is hidden.
        if (requireArguments().getBoolean("start", false)) {
            requireView().findViewById<TextInputLayout>(R.id.input_owner_name).visibility = View.VISIBLE
            requireView().findViewById<TextInputEditText>(R.id.txt_owner_name).setText(getContactName())
        } else {
            requireView().findViewById<TextInputLayout>(R.id.input_owner_name).visibility = View.GONE
        }
    }

    /**
     * Edit-mode save. It checks the business name, then the icon, and sends every field trimmed.
     * On success it shows a toast and finishes the activity; on failure the listener does nothing,
     * so the form stays as the user left it.
     */
    private fun done() {
        if (!validateName()) {
            return
        }
        if (iconName.isBlank()) {
            MDToast.makeText(context, "با لمس دکمه علامت سوال در بالا، " +
                    "برای کسب و کار یک آیکون انتخاب کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR)
                    .show()
            return
        }

        // Arguments follow the API method's order, which puts the economic code before the
        // registration number. That order differs from the order getData fills the fields.
        val call = apiService.updateBusinessInformation(apiToken, 5, lastTaskId,
                requireView().findViewById<TextInputEditText>(R.id.txt_name).text.toString().trim(),
                requireView().findViewById<TextInputEditText>(R.id.txt_national_id).text.toString().trim(),
                requireView().findViewById<TextInputEditText>(R.id.txt_economic_code).text.toString().trim(),
                requireView().findViewById<TextInputEditText>(R.id.txt_registration_number).text.toString().trim(),
                requireView().findViewById<TextInputEditText>(R.id.txt_area).text.toString().trim(),
                requireView().findViewById<TextInputEditText>(R.id.txt_city).text.toString().trim(),
                requireView().findViewById<TextInputEditText>(R.id.txt_postal_code).text.toString().trim(),
                requireView().findViewById<TextInputEditText>(R.id.txt_address).text.toString().trim(),
                requireView().findViewById<TextInputEditText>(R.id.txt_phone).text.toString().trim(),
                iconName)

        communicateServer!!.sendData(call, object : CustomCallListener {
            override fun onResult(success: Boolean, customError: String, data: String) {
                if (success) {
                    MDToast.makeText(context, "اطلاعات کسب و کار با موفقیت ثبت شد",
                            MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                    requireActivity().finish()
                }
            }

        })
    }

    /**
     * Start-mode save called by the host. Every path reports to listener exactly once: false for a
     * blank name, a blank owner name, no icon or a server failure, and true on success.
     */
    override fun onDonePressed(listener: StartCallListener) {
        if (!validateName()) {
            listener.onResult(false)
            return
        }
        if (!validateOwnerName()) {
            listener.onResult(false)
            return
        }
        if (iconName.isBlank()) {
            MDToast.makeText(context, "با لمس دکمه علامت سوال در بالا، " +
                    "برای کسب و کار یک آیکون انتخاب کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR)
                    .show()
            listener.onResult(false)
            return
        }

        // Same field list as done() with the trimmed owner name added after the business name.
        val call = apiService.updateBusinessInformationStart(apiToken, 5,
                lastTaskId, requireView().findViewById<TextInputEditText>(R.id.txt_name).text.toString().trim(),
                requireView().findViewById<TextInputEditText>(R.id.txt_owner_name).text.toString().trim(),
                requireView().findViewById<TextInputEditText>(R.id.txt_national_id).text.toString().trim(),
                requireView().findViewById<TextInputEditText>(R.id.txt_economic_code).text.toString().trim(),
                requireView().findViewById<TextInputEditText>(R.id.txt_registration_number).text.toString().trim(),
                requireView().findViewById<TextInputEditText>(R.id.txt_area).text.toString().trim(),
                requireView().findViewById<TextInputEditText>(R.id.txt_city).text.toString().trim(),
                requireView().findViewById<TextInputEditText>(R.id.txt_postal_code).text.toString().trim(),
                requireView().findViewById<TextInputEditText>(R.id.txt_address).text.toString().trim(),
                requireView().findViewById<TextInputEditText>(R.id.txt_phone).text.toString().trim(),
                iconName)

        communicateServer!!.sendData(call, object : CustomCallListener {
            override fun onResult(success: Boolean, customError: String, data: String) {
                if (success) {
                    listener.onResult(true)
                } else {
                    listener.onResult(false)
                    // A server failure whose customError is "start" also opens MainActivity and
                    // finishes the current activity, after false has already been reported.
                    if (customError == "start") {
                        val intent = Intent(context, MainActivity::class.java)
                        requireActivity().startActivity(intent)
                        requireActivity().finish()
                    }
                }
            }

        })
    }

    /**
     * A blank or whitespace-only owner name puts an error on the layout, focuses the field and
     * returns false. Otherwise the error is removed by disabling it.
     */
    private fun validateOwnerName(): Boolean {
        if (requireView().findViewById<TextInputEditText>(R.id.txt_owner_name).text.toString().isBlank()) {
            requireView().findViewById<TextInputLayout>(R.id.input_owner_name).error =
                    baseActivity!!.errorSpan("نام صاحب کسب و کار را وارد کنید")
            requireView().findViewById<TextInputEditText>(R.id.txt_owner_name).requestFocus()
            return false
        } else {
            requireView().findViewById<TextInputLayout>(R.id.input_owner_name).isErrorEnabled = false
        }
        return true
    }

    /**
     * Same check for the business name. Both save paths run it first, so the error and focus land
     * on the name field before any other check.
     */
    private fun validateName(): Boolean {
        if (requireView().findViewById<TextInputEditText>(R.id.txt_name).text.toString().isBlank()) {
            requireView().findViewById<TextInputLayout>(R.id.input_name).error =
                    baseActivity!!.errorSpan("نام کسب و کار را وارد کنید")
            requireView().findViewById<TextInputEditText>(R.id.txt_name).requestFocus()
            return false
        } else {
            requireView().findViewById<TextInputLayout>(R.id.input_name).isErrorEnabled = false
        }
        return true
    }

    /**
     * Starts a fresh map so entries from an earlier load do not survive. With a null database or
     * no rows the map stays empty. If a preference name occurs twice, the last row read wins.
     */
    private fun getAllPreferences() {
        preference = LinkedHashMap()
        val cursor = BaseActivity.db?.rawQuery("SELECT `preference_name`, `preference_value` FROM `tbl_Preferences`", null)
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                preference[cursor.getString(0)] = cursor.getString(1)
                cursor.moveToNext()
            }
        }
        // The cursor is closed whether or not rows were read; the safe call skips it when the
        // query never ran.
        cursor?.close()
    }


    fun getContactName(): String {
        var name = ""
        // The loop overwrites name on each row, so the result is the alias of the last row
        // returned. It is "" when there are no rows or no database.
        val cursor = BaseActivity.db?.rawQuery("SELECT `contact_Alias` FROM `tbl_Contacts`;", null)
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                name = cursor.getString(cursor.getColumnIndex("contact_Alias"))
                cursor.moveToNext()
            }
        }
        cursor?.close()

        return name
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The result arrives before onResume in the lifecycle. Local values are read from
        // preferences only once per view, so a chosen icon is kept until it is saved.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == requestIcon) {
                // The forced read throws if a RESULT_OK reply carries no icon_name extra. Setting
                // iconName here is what lets the blank-icon checks in both save paths pass.
                iconName = data.getStringExtra("icon_name")!!
                val resourceId = requireContext().resources.getIdentifier(iconName, "drawable", requireContext().packageName)
                requireView().findViewById<ImageView>(R.id.img_profile).setImageResource(resourceId)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // This only runs in edit mode, because setHasOptionsMenu(true) is called only there.
        inflater.inflate(R.menu.menu_done, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Home finishes the activity and consumes the event. Done runs done() and then falls through
     * to the superclass, whose return value is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                requireActivity().finish()
                return true
            }
            R.id.action_done -> done()
        }

        return super.onOptionsItemSelected(item)
    }
}
