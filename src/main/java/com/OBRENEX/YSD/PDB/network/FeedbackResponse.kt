package com.OBRENEX.YSD.PDB.network

// 反馈提交响应数据类
data class FeedbackResponse(
    val success: Boolean,
    val message: String,
    val feedback_id: String?
)
