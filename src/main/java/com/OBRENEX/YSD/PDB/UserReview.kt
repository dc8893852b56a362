/*
 * Holds one review's avatar resource id, user name and text.
 */
package com.OBRENEX.YSD.PDB

data class UserReview(
    val avatarResId: Int,
    val userName: String,
    val reviewText: String
)
