package com.altalin.app

import androidx.test.core.app.ApplicationProvider
import com.altalin.app.core.Api
import com.altalin.app.core.Prefs
import com.altalin.app.core.Tracker
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import stubs.HomeServer

/** Starts the home-server stand-in and points the app's Prefs at it before the activity starts. */
class ServerRule : ExternalResource() {
    lateinit var server: HomeServer
    val prefs: Prefs get() = Prefs(ApplicationProvider.getApplicationContext())

    override fun before() {
        // Events left queued by an earlier test go to a throwaway server, so each test starts clean.
        HomeServer(MASTER).let { old ->
            prefs.serverUrl = old.url; prefs.token = MASTER
            runBlocking { Tracker.flush(Api(prefs)) }
            old.stop(); prefs.clearBinding()
        }
        server = HomeServer(MASTER)
        prefs.serverUrl = server.url
    }

    override fun after() = server.stop()

    companion object { const val MASTER = "master-token" }
}
