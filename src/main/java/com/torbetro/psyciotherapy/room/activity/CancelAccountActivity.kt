/*
 * Shows the entry screen for account cancellation, whose submit button opens
 * ApplyCancelAccountActivity. It registers on EventBus in onCreate and unregisters in onDestroy,
 * so the ExitSucceed event posted after a successful cancellation finishes this screen as well,
 * and neither page stays on the back stack.
 */
package com.torbetro.psyciotherapy.room.activity

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button

import androidx.appcompat.widget.Toolbar

import com.torbetro.psyciotherapy.room.R
import com.torbetro.psyciotherapy.room.base.BaseActivity
import com.torbetro.psyciotherapy.room.base.EventCenter

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CancelAccountActivity : BaseActivity() {
    private var toolbar: Toolbar?=null
    private var sumbit: Button?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cancel_account)
        // Registration pairs with the unregister call in onDestroy; without it, ExitSucceed would
        // not close this screen.
        EventBus.getDefault().register(this)
        toolbar=findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayShowTitleEnabled(false)
        sumbit=findViewById(R.id.sumbit)
        sumbit?.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                startActivity(Intent(this@CancelAccountActivity,ApplyCancelAccountActivity::class.java))
            }

        })
    }
    /**
     * Delivered on the main thread whatever thread posted the event, so finish runs on the UI
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun ExitSucceed(state:EventCenter.ExitSucceed) {
        finish()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId){
            android.R.id.home -> finish()
            else -> {

            }
        }
        return super.onOptionsItemSelected(item)

    }
}
