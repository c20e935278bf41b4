/*
 * Stand-in for the gift ledger's backend, which can't be had here: a small JSON-over-HTTP server
 * on the JDK's built-in HTTP server, holding its data in memory. It serves every endpoint that
 * ApiService calls, with the fields that the screens read, and does the real work: accounts and
 * bearer tokens, captcha-checked registration, gift records shared inside a family, events,
 * families with join applications, and the user's suili records. Its first accounts come from
 * stubs/accounts.json; registration adds more.
 *
 * Settings (JVM system properties): stub.port (8765; 0 picks a free port), stub.accounts (the
 * data file), stub.allow_register (true), stub.app_version (2.0.3) and stub.app_url.
 * Run: see the README; ApiService is pointed at it by -Dgiftregistry.base_url.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.UUID
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class StubServer(
    port: Int = Integer.getInteger("stub.port", 8765),
    accountsFile: String = System.getProperty("stub.accounts", "stubs/accounts.json"),
    private val allowRegister: Boolean = System.getProperty("stub.allow_register", "true").toBoolean(),
    private val appVersion: String = System.getProperty("stub.app_version", "2.0.3"),
    private val appUrl: String = System.getProperty("stub.app_url", "http://127.0.0.1/app-latest.apk")
) {
    private class User(val id: Int, val username: String, var password: String, var realName: String,
                       var email: String, var phone: String, val userType: String)
    private class Family(val id: Int, var name: String, val description: String, val ownerId: Int,
                         val inviteCode: String, val members: MutableList<Int>)
    private class Application(val id: Int, val familyId: Int, val userId: Int, val message: String,
                              var status: String, val createdAt: String, var reviewNote: String = "")

    private val users = mutableListOf<User>()
    private val tokens = mutableMapOf<String, Int>()
    internal val captchas = mutableMapOf<String, String>()
    private val gifts = mutableListOf<JSONObject>()
    private val events = mutableListOf<JSONObject>()
    private val families = mutableListOf<Family>()
    private val applications = mutableListOf<Application>()
    private val suili = mutableListOf<JSONObject>()
    private var nextId = 1

    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port

    init {
        val seed = JSONArray(File(accountsFile).readText())
        for (i in 0 until seed.length()) {
            val a = seed.getJSONObject(i)
            users.add(User(nextId++, a.getString("username"), a.getString("password"), a.optString("real_name"),
                a.optString("email"), a.optString("phone"), a.optString("user_type", "普通用户")))
        }
        server.createContext("/") { ex ->
            val reply = try {
                synchronized(this) { route(ex) }
            } catch (e: Exception) {
                Reply(500, fail("服务器错误：${e.message}"))
            }
            val bytes = reply.body.toByteArray(Charsets.UTF_8)
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(reply.code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
    }

    fun start(): StubServer { server.start(); return this }

    fun stop() = server.stop(0)

    private class Reply(val code: Int, val body: String)

    private fun ok(json: JSONObject) = Reply(200, json.toString())
    private fun fail(message: String) = JSONObject().put("success", false).put("message", message).toString()
    private fun refuse(message: String) = Reply(200, fail(message))
    private fun done(message: String) = JSONObject().put("success", true).put("message", message)
    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())

    // ================= routing =================

    private fun route(ex: HttpExchange): Reply {
        val method = ex.requestMethod
        val path = ex.requestURI.path
        val query = parseQuery(ex.requestURI.rawQuery)
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)

        when ("$method $path") {
            "POST /api/login" -> return login(body)
            "GET /api/register_permission" -> return ok(JSONObject().put("success", true).put("allow_normal", allowRegister))
            "GET /captcha" -> return captcha()
            "POST /api/register" -> return register(body)
        }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val me = users.firstOrNull { it.id == tokens[token] } ?: return Reply(401, fail("未登录或登录已失效"))
        val id = Regex("\\d+").find(path)?.value?.toInt() ?: -1
        val shape = path.replace(Regex("/\\d+(/|$)"), "/{id}$1")
        return when ("$method $shape") {
            "POST /api/logout" -> { tokens.remove(token); ok(done("已退出登录")) }
            "GET /api/profile" -> ok(JSONObject().put("success", true).put("user", userJson(me)))
            "POST /api/update_profile" -> updateProfile(me, body)
            "POST /api/change_password" -> changePassword(me, body)
            "GET /api/gifts" -> Reply(200, JSONArray(visibleGifts(me).map { giftJson(me, it) }).toString())
            "GET /api/gift/{id}" -> getGift(me, id)
            "PUT /api/gift/{id}" -> updateGift(me, id, body)
            "DELETE /api/gift/{id}" -> deleteGift(me, id)
            "POST /api/add" -> addGift(me, body)
            "GET /api/recent-gifts" -> recentGifts(me, query["event_name"].orEmpty())
            "GET /api/events/list" -> listEvents(me)
            "POST /api/create_event" -> createEvent(me, body)
            "GET /api/families" -> listFamilies(me)
            "POST /api/family/create" -> createFamily(me, body)
            "POST /api/family/join" -> joinFamily(me, body)
            "GET /api/family/join-applications" -> ownerApplications(me, query["status"])
            "GET /api/family/join-applications/mine" -> myApplications(me)
            "POST /api/family/join-applications/{id}/approve" -> review(me, id, "已通过", "")
            "POST /api/family/join-applications/{id}/reject" -> review(me, id, "已拒绝", body.optString("review_note"))
            "POST /api/family/join-applications/{id}/cancel" -> cancelApplication(me, id)
            "GET /api/family/{id}/members" -> members(me, id)
            "POST /api/family/leave" -> leaveFamily(me)
            "POST /api/family/disband" -> disbandFamily(me)
            "GET /api/suili/list" -> listSuili(me, query)
            "POST /api/suili/add" -> saveSuili(me, null, body)
            "POST /api/suili/{id}/edit" -> saveSuili(me, id, body)
            "POST /api/suili/{id}/delete" -> deleteSuili(me, id)
            "GET /api/app/latest" -> ok(JSONObject().put("success", true).put("version", appVersion).put("url", appUrl))
            else -> Reply(404, fail("接口不存在：$method $path"))
        }
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split("&").filter { it.contains("=") }.associate {
            val (k, v) = it.split("=", limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    // ================= accounts =================

    private fun userJson(u: User) = JSONObject().put("id", u.id).put("username", u.username)
        .put("real_name", u.realName).put("email", u.email).put("phone", u.phone).put("user_type", u.userType)

    private fun login(body: JSONObject): Reply {
        val account = body.optString("username").trim()
        val user = users.firstOrNull { account.isNotEmpty() && (it.username == account || it.phone == account || it.email == account) }
        if (user == null || user.password != body.optString("password")) return refuse("账号或密码错误")
        val token = UUID.randomUUID().toString()
        tokens[token] = user.id
        return ok(done("登录成功").put("token", token).put("user", userJson(user)))
    }

    private fun captcha(): Reply {
        val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val code = (1..5).map { chars.random() }.joinToString("")
        val id = UUID.randomUUID().toString()
        captchas[id] = code
        System.setProperty("java.awt.headless", "true")
        val image = BufferedImage(120, 44, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color(255, 248, 225); fillRect(0, 0, 120, 44)
            color = Color(142, 0, 0); font = Font(Font.MONOSPACED, Font.BOLD, 26)
            drawString(code, 12, 32)
            dispose()
        }
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        return ok(JSONObject().put("success", true).put("captcha_id", id)
            .put("image", "data:image/png;base64," + Base64.getEncoder().encodeToString(png)))
    }

    private fun register(body: JSONObject): Reply {
        if (!allowRegister) return refuse("服务器当前未开放新用户注册")
        // A code is checked once: a wrong guess uses it up, and the app then loads a new image.
        val expected = captchas.remove(body.optString("captcha_id"))
        if (expected == null || !expected.equals(body.optString("captcha_code"), ignoreCase = true)) return refuse("验证码错误或已过期")
        val username = body.optString("username").trim()
        val password = body.optString("password")
        when {
            username.isEmpty() || password.isEmpty() -> return refuse("请填写用户名和密码")
            password != body.optString("confirm_password") -> return refuse("两次输入的密码不一致")
            password.length < 8 -> return refuse("密码长度至少8位")
            listOf("real_name", "email", "phone").any { body.optString(it).isBlank() } -> return refuse("请填写姓名、邮箱和手机号")
            users.any { it.username == username } -> return refuse("用户名已存在")
        }
        users.add(User(nextId++, username, password, body.optString("real_name"), body.optString("email"),
            body.optString("phone"), "普通用户"))
        return ok(done("注册成功"))
    }

    private fun updateProfile(me: User, body: JSONObject): Reply {
        val fields = listOf("real_name", "email", "phone").map { body.optString(it).trim() }
        if (fields.any { it.isEmpty() }) return refuse("姓名、邮箱、手机号不能为空")
        me.realName = fields[0]; me.email = fields[1]; me.phone = fields[2]
        return ok(done("资料已更新"))
    }

    private fun changePassword(me: User, body: JSONObject): Reply {
        val newPwd = body.optString("new_password")
        return when {
            body.optString("current_password") != me.password -> refuse("当前密码错误")
            newPwd != body.optString("confirm_password") -> refuse("两次输入的新密码不一致")
            newPwd.length < 6 -> refuse("新密码长度至少6位")
            else -> { me.password = newPwd; ok(done("密码已修改")) }
        }
    }

    // ================= gifts and events =================

    private fun familyOf(user: User) = families.firstOrNull { user.id in it.members }

    /** The user's own records and those of the other members of the user's family, newest first. */
    private fun visibleGifts(me: User): List<JSONObject> {
        val ids = familyOf(me)?.members ?: listOf(me.id)
        return gifts.filter { it.getInt("created_by") in ids }.sortedByDescending { it.getInt("id") }
    }

    private fun canManage(me: User, gift: JSONObject) = me.userType == "系统用户" || gift.getInt("created_by") == me.id

    private fun giftJson(me: User, gift: JSONObject) = JSONObject(gift.toString()).put("can_manage", canManage(me, gift))

    private val giftFields = listOf("name", "relationship", "gift_type", "gift_description", "amount", "money_type",
        "money_amount", "gift_category", "gift_name", "event_name", "event_date", "phone", "address", "notes")

    private fun copyGiftFields(from: JSONObject, to: JSONObject): String? {
        if (from.optString("name").isBlank()) return "请输入姓名"
        if (from.optString("event_name").isBlank()) return "请先选择或创建事件"
        // A field the app leaves out stays out, as the app reads a missing text field as empty.
        for (key in giftFields) if (from.has(key)) to.put(key, from.get(key)) else to.remove(key)
        return null
    }

    private fun addGift(me: User, body: JSONObject): Reply {
        val gift = JSONObject().put("id", nextId++).put("created_by", me.id).put("created_at", now())
        copyGiftFields(body, gift)?.let { return refuse(it) }
        gifts.add(gift)
        return ok(done("录入成功").put("id", gift.getInt("id")))
    }

    private fun findGift(me: User, id: Int) = visibleGifts(me).firstOrNull { it.getInt("id") == id }

    private fun getGift(me: User, id: Int): Reply {
        val gift = findGift(me, id) ?: return Reply(404, fail("记录不存在"))
        return ok(JSONObject().put("success", true).put("record", giftJson(me, gift)))
    }

    private fun updateGift(me: User, id: Int, body: JSONObject): Reply {
        val gift = findGift(me, id) ?: return Reply(404, fail("记录不存在"))
        if (!canManage(me, gift)) return refuse("无权修改该记录")
        copyGiftFields(body, gift)?.let { return refuse(it) }
        return ok(done("更新成功"))
    }

    private fun deleteGift(me: User, id: Int): Reply {
        val gift = findGift(me, id) ?: return Reply(404, fail("记录不存在"))
        if (!canManage(me, gift)) return refuse("无权删除该记录")
        gifts.remove(gift)
        return ok(done("已删除"))
    }

    private fun recentGifts(me: User, eventName: String): Reply {
        val list = gifts.filter { it.getInt("created_by") == me.id && it.optString("event_name") == eventName }
            .sortedByDescending { it.getInt("id") }.take(10)
        return ok(JSONObject().put("success", true).put("data", JSONArray(list.map { giftJson(me, it) })))
    }

    /** The user's events, then as legacy events the names that only the user's older records give. */
    private fun listEvents(me: User): Reply {
        val own = events.filter { it.getInt("created_by") == me.id }
        val names = own.map { it.getString("name") }.toSet()
        val legacy = gifts.filter { it.getInt("created_by") == me.id }.map { it.optString("event_name") }
            .filter { it.isNotBlank() && it !in names }.distinct()
            .map { JSONObject().put("id", JSONObject.NULL).put("name", it).put("date", "").put("type", "legacy").put("location", "") }
        return ok(JSONObject().put("success", true).put("events", JSONArray(own + legacy)))
    }

    private fun createEvent(me: User, body: JSONObject): Reply {
        val name = body.optString("name").trim()
        val type = body.optString("event_type")
        when {
            name.isEmpty() -> return refuse("请输入事件名称")
            body.optString("date").isBlank() -> return refuse("请选择事件日期")
            type != "red" && type != "white" -> return refuse("事件类型无效")
            events.any { it.getInt("created_by") == me.id && it.getString("name") == name } -> return refuse("事件「$name」已存在")
        }
        val event = JSONObject().put("id", nextId++).put("name", name).put("date", body.optString("date"))
            .put("type", type).put("location", body.optString("location")).put("theme", body.optString("theme"))
            .put("created_by", me.id)
        events.add(event)
        return ok(done("事件已创建").put("id", event.getInt("id")))
    }

    // ================= families =================

    private fun listFamilies(me: User): Reply {
        val list = JSONArray()
        familyOf(me)?.let { f ->
            list.put(JSONObject().put("id", f.id).put("family_name", f.name)
                .put("creator_name", users.first { it.id == f.ownerId }.let { it.realName.ifBlank { it.username } })
                .put("member_count", f.members.size).put("description", f.description)
                .put("is_owner", f.ownerId == me.id).put("invite_code", f.inviteCode))
        }
        return ok(JSONObject().put("success", true).put("families", list))
    }

    private fun createFamily(me: User, body: JSONObject): Reply {
        val name = body.optString("family_name").trim()
        if (name.isEmpty()) return refuse("请输入家庭名称")
        if (familyOf(me) != null) return refuse("你已加入一个家庭")
        val code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
        val family = Family(nextId++, name, body.optString("description").trim(), me.id, code, mutableListOf(me.id))
        families.add(family)
        return ok(done("家庭创建成功").put("family_id", family.id).put("invite_code", code))
    }

    private fun joinFamily(me: User, body: JSONObject): Reply {
        val family = families.firstOrNull { it.inviteCode == body.optString("invite_code").trim().uppercase() }
            ?: return refuse("邀请码无效")
        if (familyOf(me) != null) return refuse("你已加入一个家庭")
        if (applications.any { it.userId == me.id && it.familyId == family.id && it.status == "待审核" }) return refuse("已有待审核的申请")
        applications.add(Application(nextId++, family.id, me.id, body.optString("message"), "待审核", now()))
        return ok(done("申请已提交，请等待户主审核"))
    }

    private fun ownerApplications(me: User, status: String?): Reply {
        val family = familyOf(me)?.takeIf { it.ownerId == me.id } ?: return refuse("只有家庭创建者可以审核申请")
        val list = applications.filter { it.familyId == family.id && (status.isNullOrEmpty() || it.status == status) }.map { a ->
            val u = users.first { it.id == a.userId }
            JSONObject().put("id", a.id).put("real_name", u.realName).put("username", u.username)
                .put("relationship", "").put("created_at", a.createdAt).put("message", a.message)
        }
        return ok(JSONObject().put("success", true).put("applications", JSONArray(list)))
    }

    private fun myApplications(me: User): Reply {
        val list = applications.filter { it.userId == me.id }.map { a ->
            JSONObject().put("id", a.id).put("family_name", families.firstOrNull { it.id == a.familyId }?.name ?: "")
                .put("code_type", "邀请码").put("status", a.status).put("created_at", a.createdAt)
                .put("review_note", a.reviewNote)
        }
        return ok(JSONObject().put("success", true).put("applications", JSONArray(list)))
    }

    private fun review(me: User, id: Int, status: String, note: String): Reply {
        val app = applications.firstOrNull { it.id == id } ?: return Reply(404, fail("申请不存在"))
        val family = families.first { it.id == app.familyId }
        if (family.ownerId != me.id) return refuse("只有家庭创建者可以审核申请")
        if (app.status != "待审核") return refuse("该申请已处理")
        if (status == "已通过") {
            val applicant = users.first { it.id == app.userId }
            if (familyOf(applicant) != null) return refuse("申请人已加入其他家庭")
            family.members.add(applicant.id)
        }
        app.status = status
        app.reviewNote = note
        return ok(done(if (status == "已通过") "已同意加入" else "已拒绝申请"))
    }

    private fun cancelApplication(me: User, id: Int): Reply {
        val app = applications.firstOrNull { it.id == id && it.userId == me.id } ?: return Reply(404, fail("申请不存在"))
        if (app.status != "待审核") return refuse("该申请已处理，无法撤回")
        applications.remove(app)
        return ok(done("已撤回申请"))
    }

    private fun members(me: User, familyId: Int): Reply {
        val family = familyOf(me)?.takeIf { it.id == familyId } ?: return refuse("你不是该家庭成员")
        val list = family.members.map { uid ->
            JSONObject().put("user_id", uid).put("username", users.first { it.id == uid }.username)
                .put("role", if (uid == family.ownerId) "创建者" else "成员")
        }
        return ok(JSONObject().put("success", true).put("members", JSONArray(list)))
    }

    private fun leaveFamily(me: User): Reply {
        val family = familyOf(me) ?: return refuse("你还没有加入家庭")
        if (family.ownerId == me.id) return refuse("创建者不能退出家庭，请解散家庭")
        family.members.remove(me.id)
        return ok(done("已退出家庭"))
    }

    private fun disbandFamily(me: User): Reply {
        val family = familyOf(me) ?: return refuse("你还没有加入家庭")
        if (family.ownerId != me.id) return refuse("只有家庭创建者可以解散家庭")
        families.remove(family)
        applications.removeAll { it.familyId == family.id }
        return ok(done("家庭已解散"))
    }

    // ================= suili =================

    private val relationships = listOf("亲戚", "朋友", "同事", "同学", "邻居", "家人", "其他")
    private val eventTypes = listOf("婚宴", "寿宴", "满月", "乔迁", "升学", "开业", "白事", "生日", "其他")
    private val giftCategories = listOf("礼金", "礼品", "其他")
    private val returnUnits = listOf("箱", "瓶", "盒", "提", "袋", "份", "斤", "条", "副", "套", "只", "个")

    private fun listSuili(me: User, q: Map<String, String>): Reply {
        val keyword = q["quick_search"].orEmpty()
        val records = suili.filter { r ->
            r.getInt("user_id") == me.id &&
                (keyword.isEmpty() || listOf("host_name", "event_name", "gift_name", "banquet_place", "notes", "phone", "address")
                    .any { r.optString(it).contains(keyword, ignoreCase = true) }) &&
                (q["relationship"].isNullOrEmpty() || r.optString("relationship") == q["relationship"]) &&
                (q["event_name"].isNullOrEmpty() || r.optString("event_name") == q["event_name"]) &&
                (q["date_from"].isNullOrEmpty() || r.optString("event_date").let { it.isNotEmpty() && it >= q["date_from"]!! }) &&
                (q["date_to"].isNullOrEmpty() || r.optString("event_date").let { it.isNotEmpty() && it <= q["date_to"]!! }) &&
                (q["is_returned"].isNullOrEmpty() || r.getInt("is_returned").toString() == q["is_returned"])
        }.sortedByDescending { it.getInt("id") }
        fun amount(r: JSONObject) = if (r.isNull("money_amount")) 0.0 else r.getDouble("money_amount")
        val year = SimpleDateFormat("yyyy").format(Date())
        val thisYear = records.filter { it.optString("event_date").startsWith(year) }
        val stats = JSONObject().put("total_count", records.size).put("total_amount", records.sumOf(::amount))
            .put("returned_count", records.count { it.getInt("is_returned") == 1 })
            .put("year_count", thisYear.size).put("year_amount", thisYear.sumOf(::amount))
        return ok(JSONObject().put("success", true).put("records", JSONArray(records)).put("stats", stats)
            .put("relationships", JSONArray(relationships)).put("event_types", JSONArray(eventTypes))
            .put("gift_categories", JSONArray(giftCategories)).put("return_units", JSONArray(returnUnits)))
    }

    private fun saveSuili(me: User, id: Int?, body: JSONObject): Reply {
        val record = if (id == null) JSONObject().put("id", nextId++).put("user_id", me.id)
                     else suili.firstOrNull { it.getInt("id") == id && it.getInt("user_id") == me.id } ?: return Reply(404, fail("记录不存在"))
        val host = body.optString("host_name").trim()
        if (host.isEmpty()) return refuse("请填写宴席主人姓名")
        fun number(key: String) = body.optString(key).trim().let { if (it.isEmpty()) null else it.toDoubleOrNull() ?: -1.0 }
        val money = number("money_amount")
        val quantity = number("return_quantity")
        if (money != null && money < 0) return refuse("礼金金额无效")
        if (quantity != null && quantity <= 0) return refuse("回礼数量必须大于 0")
        for (key in listOf("relationship", "event_name", "event_date", "gift_category", "gift_name", "banquet_place",
                "phone", "address", "notes", "return_gift_name", "return_unit")) record.put(key, body.optString(key).trim())
        record.put("host_name", host).put("money_amount", money ?: JSONObject.NULL)
            .put("return_quantity", quantity ?: JSONObject.NULL)
            .put("attend_count", body.optString("attend_count").trim().toIntOrNull() ?: 1)
            .put("is_returned", if (body.optString("is_returned") == "1") 1 else 0)
        if (id == null) suili.add(record)
        return ok(done(if (id == null) "已记录" else "已更新"))
    }

    private fun deleteSuili(me: User, id: Int): Reply {
        val removed = suili.removeAll { it.getInt("id") == id && it.getInt("user_id") == me.id }
        return if (removed) ok(done("已删除")) else Reply(404, fail("记录不存在"))
    }
}

fun main() {
    val server = StubServer().start()
    println("Stand-in backend on http://127.0.0.1:${server.port}")
}
