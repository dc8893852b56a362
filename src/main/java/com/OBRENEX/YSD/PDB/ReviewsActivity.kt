/*
 * Shows a paged list of reviews and lets a logged-in user submit a new one. onCreate binds the
 * views and sets up the list with a scroll listener, then starts the first page load. Scrolling
 * near the end fetches later pages. Both load paths share currentPage, hasMore, isLoading and
 * reloadPending. Each network callback runs on the UI thread, and if a reload was queued it starts
 * that reload before using its own answer. A successful submit asks for a reload, which waits
 * behind any load already running.
 */
package com.OBRENEX.YSD.PDB

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.OBRENEX.YSD.PDB.adapter.ReviewAdapter
import com.OBRENEX.YSD.PDB.network.ApiService

class ReviewsActivity : AppCompatActivity() {

    private lateinit var reviewsRecyclerView: RecyclerView
    private lateinit var loadingProgress: ProgressBar
    private lateinit var emptyText: TextView
    private lateinit var adapter: ReviewAdapter

    /**
     * Page numbers start at 1, and loadReviews resets to 1 on every fresh load.
     */
    private var currentPage = 1
    /**
     * A page shorter than this marks the end of the data: if 20 are asked for and 12 come back,
     * hasMore becomes false.
     */
    private val pageSize = 20
    /**
     * Set before each request and cleared first in its callback, so these two methods never have
     * two requests running at once.
     */
    private var isLoading = false
    private var hasMore = true
    /** A reload asked for while a load runs; that load's answer starts it. */
    private var reloadPending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reviews)
        supportActionBar?.hide()

        initViews()
        setupRecyclerView()
        loadReviews()

        findViewById<ImageView>(R.id.btnBack)?.setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.btnSubmitReview)?.setOnClickListener {
            showSubmitReviewDialog()
        }
    }

    private fun initViews() {
        reviewsRecyclerView = findViewById(R.id.reviewsRecyclerView)
        loadingProgress = findViewById(R.id.loadingProgress)
        emptyText = findViewById(R.id.emptyText)
    }

    private fun setupRecyclerView() {
        adapter = ReviewAdapter()
        val layoutManager = LinearLayoutManager(this)
        reviewsRecyclerView.layoutManager = layoutManager
        reviewsRecyclerView.adapter = adapter

        reviewsRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val manager = recyclerView.layoutManager as LinearLayoutManager
                val totalItemCount = manager.itemCount
                val lastVisibleItemPosition = manager.findLastCompletelyVisibleItemPosition()

                // This fires within three items of the end. For example, with 20 items it fires
                // once the last fully visible index reaches 17, because 17 >= 20 - 3.
                if (lastVisibleItemPosition >= totalItemCount - 3 && hasMore && !isLoading) {
                    loadMoreReviews()
                }
            }
        })
    }

    private fun loadReviews() {
        // A call made while any load is running waits for that load to end. This includes the
        // reload after a review is submitted.
        if (isLoading) { reloadPending = true; return }

        isLoading = true
        // The page resets here so the next loadMoreReviews asks for page 2.
        currentPage = 1
        hasMore = true

        loadingProgress.visibility = View.VISIBLE
        emptyText.visibility = View.GONE

        ApiService.getReviews(currentPage, pageSize) { response, error ->
            runOnUiThread {
                isLoading = false
                loadingProgress.visibility = View.GONE
                // A reload queued during this request drops its answer and starts a fresh
                // first-page load, so a list that may be stale is not shown.
                if (reloadPending) { reloadPending = false; loadReviews(); return@runOnUiThread }

                if (error != null) {
                    Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
                    // On error the items already shown stay in place, and the empty text appears
                    // only when there are none.
                    if (adapter.itemCount == 0) {
                        emptyText.visibility = View.VISIBLE
                    }
                    return@runOnUiThread
                }

                response?.let {
                    if (it.reviews.isNotEmpty()) {
                        // The first page goes through updateReviews, while later pages go through
                        // addReviews in loadMoreReviews.
                        adapter.updateReviews(it.reviews)
                        // A full page leaves paging open. If the server has exactly a multiple of
                        // pageSize, one more request returns empty and closes it.
                        hasMore = it.reviews.size >= pageSize
                    } else if (adapter.itemCount == 0) {
                        emptyText.visibility = View.VISIBLE
                        hasMore = false
                    } else {
                        hasMore = false
                    }
                }
            }
        }
    }

    private fun loadMoreReviews() {
        if (isLoading || !hasMore) return

        isLoading = true
        // The page number moves forward before the request and moves back if the request fails,
        // so the same page is asked for again.
        currentPage++

        ApiService.getReviews(currentPage, pageSize) { response, error ->
            runOnUiThread {
                isLoading = false
                // A reload queued while this page was loading takes priority, and this page's
                // result is dropped.
                if (reloadPending) { reloadPending = false; loadReviews(); return@runOnUiThread }

                if (error != null) {
                    // The page number moves back so the next scroll asks for the same page again.
                    currentPage--
                    Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
                    return@runOnUiThread
                }

                response?.let {
                    if (it.reviews.isNotEmpty()) {
                        adapter.addReviews(it.reviews)
                        hasMore = it.reviews.size >= pageSize
                    } else {
                        hasMore = false
                    }
                }
            }
        }
    }

    private fun showSubmitReviewDialog() {
        // Without a stored token the dialog never opens, and only a toast is shown.
        val token = LoginActivity.getUserToken(this)
        if (token.isNullOrEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }

        val dialogView = layoutInflater.inflate(R.layout.dialog_submit_review, null)
        val ratingStars = listOf(
            dialogView.findViewById<ImageView>(R.id.star1),
            dialogView.findViewById<ImageView>(R.id.star2),
            dialogView.findViewById<ImageView>(R.id.star3),
            dialogView.findViewById<ImageView>(R.id.star4),
            dialogView.findViewById<ImageView>(R.id.star5)
        )
        val reviewContent = dialogView.findViewById<EditText>(R.id.reviewContent)

        // The rating starts at 5. Each star click sets it to that star's index plus one, so the
        // third star gives 3.
        var selectedRating = 5
        ratingStars.forEachIndexed { index, star ->
            star.setOnClickListener {
                selectedRating = index + 1
                updateStars(ratingStars, selectedRating)
            }
        }
        // This first paint makes the stars match the default rating before any click.
        updateStars(ratingStars, selectedRating)

        AlertDialog.Builder(this)
            .setTitle("提交评价")
            .setView(dialogView)
            .setPositiveButton("提交") { _, _ ->
                val content = reviewContent?.text?.toString()?.trim()
                // Content can be null or empty after trimming, and it is passed on unchanged.
                submitReview(token, selectedRating, content)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun updateStars(stars: List<ImageView>, rating: Int) {
        stars.forEachIndexed { index, star ->
            if (index < rating) {
                star.setImageResource(R.mipmap.hy_wujiaoxing)
            } else {
                star.setImageResource(android.R.drawable.btn_star_big_off)
            }
        }
    }

    private fun submitReview(token: String, rating: Int, content: String?) {
        ApiService.submitReview(token, rating, content) { review, error ->
            runOnUiThread {
                if (error != null) {
                    Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
                    return@runOnUiThread
                }

                // A null review with no error shows nothing and does not reload.
                if (review != null) {
                    Toast.makeText(this, "评价提交成功", Toast.LENGTH_SHORT).show()
                    loadReviews() // Reload the list
                }
            }
        }
    }
}
