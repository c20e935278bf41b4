package com.example.myapplication

import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Every screen opens: the five tabs of MainActivity, AddActivity and SuiliActivity (LaunchTest: the launcher). */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    @Test
    fun mainActivitySwitchesThroughFiveTabs() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = main.findViewById<BottomNavigationView>(R.id.bottom_nav)
        val expected = mapOf(
            R.id.nav_home to HomeFragment::class.java, R.id.nav_gifts to GiftsFragment::class.java,
            R.id.nav_stats to StatsFragment::class.java, R.id.nav_family to FamilyFragment::class.java,
            R.id.nav_mine to MineFragment::class.java
        )
        for ((item, type) in expected) {
            nav.selectedItemId = item
            shadowOf(main.mainLooper).idle()
            val shown: Fragment? = main.supportFragmentManager.findFragmentById(R.id.fragment_container)
            assertTrue(type.isInstance(shown))
            assertNotNull(shown!!.view)
        }
    }

    @Test
    fun addAndSuiliActivitiesOpen() {
        val add = Robolectric.buildActivity(AddActivity::class.java).setup().get()
        assertEquals("记一笔", add.supportActionBar!!.title)
        val suili = Robolectric.buildActivity(SuiliActivity::class.java).setup().get()
        assertEquals("我的随礼", suili.supportActionBar!!.title)
    }
}
