/*
 * Shows a home screen with the next three upcoming events from the local Realm store, a profile
 * button and a set of logos that open web pages. On view creation it first binds the list to
 * whatever events are already stored, then asks the API for events. When they arrive, it replaces
 * all stored events, fetches the current user, stores that user and rebinds the list. Tapping an
 * event opens its detail screen with request code 1. Tapping the profile image opens the profile
 * screen with request code 2, and an OK result from it wipes the whole Realm store and returns to
 * sign-in. The "see all" tap is passed on to whatever listener the host set through
 * setFragmentListener.
 */
package com.velbelia.conference.leanin.fragments

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.ParsedRequestListener
import com.velbelia.conference.leanin.R
import com.velbelia.conference.leanin.activities.EventActivity
import com.velbelia.conference.leanin.activities.MainActivity
import com.velbelia.conference.leanin.activities.ProfileActivity
import com.velbelia.conference.leanin.activities.SignInActivity
import com.velbelia.conference.leanin.adapters.EventsRecyclerViewAdapter
import com.velbelia.conference.leanin.api.ApiSingleton
import com.velbelia.conference.leanin.api.Page
import com.velbelia.conference.leanin.models.Event
import com.velbelia.conference.leanin.models.User
import io.realm.Realm
import io.realm.Sort
import kotlinx.android.synthetic.main.fragment_home.*

class HomeFragment : Fragment() {

