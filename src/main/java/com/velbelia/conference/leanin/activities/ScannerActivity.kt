/*
 * Runs a back-camera QR scanner screen that hands the first decoded text back to the activity that
 * started it for a result. The scanner is built and configured once in onCreate. Its preview
 * starts in onResume, and onPause stops it and releases its resources, so the camera is held only
 * while the screen is in the foreground. A decode sets RESULT_OK with the text under the QR_STRING
 * extra and closes the screen. A camera error shows a toast and closes without setting a result,
 * so the caller gets the default cancelled result.
 */
package com.velbelia.conference.leanin.activities

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.budiyev.android.codescanner.AutoFocusMode
import com.budiyev.android.codescanner.CodeScanner
import com.budiyev.android.codescanner.CodeScannerView
import com.budiyev.android.codescanner.DecodeCallback
import com.budiyev.android.codescanner.ErrorCallback
import com.budiyev.android.codescanner.ScanMode
import com.velbelia.conference.leanin.R
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result

class ScannerActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate, before onResume and onPause use it.
     */
    private lateinit var codeScanner: CodeScanner

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scanner)

        val scannerView = findViewById<CodeScannerView>(R.id.scanner_view)
        codeScanner = CodeScanner(this, scannerView)

        codeScanner.setCamera(CodeScanner.CAMERA_BACK)
        codeScanner.setFormats(listOf(BarcodeFormat.QR_CODE))
        codeScanner.setAutoFocusMode(AutoFocusMode.SAFE)
        // SINGLE mode suits the one-shot result, since the screen closes after the first decode
        // anyway.
        codeScanner.setScanMode(ScanMode.SINGLE)
        codeScanner.setAutoFocusEnabled(true)
        codeScanner.isFlashEnabled = false
        codeScanner.setDecodeCallback(object : DecodeCallback {
            override fun onDecoded(it: Result) {
                // Return the scanned text to the caller
                runOnUiThread {
                    val intent = Intent()
                    intent.putExtra("QR_STRING", it.text)
                    setResult(RESULT_OK, intent)
                    finish()
                }
            }
        })
        codeScanner.setErrorCallback(object  : ErrorCallback {
            override fun onError(it: Exception) {
                // The error is moved to the UI thread before the toast and finish are run.
                runOnUiThread {
                    Toast.makeText(this@ScannerActivity, "Camera initialization error: ${it.message}",

                        Toast.LENGTH_LONG).show()

                    finish()
                }
            }
        })

        // Tapping the view starts the preview again.
        scannerView.setOnClickListener {
            codeScanner.startPreview()
        }
    }

    override fun onResume() {
        super.onResume()
        codeScanner.startPreview()
    }

    override fun onPause() {
        codeScanner.stopPreview()
        // The camera is given up on every pause and acquired again by startPreview in onResume.
        codeScanner.releaseResources()
        super.onPause()
    }
}
