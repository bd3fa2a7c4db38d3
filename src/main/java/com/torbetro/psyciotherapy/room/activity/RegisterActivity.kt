/*
 * Runs a sign-up screen where the user enters a phone number, a verification code and a password,
 * and must tick a checkbox before the register button turns on. Each text watcher and the checkbox
 * listener set one of four flags and then call btStauts, which enables the button only when all
 * four are true. Asking for a code starts a 60-second TimeCount that locks the code button, and
 * getCode's failure paths stop it through initTime. register posts the three fields, stores the
 * returned token and user fields with SPUtils, posts login and order-refresh events on EventBus,
 * and then finishes.
 */
package com.torbetro.psyciotherapy.room.activity

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MenuItem
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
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
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisterActivity :BaseActivity(){

    private var toolbar: Toolbar?=null
    private var right_tv: TextView?=null
    private var get_code: TextView?=null
    private var register: Button?=null
    private var phone: EditText?=null
    private var code: EditText?=null
    private var password: EditText?=null
    /**
     * Each flag is true while its field holds visible text, or while the box is ticked. Only
     * btStauts reads them, and it reads all four together.
     */
    private var hasPhone:Boolean = false
    private var hasCode = false
    private var hasPassword = false
    private var hascheck = false
    private var check:CheckBox?=null

    /**
     * Created in onCreate with 60000 ms in total and 1000 ms ticks. It is cancelled in initTime
     * and in onDestroy.
     */
    private var time: TimeCount? = null
    private var privacy:TextView?=null
    private var user_xiyi:TextView?=null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        right_tv = findViewById(R.id.right_tv)
        phone = findViewById(R.id.phone)
        code = findViewById(R.id.code)
        password = findViewById(R.id.password)
        get_code = findViewById(R.id.get_code)
        check = findViewById(R.id.check)
        privacy = findViewById(R.id.privacy)
        user_xiyi = findViewById(R.id.user_xiyi)
        register = findViewById(R.id.register)
        // Starts disabled because all four flags start false. After this line, only btStauts
        // changes it.
        register?.isEnabled = false
        time = TimeCount(60000, 1000)
        phone?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val str = s.toString()
                // trim removes every char whose code is at or below ' ', so a field holding only
                // spaces or control characters counts as empty. Any other text sets the flag.
                if (TextUtils.isEmpty(str.trim { it <= ' ' }) || s.length == 0) {
                    hasPhone = false
                } else if (s.length >= 0) {
                    hasPhone = true
                }
                btStauts()
            }

            override fun afterTextChanged(s: Editable) {
                val str = s.toString()
                if (TextUtils.isEmpty(str.trim { it <= ' ' }) || s.length == 0) {
                    hasPhone = false
                } else if (s.length >= 0) {
                    hasPhone = true
                }
                btStauts()
            }
        })
        code?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Same test as for the phone field, applied to hasCode.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val str = s.toString()
                if (TextUtils.isEmpty(str.trim { it <= ' ' }) || s.length == 0) {
                    hasCode = false
                } else if (s.length >= 0) {
                    hasCode = true
                }
                btStauts()
            }

            override fun afterTextChanged(s: Editable) {
                val str = s.toString()
                if (TextUtils.isEmpty(str.trim { it <= ' ' }) || s.length == 0) {
                    hasCode = false
                } else if (s.length >= 0) {
                    hasCode = true
                }
                btStauts()
            }
        })
        password?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Same test again, for hasPassword. The length rule is not checked here.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val str = s.toString()
                if (TextUtils.isEmpty(str.trim { it <= ' ' }) || s.length == 0) {
                    hasPassword = false
                } else if (s.length >= 0) {
                    hasPassword = true
                }
                btStauts()
            }

            override fun afterTextChanged(s: Editable) {
                val str = s.toString()
                if (TextUtils.isEmpty(str.trim { it <= ' ' }) || s.length == 0) {
                    hasPassword = false
                } else if (s.length >= 0) {
                    hasPassword = true
                }
                btStauts()
            }
        })
        // Unticking the box turns the button off again, even when all three fields are filled.
        check?.setOnCheckedChangeListener { buttonView, isChecked ->
            hascheck = isChecked
            btStauts()
        }
        // Only checks that the phone is not blank. The countdown starts before the request is
        // sent, so the button stays locked while the request is in flight. getCode unlocks it on
        // failure.
        get_code?.setOnClickListener {
            val phoneStr = phone?.text.toString()
            if(TextUtils.isEmpty(phoneStr.trim())){
                ToastUtil.showLong(this,"请输入手机号码")
                return@setOnClickListener
            }
            time?.start()
            getCode()
        }
        right_tv?.setOnClickListener { finish() }
        // The six-character minimum is checked on click, not in btStauts. A shorter password still
        // enables the button, but the click is refused here with a toast.
        register?.setOnClickListener {
            val passwordStr = password?.text.toString()
            if(passwordStr.length < 6){
                ToastUtil.showLong(this,"请输入最少六位密码")
                return@setOnClickListener
            }
            register()

        }
        // Both links open ActionUrlActivity and pass a Constants value under the "url" extra.
        privacy?.setOnClickListener {
            val intent = Intent(this,ActionUrlActivity::class.java)
            intent.putExtra("url",Constants.YS)
            startActivity(intent)
        }
        user_xiyi?.setOnClickListener {
            val intent = Intent(this,ActionUrlActivity::class.java)
            intent.putExtra("url",Constants.XY)
            startActivity(intent)
        }
    }

    /**
     * Changes the background drawable together with the enabled state so the look matches:
     * bt_bg_down when all four flags hold, bt_bg_up otherwise.
     */
    private fun btStauts(){
        if(hasPhone && hasCode && hasPassword && hascheck){
            register?.setBackgroundResource(R.drawable.bt_bg_down)
            register?.isEnabled = true
        }else{
            register?.setBackgroundResource(R.drawable.bt_bg_up)
            register?.isEnabled = false
        }
    }

    /**
     * Shows a progress dialog and sends the raw text of the three fields through SendData. The
     * dialog is dismissed in onFailure and at the end of onResponse.
     */
    private fun register(){
        showProgressDialog(getString(R.string.loading),"",true)
        val map : MutableMap<String,Any> = mutableMapOf()
        map.put("phone",phone?.text.toString())
        map.put("code",code?.text.toString())
        map.put("password",password?.text.toString())
        val formBody : String = SendData.getSendData(map,this)
        Api.getDefault().register(formBody).enqueue(object : Callback<ResponseBody>{
            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                dismissProgressDialog()
            }

            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                val result = HttpResultCode(this@RegisterActivity,response).isSuccess
                if (result){
                    // The body is read into a JSONObject and passed through AppUtils.filterNull
                    // before any field is looked up.
                    val json = JSONObject(response?.body()?.string())
                    val root = AppUtils.filterNull(json)
                    if (root.has("code")){
                        // Only code 200 goes on. Any other code shows the server's message when
                        // one is present. A reply with no code does nothing except dismiss the
                        // dialog.
                        if (root.getInt("code") == 200){

                            if (root.has("data")){
                                // The "data" value is read as a string and parsed again as its own
                                // JSON object.
                                val data = AppUtils.filterNull(JSONObject(root.getString("data")))
                                if (data.has("token")){
                                    SPUtils.put(this@RegisterActivity,"token",data.getString("token"))
                                }
                                // The events are posted and the screen closes only when data holds
                                // a user. A token on its own is stored, but the screen stays open.
                                if (data.has("user")){
                                    val userStr = data.getString("user")
                                    saveUserInfo(userStr)
                                    //通知登录成功
                                    EventBus.getDefault().post(EventCenter.LoginSucceed())
                                    //刷新订单
                                    EventBus.getDefault().post(EventCenter.RefreshOrder())
                                    finish()
                                }
                            }
                        }else{
                            if (root.has("message")){
                                ToastUtil.showLong(this@RegisterActivity, root.getString("message"))
                            }
                        }
                    }
                }
                dismissProgressDialog()
            }
        })
    }

    /**
     * Copies up to five user fields into SPUtils. Each is copied only when its key is present, so
     * a missing key leads to no put call for that key.
     */
    @Throws(JSONException::class)
    private fun saveUserInfo(userStr: String){
        val json = AppUtils.filterNull(JSONObject(userStr))

        if (json.has("imgUrl")){
            SPUtils.put(this,"imgUrl",json.getString("imgUrl"))
        }
        if (json.has("realName")){
            SPUtils.put(this, "realName",json.getString("realName"))
        }
        if (json.has("nickName")){
            SPUtils.put(this,"nickName",json.getString("nickName"))
        }
        if (json.has("tel")){
            SPUtils.put(this,"tel",json.getString("tel"))
        }
        if (json.has("userId")){
            SPUtils.put(this,"userId",json.getString("userId"))
        }
    }

    /**
     * Sends only the phone number. The click handler has already started the countdown, so each
     * failure path here calls initTime to stop it and unlock the button.
     */
    private fun getCode(){
        val map : MutableMap<String,Any> = mutableMapOf()
        map.put("phone",phone?.text.toString())
        val formbody = SendData.getSendData(map,this)
        Api.getDefault().sendCode(formbody).enqueue(object : Callback<ResponseBody>{
            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                ToastUtil.showLong(this@RegisterActivity,"获取验证码失败")
                initTime()
            }

            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                val result = HttpResultCode(this@RegisterActivity,response).isSuccess
                if (result){
                    val json = AppUtils.filterNull(JSONObject(response?.body()?.string()))
                    if (json.has("code")){
                        val code = json.getInt("code")
                        // A reply code other than 200 resets the countdown, as does a reply that
                        // HttpResultCode rejects.
                        if (code == 200){
                            // On success the countdown keeps running, so the button stays locked
                            // until onFinish.
                            Toast.makeText(applicationContext,"发送成功",Toast.LENGTH_SHORT).show()
                        }else{
                            initTime()
                            if (json.has("message")){
                                ToastUtil.showLong(this@RegisterActivity,json.getString("message"))
                            }
                        }
                    }
                } else initTime()
            }
        })
    }

    /**
     * Drives the code button's countdown label. While it runs, it only writes to get_code and
     * reads the phone field.
     */
    inner class TimeCount(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {//参数依次为总时长,和计时的时间间隔
        override fun onFinish() {//计时完毕时触发

            // When the countdown ends, the first-request label returns if the phone field is
            // empty. Otherwise the button shows the resend label.
            if(TextUtils.isEmpty(phone?.text.toString())){
                get_code?.text = "获取验证码"

            }else{
                get_code?.text = "重新发送"
            }

            // Unlocks the button that onTick kept locked during the countdown.
            get_code?.isClickable = true
        }

        override fun onTick(millisUntilFinished: Long) {//计时过程显示
            // Sets the button unclickable on every tick, so it stays locked for the whole
            // countdown.
            get_code?.isClickable = false
            // Shows whole seconds left, rounded down: 42500 ms shows as 42s.
            get_code?.text = (millisUntilFinished / 1000).toString() + "s"
        }
    }

    /**
     * cancel stops further ticks and keeps onFinish from running. So this method sets the
     * first-request label itself, whatever the phone field holds.
     */
    private fun initTime(){
        time?.cancel()
        get_code?.isClickable = true
        get_code?.text = "获取验证码"
    }

    /**
     * Cancels before super so that no further tick writes to this screen's views.
     */
    override fun onDestroy() {
        time?.cancel()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Home finishes the screen and then falls through to the base handler, whose result is
            // returned.
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
