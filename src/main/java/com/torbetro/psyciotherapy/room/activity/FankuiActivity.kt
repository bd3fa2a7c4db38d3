/*
 * Sends free-text feedback. A watcher keeps hasInput in step with the text field, btStauts enables
 * the submit button from that flag, and a click that passes a minimum-length check calls feedback
 * to post the text through Api. The reply is handled in a Retrofit callback that hides the
 * progress dialog first and closes the screen only when the JSON body carries code 200.
 */
package com.torbetro.psyciotherapy.room.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.torbetro.psyciotherapy.room.R
import com.torbetro.psyciotherapy.room.base.BaseActivity
import com.torbetro.psyciotherapy.room.http.Api
import com.torbetro.psyciotherapy.room.http.HttpResultCode
import com.torbetro.psyciotherapy.room.http.SendData
import com.torbetro.psyciotherapy.room.utils.AppUtils
import com.torbetro.psyciotherapy.room.utils.toast.ToastUtil

import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FankuiActivity : BaseActivity() {
    private var toolbar: Toolbar? = null
    private var sumbit: Button? = null
    private var fankui_ed : EditText? = null
    /**
     * True while the field holds a character above a space; only btStauts reads it.
     */
    private var hasInput : Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fankui)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayShowTitleEnabled(false)
        fankui_ed = findViewById(R.id.fankui_ed)
        sumbit = findViewById(R.id.sumbit)
        // The button is disabled up front because btStauts runs only after the first edit.
        sumbit?.setEnabled(false)
        fankui_ed?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Whitespace-only text counts as empty, so typing "   " keeps the button disabled.
                if(TextUtils.isEmpty(s.toString().trim { it <= ' ' })||s.length==0) hasInput=false else
                    if(s.length>=0) hasInput=true
                btStauts()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // This repeats the afterTextChanged logic, so each edit sets hasInput twice with the
            // same result.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if(TextUtils.isEmpty(s.toString().trim { it <= ' ' })||s.length==0) hasInput=false else
                    if(s.length>=0) hasInput=true
                btStauts()
            }

        })
        sumbit?.setOnClickListener {
            // Feedback must be at least 10 characters long
            if(fankui_ed!!.text.length<10){
                ToastUtil.showLong(this,"请填写10字以上的问题描述")
                return@setOnClickListener
            }
            feedback()
        }
    }

    /**
     * Puts the field's text under the "feedback" key, wraps it with SendData.getSendData and
     * enqueues the call; both callbacks dismiss the progress dialog shown here.
     */
    fun feedback(){
        showProgressDialog("","",false)
        val params = mutableMapOf<String, Any>()
        params["feedback"] = fankui_ed?.text.toString()
        val sendData = SendData.getSendData(params, this)
        // The !! throws before any request is sent if getSendData returns null.
        val call = Api.getDefault().feedback(sendData!!)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                // The dialog closes on every response before the result is inspected.
                dismissProgressDialog()
                val result= HttpResultCode(this@FankuiActivity, response)
                if (result.isSuccess) {
                    val string = response?.body()?.string()
                    // An empty or non-JSON body is left alone like a failure.
                    if (!AppUtils.isJsonObject(string)) return
                    val json = AppUtils.filterNull(JSONObject(string))
                    // A reply with no "code", or with a non-200 code and no "message", shows
                    // nothing and keeps the screen open.
                    if(json.has("code")) {
                        if(json.getInt("code") == 200){
                            Toast.makeText(this@FankuiActivity, "反馈成功", Toast.LENGTH_LONG).show()
                            finish()
                        } else {
                            if(json.has("message")) ToastUtil.showLong(this@FankuiActivity,json.getString("message"))
                        }
                    }
                }
            }

            // A failed call only hides the dialog, leaving the typed feedback in place for another
            // try.
            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                dismissProgressDialog()
            }
        })

    }

    // Enables the submit button only when there is input
    private fun btStauts(){
        // Only a non-blank field reaches this branch, because afterTextChanged sets hasInput from
        // the trimmed text.
        if(hasInput) {
            sumbit?.setBackgroundResource(R.drawable.bt_bg_down)
            sumbit?.setEnabled(true)
        } else {
            sumbit?.setBackgroundResource(R.drawable.bt_bg_up)
            sumbit?.setEnabled(false)
        }
    }

    /**
     * The home arrow finishes the screen, and every item still falls through to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            else -> {}
        }
        return super.onOptionsItemSelected(item)
    }
}
