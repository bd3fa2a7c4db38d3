/*
 * Settings screen that opens account cancellation, the privacy and agreement pages, and a
 * confirmed logout. The logout dialog's positive button calls loginout, which sends the request
 * and, on success, clears stored user fields through removeUserInfo, posts ExitSucceed and
 * finishes. The activity registers with EventBus in onCreate and unregisters in onDestroy; while
 * registered, it finishes whenever any ExitSucceed event is posted.
 */
package com.torbetro.psyciotherapy.room.activity

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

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

import java.util.LinkedHashMap

import okhttp3.ResponseBody

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SetActivity : BaseActivity() {
    private var toolbar: Toolbar? = null
    private var cancel_account: RelativeLayout? = null
    private var exit_account: RelativeLayout? = null
    private var privacy: TextView? = null
    private var user_xiyi: TextView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set)
        toolbar = findViewById(R.id.toolbar)
        // Paired with unregister in onDestroy; between the two calls, ExitSucceed events reach the
        // subscriber below.
        EventBus.getDefault().register(this)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        // The toolbar shows no title; its home button is handled in onOptionsItemSelected.
        actionBar?.setDisplayShowTitleEnabled(false)
        cancel_account = findViewById(R.id.cancel_account)
        exit_account = findViewById(R.id.exit_account)
        privacy = findViewById(R.id.privacy)
        user_xiyi = findViewById(R.id.user_xiyi)
        cancel_account?.setOnClickListener(View.OnClickListener {
            startActivity(
                Intent(
                    this@SetActivity,
                    CancelAccountActivity::class.java
                )
            )
        })
        exit_account?.setOnClickListener(View.OnClickListener {
            // Logout starts only from the positive button; the negative button just dismisses and
            // leaves stored data as it is.
            val builder = AlertDialog.Builder(this@SetActivity, R.style.custom_dialog)
            builder.setMessage(resources.getString(R.string.exit_makesure))
            builder.setPositiveButton(
                resources.getString(R.string.ok)
            ) { dialog, which -> loginout() }
            builder.setNegativeButton(
                resources.getString(R.string.cancel)
            ) { dialog, which -> dialog.dismiss() }
            builder.show()
        })
        privacy?.setOnClickListener(View.OnClickListener {
            val intent = Intent(this@SetActivity, ActionUrlActivity::class.java)
            // Both links open ActionUrlActivity and differ only in the url extra: Constants.YS
            // here, Constants.XY for the agreement below.
            intent.putExtra("url", Constants.YS)
            startActivity(intent)
        })
        user_xiyi?.setOnClickListener(View.OnClickListener {
            val intent = Intent(this@SetActivity, ActionUrlActivity::class.java)
            intent.putExtra("url", Constants.XY)
            startActivity(intent)
        })
    }

    /**
     * Sends the logout request built from an empty parameter map, with a progress dialog showing
     * until the callback returns. Local data is cleared only when HttpResultCode reports success
     * and the parsed body has a code key; otherwise the user stays here with stored data intact.
     */
    fun loginout() {
        showProgressDialog(getString(R.string.loading), "", true)
        val params: MutableMap<String?, Any?> = LinkedHashMap<String?, Any?>()
        val sendData = SendData.getSendData(params, this)
        val call = Api.getDefault().loginout(sendData!!)
        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {
                if (HttpResultCode(this@SetActivity, response).isSuccess) {
                    val body = AppUtils.filterNull(
                        JSONObject(
                            response.body()?.string()
                        )
                    )
                    // Local login data is cleared whatever code the server returns
                    if (body.has("code")) {
                        if (body.getInt("code") == 200) {
                            removeUserInfo()
                            EventBus.getDefault()
                                .post(EventCenter.ExitSucceed())
                            finish()
                        } else {
                            removeUserInfo()
                            EventBus.getDefault()
                                .post(EventCenter.ExitSucceed())
                            finish()
                        }
                    }
                }
                // Runs on every onResponse path, even after finish, because finish only schedules
                // the close.
                dismissProgressDialog()
            }

            // On a failed call, the progress dialog is hidden and nothing else happens.
            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                dismissProgressDialog()
            }
        })
    }

    /**
     * Removes six keys; isFirstStart, which SplashActivity writes, is not among them, so the
     * first-run dialog stays skipped after logout.
     */
    fun removeUserInfo() {
        SPUtils.remove(this, "token")
        SPUtils.remove(this, "userId")
        SPUtils.remove(this, "imgUrl")
        SPUtils.remove(this, "tel")
        SPUtils.remove(this, "realName")
        SPUtils.remove(this, "nickName")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            finish()
        }
        // Home still falls through to the superclass, whose result is returned for every item.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Runs on the main thread for every ExitSucceed post, including the one loginout sends.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun ExitSucceed(state: EventCenter.ExitSucceed?) {
        finish()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
