/*
 * Lets the user change their password. Each of the three text fields has a watcher that sets one
 * flag, and btStauts turns those flags into the submit button's enabled state and background. A
 * click checks the new password's length and that it matches the confirmation, then modifyPwd
 * posts all three values through Api. The three has* flags are the only state shared between the
 * watchers and btStauts, so each watcher must call btStauts after updating its flag. The reply
 * arrives in a Retrofit callback, which hides the progress dialog and then either closes the
 * screen on code 200 or shows the server's message.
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

class ChangePasswordActivity : BaseActivity() {
    private var toolbar: Toolbar? = null
    private var old_password : EditText? = null
    private var new_password : EditText? = null
    private var confirm_password : EditText? = null
    private var sumbit : Button? = null
    /**
     * Each flag is true while its field holds at least one character above a space, and only
     * btStauts reads them.
     */
    private var hasCurrentPassword : Boolean = false
    private var hasNewPassword : Boolean = false
    private var hasAffirmPassword : Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayShowTitleEnabled(false)
        old_password = findViewById(R.id.old_password)
        new_password = findViewById(R.id.new_password)
        confirm_password = findViewById(R.id.confirm_password)
        sumbit = findViewById(R.id.sumbit)
        old_password?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Trimming every char up to a space makes a field of only spaces or tabs count as
                // empty, so "   " sets the flag false while " a " sets it true.
                if(TextUtils.isEmpty(s.toString().trim { it <= ' ' })||s.length==0) hasCurrentPassword=false else
                    if(s.length>=0) hasCurrentPassword=true
                btStauts()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // This repeats the afterTextChanged logic, so each edit updates the flag twice with
            // the same outcome.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if(TextUtils.isEmpty(s.toString().trim { it <= ' ' })||s.length==0) hasCurrentPassword=false else
                    if(s.length>=0) hasCurrentPassword=true
                btStauts()
            }

        })
        // This uses the same rule as the old-password watcher, driving hasNewPassword.
        new_password?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if(TextUtils.isEmpty(s.toString().trim { it <= ' ' })||s.length==0) hasNewPassword=false else
                    if(s.length>=0) hasNewPassword=true
                btStauts()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if(TextUtils.isEmpty(s.toString().trim { it <= ' ' })||s.length==0) hasNewPassword=false else
                    if(s.length>=0) hasNewPassword=true
                btStauts()
            }

        })
        // This uses the same rule again, driving hasAffirmPassword.
        confirm_password?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if(TextUtils.isEmpty(s.toString().trim { it <= ' ' })||s.length==0) hasAffirmPassword=false else
                    if(s.length>=0) hasAffirmPassword=true
                btStauts()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if(TextUtils.isEmpty(s.toString().trim { it <= ' ' })||s.length==0) hasAffirmPassword=false else
                    if(s.length>=0) hasAffirmPassword=true
                btStauts()
            }
        })
        sumbit?.setOnClickListener {
            // The new password must be 6 to 13 characters long
            val newpwd = new_password?.text.toString().trim()
            // The length is measured after trimming, so "  abc123  " counts as 6 and passes, while
            // "abc12" is 5 and fails.
            if(newpwd.length<6||newpwd.length>13) {
                ToastUtil.showLong(this, "密码位数不正确")
                return@setOnClickListener
            }
            // Both sides are trimmed before comparing, so "abc123 " and "abc123" match.
            if(newpwd != confirm_password?.text.toString().trim()) {
                ToastUtil.showLong(this, "两次输入密码不一致")
                return@setOnClickListener
            }
            // This is reached only when both checks pass.
            modifyPwd()
        }
    }

    /**
     * Builds the request from the fields' current text, wraps it with SendData.getSendData and
     * enqueues it asynchronously. The progress dialog shown first is dismissed in both callbacks.
     */
    fun modifyPwd(){
        showProgressDialog("","",false)
        val params = mutableMapOf<String, Any>()
        // The values are the fields' text as typed, not the trimmed strings checked on click.
        params["oldPwd"] = old_password?.text.toString()
        params["pwd"] = new_password?.text.toString()
        params["pwdConfirmation"] = confirm_password?.text.toString()
        val sendData = SendData.getSendData(params, this)
        // The !! throws before any request is sent if getSendData returns null.
        val call = Api.getDefault().modifyPwd(sendData!!)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                // The dialog is dismissed first, so it closes on every response whatever its
                // status.
                dismissProgressDialog()
                val result=HttpResultCode(this@ChangePasswordActivity, response)
                if (result.isSuccess) {
                    // The body is read once here; OkHttp streams it, so it cannot be read a second
                    // time.
                    val string = response?.body()?.string()
                    val json = AppUtils.filterNull(JSONObject(string))
                    // A reply with no "code", or with a non-200 code and no "message", leaves the
                    // screen open and shows nothing.
                    if(json.has("code")) {
                        if(json.getInt("code") == 200){
                            Toast.makeText(this@ChangePasswordActivity, "密码修改成功", Toast.LENGTH_LONG).show()
                            finish()
                        } else {
                            if(json.has("message")) ToastUtil.showLong(this@ChangePasswordActivity,json.getString("message"))
                        }
                    }
                }
            }

            // A network or conversion failure only hides the dialog, and the form keeps its input.
            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                dismissProgressDialog()
            }
        })
    }

    // Enables the submit button only when all three fields are filled in
    private fun btStauts(){
        if(hasCurrentPassword&&hasNewPassword&&hasAffirmPassword) {
            sumbit?.setBackgroundResource(R.drawable.bt_bg_down)
            sumbit?.setEnabled(true)
        } else {
            sumbit?.setBackgroundResource(R.drawable.bt_bg_up)
            sumbit?.setEnabled(false)
        }
    }

    /**
     * The toolbar's home arrow closes the screen, and the result of super is still returned for
     * every item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            else -> {}
        }
        return super.onOptionsItemSelected(item)
    }
}
