/*
 * Base for the app's Robolectric tests. Before each test the content providers are installed,
 * Realm is emptied, and a BackendServer is started on a free port, with ApiSingleton pointed at
 * it. Helpers turn ApiSingleton calls into blocking ones by running the main looper until the
 * listener fires. Other helpers call the back end directly as other attendees by ticket, run
 * ChatService with its binder handed to the shadow application, lay out list rows and read
 * dialogs.
 */
package com.velbelia.conference.leanin

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.ParsedRequestListener
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.squareup.picasso.PicassoProvider
import com.velbelia.conference.leanin.api.ApiSingleton
import com.velbelia.conference.leanin.api.Page
import com.velbelia.conference.leanin.models.Event
import com.velbelia.conference.leanin.models.Message
import com.velbelia.conference.leanin.models.Post
import com.velbelia.conference.leanin.models.UserResponse
import com.velbelia.conference.leanin.payloads.QrAuthenticationResponse
import com.velbelia.conference.leanin.services.ChatService
import io.realm.Realm
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/**
 * Ticket codes for signing in as four different attendees.
 */
const val ANNA = "AAAA-1111-BBBB1"
const val BEN = "CCCC-2222-DDDD2"
const val CLARA = "EEEE-3333-FFFF3"
const val DORA = "GGGG-4444-HHHH4"

fun qr(ticket: String) = "https://www.wixevents.com/check-in/$ticket,YOUR_EVENT_ID"

/** What Android does at process start: the manifest's content providers are installed. */
fun startProcess() {
    // Each authority is the application id followed by the provider's suffix. Picasso.get() and
    // Firebase both depend on their provider having run.
    Robolectric.setupContentProvider(PicassoProvider::class.java, "com.velbelia.conference.leanin.com.squareup.picasso")
    Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.velbelia.conference.leanin.firebaseinitprovider")
}

