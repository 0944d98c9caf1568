/*
 * Checks the generated ActivityMainBinding. Inflating the layout yields a root whose children are
 * exactly the three bound text views, in order. Binding a root that lacks views fails with a
 * message naming the missing id.
 */
package com.symefen.nzproxy.databinding

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.symefen.nzproxy.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ActivityMainBindingTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun inflateBindsTheThreeViewsOfTheLayout() {
        val binding = ActivityMainBinding.inflate(LayoutInflater.from(context))
        val children = (0 until binding.root.childCount).map { binding.root.getChildAt(it) }
        assertEquals(listOf(binding.statusText, binding.detailText, binding.logText), children)
    }

    @Test
    fun bindNamesTheFirstMissingView() {
        val root = LinearLayout(context).apply { addView(TextView(context).apply { id = R.id.detailText }) }
        val e = assertThrows(NullPointerException::class.java) { ActivityMainBinding.bind(root) }
        // Both logText and statusText are missing, so naming logText shows that bind checks it
        // before statusText; the id appears as its full resource name.
        assertEquals("Missing required view with ID: com.symefen.nzproxy:id/logText", e.message)
    }
}
