/*
 * Drives a login screen that signs a user in with a phone number plus either a password or an SMS
 * verification code. On creation it clears the stored user keys, wires the views, and keeps three
 * flags (hasPhone, hasCode, hasPassword) current through text watchers. btStauts combines those
 * flags with which input panel is visible to enable or disable the login button. A login click
 * sends the phone with the code or the password through SendData and Api; on a code-200 reply it
 * stores the token and user fields via SPUtils, posts LoginSucceed and RefreshOrder on EventBus,
 * and finishes. A 60-second TimeCount locks the send-code button while a code request runs, and
 * initTime stops it early when the request fails.
 */
package com.torbetro.psyciotherapy.room.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.torbetro.psyciotherapy.room.R
import com.torbetro.psyciotherapy.room.base.BaseActivity
import com.torbetro.psyciotherapy.room.base.EventCenter
import com.torbetro.psyciotherapy.room.http.Api
import com.torbetro.psyciotherapy.room.http.HttpResultCode
import com.torbetro.psyciotherapy.room.http.SendData
import com.torbetro.psyciotherapy.room.utils.AppUtils
import com.torbetro.psyciotherapy.room.utils.Constants
import com.torbetro.psyciotherapy.room.utils.SPUtils
import com.torbetro.psyciotherapy.room.utils.toast.ToastUtil