/**
 * Each test gets a fresh process (empty store) and its own back-end stand-in on a free port. The back end
 * answers on OkHttp's threads, so tests run the main looper until the answer has been handled.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: BackendServer
    val app: Application get() = RuntimeEnvironment.getApplication()
    val realm: Realm get() = Realm.getDefaultInstance()

    @Before
    fun startBackEnd() {
        startProcess()
        // Every table is emptied, so no sign-in answer or stored list from an earlier test
        // remains.
        realm.executeTransaction { it.deleteAll() }
        // Port 0 lets the server take a free port, which the next line reads back through
        // server.port.
        server = BackendServer(0).apply { start() }
        ApiSingleton.baseUrl = "http://localhost:${server.port}/"
        // With the store empty, this clears any token ApiSingleton cached during an earlier test.
        ApiSingleton.authenticate()
    }

    @After
    fun stopBackEnd() {
        // The service is destroyed only when this test built one and it is still running.
        if (ChatService.isRunning()) chat?.destroy()
        server.stop()
        // FirebaseApp keeps its instances in static state; they are cleared before the next
        // startProcess initialises it again.
        FirebaseApp.clearInstancesForTest()
    }

    fun waitFor(done: () -> Boolean) {
        // Ten seconds of wall time. Each pass runs the main looper, tests the condition, then
        // sleeps 20 ms so OkHttp's threads can progress.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Runs every task posted to the main looper, which is where ApiSingleton and
            // ChatService deliver results.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // Throws IllegalStateException once the ten seconds have passed.
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(20)
        }
    }

    /** Runs the main looper until no request is running and every answer has been handled. */
    fun settle() = waitFor { ApiSingleton.client.dispatcher().runningCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle }

    /** The calls of Realm.getDefaultInstance() on this thread not yet closed. */
    fun openRealms() = Realm.getLocalInstanceCount(Realm.getDefaultConfiguration()!!)

    /**
     * The listener is called on the main looper, which waitFor runs on this thread. An ANError
     * answer is rethrown to the test.
     */
    fun <T> answer(call: (ParsedRequestListener<T>) -> Unit): T {
        var result: T? = null
        var error: ANError? = null
        call(object : ParsedRequestListener<T> {
            override fun onResponse(response: T) { result = response }
            override fun onError(anError: ANError) { error = anError }
        })
        waitFor { result != null || error != null }
        error?.let { throw it }
        return result!!
    }

    /** Signs in by the ticket's QR text and stores the answer, as the sign-in screens do. */
    fun signIn(ticket: String = ANNA): QrAuthenticationResponse {
        val response = answer<QrAuthenticationResponse> { ApiSingleton.signIn(qr(ticket), "1.0", null, it) }
        // The answer is stored first, then authenticate reads it, so later ApiSingleton calls
        // carry this attendee's token.
        realm.executeTransaction { it.insertOrUpdate(response) }
        ApiSingleton.authenticate()
        return response
    }

    /** Stores what the home, stream and directory screens fetch. */
    fun storeEvents() = answer<Page<Event>> { ApiSingleton.getEvents(it) }.also { p -> realm.executeTransaction { it.insertOrUpdate(p.content) } }
    fun storePosts() = answer<Page<Post>> { ApiSingleton.getPosts(it) }.also { p -> realm.executeTransaction { it.insertOrUpdate(p.content) } }
    fun storeUsers() = answer<Page<UserResponse>> { ApiSingleton.getUsers(it) }.also { p -> realm.executeTransaction { it.insertOrUpdate(p.content) } }

    /**
     * One token per ticket. The first callAs for a ticket fetches it, and later calls in the same
     * test reuse it.
     */
    private val tokens = HashMap<String, String>()

    /** Another attendee's own call to the back end. */
    fun callAs(ticket: String, method: String, path: String, json: String? = null, file: ByteArray? = null): JsonObject {
        val token = tokens.getOrPut(ticket) {
            // Signs in with only the QR text and keeps the answer's accessToken.
            call(null, "POST", "auth/qr", """{"qrText":"${qr(ticket)}"}""").get("accessToken").asString
        }
        return call(token, method, path, json, file)
    }

    private fun call(token: String?, method: String, path: String, json: String?, file: ByteArray? = null): JsonObject {
        // A file takes precedence over JSON. A POST with neither gets an empty body, as OkHttp
        // needs one; other methods go without a body.
        val body = when {
            file != null -> MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "photo.png", RequestBody.create(MediaType.parse("image/png"), file)).build()
            json != null -> RequestBody.create(MediaType.parse("application/json"), json)
            method == "POST" -> RequestBody.create(null, ByteArray(0))
            else -> null
        }
        val request = Request.Builder().url(ApiSingleton.baseUrl + path).method(method, body)
        // The scheme is always Bearer here, whereas ApiSingleton uses the stored token type.
        token?.let { request.header("Authorization", "Bearer $it") }
        // execute blocks until the answer arrives, so no looper run is needed. A non-2xx status
        // fails the test through check.
        ApiSingleton.client.newCall(request.build()).execute().use {
            check(it.isSuccessful) { "$method $path: ${it.code()}" }
            val text = it.body()!!.string()
            // An empty answer gives an empty JsonObject; any other answer must be a JSON object,
            // or asJsonObject throws.
            return if (text.isEmpty()) JsonObject() else JsonParser().parse(text).asJsonObject
        }
    }

    private var chat: ServiceController<ChatService>? = null

    /** Android's service host: binding ChatService hands over this instance's binder, create() runs it. */
    fun chatService(): ServiceController<ChatService> = Robolectric.buildService(ChatService::class.java).also {
        // Makes a bindService for ChatService deliver the binder of this controller's instance.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ChatService::class.java), it.get().onBind(Intent()))
        // Kept so that stopBackEnd can destroy the service.
        chat = it
    }

    /** The chat service running for the signed-in attendee, its channel registered with the back end. */
    fun runChatService(): ChatService {
        var registered = false
        // create() runs onCreate, which opens the socket only when a sign-in answer is stored.
        // signIn must therefore come first, or waitFor below times out.
        val service = chatService().create().get()
        service.registerClient(object : ChatService.Callbacks {
            override fun onUpdate(message: Message) {}
            override fun onConnected() {}
            override fun onDisconnected(failed: Boolean) {}
            override fun onRegistered() { registered = true }
        })
        // Waits for the back end's "registered" reply, which arrives through the main looper.
        waitFor { registered }
        return service
    }

    /**
     * setup() takes the activity through create, start, postCreate, resume and visible.
     */
    inline fun <reified A : Activity> launch(intent: Intent? = null): A =
        Robolectric.buildActivity(A::class.java, intent).setup().get()

    inline fun <reified A : Activity> intentFor(vararg extras: Pair<String, Long>) =
        Intent(app, A::class.java).apply { extras.forEach { putExtra(it.first, it.second) } }

    /**
     * Each call takes one recorded start from the shadow, so repeated calls return successive
     * intents.
     */
    fun started(from: Activity): Intent = shadowOf(from).nextStartedActivity

    fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()
    fun text(activity: Activity, id: Int) = text(activity.window.decorView, id)

    /** The list's rows, laid out at a phone's size. */
    fun rows(list: RecyclerView): List<View> {
        // Measures 1080 px wide and up to 20000 px tall, then lays out, so the RecyclerView
        // attaches as many rows as fit in that height. Only those attached rows are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** A small picture, as a camera or gallery would give. */
    fun png(): ByteArray = ByteArrayOutputStream().also {
        // A 64x48 RGB image that is black but for one red pixel at (3, 3), encoded as PNG.
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB).apply { setRGB(3, 3, 0xFF0000) }, "png", it)
    }.toByteArray()

    /**
     * Reads the message view of the most recent dialog; with no dialog shown, the !! throws.
     */
    fun latestDialogMessage(): String = ShadowDialog.getLatestDialog()!!.findViewById<TextView>(android.R.id.message).text.toString()
    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()
}
