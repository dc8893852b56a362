package com.OBRENEX.YSD.PDB.network

// 反馈列表响应数据类
data class FeedbackListResponse(
    val feedbacks: List<FeedbackItem>,
    val total: Int,
    val page: Int,
    val page_size: Int
)
