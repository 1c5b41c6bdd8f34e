/*
 * Covers getting into the app: routing at launch, signing in by scanning a ticket's QR code,
 * typing the ticket number by hand, and signing up with a ticket that is not yet registered. QR
 * codes are drawn into real PNG files, and the scanner gets the file's path through the
 * camera.frame system property. Results travel between screens by passing the started intents and
 * result intents from one activity to another by hand, in the same order a device would deliver
 * them.
 */
package com.velbelia.conference.leanin

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.velbelia.conference.leanin.activities.MainActivity
import com.velbelia.conference.leanin.activities.ManualSignInActivity
import com.velbelia.conference.leanin.activities.ScannerActivity
import com.velbelia.conference.leanin.activities.SignInActivity
import com.velbelia.conference.leanin.activities.SignUpActivity
import com.velbelia.conference.leanin.activities.StartActivity
import com.velbelia.conference.leanin.api.ApiSingleton
import com.velbelia.conference.leanin.models.User
import com.velbelia.conference.leanin.payloads.QrAuthenticationResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

class SignInTest : AppTest() {

    /**
     * Launches the start screen, lets one second of main-looper time pass so any delayed routing
     * runs, and returns the intent it started.
     */
    private fun startAndWait(): Intent {
        val start = launch<StartActivity>()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(start.isFinishing)
        return started(start)
    }

    @Test
    fun `launch routes a new user to sign-in and a signed-in one to the main screen`() {
        assertEquals(SignInActivity::class.java.name, startAndWait().component!!.className)
        signIn()
        assertEquals(MainActivity::class.java.name, startAndWait().component!!.className)
    }

    private fun qrImage(text: String): File {
        // Encodes the text into a 300 by 300 bit matrix and copies it pixel by pixel into an RGB
        // image, black for set modules and white otherwise, then writes it to a temporary PNG.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        val image = BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 300) for (y in 0 until 300) image.setRGB(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        return File.createTempFile("qrcode", ".png").also { ImageIO.write(image, "png", it) }
    }

    /** Scans the ticket's QR code from the sign-in screen and hands the scanner's result back. */
    private fun scan(ticket: String): SignInActivity {
        val screen = launch<SignInActivity>()
        screen.findViewById<View>(R.id.scanButton).performClick()
        // The camera permission is asked for once, then the scanner opens straight away.
        shadowOf(screen).lastRequestedPermission?.let {
            assertEquals(Manifest.permission.CAMERA, it.requestedPermissions[0])
            // The permission request shows up as a started activity; it is consumed here so the
            // next started activity checked is the scanner.
            started(screen) // the permission dialog
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            // The result code 0 is PERMISSION_GRANTED, so the screen goes on to open the scanner.
            screen.onRequestPermissionsResult(100, arrayOf(Manifest.permission.CAMERA), intArrayOf(0))
        }
        val scanRequest = shadowOf(screen).nextStartedActivityForResult
        assertEquals(ScannerActivity::class.java.name, started(screen).component!!.className)
        // Points the scanner at the QR image for this ticket before it launches, since it reads
        // its frame when it starts.
        System.setProperty("camera.frame", qrImage(qr(ticket)).path)
        val scanner = launch<ScannerActivity>(scanRequest.intent)
        waitFor { scanner.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
        shadowOf(screen).receiveResult(scanRequest.intent, Activity.RESULT_OK, shadowOf(scanner).resultIntent)
        return screen
    }

    @Test
    fun `scanning a registered ticket signs in and stores the user, an unregistered one goes to sign-up`() {
        val screen = scan(ANNA)
        waitFor { screen.isFinishing }
        assertEquals(MainActivity::class.java.name, started(screen).component!!.className)
        assertEquals("Anna Keller", realm.where(User::class.java).findFirst()!!.name)

        // An unregistered ticket must open sign-up with the raw QR text passed along, and the
        // sign-in screen stays open behind it.
        val other = scan(DORA)
        waitFor { shadowOf(other).peekNextStartedActivity() != null }
        val signUp = started(other)
        assertEquals(SignUpActivity::class.java.name, signUp.component!!.className)
        assertEquals(qr(DORA), signUp.getStringExtra("QR_TEXT"))
        assertFalse(other.isFinishing)
    }

    @Test
    fun `without a camera the scanner closes with no result`() {
        // With no frame configured the scanner has nothing to read and must finish with
        // RESULT_CANCELED.
        System.clearProperty("camera.frame")
        val scanner = launch<ScannerActivity>()
        waitFor { scanner.isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).resultCode)
    }

