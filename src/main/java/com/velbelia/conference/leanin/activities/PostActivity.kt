/*
 * Shows one post, read from the local Realm store by the "postId" extra, with its author, image,
 * age, linkified text and a comment list fetched from the server. One Realm instance is opened
 * when the activity is built and closed in onDestroy, and the stored User read from it decides
 * whether delete is shown and which way the like button toggles. Sending a comment, liking,
 * unliking and deleting each go through ApiSingleton with a listener. The like, unlike and delete
 * success paths write to Realm and set RESULT_OK so the launching screen knows data changed.
 */
package com.velbelia.conference.leanin.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.OkHttpResponseListener
import com.androidnetworking.interfaces.ParsedRequestListener
import com.velbelia.conference.leanin.R
import com.velbelia.conference.leanin.adapters.CommentRecyclerViewAdapter
import com.velbelia.conference.leanin.api.ApiSingleton
import com.velbelia.conference.leanin.api.Page
import com.velbelia.conference.leanin.models.Comment
import com.velbelia.conference.leanin.models.Post
import com.velbelia.conference.leanin.models.User
import com.velbelia.conference.leanin.models.UserResponse
import com.velbelia.conference.leanin.payloads.CommentRequest
import com.squareup.picasso.Picasso
import io.realm.Realm
import kotlinx.android.synthetic.main.activity_post.*
import okhttp3.Response
import org.joda.time.Duration
import java.util.regex.Pattern

class PostActivity : AppCompatActivity() {
    var item: Post? = null
    var adapter: CommentRecyclerViewAdapter? = null
    // Opened with the screen and closed when it is destroyed.
    private val realm = Realm.getDefaultInstance()
    /**
     * The first stored User is treated as the signed-in user. One must exist, or the !! throws
     * while the activity is constructed.
     */
    var userMe: User = realm.where(User::class.java).findFirst()!!

