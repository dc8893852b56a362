package com.OBRENEX.YSD.PDB.network

// 反馈条目数据类
data class FeedbackItem(
    val id: String,
    val user_id: String,
    val type: String,
    val content: String,
    val images: List<String>,
    val status: String,
    val created_at: String,
    val phone: String?,
    val wechat_id: String?
)
