/*
 * Shows a profile screen whose header carries the user's name and avatar and whose rows open other
 * activities. onCreateView inflates the layout once, keeps it in v and makes this fragment the
 * click listener of every row; onResume refreshes the name and avatar from the inherited
 * nikenName, token and avatar values each time the screen comes back. onClick routes each row by
 * view id, and the header, info and settings rows go to LoginActivity whenever token is empty.
 */
package com.torbetro.psyciotherapy.room.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import com.torbetro.psyciotherapy.room.R
import com.torbetro.psyciotherapy.room.activity.AboutActivity
import com.torbetro.psyciotherapy.room.activity.FankuiActivity
import com.torbetro.psyciotherapy.room.activity.LoginActivity
import com.torbetro.psyciotherapy.room.activity.SetActivity
import com.torbetro.psyciotherapy.room.activity.UserInfoActivity
import com.torbetro.psyciotherapy.room.base.BaseFragment
import com.torbetro.psyciotherapy.room.utils.GlideUtils
import com.torbetro.psyciotherapy.room.views.ThreesRoundImg
import com.bumptech.glide.Glide

/**
 * Bundle key written by newInstance and read back by onCreate into param1.
 */
private const val ARG_PARAM1 = "param1"

class MeFragment : BaseFragment(), View.OnClickListener {

    private var param1: String? = null
    /**
     * Root view cached across view re-creation, so onCreateView inflates and wires the rows only
     * on its first call and returns the same view afterwards.
     */
    private var v: View? = null

    private var header_ly: RelativeLayout? = null
    private var user_header_iv: ThreesRoundImg? = null
    private var nike_name: TextView? = null
    private var user_info_ly: RelativeLayout? = null
    private var user_mess_ly: RelativeLayout? = null
    private var user_fankui_ly: RelativeLayout? = null
    private var user_about_ly: RelativeLayout? = null
    private var user_set_ly: RelativeLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        if (null == v) {
            v = inflater.inflate(R.layout.fragment_me, container, false)

            header_ly = v?.findViewById(R.id.header_ly)
            header_ly?.setOnClickListener(this)

            user_header_iv = v?.findViewById(R.id.user_header_iv)

            nike_name = v?.findViewById(R.id.nike_name)

            user_info_ly = v?.findViewById(R.id.user_info_ly)
            user_mess_ly = v?.findViewById(R.id.user_mess_ly)
            user_fankui_ly = v?.findViewById(R.id.user_fankui_ly)
            user_about_ly = v?.findViewById(R.id.user_about_ly)
            user_set_ly = v?.findViewById(R.id.user_set_ly)

            // All rows share this fragment as their listener; onClick tells them apart by id.
            user_info_ly?.setOnClickListener(this)
            user_mess_ly?.setOnClickListener(this)
            user_fankui_ly?.setOnClickListener(this)
            user_about_ly?.setOnClickListener(this)
            user_set_ly?.setOnClickListener(this)
        }
        return v
    }

    override fun onResume() {
        // nikenName is tried first; the fallbacks below apply only when it leaves the label empty.
        nike_name?.text = nikenName
        if (TextUtils.isEmpty(nike_name?.text.toString())) {
            var setname = "登录"
            // With no name, a non-empty token picks the fixed user label; otherwise the fixed
            // login label is shown.
            if (!TextUtils.isEmpty(token)) {
                setname = "百通用户"
                nike_name?.text = setname

            } else
                nike_name?.text = setname

        }
        // Glide's caches are cleared on every resume, before the avatar is loaded below.
        clearCacheMemory()
        // An empty avatar shows the bundled default drawable; otherwise GlideUtils loads it, with
        // course_template passed for both drawable arguments.
        if (TextUtils.isEmpty(avatar)) {
            Glide.with(mContext)
                    .load(R.drawable.user_headerdef_)
                    .into(user_header_iv!!)
        } else {
            GlideUtils.loadCourseImage(mContext, avatar,
                    R.drawable.course_template,
                    R.drawable.course_template,
                    user_header_iv)

        }
        super.onResume()

    }

    /**
     * Returns true only when called on the main thread with no exception. Memory is cleared at
     * once, but the disk cache is cleared on a new thread, so true does not mean the disk is
     * already empty; off the main thread nothing is cleared and false is returned.
     */
    fun clearCacheMemory() :Boolean{
        var isOk = false
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // 只能在主线程执行
                Glide.get(mContext).clearMemory()
                Thread {
                    Glide.get(mContext).clearDiskCache()
                }.start()
                isOk =true
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
        return isOk
    }
    override fun requestData() {
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // The header and the info row share one route: an empty token opens LoginActivity,
            // otherwise UserInfoActivity.
            R.id.header_ly, R.id.user_info_ly -> {
                if (TextUtils.isEmpty(token))
                    startActivity(Intent(mContext, LoginActivity::class.java))
                else
                    startActivity(Intent(mContext, UserInfoActivity::class.java))
            }

            R.id.user_mess_ly -> {

            }
            R.id.user_fankui_ly -> {
                startActivity(Intent(mContext, FankuiActivity::class.java))
            }
            R.id.user_about_ly -> {
                startActivity(Intent(mContext, AboutActivity::class.java))
            }
            // Settings also needs a non-empty token; without one the login screen opens instead.
            R.id.user_set_ly -> {
                if (TextUtils.isEmpty(token))
                    startActivity(Intent(mContext, LoginActivity::class.java))
                else
                    startActivity(Intent(mContext, SetActivity::class.java))
            }
        }

    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @return A new instance of fragment MeFragment.
         */
        fun newInstance(param1: String) =
                MeFragment().apply {
                    // Stored in the arguments so onCreate can restore param1, including after the
                    // system re-creates the fragment.
                    arguments = Bundle().apply {
                        putString(ARG_PARAM1, param1)
                    }
                }
    }
}
