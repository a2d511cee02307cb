/*
 * Shows every review of one product as a list that loads one server page at a time. onCreate reads
 * the product slug and name from the launching intent, wires the list and starts the first load.
 * After that, the scroll listener calls load again as the user nears the end. The fields page,
 * lastPage and loading are shared between the scroll listener and the network callbacks, and
 * together they decide whether another page may be requested.
 */
package com.valrono.app

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valrono.app.api.RetrofitClient
import com.valrono.app.api.ReviewsResponse
import com.valrono.app.utils.Ui
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** All reviews for a product, paginated. */
class ReviewsActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_SLUG = "slug"
        const val EXTRA_NAME = "name"
    }

    private val adapter = ProductDetailsActivity.ReviewsAdapter()
    private var slug = ""
    /**
     * Zero means nothing is loaded yet, and load always asks for page + 1, so the first request is
     * for page 1.
     */
    private var page = 0
    /**
     * Replaced by the server's value after each response, and scroll loading stops once page
     * reaches it.
     */
    private var lastPage = 1
    /**
     * Set before each request and cleared in both callbacks, so repeated scroll events cannot
     * start overlapping requests.
     */
    private var loading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        Ui.edgeToEdge(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reviews)
        slug = intent.getStringExtra(EXTRA_SLUG).orEmpty()
        Ui.header(this, "Reviews · ${intent.getStringExtra(EXTRA_NAME).orEmpty()}")

        val rv = findViewById<RecyclerView>(R.id.rvAllReviews)
        Ui.padBottom(rv)
        val layout = LinearLayoutManager(this)
        rv.layoutManager = layout
        rv.adapter = adapter
        rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(r: RecyclerView, dx: Int, dy: Int) {
                // Fires only on downward scrolls when the last visible row is within three of the
                // end. For example, with 20 reviews it fires once position 17 is visible.
                if (dy > 0 && !loading && page < lastPage &&
                    layout.findLastVisibleItemPosition() >= adapter.itemCount - 3) load()
            }
        })
        load()
    }

    private fun load() {
        loading = true
        RetrofitClient.getInstance().getReviews(slug, page + 1).enqueue(object : Callback<ReviewsResponse> {
            override fun onResponse(c: Call<ReviewsResponse>, r: Response<ReviewsResponse>) {
                loading = false
                findViewById<View>(R.id.reviewsLoading).visibility = View.GONE
                // A response without a body only hides the spinner and leaves page unchanged, so a
                // later scroll asks for the same page again.
                val data = r.body() ?: return
                // The page number is taken from the server rather than incremented locally.
                page = data.currentPage
                lastPage = data.lastPage
                adapter.add(data.data)
                // The empty label is checked after every page, so it shows only when the very
                // first page returns no reviews.
                findViewById<View>(R.id.tvReviewsEmpty).visibility =
                    if (adapter.itemCount == 0) View.VISIBLE else View.GONE
            }
            override fun onFailure(c: Call<ReviewsResponse>, t: Throwable) {
                loading = false
                findViewById<View>(R.id.reviewsLoading).visibility = View.GONE
                Ui.toast(this@ReviewsActivity, "No internet. Try again.")
            }
        })
    }
}
