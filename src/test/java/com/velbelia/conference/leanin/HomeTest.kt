/*
 * Exercises the main screen, the event and speaker screens and the schedule against the test back
 * end, driving the UI and checking both what is shown and what ends up in the local Realm. Tests
 * sign in, start the chat service where the main screen needs it, launch an activity and then idle
 * or wait on the main looper before asserting, because tab switches, network replies and Realm
 * writes land asynchronously. Several assertions depend on the seeded data, which has events with
 * ids 2 to 5, speakers 1 and 2, and a workshop with one seat left.
 */
package com.velbelia.conference.leanin

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.velbelia.conference.leanin.activities.EventActivity
import com.velbelia.conference.leanin.activities.MainActivity
import com.velbelia.conference.leanin.activities.ProfileActivity
import com.velbelia.conference.leanin.activities.SpeakerActivity
import com.velbelia.conference.leanin.fragments.HomeFragment
import com.velbelia.conference.leanin.fragments.NetworkingFragment
import com.velbelia.conference.leanin.fragments.ScheduleFragment
import com.velbelia.conference.leanin.fragments.StreamFragment
import com.velbelia.conference.leanin.models.Event
import com.velbelia.conference.leanin.models.User
import com.velbelia.conference.leanin.services.ChatService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HomeTest : AppTest() {

    /**
     * Selects a bottom-navigation tab and returns whatever fragment then sits in the container.
     * Without idling the looper the fragment transaction has not run yet, and the old fragment
     * would be returned.
     */
    private fun tab(main: MainActivity, id: Int): Any? {
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = id
        shadowOf(Looper.getMainLooper()).idle()
        return main.supportFragmentManager.findFragmentById(R.id.container)
    }

    @Test
    fun `the tabs switch screens, see all jumps to the schedule, and the chat service is started and bound`() {
        signIn()
        chatService()
        val main = launch<MainActivity>()
        // Starting the service and binding to it are checked separately: exactly one bound
        // connection, so the main screen binds once and does not bind again per tab.
        assertEquals(ChatService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.container) is HomeFragment)
        assertTrue(tab(main, R.id.navigation_stream) is StreamFragment)
        assertTrue(tab(main, R.id.navigation_networking) is NetworkingFragment)
        assertTrue(tab(main, R.id.navigation_home) is HomeFragment)
        // The see-all button on home must both swap in the schedule fragment and move the bottom
        // bar's selection, so the highlighted tab stays in step with the screen.
        main.findViewById<View>(R.id.seeAllButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.container) is ScheduleFragment)
        assertEquals(R.id.navigation_schedule, main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId)
    }

    /**
     * Blocks until the home list has its three upcoming-event rows, which only appear after the
     * back end's events are loaded.
     */
    private fun homeList(main: MainActivity): RecyclerView {
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { rows(list).size == 3 }
        return list
    }

    @Test
    fun `home replaces the stored events with the back end's, shows the next three and refreshes the user`() {
        signIn()
        // The company is changed on the server before launch, so the local user can only match it
        // if home refreshes the user from the back end.
        callAs(ANNA, "PUT", "me", """{"company":"Acme Group"}""")
        chatService()
        // Event 99 exists only locally and starts an hour from now, so it would be among the next
        // three if the stored events were merged rather than replaced.
        realm.executeTransaction {
            it.insertOrUpdate(Event().apply { id = 99; title = "Cancelled"; startDateTime = System.currentTimeMillis() + 3600_000 })
        }
        val main = launch<MainActivity>()
        waitFor { realm.where(User::class.java).findFirst()!!.company == "Acme Group" }
        assertEquals(listOf("Opening keynote", "Negotiation workshop", "Mentoring circle"),
            rows(homeList(main)).map { text(it, R.id.title) })
        // The local-only event must be gone: the back end's list overwrites the stored events
        // instead of adding to them.
        assertNull(realm.where(Event::class.java).equalTo("id", 99L).findFirst())

        main.findViewById<View>(R.id.ubsLogo).performClick()
        val browser = started(main)
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("http://www.ubs.com/diversity", browser.dataString)
        main.findViewById<View>(R.id.profileImageView).performClick()
        assertEquals(ProfileActivity::class.java.name, started(main).component!!.className)
    }

    @Test
    fun `home's refresh of the events closes the Realm it writes them with`() {
        signIn()
        chatService()
        val main = launch<MainActivity>()
        homeList(main)
        settle()
        // Counts open Realm instances once the first refresh has settled; detaching and
        // re-attaching the fragment runs the refresh again, and an equal count afterwards shows
        // the refresh closed the Realm it opened. commitNow is used so each transaction is applied
        // before the next line.
        val open = openRealms()
        val home = main.supportFragmentManager.findFragmentById(R.id.container)!!
        main.supportFragmentManager.beginTransaction().detach(home).commitNow()
        main.supportFragmentManager.beginTransaction().attach(home).commitNow()
        settle()
        assertEquals(open, openRealms())
    }

    @Test
    fun `a seat is taken and given back from the home list and the event screen, and a full event alerts`() {
        signIn()
        chatService()
        val main = launch<MainActivity>()
        val list = homeList(main)
        // The first upcoming event has no seat button at all, so only events that take bookings
        // offer check-in.
        assertEquals(View.GONE, rows(list)[0].findViewById<View>(R.id.checkedIn).visibility)
        val workshop = rows(list)[1]
        assertEquals("1 seats left", text(workshop, R.id.seats))
        // Tapping takes the workshop's last seat: the label drops from 1 to 0, and event 2 becomes
        // the user's only attended event. A second tap gives it back and clears the list.
        workshop.findViewById<View>(R.id.checkedIn).performClick()
        waitFor { text(workshop, R.id.seats) == "0 seats left" }
        assertEquals(listOf(2L), realm.where(User::class.java).findFirst()!!.attending.map { it.id })
        workshop.findViewById<View>(R.id.checkedIn).performClick()
        waitFor { text(workshop, R.id.seats) == "1 seats left" }
        assertTrue(realm.where(User::class.java).findFirst()!!.attending.isEmpty())

        val circle = launch<EventActivity>(intentFor<EventActivity>("eventId" to 3L))
        assertEquals("10 seats left", text(circle, R.id.seats))
        circle.findViewById<View>(R.id.checkedIn).performClick()
        waitFor { text(circle, R.id.seats) == "9 seats left" }
        // The event screen reports RESULT_OK after a seat change, so whoever opened it for a
        // result knows to refresh.
        assertEquals(Activity.RESULT_OK, shadowOf(circle).resultCode)

        // Event 5 is already at 0 seats; the tap must end in the full-event alert and leave the
        // count at 0 rather than going negative.
        val yoga = launch<EventActivity>(intentFor<EventActivity>("eventId" to 5L))
        assertEquals("0 seats left", text(yoga, R.id.seats))
        yoga.findViewById<View>(R.id.checkedIn).performClick()
        waitFor { latestDialog()?.isShowing == true }
        assertTrue(latestDialogMessage().startsWith("The event might be full"))
        assertEquals("0 seats left", text(yoga, R.id.seats))
    }

    @Test
    fun `the event screen shows the event, its place or none yet, shares it and opens a speaker`() {
        signIn()
        storeEvents()
        val panel = launch<EventActivity>(intentFor<EventActivity>("eventId" to 4L))
        assertEquals("Panel: leading teams", text(panel, R.id.eventTitle))
        assertEquals("1h", text(panel, R.id.duration))
        assertEquals("Main Hall", text(panel, R.id.locationTitle))
        // The panel takes no bookings, so its whole seats card is hidden, not just emptied.
        assertEquals(View.GONE, panel.findViewById<View>(R.id.seatsCard).visibility)
        val speakers = rows(panel.findViewById(R.id.recyclerView))
        assertEquals(listOf("Maria Lopez", "Sara Klein"), speakers.map { text(it, R.id.speakerName) })
        speakers[1].performClick()
        val speaker = started(panel)
        assertEquals(SpeakerActivity::class.java.name, speaker.component!!.className)
        assertEquals(2L, speaker.getLongExtra("speakerId", -1))
        panel.findViewById<View>(R.id.share).performClick()
        // Sharing starts a chooser, and the actual share intent travels inside it as EXTRA_INTENT,
        // so the text is read from the wrapped intent.
        val share = started(panel).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Panel: leading teams"))

        val circle = launch<EventActivity>(intentFor<EventActivity>("eventId" to 3L))
        // Event 3 has no place, no speakers and runs 45 minutes: it shows the placeholder
        // location, a minutes-only duration and no speaker heading.
        assertEquals("Location to be defined", text(circle, R.id.locationTitle))
        assertEquals("45m", text(circle, R.id.duration))
        assertEquals(View.GONE, circle.findViewById<View>(R.id.speakerTitleLabel).visibility)

        // An event stored with no start time must give an empty timestamp rather than a formatted
        // zero time.
        realm.executeTransaction { it.insertOrUpdate(Event().apply { id = 98; title = "Time to be announced" }) }
        val unset = launch<EventActivity>(intentFor<EventActivity>("eventId" to 98L))
        assertEquals("", text(unset, R.id.timestamp))
    }

    @Test
    fun `the speaker screen shows the speaker and closes for an unknown one`() {
        signIn()
        storeEvents()
        val maria = launch<SpeakerActivity>(intentFor<SpeakerActivity>("speakerId" to 1L))
        // The heading is the lower-cased name followed by a period, while the name field keeps the
        // original case.
        assertEquals("maria lopez.", text(maria, R.id.titleTextView))
        assertEquals("Maria Lopez", text(maria, R.id.userName))
        assertEquals("CEO, Example Corp", text(maria, R.id.userWork))
        // An unknown speaker id makes the screen finish immediately instead of showing empty
        // fields.
        assertTrue(launch<SpeakerActivity>(intentFor<SpeakerActivity>("speakerId" to 42L)).isFinishing)
    }

    @Test
    fun `the schedule puts events in hour rows, on the hour included and empty hours skipped, and opens one`() {
        signIn()
        storeEvents()
        chatService()
        val main = launch<MainActivity>()
        settle()
        // An event without a start time is stored just before the schedule opens; it must not get
        // an hour row of its own.
        realm.executeTransaction { it.insertOrUpdate(Event().apply { id = 98; title = "Time to be announced" }) }
        tab(main, R.id.navigation_schedule)
        val hours = rows(main.findViewById(R.id.recyclerView))
        // Only the trailing HH:mm of each row's date is compared. The sequence 09:00, 11:00,
        // 14:00, 09:00, 16:00 shows that rows are ordered by full date, so a later day's 09:00
        // comes after 14:00, and that hours without events are left out.
        assertEquals(listOf("09:00", "11:00", "14:00", "09:00", "16:00"), hours.map { text(it, R.id.date).takeLast(5) })
        // The 11:00 row holds two events; tapping the second opens the event screen for id 3.
        val eleven = rows(hours[1].findViewById(R.id.eventsRecyclerView))
        assertEquals(listOf("Negotiation workshop", "Mentoring circle"), eleven.map { text(it, R.id.title) })
        eleven[1].performClick()
        assertEquals(3L, started(main).getLongExtra("eventId", -1))
    }
}
