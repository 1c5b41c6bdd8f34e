/*
 * Shows a two-column, searchable grid of other attendees, read from the local Realm store and
 * refreshed from the server. On create it builds the adapter from stored records, then fetches
 * users over the network, writes them into Realm and reruns the same query. Each search edit, each
 * network response and each return from a profile with RESULT_OK reruns one query: every
 * UserResponse whose id differs from the current user's and whose name contains the search text,
 * ignoring case, sorted by name. All of these share the realm field and the query text.
 */
package com.velbelia.conference.leanin.activities

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.ParsedRequestListener
import com.velbelia.conference.leanin.R
import com.velbelia.conference.leanin.adapters.AttendeesRecyclerViewAdapter
import com.velbelia.conference.leanin.api.ApiSingleton
import com.velbelia.conference.leanin.api.Page
import com.velbelia.conference.leanin.models.User
import com.velbelia.conference.leanin.models.UserResponse
import io.realm.Case
import io.realm.Realm
import kotlinx.android.synthetic.main.activity_contacts.*

class ContactsActivity : AppCompatActivity() {

    private val TAG = "ContactsActivity"
    // Opened with the screen and closed when it is destroyed.
    val realm = Realm.getDefaultInstance()
    // Requires a User record to be stored already, because the !! throws while the activity is
    // being constructed when findFirst finds none.
    var userMe = realm.where(User::class.java).findFirst()!!
    // The search text is kept here, so a list rebuilt after a network response or a profile return
    // still applies the current search.
    var query = ""

    var attendeeAdapter: AttendeesRecyclerViewAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contacts)

        backButton.setOnClickListener( object: View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        recyclerView.layoutManager = GridLayoutManager(this, 2)
        setupList()
        refreshList()

        searchBar.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {
                query = s.toString()
                // Replaces the adapter's results after each edit. For example, typing "an" keeps
                // names that contain "an", "An" or "AN".
                attendeeAdapter!!.mData = realm.where(UserResponse::class.java)
                    .notEqualTo("id", userMe.id)
                    .contains("name", query, Case.INSENSITIVE).sort("name").findAll()
                attendeeAdapter!!.notifyDataSetChanged()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })

        // Set once at creation. Nothing shown here changes it later, so the caller receives
        // RESULT_OK when this screen closes.
        setResult(RESULT_OK)
    }

    private fun refreshList() {
        ApiSingleton.getUsers(object: ParsedRequestListener<Page<UserResponse>> {
            override fun onResponse(response: Page<UserResponse>) {
                // The fetched page is written in one transaction. insertOrUpdate updates stored
                // records that share a primary key instead of duplicating them.
                realm.beginTransaction()
                realm.insertOrUpdate(response.content)
                realm.commitTransaction()

                // Exceptions from rebuilding the list are printed, not thrown out of the network
                // callback.
                try {
                    setupList()
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }

            override fun onError(anError: ANError) {
                anError.printStackTrace()
            }
        })
    }

    private fun setupList() {
        // Leaves the adapter untouched when the current layout has no recyclerView.
        if (findViewById<RecyclerView>(R.id.recyclerView) == null) return

        // The first call creates the adapter and its click handler. Later calls only swap in fresh
        // query results.
        if (attendeeAdapter == null) {
            attendeeAdapter = AttendeesRecyclerViewAdapter(this, realm.where(UserResponse::class.java)
                .notEqualTo("id", userMe.id)
                .contains("name", query, Case.INSENSITIVE).sort("name").findAll())

            attendeeAdapter!!.setClickListener(object: AttendeesRecyclerViewAdapter.ItemClickListener {
                override fun onItemClick(view: View, position: Int, element: UserResponse) {
                    val intent = Intent(this@ContactsActivity, PublicProfileActivity::class.java)
                    intent.putExtra("userId", element.id)
                    // Request code 1 is matched in onActivityResult, which rebuilds the list when
                    // the profile screen returns RESULT_OK.
                    startActivityForResult(intent, 1)
                }
            })
            recyclerView.adapter = attendeeAdapter
        } else {
            attendeeAdapter!!.mData = realm.where(UserResponse::class.java)
                .notEqualTo("id", userMe.id)
                .contains("name", query, Case.INSENSITIVE).sort("name").findAll()
            attendeeAdapter!!.notifyDataSetChanged()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == RESULT_OK) {
            setupList()
        }
    }

    override fun onDestroy() {
        realm.close()
        super.onDestroy()
    }
}
