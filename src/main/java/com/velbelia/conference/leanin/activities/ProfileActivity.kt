/*
 * Shows the stored user's profile for editing and saves the edits to the server. The first User in
 * Realm fills the fields. Save checks the required fields, then sends them with putMe. If a new
 * picture was picked, the picture is uploaded before the server's User is written back to Realm
 * and the screen finishes. Picking a picture goes from the image click to checkPermissions, then
 * the permission result if needed, then pickImageDetail, and ends in onActivityResult, which
 * compresses the file and stores it in imageFile. The one Realm instance is shared by every
 * callback and closed in onDestroy.
 */
package com.velbelia.conference.leanin.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.ParsedRequestListener
import com.velbelia.conference.leanin.R
import com.velbelia.conference.leanin.api.ApiSingleton
import com.velbelia.conference.leanin.models.User
import com.velbelia.conference.leanin.payloads.UserRequest
import com.squareup.picasso.Picasso

import id.zelory.compressor.Compressor

import io.realm.Realm

import java.io.File

import kotlinx.android.synthetic.main.activity_profile.*

import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage

class ProfileActivity : AppCompatActivity() {

    // Opened with the screen and closed when it is destroyed.
    private val realm = Realm.getDefaultInstance()
    /**
     * Runs when the activity is constructed, and the !! throws if no User is stored yet, so this
     * screen must only be opened after a user has been saved.
     */
    var user = realm.where(User::class.java).findFirst()!!
    /**
     * Request code that onRequestPermissionsResult matches to know the answer belongs to
     * checkPermissions.
     */
    private val MY_PERMISSIONS_REQUEST: Int = 69
    private val permissions = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )
    /**
     * Request code given to EasyImage when opening the chooser.
     */
    private var PICK_PHOTO_PROFILE: Int = 0
    /**
     * Set only by onImagesPicked; updateUser checks whether it is initialized to decide whether a
     * picture upload follows the profile update.
     */
    private lateinit var imageFile: File

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        backButton.setOnClickListener {
            onBackPressed()
        }

        // An empty URL skips Picasso and shows the placeholder at once; otherwise the placeholder
        // covers both loading and a failed load.
        val imageUrl = ApiSingleton.fileUrl(user.picture)
        if (imageUrl.isNotEmpty()) {
            Picasso.get()
                .load(imageUrl)
                .placeholder(R.drawable.ic_user_placeholder)
                .error(R.drawable.ic_user_placeholder)
                .into(userImage)
        } else {
            userImage.setImageDrawable(resources.getDrawable(R.drawable.ic_user_placeholder))
        }

        name.setText(user.name)
        email.setText(user.email)
        company.setText(user.company)
        jobTitle.setText(user.function)
        phone.setText(user.phone)
        linkedin.setText(user.linkedin)

        logout.setOnClickListener {
            // Logout clears nothing here; it only ends the screen with RESULT_OK for the activity
            // that started it.
            setResult(RESULT_OK)
            finish()
        }

        userImage.setOnClickListener {
            checkPermissions()
        }

        save.setOnClickListener {
            updateUser()
        }
    }

    /**
     * The email field is shown but never read back, so only name, company, job title, phone and
     * LinkedIn are sent.
     */
    private fun updateUser() {
        val name = name.text.toString()
        val company = company.text.toString()
        val jobTitle = jobTitle.text.toString()
        val phone = phone.text.toString()
        val linkedin = linkedin.text.toString()

        // Name, company and job title are required; phone and LinkedIn are optional
        if (name.isEmpty() || company.isEmpty() || jobTitle.isEmpty()) {
            showValidationAlert()
            return
        }

        // This local user shadows the user field for the rest of the method.
        val user = UserRequest(name, company, jobTitle, phone, linkedin)
        ApiSingleton.putMe(user, object: ParsedRequestListener<User> {
            override fun onResponse(response: User) {
                // With a pending picture, this response is not stored; publishUserImage stores the
                // User returned by the upload instead. On either error the screen stays open with
                // the edits.
                if (::imageFile.isInitialized) {
                    publishUserImage()
                } else {
                    realm.beginTransaction()
                    realm.copyToRealmOrUpdate(response)
                    realm.commitTransaction()
                    finish()
                }
            }

            override fun onError(anError: ANError?) {
                anError?.printStackTrace()
            }
        })
    }

    private fun publishUserImage() {
        ApiSingleton.uploadUserImage(imageFile, object: ParsedRequestListener<User> {
            override fun onResponse(response: User) {
                realm.beginTransaction()
                realm.insertOrUpdate(response)
                realm.commitTransaction()
                finish()
            }

            override fun onError(anError: ANError) {
                anError.printStackTrace()
            }
        })
    }

    /**
     * Both storage permissions must already be granted to open the picker. Otherwise both are
     * requested, and the flow continues in onRequestPermissionsResult.
     */
    private fun checkPermissions() {
        val hasPermissions = permissions.all {
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
        }
        if (!hasPermissions) {
            ActivityCompat.requestPermissions(this, permissions, MY_PERMISSIONS_REQUEST)
        } else {
            pickImageDetail()
        }
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == MY_PERMISSIONS_REQUEST) {
            // An empty permissions array, as when the request is interrupted, or any denial leaves
            // the picker closed with no message.
            if (permissions.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                pickImageDetail()
            }
        }
    }

    fun pickImageDetail() {
        // Limits the gallery to a single image.
        EasyImage.configuration(this).setAllowMultiplePickInGallery(false)
        EasyImage.openChooserWithGallery(this, null, PICK_PHOTO_PROFILE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        EasyImage.handleActivityResult(requestCode, resultCode, data, this, object : DefaultCallback() {
            override fun onImagePickerError(e: Exception?, source: EasyImage.ImageSource?, type: Int) {
                e!!.printStackTrace()
            }

            override fun onImagesPicked(imageFiles: List<File>, source: EasyImage.ImageSource, type: Int) {
                if (imageFiles.isNotEmpty()) {
                    // Only the first file is used. It is compressed to at most 800 pixels wide,
                    // and it replaces any earlier pick as the file to upload.
                    imageFile = Compressor(this@ProfileActivity).setMaxWidth(800).compressToFile(imageFiles[0])
                    Picasso.get().load(imageFile).into(userImage)
                }
            }

            override fun onCanceled(source: EasyImage.ImageSource?, type: Int) {
                // A cancelled camera shot can leave its file behind, so it is deleted.
                if (source == EasyImage.ImageSource.CAMERA_IMAGE) {
                    val photoFile = EasyImage.lastlyTakenButCanceledPhoto(this@ProfileActivity)
                    photoFile?.delete()
                }
            }
        })
    }

    override fun onDestroy() {
        realm.close()
        super.onDestroy()
    }

    private fun showValidationAlert() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Required fields empty.")
        builder.setMessage("Please fill all the required fields before submitting.")

        builder.setPositiveButton(android.R.string.ok) { dialog, _ ->
            dialog.dismiss()
        }

        val alert = builder.create()
        alert.show()
    }

}
