/*
 * Hosts the main screen, where a bottom navigation bar swaps four fragments into one container,
 * and keeps a bound link to ChatService. The fragments are created once with the activity and
 * reused. The position field remembers the selected tab, so picking it again does not replace the
 * fragment. onCreate starts and binds the service, or only binds if it is already running;
 * mConnection then registers this activity as a client. Leaving by back or finishing unbinds and
 * stops the service, while a configuration change only unbinds. The ChatService.Callbacks methods
 * are empty.
 */
package com.velbelia.conference.leanin.activities

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.velbelia.conference.leanin.R
import com.velbelia.conference.leanin.fragments.HomeFragment
import com.velbelia.conference.leanin.fragments.NetworkingFragment
import com.velbelia.conference.leanin.fragments.ScheduleFragment
import com.velbelia.conference.leanin.fragments.StreamFragment
import com.velbelia.conference.leanin.models.Message
import com.velbelia.conference.leanin.services.ChatService
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity(), ChatService.Callbacks {

    private val TAG = "MainActivity"
    // Starts on home to match the goToHomeFragment call in onCreate.
    private var position: Int = R.id.navigation_home

    private val homeFragment = HomeFragment()
    private val streamFragment = StreamFragment()
    private val scheduleFragment = ScheduleFragment()
    private val networkingFragment = NetworkingFragment()

    // Set as soon as bindService is called, before onServiceConnected runs; chatService stays null
    // until the connection arrives.
    private var mIsBound: Boolean = false
    private var chatService: ChatService? = null

    // Each branch switches fragments only when the id differs from position, then records the id
    // and returns true so the bar marks the item as selected. Any other id returns false.
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_home -> {
                if (position != item.itemId) {
                   goToHomeFragment()
                }
                position = item.itemId
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_stream -> {
                if (position != item.itemId) {
                    goToStreamFragment()
                }
                position = item.itemId
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_schedule -> {
                if (position != item.itemId) {
                    goToScheduleFragment()
                }
                position = item.itemId
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_networking -> {
                if (position != item.itemId) {
                    goToNetworkingFragment()
                }
                position = item.itemId
                return@OnNavigationItemSelectedListener true
            }

        }
        false
    }

    private fun goToHomeFragment() {
        // replace removes whatever fragment is in the container before adding the new one.
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.container, homeFragment)
                .commit()
    }

    private fun goToStreamFragment() {
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.container, streamFragment)
                .commit()
    }

    private fun goToScheduleFragment() {
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.container, scheduleFragment)
                .commit()
    }

    private fun goToNetworkingFragment() {
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.container, networkingFragment)
                .commit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        homeFragment.setFragmentListener(object : HomeFragment.HomeFragmentListener {
            override fun onSeeAllEventsClicked() {
                // The bar and position are moved to schedule together, so a later tap on schedule
                // is seen as a reselection and is skipped.
                navigation.selectedItemId = R.id.navigation_schedule
                position = R.id.navigation_schedule
                goToScheduleFragment()
            }
        })

        goToHomeFragment()

        // isServiceRunning binds as a side effect when the service already runs, so both branches
        // leave the activity bound.
        if (!isServiceRunning()) {
            startService(Intent(this, ChatService::class.java))
            doBindService()
        }
    }

    private fun isServiceRunning(): Boolean {
        // Returning true after binding tells onCreate not to start or bind a second time.
        if (ChatService.isRunning()) {
            doBindService()
            return true
        }

        return false
    }

    private fun doBindService() {
        // BIND_AUTO_CREATE lets the bind create the service if it is not yet running.
        bindService(Intent(this, ChatService::class.java), mConnection, Context.BIND_AUTO_CREATE)
        mIsBound = true
        Log.d(TAG, "Binding.")
    }

    private fun doUnbindService() {
        if (mIsBound) {
            // The client is unregistered before unbinding, so the service drops its reference to
            // this activity first.
            chatService?.unregisterClient(this)
            // Detach our existing connection.
            unbindService(mConnection)
            mIsBound = false
            Log.d(TAG, "Unbinding.")
        }
    }


    private val mConnection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // This is called when the connection with the service has been
            // established, giving us the object we can use to
            // interact with the service.
            val binder = service as ChatService.LocalBinder
            chatService = binder.serviceInstance
            // The activity is handed to the service as its ChatService.Callbacks.
            chatService!!.registerClient(this@MainActivity)

        }

        override fun onServiceDisconnected(className: ComponentName) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            chatService = null
            Log.d(TAG, "Disconnected.")

        }
    }

    // Does nothing while not bound. Unbinding clears mIsBound, which makes the second call, from
    // onBackPressed then onDestroy, a no-op.
    fun stopService() {
        if (mIsBound) {
            try {
                // Unbinding comes before stopService. Any Throwable from unregistering, unbinding
                // or stopping is caught and logged.
                doUnbindService()
                val stopIntent = Intent(this, ChatService::class.java)
                stopService(stopIntent)
                chatService = null

            } catch (t: Throwable) {
                Log.e(TAG, "Failed to unbind from the service", t)
            }

        }
    }


    // The service callbacks are received but not acted on here.
    override fun onUpdate(message: Message) {
    }

    override fun onConnected() {
    }

    override fun onDisconnected(failed: Boolean) {

    }

    override fun onRegistered() {

    }

    override fun onDestroy() {
        // A configuration change recreates the activity, which binds again: the chat goes on.
        if (isChangingConfigurations) doUnbindService() else stopService()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // The service is stopped before super, which finishes the activity.
        stopService()
        super.onBackPressed()
    }
}