    /**
     * Appends one character at a time, so the field's formatting reacts to each keystroke as it
     * would to typing; a single setText would arrive as one change.
     */
    private fun type(field: EditText, text: String) = text.forEach { field.append(it.toString()) }

    @Test
    fun `the ticket number is typed in capitals with dashes after the 4th and 9th character, and signs in at 15`() {
        val screen = launch<ManualSignInActivity>()
        val field = screen.findViewById<EditText>(R.id.ticketEditText)
        // Four lower-case letters become "AAAA-": upper-cased, with a dash added after the fourth
        // character.
        type(field, "aaaa")
        assertEquals("AAAA-", field.text.toString())
        // Deleting the dash just added leaves it deleted rather than putting it straight back.
        field.text.delete(4, 5)
        assertEquals("AAAA", field.text.toString())

        // The dash is typed by hand here, and the next dash appears after the ninth character,
        // giving 13 characters; submitting that short number does nothing, so no progress bar
        // shows.
        type(field, "-1111bbb")
        screen.findViewById<View>(R.id.submitButton).performClick()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.progressBar).visibility)

        // Two more characters bring the number to 15, which must equal the ANNA ticket and signs
        // in.
        type(field, "b1")
        assertEquals(ANNA, field.text.toString())
        screen.findViewById<View>(R.id.submitButton).performClick()
        waitFor { screen.isFinishing }
        assertEquals(MainActivity::class.java.name, started(screen).component!!.className)
        assertEquals(ANNA, realm.where(QrAuthenticationResponse::class.java).findFirst()!!.ticket!!.ticketId)
    }

    @Test
    fun `an unknown ticket number gives the submit button back`() {
        val screen = launch<ManualSignInActivity>()
        // Thirteen typed characters plus the two inserted dashes make a full 15, so the number is
        // submitted; the unknown ticket must then give the button back, hide the progress bar and
        // start nothing.
        type(screen.findViewById(R.id.ticketEditText), "ZZZZ9999ZZZZ9")
        screen.findViewById<View>(R.id.submitButton).performClick()
        waitFor { screen.findViewById<View>(R.id.submitButton).visibility == View.VISIBLE }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.progressBar).visibility)
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    private fun signUpScreen(): SignUpActivity {
        // Asks the back end to sign in with an unregistered ticket and passes both the QR text and
        // the JSON reply to sign-up, as the sign-in screen does.
        val response = answer<QrAuthenticationResponse> { ApiSingleton.signIn(qr(DORA), "1.0", null, it) }
        return launch(Intent(app, SignUpActivity::class.java)
            .putExtra("QR_TEXT", qr(DORA)).putExtra("QR_RESPONSE", response.toJson()))
    }

    @Test
    fun `sign-up is prefilled from the ticket, asks for empty required fields and signs the attendee in`() {
        val screen = signUpScreen()
        // The email and function fields come prefilled from the sign-in reply.
        assertEquals("dora@example.com", text(screen, R.id.emailEditText))
        assertEquals("Analyst", text(screen, R.id.functionEditText))
        screen.findViewById<EditText>(R.id.companyEditText).setText("")
        screen.findViewById<View>(R.id.submitButton).performClick()
        assertEquals("Please fill all the required fields before submitting.", latestDialogMessage())

        screen.findViewById<EditText>(R.id.companyEditText).setText("Umbrella Corp")
        screen.findViewById<View>(R.id.submitButton).performClick()
        waitFor { screen.isFinishing }
        assertEquals(MainActivity::class.java.name, started(screen).component!!.className)
        assertEquals("Umbrella Corp", realm.where(User::class.java).findFirst()!!.company)
    }

    @Test
    fun `sign-up with an email already registered shows the failure alert`() {
        val screen = signUpScreen()
        // The address differs from a registered one only in letter case, so the registration check
        // must ignore case to show the alert and keep the screen open.
        screen.findViewById<EditText>(R.id.emailEditText).setText("Anna@Example.com")
        screen.findViewById<View>(R.id.submitButton).performClick()
        waitFor { screen.findViewById<View>(R.id.submitButton).visibility == View.VISIBLE }
        assertTrue(latestDialogMessage().startsWith("Please make sure your email address is not already registered"))
        assertFalse(screen.isFinishing)
    }
}
