/*
 * Signs the user in by scanning a QR code, with a link to a manual sign-in screen as the other
 * route. A scan first makes sure the camera permission is granted, asking for it when needed, and
 * launches ScannerActivity only once it is granted. The scanned text comes back through
 * onActivityResult and is sent to ApiSingleton.signIn with the app version name and the Firebase
 * instance token. If the reply says the profile is missing, the user goes to SignUpActivity.
 * Otherwise the reply is saved to Realm and MainActivity opens. When sign-up (request code 1) or
 * manual sign-in (request code 2) returns RESULT_OK, this screen simply closes.
 */
package com.velbelia.conference.leanin.activities

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.ParsedRequestListener
import com.velbelia.conference.leanin.R
import com.velbelia.conference.leanin.api.ApiSingleton
import com.velbelia.conference.leanin.payloads.QrAuthenticationResponse
import com.google.android.material.button.MaterialButton
import com.google.firebase.iid.FirebaseInstanceId
import io.realm.Realm

class SignInActivity : AppCompatActivity() {

    private var progressDialog: ProgressDialog? = null

    /**
     * Both codes are 100, which causes no clash, because one is matched only in
     * onRequestPermissionsResult and the other only in onActivityResult.
     */
    private val MY_PERMISSIONS_REQUEST_CAMERA = 100
    private val QR_SCANNER_RESULT = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)

        findViewById<TextView>(R.id.manualSignIn).setOnClickListener {
            startActivityForResult(Intent(this, ManualSignInActivity::class.java), 2)
        }

        findViewById<MaterialButton>(R.id.scanButton).setOnClickListener {
            initCameraScan()
        }
    }

    /**
     * Starts the scanner at once when the camera permission is already held. Otherwise it asks for
     * the permission, and onRequestPermissionsResult starts the scanner.
     */
    private fun initCameraScan() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {

                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA),
                    MY_PERMISSIONS_REQUEST_CAMERA)
            } else {

                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA),
                    MY_PERMISSIONS_REQUEST_CAMERA)
            }

        } else {

            startActivityForResult(Intent(this, ScannerActivity::class.java), QR_SCANNER_RESULT)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

        when (requestCode) {
            MY_PERMISSIONS_REQUEST_CAMERA -> {

                // An empty grantResults means the request was cancelled. In that case, or on a
                // denial, nothing happens and no message is shown.
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    startActivityForResult(Intent(this, ScannerActivity::class.java), QR_SCANNER_RESULT)

                }
                return
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (requestCode == QR_SCANNER_RESULT && resultCode == RESULT_OK) {

            val qrText = data?.getStringExtra("QR_STRING")

            try {

                // The scan button is swapped for the progress bar while the request runs, and both
                // callbacks swap them back.
                findViewById<MaterialButton>(R.id.scanButton).visibility = View.GONE
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

                ApiSingleton.signIn(qrText!!,
                    packageManager.getPackageInfo(packageName, 0).versionName,
                    FirebaseInstanceId.getInstance().token, object: ParsedRequestListener<QrAuthenticationResponse> {
                        override fun onResponse(response: QrAuthenticationResponse) {

                            // A missing profile passes the scanned text and the reply, as JSON, on
                            // to sign-up. Its RESULT_OK later arrives here as request code 1 and
                            // closes this screen.
                            if (response.profileMissing) {

                                val intent = Intent(this@SignInActivity, SignUpActivity::class.java)
                                intent.putExtra("QR_TEXT", qrText)
                                intent.putExtra("QR_RESPONSE", response.toJson())

                                startActivityForResult(intent, 1)

                            } else {
                                // The reply is written in one Realm transaction, and the instance
                                // is closed before MainActivity replaces this screen.
                                val realm = Realm.getDefaultInstance()
                                realm.beginTransaction()
                                realm.insertOrUpdate(response)
                                realm.commitTransaction()
                                realm.close()

                                startActivity(Intent(this@SignInActivity, MainActivity::class.java))
                                finish()
                            }

                            // Runs after either branch, so the button is back if the user returns
                            // from sign-up without finishing it.
                            findViewById<MaterialButton>(R.id.scanButton).visibility = View.VISIBLE
                            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                        }

                        override fun onError(anError: ANError) {
                            findViewById<MaterialButton>(R.id.scanButton).visibility = View.VISIBLE
                            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

                            // Failures are only logged, and the restored scan button lets the user
                            // try again.
                            anError.printStackTrace()
                        }
                    })
            } catch (e: PackageManager.NameNotFoundException) {
                // Thrown by getPackageInfo. It is only logged, and the sign-in request is not
                // sent.
                e.printStackTrace()
            }

        // Sign-up (1) or manual sign-in (2) completed: close this screen
        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            finish()
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            finish()
        }
    }
}
