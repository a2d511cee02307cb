/*
 * Lists payment methods as selectable cards and reports the chosen one to the caller. The
 * selection is kept as a method name rather than a position, so selected looks the item up in the
 * current list, and setData replaces the list and clears the selection. A tap records the name,
 * redraws every row so cards with that name are activated, then calls onSelect.
 */
package com.valrono.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.valrono.app.R
import com.valrono.app.api.PaymentMethodItem

class PaymentMethodAdapter(
    private val items: MutableList<PaymentMethodItem>,
    private val onSelect: (PaymentMethodItem) -> Unit
) : RecyclerView.Adapter<PaymentMethodAdapter.VH>() {

    /**
     * If two items share a name, both show as active and selected returns the first.
     */
    private var selectedName: String? = null
    fun setData(list: List<PaymentMethodItem>) {
        items.clear()
        items.addAll(list)
        selectedName = null
        notifyDataSetChanged()
    }

    /**
     * Returns null when nothing is chosen or when the chosen name is no longer in the list.
     */
    val selected: PaymentMethodItem? get() {
        val name = selectedName ?: return null
        return items.find { it.name == name }
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val card: CardView = v.findViewById(R.id.card)
        val tvName: TextView = v.findViewById(R.id.tvName)
        val tvFee: TextView = v.findViewById(R.id.tvFee)
        
        val layoutCustomLogos: View = v.findViewById(R.id.layoutCustomLogos)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_payment_method, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]

        
        // One method name, matched case-insensitively, shows a logo layout instead of its text
        // name; both visibilities are set in each branch so recycled rows switch back correctly.
        if (item.name.equals("uddoktapay", ignoreCase = true)) {
            holder.tvName.visibility = View.GONE
            holder.layoutCustomLogos.visibility = View.VISIBLE
        } else {
            holder.tvName.visibility = View.VISIBLE
            holder.layoutCustomLogos.visibility = View.GONE
            holder.tvName.text = item.name
        }

        // The fee is printed as given, so 1.5 becomes "Fee 1.5%".
        holder.tvFee.text = "Fee ${item.fee}%"

        val isActive = (item.name == selectedName)
        holder.card.isActivated = isActive

        holder.itemView.setOnClickListener {
            selectedName = item.name
            // A full refresh is used because the position of the previously activated row is not
            // tracked.
            notifyDataSetChanged()
            onSelect(item)
        }
    }

    override fun getItemCount(): Int = items.size
}
