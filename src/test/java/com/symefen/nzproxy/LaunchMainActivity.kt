package com.symefen.nzproxy

import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * Runs the app in its host, Robolectric, and keeps it open for nzproxy.seconds seconds (300 when
 * not given): `mvn -q test -Dtest=LaunchMainActivity -Dnzproxy.seconds=120`. Its name keeps it out
 * of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchMainActivity {
    @Test
    fun launch() {
        // Sends Robolectric's log output to stdout so it shows in the console.
        ShadowLog.stream = System.out
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = app.get()
        println(activity.title)
        for (id in listOf(R.id.statusText, R.id.detailText, R.id.logText)) {
            println(activity.findViewById<TextView>(id)!!.text)
        }
        // Keeps the test thread, and so the proxy, alive. The value is in seconds: 120 gives
        // 120_000 ms. A value that is not a number throws.
        Thread.sleep(System.getProperty("nzproxy.seconds", "300").toLong() * 1000)
        app.pause().stop().destroy()
    }
}
