/*
 * Keeps up to 12 recently viewed items, newest first, in shared preferences as a JSON array of
 * slug, name and image objects. add reads the current list through all, removes any entry with the
 * same slug so each slug appears once, puts the new item first and rewrites the whole array. clear
 * deletes the key.
 */
package com.valrono.app.utils

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object RecentViews {
    private const val PREFS = "BinzoUiPrefs"
    private const val KEY = "recent_views"

    data class Item(val slug: String, val name: String, val image: String?)

    fun add(ctx: Context, slug: String, name: String, image: String?) {
        if (slug.isBlank()) return
        val list = all(ctx).filter { it.slug != slug }.toMutableList()
        list.add(0, Item(slug, name, image))
        val arr = JSONArray()
        list.take(12).forEach {
            // A null image is stored as an empty string, and all turns it back into null with
            // ifBlank.
            arr.put(JSONObject().put("slug", it.slug).put("name", it.name).put("image", it.image ?: ""))
        }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, arr.toString()).apply()
    }

    fun all(ctx: Context): List<Item> {
        // Any parse error, including an entry with no slug, returns an empty list, not the items
        // read so far.
        return try {
            val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "[]")
            val arr = JSONArray(raw)
            val out = mutableListOf<Item>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                out.add(Item(o.getString("slug"), o.optString("name"), o.optString("image").ifBlank { null }))
            }
            out
        } catch (e: Exception) { emptyList() }
    }

    fun clear(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY).apply()
    }
}
