/*
 * Shows the app's Compose UI edge to edge: AppRoot inside AltaLinTheme, with the theme mode kept
 * in remembered Compose state that starts from Prefs. The callback handed to AppRoot changes that
 * state, so the theme redraws at once.
 */
package com.altalin.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.altalin.app.core.Prefs
import com.altalin.app.ui.AppRoot
import com.altalin.app.ui.AltaLinTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // One Prefs instance serves both the theme mode and AppRoot.
        val prefs = Prefs(this)
        setContent {
            // 主题模式：切换后立即生效，并记入 prefs。
            var mode by remember { mutableStateOf(prefs.themeMode) }
            AltaLinTheme(mode) {
                AppRoot(prefs, mode, onThemeChanged = { m -> prefs.themeMode = m; mode = m })
            }
        }
    }
}
