package com.altalin.app.core

/** 接口层统一异常，消息已是可直接展示给用户的中文 */
class ApiError(message: String) : Exception(message)
