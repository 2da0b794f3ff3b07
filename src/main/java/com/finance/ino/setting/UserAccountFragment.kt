/*
 * Shows the signed-in user's name, phone and list of open sessions, and lets the user sign out one
 * listed session or their own session. onAttach creates the session adapter, onViewCreated wires
 * the toolbar, the list and the button listeners, and onResume calls getData to fill the screen
 * from the server. Each server call shows the shared progress dialog, sends apiToken through
 * UserApiService and branches on the returned status string. A "user" status runs the same local
 * logout everywhere: clear the stored user, delete local files and the ino.db database, and
 * restart at UserActivity.
 */
package com.finance.ino.setting

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.finance.drawme.DrawMeButton
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.activity.UserActivity
import com.finance.ino.dialog.CustomErrorDialog
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.SessionItems
import com.finance.ino.server.ApiClient
import com.finance.ino.server.SessionItem
import com.finance.ino.server.UserApiService
import com.finance.ino.server.result.ResultUser
import com.finance.ino.server.result.ResultValues
import com.finance.ino.utils.DividerItemDecoration
import com.finance.materialdesigntoast.MDToast
import com.google.android.material.appbar.AppBarLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserAccountFragment : BaseFragment() {

    companion object {
        /**
         * Builds the fragment with an empty arguments bundle; nothing in this class reads those
         * arguments.
         */
        fun newInstance(): UserAccountFragment {
            val args = Bundle()
            val fragment = UserAccountFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Created in onAttach, so it exists before onViewCreated attaches it to the list and before
     * any getData callback calls setNewInstance on it.
     */
    private lateinit var mAdapter: SessionAdapter
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Lets this fragment receive the toolbar's home-up click in onOptionsItemSelected.
        setHasOptionsMenu(true)
        // Starts with no data; rows arrive only when getData succeeds and replaces the list
        // wholesale.
        mAdapter = SessionAdapter(null)
    }





    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_user_account, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Pushes the app bar down by the status bar height so the toolbar sits below it;
        // baseActivity!! throws if the host is not a BaseActivity.
        view.findViewById<AppBarLayout>(R.id.appbar_toolbar).setPadding(0,baseActivity!!.getStatusBarHeight(),0,0)
        // Blanks the built-in toolbar title because the separate toolbar_title TextView carries
        // the visible title.
        view.findViewById<Toolbar>(R.id.toolbar).title = ""
        baseActivity!!.setSupportActionBar(view.findViewById(R.id.toolbar))
        // Shows the up arrow whose android.R.id.home click pops this fragment further down.
        baseActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        view.findViewById<TextView>(R.id.toolbar_title).text = "حساب کاربری"

        view.findViewById<RecyclerView>(R.id.recycler_view).layoutManager =
            LinearLayoutManager(context)
        val divider = DividerItemDecoration(context,1,false)
        val drawable = ContextCompat.getDrawable(requireContext(), R.drawable.item_decorator)
        // The !! throws if the item_decorator drawable cannot be loaded.
        divider.setDrawable(drawable!!)
        view.findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(divider)
        view.findViewById<RecyclerView>(R.id.recycler_view).adapter = mAdapter

        // Handles clicks on views inside a row; the lambda's view parameter is the clicked child
        // and shadows the fragment's view, and position picks the row's SessionItems from the
        // adapter.
        mAdapter.setOnItemChildClickListener { adapter, view, position ->
            val sessionItems = adapter.getItem(position) as SessionItems

            when(view.id){
                R.id.btn_sign_out_session -> {

                    // Asks for confirmation first; nothing is sent unless the done button is
                    // pressed.
                    CustomErrorDialog(requireContext(), "آیا با خروج این دستگاه از حساب کاربری خود موافقید؟", "خروج", "انصراف", object : CustomErrorDialog.OnDialogClickListener {
                            override fun onDialogDoneClick(dialog: Dialog) {
                                dialog.dismiss()
                                // Every path through the callbacks below dismisses this progress
                                // dialog before doing anything else.
                                progress.show()
                                val apiService =
                                    ApiClient.client.create(UserApiService::class.java)
                                // Signs out only the session whose id was clicked; on "success"
                                // getData reloads the list so the removed session disappears.
                                apiService.signOutOtherSession(apiToken,sessionItems.id).enqueue(object : Callback<ResultValues> {
                                        override fun onResponse(call: Call<ResultValues>, response: Response<ResultValues>) {
                                            progress.dismiss()
                                            // The reply can arrive after the view is destroyed;
                                            // returning here keeps the code from touching views or
                                            // context of a detached fragment.
                                            if (this@UserAccountFragment.view == null) return
                                            if (response.body()==null){
                                                MDToast.makeText(context,"خطا در دریافت اطلاعات", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                                                return
                                            }
                                            // Status values other than the listed ones fall
                                            // through with no message.
                                            when(response.body()!!.status){
                                                "success" -> {
                                                    getData()
                                                }
                                                "post" -> {
                                                    MDToast.makeText(context,"اطلاعات ارسالی صحیح نیست", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                                                }
                                                "user" -> {
                                                    //logout
                                                    val editor = BaseActivity.myPrefs!!.edit()
                                                    // Local logout: the stored user is overwritten with
                                                    // an empty string, then local files and the database
                                                    // are removed before leaving.
                                                    editor.putString("user", "")
                                                    editor.apply()
                                                    // Deletes the app's external files directory tree;
                                                    // the !! throws if that directory is unavailable.
                                                    requireContext().getExternalFilesDir("")!!.deleteRecursively()
                                                    requireContext().getDatabasePath("ino.db").delete()
                                                    // Starts UserActivity and finishes the current
                                                    // activity so back navigation does not return to
                                                    // this signed-out screen.
                                                    requireActivity().startActivity(Intent(context, UserActivity::class.java))
                                                    requireActivity().finish()
                                                }
                                            }
                                        }
                                        override fun onFailure(call: Call<ResultValues>, t: Throwable) {
                                            progress.dismiss()
                                            if (this@UserAccountFragment.view == null) return
                                            // On a network failure the fragment is popped, the
                                            // throwable is passed to baseActivity.sslCertificate,
                                            // and a connection error toast is shown.
                                            mFragmentNavigation!!.popFragment()
                                            baseActivity!!.sslCertificate(t)
                                            MDToast.makeText(context,"لطفا اتصال دستگاه به اینترنت را بررسی نمایید و مجددا تلاش کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                                        }
                                    })
                            }

                            override fun onDialogCancelClick(dialog: Dialog) {
                                dialog.dismiss()
                            }
                        }).show()
                }
            }
            
            
        }
        


        view.findViewById<ImageButton>(R.id.btn_edit_profile).setOnClickListener {
            // This button only shows an informational toast; it opens no other screen.
            MDToast.makeText(context,"ویرایش حساب کاربری در آپدیت بعدی ارائه می شود", MDToast.LENGTH_LONG, MDToast.TYPE_INFO).show()

        }

        view.findViewById<DrawMeButton>(R.id.btn_edit_pass).setOnClickListener {
            // Like the profile button, this only shows an informational toast.
            MDToast.makeText(context,"تغییر رمز عبور در آپدیت بعدی ارائه می شود", MDToast.LENGTH_LONG, MDToast.TYPE_INFO).show()

        }

        // Signs out the current session after confirmation, using only apiToken with no session
        // id.
        view.findViewById<DrawMeButton>(R.id.btn_sign_out).setOnClickListener {
            CustomErrorDialog(requireContext(), "آیا با خروج از حساب کاربری خود موافقید؟", "خروج", "انصراف", object : CustomErrorDialog.OnDialogClickListener {

                    override fun onDialogDoneClick(dialog: Dialog) {
                        dialog.dismiss()
                        progress.show()
                        val apiService =
                            ApiClient.client.create(UserApiService::class.java)
                        apiService.signOutSession(apiToken).enqueue(object : Callback<ResultValues> {
                                override fun onResponse(call: Call<ResultValues>, response: Response<ResultValues>) {
                                    progress.dismiss()
                                    if (this@UserAccountFragment.view == null) return
                                    if (response.body()==null){
                                        MDToast.makeText(context,"خطا در دریافت اطلاعات", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                                        return
                                    }
                                    // Here "success" and "user" both run the same local logout,
                                    // because ending one's own session leaves the app signed out
                                    // either way.
                                    when(response.body()!!.status){
                                        "success" -> {
                                            //logout
                                            val editor = BaseActivity.myPrefs!!.edit()
                                            editor.putString("user", "")
                                            editor.apply()
                                            requireContext().getExternalFilesDir("")!!.deleteRecursively()
                                            requireContext().getDatabasePath("ino.db").delete()
                                            requireActivity().startActivity(Intent(context, UserActivity::class.java))
                                            requireActivity().finish()
                                        }
                                        "post" -> {
                                            MDToast.makeText(context,"اطلاعات ارسالی صحیح نیست", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                                        }
                                        "user" -> {
                                            //logout
                                            val editor = BaseActivity.myPrefs!!.edit()
                                            editor.putString("user", "")
                                            editor.apply()
                                            requireContext().getExternalFilesDir("")!!.deleteRecursively()
                                            requireContext().getDatabasePath("ino.db").delete()
                                            requireActivity().startActivity(Intent(context, UserActivity::class.java))
                                            requireActivity().finish()
                                        }
                                    }
                                }
                                override fun onFailure(call: Call<ResultValues>, t: Throwable) {
                                    progress.dismiss()
                                    if (this@UserAccountFragment.view == null) return
                                    // Same failure handling as the other calls: pop, pass the
                                    // error on, then toast.
                                    mFragmentNavigation!!.popFragment()
                                    baseActivity!!.sslCertificate(t)
                                    MDToast.makeText(context,"لطفا اتصال دستگاه به اینترنت را بررسی نمایید و مجددا تلاش کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                                }
                            })
                    }

                    override fun onDialogCancelClick(dialog: Dialog) {
                        dialog.dismiss()
                    }
                }).show()
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes on every resume, so returning from another screen or the background reloads
        // the name, phone and sessions.
        getData()
    }

    /**
     * Requests user data with apiToken; on "success" it fills the name and phone, turns the
     * session JSON into list rows, and switches between the list and the empty view.
     */
    fun getData(){
        progress.show()
    val apiService =ApiClient.client.create(UserApiService::class.java)
    apiService.getUserData(apiToken).enqueue(object : Callback<ResultUser> {
            override fun onResponse(call: Call<ResultUser>, response: Response<ResultUser>) {
                progress.dismiss()
                // Same detached-view guard as the sign-out callbacks; it comes after the progress
                // dialog is dismissed so the dialog never stays on screen.
                if (this@UserAccountFragment.view == null) return
                if (response.body()==null){
                    MDToast.makeText(context,"خطا در دریافت اطلاعات", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                    return
                }
                when(response.body()!!.status){
                    "success" -> {
                        // Joins first and last name with one space, e.g. fName "Ali" and lName
                        // "Rezaei" give "Ali Rezaei".
                        requireView().findViewById<TextView>(R.id.tv_name).text = response.body()!!.fName +" "+ response.body()!!.lName
                        requireView().findViewById<TextView>(R.id.tv_phone).text = response.body()!!.phone

                        val gson = Gson()
                        // The TypeToken keeps the generic List<SessionItem> type, which Gson needs
                        // to build typed elements instead of raw maps.
                        val type = object : TypeToken<List<SessionItem>>() {}.type
                        // The session field arrives as JSON text inside the response and is parsed
                        // here into SessionItem objects.
                        val data: List<SessionItem> = gson.fromJson(response.body()!!.session, type)
                        val temp = ArrayList<SessionItems>()
                        // Copies each sessionId and sessionDevice pair into a SessionItems row in
                        // server order; an empty array leaves temp empty.
                        if (data.isNotEmpty()){
                            for (i in data.indices){
                                temp.add(SessionItems(data[i].sessionId,data[i].sessionDevice))
                            }
                        }
                        // Replaces the adapter's whole data set, so sessions removed on the server
                        // vanish from the list after a reload.
                        mAdapter.setNewInstance(temp)
                        // Two sessions give temp.size 2, so the list shows and empty_view hides;
                        // zero sessions hide the list and show empty_view.
                        if (temp.size>0) {requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                            requireView().findViewById<TextView>(R.id.empty_view).visibility = View.GONE
                        } else {requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
                            requireView().findViewById<TextView>(R.id.empty_view).visibility = View.VISIBLE
                        }

                    }
                    "post" -> {
                        // Shows an error toast and leaves the previously shown data unchanged.
                        MDToast.makeText(context,"اطلاعات ارسالی صحیح نیست", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                    }
                    "user" -> {
                        //logout
                        val editor = BaseActivity.myPrefs!!.edit()
                        editor.putString("user", "")
                        editor.apply()
                        requireContext().getExternalFilesDir("")!!.deleteRecursively()
                        // Removes the ino.db database file as part of the same logout sequence
                        // used by the sign-out calls.
                        requireContext().getDatabasePath("ino.db").delete()
                        requireActivity().startActivity(Intent(context, UserActivity::class.java))
                        requireActivity().finish()
                    }
                }
            }
            override fun onFailure(call: Call<ResultUser>, t: Throwable) {
                progress.dismiss()
                if (this@UserAccountFragment.view == null) return
                // A failed load pops this screen rather than leaving it with stale or blank data.
                mFragmentNavigation!!.popFragment()
                baseActivity!!.sslCertificate(t)
                MDToast.makeText(context,"لطفا اتصال دستگاه به اینترنت را بررسی نمایید و مجددا تلاش کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
            }
        })
    }

    /**
     * The home-up arrow pops this fragment; every other item goes to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == android.R.id.home) {
            mFragmentNavigation!!.popFragment()
            return true
        }
        return super.onOptionsItemSelected(item)
    }


}
