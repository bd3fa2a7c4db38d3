/*
 * Hosts five order lists in a tabbed ViewPager, one OrderStateFragment per order state, and
 * reloads them all when a RefreshOrder event arrives. onCreate registers with the default EventBus
 * and creates the empty page and title lists. onCreateView inflates the layout once, builds the
 * adapter around those lists and calls initFragment, which fills both lists in matching order and
 * links the tabs to the pager. The subscription lasts from onCreate to onDestroy, so an event can
 * arrive before any page exists; the page fields are then still null and the ?. calls skip them.
 */
package com.torbetro.psyciotherapy.room.fragment

import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.torbetro.psyciotherapy.room.R
import com.torbetro.psyciotherapy.room.adapter.ViewPagerFragmentPagerAdapter
import com.torbetro.psyciotherapy.room.base.BaseFragment
import com.torbetro.psyciotherapy.room.base.EventCenter
import com.google.android.material.tabs.TabLayout

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

private const val ARG_PARAM1 = "param1"

class OrderFragment : BaseFragment() {

    private var param1: String? = null
    private var v: View? = null
    /**
     * Pages and tab titles are matched by index, so both lists must get their entries in the same
     * order.
     */
    private var fragments: ArrayList<Fragment>? = null
    private var userChannelList: ArrayList<String>? = null
    private var toolbar: Toolbar? = null
    private var mtablyout: TabLayout? = null
    private var viewpager: ViewPager? = null
    private var tabStripAdapter: ViewPagerFragmentPagerAdapter? = null
    /**
     * Kept as fields so RefreshOrder can reach each page directly; they stay null until
     * initFragment runs.
     */
    var orderStateFragment1: OrderStateFragment? = null
    var orderStateFragment2: OrderStateFragment? = null
    var orderStateFragment3: OrderStateFragment? = null
    var orderStateFragment4: OrderStateFragment? = null
    var orderStateFragment5: OrderStateFragment? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered here and unregistered in onDestroy, so the subscription outlives any single
        // view of this fragment.
        EventBus.getDefault().register(this)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
        }
        fragments = ArrayList()
        // Both lists are handed to the adapter while still empty and are filled only by
        // initFragment.
        userChannelList = ArrayList()
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment

        if (null == v) {
            v = inflater.inflate(R.layout.fragment_order, container, false)
            toolbar = v?.findViewById(R.id.toolbar)
            mtablyout = v?.findViewById(R.id.mtablyout)
            viewpager = v?.findViewById(R.id.viewpager)
            // Built with the view, which is kept, so the pages and tabs are set up only once. The
            // pages belong to this fragment, so they live and are restored with it.
            tabStripAdapter = ViewPagerFragmentPagerAdapter(childFragmentManager, userChannelList, fragments)
            initFragment()
        }

        return v
    }

    override fun requestData() {

    }

    /**
     * 初始化Fragments和Channels
     */
    fun initFragment() {
        // Each page gets a title and a second string code; the same title is added to
        // userChannelList below at the same position.
        orderStateFragment1 = OrderStateFragment.newInstance("全部", "0")
        orderStateFragment2 = OrderStateFragment.newInstance("待付款", "1")
        orderStateFragment3 = OrderStateFragment.newInstance("可使用", "7")
        orderStateFragment4 = OrderStateFragment.newInstance("已完成", "9")
        orderStateFragment5 = OrderStateFragment.newInstance("已退款", "11")
        fragments?.add(orderStateFragment1!!)
        fragments?.add(orderStateFragment2!!)
        fragments?.add(orderStateFragment3!!)
        fragments?.add(orderStateFragment4!!)
        fragments?.add(orderStateFragment5!!)
        // Titles repeat each page's first argument in the same order, so tab i names page i.
        userChannelList?.add("全部")
        userChannelList?.add("待付款")
        userChannelList?.add("可使用")
        userChannelList?.add("已完成")
        userChannelList?.add("已退款")

        // The adapter is attached after both lists are filled, and notifyDataSetChanged makes the
        // pager read their current contents.
        viewpager?.adapter = tabStripAdapter
        tabStripAdapter?.notifyDataSetChanged()
        // Converts 4 dp to pixels for the screen density. At a density of 2.0 this gives 8 px,
        // which is truncated to an int for setPageMargin.
        val pageMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources
                .displayMetrics)
        viewpager?.setPageMargin(pageMargin.toInt())
        // A limit equal to the page count, 5 here, keeps every page alive on both sides of the
        // current one, so switching tabs does not rebuild them.
        viewpager?.setOffscreenPageLimit(fragments!!.size)
        mtablyout?.addOnTabSelectedListener(
                object : TabLayout.OnTabSelectedListener {
                    // The selected tab gets the tab_tv layout on demand, copies the tab text into
                    // it and turns bold in base_color_normal. onTabUnselected reverses this to
                    // font_black and the default typeface.
                    override fun onTabSelected(tab: TabLayout.Tab?) {
                        if (tab?.customView == null)
                            tab?.setCustomView(R.layout.tablyou_text)
                        val textview = tab?.customView?.findViewById<TextView>(R.id.tab_tv)
                        textview?.text = tab?.text
                        textview?.setTextColor(resources.getColor(R.color.base_color_normal))
                        textview?.setTypeface(Typeface.DEFAULT_BOLD)
                    }

                    override fun onTabReselected(tab: TabLayout.Tab?) {

                    }

                    override fun onTabUnselected(tab: TabLayout.Tab?) {
                        if (tab?.customView == null)
                            tab?.setCustomView(R.layout.tablyou_text)
                        val textview = tab?.customView?.findViewById<TextView>(R.id.tab_tv)
                        textview?.text = tab?.text
                        textview?.setTextColor(resources.getColor(R.color.font_black))
                        textview?.setTypeface(Typeface.DEFAULT)
                    }

                }
        )

        // Builds the tabs from the adapter's page titles and keeps tab selection and the pager's
        // current page in step.
        mtablyout?.setupWithViewPager(viewpager)


    }

    /**
     * Runs on the main thread whichever thread posted the event and asks each of the five pages to
     * reload; the event's content is not read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun RefreshOrder(state: EventCenter.RefreshOrder?) {
        orderStateFragment1?.RefreshOrder()
        orderStateFragment2?.RefreshOrder()
        orderStateFragment3?.RefreshOrder()
        orderStateFragment4?.RefreshOrder()
        orderStateFragment5?.RefreshOrder()
    }

    override fun onDestroy() {
        // Matches the register call in onCreate; without it the default EventBus would keep a
        // reference to this fragment after it is destroyed.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @return A new instance of fragment OrderFragment.
         */
        @JvmStatic
        fun newInstance(param1: String) =
                OrderFragment().apply {
                    // onCreate reads ARG_PARAM1 back into param1.
                    arguments = Bundle().apply {
                        putString(ARG_PARAM1, param1)
                    }
                }
    }
}
