/*
 * Shows recently purchased products as image tiles with names and passes taps to the caller.
 * setData replaces the whole list and redraws it, and each bind resolves an image address and
 * loads it with Glide over a gray placeholder.
 */
package com.valrono.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valrono.app.R
import com.valrono.app.api.RecentProduct
import com.valrono.app.utils.Config
import com.bumptech.glide.Glide

class RecentlyPurchasedAdapter(
    private val items: MutableList<RecentProduct>,
    private val onClick: (RecentProduct) -> Unit
) : RecyclerView.Adapter<RecentlyPurchasedAdapter.VH>() {

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val img: ImageView = v.findViewById(R.id.imgRecent)
        val tvName: TextView = v.findViewById(R.id.tvRecentName)
    }

    fun setData(newItems: List<RecentProduct>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_recently_purchased, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.tvName.text = item.name

        // The small image is preferred and the big one is used only when the small one is null, so
        // a blank small image is not replaced by the big one.
        var rawImg = item.smallImage ?: item.bigImage
        // Blank values become null; relative paths go through Config.img, with a null result
        // turned into an empty string, and http addresses are kept.
        rawImg = if (!rawImg.isNullOrBlank()) {
            if (!rawImg.startsWith("http")) Config.img(rawImg) ?: "" else rawImg
        } else {
            null
        }

        // Glide is called even with a null address, so a recycled row's earlier image request is
        // replaced.
        Glide.with(holder.itemView.context)
            .load(rawImg)
            .placeholder(R.color.placeholder_gray)
            .into(holder.img)

        holder.itemView.setOnClickListener { onClick(item) }
    }

    override fun getItemCount(): Int = items.size
}
