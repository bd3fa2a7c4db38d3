/*
 * Fetches the refund record for the order id passed as the "orderId" extra and shows its status
 * and details. onCreate binds the views and starts the request, which shows a progress dialog that
 * is dismissed on both response and failure. A successful response is read as JSON; code 200 takes
 * the "data" object, and otherwise any "message" is shown as a toast. Status "8" and status "11"
 * with a non-zero refund fill the two text views; any other case leaves them as the layout set
 * them.
 */
package com.torbetro.psyciotherapy.room.activity

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.MenuItem
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.torbetro.psyciotherapy.room.R
import com.torbetro.psyciotherapy.room.base.BaseActivity
import com.torbetro.psyciotherapy.room.http.Api
import com.torbetro.psyciotherapy.room.http.HttpResultCode
import com.torbetro.psyciotherapy.room.http.SendData
import com.torbetro.psyciotherapy.room.utils.AppUtils
import com.torbetro.psyciotherapy.room.utils.toast.ToastUtil

import java.util.LinkedHashMap

import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RefundDetailsActivity: BaseActivity() {
    private var toolbar: Toolbar? = null

    private var refund_status:TextView?=null

    private var refund_info:TextView?=null

    private var orderId:String?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_refund_details)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        refund_status = findViewById(R.id.refund_status)
        refund_info = findViewById(R.id.refund_info)
        // Must be present: getOrderRefundInfo asserts it non-null with !! and throws otherwise.
        orderId = intent.getStringExtra("orderId")
        getOrderRefundInfo()
    }

    private fun getOrderRefundInfo() {
        // Not cancelable, so it stays until a callback dismisses it.
        showProgressDialog("", "", false)
        val map: MutableMap<String, Any> = LinkedHashMap()
        // The order id is the only request field; SendData builds the request body from this map.
        map["orderId"] = orderId!!
        val sendData = SendData.getSendData(map, this)
        Api.getDefault().getOrderRefundInfo(
                sendData
        ).enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                dismissProgressDialog()
                val httpResultCode =
                        HttpResultCode(this@RefundDetailsActivity, response)
                if (httpResultCode.isSuccess) {
                    // The body is read once here; a response with no body throws at !!.
                    val s = response.body()!!.string()
                    val job =
                            AppUtils.filterNull(JSONObject(s))
                    // With no "code" key nothing is shown and no message appears.
                    if (job.has("code")) {
                        val code = job.getInt("code")
                        if (code == 200) {
                            // "data" holds a JSON object as text, parsed again below.
                            val data = job.getString("data")
                            val dataJob =
                                    AppUtils.filterNull(JSONObject(data))
                            dataJob.getString("Id")
                            // getString throws JSONException when a key is absent, so each of
                            // these keys must be present in the data object.
                            val status = dataJob.getString("Status")
                            val paiable = dataJob.getString("PayableAmount")
                            val type = dataJob.getString("payType")
                            val refundAmount = dataJob.getString("Refund")
                            // Decodes the &yen; entity to the yen sign; API 24 and later use the
                            // overload that takes flags.
                            var pay_price: String?
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                pay_price = Html.fromHtml("&yen;", Html.FROM_HTML_MODE_LEGACY).toString()
                            } else {
                                pay_price = Html.fromHtml("&yen;").toString()
                            }
                            // For status "8" with PayableAmount "99.00", the amount line reads the
                            // yen sign followed by 99.00.
                            if (status.equals("8")) {
                                refund_status?.text = "退款中"
                                refund_info?.text = "退款金额：" + pay_price + paiable + "\n\n" + "返回账号：" + type + "\n\n" + "到账时间：预计1-2个工作日到账"
                            }
                            if (status.equals("11")) {
                                // The check compares text exactly, so a refund of "0.00" leaves
                                // both views unchanged for status "11".
                                if (!refundAmount.equals("0.00")) {
                                    refund_status?.text = "退款成功"
                                    refund_info?.text = "退款金额：" + pay_price + paiable + "\n\n" + "返回账号：" + type + "\n\n" + "到账时间：已到账"
                                }
                            }
                        } else if (job.has("message")) {
                            ToastUtil.showLong(
                                    this@RefundDetailsActivity,
                                    job.getString("message")
                            )
                        }
                    }
                }
            }

            // A failed call only closes the dialog; no message is shown and no retry is made.
            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                dismissProgressDialog()
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Toolbar home finishes, then the superclass result is returned.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
