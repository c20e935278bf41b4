/*
 * Checks that each screen can be created and shown. MainActivity is cycled through its five
 * bottom-navigation tabs, and AddActivity and SuiliActivity are built so their action-bar titles
 * can be read. One test leaves each screen while a request it sent is still held by a HeldBackend.
 * HeldBackend catches uncaught exceptions from every thread, so a crash in a late callback turns
 * up as a non-empty list instead of ending the run.
 */
package com.example.myapplication

import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Every screen opens: the five tabs of MainActivity, AddActivity and SuiliActivity (LaunchTest: the launcher). */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    @Test
    fun mainActivitySwitchesThroughFiveTabs() {
        // No backend is started in this test, and it checks only which fragment each tab shows and
        // that it has a view, not any loaded data.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = main.findViewById<BottomNavigationView>(R.id.bottom_nav)
        val expected = mapOf(
            R.id.nav_home to HomeFragment::class.java, R.id.nav_gifts to GiftsFragment::class.java,
            R.id.nav_stats to StatsFragment::class.java, R.id.nav_family to FamilyFragment::class.java,
            R.id.nav_mine to MineFragment::class.java
        )
        for ((item, type) in expected) {
            nav.selectedItemId = item
            // The fragment change is applied asynchronously, so the main looper is idled before
            // the container is read.
            shadowOf(main.mainLooper).idle()
            val shown: Fragment? = main.supportFragmentManager.findFragmentById(R.id.fragment_container)
            // isInstance is false for null, so an empty container fails here before the view
            // check.
            assertTrue(type.isInstance(shown))
            assertNotNull(shown!!.view)
        }
    }

    @Test
    fun leavingAScreenWhileItsRequestFailsDoesNotCrash() {
        // The ordinary backend serves the login and the one seeded gift, and the later HeldBackend
        // takes over the base URL for every request that follows.
        val backend = TestBackend()
        try {
            val api = ApiService(RuntimeEnvironment.getApplication())
            runBlocking { api.login("zhangsan", "zhang1234") }
            addGift(api, "name" to "甲", "event_name" to "婚礼", "money_amount" to 100)
            val main = openMain("zhangsan", "zhang1234", R.id.nav_gifts)
            val rv = main.findViewById<RecyclerView>(R.id.rv_gifts)
            waitUntil("ledger") { rv.adapter?.itemCount == 1 }
            // Created only after the ledger has loaded, so the earlier requests were answered
            // normally.
            val held = HeldBackend()
            // Each screen starts a request that is still held when the next tab replaces it:
            // a delete in Gifts, the loads of Stats, Home and Family, a new family, an update check.
            rv.clickRow(0)
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
            // Row menu entry 1 and then the positive button confirm the delete, which sends the
            // first held request.
            pressDialogButton(AlertDialog.BUTTON_POSITIVE)
            // Each awaitNext waits for exactly one more arrival, so every screen is left only once
            // its own request is in flight.
            held.awaitNext()
            // Switching tab replaces the current fragment while that fragment's request is still
            // unanswered.
            fun open(tab: Int) {
                main.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = tab
                shadowOf(main.mainLooper).idle()
                held.awaitNext()
            }
            listOf(R.id.nav_stats, R.id.nav_home, R.id.nav_family).forEach(::open)
            main.findViewById<View>(R.id.btn_create_family).performClick()
            ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.et_field1).setText("张家")
            pressDialogButton(AlertDialog.BUTTON_POSITIVE)
            held.awaitNext()
            open(R.id.nav_mine)
            main.findViewById<View>(R.id.btn_about).performClick()
            pressDialogButton(AlertDialog.BUTTON_POSITIVE)
            held.awaitNext()
            // Removing the Mine fragment means no screen remains for the update check's reply.
            main.supportFragmentManager.beginTransaction().remove(main.shown).commitNow()
            // Seven requests are held: the delete, the Stats, Home and Family loads, the new
            // family, the Mine load and the update check. All seven are answered with HTTP 500,
            // and no uncaught exception may follow.
            assertEquals(emptyList<Throwable>(), held.release(7))
        } finally {
            backend.stop()
        }
    }

    @Test
    fun addAndSuiliActivitiesOpen() {
        // setup() runs the activity up to resumed, so the title set during creation can be read.
        val add = Robolectric.buildActivity(AddActivity::class.java).setup().get()
        assertEquals("记一笔", add.supportActionBar!!.title)
        val suili = Robolectric.buildActivity(SuiliActivity::class.java).setup().get()
        assertEquals("我的随礼", suili.supportActionBar!!.title)
    }
}
