/*
 * Exercises ApiService.request's reply handling and canEditGift against a TestBackend. An
 * unrecognised token must clear the saved token and user JSON and surface as an AuthException. Any
 * other error reply becomes a plain Exception carrying the server's message, and a JSON array
 * reply arrives wrapped under the key "array". canEditGift is checked against a saved user JSON,
 * with no backend call.
 */
package com.example.myapplication

import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** ApiService.request's rules and canEditGift's branches, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ApiServiceTest {
    private val backend = TestBackend()
    private val api = ApiService(RuntimeEnvironment.getApplication())

    @After fun stop() = backend.stop()

    @Test
    fun unauthorizedReplyClearsSessionAndThrowsAuthException() = runBlocking {
        // The backend has never issued this token, so any authenticated call is refused.
        api.saveAuthToken("expired-token")
        api.saveUserJson(JSONObject().put("id", 1))
        try {
            api.getProfile(); fail("no AuthException")
        } catch (e: AuthException) {
            assertEquals("登录已失效，请重新登录", e.message)
        }
        assertNull(api.getAuthToken())
        assertNull(api.getUserJson())
    }

    @Test
    fun errorReplyThrowsItsMessageAndArrayReplyComesUnderArray() = runBlocking {
        assertTrue(api.login("zhangsan", "zhang1234").optBoolean("success"))
        try {
            api.request("/api/gift/99999"); fail("no exception")
        } catch (e: Exception) {
            assertFalse(e is AuthException)
            assertEquals("记录不存在", e.message)
        }
        // A fresh backend holds no gifts for zhangsan, so the wrapped array is empty.
        val reply = api.request("/api/gifts")
        assertEquals(0, reply.getJSONArray("array").length())
    }

    @Test
    fun canEditGiftBranches() {
        // Kotlin null is mapped to JSONObject.NULL because org.json's put with a null value
        // removes the key. This keeps "present but null" distinct from "absent".
        fun gift(vararg pairs: Pair<String, Any?>) =
            Gift.fromJSON(JSONObject().put("id", 1).apply { pairs.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } })
        api.saveUserJson(JSONObject().put("id", 7).put("user_type", "普通用户"))
        // can_manage wins over created_by whenever it is present: true with creator 8 allows, and
        // false with creator 7 refuses. Without it, created_by is compared with the user id 7.
        // Both null refuse. A 系统用户 user is allowed even when can_manage is false.
        assertTrue(api.canEditGift(gift("can_manage" to true, "created_by" to 8)))
        assertFalse(api.canEditGift(gift("can_manage" to false, "created_by" to 7)))
        assertTrue(api.canEditGift(gift("created_by" to 7)))
        assertFalse(api.canEditGift(gift("created_by" to 8)))
        assertFalse(api.canEditGift(gift("created_by" to null, "can_manage" to null)))
        api.saveUserJson(JSONObject().put("id", 7).put("user_type", "系统用户"))
        assertTrue(api.canEditGift(gift("can_manage" to false, "created_by" to 8)))
    }
}
