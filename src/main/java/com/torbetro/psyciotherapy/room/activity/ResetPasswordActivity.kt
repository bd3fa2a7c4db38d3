/*
 * Runs a password-reset screen. Four text fields gate a submit button, and a get-code button asks
 * the server to send a verification code for the entered phone and starts a 60-second countdown.
 * Text watchers on each field set a shared boolean flag and call btStauts, which enables submit
 * only when all four flags are true. Both requests are built with SendData.getSendData, run
 * asynchronously through Api.getDefault(), and report server messages as toasts. A rejected or
 * failed code request cancels the countdown through initTime, and onDestroy cancels the timer too.
 */
package com.torbetro.psyciotherapy.room.activity

import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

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

/**
 * The screen holds all of its views and its flags as nullable fields. They are filled in onCreate,
 * and the listeners reach them through safe calls.
 */
class ResetPasswordActivity : BaseActivity() {
    private var toolbar: Toolbar? = null
    private var phone: EditText? = null
    private var code: EditText? = null
    private var get_code: TextView? = null
    private var new_password: EditText? = null
    private var affirm_password: EditText? = null
    private var sumbit: TextView? = null
    private var time: TimeCount? = null
    /**
     * Each flag is true only while its field holds text that is not blank after trimming. Only the
     * watchers write these flags, so all four start false.
     */
    private var hasPhone = false
    private var hasCode = false
    private var hasPassword = false
    private var hasAffirmPassword = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayShowTitleEnabled(false)
        phone = findViewById(R.id.phone)
        code = findViewById(R.id.code)
        get_code = findViewById(R.id.get_code)
        new_password = findViewById(R.id.new_password)
        affirm_password = findViewById(R.id.affirm_password)
        sumbit = findViewById(R.id.sumbit)
        // Submit starts disabled to match the four false flags, because btStauts does not run
        // until a field is first edited.
        sumbit?.setEnabled(false)
        // One timer instance is reused. If initTime cancels it, the next start() counts the full
        // 60000 ms again, ticking every 1000 ms.
        time = TimeCount(60000, 1000)
        // The trim drops every character at or below a space, so a field holding only spaces or
        // control characters leaves its flag false.
        phone?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            // Both onTextChanged and afterTextChanged work the flag out again from the whole text,
            // so the second call gives the same result as the first.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (TextUtils.isEmpty(s.toString().trim { it <= ' ' }) || s.length == 0 || s.length < 0) {
                    hasPhone = false
                } else {
                    hasPhone = true
                }
                btStauts()
            }

            override fun afterTextChanged(s: Editable) {
                if (TextUtils.isEmpty(s.toString().trim { it <= ' ' }) || s.length == 0 || s.length < 0) {
                    hasPhone = false
                } else {
                    hasPhone = true
                }
                btStauts()
            }
        })
        // This watcher follows the same rule as the phone watcher but drives hasCode.
        code?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (TextUtils.isEmpty(s.toString().trim { it <= ' ' }) || s.length == 0 || s.length < 0) {
                    hasCode = false
                } else {
                    hasCode = true
                }
                btStauts()
            }

            override fun afterTextChanged(s: Editable) {
                if (TextUtils.isEmpty(s.toString().trim { it <= ' ' }) || s.length == 0 || s.length < 0) {
                    hasCode = false
                } else {
                    hasCode = true
                }
                btStauts()
            }
        })
        // This watcher follows the same rule but drives hasPassword.
        new_password?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (TextUtils.isEmpty(s.toString().trim { it <= ' ' }) || s.length == 0 || s.length < 0) {
                    hasPassword = false
                } else {
                    hasPassword = true
                }
                btStauts()
            }

            override fun afterTextChanged(s: Editable) {
                if (TextUtils.isEmpty(s.toString().trim { it <= ' ' }) || s.length == 0 || s.length < 0) {
                    hasPassword = false
                } else {
                    hasPassword = true
                }
                btStauts()
            }
        })
        // This watcher follows the same rule but drives hasAffirmPassword.
        affirm_password?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (TextUtils.isEmpty(s.toString().trim { it <= ' ' }) || s.length == 0 || s.length < 0) {
                    hasAffirmPassword = false
                } else {
                    hasAffirmPassword = true
                }
                btStauts()
            }

            override fun afterTextChanged(s: Editable) {
                if (TextUtils.isEmpty(s.toString().trim { it <= ' ' }) || s.length == 0 || s.length < 0) {
                    hasAffirmPassword = false
                } else {
                    hasAffirmPassword = true
                }
                btStauts()
            }
        })
        // The only check here is that the phone is not blank. The button stops being clickable
        // when the timer's onTick runs, not in this handler.
        get_code?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (TextUtils.isEmpty(phone?.text.toString().trim { it <= ' ' })) {
                    ToastUtil.showLong(this@ResetPasswordActivity, "请输入手机号码")
                } else {
                    time?.start()
                    getCode()
                }
            }
        })
        // Submit can only be clicked once btStauts has enabled it. Both password fields are sent
        // as typed, and this screen does not compare them.
        sumbit?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                modify()
            }
        })
    }

    /**
     * btStauts swaps the background and the enabled state together, so the look of the button
     * always matches whether it can be pressed.
     */
    private fun btStauts() {
        if (hasPhone && hasCode && hasPassword && hasAffirmPassword) {
            sumbit?.setBackgroundResource(R.drawable.bt_bg_down)
            sumbit?.setEnabled(true)
        } else {
            sumbit?.setBackgroundResource(R.drawable.bt_bg_up)
            sumbit?.setEnabled(false)
        }
    }

    /**
     * getCode sends only the phone number, as it reads when the button is pressed.
     */
    private fun getCode() {
        val params: MutableMap<String, Any> = LinkedHashMap()
        //参数
        params["phone"] = phone?.text.toString()
        val sendData: String = SendData.getSendData(params, this@ResetPasswordActivity)
        Api.getDefault().verifyCode(sendData).enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                val httpResultCode: HttpResultCode = HttpResultCode(this@ResetPasswordActivity, response)
                if (httpResultCode.isSuccess()) {
                    val jsonObject: JSONObject = JSONObject(response.body()?.string())
                    val jsonObj: JSONObject = AppUtils.filterNull(jsonObject)
                    // A body with no "code" key produces no toast and no reset, so the countdown
                    // keeps running.
                    if (jsonObj.has("code")) {
                        if (jsonObj.getInt("code") == 200) {
                            Toast.makeText(this@ResetPasswordActivity.applicationContext, "发送成功", Toast.LENGTH_SHORT).show()
                        } else {
                            // The countdown is cancelled so the user can ask for a code again at
                            // once, without waiting out the 60 seconds.
                            initTime()
                            if (jsonObj.has("message")) {
                                ToastUtil.showLong(this@ResetPasswordActivity, jsonObj.getString("message"))
                            }
                        }
                    }
                } else initTime()
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                ToastUtil.showLong(this@ResetPasswordActivity, "获取验证码失败")
                // On a network failure the user sees a failure toast, and the button is unlocked
                // again.
                initTime()
            }
        })
    }

    private fun modify() {
        // The progress dialog is dismissed after every onResponse branch and in onFailure, so it
        // never stays open once the call ends.
        showProgressDialog(getString(R.string.loading), "", true)
        val params: MutableMap<String, Any> = LinkedHashMap()
        //参数
        params["phone"] = phone?.text.toString()
        params["code"] = code?.text.toString()
        params["password"] = new_password?.text.toString()
        params["password_confirm"] = affirm_password?.text.toString()
        val sendData: String = SendData.getSendData(params, this@ResetPasswordActivity)
        Api.getDefault().modify(sendData).enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                val httpResultCode: HttpResultCode = HttpResultCode(this@ResetPasswordActivity, response)
                if (httpResultCode.isSuccess()) {
                    val jsonObject: JSONObject = JSONObject(response.body()?.string())
                    val jsonObj: JSONObject = AppUtils.filterNull(jsonObject)
                    if (jsonObj.has("code")) {
                        if (jsonObj.getInt("code") == 200) {
                            Toast.makeText(this@ResetPasswordActivity.applicationContext, "修改密码成功", Toast.LENGTH_SHORT).show()
                            // The screen closes only when the server returns code 200. Any other
                            // code keeps the user here with the server's message, if one was
                            // given.
                            finish()
                        } else {
                            if (jsonObj.has("message")) {
                                ToastUtil.showLong(this@ResetPasswordActivity, jsonObj.getString("message"))
                            }
                        }
                    }
                }
                // This runs after the success check whatever its result, including the non-200 and
                // missing-code cases.
                dismissProgressDialog()
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                dismissProgressDialog()
            }
        })
    }

    /**
     * TimeCount is an inner class so that its callbacks can reach get_code and phone on this
     * activity.
     */
    inner class TimeCount(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
        /**
         * Integer division truncates, so 45500 ms left shows "45s".
         */
        override fun onTick(millisUntilFinished: Long) {
            // Clickability is set again on every tick. This keeps the button locked for the whole
            // countdown, however it was started.
            get_code?.isClickable = false
            get_code?.setText((millisUntilFinished / 1000).toString() + "s")
        }

        /**
         * When the countdown ends, the label depends on the phone text at that moment: an empty
         * field shows the first-request text, otherwise the resend text. Then the button is
         * unlocked.
         */
        override fun onFinish() {
            if (TextUtils.isEmpty(phone?.text.toString())) {
                get_code?.setText("获取验证码")
            } else {
                get_code?.setText("重新发送")
            }
            get_code?.isClickable = true
        }

    }

    /**
     * initTime cancels the countdown and restores the button by hand, because cancel() does not
     * call onFinish. The label always goes back to the first-request text.
     */
    private fun initTime() {
        time?.cancel()
        get_code?.isClickable = true
        get_code?.setText("获取验证码")
    }

    override fun onDestroy() {
        // Cancelling before super.onDestroy stops further ticks from touching the views of an
        // activity that is being destroyed.
        time?.cancel()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's home arrow closes the screen, and the item is still passed on to super.
        when (item.getItemId()) {
            android.R.id.home ->
                finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
