/*
 * Shows the stored posts as a scrolling list, newest first by createdAt, and keeps that list in
 * step with the server. Fetching a page of posts replaces every post held in Realm. Publishing a
 * post, with an optional image sent as a second request, and deleting a post both change the
 * server first and only then change the local store. Each success path ends in setupStreamList.
 * That method builds the adapter on its first call and later hands it a fresh sorted query. The
 * fragment's realm backs both the adapter's query and the publish callbacks.
 */
package com.velbelia.conference.leanin.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.OkHttpResponseListener
import com.androidnetworking.interfaces.ParsedRequestListener
import com.velbelia.conference.leanin.R
import com.velbelia.conference.leanin.activities.PostActivity
import com.velbelia.conference.leanin.adapters.StreamRecyclerViewAdapter
import com.velbelia.conference.leanin.api.ApiSingleton
import com.velbelia.conference.leanin.api.Page
import com.velbelia.conference.leanin.models.Post
import com.velbelia.conference.leanin.payloads.PostRequest
import io.realm.Realm
import io.realm.Sort
import kotlinx.android.synthetic.main.fragment_stream.view.*
import okhttp3.Response
import java.io.File

class StreamFragment : Fragment() {

    /**
     * Null until the first setupStreamList that finds a live list view; after that the same
     * adapter is reused.
     */
    var streamAdapter: StreamRecyclerViewAdapter? = null
    // Opened when the fragment is created and closed when it is destroyed.
    lateinit var realm: Realm

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        realm = Realm.getDefaultInstance()
    }

    override fun onDestroy() {
        realm.close()
        super.onDestroy()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_stream, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Layout and nested scrolling are set before setupStreamList attaches the adapter.
        requireView().recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        requireView().recyclerView.setNestedScrollingEnabled(false)

        // Cached posts from Realm appear at once, and refreshStreamList then asks the server for a
        // current page.
        setupStreamList()
        refreshStreamList()

        requireView().newPost.setOnClickListener {
            showNewPostDialog()
        }

        requireView().swipeRefresh.setOnRefreshListener {
            refreshStreamList()
        }
    }


    private fun refreshStreamList() {
        ApiSingleton.getPosts(object : ParsedRequestListener<Page<Post>> {
            override fun onResponse(response: Page<Post>) {
                // A separate instance, opened and closed within this callback and independent of
                // the fragment's realm.
                val realm = Realm.getDefaultInstance()

                // Replace all locally stored posts with the fetched page
                realm.executeTransaction {
                    it.delete(Post::class.java)
                    it.insertOrUpdate(response.content)
                    try {
                        // Runs inside the transaction, after the writes. The catch keeps an
                        // exception from reaching executeTransaction, which would otherwise cancel
                        // the delete and insert.
                        setupStreamList()
                    } catch (e: Exception) { e.printStackTrace() }
                }
                realm.close()
            }

            override fun onError(anError: ANError) {
                anError.printStackTrace()
                // Only the error path stops the spinner here; on success setupStreamList clears
                // it. The view is gone when the screen was left before the answer.
                view?.swipeRefresh?.isRefreshing = false
            }
        })
    }

    private fun setupStreamList() {
        // Bails out before touching the adapter when the view or its list is absent, as after
        // leaving the screen before a request's answer.
        if(view?.recyclerView == null) { return }

        if(streamAdapter == null) {
            // The query sorts by createdAt descending. For example, a post created later appears
            // above one created earlier.
            streamAdapter = StreamRecyclerViewAdapter(context!!,
                realm.where(Post::class.java).sort("createdAt", Sort.DESCENDING).findAll())

            streamAdapter!!.setClickListener(object : StreamRecyclerViewAdapter.ItemClickListener {

                override fun onItemClick(view: View, position: Int, element: Post) {
                    val anotherActivityIntent = Intent(this@StreamFragment.context, PostActivity::class.java)
                    anotherActivityIntent.putExtra("postId", element.id)
                    // Request code 1 ties this launch to onActivityResult, which reloads the list
                    // when the detail screen returns RESULT_OK.
                    startActivityForResult(anotherActivityIntent, 1)
                }

                override fun onItemDeleteClick(element: Post) { showDeleteDialog(element) }
            })

            requireView().recyclerView.adapter = streamAdapter
        }  else {
            // Swaps in a fresh sorted result from the fragment's realm and redraws every row.
            streamAdapter!!.mData = realm.where(Post::class.java).sort("createdAt", Sort.DESCENDING).findAll()
            streamAdapter!!.notifyDataSetChanged()
            requireView().recyclerView.adapter = streamAdapter
        }

        requireView().swipeRefresh.isRefreshing = false
    }

    private fun showNewPostDialog(): Unit {
        val newPostFragment = NewPostDialogFragment()
        newPostFragment.setOnNewPostDialogListener(object : NewPostDialogFragment.OnNewPostDialogListener {
            override fun onPublishPostClick(body: String, file: File?) {
                publishPost(body, file)
            }
        })

        // The dialog reports the body and an optional file through the listener. Publishing starts
        // only when the dialog calls onPublishPostClick.
        newPostFragment.show(fragmentManager, "newPostFragment")
    }

    private fun publishPost(body: String, file: File?): Unit {
        ApiSingleton.postPost(PostRequest(body), object : ParsedRequestListener<Post> {
            override fun onResponse(post: Post) {
                // With an image, nothing is stored until the upload returns its post. Without one,
                // the post is stored right away.
                if(file != null) {
                    publishPostImage(post, file)
                } else {
                    // The write is committed before the reload so the new post is part of the
                    // query.
                    realm.beginTransaction()
                    realm.insertOrUpdate(post)
                    realm.commitTransaction()
                    setupStreamList()
                }
            }

            override fun onError(anError: ANError) { anError.printStackTrace() }
        })
    }

    private fun publishPostImage(post: Post, file: File): Unit {
        ApiSingleton.uploadPostImage(post, file, object : ParsedRequestListener<Post> {
            override fun onResponse(post: Post) {
                realm.beginTransaction()
                // The post returned by the upload is written with insertOrUpdate and then shown.
                realm.insertOrUpdate(post)
                realm.commitTransaction()
                setupStreamList()
            }

            // A failed upload is only logged. The post created by postPost is not written to Realm
            // on this path.
            override fun onError(anError: ANError) { anError.printStackTrace() }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 is the post detail screen
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            setupStreamList()
        }
    }

    private fun showDeleteDialog(post: Post) {
        AlertDialog.Builder(context!!)
            .setTitle("Attention!")
            .setMessage("Do you want to delete your post permanently?")
            .setNegativeButton(android.R.string.cancel) { dialog, which ->
                dialog.dismiss()
            }
            .setPositiveButton(android.R.string.ok) { dialog, which ->
                deletePost(post)
                dialog.dismiss()
            }
            .create()
            .show()
    }

    private fun deletePost(post: Post) {
        ApiSingleton.deletePost(post, object : OkHttpResponseListener {
            override fun onResponse(response: Response?) {
                // use closes this Realm instance after the block, even if a step throws.
                Realm.getDefaultInstance().use {
                    it.beginTransaction()
                    // The local copy is removed only after the server call succeeds. On error, the
                    // post stays in the list.
                    post.deleteFromRealm()
                    it.commitTransaction()
                    setupStreamList()
                }
            }

            // Failures are only logged, and the user sees no message.
            override fun onError(anError: ANError?) { anError?.printStackTrace() }
        })
    }
}
