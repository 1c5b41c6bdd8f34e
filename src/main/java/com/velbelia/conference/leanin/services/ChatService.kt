package com.velbelia.conference.leanin.services

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.google.gson.JsonObject
import com.velbelia.conference.leanin.api.ApiSingleton
import com.velbelia.conference.leanin.models.Message
import com.velbelia.conference.leanin.payloads.QrAuthenticationResponse
import io.realm.Realm
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Keeps the back end's chat channel open while it runs. Each message pushed to it is stored in
 * Realm and handed to the registered clients; every client callback runs on the main thread.
 */
class ChatService : Service() {

    companion object {
        private var running = false

        // True from onCreate to onDestroy.
        fun isRunning(): Boolean = running
    }

    interface Callbacks {
        fun onUpdate(message: Message)
        fun onConnected()
        fun onDisconnected(failed: Boolean)
        fun onRegistered()
    }

    inner class LocalBinder : Binder() {
        val serviceInstance: ChatService
            get() = this@ChatService
    }

    private val mBinder = LocalBinder()
    private val mClients = mutableListOf<Callbacks>()
    private val mHandler = Handler(Looper.getMainLooper())
    private var webSocket: WebSocket? = null

    override fun onBind(intent: Intent): IBinder {
        return mBinder
    }

    override fun onCreate() {
        super.onCreate()
        running = true
        val token = Realm.getDefaultInstance().use { it.where(QrAuthenticationResponse::class.java).findFirst()?.accessToken }
        // Nobody is signed in, so there is nothing to listen for.
        if (token == null) {
            stopSelf()
            return
        }
        // ws://host/chat beside the REST routes (https gives wss)
        val url = ApiSingleton.baseUrl.replaceFirst("http", "ws") + "chat"
        webSocket = ApiSingleton.client.newWebSocket(Request.Builder().url(url).build(), ChatListener(token))
    }

    override fun onDestroy() {
        webSocket?.close(1000, null)
        webSocket = null
        running = false
        super.onDestroy()
    }

    fun registerClient(client: Callbacks) {
        if (!mClients.contains(client)) mClients.add(client)
    }

    fun unregisterClient(client: Callbacks) {
        mClients.remove(client)
    }

    // Runs the call for every client on the main thread; the list is copied so a client may
    // unregister from inside its callback.
    private fun notifyClients(call: (Callbacks) -> Unit) {
        mHandler.post { mClients.toList().forEach(call) }
    }

    // Listens on OkHttp's thread; everything touching Realm or clients is posted to the main thread.
    private inner class ChatListener(private val token: String) : WebSocketListener() {

        override fun onOpen(webSocket: WebSocket, response: Response) {
            val register = JsonObject()
            register.addProperty("type", "register")
            register.addProperty("accessToken", token)
            webSocket.send(ApiSingleton.gson.toJson(register))
            notifyClients { it.onConnected() }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val json = ApiSingleton.gson.fromJson(text, JsonObject::class.java) ?: return
            when (json.get("type")?.asString) {
                "registered" -> notifyClients { it.onRegistered() }
                "message" -> {
                    val message = ApiSingleton.gson.fromJson(json.get("message"), Message::class.java) ?: return
                    mHandler.post { store(message) }
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answer the back end's close so that onClosed follows.
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            notifyClients { it.onDisconnected(false) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            notifyClients { it.onDisconnected(true) }
        }
    }

    // Stores the message with its room and users, then hands the stored copy to every client.
    private fun store(message: Message) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { it.insertOrUpdate(message) }
            val stored = realm.where(Message::class.java).equalTo("id", message.id).findFirst() ?: return
            mClients.toList().forEach { it.onUpdate(stored) }
        }
    }
}
