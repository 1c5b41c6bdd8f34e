package com.velbelia.conference.leanin.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.velbelia.conference.leanin.R
import com.velbelia.conference.leanin.api.ApiSingleton
import com.velbelia.conference.leanin.models.Comment
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView

/**
 * mData is read on every bind and click; after reassigning it, the caller must notify the adapter
 * so positions and item count stay consistent.
 */
class CommentRecyclerViewAdapter(private val mContext: Context, var mData: MutableList<Comment>)
    : RecyclerView.Adapter<CommentRecyclerViewAdapter.ViewHolder>() {

    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    private var mClickListener: ItemClickListener? = null

    // inflates the cell layout from xml when needed
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the view itself, while parent still
        // supplies the layout params.
        val view = mInflater.inflate(R.layout.recyclerview_comment, parent, false)
        return ViewHolder(view)
    }

    // binds the data to the views in each cell
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mData[position]
        val user = item.user
        val avatarUrl = ApiSingleton.fileUrl(user?.picture)

        // An empty URL skips Picasso and sets the placeholder directly; the recycled view must
        // still be reset, or it would keep the previous row's avatar.
        if (avatarUrl.isNotEmpty()) {
            Picasso.get().load(avatarUrl)
                .placeholder(R.drawable.ic_user_placeholder).error(R.drawable.ic_user_placeholder).into(holder.userImage)
        } else {
            holder.userImage.setImageDrawable(mContext.resources.getDrawable(R.drawable.ic_user_placeholder))
        }

        holder.commentBody.text = item.comment
        holder.userName.text = user?.name
        // With a null user or null field, string concatenation renders "null", so this can read
        // "null @ null".
        holder.userWork.text = user?.function + " @ " + user?.company
    }

    // total number of cells
    override fun getItemCount(): Int {
        return mData.size
    }

    // stores and recycles views as they are scrolled off screen
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
            View.OnClickListener {

        var userImage: CircleImageView = itemView.findViewById(R.id.comment_picture)
        var userName: AppCompatTextView = itemView.findViewById(R.id.comment_user_name)
        var userWork: AppCompatTextView = itemView.findViewById(R.id.comment_user_work)
        var commentBody: AppCompatTextView = itemView.findViewById(R.id.commentBody)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            // adapterPosition is NO_POSITION (-1) if the holder is clicked after its item was
            // removed but before layout; such clicks are dropped.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            mClickListener?.onItemClick(view, adapterPosition, mData[adapterPosition])
        }
    }

    // allows clicks events to be caught
    fun setClickListener(itemClickListener: ItemClickListener) {
        this.mClickListener = itemClickListener
    }

    // implement this to respond to click events
    interface ItemClickListener {
        fun onItemClick(view: View, position: Int, element: Comment)
    }

    fun getItem(position: Int): Comment {
        return mData[position]
    }
}
