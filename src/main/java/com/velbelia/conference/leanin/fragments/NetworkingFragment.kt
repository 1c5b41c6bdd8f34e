/*
 * Lists the people the current user can message: their stored contacts plus, from each stored chat
 * room, the first other participant not already listed, sorted by name. The fragment reads Realm
 * and the stored user when it is created. It builds the list once the view exists and again
 * whenever a screen started with request code 1 returns OK. Tapping an entry opens ChatActivity
 * with that person's id.
 */
package com.velbelia.conference.leanin.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.velbelia.conference.leanin.R
import com.velbelia.conference.leanin.activities.ChatActivity
import com.velbelia.conference.leanin.activities.ContactsActivity
import com.velbelia.conference.leanin.adapters.MessagesRecyclerViewAdapter
import com.velbelia.conference.leanin.models.Room
import com.velbelia.conference.leanin.models.User
import com.velbelia.conference.leanin.models.UserResponse
import io.realm.Realm
import kotlinx.android.synthetic.main.fragment_networking.*

class NetworkingFragment : Fragment() {

    // Opened when the fragment is created and closed when it is destroyed.
    lateinit var realm: Realm
    // Read when the fragment is created, so a stored User must exist by then; with none, the
    // !! throws.
    lateinit var user: User
    // Replaced by a new adapter on every setupMessagesList call.
    var messagesAdapter: MessagesRecyclerViewAdapter? = null

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        realm = Realm.getDefaultInstance()
        user = realm.where(User::class.java).findFirst()!!
    }

    override fun onDestroy() {
        realm.close()
        super.onDestroy()
    }

    override
    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                     savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_networking, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        messagesRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        val dividerItemDecoration = DividerItemDecoration(messagesRecyclerView.context, DividerItemDecoration.VERTICAL)
        messagesRecyclerView.addItemDecoration(dividerItemDecoration)

        messagesRecyclerView.isNestedScrollingEnabled = false

        setupMessagesList()

        allContacts.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                startActivityForResult(
                        Intent(context, ContactsActivity::class.java),
                        1
                )
            }
        })
    }

    private fun setupMessagesList() {
        // Copies the contacts into a new list, so adding room participants leaves the stored
        // contacts unchanged.
        val results = user.contacts.toMutableList()
        val rooms = realm.where(Room::class.java).findAll()

        // From each room, add the first other participant not already listed
        for (room in rooms) {
            // The loop variable shadows the field, so the current user is reached as this.user.
            // For example, a room with [me, A, B] where A is already listed adds B, while a room
            // holding only me adds no one.
            for (user in room.users) {
                if (user.id != this.user.id && !results.contains(user)) {
                    results.add(user)
                    break
                }
            }
        }

        // The section title is hidden when there is no one to show.
        if (results.size == 0) {
            messagesTitle.visibility = View.GONE
        } else {
            messagesTitle.visibility = View.VISIBLE
        }

        messagesAdapter = MessagesRecyclerViewAdapter(
                this.context!!,
                results.sortedBy { it.name }
        )
        messagesAdapter!!.setClickListener(object: MessagesRecyclerViewAdapter.ItemClickListener {
            override fun onItemClick(view: View, position: Int, element: UserResponse) {
                val intent = Intent(context, ChatActivity::class.java)
                intent.putExtra("userId", element.id)
                // Uses the same request code as the contacts screen, so an OK result from either
                // screen rebuilds the list.
                startActivityForResult(intent, 1)
            }

        })

        messagesRecyclerView.adapter = this.messagesAdapter
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // Rebuilds the list from Realm, so contacts or rooms added on the other screen appear
            // here.
            setupMessagesList()
        }
    }
}