import okhttp3.ResponseBody

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : BaseActivity() {
    private var toolbar: Toolbar? = null
    private var right_tv: TextView? = null
    private var phone: EditText? = null
    private var code: EditText? = null
    private var password: EditText? = null
    private var get_code: TextView? = null
    private var password_login: TextView? = null
    private var forget_passwod: TextView? = null
    private var password_ly: LinearLayout? = null
    private var privacy: TextView? = null
    private var user_xiyi: TextView? = null
    private var login: Button? = null
    private var code_ly: RelativeLayout? = null
    /**
     * Each flag is true only when its field holds at least one character above a space after
     * trimming. The field's watcher sets it, and btStauts reads it.
     */
    private var hasPhone = false //是否有账号了？
    private var hasCode = false //是否有验证码了？
    private var hasPassword = false //是否有密码了？

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Registration lets the LoginSucceed subscriber below receive events. It is paired with
        // unregister in onDestroy, so the bus does not keep delivering to a destroyed activity.
        EventBus.getDefault().register(this)
        toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayShowTitleEnabled(false)
        //初始化
        right_tv = findViewById<TextView>(R.id.right_tv)
        phone = findViewById<EditText>(R.id.phone)
        code = findViewById<EditText>(R.id.code)
        password = findViewById<EditText>(R.id.password)
        get_code = findViewById<TextView>(R.id.get_code)
        password_login = findViewById<TextView>(R.id.password_login)
        forget_passwod = findViewById<TextView>(R.id.forget_passwod)
        password_ly = findViewById<LinearLayout>(R.id.password_ly)
        privacy = findViewById<TextView>(R.id.privacy)
        user_xiyi = findViewById<TextView>(R.id.user_xiyi)
        login = findViewById<Button>(R.id.login)
        // The button starts disabled because all three flags start false; only btStauts turns it
        // on.
        login?.setEnabled(false)
        code_ly = findViewById<RelativeLayout>(R.id.code_ly)
        // The timer runs 60000 ms with 1000 ms ticks. Each tick shows the whole seconds left by
        // integer division, so 45300 ms remaining shows as "45s".
        time = TimeCount(60000, 1000) //实例化计数器

        //注册账号
        right_tv?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(this@LoginActivity, RegisterActivity::class.java))
            }
        })
        //发送验证码
        get_code?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val phoneNum: String = phone?.getText().toString()
                // The trim predicate drops leading and trailing spaces and control characters, so
                // a field holding only "   " counts as empty, and neither the timer nor the
                // request starts.
                if (TextUtils.isEmpty(phoneNum.trim({ it <= ' ' }))) {
                    ToastUtil.showLong(this@LoginActivity, "请输入手机号码")
                    return
                }
                // The countdown starts before the request so the button locks at once. Every
                // failure path in getCode calls initTime to cancel the countdown and unlock the
                // button.
                time?.start() //开始计时
                getCode()
            }
        })
        //设置监听器
        password_login?.setOnClickListener(object : View.OnClickListener {
            @SuppressLint("SetTextI18n")
            override fun onClick(v: View?) {
                // The current mode is read from the toggle's own label. If it shows the code-login
                // text, the password panel is visible and the click switches to the code panel.
                // Both label strings here must match exactly, or the toggle stops alternating.
                if (password_login?.getText().toString()
                    == "使用验证码登录"
                ) {
                    //密码改为验证码
                    password_login?.setText("使用密码登录")
                    password_ly?.setVisibility(View.GONE)
                    code_ly?.setVisibility(View.VISIBLE)
                    forget_passwod?.setVisibility(View.GONE)
                } else {
                    //验证码改为密码
                    password_login?.setText("使用验证码登录")
                    password_ly?.setVisibility(View.VISIBLE)
                    code_ly?.setVisibility(View.GONE)
                    forget_passwod?.setVisibility(View.VISIBLE)
                }
                // The required second field differs per mode, so the button is rechecked on each
                // switch. For example, with phone and password filled, switching to an empty code
                // field disables it.
                btStauts()
            }
        })
        //监听
        code?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                //判断输入是否为空
                if (TextUtils.isEmpty(s.toString().trim({ it <= ' ' })) || s.length == 0) {
                    hasCode = false
                } else {
                    hasCode = true
                }
                //确定登录按钮状态
                btStauts()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
                //判断输入是否为空
                if (TextUtils.isEmpty(s.toString().trim({ it <= ' ' })) || s.length == 0) {
                    hasCode = false
                } else {
                    hasCode = true
                }
                //确定登录按钮状态
                btStauts()
            }
        })
        // Same rule as the code watcher, applied to the phone field.
        phone?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                //判断输入是否为空
                if (TextUtils.isEmpty(s.toString().trim({ it <= ' ' })) || s.length == 0) {
                    hasPhone = false
                } else {
                    hasPhone = true
                }
                //确定登录按钮状态
                btStauts()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
                //判断输入是否为空
                if (TextUtils.isEmpty(s.toString().trim({ it <= ' ' })) || s.length == 0) {
                    hasPhone = false
                } else {
                    hasPhone = true
                }
                //确定登录按钮状态
                btStauts()
            }
        })
        // Same rule again, applied to the password field.
        password?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                //判断输入是否为空
                if (TextUtils.isEmpty(s.toString().trim({ it <= ' ' })) || s.length == 0) {
                    hasPassword = false
                } else {
                    hasPassword = true
                }
                //确定登录按钮状态
                btStauts()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
                //判断输入是否为空
                if (TextUtils.isEmpty(s.toString().trim({ it <= ' ' })) || s.length == 0) {
                    hasPassword = false
                } else {
                    hasPassword = true
                }
                //确定登录按钮状态
                btStauts()
            }
        })
        //忘记密码
        forget_passwod?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(this@LoginActivity, ResetPasswordActivity::class.java))
            }
        })
        //登录
        login?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The endpoint is chosen by the same code_ly visibility test that btStauts uses,
                // so the enable rule and the request sent always agree on the mode.
                if (code_ly != null && code_ly!!.getVisibility() == View.VISIBLE) { //账号验证码登录
                    loginByPhoneAndVcode()
                } else { //账号密码登录
                    loginByPhoneAndPassword()
                }
            }
        })
        //用户隐私
        privacy?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@LoginActivity, ActionUrlActivity::class.java)
                intent.putExtra("url", Constants.YS)
                startActivity(intent)
            }
        })
        //用户协议
        user_xiyi?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@LoginActivity, ActionUrlActivity::class.java)
                intent.putExtra("url", Constants.XY)
                startActivity(intent)
            }
        })
        // Opening this screen wipes any stored session, so a user who reaches login is treated as
        // logged out.
        removeUserInfo()
    }

    //退出登录
    fun removeUserInfo() {
        // These six keys are exactly the ones written by the login handlers and saveUserInfo.
        // Clearing them first means a field missing from the next login reply stays absent.
        SPUtils.remove(this, "token")
        SPUtils.remove(this, "userId")
        SPUtils.remove(this, "imgUrl")
        SPUtils.remove(this, "tel")
        SPUtils.remove(this, "realName")
        SPUtils.remove(this, "nickName")
    }

    private var time: TimeCount? = null

    //获取验证码
    private fun getCode() {
        // LinkedHashMap keeps the parameters in insertion order when they are handed to SendData.
        val map: MutableMap<String, Any> = LinkedHashMap()
        map["phone"] = phone?.getText().toString()
        val content = SendData.getSendData(map, this@LoginActivity)
        val call = Api.getDefault().loginSendCode(content)
        // enqueue does not block. Retrofit on Android delivers these callbacks on the main thread,
        // which is why they can touch views and show toasts directly.
        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                val resultCode = HttpResultCode(this@LoginActivity, response)
                // If the HTTP layer reports failure, the else at the end of this block resets the
                // timer.
                if (resultCode.isSuccess) {
                    val res = response.body()!!.string()
                    val jsonObject = JSONObject(res)
                    val root = AppUtils.filterNull(jsonObject)
                    // Only a body code of 200 counts as sent. Any other code stops the countdown
                    // and shows the server message if one exists. A body without "code" changes
                    // nothing, and the countdown runs on.
                    if (root.has("code")) {
                        val code = root.getInt("code")
                        if (code == 200) {
                            Toast.makeText(
                                applicationContext,
                                "发送成功", Toast.LENGTH_SHORT
                            )
                                .show()
                        } else {
                            //初始化定时器
                            initTime()
                            if (root.has("message")) ToastUtil.showLong(
                                this@LoginActivity,
                                root.getString("message")
                            )
                        }
                    }
                } else initTime() //初始化定时器
            }

            // On a transport failure, for example no network, the user sees a toast and can
            // request again at once.
            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                ToastUtil.showLong(this@LoginActivity, "获取验证码失败")
                //初始化定时器
                initTime()
            }
        })
    }

    //初始化定时器
    private fun initTime() {
        // cancel stops the timer without firing onFinish, so this method restores the clickable
        // state and label itself.
        time?.cancel()
        if (get_code != null) {
            get_code?.setClickable(true) //发送验证码按钮可用
            get_code?.setText("获取验证码")
        }
    }

    /**
     * The login button is enabled only when the phone and the field for the visible mode are both
     * non-blank. For example, in code mode with a phone but no code, it is disabled and shows the
     * bt_bg_up background.
     */
    private fun btStauts() {
        if (code_ly != null && code_ly!!.getVisibility() == View.VISIBLE) {
            if (hasPhone && hasCode) { //账号和验证码都不为空，启用登录按钮
                login?.setBackgroundResource(R.drawable.bt_bg_down)
                login?.setEnabled(true)
            } else { //账号或验证码为空，禁用登录按钮
                login?.setBackgroundResource(R.drawable.bt_bg_up)
                login?.setEnabled(false)
            }
        } else {
            if (hasPhone && hasPassword) { //账号和密码都不为空，启用登录按钮
                login?.setBackgroundResource(R.drawable.bt_bg_down)
                login?.setEnabled(true)
            } else { //账号或密码为空，禁用登录按钮
                login?.setBackgroundResource(R.drawable.bt_bg_up)
                login?.setEnabled(false)
            }
        }
    }

    //账号验证码登录
    private fun loginByPhoneAndVcode() {
        // The dialog stays up until the request ends: it is dismissed after every onResponse
        // branch and in onFailure.
        showProgressDialog(getString(R.string.loading), "", true)
        val map: MutableMap<String, Any> = LinkedHashMap()
        map["phone"] = phone?.getText().toString()
        map["code"] = code?.getText().toString()
        val content = SendData.getSendData(map, this@LoginActivity)
        val call = Api.getDefault().loginByPhoneAndVcode(content)
        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                val resultCode = HttpResultCode(this@LoginActivity, response)
                if (resultCode.isSuccess) {
                    val res = response.body()!!.string()
                    val jsonObject = JSONObject(res)
                    val root = AppUtils.filterNull(jsonObject)
                    if (root.has("code")) {
                        val code = root.getInt("code")
                        if (code == 200) {
                            // Success needs code 200 plus a "data" object. The token is saved if
                            // present, but the screen closes only when "data" also holds "user". A
                            // reply with a token but no user stores the token and stays here.
                            if (root.has("data")) {
                                val dataJson = root.getString("data")
                                val json: JSONObject =
                                    AppUtils.filterNull(JSONObject(dataJson))
                                if (json.has("token")) SPUtils.put(
                                    this@LoginActivity, "token",
                                    json.getString("token")
                                )
                                if (json.has("user")) {
                                    val userJson = json.getString("user")
                                    saveUserInfo(userJson)
                                    //登录成功，finish当前页面
                                    EventBus.getDefault().post(EventCenter.LoginSucceed())
                                    // RefreshOrder is posted for other subscribers. This activity
                                    // does not handle it.
                                    EventBus.getDefault().post(EventCenter.RefreshOrder())
                                    // The LoginSucceed posted just above also reaches this
                                    // activity's own subscriber, which calls finish as well.
                                    finish()
                                }
                            }
                        } else {
                            if (root.has("message")) ToastUtil.showLong(
                                this@LoginActivity,
                                root.getString("message")
                            )
                        }
                    }
                }
                // This runs for non-200 codes and HTTP failures too, so the dialog never stays up
                // after a response.
                dismissProgressDialog()
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                dismissProgressDialog()
            }
        })
    }

    //账号密码登录
    private fun loginByPhoneAndPassword() {
        // This mirrors loginByPhoneAndVcode, except it sends the password field instead of the
        // code and calls the password endpoint. Keep the two reply handlers in step when changing
        // either.
        showProgressDialog(getString(R.string.loading), "", true)
        val map: MutableMap<String, Any> = LinkedHashMap()
        map["phone"] = phone?.getText().toString()
        map["password"] = password?.getText().toString()
        val content = SendData.getSendData(map, this@LoginActivity)
        val call = Api.getDefault().loginByPhoneAndPassword(content)
        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                val resultCode = HttpResultCode(this@LoginActivity, response)
                if (resultCode.isSuccess) {
                    val res = response.body()!!.string()
                    val jsonObject = JSONObject(res)
                    val root = AppUtils.filterNull(jsonObject)
                    if (root.has("code")) {
                        val code = root.getInt("code")
                        if (code == 200) {
                            if (root.has("data")) {
                                val dataJson = root.getString("data")
                                val json: JSONObject =
                                    AppUtils.filterNull(JSONObject(dataJson))
                                // "data" is read as a string and parsed again, then passed through
                                // filterNull before the token and user are read.
                                if (json.has("token")) SPUtils.put(
                                    this@LoginActivity, "token",
                                    json.getString("token")
                                )
                                // As in code login, the activity only finishes and posts events
                                // when the reply carries a user object.
                                if (json.has("user")) {
                                    val userJson = json.getString("user")
                                    saveUserInfo(userJson)
                                    //登录成功，finish当前页面
                                    EventBus.getDefault().post(EventCenter.LoginSucceed())
                                    EventBus.getDefault().post(EventCenter.RefreshOrder())
                                    finish()
                                }
                            }
                        } else {
                            if (root.has("message")) ToastUtil.showLong(
                                this@LoginActivity,
                                root.getString("message")
                            )
                        }
                    }
                }
                dismissProgressDialog()
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                dismissProgressDialog()
            }
        })
    }

    //保存用户信息
    private fun saveUserInfo(userJson: String) {
        // Only keys present in the user object are written. Because removeUserInfo ran in
        // onCreate, any absent field stays unset rather than keeping an older value.
        val root = AppUtils.filterNull(JSONObject(userJson))
        if (root.has("imgUrl")) {
            SPUtils.put(
                this@LoginActivity,
                "imgUrl",
                root.getString("imgUrl")
            )
        }
        if (root.has("realName")) {
            SPUtils.put(
                this@LoginActivity,
                "realName",
                root.getString("realName")
            )
        }
        if (root.has("nickName")) {
            SPUtils.put(
                this@LoginActivity,
                "nickName",
                root.getString("nickName")
            )
        }
        if (root.has("tel")) SPUtils.put(
            this@LoginActivity, "tel",
            root.getString("tel")
        )
        // getString turns a numeric userId into its text form, so the stored value is always a
        // string.
        if (root.has("userId")) SPUtils.put(
            this@LoginActivity,
            "userId",
            root.getString("userId")
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val i = item.itemId
        // The toolbar's up arrow closes the screen; other items go to the superclass.
        if (i == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    //登录成功,关闭登录页面
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun LoginSucceed(state: EventCenter.LoginSucceed) {
        // Any LoginSucceed posted on the bus closes this screen on the main thread, whether it
        // comes from this activity's handlers or elsewhere.
        finish()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        // Cancelling stops further ticks, so the timer does not update get_code after the activity
        // is gone.
        time?.cancel()
        super.onDestroy()
    }

    /**
     * 倒计时计时器
     */
    inner class TimeCount(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {
        /**
         * When the countdown ends, the label depends on the phone field: empty shows the original
         * get-code text, anything else shows the resend text. The button becomes clickable in both
         * cases.
         */
        override fun onFinish() { //计时完毕时触发
            if (TextUtils.isEmpty(phone?.getText().toString())) {
                get_code?.setText("获取验证码")
            } else {
                get_code?.setText("重新发送")
            }
            get_code?.setClickable(true)
        }

        /**
         * Clickable is set false on every tick, so the button stays locked for the whole
         * countdown; for example, 12999 ms remaining shows "12s".
         */
        override fun onTick(millisUntilFinished: Long) { //计时过程显示
            get_code?.setClickable(false)
            get_code?.setText((millisUntilFinished / 1000).toString() + "s")
        }
    }
}
