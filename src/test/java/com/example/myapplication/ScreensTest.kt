package com.example.myapplication

import android.content.Intent
import android.widget.Button
import androidx.fragment.app.Fragment
import org.robolectric.RuntimeEnvironment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Every screen opens: the launcher, the five tabs of MainActivity, AddActivity and SuiliActivity. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    @Test
    fun launcherShowsLoginScreen() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        assertEquals("登录", login.findViewById<Button>(R.id.btn_login).text.toString())
    }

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
