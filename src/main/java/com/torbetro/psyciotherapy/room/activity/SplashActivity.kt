/*
 * Launch screen that either shows a first-run consent dialog or, once consent is stored, opens
 * MainActivity after one second. The isFirstStart flag reads as false when missing, so a fresh
 * install goes to installTip; only its ok button writes true and routes later launches to the
 * delayed path.
 */
package com.torbetro.psyciotherapy.room.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.torbetro.psyciotherapy.room.R
import com.torbetro.psyciotherapy.room.utils.Constants
import com.torbetro.psyciotherapy.room.utils.CustomDialogUitl
import com.torbetro.psyciotherapy.room.utils.SPUtils

class SplashActivity : AppCompatActivity() {
    private var isFirstStartApp = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hides the status bar while the splash layout shows.
        this.window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_splash)
        // A true value means the dialog was accepted, despite the key's name.
        isFirstStartApp = SPUtils.get(this, "isFirstStart", false) as Boolean
        if (!isFirstStartApp) {
            installTip()
        } else {
            // After 1000 ms the splash finishes; the fade transition is set after finish so the
            // switch to MainActivity fades.
            Handler().postDelayed({
                startActivity(
                    Intent(
                        this@SplashActivity,
                        MainActivity::class.java
                    )
                )
                finish()
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }, 1000)
        }
    }

    private fun installTip() {
        val dialog = CustomDialogUitl(this, R.layout.first_user_tip)
        val agreement = dialog.findViewById<TextView>(R.id.agreement)
        val privacy = dialog.findViewById<TextView>(R.id.privacy)
        val ok = dialog.findViewById<Button>(R.id.ok)
        val cance = dialog.findViewById<Button>(R.id.cance)
        // Back presses and outside touches cannot close the dialog, so only ok or cance leave it.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        // The link pages open on top while the dialog stays showing.
        agreement.setOnClickListener {
            val intent = Intent(this@SplashActivity, ActionUrlActivity::class.java)
            intent.putExtra("url", Constants.XY)
            startActivity(intent)
        }
        privacy.setOnClickListener {
            val intent = Intent(this@SplashActivity, ActionUrlActivity::class.java)
            intent.putExtra("url", Constants.YS)
            startActivity(intent)
        }
        ok.setOnClickListener {
            // Storing true before leaving is what skips this dialog on the next launch.
            SPUtils.put(this@SplashActivity, "isFirstStart", true)
            startActivity(Intent(this@SplashActivity, MainActivity::class.java))
            finish()
            dialog.dismiss()
        }
        cance.setOnClickListener {
            // Declining closes the splash without storing the flag, so the dialog appears again on
            // the next launch.
            finish()
            dialog.dismiss()
        }
        dialog.show()
    }
}
