package com.example.myapplication

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

/**
 * Test helper: each test starts its own stand-in backend on a free port and points ApiService at
 * it; a base URL given from outside (the start command) is used as it is.
 */
class TestBackend(allowRegister: Boolean = true, appVersion: String = "2.0.3") {
    private val external = System.getProperty("giftregistry.base_url")
    val server: StubServer? =
        if (external == null) StubServer(port = 0, allowRegister = allowRegister, appVersion = appVersion).start() else null

    init {
        if (server != null) System.setProperty("giftregistry.base_url", "http://127.0.0.1:${server.port}")
    }

    fun stop() {
        if (server != null) { server.stop(); System.clearProperty("giftregistry.base_url") }
    }
}

/**
 * Points ApiService at a server that holds every request until [release], then answers HTTP 500;
 * meanwhile it keeps what the app's threads throw uncaught, which on a device ends the app.
 */
class HeldBackend {
    private val crashes = mutableListOf<Throwable>()
    private val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
    private val gate = CountDownLatch(1)
    private val arrived = AtomicInteger()
    private val answered = AtomicInteger()
    private var awaited = 0
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex -> arrived.incrementAndGet(); gate.await(); ex.sendResponseHeaders(500, -1); ex.close(); answered.incrementAndGet() }
        executor = Executors.newCachedThreadPool()
        start()
    }

    init {
        System.setProperty("giftregistry.base_url", "http://127.0.0.1:${server.address.port}")
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(crashes) { crashes.add(e) } }
    }

    /** Waits until one more request is held, so the screen that sent it is still waiting when it goes. */
    fun awaitNext() { awaited++; waitUntil("request $awaited held") { arrived.get() >= awaited } }

    /** Answers the held requests, waits for at least [requests] answers, runs what they posted and gives the crashes. */
    fun release(requests: Int): List<Throwable> {
        gate.countDown()
        waitUntil("$requests answers") { answered.get() >= requests }
        Thread.sleep(300)
        waitUntil { true }
        server.stop(0)
        Thread.setDefaultUncaughtExceptionHandler(previousHandler)
        return synchronized(crashes) { crashes.toList() }
    }
}

/** Runs the main looper until [condition] holds, while the app's IO coroutines finish. */
fun waitUntil(what: String = "condition", timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}

fun waitForToast(text: String) = waitUntil("toast \"$text\"") { ShadowToast.getTextOfLatestToast() == text }

/** Every text that a view tree shows, in order. */
fun textsOf(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { textsOf(view.getChildAt(it)) }
    view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotEmpty() })
    else -> emptyList()
}

/** The message of the dialog shown last. */
fun dialogMessage(): String =
    ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

/** Logs in through ApiService, as LoginActivity does, and opens MainActivity on [tab]. */
fun openMain(account: String, password: String, tab: Int = R.id.nav_home): MainActivity {
    val api = ApiService(RuntimeEnvironment.getApplication())
    check(runBlocking { api.login(account, password) }.optBoolean("success"))
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    main.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = tab
    shadowOf(Looper.getMainLooper()).idle()
    return main
}

/** The fragment that MainActivity shows now. */
val MainActivity.shown: Fragment get() = supportFragmentManager.findFragmentById(R.id.fragment_container)!!

/** Presses a button of the dialog shown last. */
fun pressDialogButton(which: Int) {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Records a gift through ApiService as the logged-in user; null values are left out. */
fun addGift(api: ApiService, vararg fields: Pair<String, Any?>) {
    val body = JSONObject()
    fields.forEach { (k, v) -> if (v != null) body.put(k, v) }
    check(runBlocking { api.addGift(body) }.optBoolean("success"))
}

/** Lays a list out at a large size and taps its row at [position]. */
fun RecyclerView.clickRow(position: Int) {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 20000)
    findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Selects the entry of a spinner that shows [label]. */
fun Spinner.select(label: String) {
    val index = (0 until adapter.count).first { adapter.getItem(it).toString() == label }
    setSelection(index)
    shadowOf(Looper.getMainLooper()).idle()
}

/** zhangsan creates a family, lisi applies, records a gift and is approved; zhangsan stays logged in. */
fun joinFamily(api: ApiService) = runBlocking {
    api.login("zhangsan", "zhang1234")
    val code = api.createFamily("张家", "").getString("invite_code")
    api.login("lisi", "lisi1234")
    api.joinFamily(code, "")
    addGift(api, "name" to "王芳", "relationship" to "朋友", "event_name" to "乔迁", "money_amount" to 300)
    api.login("zhangsan", "zhang1234")
    val app = api.getFamilyJoinApplications().getJSONArray("applications").getJSONObject(0)
    api.approveJoinApplication(app.getInt("id"))
}

/** The first view under [root] that shows [text]. */
fun viewWithText(root: View, text: String): View? = when {
    root is TextView && root.text.toString() == text -> root
    root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { viewWithText(root.getChildAt(it), text) }
    else -> null
}

/** Picks a date in the date picker shown last. */
fun pickDate(year: Int, month: Int, day: Int) {
    val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
    picker.updateDate(year, month, day)
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    waitUntil { true }
}
