/*
 * Builds a three-tab bottom navigation bar and swaps a home, order and me fragment in one
 * container as tabs change. The fragments list is indexed by tab position, and mContent points at
 * the fragment now shown, so each switch hides mContent and adds or shows the target. onCreate
 * must build the bar and fragments before setDefaultFragment, which shows position 0 first.
 * Selecting position 1 while token is empty opens LoginActivity and sends the bar back to tab 0.
 * Back needs two presses within mExitTime to finish.
 */
package com.torbetro.psyciotherapy.room.activity

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.ashokvarma.bottomnavigation.BottomNavigationBar
import com.ashokvarma.bottomnavigation.BottomNavigationItem
import com.torbetro.psyciotherapy.room.R
import com.torbetro.psyciotherapy.room.base.BaseActivity
import com.torbetro.psyciotherapy.room.fragment.HomeFragment
import com.torbetro.psyciotherapy.room.fragment.MeFragment
import com.torbetro.psyciotherapy.room.fragment.OrderFragment
import com.torbetro.psyciotherapy.room.utils.AppUtils

class MainActivity : BaseActivity(), BottomNavigationBar.OnTabSelectedListener {
    /**
     * Window in milliseconds within which a second back press finishes the activity.
     */
    private val mExitTime = 2000L

    private var bottomNavigationBar: BottomNavigationBar? = null
    private var homeItem: BottomNavigationItem? = null
    private var orderItem: BottomNavigationItem? = null
    private var meItem: BottomNavigationItem? = null
    /**
     * Tab labels in bar order; index 0, 1 and 2 match the fragments list.
     */
    private val TABLES = arrayOf("首页", "订单", "我的")

    private lateinit var fragments: List<Fragment>
    private lateinit var homeFragment: HomeFragment
    private lateinit var orderFragment: OrderFragment
    private lateinit var meFragment: MeFragment
    /**
     * Fragment currently visible in the container; null until setDefaultFragment runs, and
     * compared by identity when a tab is selected.
     */
    private var mContent: Fragment? = null


    /**
     * Time of the last back press that showed the hint; starting at 0 makes the first press always
     * show the hint.
     */
    private var mFirstBackTime: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Fragments restored from a saved state are dropped: fresh ones are added below, and hide
        // and show act on those alone.
        if (savedInstanceState != null) {
            supportFragmentManager.beginTransaction().apply { supportFragmentManager.fragments.forEach { remove(it) } }.commitNowAllowingStateLoss()
        }
        bottomNavigationBar = findViewById(R.id.bottom_navigation_bar)
        bottomNavigationBar?.setMode(BottomNavigationBar.MODE_FIXED)
        bottomNavigationBar?.setBackgroundStyle(BottomNavigationBar.BACKGROUND_STYLE_STATIC)
        homeItem = BottomNavigationItem(R.drawable.home_tab_down, TABLES[0])
            .setInactiveIcon(ContextCompat.getDrawable(this, R.drawable.home_tab_up))
        orderItem = BottomNavigationItem(R.drawable.order_tab_down, TABLES[1])
            .setInactiveIcon(ContextCompat.getDrawable(this, R.drawable.order_tab_up))
        meItem = BottomNavigationItem(R.drawable.me_tab_down, TABLES[2])
            .setInactiveIcon(ContextCompat.getDrawable(this, R.drawable.me_tab_up))
        bottomNavigationBar?.addItem(homeItem?.setActiveColorResource(R.color.base_color_normal)?.setInActiveColorResource(R.color.base_color_galy))
        bottomNavigationBar?.addItem(orderItem?.setActiveColorResource(R.color.base_color_normal)?.setInActiveColorResource(R.color.base_color_galy))
        bottomNavigationBar?.addItem(meItem?.setActiveColorResource(R.color.base_color_normal)?.setInActiveColorResource(R.color.base_color_galy))
        // Position 0 must stay in step with setDefaultFragment, which shows fragments[0].
        bottomNavigationBar?.setFirstSelectedPosition(0)
        bottomNavigationBar?.initialise()
        // The listener is attached after initialise, so building the bar does not route through
        // onTabSelected.
        bottomNavigationBar?.setTabSelectedListener(this)

