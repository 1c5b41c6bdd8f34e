/*
 * Launch screen that starts Crashlytics and then routes the user. If Realm holds any
 * QrAuthenticationResponse, which is stored after sign-up, it opens MainActivity after 300 ms.
 * Otherwise it opens SignInActivity after 600 ms. In both cases it finishes itself, so back never
 * returns here.
 */
package com.velbelia.conference.leanin.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.crashlytics.android.Crashlytics
import com.velbelia.conference.leanin.R
import com.velbelia.conference.leanin.payloads.QrAuthenticationResponse
import io.fabric.sdk.android.Fabric
import io.realm.Realm

class StartActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fabric.with(this, Crashlytics())
        setContentView(R.layout.activity_start)

        // use closes the Realm instance after the query; only the null check is needed afterwards.
        if (Realm.getDefaultInstance().use { it.where(QrAuthenticationResponse::class.java).findFirst() } != null) {
            Handler().postDelayed({
                startActivity(Intent(this@StartActivity, MainActivity::class.java))
                finish()
            }, 300)
        } else {
            Handler().postDelayed({
                startActivity(Intent(this@StartActivity, SignInActivity::class.java))
                finish()
            }, 600)
        }
    }
}
