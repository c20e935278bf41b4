/*
 * The main screen: a fragment container above a bottom navigation bar whose five items show
 * HomeFragment, GiftsFragment, StatsFragment, FamilyFragment and MineFragment. The fragments hand
 * an AuthException to onAuthExpired, and MineFragment's logout confirmation calls logout; both
 * clear the saved session and go back to LoginActivity.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    private lateinit var api: ApiService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        api = ApiService(this)

        val nav = findViewById<BottomNavigationView>(R.id.bottom_nav)
        nav.setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_home -> show(HomeFragment())
                R.id.nav_gifts -> show(GiftsFragment())
                R.id.nav_stats -> show(StatsFragment())
                R.id.nav_family -> show(FamilyFragment())
                R.id.nav_mine -> show(MineFragment())
                else -> return@setOnNavigationItemSelectedListener false
            }
            true
        }
        if (savedInstanceState == null) nav.selectedItemId = R.id.nav_home
    }

    private fun show(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .commit()
    }

    /** 登录失效：清除会话并返回登录页 */
    fun onAuthExpired() {
        Toast.makeText(this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show()
        goLogin()
    }

    /** 退出登录：通知服务器后清除本地会话 */
    fun logout() {
        CoroutineScope(Dispatchers.IO).launch {
            api.logout()
            withContext(Dispatchers.Main) { goLogin() }
        }
    }

    private fun goLogin() {
        api.clearAuth()
        startActivity(
            Intent(this, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        finish()
    }
}