    @SuppressLint("RestrictedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_post)

        backButton.setOnClickListener { onBackPressed() }

        // The id is null when the intent has no extras. Only the -1 default closes the screen
        // here, so a null id falls through to the query below.
        val id = intent?.extras?.getLong("postId", -1)
        if (id != null && id == -1L) {
            finish()
            return
        }

        // If no local Post has this id, the screen finishes and onCreate returns before any view
        // is bound, so later item!! uses rely on this check.
        item =
            realm.where(Post::class.java).equalTo("id", id).findFirst() ?: run {
                finish()
                return
            }

        val imageUrl = ApiSingleton.fileUrl(item?.user?.picture)
        // An empty URL from fileUrl is taken to mean there is no picture, so the bundled
        // placeholder is shown instead.
        if (imageUrl.isNotEmpty()) {
            Picasso.get().load(imageUrl).into(userImage)
        } else {
            userImage.setImageDrawable(resources.getDrawable(R.drawable.event_placeholder))
        }

        val postImageUrl = ApiSingleton.fileUrl(item?.image)
        if (postImageUrl.isNotEmpty()) {
            // The placeholder is set first so the view shows something while Picasso loads the
            // real image.
            image.setImageDrawable(resources.getDrawable(R.drawable.event_placeholder))
            image.visibility = View.VISIBLE
            Picasso.get().load(postImageUrl).into(image)
        } else {
            image.visibility = View.GONE
        }
        titleTextView.text = item?.title
        userName.text = item?.user?.name
        userWork.text = "${item?.user?.function} @ ${item?.user?.company}"
        likes.text = "${item?.likes} likes"

        body.text = item?.title
        body.movementMethod = LinkMovementMethod.getInstance()

        // Shows the age in the largest whole unit. For example, 26 hours gives "1d", 90 minutes
        // gives "1h" and 45 seconds gives "45s". Under one second, or with createdAt in the
        // future, no branch runs and the text is left unchanged.
        val createdAt = item!!.createdAt
        val now = System.currentTimeMillis()
        val duration = Duration(createdAt, now)
        if (duration.standardDays > 0) {
            timestamp.text = "${duration.standardDays}d"
        } else if (duration.standardHours > 0) {
            timestamp.text = "${duration.standardHours}h"
        } else if (duration.standardMinutes > 0) {
            timestamp.text = "${duration.standardMinutes}m"
        } else if (duration.standardSeconds > 0) {
            timestamp.text = "${duration.standardSeconds}s"
        }

        // Matches one or more '#' followed by letters, digits, '-' or '_', as in "#kotlin".
        // Linkify prefixes the matched text with the content URI to build each link.
        val tagscan = Pattern.compile("[#]+[A-Za-z0-9-_]+\\b")
        // Linkify.ALL must run first: the mask form of addLinks drops existing URL spans, so
        // running it second would wipe out the hashtag links.
        Linkify.addLinks(body, Linkify.ALL)
        Linkify.addLinks(body, tagscan, "content://com.velbelia.conference.leanin/", null, null)

        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // The list sits inside nestedScrollView, which scrolls it together with the post as one
        // page.
        recyclerView.isNestedScrollingEnabled = false
        // The adapter starts empty and is filled only when getPostComments answers.
        adapter = CommentRecyclerViewAdapter(this, mutableListOf())
        adapter!!.setClickListener(object : CommentRecyclerViewAdapter.ItemClickListener {
            override fun onItemClick(view: View, position: Int, element: Comment) {
                // Assumes every comment carries a user; a comment with a null user throws here.
                openProfileActivity(element.user!!)
            }
        })
        recyclerView.adapter = adapter


        ApiSingleton.getPostComments(item!!, object : ParsedRequestListener<Page<Comment>> {
            override fun onResponse(response: Page<Comment>) {
                // Appends the returned page's content. On failure the error is only logged and the
                // list stays empty.
                adapter!!.mData.addAll(response.content)
                adapter!!.notifyDataSetChanged()
            }

            override fun onError(anError: ANError) {
                anError.printStackTrace()
            }

        })

        sendButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Empty input is ignored, so no request is made.
                if (editText.text.isNullOrEmpty()) {
                    return
                }

                val text = editText.text.toString()
                // The field is cleared before the request; onError puts the text back so it is not
                // lost.
                editText.setText("")

                ApiSingleton.postComment(
                    CommentRequest(text, item!!.id),
                    object : ParsedRequestListener<Comment> {
                        override fun onResponse(comment: Comment) {
                            // The new comment goes at the end of the list, which is why the view
                            // then scrolls to the bottom.
                            adapter!!.mData.add(comment)
                            adapter!!.notifyDataSetChanged()

                            // Scroll to the bottom once the new comment has been laid out
                            nestedScrollView.post {
                                nestedScrollView.fullScroll(View.FOCUS_DOWN)
                            }
                        }

                        override fun onError(error: ANError) {
                            error.printStackTrace()
                            editText.setText(text)
                        }
                    }
                )
            }
        })
        // Delete shows only when the post's author id equals the stored user's id. A post without
        // a user hides it.
        if (item!!.user != null && item!!.user!!.id == userMe.id) {
            delete.visibility = View.VISIBLE
        } else {
            delete.visibility = View.GONE
        }

        // The tint mirrors whether likedPosts holds this post: primary colour means liked, black
        // means not liked.
        if (userMe.likedPosts.contains(item)) {
            likeButton.supportImageTintList =
                ColorStateList.valueOf(resources.getColor(R.color.colorPrimary))
        } else {
            likeButton.supportImageTintList = ColorStateList.valueOf(Color.BLACK)
        }

        likeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The liked state is read at tap time. like and revokeLike change likedPosts only
                // after the server succeeds.
                if (userMe.likedPosts.contains(item)) {
                    revokeLike()
                } else {
                    like()
                }
            }

        })
        delete.setOnClickListener {
            showDeleteDialog()
        }
        userImage.setOnClickListener { openProfileActivity(item!!.user!!) }
        userName.setOnClickListener { openProfileActivity(item!!.user!!) }
        userWork.setOnClickListener { openProfileActivity(item!!.user!!) }
    }

    @SuppressLint("RestrictedApi")
    private fun like() {
        // The tint changes before the request is sent, so the tap shows at once.
        likeButton.supportImageTintList =
            ColorStateList.valueOf(resources.getColor(R.color.colorPrimary))
        ApiSingleton.likePost(item!!, object : ParsedRequestListener<Post> {
            override fun onResponse(response: Post) {
                realm.executeTransaction(object : Realm.Transaction {
                    override fun execute(realm: Realm) {
                        // Stores or merges the server's Post by primary key, then adds it to
                        // likedPosts so the next tap revokes the like.
                        realm.copyToRealmOrUpdate(response)
                        userMe.likedPosts.add(response)
                        realm.copyToRealmOrUpdate(userMe)
                        likes.text = "${response.likes} likes"
                        // RESULT_OK tells the launching screen that the like count changed.
                        setResult(Activity.RESULT_OK)
                    }

                })
            }

            override fun onError(anError: ANError) {
                anError.printStackTrace()
            }

        })
    }

    @SuppressLint("RestrictedApi")
    private fun revokeLike() {
        likeButton.supportImageTintList = ColorStateList.valueOf(Color.BLACK)
        ApiSingleton.revokeLikePost(item!!, object : ParsedRequestListener<Post> {
            override fun onResponse(response: Post) {
                realm.executeTransaction(object : Realm.Transaction {
                    override fun execute(realm: Realm) {
                        // Removes the managed item rather than the response object, then saves the
                        // user and the server's updated Post.
                        userMe.likedPosts.remove(item!!)
                        realm.copyToRealmOrUpdate(userMe)
                        realm.copyToRealmOrUpdate(response)
                        likes.text = "${response.likes} likes"
                        setResult(Activity.RESULT_OK)
                    }

                })
            }

            override fun onError(anError: ANError) {
                anError.printStackTrace()
            }

        })
    }

    /**
     * Cancel only dismisses the dialog. OK starts deletePost, which closes the screen only after
     * the server succeeds.
     */
    private fun showDeleteDialog() {
        AlertDialog.Builder(this).setTitle("Attention!").setMessage("Do you want to delete your post permanently?")
            .setNegativeButton(
                android.R.string.cancel,
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        dialog!!.dismiss()
                    }

                }
            )
            .setPositiveButton(
                android.R.string.ok, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        deletePost()
                        dialog!!.dismiss()
                    }

                }

            ).create().show()
    }

    private fun openProfileActivity(user: UserResponse) {
        val profileActivityIntent = Intent(this, PublicProfileActivity::class.java)
        // Passes the author's id under the "userId" extra.
        profileActivityIntent.putExtra("userId", user.id)
        startActivity(profileActivityIntent)
    }

    private fun deletePost() {
        ApiSingleton.deletePost(item!!, object : OkHttpResponseListener {
            override fun onResponse(response: Response?) {
                // item came from a Realm query, so it is managed and can be deleted inside this
                // transaction. On error, the post and the screen both stay as they are.
                realm.beginTransaction()
                item!!.deleteFromRealm()
                realm.commitTransaction()
                setResult(Activity.RESULT_OK)
                finish()
            }

            override fun onError(anError: ANError?) {
                anError?.printStackTrace()
            }

        })
    }

    override fun onDestroy() {
        // Closes the Realm opened at construction. After this, item and userMe, which are read
        // from it, should not be touched.
        realm.close()
        super.onDestroy()
    }
}
