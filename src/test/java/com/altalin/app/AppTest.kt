/*
 * Drives MainActivity end to end under Robolectric against an in-memory HomeServer. Each step
 * finds nodes by visible text or content description, taps or types, and then waits up to ten
 * seconds for the expected text. The tests cover binding, recovery, navigation, usage tracking
 * with the server down, stats, diag and settings. They also assert the stored Prefs, and read the
 * server's summary directly through Api.
 */
package com.altalin.app

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.altalin.app.core.Api
import com.altalin.app.core.Device
import com.altalin.app.core.Tracker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each job of the app, through MainActivity against the home-server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val srv = ServerRule()
    private val app = createAndroidComposeRule<MainActivity>()
    /**
     * ServerRule is the outer rule, so the server is up and Prefs point at it before the activity
     * launches. The activity is also torn down before the server stops.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(srv).around(app)
    /**
     * Each read builds a fresh Prefs, so assertions see what is stored at that moment.
     */
    private val prefs get() = srv.prefs

    private fun waitFor(text: String, substring: Boolean = false) = app.waitUntil(10_000) {
        app.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * When the same text appears in several nodes, the first match is tapped.
     */
    private fun click(text: String, scroll: Boolean = false) =
        app.onAllNodes(hasText(text)).onFirst().apply { if (scroll) performScrollTo() }.performClick()
    /**
     * A field is found by its label text together with the ability to set text.
     */
    private fun type(label: String, text: String) =
        app.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
    private fun bind(token: String = ServerRule.MASTER) { waitFor("访问令牌"); type("访问令牌", token); click("连接") }
    /**
     * Recreating the activity keeps the stored Prefs, so this checks what the app does on start
     * with them.
     */
    private fun restart() { app.activityRule.scenario.recreate(); app.waitForIdle() }
    private fun back() = app.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test fun startShowsBindScreenWithoutTokenAndHomeWithOne() {
        waitFor("连接")
        prefs.token = ServerRule.MASTER
        restart()
        waitFor("首页")
        // The master token answered ping with auth=master, so the device registered again.
        app.waitUntil(10_000) { prefs.token != ServerRule.MASTER }
        assertTrue(prefs.token.isNotEmpty())
    }

    @Test fun bindStoresTheDeviceTokenAndGoesHome() {
        bind()
        waitFor("首页")
        assertTrue(prefs.token.isNotEmpty() && prefs.token != ServerRule.MASTER)
        assertTrue(prefs.boundAt > 0)
    }

    @Test fun bindRefusesEmptyAndWrongTokens() {
        waitFor("连接")
        click("连接")
        waitFor("先填访问令牌")
        bind("wrong")
        waitFor("令牌不对，服务器拒绝了")
        assertEquals("", prefs.token)
        assertEquals(0L, prefs.boundAt)
    }

    @Test fun recoverBindsAgainAfterReinstall() {
        waitFor("连接")
        prefs.token = ServerRule.MASTER
        // Registering with the master token leaves a device record on the server for this phone.
        // After the local binding is cleared, the restart must get that same token back through
        // recovery.
        val token = runBlocking { Device.register(Api(prefs), prefs, "0.0.1") }
        prefs.clearBinding()
        restart()
        waitFor("首页")
        assertEquals(token, prefs.token)
    }

    @Test fun navigateByTilesTabsGearAndBack() {
        bind()
        waitFor("首页")
        click("统计")            // the home grid's tile
        waitFor("手动刷新")
        click("自检")            // the bottom tab
        waitFor("服务器连通")
        back()
        waitFor("梦·工作站")
        app.onNode(hasContentDescription("设置")).performClick()
        waitFor("保存并测试")
        back()
        waitFor("梦·工作站")
    }

    @Test fun usageIsPostedAndStaysPendingWhileTheServerIsDown() {
        bind()
        waitFor("首页")
        click("自检")
        waitFor("服务器连通")
        // This keeps the diag screen open long enough for the dwellMs >= 300 check below.
        Thread.sleep(300)
        click("首页")
        // This waits until the close event has been posted, and the first module in the summary
        // counts one open.
        app.waitUntil(10_000) { modules().optJSONObject(0)?.optInt("opens") == 1 }
        val diag = modules().getJSONObject(0)
        assertEquals("diag", diag.getString("module"))
        assertTrue(diag.getLong("dwellMs") >= 300)

        // Under the /down prefix no path matches a route on HomeServer, so every call answers 404.
        prefs.serverUrl = srv.server.url + "/down"
        waitFor("未连接")
        click("统计")
        waitFor("刷新失败", substring = true)
        click("首页")
        // The two events from the visit to stats stay queued because their flush failed.
        app.waitUntil(10_000) { Tracker.pendingCount() == 2 }
        app.onNode(hasContentDescription("设置")).performClick()
        type("服务器地址", srv.server.url)
        click("保存并测试")
        waitFor("已切换到", substring = true)
        click("立即同步", scroll = true)
        waitFor("同步完成")
        assertEquals(0, Tracker.pendingCount())
        // After the sync the summary holds both diag and stats.
        assertEquals(2, modules().length())
    }

    /**
     * This reads the 7-day summary straight from the server, bypassing the UI.
     */
    private fun modules() = Api(prefs).statsSummary(7).getJSONArray("modules")

    @Test fun statsShowsTheSummaryFor7And30Days() {
        bind()
        waitFor("首页")
        click("自检")
        // Waiting for diag to succeed first makes its data write part of the summary checked
        // below.
        waitFor("成功 ", substring = true)
        click("统计")
        waitFor("总览 · 近 7 天")
        waitFor("数据写入")
        app.onNode(hasText("1 次 · ", substring = true) and hasText("写 1", substring = true)).assertExists()
        click("近 30 天")
        waitFor("总览 · 近 30 天")
        assertEquals(30, prefs.statsDays)
    }

    @Test fun diagRoundTripsAndShowsTheServerVersion() {
        bind()
        waitFor("首页")
        click("自检")
        waitFor("成功 ", substring = true)
        // This is HomeServer.VERSION, shown after the diag round trip.
        waitFor("0.9.0")
    }

    @Test fun settingsSaveRenameThemeSyncAndUnbind() {
        bind()
        waitFor("首页")
        app.onNode(hasContentDescription("设置")).performClick()
        // localhost is a different URL string for the same server, so the saved value can be told
        // apart from the one ServerRule set.
        val url = srv.server.url.replace("127.0.0.1", "localhost")
        type("服务器地址", url)
        click("保存并测试")
        waitFor("已切换到 $url")
        assertEquals(url, prefs.serverUrl)
        type("设备名", "客厅的手机")
        // The name is stored as it is typed, with no save step.
        assertEquals("客厅的手机", prefs.deviceName)
        click("深色", scroll = true)
        app.onNode(hasText("深色") and isSelected()).assertExists()
        assertEquals("dark", prefs.themeMode)
        // Recreating checks that the dark theme choice survives a restart.
        restart()
        waitFor("首页")
        app.onNode(hasContentDescription("设置")).performClick()
        app.onNode(hasText("深色") and isSelected()).assertExists()
        click("立即同步", scroll = true)
        waitFor("同步完成")
        assertNotEquals("", prefs.token)
        click("退出（清除本机令牌）", scroll = true)
        waitFor("连接")
        assertEquals("", prefs.token)
    }
}