    // Set by the host through setFragmentListener; while it is null, taps on the "see all" button
    // do nothing.
    var mListener : HomeFragmentListener? = null
    // One Realm instance is opened when the fragment is created and closed when it is destroyed; the
    // adapter's query results are bound to it.
    lateinit var realm: Realm
    // Created once by the first setupEventList call that finds a view; later calls only swap its
    // data.
    var eventAdapter: EventsRecyclerViewAdapter? = null

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Opened here, before onViewCreated runs, because setupEventList queries this instance.
        realm = Realm.getDefaultInstance()
    }

    override fun onDestroy() {
        realm.close()
        super.onDestroy()
    }

    override
    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                     savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        recyclerView.isNestedScrollingEnabled = false

        // Binds the events already stored, so the list shows something before the network reply
        // arrives.
        setupEventList()

        refreshEventList()

        recyclerView.isFocusable = false

        profileImageView.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                // Request code 2 is handled in onActivityResult, where an OK result signs the user
                // out.
                startActivityForResult(Intent(context, ProfileActivity::class.java), 2)
            }
        })

        seeAllButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                mListener?.onSeeAllEventsClicked()
            }
        })

        setupUrlsOnButtons()
    }

    // Each logo gets a listener that opens one fixed web address through openUrlInBrowser.
    private fun setupUrlsOnButtons() {
        ubsLogo.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                openUrlInBrowser("http://www.ubs.com/diversity")
            }
        })

        pwcLogo.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                openUrlInBrowser("https://www.pwc.ch/de.html")
            }
        })

        sonovaLogo.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                openUrlInBrowser("https://www.sonova.com/de")
            }
        })

        selfieBoxyLogo.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                openUrlInBrowser("http://www.selfieboxy.ch/")
            }
        })

        velbeliaLogo.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                openUrlInBrowser("https://www.appmaker.example/en")
            }
        })

        wecocoLogo.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                openUrlInBrowser("https://www.instagram.com/women_connect_collaborate/")
            }
        })

        winLogo.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                openUrlInBrowser("https://womeninnegotiation.org/")
            }
        })

        funkLady.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                openUrlInBrowser("http://www.musicartist.example/")
            }
        })

        ambassadorLogo.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                openUrlInBrowser("https://www.ambassadorhotel.ch/")
            }
        })

        anielaLogo.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                openUrlInBrowser("http://www.photographer.example/")
            }
        })

        irisLogo.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                openUrlInBrowser("https://www.designer.example/")
            }
        })
    }

    // On error only the stack trace is printed, and the stored events stay as they were.
    private fun refreshEventList() {
        ApiSingleton.authenticate()
        ApiSingleton.getEvents(object: ParsedRequestListener<Page<Event>> {
            override fun onResponse(response: Page<Event>) {
                // Uses its own Realm instance, which use closes after the transaction, instead of
                // the fragment's field.
                Realm.getDefaultInstance().use {
                    it.executeTransaction { realm ->
                        realm.delete(Event::class.java)
                        // The display order comes from the sorted query in setupEventList, not
                        // from this insert order.
                        realm.insertOrUpdate(response.content.sortedBy { it.startDateTime })
                        // Only starts the user request; the list is rebound when that request
                        // answers.
                        refreshUser()
                    }
                }
            }

            override fun onError(anError: ANError) {
                anError.printStackTrace()
            }
        })
    }

    // Stores the fetched user through the fragment's Realm and then rebinds the event list. Any
    // exception from the rebind is printed rather than thrown.
    public fun refreshUser() {
        ApiSingleton.getMe(object: ParsedRequestListener<User> {
            override fun onResponse(response: User) {
                realm.beginTransaction()
                realm.insertOrUpdate(response)
                realm.commitTransaction()

                try {
                    setupEventList()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onError(anError: ANError) {
                anError.printStackTrace()
            }
        })
    }

    // Keeps events whose startDateTime is later than now, in ascending order, and takes the first
    // three. For example, with now=1000 and starts at 500, 1500, 2000, 3000 and 4000, the list
    // shows 1500, 2000 and 3000. Returns at once when there is no view to bind to.
    private fun setupEventList() {
        if (recyclerView == null) return

        if (eventAdapter == null) {
            eventAdapter = EventsRecyclerViewAdapter(
                    this.context!!,
                    realm
                            .where(Event::class.java)
                            .sort("startDateTime", Sort.ASCENDING)
                            .greaterThan("startDateTime", System.currentTimeMillis())
                            .limit(3)
                            .findAll()
            )

            // set up the RecyclerView

            eventAdapter!!.setClickListener(object : EventsRecyclerViewAdapter.ItemClickListener {
                override fun onItemClick(view: View, position: Int, element: Event) {
                    val intent = Intent(context, EventActivity::class.java)
                    intent.putExtra("eventId", element.id)
                    // Request code 1 makes onActivityResult redraw the list when the event screen
                    // returns OK.
                    startActivityForResult(intent, 1)
                }
            })

            recyclerView.adapter = eventAdapter

        } else {
            // The current time is read again on each call, so events that have started since the
            // last call drop out of the list.
            eventAdapter!!.mData =
                    realm
                            .where(Event::class.java)
                            .sort("startDateTime", Sort.ASCENDING)
                            .greaterThan("startDateTime", System.currentTimeMillis())
                            .limit(3)
                            .findAll()
            eventAdapter!!.notifyDataSetChanged()
            recyclerView.adapter = eventAdapter
        }
    }

    public fun setFragmentListener(listener: HomeFragmentListener) {
        mListener = listener
    }

    interface HomeFragmentListener {
        fun onSeeAllEventsClicked()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // Redraws from the adapter's current results without refetching; eventAdapter must
            // already be set.
            eventAdapter!!.notifyDataSetChanged()
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            (activity!! as MainActivity).stopService()
            val realm = Realm.getDefaultInstance()
            realm.beginTransaction()
            // deleteAll removes every stored object of every type, including the user and the
            // events, before the sign-in screen opens and the host activity finishes.
            realm.deleteAll()
            realm.commitTransaction()
            realm.close()
            startActivity(Intent(context!!, SignInActivity::class.java))
            activity!!.finish()
        }
    }

    // Hands an ACTION_VIEW intent holding the parsed address to the system, which chooses the app
    // that opens it.
    fun openUrlInBrowser(url: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        startActivity(intent)
    }

}
