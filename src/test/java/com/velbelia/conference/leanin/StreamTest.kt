/*
 * Robolectric tests for the stream tab, the new-post dialog, the post screen and the hashtag feed,
 * run against a live back end. Each test first creates data over HTTP with callAs under different
 * tickets, then launches the UI. It uses waitFor with a condition on the views instead of
 * asserting at once. Checks cover the views (row bodies and order, counters, tints, visibility)
 * and also the Realm store or the back end's own answers. stream() is the shared setup for most
 * tests.
 */
package com.velbelia.conference.leanin

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.velbelia.conference.leanin.activities.HashtagActivity
import com.velbelia.conference.leanin.activities.MainActivity
import com.velbelia.conference.leanin.activities.PostActivity
import com.velbelia.conference.leanin.api.ApiSingleton
import com.velbelia.conference.leanin.models.Post
import com.velbelia.conference.leanin.models.User
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StreamTest : AppTest() {

    private fun post(ticket: String, title: String): Long {
        // The newest-first assertions below depend on this creation order.
        Thread.sleep(5) // a later post gets a later createdAt
        return callAs(ticket, "POST", "posts", """{"title":"$title"}""").get("id").asLong
    }

    /**
     * Idling the main looper lets the tab switch run before R.id.recyclerView is looked up.
     */
    private fun stream(): Pair<MainActivity, RecyclerView> {
        signIn()
        chatService()
        val main = launch<MainActivity>()
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_stream
        shadowOf(Looper.getMainLooper()).idle()
        return main to main.findViewById(R.id.recyclerView)
    }

    /**
     * Row bodies in display order, so comparing them with a list checks both content and order.
     */
    private fun bodies(list: RecyclerView) = rows(list).map { text(it, R.id.body) }

    /**
     * Casts the text to Spanned and returns every URLSpan over its whole length, that is, the
     * links the app made clickable.
     */
    private fun links(view: TextView) = (view.text as Spanned).getSpans(0, view.text.length, URLSpan::class.java)

    @Test
    fun `the stream replaces stored posts with the back end's, newest first, refreshes on pull and opens a post`() {
        post(BEN, "First post")
        post(CLARA, "Second post")
        // Post 99 exists only in Realm, not on the back end. The first expected list leaves out
        // "Gone", which shows that fetched posts replace stored ones rather than merge with them.
        realm.executeTransaction { it.insertOrUpdate(Post().apply { id = 99; title = "Gone"; createdAt = System.currentTimeMillis() }) }
        val (main, list) = stream()
        waitFor { bodies(list) == listOf("Second post", "First post") }

        val third = post(BEN, "Third post")
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // Reads the private mListener field by reflection so onRefresh can be called as a pull
        // gesture would.
        val pull = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (pull.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor { bodies(list) == listOf("Third post", "Second post", "First post") }
        rows(list)[0].performClick()
        // The -1 default makes a missing postId extra fail the check.
        assertEquals(third, started(main).getLongExtra("postId", -1))
    }

    @Test
    fun `leaving the stream before its refresh fails keeps the app running`() {
        signIn()
        chatService()
        val main = launch<MainActivity>()
        settle()
        // Stopping the server before the stream tab opens makes that tab's request fail.
        server.stop()
        val tabs = main.findViewById<BottomNavigationView>(R.id.navigation)
        tabs.selectedItemId = R.id.navigation_stream
        // Each tab switch is forced through at once, so the stream fragment is already gone when
        // settle lets the failed request return.
        main.supportFragmentManager.executePendingTransactions()
        tabs.selectedItemId = R.id.navigation_home
        main.supportFragmentManager.executePendingTransactions()
        settle()
        assertFalse(main.isFinishing)
    }

    @Test
    fun `a new post keeps to five lines and 144 characters, and is published with a picked photo`() {
        // Granted up front, since the tap on the image view below is expected to start the chooser
        // directly.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val (main, list) = stream()
        main.findViewById<View>(R.id.newPost).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = latestDialog()!!
        val field = dialog.findViewById<EditText>(R.id.editText)
        field.append("1\n2\n3\n4\n5")
        // The sixth line is rejected as a whole rather than cut, so the text stays at the five
        // lines appended before.
        field.append("\n6")
        assertEquals("1\n2\n3\n4\n5", field.text.toString())
        field.setText("x".repeat(150))
        // Remaining count 0 after 150 characters means the text is held at 144.
        assertEquals("0", dialog.findViewById<TextView>(R.id.charCounter).text.toString())
        field.setText("Hello #Zurich")
        // "Hello #Zurich" has 13 characters, so 144 − 13 = 131.
        assertEquals("131", dialog.findViewById<TextView>(R.id.charCounter).text.toString())

        dialog.findViewById<View>(R.id.imageView).performClick()
        val pick = shadowOf(main).nextStartedActivityForResult
        // A chooser wraps the real GET_CONTENT intent in EXTRA_INTENT, so the action is checked on
        // the inner intent.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        val photo = Uri.parse("content://gallery/photo/1")
        // Lets the app's content resolver open the picked URI as the PNG bytes.
        shadowOf(app.contentResolver).registerInputStream(photo, png().inputStream())
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(photo))
        dialog.findViewById<View>(R.id.postButton).performClick()
        // Also waiting for the stored post's image ensures the upload has finished before its URL
        // is fetched below.
        waitFor { bodies(list) == listOf("Hello #Zurich") && realm.where(Post::class.java).findFirst()?.image != null }

        val url = ApiSingleton.fileUrl(realm.where(Post::class.java).findFirst()!!.image)
        // Fetches through the app's own client and URL builder, showing the uploaded bytes are
        // served back non-empty.
        ApiSingleton.client.newCall(Request.Builder().url(url).build()).execute().use {
            assertTrue(it.isSuccessful && it.body()!!.bytes().isNotEmpty())
        }
    }

    @Test
    fun `a post is liked from the stream and unliked on its screen, with its count and tint`() {
        val id = post(BEN, "Like me")
        val (_, list) = stream()
        waitFor { rows(list).size == 1 }
        val row = rows(list)[0]
        val like = row.findViewById<AppCompatImageView>(R.id.likeButton)
        like.performClick()
        waitFor { text(row, R.id.likes) == "1 likes" }
        // colorPrimary tint marks a liked post; after unliking, the tint is black.
        assertEquals(app.getColor(R.color.colorPrimary), like.supportImageTintList!!.defaultColor)
        // Realm's user holds exactly this post's id as liked.
        assertEquals(listOf(id), realm.where(User::class.java).findFirst()!!.likedPosts.map { it.id })

        val screen = launch<PostActivity>(intentFor<PostActivity>("postId" to id))
        val again = screen.findViewById<AppCompatImageView>(R.id.likeButton)
        // The post screen shows the liked state before any click, taken from the stored user.
        assertEquals(app.getColor(R.color.colorPrimary), again.supportImageTintList!!.defaultColor)
        again.performClick()
        waitFor { text(screen, R.id.likes) == "0 likes" }
        assertEquals(Color.BLACK, again.supportImageTintList!!.defaultColor)
        assertTrue(realm.where(User::class.java).findFirst()!!.likedPosts.isEmpty())
    }

    /**
     * Presses the positive button of the latest dialog; the cast fails if that dialog is not an
     * androidx AlertDialog.
     */
    private fun confirm() = (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    @Test
    fun `delete shows only on one's own posts and removes the post once confirmed`() {
        post(BEN, "Ben's")
        val own = post(ANNA, "Anna's first")
        post(ANNA, "Anna's second")
        val (main, list) = stream()
        waitFor { rows(list).size == 3 }
        val shown = rows(list)
        // Newest first, the rows are ANNA's second, ANNA's first and BEN's post, so only ANNA's
        // two show delete.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE), shown.map { it.findViewById<View>(R.id.delete).visibility })
        shown[0].findViewById<View>(R.id.delete).performClick()
        confirm()
        settle()
        shown[1].performClick() // tapped while the list changes: dropped
        // A null here shows that no post screen was opened by that tap.
        assertNull(shadowOf(main).nextStartedActivity)
        waitFor { bodies(list) == listOf("Anna's first", "Ben's") }

        val screen = launch<PostActivity>(intentFor<PostActivity>("postId" to own))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.delete).visibility)
        screen.findViewById<View>(R.id.delete).performClick()
        confirm()
        // Deleting from the post screen finishes that screen.
        waitFor { screen.isFinishing }
        // The back end's own list confirms both deletions.
        assertEquals(listOf("Ben's"), callAs(BEN, "GET", "posts").getAsJsonArray("content").map { it.asJsonObject.get("title").asString })
    }

    @Test
    fun `the post screen shows its author, links and hashtags, loads the comments and sends one`() {
        val id = post(BEN, "See https://example.org #Zurich")
        callAs(CLARA, "POST", "comments", """{"comment":"Nice","postId":$id}""")
        signIn()
        storePosts()
        val screen = launch<PostActivity>(intentFor<PostActivity>("postId" to id))
        assertEquals("Ben Meier", text(screen, R.id.userName))
        assertEquals("Designer @ Globex", text(screen, R.id.userWork))
        val urls = links(screen.findViewById(R.id.body)).map { it.url }
        assertTrue(urls.toString(), urls.containsAll(listOf("https://example.org", "content://com.velbelia.conference.leanin/#Zurich")))

        val comments = screen.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { rows(comments).size == 1 }
        assertEquals("Clara Rossi", text(rows(comments)[0], R.id.comment_user_name))
        screen.findViewById<EditText>(R.id.editText).setText("Thanks")
        screen.findViewById<View>(R.id.sendButton).performClick()
        waitFor { rows(comments).size == 2 }
        assertEquals("Thanks", text(rows(comments)[1], R.id.commentBody))
        // Two comments on the only post: CLARA's and the one just sent.
        assertEquals(2, callAs(BEN, "GET", "posts").getAsJsonArray("content")[0].asJsonObject.get("comments").asInt)
    }

    @Test
    fun `time ago shows the largest whole unit`() {
        signIn()
        val now = System.currentTimeMillis()
        // Ages in ms: 90,000,000 is 25 h, so "1d"; 7,200,000 is "2h"; 300,000 is "5m"; 30,000 is
        // "30s". Each post is stored only in Realm with id 100 + i.
        listOf(90_000_000L to "1d", 7_200_000L to "2h", 300_000L to "5m", 30_000L to "30s").forEachIndexed { i, (age, shown) ->
            realm.executeTransaction { it.insertOrUpdate(Post().apply { id = 100L + i; title = "t"; createdAt = now - age }) }
            assertEquals(shown, text(launch<PostActivity>(intentFor<PostActivity>("postId" to 100L + i)), R.id.timestamp))
        }
    }

    @Test
    fun `a hashtag link opens the posts whose text holds the tag`() {
        post(BEN, "#Zurich rocks")
        post(CLARA, "No tag here")
        val (main, list) = stream()
        waitFor { rows(list).size == 2 }
        // Newest first, so row 1 is "#Zurich rocks".
        val body = rows(list)[1].findViewById<TextView>(R.id.body)
        links(body).first { it.url.startsWith("content://") }.onClick(body)
        val link = started(main)
        // The started intent must resolve through the package manager to HashtagActivity.
        assertEquals(HashtagActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        val feed = launch<HashtagActivity>(link)
        assertEquals("#Zurich", text(feed, R.id.titleTextView))
        // Only the post whose text holds the tag is listed.
        assertEquals(listOf("#Zurich rocks"), bodies(feed.findViewById(R.id.recyclerView)))
    }

    @Test
    fun `tapping a post's image opens the full-screen viewer`() {
        val id = post(BEN, "With a photo")
        // Uploads a PNG as the post's image before the stream loads.
        callAs(BEN, "POST", "posts/$id/image", file = png())
        val (_, list) = stream()
        waitFor { rows(list).size == 1 }
        val image = rows(list)[0].findViewById<View>(R.id.image)
        assertEquals(View.VISIBLE, image.visibility)
        image.performClick()
        val viewer = latestDialog()!!
        assertTrue(viewer.isShowing)
        // The viewer's content view is either an ImageView itself or a group whose first child is
        // one.
        assertTrue(viewer.window!!.decorView.findViewById<View>(android.R.id.content).let { it as? ImageView ?: (it as android.view.ViewGroup).getChildAt(0) is ImageView })
    }
}
