package com.altalin.app.ui

/**
 * 顶层导航：4 页：
 *   首页（home）/ 统计（stats）/ 自检（diag）在底部栏，设置（settings）从顶栏齿轮进入。
 * [module] = 首页「功能」页签动作绑定的 module 字符串（"diag"/"stats"），
 * 由 [ofModule] 把卡片点击映射进页签。
 */
enum class Screen(val id: String, val title: String, val module: String?) {
    Home("home", "梦·工作站", null),
    Stats("stats", "统计", "stats"),
    Diag("diag", "自检", "diag"),
    Settings("settings", "设置", null);
    /**
     * Throws NoSuchElementException when no entry has this module; Home and Settings are never
     * returned.
     */
    companion object { fun ofModule(id: String): Screen = entries.first { it.module == id } }
}
