/*
 * Shows a dialog for writing a post of at most 144 characters and five lines, with an optional
 * picture. Tapping the image checks the storage permissions and requests them if any is missing;
 * once they are granted, pickImageDetail opens EasyImage's chooser, and onActivityResult passes
 * the result to EasyImage, whose callback compresses the first picked file into imageFile and
 * shows it. The post button sends the text and imageFile to the listener given to
 * setOnNewPostDialogListener and closes the dialog; with no listener set, it only closes the
 * dialog.
 */
package com.velbelia.conference.leanin.fragments

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.widget.EditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.velbelia.conference.leanin.R
import com.velbelia.conference.leanin.filters.MaxLinesInputFilter
import com.google.android.material.button.MaterialButton
import com.squareup.picasso.Picasso
import id.zelory.compressor.Compressor
import java.io.File
import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage

class NewPostDialogFragment : DialogFragment() {
    /**
     * Receives the finished post; null until setOnNewPostDialogListener is called.
     */
    private var mListener: OnNewPostDialogListener? = null

    private var editText: EditText? = null
    private var image: AppCompatImageView? = null
    /**
     * Compressed copy of the picked picture, passed as the post's file; it stays null when no
     * picture was chosen.
     */
    private var imageFile: File? = null

    /**
     * Request code that onRequestPermissionsResult matches to know the result belongs to
     * checkPermissions.
     */
    private val MY_PERMISSIONS_REQUEST = 69
    private val permissions = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )

    /**
     * Request code handed to EasyImage's chooser.
     */
    private var PICK_PHOTO_POST = 0

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        // Inflated with a null root because the AlertDialog supplies the container once setView is
        // called.
        val view = activity?.layoutInflater?.inflate(R.layout.dialog_new_post, null)

        editText = view?.findViewById(R.id.editText)
        val cancelButton = view?.findViewById<AppCompatTextView>(R.id.cancelButton)
        val charCounter = view?.findViewById<AppCompatTextView>(R.id.charCounter)
        val postButton = view?.findViewById<MaterialButton>(R.id.postButton)
        image = view?.findViewById(R.id.imageView)

        cancelButton?.setOnClickListener { dialog?.dismiss() }

        // Filters are appended to the ones already on the EditText rather than replacing them, so
        // any set by the layout still apply.
        editText?.filters = editText?.filters?.plus(MaxLinesInputFilter(5))
        editText?.filters = editText?.filters?.plus(InputFilter.LengthFilter(144))
        editText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Shows the characters left, for example 100 typed gives 44; the length filter
                // keeps this from going below zero.
                charCounter?.text = (144 - s.toString().length).toString()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        })

        postButton?.setOnClickListener {
            // Empty text keeps the dialog open and sends nothing, but text made only of spaces is
            // not empty and is posted.
            if (editText?.text.toString().isEmpty()) return@setOnClickListener
            mListener?.onPublishPostClick(editText?.text.toString(), imageFile)
            dismiss()
        }

        image?.setOnClickListener {
            checkPermissions()
        }

        builder.setView(view)
            .setCancelable(true)

        return builder.create()
    }

    fun setOnNewPostDialogListener(listener: OnNewPostDialogListener) {
        this.mListener = listener
    }


    private fun checkPermissions() {
        // If even one of the two permissions is missing, both are requested together.
        val allGranted = permissions.all {
            ContextCompat.checkSelfPermission(
                context!!,
                it
            ) == PackageManager.PERMISSION_GRANTED
        }

        if (!allGranted) {
            // The fragment's own requestPermissions is used so that the answer arrives in this
            // fragment's onRequestPermissionsResult.
            requestPermissions(permissions, MY_PERMISSIONS_REQUEST)
        } else {
            pickImageDetail()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            // Results for any other request code are ignored.
            MY_PERMISSIONS_REQUEST -> {
                // If request is cancelled, the result arrays are empty.
                val allGranted = permissions.size > 0 && grantResults.all { result ->
                    result == PackageManager.PERMISSION_GRANTED
                }

                if (allGranted) {
                    pickImageDetail()
                } else {
                    return
                }
            }
        }
    }

    fun pickImageDetail() {
        // Limits the gallery to a single picture, which matches onImagesPicked using only the
        // first file.
        EasyImage.configuration(context!!)
            .setAllowMultiplePickInGallery(false)

        // Passing this fragment makes the chooser's result come back to its onActivityResult.
        EasyImage.openChooserWithGallery(this, null, PICK_PHOTO_POST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // EasyImage reads the chooser's result and calls back exactly one of the methods below:
        // error, picked or cancelled.
        EasyImage.handleActivityResult(requestCode, resultCode, data, activity,
            object : DefaultCallback() {
                override fun onImagePickerError(e: Exception?, source: EasyImage.ImageSource?, type: Int) {
                    e!!.printStackTrace()
                }

                override fun onImagesPicked(imageFiles: List<File>, source: EasyImage.ImageSource, type: Int) {
                    if (imageFiles.isNotEmpty()) {
                        // Only the first file is kept, scaled down to at most 800 pixels wide; a
                        // new pick replaces the previous imageFile.
                        imageFile = Compressor(context).setMaxWidth(800).compressToFile(imageFiles[0])
                        Picasso.get()
                            .load(imageFile!!)
                            .into(image)
                    }
                }

                override fun onCanceled(source: EasyImage.ImageSource?, type: Int) {
                    if (source == EasyImage.ImageSource.CAMERA_IMAGE) {
                        // A camera capture that was cancelled can still leave a file behind, so it
                        // is deleted here.
                        val photoFile = EasyImage.lastlyTakenButCanceledPhoto(context!!)
                        photoFile?.delete()
                    }
                }
            })
    }

    /**
     * Implemented by the host to receive the post text and the optional picture file.
     */
    interface OnNewPostDialogListener {
        fun onPublishPostClick(body: String, file: File?)
    }
}
