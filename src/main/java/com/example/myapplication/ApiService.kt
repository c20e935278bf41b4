/*
 * Wraps the backend's JSON-over-HTTP API and keeps the login session in private shared
 * preferences. Every endpoint method builds a JSONObject body or query string and passes it
 * through request. request attaches the stored bearer token, turns non-2xx statuses into
 * exceptions and normalizes the reply into a JSONObject. login writes the token and user record
 * that request, canEditGift and the user helpers later read; a 401 from any call clears both, so
 * the user must log in again before further authenticated calls. List endpoints then map the
 * returned arrays into Gift, EventItem or SuiliRecord models.
 */
package com.example.myapplication

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class ApiService(context: Context) {
    /**
     * The application context is used so the service holds no Activity; the token and user JSON
     * live under the two keys below.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences("GiftRegistryPrefs", Context.MODE_PRIVATE)

    companion object {
        private const val TAG = "ApiService"
        // The JVM system property giftregistry.base_url, when set, points the app at another backend.
        private val BASE_URL get() = System.getProperty("giftregistry.base_url") ?: "https://giftregistry.example"
        private const val PREF_TOKEN_KEY = "auth_token"
        private const val PREF_USER_KEY = "auth_user"
    }

    // ================= Token & 用户管理 =================

    fun saveAuthToken(token: String?) {
        // A null or empty token removes the key instead of storing "", so getAuthToken then
        // returns null and request sends no Authorization header.
        if (token.isNullOrEmpty()) {
            prefs.edit().remove(PREF_TOKEN_KEY).apply()
        } else {
            prefs.edit().putString(PREF_TOKEN_KEY, token).apply()
        }
    }

    fun getAuthToken(): String? = prefs.getString(PREF_TOKEN_KEY, null)

    fun saveUserJson(user: JSONObject?) {
        if (user == null) {
            prefs.edit().remove(PREF_USER_KEY).apply()
        } else {
            prefs.edit().putString(PREF_USER_KEY, user.toString()).apply()
        }
    }

    fun getUserJson(): JSONObject? {
        val str = prefs.getString(PREF_USER_KEY, null) ?: return null
        // Corrupt stored JSON yields null instead of throwing, so getMyUserId and getMyUserType
        // fall back to their defaults.
        return try { JSONObject(str) } catch (e: Exception) { null }
    }

    fun getMyUserId(): Int {
        // Returns -1 when no user is stored, the stored JSON is unreadable or it has no id.
        return getUserJson()?.optInt("id", -1) ?: -1
    }

    fun getMyUserType(): String {
        return getUserJson()?.optString("user_type") ?: ""
    }

    /**
     * 判断当前用户是否可以编辑某条人情记录。
     * 系统用户始终可编辑；否则优先使用后端返回的 can_manage 字段，缺失时按创建者判断。
     */
    fun canEditGift(gift: Gift): Boolean {
        if (getMyUserType() == "系统用户") return true
        val canManage = gift.canManage
        if (canManage != null) return canManage
        // Reached only when can_manage is absent; a non-null can_manage decides even when false.
        // Example: canManage null, createdBy 7, my id 7 gives true; createdBy null gives false.
        return gift.createdBy != null && gift.createdBy == getMyUserId()
    }

    fun clearAuth() {
        // Both keys go in one edit, so token and user are removed together.
        prefs.edit().remove(PREF_TOKEN_KEY).remove(PREF_USER_KEY).apply()
    }

    // ================= HTTP 基础封装 =================

    suspend fun request(
        path: String,
        method: String = "GET",
        body: JSONObject? = null
    ): JSONObject {
        // path is appended as is, so it must start with "/" and carry any query string already
        // URL-encoded.
        val url = URL("$BASE_URL$path")
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            // Both timeouts are 15 seconds; a timeout surfaces as an IOException thrown out of
            // request.
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.setRequestProperty("Accept", "application/json")
            // 标记客户端平台
            conn.setRequestProperty("X-Client-Platform", "android")
            // 携带 Bearer Token
            val token = getAuthToken()
            if (!token.isNullOrEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer $token")
            }
            if (body != null) {
                // doOutput must be set before outputStream is requested; the body is sent as the
                // JSON text of the object.
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(body.toString())
                writer.flush()
                writer.close()
            }

            // Reading responseCode sends the request and waits for the status line.
            val code = conn.responseCode
            // The body is read before the status checks, so error replies can still supply a
            // message.
            val text = readResponse(conn, code)
            Log.d(TAG, "$method $path -> $code")

            // A 401 wipes the saved session before throwing AuthException, so later calls go out
            // without a token and callers can catch this case apart from other failures.
            if (code == 401) {
                clearAuth()
                throw AuthException("登录已失效，请重新登录")
            }
            if (code !in 200..299) {
                // The server's "message" field is used when present; a non-JSON body or a reply
                // without the field, e.g. an HTML page on HTTP 500, gives "请求失败（HTTP 500）".
                val msg = try { JSONObject(text).optString("message", "请求失败（HTTP $code）") }
                          catch (e: Exception) { "请求失败（HTTP $code）" }
                throw Exception(msg)
            }
            // An empty 2xx body becomes an empty object rather than a parse error.
            if (text.isBlank()) return JSONObject()
            val trimmed = text.trim()
            // A top-level array is wrapped under the key "array", e.g. "[{..},{..}]" becomes
            // {"array":[..]}; getGifts reads that key.
            if (trimmed.startsWith("[")) {
                return JSONObject().put("array", JSONArray(trimmed))
            }
            return JSONObject(trimmed)
        } finally {
            // Runs on both return and throw, so the connection is released on every path.
            conn.disconnect()
        }
    }

    private fun readResponse(conn: HttpURLConnection, code: Int): String {
        // For non-2xx statuses the body is on errorStream, which can be null when the server sent
        // none, giving "".
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        if (stream == null) return ""
        val reader = BufferedReader(InputStreamReader(stream))
        val sb = StringBuilder()
        var line: String?
        while (reader.readLine().also { line = it } != null) {
            sb.append(line)
        }
        reader.close()
        return sb.toString()
    }

    // ================= 认证接口 =================

    /** 登录 */
    suspend fun login(username: String, password: String): JSONObject {
        val body = JSONObject().apply {
            put("username", username)
            put("password", password)
        }
        // A non-2xx status throws before this point, so only a 2xx reply with success true stores
        // the session.
        val result = request("/api/login", "POST", body)
        // 登录成功后保存 token 和用户信息
        if (result.optBoolean("success")) {
            // A missing or empty token keeps any previously saved token, since passing "" to
            // saveAuthToken would remove it.
            val token = result.optString("token")?.takeIf { it.isNotEmpty() }
            if (token != null) saveAuthToken(token)
            val user = result.optJSONObject("user")
            if (user != null) saveUserJson(user)
        }
        return result
    }

    /** 登出 */
    suspend fun logout(): Boolean {
        // Any failure, AuthException included, yields false; the local session is cleared only
        // when the server answers 401.
        return try {
            val r = request("/api/logout", "POST")
            r.optBoolean("success")
        } catch (e: Exception) { false }
    }

    /** 注册权限查询 */
    suspend fun getRegisterPermission() = request("/api/register_permission")

    /** 获取注册验证码 */
    suspend fun getCaptcha() = request("/captcha")

    /** 注册 */
    suspend fun register(
        username: String, password: String, confirm: String,
        realName: String?, email: String?, phone: String?,
        captchaId: String, captchaCode: String
    ): JSONObject {
        // With org.json, putting a null value leaves the key out, so absent optional fields are
        // not sent; user_type and agree are always fixed.
        val body = JSONObject().apply {
            put("username", username)
            put("password", password)
            put("confirm_password", confirm)
            put("real_name", realName)
            put("email", email)
            put("phone", phone)
            put("user_type", "普通用户")
            put("agree", true)
            put("captcha_id", captchaId)
            put("captcha_code", captchaCode)
        }
        return request("/api/register", "POST", body)
    }

    // ================= 个人资料接口 =================

    suspend fun getProfile() = request("/api/profile")

    suspend fun updateProfile(realName: String?, email: String?, phone: String?): JSONObject {
        // Null arguments drop their keys from the body, as in register.
        val body = JSONObject().apply {
            put("real_name", realName)
            put("email", email)
            put("phone", phone)
        }
        return request("/api/update_profile", "POST", body)
    }

    suspend fun changePassword(current: String, newPwd: String, confirm: String): JSONObject {
        val body = JSONObject().apply {
            put("current_password", current)
            put("new_password", newPwd)
            put("confirm_password", confirm)
        }
        return request("/api/change_password", "POST", body)
    }

    // ================= 人情记录接口 =================

    suspend fun getGifts(): List<Gift> {
        val json = request("/api/gifts")
        // Relies on request wrapping array replies; an object reply gives an empty list.
        val arr = if (json.has("array")) json.getJSONArray("array") else JSONArray()
        return (0 until arr.length()).map { Gift.fromJSON(arr.getJSONObject(it)) }
    }

    suspend fun getGift(id: Int): Gift? {
        val json = request("/api/gift/$id")
        // Returns null when the reply has no "record" object.
        val record = json.optJSONObject("record") ?: return null
        return Gift.fromJSON(record)
    }

    suspend fun addGift(payload: JSONObject) = request("/api/add", "POST", payload)

    suspend fun updateGift(id: Int, payload: JSONObject) =
        request("/api/gift/$id", "PUT", payload)

    suspend fun deleteGift(id: Int) = request("/api/gift/$id", "DELETE")

    // ================= 事件接口 =================

    suspend fun getEvents(): List<EventItem> {
        val json = request("/api/events/list")
        val arr = json.optJSONArray("events") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val obj = arr.getJSONObject(i)
            // isNull is true for a missing or JSON-null id, and blank dates and locations become
            // null, e.g. {"id":null,"date":""} gives id null and date null.
            EventItem(
                id = if (obj.isNull("id")) null else obj.optInt("id"),
                name = obj.optString("name"),
                date = obj.optString("date").takeIf { it.isNotBlank() },
                type = obj.optString("type"),
                location = obj.optString("location").takeIf { it.isNotBlank() }
            )
        }
    }

    suspend fun createEvent(name: String, date: String, location: String, theme: String, eventType: String): JSONObject {
        val body = JSONObject().apply {
            put("name", name)
            put("date", date)
            put("location", location)
            put("theme", theme)
            put("event_type", eventType)
        }
        return request("/api/create_event", "POST", body)
    }

    // ================= 家庭系统 =================

    suspend fun getFamilies() = request("/api/families")

    suspend fun createFamily(name: String, description: String): JSONObject {
        val body = JSONObject().apply {
            put("family_name", name)
            put("description", description)
        }
        return request("/api/family/create", "POST", body)
    }

    suspend fun joinFamily(inviteCode: String, message: String? = null): JSONObject {
        val body = JSONObject().apply {
            put("invite_code", inviteCode)
            // The message key is sent only for a non-empty message.
            if (!message.isNullOrEmpty()) put("message", message)
        }
        return request("/api/family/join", "POST", body)
    }

    suspend fun getFamilyJoinApplications(status: String? = "待审核"): JSONObject {
        // status is URL-encoded into the query; by default the call asks for "待审核" applications,
        // and null leaves the query out.
        return request("/api/family/join-applications" + (status?.let { "?status=${java.net.URLEncoder.encode(it, "UTF-8")}" } ?: ""))
    }

    suspend fun getMyJoinApplications(): JSONObject {
        return request("/api/family/join-applications/mine")
    }

    suspend fun approveJoinApplication(id: Int): JSONObject {
        return request("/api/family/join-applications/$id/approve", "POST")
    }

    suspend fun rejectJoinApplication(id: Int, note: String): JSONObject {
        return request("/api/family/join-applications/$id/reject", "POST", JSONObject().apply {
            put("review_note", note)
        })
    }

    suspend fun cancelJoinApplication(id: Int): JSONObject {
        return request("/api/family/join-applications/$id/cancel", "POST")
    }

    suspend fun getFamilyMembers(familyId: Int) = request("/api/family/$familyId/members")

    suspend fun leaveFamily() = request("/api/family/leave", "POST")

    suspend fun disbandFamily() = request("/api/family/disband", "POST")

    // ================= 应用 =================

    suspend fun getAppLatest(): JSONObject = request("/api/app/latest")

    // ================= 最近记录 =================

    /**
     * 按事件名称获取最近的人情记录，请求或解析失败时返回空列表
     */
    suspend fun getRecentGifts(eventName: String): List<Gift> {
        // Encoding keeps spaces, "&" and non-ASCII characters in the name from breaking the query.
        val encoded = java.net.URLEncoder.encode(eventName, "UTF-8")
        // Network, HTTP and parse failures all return an empty list, so callers cannot tell "no
        // records" from an error; a 401 still clears the session inside request.
        val json = try {
            request("/api/recent-gifts?event_name=$encoded")
        } catch (e: Exception) {
            return emptyList()
        }
        return try {
            val arr = json.optJSONArray("data") ?: return emptyList()
            (0 until arr.length()).map { Gift.fromJSON(arr.getJSONObject(it)) }
        } catch (e: Exception) {
            return emptyList()
        }
    }

    // ================= 随礼模块 =================

    suspend fun getSuiliRecords(filters: Map<String, String> = emptyMap()): SuiliListResult {
        // Blank filter values are dropped and keys and values are encoded, e.g. {"keyword":"a
        // b","type":""} gives "/api/suili/list?keyword=a+b".
        val query = filters.filterValues { it.isNotBlank() }.entries
            .joinToString("&") { (key, value) ->
                "${java.net.URLEncoder.encode(key, "UTF-8")}=${java.net.URLEncoder.encode(value, "UTF-8")}"
            }
        val path = if (query.isEmpty()) "/api/suili/list" else "/api/suili/list?$query"
        val json = request(path)
        val arr = json.optJSONArray("records") ?: JSONArray()
        // Array elements that are not objects are skipped.
        val records = (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(SuiliRecord::fromJSON) }
        val stats = json.optJSONObject("stats")
        return SuiliListResult(
            records = records,
            totalCount = stats?.optInt("total_count") ?: records.size,
            totalAmount = stats?.optDouble("total_amount") ?: 0.0,
            returnedCount = stats?.optInt("returned_count") ?: 0,
            yearCount = stats?.optInt("year_count") ?: 0,
            yearAmount = stats?.optDouble("year_amount") ?: 0.0,
            relationships = jsonStringList(json, "relationships", SuiliRecord.DEFAULT_RELATIONSHIPS),
            eventTypes = jsonStringList(json, "event_types", SuiliRecord.DEFAULT_EVENT_TYPES),
            giftCategories = jsonStringList(json, "gift_categories", SuiliRecord.DEFAULT_GIFT_CATEGORIES),
            returnUnits = jsonStringList(json, "return_units", SuiliRecord.DEFAULT_RETURN_UNITS)
        )
    }

    suspend fun addSuili(payload: JSONObject) = request("/api/suili/add", "POST", payload)

    suspend fun updateSuili(id: Int, payload: JSONObject) = request("/api/suili/$id/edit", "POST", payload)

    suspend fun deleteSuili(id: Int) = request("/api/suili/$id/delete", "POST")

    private fun jsonStringList(json: JSONObject, key: String, fallback: List<String>): List<String> {
        val arr = json.optJSONArray(key) ?: return fallback
        // Blank entries are dropped, and an empty result uses the SuiliRecord defaults.
        val list = (0 until arr.length()).mapNotNull { i -> arr.optString(i).takeIf { it.isNotBlank() } }
        return if (list.isEmpty()) fallback else list
    }
}
