/*
 * Stand-in for the app's content and sign-in server, which can't be reached here. A small HTTP
 * server on 127.0.0.1 (okhttp's MockWebServer with a dispatcher of ours) answering the paths of
 * FlowerBaodianApi from the data file stubs/server/baodian.json (whose "{base}" stands for this
 * server's /api/ URL; images/ answers a small picture), and of AuthApiService: send_code
 * issues a fresh code and prints it in place of an SMS, login accepts only that code for that
 * phone, me answers the user of the bearer token. Every answer is the envelope that ApiResponse
 * reads: {code, message, data}, code 1 on success.
 */
package com.example.androidemptyproject.standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.InetAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class StandInServer(
    private val dataFile: File = File("stubs/server/baodian.json"),
    /** Where an issued code goes in place of an SMS. */
    private val sms: (phone: String, code: String) -> Unit = { phone, code ->
        println("[stand-in SMS] verification code for $phone: $code")
    },
) {
    private val gson = Gson()
    private lateinit var data: JsonObject
    private val random = SecureRandom()
    private val codes = HashMap<String, String>()
    private val users = HashMap<String, Map<String, Any?>>()
    private val tokens = HashMap<String, String>()
    private val server = MockWebServer()

    /** Starts on a free port and returns the base URL the app's NetworkManager.init takes. */
    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@StandInServer) {
                answer(request)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        val base = server.url("/api/").toString()
        data = JsonParser.parseString(dataFile.readText().replace("{base}", base)).asJsonObject
        return base
    }

    fun shutdown() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return fail(400, "请求无效")
        val path = url.encodedPath.removePrefix("/api/")
        return when {
            request.method == "GET" && path == "flower-baodian/v1/modules" -> ok(items("modules", url))
            request.method == "GET" && path == "flower-baodian/v1/categories" -> ok(items("categories", url))
            request.method == "GET" && path == "flower-baodian/v1/articles" -> articles(url)
            request.method == "GET" && path.startsWith("flower-baodian/v1/articles/") ->
                article(path.substringAfterLast('/').toIntOrNull())
            request.method == "GET" && path == "flower-baodian/v1/calendar" -> ok(items("calendar", url))
            request.method == "GET" && path.startsWith("images/") ->
                MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(PICTURE))
            request.method == "POST" && path == "auth/send_code/v2" -> sendCode(body(request))
            request.method == "POST" && path == "auth/login/v2" -> login(body(request))
            request.method == "GET" && path == "auth/me/v2" -> me(request.getHeader("Authorization"))
            else -> fail(404, "接口不存在")
        }
    }

    /** Rows of a list filtered by the query parameters that name their fields, in sort order. */
    private fun rows(list: String, url: HttpUrl): List<JsonObject> {
        val filters = mapOf(
            "module_code" to url.queryParameter("module_code"),
            "category_id" to url.queryParameter("category_id"),
            "month" to url.queryParameter("month"),
            "region_name" to url.queryParameter("region_name"),
        ).filterValues { !it.isNullOrEmpty() }
        return data.getAsJsonArray(list).map { it.asJsonObject }
            .filter { row -> filters.all { (field, value) -> !row.has(field) || row.get(field).asString == value } }
            .sortedBy { it.get("sort_order")?.asInt ?: 0 }
    }

    private fun items(list: String, url: HttpUrl) = mapOf("items" to rows(list, url))

    private fun articles(url: HttpUrl): MockResponse {
        val all = rows("articles", url).map { row -> JsonObject().also { copy -> row.entrySet().filter { it.key != "content_html" }.forEach { copy.add(it.key, it.value) } } }
        val page = url.queryParameter("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val size = url.queryParameter("page_size")?.toIntOrNull()?.coerceIn(1, 100) ?: 20
        val items = all.drop((page - 1) * size).take(size)
        return ok(mapOf("items" to items, "total" to all.size, "page" to page, "page_size" to size))
    }

    private fun article(id: Int?): MockResponse {
        val row = data.getAsJsonArray("articles").map { it.asJsonObject }.firstOrNull { it.get("id").asInt == id }
        return if (row == null) fail(404, "文章不存在") else ok(row)
    }

    private fun body(request: RecordedRequest): JsonObject =
        runCatching { JsonParser.parseString(request.body.readUtf8()).asJsonObject }.getOrDefault(JsonObject())

    private fun JsonObject.text(name: String): String = get(name)?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()

    private fun sendCode(req: JsonObject): MockResponse {
        val phone = req.text("phone")
        if (!PHONE.matches(phone)) return fail(400, "手机号格式不正确")
        val code = (0 until 6).joinToString("") { random.nextInt(10).toString() }
        codes[phone] = code
        sms(phone, code)
        return ok(mapOf("expires_in" to 300))
    }

    private fun login(req: JsonObject): MockResponse {
        val phone = req.text("phone")
        val code = req.text("code")
        if (phone.isEmpty() || code.isEmpty()) return fail(400, "请填写手机号和验证码")
        if (codes[phone] == null || codes[phone] != code) return fail(401, "验证码错误或已失效")
        codes.remove(phone)
        val user = users.getOrPut(phone) {
            mapOf("id" to (users.size + 1).toLong(), "phone" to phone, "nickname" to "", "avatar" to "")
        }
        val token = UUID.randomUUID().toString()
        tokens[token] = phone
        return ok(mapOf("access_token" to token, "token_type" to "Bearer", "user" to user))
    }

    private fun me(authorization: String?): MockResponse {
        val phone = authorization?.removePrefix("Bearer ")?.let { tokens[it] } ?: return fail(401, "未登录")
        return ok(users[phone])
    }

    private fun ok(payload: Any?) = envelope(1, "ok", payload)

    private fun fail(code: Int, message: String) = envelope(code, message, null)

    private fun envelope(code: Int, message: String, payload: Any?): MockResponse =
        MockResponse()
            .setHeader("Content-Type", "application/json; charset=utf-8")
            .setBody(gson.toJson(mapOf("code" to code, "message" to message, "data" to payload)))

    private companion object {
        val PHONE = Regex("1\\d{10}")

        /** A 2×2 green PNG. */
        val PICTURE: ByteArray = Base64.getDecoder()
            .decode("iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAYAAABytg0kAAAAEUlEQVR42mNI2531H4QZYAwAWIYKKdep/ucAAAAASUVORK5CYII=")
    }
}