        homeFragment = HomeFragment.newInstance("首页")
        orderFragment = OrderFragment.newInstance("订单")
        meFragment = MeFragment.newInstance("我的")
        // The fragments must exist before this list is built, because it holds them directly.
        fragments = getFragments()

        setDefaultFragment()

        AppUtils.checkVersion(this)
    }

    /**
     * List order defines the tab mapping: 0 is home, 1 is order, 2 is me.
     */
    private fun getFragments(): List<Fragment> {
        val fragments: MutableList<Fragment> = ArrayList()
        fragments.add(homeFragment)
        fragments.add(orderFragment)
        fragments.add(meFragment)
        return fragments
    }

    /**
     * Consumes every back press. If the first press is at t, a press at t+1500 finishes, while a
     * press at t+2500 only resets the timer and shows the hint again.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) { // 按下的如果是BACK
            if (System.currentTimeMillis() - mFirstBackTime < mExitTime) {
                finish()
            } else {
                mFirstBackTime = System.currentTimeMillis()
                val toast = Toast.makeText(this, getResources().getString(R.string.exit_hint), Toast.LENGTH_SHORT)
                toast.show()
            }
            return true
        }
        return false
    }

    /**
     * Adds home once, hides any current fragment, shows home and records it as mContent, all in
     * one transaction.
     */
    private fun setDefaultFragment() {
        bottomNavigationBar?.selectTab(0)
        val fragmentManager = supportFragmentManager
        val transaction: FragmentTransaction = fragmentManager.beginTransaction()
        if (!fragments[0].isAdded) {
            transaction.add(R.id.bottom_nav_content, fragments[0])
        }
        if (mContent != null) {
            transaction.hide(mContent!!)
        }
        transaction.show(fragments[0])
        // This commit is allowed after state is saved, so a call at that point does not throw.
        transaction.commitAllowingStateLoss()
        mContent = fragments[0]
    }

    override fun onTabSelected(position: Int) {
        // Tab 2 gets a transparent status bar with content drawn under it; the other tabs get a
        // white bar with dark icons. Both apply only from API 23.
        if (position == 2) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val decorView: View = window.decorView
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
                val vis: Int = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                decorView.systemUiVisibility = vis
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = Color.TRANSPARENT
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = resources.getColor(R.color.white)
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }
        // The order tab needs a non-empty token. Without one, the login screen opens and tab 0 is
        // selected again, so fragments[1] is not shown.
        if (position == 1 && TextUtils.isEmpty(token)) {
            startActivity(Intent(this, LoginActivity::class.java))
            bottomNavigationBar?.selectTab(0)
        } else {
            // Reselecting the shown fragment commits nothing. A fragment is added on its first
            // visit and shown on later ones, and the previous one is only hidden, so every
            // fragment stays added.
            if (mContent !== fragments[position]) {
                if (mContent != null) {
                    val fragmentManager: FragmentManager = supportFragmentManager
                    val transaction: FragmentTransaction = fragmentManager.beginTransaction()
                    if (!fragments[position].isAdded) {
                        transaction.hide(
                            mContent!!
                        ).add(R.id.bottom_nav_content, fragments[position]).commitAllowingStateLoss()
                    } else {
                        transaction.hide(
                            mContent!!
                        ).show(fragments[position]).commitAllowingStateLoss()
                    }
                }
            }
            // mContent is updated even when it was null and no transaction ran.
            mContent = fragments[position]
            if (mContent != null) {
                // Marks the newly current fragment as visible to the user, since hide and show
                // alone do not change this hint.
                mContent!!.userVisibleHint = true
            }
        }
    }

    /**
     * No work is done when a tab loses selection; hiding happens in onTabSelected.
     */
    override fun onTabUnselected(position: Int) {

    }

    /**
     * Reselecting the current tab leaves the fragments unchanged.
     */
    override fun onTabReselected(position: Int) {

    }

}
