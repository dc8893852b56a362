/*
 * Shows reviews as rows with a name, text, a fixed avatar and five stars. Pages come in through
 * updateReviews or addReviews, and onBindViewHolder reads the adapter's own list by position.
 */
package com.OBRENEX.YSD.PDB.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.OBRENEX.YSD.PDB.R
import com.OBRENEX.YSD.PDB.databinding.ItemUserReviewBinding
import com.OBRENEX.YSD.PDB.network.ApiService

/**
 * 用户评价列表
 *
 * Keeps its own copy of the reviews: updateReviews replaces it and addReviews appends a page.
 */
class ReviewAdapter : RecyclerView.Adapter<ReviewAdapter.ViewHolder>() {

    private val reviews = mutableListOf<ApiService.Review>()

    class ViewHolder(val binding: ItemUserReviewBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * The values are copied into the adapter's own list, so later changes to the caller's list do
     * not show. notifyDataSetChanged redraws every row.
     */
    fun updateReviews(newReviews: List<ApiService.Review>) {
        reviews.clear()
        reviews.addAll(newReviews)
        notifyDataSetChanged()
    }

    fun addReviews(moreReviews: List<ApiService.Review>) {
        if (moreReviews.isEmpty()) return
        // start is the old size; for example, 10 existing reviews plus 5 new ones notify positions
        // 10 to 14.
        val start = reviews.size
        reviews.addAll(moreReviews)
        notifyItemRangeInserted(start, moreReviews.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemUserReviewBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val review = reviews[position]
        val binding = holder.binding

        // Gson can leave a declared non-null field null when the key is missing.
        val name: String? = review.user_name
        binding.userName.text = if (name.isNullOrEmpty()) "匿名用户" else name
        binding.reviewText.text = review.content ?: ""
        // The avatar is reset on every bind, so a recycled row never keeps an earlier image.
        binding.userAvatar.setImageResource(R.drawable.ic_default_avatar)

        val stars = listOf(binding.star1, binding.star2, binding.star3, binding.star4, binding.star5)
        stars.forEachIndexed { index, star ->
            if (index < review.rating) {
                star.setImageResource(R.mipmap.hy_wujiaoxing)
            } else {
                star.setImageResource(android.R.drawable.btn_star_big_off)
            }
        }
    }

    override fun getItemCount(): Int = reviews.size
}
