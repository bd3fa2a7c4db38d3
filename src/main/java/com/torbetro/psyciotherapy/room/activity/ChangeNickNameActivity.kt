/*
 * Lets the user edit their nickname and save it to the server. The field is prefilled from
 * nikeName, or with a fixed default text when that leaves it empty. Tapping right_tv rejects a
 * blank entry with a toast and otherwise calls editMyInfo. On a code-200 reply the trimmed name is
 * also written to local storage under nickName before the screen finishes; any other code shows
 * the server's message when one is present.
 */
package com.torbetro.psyciotherapy.room.activity

import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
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
import com.torbetro.psyciotherapy.room.utils.SPUtils
import com.torbetro.psyciotherapy.room.utils.toast.ToastUtil

import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChangeNickNameActivity : BaseActivity() {
    private var toolbar: Toolbar?=null
    private var right_tv: TextView?=null
    private var nike_name_ed: EditText?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_nick_name)
        toolbar=findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayShowTitleEnabled(false)
        nike_name_ed=findViewById(R.id.nike_name_ed)
        right_tv=findViewById(R.id.right_tv)

        setNikeName()

        right_tv?.setOnClickListener {
            // The blank check uses the trimmed text, so a name made only of spaces is refused
            // before any request is made.
            if (TextUtils.isEmpty(nike_name_ed!!.text.toString().trim())){
                Toast.makeText(this,"\u8bf7\u586b\u5199\u6635\u79f0",Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            editMyInfo()
        }

    }

    /**
     * Sends the trimmed nickname; both callbacks dismiss the progress dialog as their first step.
     */
    private fun editMyInfo() {
        showProgressDialog("", "", false)
        val map: MutableMap<String, Any> = LinkedHashMap()
        // When storing the name locally, the success handler reads the field again rather than
        // using this map value.
        map["nickname"] = nike_name_ed!!.text.toString().trim()
        val sendData = SendData.getSendData(map, this)
        val call = Api.getDefault().editMyInfo(sendData)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                dismissProgressDialog()
                if (HttpResultCode(this@ChangeNickNameActivity, response).isSuccess) {
                    val s = response.body()?.string()
                    val jsonObj = AppUtils.filterNull(JSONObject(s))
                    if (jsonObj.has("code")) {
                        val code = jsonObj.getInt("code")
                        if (code == 200) {
                            // Keeps the locally stored nickName in step with the server after a
                            // successful edit.
                            SPUtils.put(this@ChangeNickNameActivity,"nickName",nike_name_ed!!.text.toString().trim())
                            Toast.makeText(this@ChangeNickNameActivity,"\u4fdd\u6301\u6210\u529f",Toast.LENGTH_LONG).show()
                            finish()
                        }else {
                            if (jsonObj.has("message")) {
                                val toastMessages = jsonObj.getString("message")
                                ToastUtil.showLong(this@ChangeNickNameActivity, toastMessages)
                            }
                        }
                    }
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                dismissProgressDialog()
            }
        })
    }

    /**
     * If nikeName leaves the field empty, a fixed default text is put in instead, so the user
     * never starts from an empty field.
     */
    private fun setNikeName() {
        nike_name_ed?.setText(nikeName)
        if(TextUtils.isEmpty(nike_name_ed?.text.toString())){
            nike_name_ed?.setText("\u767e\u901a\u7528\u6237")
        }
    }

    /**
     * The toolbar's home item closes the screen without saving; the superclass still receives the
     * call afterwards.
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
