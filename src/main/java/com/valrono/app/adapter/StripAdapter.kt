/*
 * Binds tiles with an image, a name and an optional section tag, and passes taps to openProduct
 * with the tile's slug. The list is swapped whole through set, which redraws every row.
 */
package com.valrono.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.valrono.app.R
import com.valrono.app.utils.Ui

class StripAdapter(private var items: List<TileItem>) : RecyclerView.Adapter<StripAdapter.VH>() {
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val img: ImageView = v.findViewById(R.id.stripImg)
        val name: TextView = v.findViewById(R.id.stripName)
        val tag: TextView = v.findViewById(R.id.stripTag)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_strip, parent, false))

    override fun onBindViewHolder(h: VH, position: Int) {
        val item = items[position]; val ctx = h.itemView.context
        h.name.text = item.name
        Ui.loadImg(h.img, item.image)
        h.tag.text = item.section
        // The tag is hidden when the section is null or blank; bought tiles get the soft pill with
        // accent text, the rest the chip with the sub colour.
        h.tag.visibility = if (item.section.isNullOrBlank()) View.GONE else View.VISIBLE
        h.tag.setBackgroundResource(if (item.bought) R.drawable.bz_bg_soft_pill else R.drawable.bz_bg_chip)
        h.tag.setTextColor(ContextCompat.getColor(ctx, if (item.bought) R.color.bz_accent else R.color.bz_sub))
        // The clicked view and this tile's slug go to openProduct, and each bind replaces the
        // listener for the recycled row.
        h.itemView.setOnClickListener { openProduct(it, item.slug) }
    }

    override fun getItemCount() = items.size
    /**
     * Keeps the passed list itself rather than a copy, then redraws all rows.
     */
    fun set(list: List<TileItem>) { items = list; notifyDataSetChanged() }
}
