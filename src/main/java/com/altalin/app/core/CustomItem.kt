package com.altalin.app.core

/** 自定义条目：{t, module, v} */
data class CustomItem(val t: String, val module: String?, val v: String?)
