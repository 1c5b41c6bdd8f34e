/*
 * Shows speakers as rows of a round portrait, full name and title, and passes a tapped row's
 * speaker to the listener set through setClickListener. Each bind reads only the speaker object.
 * Portraits are fetched by Picasso from the address ApiSingleton.fileUrl builds from the speaker's
 * picture.
 */
package com.velbelia.conference.leanin.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.velbelia.conference.leanin.R
import com.velbelia.conference.leanin.api.ApiSingleton
import com.velbelia.conference.leanin.models.Speaker
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView

class SpeakerRecyclerViewAdapter(private val mContext: Context, var mData: List<Speaker>) :
        RecyclerView.Adapter<SpeakerRecyclerViewAdapter.ViewHolder>() {

    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    /**
     * Null until setClickListener runs; until then taps do nothing.
     */
    private var mClickListener: ItemClickListener? = null

    // inflates the row layout from xml when needed
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.recyclerview_speaker, parent, false)
        return ViewHolder(view)
    }

    // binds the speaker to the views in each row
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mData[position]
        // fileUrl gives "" when the speaker has no picture or the picture has no reference.
        val url = ApiSingleton.fileUrl(item.picture)
        // An empty URL means no picture, so the placeholder is set directly.
        if (url.isNotEmpty()) {
            // Picasso shows the placeholder while loading and again if the download fails. Calling
            // into on a recycled view cancels that view's earlier request.
            Picasso.get()
                .load(url)
                .placeholder(R.drawable.ic_user_placeholder)
                .error(R.drawable.ic_user_placeholder)
                .into(holder.speakerImage)
        } else {
            holder.speakerImage.setImageDrawable(mContext.resources.getDrawable(R.drawable.ic_user_placeholder))
        }
        // First and last name are joined with one space.
        holder.speakerName.text = "${item.firstName} ${item.lastName}"
        holder.speakerTitle.text = item.title
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var speakerImage: CircleImageView = itemView.findViewById(R.id.speakerImage)
        var speakerName: AppCompatTextView = itemView.findViewById(R.id.speakerName)
        var speakerTitle: AppCompatTextView = itemView.findViewById(R.id.speakerTitle)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            // adapterPosition is -1 while the row is being removed; such clicks are dropped.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            // Position and speaker are read at click time, so they match the row as it stands
            // after any list change.
            mClickListener?.onItemClick(view, adapterPosition, mData[adapterPosition])
        }
    }

    // allows clicks events to be caught
    fun setClickListener(itemClickListener: ItemClickListener) {
        this.mClickListener = itemClickListener
    }

    // callback for clicks on a row
    interface ItemClickListener {
        fun onItemClick(view: View, position: Int, element: Speaker)
    }
}
