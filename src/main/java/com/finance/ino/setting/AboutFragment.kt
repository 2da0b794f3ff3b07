/*
 * Shows an about screen with a toolbar, a hard-coded version label and rows that each open an
 * outside channel (web page, messaging app, social app, email, phone dialer) through an implicit
 * intent. onViewCreated makes the layout's toolbar the host activity's support action bar and
 * wires every row's click handler. onResume calls getLoadData, and onLoadData is overridden to
 * forward the same progress flag to onLoadFromServer. The Up arrow pops this fragment through
 * mFragmentNavigation, so baseActivity and mFragmentNavigation must be non-null while the view
 * exists.
 */
package com.finance.ino.setting

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.finance.drawme.DrawMeLinearLayout
import com.finance.ino.R
import com.finance.ino.fragment.BaseFragment
import com.finance.materialdesigntoast.MDToast
import com.google.android.material.appbar.AppBarLayout

class AboutFragment : BaseFragment() {

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Joining the options menu is what routes the toolbar's Up item to onOptionsItemSelected.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_about,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Top padding equal to the status bar height keeps the app bar's content below the status
        // bar.
        view.findViewById<AppBarLayout>(R.id.appbar_toolbar).setPadding(0, baseActivity!!.getStatusBarHeight(), 0, 0)
        view.findViewById<Toolbar>(R.id.toolbar).title = ""
        // supportActionBar is non-null only after this call, which the next line relies on.
        baseActivity!!.setSupportActionBar(view.findViewById<Toolbar>(R.id.toolbar))
        baseActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        view.findViewById<TextView>(R.id.tv_version_name).text = "نسخه 2.3.9"
        view.findViewById<DrawMeLinearLayout>(R.id.linear_website).setOnClickListener {
            // If no activity can open the URI, the exception is swallowed and the tap does
            // nothing.
            try {
                val intent =
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example"))
                startActivity(intent)
            } catch (e: Exception) {

            }
        }
        view.findViewById<DrawMeLinearLayout>(R.id.linear_telegram).setOnClickListener {
            // The tg scheme resolves only when an app is registered for it; otherwise
            // startActivity throws and the error toast is shown.
            try {
                val intent =
                    Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=sample_channel"))
                startActivity(intent)
            } catch (e: Exception) {
                MDToast.makeText(context, "برنامه تلگرام نصب نیست", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
            }
        }
        view.findViewById<DrawMeLinearLayout>(R.id.linear_instagram).setOnClickListener {
            val uri = Uri.parse("http://instagram.com/_u/sample_account")
            var likeIng = Intent(Intent.ACTION_VIEW, uri)
            // Pinning the package makes the launch fail with ActivityNotFoundException when that
            // app is absent, which triggers the plain web fallback below.
            likeIng.setPackage("com.instagram.android")
            try {
                startActivity(likeIng)
            } catch (e: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://instagram.com/sample_account")
                    )
                )
            }
        }
        view.findViewById<DrawMeLinearLayout>(R.id.linear_email).setOnClickListener {
            try {
                val emailIntent = Intent(Intent.ACTION_SEND)
                emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("contact@app.example"))
                // The message/rfc822 type limits the chooser to apps that handle email, and
                // EXTRA_EMAIL must be a String array.
                emailIntent.type = "message/rfc822"
                startActivity(Intent.createChooser(emailIntent, "ارسال ایمیل"))
            } catch (e: Exception) {
                MDToast.makeText(context, "ارسال ایمیل با مشکل مواجه شد", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
            }
        }
        view.findViewById<DrawMeLinearLayout>(R.id.linear_phone).setOnClickListener {
            // ACTION_DIAL only pre-fills the dialer without placing a call, so no call permission
            // is needed.
            val intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "05550000000", null))
            startActivity(intent)
        }

    }

    override fun onResume() {
        super.onResume()
        // Data is reloaded on every resume, including returns from the external apps opened above.
        getLoadData()
    }

    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)
        onLoadFromServer(progress)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Returning true marks the Up press as handled once the fragment is popped.
                mFragmentNavigation!!.popFragment()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    companion object {
        fun newInstance(): AboutFragment {
            val args = Bundle()
            val fragment = AboutFragment()
            // The arguments bundle is empty.
            fragment.arguments = args
            return fragment
        }
    }
}
