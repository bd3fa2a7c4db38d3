/*
 * Shows the signed-in user's nickname and avatar, and lets the user pick and upload a new avatar
 * or open the nickname and password screens. onCreate wires the row clicks and calls getMyInfo,
 * whose Retrofit response stores "nickName" and "imgUrl" in SPUtils before setUserInfo redraws
 * from getNikeName() and getAvatar(). An avatar pick is saved through Bimp, its path is left alone
 * in the shared Bimp.drr list, and uploadimg posts that file with OkHttp. On success uploadimg
 * stores the returned URL, clears Glide's caches and redraws. onResume redraws as well, so values
 * changed on other screens show up on return.
 */
package com.torbetro.psyciotherapy.room.activity

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.torbetro.psyciotherapy.room.R
import com.torbetro.psyciotherapy.room.base.BaseActivity
import com.torbetro.psyciotherapy.room.http.Api
import com.torbetro.psyciotherapy.room.http.HttpResultCode
import com.torbetro.psyciotherapy.room.http.HttpUrlUtil
import com.torbetro.psyciotherapy.room.http.SendData
import com.torbetro.psyciotherapy.room.utils.AppUtils
import com.torbetro.psyciotherapy.room.utils.Bimp
import com.torbetro.psyciotherapy.room.utils.GlideUtils
import com.torbetro.psyciotherapy.room.utils.PermissionsUtil
import com.torbetro.psyciotherapy.room.utils.SPUtils
import com.torbetro.psyciotherapy.room.utils.log.KLog
import com.torbetro.psyciotherapy.room.utils.toast.ToastUtil
import com.torbetro.psyciotherapy.room.views.ThreesRoundImg
import com.bumptech.glide.Glide
import com.pizidea.imagepicker.AndroidImagePicker

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserInfoActivity : BaseActivity() {

    private var toolbar: Toolbar? = null
    private var user_icon_ly: RelativeLayout? = null
    private var user_name_ly: RelativeLayout? = null
    private var change_password_ly: RelativeLayout? = null

    private var user_header_iv: ThreesRoundImg? = null
    private var name: TextView? = null

    /**
     * Created in onCreate and used by both the avatar click and onRequestPermissionsResult, so
     * neither may run before onCreate.
     */
    var permissionsUtil: PermissionsUtil? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_info)
        permissionsUtil = PermissionsUtil(this)

        toolbar = findViewById(R.id.toolbar)
        // Making the toolbar the action bar routes its home button to onOptionsItemSelected.
        setSupportActionBar(toolbar)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false)
        }
        user_icon_ly = findViewById(R.id.user_icon_ly)
        user_name_ly = findViewById(R.id.user_name_ly)
        change_password_ly = findViewById(R.id.change_password_ly)
        name = findViewById(R.id.name)
        user_header_iv = findViewById(R.id.user_header_iv)

        user_icon_ly?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // When camearPermissions() returns false this click does nothing more; permission
                // results are handed back to the same object in onRequestPermissionsResult.
                if (permissionsUtil!!.camearPermissions()) {

                    // The colour int is turned into an ARGB hex string for the picker; an opaque
                    // 0xFF3F51B5 becomes "#ff3f51b5".
                    val selected_color = "#" + Integer.toHexString(ContextCompat.getColor(this@UserInfoActivity, R.color.base_color_normal))
                    // A limit of 1 means the callback list holds at most one item, and only it[0]
                    // is used.
                    AndroidImagePicker.getInstance().setSelectLimit(1)

                    // An empty selection does nothing, so no save and no upload happen.
                    AndroidImagePicker.getInstance().pickMulti(this@UserInfoActivity, true, selected_color) {
                        if (it.size > 0) {
                            KLog.v("itemPath" + it[0].path)
                            // A new millisecond name per pick means each saved header image gets
                            // its own file.
                            val fileName = System.currentTimeMillis().toString()
                            val icon = Bimp.revitionImageSize(it[0].path)
                            // Saved under the app-specific external files directory in
                            // header_imgs; the returned path may be empty, which the check below
                            // handles.
                            val path = Bimp.saveBitmap(
                                this@UserInfoActivity.getExternalFilesDir(null).absolutePath + "/header_imgs/",
                                icon,
                                fileName
                            )
                            // Only this pick is kept, so uploadimg() sends the picture just chosen.
                            Bimp.bmp.clear()
                            Bimp.drr.clear()
                            Bimp.bmp.add(icon)
                            // Only a non-empty path to an existing file goes into Bimp.drr, and
                            // uploadimg reads Bimp.drr[0].
                            if (!TextUtils.isEmpty(path)) {
                                val file = File(path)
                                if (file.exists()) {
                                    Bimp.drr.add(path)
                                }
                            }
                            uploadimg()
                        }
                    }

                }
            }
        })

        user_name_ly?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                startActivity(Intent(this@UserInfoActivity, ChangeNickNameActivity::class.java))
            }
        })

        change_password_ly?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                startActivity(Intent(this@UserInfoActivity, ChangePasswordActivity::class.java))
            }
        })

        getMyInfo()
    }

    /**
     * Sends an empty parameter map, wrapped by SendData, to getMyInfo and caches the returned
     * nickname and avatar URL for setUserInfo.
     */
    private fun getMyInfo() {
        // Dismissed in both callbacks below.
        showProgressDialog(getString(R.string.loading), "", true)
        val map: Map<String, Any> = mutableMapOf<String, Any>()
        val body = SendData.getSendData(map, this)
        val call = Api.getDefault().getMyInfo(body)
        // Retrofit delivers these callbacks on the main thread on Android, so views and toasts are
        // touched directly here, unlike in uploadimg.
        call.enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                dismissProgressDialog()
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // The body is read only when HttpResultCode reports success; otherwise only the
                // dialog is dismissed.
                val hasSuccess = HttpResultCode(this@UserInfoActivity, response).isSuccess()
                if (hasSuccess) {
                    val jsonObject = JSONObject(response.body()?.string())
                    val json = AppUtils.filterNull(jsonObject)
                    if (json.has("code")) {
                        val code = json.getInt("code")
                        // A code of 200 stores the profile, 1000 drops the stored token and opens
                        // LoginActivity, and any other code shows the server's message if one is
                        // present.
                        if (code == 200) {
                            if (json.has("data")) {
                                // "data" is read as a string and parsed again into its own object.
                                val data = json.getString("data")
                                val dataJson = AppUtils.filterNull(JSONObject(data))
                                // A missing key keeps the previously stored value, so the old
                                // nickname or avatar stays on screen.
                                if (dataJson.has("user_nickname")) {
                                    SPUtils.put(this@UserInfoActivity, "nickName", dataJson.getString("user_nickname"))
                                }
                                if (dataJson.has("user_url")) {
                                    SPUtils.put(this@UserInfoActivity, "imgUrl", dataJson.getString("user_url"))
                                }
                                setUserInfo()
                            }
                        } else if (code == 1000) {
                            // This activity is not finished here, so it stays on the back stack
                            // beneath LoginActivity.
                            SPUtils.remove(this@UserInfoActivity, "token")
                            val intent = Intent(this@UserInfoActivity, LoginActivity::class.java)
                            startActivity(intent)
                        } else {
                            if (json.has("message")) {
                                val message = json.getString("message")
                                ToastUtil.showLong(this@UserInfoActivity, message)
                            }
                        }
                    }
                }
                dismissProgressDialog()
            }
        })
    }

    /**
     * Refreshing before super.onResume shows any nickname or avatar stored while another screen
     * was open.
     */
    override fun onResume() {
        setUserInfo()
        super.onResume()
    }

    /**
     * Reads the cached values back; an empty nickname falls back to a fixed placeholder text, and
     * an empty avatar URL uses the default drawable as background instead of a Glide load.
     */
    internal fun setUserInfo() {
        name?.setText(getNikeName())
        if (TextUtils.isEmpty(name?.text.toString())) {
            name?.setText("示例用户")
        }
        if (TextUtils.isEmpty(getAvatar())) {
            user_header_iv?.setBackgroundResource(R.drawable.user_headerdef_)
        } else {

            // course_template serves as both the placeholder and the error image.
            GlideUtils.loadCourseImage(
                this,
                getAvatar(),
                R.drawable.course_template,
                R.drawable.course_template,
                user_header_iv
            )

        }
    }

    /**
     * Glide clears its memory cache on the main thread and its disk cache off it. Called off the
     * main thread, this returns false and clears nothing. On the main thread it returns true as
     * soon as the disk-clearing thread starts, before that thread finishes.
     */
    fun clearCacheMemory(): Boolean {
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) { //只能在主线程执行
                Glide.get(this).clearMemory()
                val thread = Thread(object : Runnable {
                    override fun run() {
                        Glide.get(this@UserInfoActivity).clearDiskCache()
                    }
                })
                thread.start()
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Needs at least one path in Bimp.drr. It posts a multipart form with the SendData payload as
     * "data" and the image as "user_icon" to the upload path, using a client built anew on each
     * call with 30-second timeouts.
     */
    fun uploadimg() {//用OkHttp上传头像图片
        showProgressDialog(getString(R.string.loading), "", true)
        val map: Map<String, Any> = mutableMapOf<String, Any>()
        val file = File(Bimp.drr[0])
        val body = SendData.getSendData(map, this)
        val clientBuilder = OkHttpClient.Builder()
        val logging = HttpLoggingInterceptor()
        // BODY level logs the headers and bodies of each request and response.
        logging.level = HttpLoggingInterceptor.Level.BODY
        val client = clientBuilder.readTimeout(30, TimeUnit.SECONDS)
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(logging).build()
        val request = Request.Builder()
        val requestbody: RequestBody
        val builder = MultipartBody.Builder().setType(MediaType.parse("multipart/form-data;charset=utf-8"))
        builder.addFormDataPart("data", body)
        builder.addFormDataPart(
            "user_icon", file.name,
            RequestBody.create(MediaType.parse("image/jpg"), file)
        )
        requestbody = builder.build()
        request.url(HttpUrlUtil.APP_BASE_URL + "/api/user/upLoadImage")
        request.post(requestbody)

        client.newCall(request.build()).enqueue(object : okhttp3.Callback {
            // OkHttp runs this callback on a background thread, so toasts and view updates go
            // through runOnUiThread.
            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                // A non-2xx status or a missing body skips parsing, and the user sees no message
                // apart from the dialog closing.
                if (response.body() != null && response.isSuccessful()) {
                    val respanse = response.body()!!.string()
                    //保存头像地址
                    var jsonObject: JSONObject? = null
                    try {
                        jsonObject = JSONObject(respanse)
                        if (jsonObject.has("code")) {
                            if (jsonObject.getInt("code") == 200) {
                                if (jsonObject.has("data")) {
                                    val jobj = jsonObject.getString("data")
                                    // The returned "data" string becomes the stored avatar URL
                                    // that setUserInfo loads.
                                    SPUtils.put(this@UserInfoActivity, "imgUrl", jobj)
                                }
                                runOnUiThread(object : Runnable {
                                    override fun run() {
                                        Toast.makeText(this@UserInfoActivity, "上传成功", Toast.LENGTH_LONG).show()
                                        // Clearing Glide's caches first keeps the reload in
                                        // setUserInfo from reusing cached image data.
                                        clearCacheMemory()
                                        setUserInfo()
                                    }
                                })
                            } else {
                                if (jsonObject.has("message")) {
                                    val message = jsonObject.getString("message")
                                    runOnUiThread(object : Runnable {
                                        override fun run() {
                                            Toast.makeText(this@UserInfoActivity, message, Toast.LENGTH_LONG).show()
                                        }
                                    })
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // A malformed JSON body is logged here, and control still reaches
                        // dismissProgressDialog.
                        e.printStackTrace()
                    }

                }
                dismissProgressDialog()
            }

            override fun onFailure(call: okhttp3.Call, e: IOException) {
                dismissProgressDialog()
                runOnUiThread(object : Runnable {
                    override fun run() {
                        Toast.makeText(this@UserInfoActivity, "上传失败", Toast.LENGTH_LONG).show()
                    }
                })
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Only the toolbar's home item is handled; it closes the screen, and every item still goes
        // to super.
        if (id == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Results reach PermissionsUtil before the base class sees them.
        permissionsUtil!!.permissionsResult(requestCode,permissions,grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
