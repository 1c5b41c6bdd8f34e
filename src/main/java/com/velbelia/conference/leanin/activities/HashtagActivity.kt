/*
 * Shows the posts whose title contains a hashtag taken from the launching URI, newest first, and
 * lets the user open or delete them. onCreate reads the tag from the intent's data URI and then
 * calls setupStreamList, which queries the activity's Realm and either builds the adapter or hands
 * it a fresh result. A delete passes through a confirm dialog, then the server call, then removal
 * from Realm and a new query. The one realm field serves every query and the delete, and it is
 * closed in onDestroy.
 */
package com.velbelia.conference.leanin.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.OkHttpResponseListener
import com.velbelia.conference.leanin.R
import com.velbelia.conference.leanin.adapters.StreamRecyclerViewAdapter
import com.velbelia.conference.leanin.api.ApiSingleton
import com.velbelia.conference.leanin.models.Post
import io.realm.Realm
import io.realm.Sort
import kotlinx.android.synthetic.main.activity_hashtag.*
import okhttp3.Response

class HashtagActivity : AppCompatActivity() {

    var streamAdapter: StreamRecyclerViewAdapter? = null
    // Opened with the screen and closed when it is destroyed.
    val realm: Realm = Realm.getDefaultInstance()

    var hashTag = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hashtag)

        backButton.setOnClickListener {
            onBackPressed()
        }

        hashTag = intent.data!!.toString().split("/")[3]
        titleTextView.text = hashTag

        // Post list
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView.isNestedScrollingEnabled = false

        setupStreamList()
    }



    /**
     * The first call creates the adapter and its click handlers. Later calls, such as the one
     * after a delete, run the same query and give the new results to the existing adapter.
     * contains is a substring match, so a tag also matches titles where it sits inside a longer
     * word.
     */
    private fun setupStreamList() {
        if (streamAdapter == null) {
            val mData = realm.where(Post::class.java).contains("title", hashTag).sort("createdAt", Sort.DESCENDING).findAll()

            streamAdapter = StreamRecyclerViewAdapter(this, mData)
            streamAdapter!!.setClickListener(object : StreamRecyclerViewAdapter.ItemClickListener {
                override fun onItemDeleteClick(element: Post) {
                    showDeleteDialog(element)
                }
                override fun onItemClick(view: View, position: Int, element: Post) {
                    val intent = Intent(this@HashtagActivity, PostActivity::class.java)
                    // The post is passed to PostActivity by id, not as an object.
                    intent.putExtra("postId", element.id)
                    startActivityForResult(intent, 1)
                }
            })

            recyclerView.adapter = streamAdapter
        } else {
            val mData = realm.where(Post::class.java).contains("title", hashTag).sort("createdAt", Sort.DESCENDING).findAll()
            streamAdapter!!.mData = mData
            streamAdapter!!.notifyDataSetChanged()

            recyclerView.adapter = streamAdapter
        }
    }

    private fun showDeleteDialog(post: Post) {
        val alertDialogBuilder = AlertDialog.Builder(this)
                .setTitle("Attention!")
                .setMessage("Do you want to delete your post permanently?")
                .setNegativeButton(android.R.string.cancel) {dialogInterface, _ -> dialogInterface.dismiss() }
                .setPositiveButton(android.R.string.ok) {dialogInterface, _ ->
                    deletePost(post)
                    dialogInterface.dismiss()
                }
        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }

    /**
     * The local row is removed only in onResponse, after the server call returns. The Realm write
     * runs inside a transaction, and setupStreamList then re-queries so the list drops the post.
     * onError only prints the error.
     */
    private fun deletePost(post: Post) {
        ApiSingleton.deletePost(post, object : OkHttpResponseListener {
            override fun onResponse(response: Response?) {
                realm.beginTransaction()
                post.deleteFromRealm()
                realm.commitTransaction()
                setupStreamList()
            }
            override fun onError(anError: ANError?) {
                anError?.printStackTrace()
            }
        })
    }

    override fun onDestroy() {
        realm.close()
        super.onDestroy()
    }

}
