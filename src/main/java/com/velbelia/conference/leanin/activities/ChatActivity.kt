/*
 * Shows one conversation with the user whose id arrives in the launching intent, reading that
 * user, their room and the room's messages from Realm, sorted by creation time. Sending posts the
 * typed text to the server without adding it locally, and the list refreshes only when ChatService
 * calls onUpdate. The service can reach this activity only after onServiceConnected has passed it
 * to registerClient. Loading the screen and every update mark the room's unread messages as read.
 * Leaving by back or destruction unbinds and stops the service, and destruction also closes the
 * Realm instance held for the screen's lifetime.
 */
package com.velbelia.conference.leanin.activities

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.ParsedRequestListener
import com.velbelia.conference.leanin.R
import com.velbelia.conference.leanin.adapters.ChatRowRecyclerViewAdapter
import com.velbelia.conference.leanin.api.ApiSingleton
import com.velbelia.conference.leanin.models.Message
import com.velbelia.conference.leanin.models.Room
import com.velbelia.conference.leanin.models.UserResponse
import com.velbelia.conference.leanin.payloads.MessageRequest
import com.velbelia.conference.leanin.services.ChatService

import io.realm.Realm
import io.realm.Sort

import kotlinx.android.synthetic.main.activity_chat.*

class ChatActivity : AppCompatActivity(), ChatService.Callbacks {

    // Null when the intent has no extras and -1 when the key is absent; onCreate finishes the
    // activity in both cases, so later code force-unwraps it.
    var userId: Long? = null

    private val TAG = "ChatActivity"
    private var chatService: ChatService? = null
    // Set as soon as bindService is called, before onServiceConnected runs, so chatService can
    // still be null while this is true.
    private var mIsBound: Boolean = false
    private var adapter: ChatRowRecyclerViewAdapter? = null

    // Null when no stored room contains this user yet; onUpdate adopts one when the first matching
    // message arrives.
    private var room: Room? = null
    // Opened with the screen and closed when it is destroyed.
    private val realm = Realm.getDefaultInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        userId = intent.extras?.getLong("userId", -1)
        if (userId == null || userId == -1L) {
            finish()
            return
        }

        val user = realm.where(UserResponse::class.java)
                .equalTo("id", this.userId)
                .findFirst()

        if (user == null) {
            finish()
            return
        }

        titleTextView.text = "${user.name}."
        backButton.setOnClickListener {
            onBackPressed()
        }

        room = realm.where(Room::class.java)
                .equalTo("users.id", this.userId)
                .findFirst()

        room?.let {
            val results = realm.where(Message::class.java)
                    .equalTo("room.id", it.id)
                    .sort("createdAt", Sort.ASCENDING)
                    .findAll()
            adapter = ChatRowRecyclerViewAdapter(this, results)

            chatRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            chatRecyclerView.adapter = adapter
            // Ascending order puts the newest message last, so the screen opens on it.
            chatRecyclerView.scrollToPosition(adapter!!.mData.size - 1)
        }

        sendButton.setOnClickListener {
            if (editText.text.isNullOrEmpty()) {
                return@setOnClickListener
            }

            // get 'body'
            val body = editText.text.toString()

            // clear input
            editText.setText("")

            // send message to server
            val request = MessageRequest(body = body, userId = this.userId!!)
            // A successful response changes nothing here; the list is refreshed only through
            // onUpdate.
            ApiSingleton.postMessages(request, object : ParsedRequestListener<Message> {
                override fun onResponse(message: Message) {

                }

                override fun onError(error: ANError) {
                    error.printStackTrace()
                    // return typed message to user
                    editText.setText(body)
                }

            })
        }

        profile.setOnClickListener {
            val intent = Intent(this, PublicProfileActivity::class.java)
            intent.putExtra("userId", user.id)
            startActivity(intent)
        }

        // load service
        if (!isServiceRunning()) {
            startService(Intent(this, ChatService::class.java))
            doBindService()
        }

        setRoomAsRead()

