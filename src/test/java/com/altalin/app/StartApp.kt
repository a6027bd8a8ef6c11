package com.altalin.app

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start, not a test: runs the real MainActivity against the home-server stand-in and prints
 * what the screen shows. `-Dsteps="访问令牌=master-token;连接;统计"` types into a field by its label
 * or taps a text, one step after the other, printing the screen after each.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val srv = ServerRule()
    private val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(srv).around(app)

    @Test fun start() {
        println("home server stand-in at ${srv.server.url}, master token ${ServerRule.MASTER}")
        show()
        System.getProperty("steps").orEmpty().split(';').filter { it.isNotBlank() }.forEach { step ->
            println("> $step")
            val (label, text) = step.split('=', limit = 2).let { it[0] to it.getOrNull(1) }
            if (text != null) app.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
            else app.onAllNodes(hasText(label)).onFirst().performClick()
            repeat(5) { app.waitForIdle(); Thread.sleep(300) }   // lets the network calls come back
            show()
        }
    }

    private fun show() {
        app.waitUntil(10_000) { app.onAllNodes(hasText("正在连接…")).fetchSemanticsNodes().isEmpty() }
        app.waitForIdle()
        fun texts(n: SemanticsNode): List<String> =
            (n.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf("[${it.text}]") }.orEmpty()
                + n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
                + n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
                + n.children.flatMap(::texts))
        println(texts(app.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString(" | "))
    }
}
