/*
 * Shows the outcome of a payment read from the "Id" and "Status" extras, with status "7" as the
 * success case and any other value, or none, as failure. The same status picks the labels, the
 * icon and what each way out does. On success, every exit path except the right button posts
 * BackHome on the default EventBus and then finishes. On failure, the left button, the toolbar
 * home and back only finish, while the right button posts BackHome and finishes.
 */
package com.torbetro.psyciotherapy.room.activity

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.torbetro.psyciotherapy.room.R
import com.torbetro.psyciotherapy.room.base.BaseActivity
import com.torbetro.psyciotherapy.room.base.EventCenter

import org.greenrobot.eventbus.EventBus

class PayResultActivity : BaseActivity() {
    /*Toolbar*/
    private var toolbar: Toolbar? = null
    /**
     * Kotlin's equals on a null String? returns false, so a missing extra takes the failure branch
     * everywhere.
     */
    private var status:String?=null
    private  var orderId:String?=null

    private var pay_tv_tag:TextView?=null
    private var pay_iv_tag:ImageView?=null

    private var left_bt:TextView?=null
    private var right_bt:TextView?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_result)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        // Passed on under the key "orderId" when the order details screen is opened.
        orderId = intent.getStringExtra("Id")
        status = intent.getStringExtra("Status")
        left_bt = findViewById(R.id.left_bt)
        right_bt = findViewById(R.id.right_bt)
        pay_tv_tag = findViewById(R.id.pay_tv_tag)
        pay_iv_tag = findViewById(R.id.pay_iv_tag)
        if (status.equals("7")){
            pay_tv_tag?.setText("支付成功")
            left_bt?.setText("返回首页")
            right_bt?.setText("查看订单")
            pay_iv_tag?.setBackgroundResource(R.drawable.pay_suss_tag)
        }else{
            pay_tv_tag?.setText("支付失败")
            left_bt?.setText("继续支付")
            right_bt?.setText("返回首页")
            pay_iv_tag?.setBackgroundResource(R.drawable.pay_fail)
        }
        // On failure this button only finishes, returning to the screen below.
        left_bt?.setOnClickListener {
            if (status.equals("7")){
                EventBus.getDefault().post(EventCenter.BackHome())
                finish()
            }else{
                finish()
            }
        }
        // On success the order details screen opens on top and this activity stays in the stack.
        right_bt?.setOnClickListener {
            if (status.equals("7")){
                val details = Intent(this, OrderDetailsActivity::class.java)// 已支付订单
                details.putExtra("orderId", orderId)
                startActivity(
                        details
                )
            }else{
                EventBus.getDefault().post(EventCenter.BackHome())
                finish()
            }

        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Falls through to the superclass after finishing, whichever branch ran.
            android.R.id.home -> if (status.equals("7")){
                EventBus.getDefault().post(EventCenter.BackHome())
                finish()
            }else{
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Back is consumed and follows the same branches as the left button; any other key returns
     * false.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) { // 按下的如果是BACK
            if (status.equals("7")){
                EventBus.getDefault().post(EventCenter.BackHome())
                finish()
            }else{
                finish()
            }
            return true
        }
        return false
    }

}