        // Reported to the launching activity once setup succeeds, before any message is sent or
        // received.
        setResult(RESULT_OK)
    }

    // Marks every unread message of the current room as read in one write transaction, and does
    // nothing while no room is known.
    private fun setRoomAsRead() {
        if (room == null) {
            return
        }

        val results = realm.where(Message::class.java)
                .equalTo("room.id", room!!.id)
                .equalTo("internalRead", false)
                .findAll()

        realm.executeTransaction {
            results.forEach {
                it.internalRead = true
            }
        }
    }

    private val mConnection = object : ServiceConnection {
        override fun onServiceDisconnected(className: ComponentName) {
            chatService = null
            Log.d(TAG, "Disconnected.")
        }

        // Called when the connection with the service is established.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // Registering the activity as client is what lets the service deliver onUpdate and the
            // other callbacks here.
            chatService = (service as ChatService.LocalBinder).serviceInstance
            chatService!!.registerClient(this@ChatActivity)
        }
    }

    // Not a pure check, because when the service already runs it also binds to it and returns
    // true.
    private fun isServiceRunning(): Boolean {
        return if (ChatService.isRunning()) {
            doBindService()
            true
        } else {
            false
        }
    }

    private fun doBindService() {
        bindService(Intent(this, ChatService::class.java), mConnection, Context.BIND_AUTO_CREATE)
        mIsBound = true
        Log.d(TAG, "Binding.")
    }

    private fun doUnbindService() {
        if (mIsBound) {
            // Detach our existing connection.
            chatService?.unregisterClient(this)
            unbindService(mConnection)
            mIsBound = false
            Log.d(TAG, "Unbinding.")
        }
    }

    // Only acts while bound, a connection still being set up included; unbinding clears mIsBound,
    // which makes the second call from onBackPressed or onDestroy do nothing.
    private fun stopService() {
        // The try covers unbinding and stopping together, so a failure in either is logged instead
        // of crashing the back or destroy path.
        if (mIsBound) {
            try {
                doUnbindService()
                stopService(Intent(this, ChatService::class.java))
                chatService = null
            } catch (t: Throwable) {
                Log.e(TAG, "Failed to unbind from the service", t)
            }
        }

    }

    // With no room yet, a message whose room includes userId makes that room current and shows
    // only this message. With a known room, a message from that same room requeries the full
    // sorted list. Messages from other rooms change nothing, yet setRoomAsRead still runs.
    override fun onUpdate(message: Message) {
        when {
            room == null -> {
                // load new room if the message belongs to the chat with this user
                for (user in message.room!!.users) {
                    if (user.id == userId) {
                        room = message.room!!

                        chatRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
                        adapter = ChatRowRecyclerViewAdapter(this, listOf(message))
                        chatRecyclerView.adapter = adapter
                        chatRecyclerView.scrollToPosition(adapter!!.mData.size - 1)
                        break
                    }
                }
            }

            // Reached only when room is non-null, since the first branch takes the null case.
            room?.id == message.room?.id -> {
                // prevent adapter from being null
                adapter?.let {
                    val results = realm.where(Message::class.java)
                            .equalTo("room.id", room!!.id)
                            .sort("createdAt", Sort.ASCENDING)
                            .findAll()
                    // Replaces the data with a fresh query rather than appending the message, so
                    // order and contents always match Realm.
                    it.mData = results
                    adapter!!.notifyDataSetChanged()

                    // The scroll is posted 100 ms later so it runs after the change notification
                    // has been handled.
                    Handler().postDelayed({
                        chatRecyclerView.smoothScrollToPosition(adapter!!.mData.size - 1)
                    }, 100)

                }
            }
        }

        setRoomAsRead()
    }

    override fun onConnected() {
    }

    override fun onRegistered() {
    }

    override fun onDisconnected(failed: Boolean) {
    }

    override fun onBackPressed() {
        stopService()
        super.onBackPressed()

    }

    override fun onDestroy() {
        // Closing this Realm instance invalidates the results the adapter holds, so it happens
        // only here, at the end of the screen.
        stopService()
        realm.close()
        super.onDestroy()
    }
}
