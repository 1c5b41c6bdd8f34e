/*
 * Collects the sign-up details for a scanned QR code and registers the user. The launching screen
 * passes the raw QR text and a JSON-encoded QrAuthenticationResponse as extras. onCreate decodes
 * both and prefills the form from the response's ticket. On submit, signUp validates the form and
 * posts a SignUpRequest. On success it stores the returned response in Realm and moves on to
 * MainActivity; on failure it shows the submit button again and an alert.
 */
package com.velbelia.conference.leanin.activities

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.ParsedRequestListener
import com.velbelia.conference.leanin.R
import com.velbelia.conference.leanin.api.ApiSingleton
import com.velbelia.conference.leanin.payloads.QrAuthenticationResponse
import com.velbelia.conference.leanin.payloads.SignUpRequest
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson
import io.realm.Realm
import android.content.pm.PackageManager
import kotlinx.android.synthetic.main.activity_sign_up.*

class SignUpActivity : AppCompatActivity() {
    // Raw contents of the "QR_TEXT" extra, sent back unchanged as the first field of the
    // SignUpRequest.
    lateinit var qrText: String
    // Decoded in onCreate and read straight after to prefill the form, so it must be set before
    // those setText calls run.
    lateinit var qrAuthenticationResponse: QrAuthenticationResponse

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_sign_up)

        if (intent != null) {
            val gson = Gson()
            qrText = intent.getStringExtra("QR_TEXT")
            // Gson turns the "QR_RESPONSE" JSON string back into the response object.
            qrAuthenticationResponse = gson.fromJson(intent.getStringExtra("QR_RESPONSE"), QrAuthenticationResponse::class.java)
        }

        backButton.setOnClickListener {
            finish()
        }

        // ticket is nullable, so a missing ticket or field leaves the matching input empty for the
        // user to fill in.
        emailEditText.setText(qrAuthenticationResponse.ticket?.email)
        nameEditText.setText(qrAuthenticationResponse.ticket?.name)
        phoneEditText.setText(qrAuthenticationResponse.ticket?.phone)
        companyEditText.setText(qrAuthenticationResponse.ticket?.company)
        functionEditText.setText(qrAuthenticationResponse.ticket?.function)

        submitButton.setOnClickListener {
            signUp()
        }
    }

    private fun signUp() {
        val name = nameEditText.text.toString()
        val email = emailEditText.text.toString().toLowerCase()
        val phone = phoneEditText.text.toString()
        val company = companyEditText.text.toString()
        val function = functionEditText.text.toString()

        // Phone is the only field allowed to be blank; any other empty field shows the alert and
        // sends nothing.
        if (name.isEmpty() || email.isEmpty() || company.isEmpty() || function.isEmpty()) {
            showValidationAlert()
            return
        }

        try {
            // Hidden while the request is in flight so it can't be submitted twice; onError makes
            // it visible again, and success finishes the screen.
            submitButton.visibility = View.GONE

            // The installed version name travels with the request; a lookup failure lands in the
            // catch below.
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            val appVersion = pInfo.versionName
            // The Firebase token is nullable and is passed as is.
            val token = FirebaseInstanceId.getInstance().token
            ApiSingleton.signUp(
                    SignUpRequest(qrText, appVersion, token, name, email, phone, company, function),
                    object : ParsedRequestListener<QrAuthenticationResponse> {
                        override fun onError(anError: ANError) {
                            submitButton.visibility = View.VISIBLE
                            failAlert()
                        }

                        override fun onResponse(response: QrAuthenticationResponse) {
                            // A Realm instance is opened and closed inside the callback. The
                            // stored response is what StartActivity looks for to skip sign-in on
                            // the next launch.
                            val realm = Realm.getDefaultInstance()
                            realm.beginTransaction()
                            realm.insertOrUpdate(response)
                            realm.commitTransaction()
                            realm.close()
                            // Tells a caller that started this screen for a result that sign-up
                            // succeeded.
                            setResult(Activity.RESULT_OK)
                            startActivity(Intent(this@SignUpActivity, MainActivity::class.java))
                            finish()
                        }
                    })
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    // Shown for any error the API call reports, with one generic message.
    private fun failAlert() {
        AlertDialog.Builder(this)
                .setTitle("Sign Up failure.")
                .setMessage("Please make sure your email address is not already registered and that your internet is stable.")
                .setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener {
                    dialog, _ ->
                    dialog.dismiss()
                })
                .create()
                .show()
    }

    // Shown before any network call when a required field is empty.
    private fun showValidationAlert() {
        AlertDialog.Builder(this)
                .setTitle("Required fields empty.")
                .setMessage("Please fill all the required fields before submitting.")
                .setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener {
                    dialog, _ ->
                    dialog.dismiss()
                })
                .create()
                .show()
    }
}
