/*
 * Covers networking: the contacts and chats list, the attendee directory, public profiles, the
 * chat screen, editing one's own profile and logging out. Each test signs in, seeds server state
 * through authenticated API calls made as a given ticket, and then checks both the UI and the user
 * or message rows in the local Realm. Messages reach the app through the chat service, so tests
 * that need them start it and wait for the message to be stored before opening a screen.
 */
package com.velbelia.conference.leanin

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.velbelia.conference.leanin.activities.ChatActivity
import com.velbelia.conference.leanin.activities.ContactsActivity
import com.velbelia.conference.leanin.activities.MainActivity
import com.velbelia.conference.leanin.activities.ProfileActivity
import com.velbelia.conference.leanin.activities.PublicProfileActivity
import com.velbelia.conference.leanin.activities.SignInActivity
import com.velbelia.conference.leanin.models.Message
import com.velbelia.conference.leanin.models.User
import com.velbelia.conference.leanin.payloads.QrAuthenticationResponse
import com.velbelia.conference.leanin.services.ChatService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NetworkingTest : AppTest() {

    /**
     * Returns the signed-in user as stored locally; the local store holds this single User, whose
     * contacts and company the tests check.
     */
    private fun me() = realm.where(User::class.java).findFirst()!!

    /**
     * Posts a chat message as the holder of the given ticket to the user with id to, going through
     * the back end the app itself talks to.
     */
    private fun message(ticket: String, to: Long, body: String) =
        callAs(ticket, "POST", "messages", """{"body":"$body","userId":$to}""")

    @Test
    fun `networking lists contacts and chat partners by name, marks unread chats and opens them`() {
        // Following user 3 on the server before signing in makes that attendee a contact without
        // any chat, while user 2 becomes a chat partner only; the list must merge both, sorted by
        // name.
        callAs(ANNA, "POST", "users/3/follow")
        signIn()
        runChatService()
        message(BEN, 1, "Hi Anna")
        waitFor { realm.where(Message::class.java).findFirst() != null }
        val main = launch<MainActivity>()
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_networking
        shadowOf(Looper.getMainLooper()).idle()
        val people = rows(main.findViewById(R.id.messagesRecyclerView))
        assertEquals(listOf("Ben Meier", "Clara Rossi"), people.map { text(it, R.id.userName) })
        assertEquals("Hi Anna", text(people[0], R.id.lastMessage))
        // Only the row with the received message shows the unread marker.
        assertEquals(listOf(View.VISIBLE, View.GONE), people.map { it.findViewById<View>(R.id.unread).visibility })

        people[0].performClick()
        val chat = started(main)
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(2L, chat.getLongExtra("userId", -1))
        main.findViewById<View>(R.id.allContacts).performClick()
        assertEquals(ContactsActivity::class.java.name, started(main).component!!.className)
    }

    @Test
    fun `the directory lists the other attendees, searches by name, follows and unfollows`() {
        signIn()
        val screen = launch<ContactsActivity>()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { rows(list).size == 2 }
        assertEquals(listOf("Ben Meier", "Clara Rossi"), rows(list).map { text(it, R.id.userName) })
        val follow = rows(list)[0].findViewById<TextView>(R.id.followButton)
        assertEquals("Follow", follow.text.toString())
        // The button label flips as soon as it is tapped, before the follow is reflected in the
        // local contacts, which the test then waits for separately.
        follow.performClick()
        assertEquals("Unfollow", follow.text.toString())
        waitFor { me().contacts.map { it.id } == listOf(2L) }
        follow.performClick()
        assertEquals("Follow", follow.text.toString())
        waitFor { me().contacts.isEmpty() }

        // Searching with upper-case letters still finds the match, so the name filter ignores
        // case.
        screen.findViewById<EditText>(R.id.searchBar).setText("CLA")
        assertEquals(listOf("Clara Rossi"), rows(list).map { text(it, R.id.userName) })
        rows(list)[0].performClick()
        assertEquals(3L, started(screen).getLongExtra("userId", -1))
    }

    /**
     * Taps the LinkedIn button and returns the URI of the activity it started, or null if nothing
     * was started.
     */
    private fun linkedIn(profile: Activity): Uri? {
        profile.findViewById<View>(R.id.linkedinButton).performClick()
        return shadowOf(profile).nextStartedActivity?.data
    }

    @Test
    fun `a public profile shows the attendee, follows, and opens LinkedIn with https added where missing`() {
        signIn(BEN)
        storeUsers()
        val anna = launch<PublicProfileActivity>(intentFor<PublicProfileActivity>("userId" to 1L))
        // On the public profile the name gets a trailing period and the work line joins function
        // and company with " @ ".
        assertEquals("Anna Keller.", text(anna, R.id.userName))
        assertEquals("Engineer @ Acme AG", text(anna, R.id.userWork))
        assertEquals("https://linkedin.com/in/annakeller", linkedIn(anna).toString())
        assertEquals("Follow", text(anna, R.id.followButton))
        anna.findViewById<View>(R.id.followButton).performClick()
        assertEquals("Unfollow", text(anna, R.id.followButton))
        waitFor { me().contacts.map { it.id } == listOf(1L) }

        val clara = launch<PublicProfileActivity>(intentFor<PublicProfileActivity>("userId" to 3L))
        assertEquals("https://www.linkedin.com/in/clararossi", linkedIn(clara).toString())
        val ben = launch<PublicProfileActivity>(intentFor<PublicProfileActivity>("userId" to 2L))
        // With no LinkedIn profile the button is disabled and its label explains why, instead of
        // opening an empty link.
        assertFalse(ben.findViewById<View>(R.id.linkedinButton).isEnabled)
        assertEquals("LinkedIn not available", text(ben, R.id.linkedinButton))
    }

    @Test
    fun `the chat shows the room, sends a message and shows live ones, all marked read`() {
        signIn()
        runChatService()
        message(BEN, 1, "Hi Anna")
        waitFor { realm.where(Message::class.java).findFirst() != null }
        val chat = launch<ChatActivity>(intentFor<ChatActivity>("userId" to 2L))
        val list = chat.findViewById<RecyclerView>(R.id.chatRecyclerView)
        assertEquals("Hi Anna", text(rows(list)[0], R.id.otherBody))

        // Sending adds the user's own message as a second row, using the own-message layout with
        // the other side's layout hidden.
        chat.findViewById<EditText>(R.id.editText).setText("Hello Ben")
        chat.findViewById<View>(R.id.sendButton).performClick()
        waitFor { rows(list).size == 2 }
        assertEquals("Hello Ben", text(rows(list)[1], R.id.meBody))
        assertEquals(View.GONE, rows(list)[1].findViewById<View>(R.id.otherLinearLayout).visibility)
        // A message sent to the user while the chat is open arrives as a third row without
        // reopening the screen.
        message(BEN, 1, "Still there?")
        waitFor { rows(list).size == 3 }
        assertEquals("Still there?", text(rows(list)[2], R.id.otherBody))
        // No stored message may remain unread after the chat screen has shown them.
        assertTrue(realm.where(Message::class.java).equalTo("internalRead", false).findAll().isEmpty())
    }

    @Test
    fun `my profile asks for the required fields, saves, then uploads the new photo`() {
        signIn()
        // Storage permissions are granted up front so tapping the picture goes straight to the
        // picker rather than to a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val screen = launch<ProfileActivity>()
        assertEquals("Anna Keller", text(screen, R.id.name))
        // Clearing a required field and saving must show the alert and keep the screen open.
        screen.findViewById<EditText>(R.id.company).setText("")
        screen.findViewById<View>(R.id.save).performClick()
        assertEquals("Please fill all the required fields before submitting.", latestDialogMessage())

        screen.findViewById<EditText>(R.id.company).setText("Acme Group")
        screen.findViewById<View>(R.id.userImage).performClick()
        val pick = shadowOf(screen).nextStartedActivityForResult
        val photo = Uri.parse("content://gallery/photo/2")
        // The picked photo's content URI is registered with PNG bytes so the screen can read the
        // image it gets back from the picker.
        shadowOf(app.contentResolver).registerInputStream(photo, png().inputStream())
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(photo))
        screen.findViewById<View>(R.id.save).performClick()
        waitFor { screen.isFinishing }
        assertEquals("Acme Group", me().company)
        // Saving stores the new company locally and gives the picture a reference, and the server
        // returns the same company, so the upload went through.
        assertNotNull(me().picture?.reference)
        assertEquals("Acme Group", callAs(ANNA, "GET", "me").get("company").asString)
    }

    @Test
    fun `logging out stops the chat service, wipes the local data and goes back to sign-in`() {
        signIn()
        runChatService()
        val main = launch<MainActivity>()
        main.findViewById<View>(R.id.profileImageView).performClick()
        // The profile screen is opened for a result; launching it with the same request intent and
        // passing its result code back by hand lets the main screen handle the logout.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(ProfileActivity::class.java.name, started(main).component!!.className)
        val profile = launch<ProfileActivity>(request.intent)
        profile.findViewById<View>(R.id.logout).performClick()
        assertTrue(profile.isFinishing)
        shadowOf(main).receiveResult(request.intent, shadowOf(profile).resultCode, null)

        // After logout the chat service is stopped, the stored sign-in response is deleted and the
        // main screen finishes after starting sign-in, so Back cannot return to it.
        assertEquals(ChatService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertNull(realm.where(QrAuthenticationResponse::class.java).findFirst())
        assertEquals(SignInActivity::class.java.name, started(main).component!!.className)
        assertTrue(main.isFinishing)
    }
}
