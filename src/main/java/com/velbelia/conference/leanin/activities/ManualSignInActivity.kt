/*
 * Lets a user sign in by typing a ticket number instead of scanning a code. The field forces
 * capitals and inserts dashes while typing, and submit goes ahead only at exactly 15 characters.
 * signIn builds a check-in URL from the ticket and sends it with the app version and the Firebase
 * instance token. A response with profileMissing hands over to SignUpActivity; any other response
 * is saved to Realm and MainActivity opens. A successful sign-in, or an OK result from
 * SignUpActivity, finishes this screen with RESULT_OK.
 */
package com.velbelia.conference.leanin.activities

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.ParsedRequestListener
import com.velbelia.conference.leanin.R
import com.velbelia.conference.leanin.api.ApiSingleton
import com.velbelia.conference.leanin.payloads.QrAuthenticationResponse
import com.google.firebase.iid.FirebaseInstanceId
import io.realm.Realm
import kotlinx.android.synthetic.main.activity_manual_sign_in.*

class ManualSignInActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manual_sign_in)

        backButton.setOnClickListener {
            onBackPressed()
        }

        // AllCaps is added to the filters already set, not put in their place.
        ticketEditText.filters = ticketEditText.filters + InputFilter.AllCaps()

        ticketEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Typing the fourth character gives length 4 with before 0 < count 1, so "-" is
                // added, giving "ABCD-". The same happens at 9. Deleting has before > count, so no
                // dash comes back. The append fires this callback again at length 5, which matches
                // neither.
                if ((s.toString().count() == 4 || s.toString().count() == 9) && before < count) {
                    ticketEditText.text?.append("-")
                }
            }
        })

        submitButton.setOnClickListener {
            val ticketNr = ticketEditText.text.toString()
            // With dashes after 4 and 9 characters, 15 means four, dash, four, dash, five. Any
            // other length is ignored without a message.
            if (ticketNr.count() == 15) {
                signIn(ticketNr)
            }
        }
    }

    private fun signIn(ticketNr: String) {
        try {
            // The button stays hidden while the request runs; both the profile-missing branch and
            // onError show it again.
            submitButton.visibility = View.GONE
            progressBar.visibility = View.VISIBLE

            val qrString = "https://www.wixevents.com/check-in/$ticketNr,YOUR_EVENT_ID"
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            val version = pInfo.versionName
            val instanceToken = FirebaseInstanceId.getInstance().token

            ApiSingleton.signIn(qrString, version, instanceToken, object : ParsedRequestListener<QrAuthenticationResponse> {
                override fun onResponse(qrAuthenticationResponse: QrAuthenticationResponse) {
                    if (qrAuthenticationResponse.profileMissing) {
                        val intent = Intent(this@ManualSignInActivity, SignUpActivity::class.java)
                        intent.putExtra("QR_TEXT", qrString)
                        intent.putExtra("QR_RESPONSE", qrAuthenticationResponse.toJson())
                        // Request code 1 is the one checked in onActivityResult.
                        startActivityForResult(intent, 1)

                        submitButton.visibility = View.VISIBLE
                        progressBar.visibility = View.GONE
                    } else {
                        // A Realm instance is opened just for this write and closed after the
                        // commit.
                        val realm = Realm.getDefaultInstance()
                        realm.beginTransaction()
                        realm.insertOrUpdate(qrAuthenticationResponse)
                        realm.commitTransaction()
                        realm.close()

                        // The result is set before MainActivity starts, so the activity that
                        // launched this one sees RESULT_OK once it finishes.
                        setResult(Activity.RESULT_OK)
                        startActivity(Intent(this@ManualSignInActivity, MainActivity::class.java))
                        finish()
                    }
                }

                override fun onError(anError: ANError) {
                    submitButton.visibility = View.VISIBLE
                    progressBar.visibility = View.GONE
                }
            })

        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result from SignUpActivity closes this screen; a cancel leaves it open for
        // another try.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

}
