/*
 * Collects a reason for cancelling the account and sends the cancellation request only when the
 * trimmed text is 10 to 200 characters long. The text watcher keeps hasfankui in step with whether
 * the field holds non-blank text, and btStauts turns that flag into the submit button's enabled
 * state and background. On a code-200 reply the stored user values are removed, an ExitSucceed
 * event is posted on EventBus so subscribed screens can close, and this screen finishes. Any other
 * code shows the server's message when the reply carries one.
 */
package com.torbetro.psyciotherapy.room.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.torbetro.psyciotherapy.room.R
import com.torbetro.psyciotherapy.room.base.BaseActivity
import com.torbetro.psyciotherapy.room.base.EventCenter
import com.torbetro.psyciotherapy.room.http.Api
import com.torbetro.psyciotherapy.room.http.HttpResultCode
import com.torbetro.psyciotherapy.room.http.SendData
import com.torbetro.psyciotherapy.room.utils.AppUtils
import com.torbetro.psyciotherapy.room.utils.SPUtils
import com.torbetro.psyciotherapy.room.utils.toast.ToastUtil

import okhttp3.ResponseBody

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ApplyCancelAccountActivity : BaseActivity() {
    private var toolbar: Toolbar?=null
    private var sumbit: Button?=null
    private var fankui_ed: EditText?=null

    /**
     * True only while the feedback field holds at least one non-whitespace character; btStauts
     * reads it to decide whether submit is enabled.
     */
    private var hasfankui = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apply_cancel_account)
        toolbar=findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayShowTitleEnabled(false)
        sumbit=findViewById(R.id.sumbit)
        // Submit starts disabled because the field starts empty; the text watcher enables it once
        // non-blank text appears.
        sumbit?.isEnabled=false
        fankui_ed=findViewById(R.id.fankui_ed)
        fankui_ed?.addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Trimming with it <= ' ' strips spaces and control characters, so a field holding
                // only spaces, e.g. "   ", counts as empty and keeps submit disabled.
                if (TextUtils.isEmpty(s.toString().trim { it <= ' ' }) || s.length==0){
                    hasfankui = false
                }else{
                    if (s.length>=0){
                        hasfankui=true
                    }
                }
                btStauts()

            }

            // Repeats the same check after the edit has been applied, so the flag and the button
            // match the final text.
            override fun afterTextChanged(s: Editable) {
                if (TextUtils.isEmpty(s.toString().trim { it <= ' ' }) || s.length==0){
                    hasfankui = false
                }else{
                    if (s.length>=0){
                        hasfankui=true
                    }
                }
                btStauts()

            }

        })
        sumbit?.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // An enabled button only proves the text is non-blank, so the length rule is
                // checked here on the trimmed text; e.g. "abc" (3 characters) gets a toast and no
                // request is sent.
                if (fankui_ed!!.text.toString().trim().length<10){
                    ToastUtil.showLong(this@ApplyCancelAccountActivity,"\u8bf7\u8f93\u516510-200\u5b57\u5185\u5bb9")
                    return
                }
                if (fankui_ed!!.text.toString().trim().length>200){
                    ToastUtil.showLong(this@ApplyCancelAccountActivity,"\u8bf7\u8f93\u516510-200\u5b57\u5185\u5bb9")
                    return
                }
                cancellation()
            }

        })
    }
    /**
     * Sends the cancellation request with a fixed status field, showing a non-cancelable progress
     * dialog until a callback dismisses it.
     */
    private fun cancellation() {
        showProgressDialog("", "", false)
        val map: MutableMap<String, Any> = LinkedHashMap()
        map["status"] = "99"
        val sendData = SendData.getSendData(map, this)
        val call = Api.getDefault().cancellation(sendData)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // HttpResultCode judges the HTTP response first; only then is the body parsed as
                // JSON and its own code field checked.
                if (HttpResultCode(this@ApplyCancelAccountActivity, response).isSuccess) {
                    val s = response.body()?.string()
                    val jsonObj = AppUtils.filterNull(JSONObject(s))
                    if (jsonObj.has("code")) {
                        val code = jsonObj.getInt("code")
                        if (code == 200) {
                            Toast.makeText(applicationContext,"\u6ce8\u9500\u8d26\u53f7\u6210\u529f",Toast.LENGTH_SHORT).show()
                            // Stored user values are cleared before the event is posted and the
                            // screen finishes.
                            removeUserInfo()
                            EventBus.getDefault().post(EventCenter.ExitSucceed())
                            finish()
                        }else {
                            if (jsonObj.has("message")) {
                                val toastMessages = jsonObj.getString("message")
                                ToastUtil.showLong(this@ApplyCancelAccountActivity, toastMessages)
                            }
                        }
                    }
                }
                // Dismissed once the response has been handled, whatever code it carried.
                dismissProgressDialog()
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                dismissProgressDialog()
            }
        })
    }
    /**
     * Removes the login token, user id and profile keys through SPUtils; each key must match the
     * name used where that value is stored.
     */
    fun removeUserInfo() {
        SPUtils.remove(this,"token")
        SPUtils.remove(this,"userId")
        SPUtils.remove(this,"imgUrl")
        SPUtils.remove(this,"tel")
        SPUtils.remove(this,"realName")
        SPUtils.remove(this,"nickName")
    }
    /**
     * Maps hasfankui onto the button: bt_bg_down and enabled when true, bt_bg_up and disabled when
     * false.
     */
    private fun btStauts() {
        if (hasfankui){
            sumbit?.setBackgroundResource(R.drawable.bt_bg_down)
            sumbit?.isEnabled=true
        }else{
            sumbit?.setBackgroundResource(R.drawable.bt_bg_up)
            sumbit?.isEnabled=false
        }
    }

    /**
     * The toolbar's home item closes this screen; the call still falls through to the superclass
     * for any further handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId){
            android.R.id.home -> finish()
            else -> {

            }
        }
        return super.onOptionsItemSelected(item)

    }
}
