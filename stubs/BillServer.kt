// Stand-in for the app's bill server (BuildConfig.API_BASE_URL): in memory, on 127.0.0.1.
// Its /query is a plain stand-in for the real question answering.
package stubs

import com.sun.net.httpserver.*
import java.io.*
import java.math.BigDecimal
import java.net.*
import java.time.LocalDate
import java.util.UUID
import net.lingala.zip4j.exception.*
import net.lingala.zip4j.io.inputstream.*
import net.lingala.zip4j.io.outputstream.*
import net.lingala.zip4j.model.*
import net.lingala.zip4j.model.enums.*
import org.json.*

class BillServer {
    class Fail(val code: Int, message: String) : Exception(message)
    class User(val name: String, val password: String, val demo: Boolean) {
        val rows = mutableListOf<JSONObject>()
        val imports = mutableListOf<JSONObject>()
        val files = mutableMapOf<String, ByteArray>()
    }

    private val header = "date,description,amount,category"
    private val users = mutableMapOf<String, User>()
    private val sessions = mutableMapOf<String, User>()
    private var next = 0
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/") { exchange ->
            val (status, out) = try { 200 to handle(exchange) } catch (error: Fail) { error.code to json("error" to error.message) }
            val bytes = out.toString().toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        http.start()
    }

    private fun login(user: User) = UUID.randomUUID().toString().let { users[user.name] = user; sessions[it] = user; json("token" to it) }

    private fun handle(exchange: HttpExchange): Any {
        val path = exchange.requestURI.path
        val id = Regex("\\d+").find(path)?.value
        val route = exchange.requestMethod + " " + path.replace(id.orEmpty(), "")
        val parameter = URLDecoder.decode(exchange.requestURI.rawQuery.orEmpty().substringAfter("="), "UTF-8")
        val bytes = exchange.requestBody.readBytes()
        val body = if (bytes.isEmpty() || route == "POST /imports") JSONObject() else JSONObject(String(bytes))
        val name = body.optString("username")
        val password = body.optString("password")
        when (route) {
            "POST /auth/demo" -> return login(User("演示${++next}", "", true))
            "POST /auth/login" -> return login(users[name]?.takeIf { it.password == password } ?: throw Fail(403, "用户名或密码错误"))
            "POST /auth/register" -> {
                if (name.isEmpty() || password.isEmpty()) throw Fail(400, "请填写用户名和密码")
                if (!body.optBoolean("consent")) throw Fail(400, "请先同意隐私政策")
                if (name in users) throw Fail(409, "用户名已被注册")
                return login(User(name, password, false))
            }
        }
        val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        val user = sessions[token] ?: throw Fail(401, "登录已失效")
        val import = user.imports.find { it["id"] == id }
        val listed = user.rows.filter { "${it["date"]}".startsWith(parameter) }.sortedBy { "${it["date"]}" }
        return when (route) {
            "POST /auth/logout" -> json().also { sessions.remove(token) }
            "GET /me" -> json("username" to user.name, "demo" to user.demo)
            "DELETE /me" -> json().also { users.remove(user.name); sessions.values.removeAll { it == user } }
            "GET /transactions" -> json("items" to JSONArray(listed))
            "GET /summary" -> json("month" to parameter, "count" to listed.size, "needs_review" to listed.count { it["needs_review"] == true },
                "income" to listed.sumOf { amount(it).max(BigDecimal.ZERO) }, "expense" to listed.sumOf { amount(it).min(BigDecimal.ZERO).negate() })
            "GET /imports" -> json("items" to JSONArray(user.imports))
            "POST /imports" -> receive(user, parameter, bytes)
            "POST /imports//unlock" -> try {
                add(user, import ?: throw Fail(404, "没有该批次"), unzip(user.files[id]!!, password))
            } catch (error: ZipException) {
                json("status" to "locked", "error" to "解压密码错误")
            }
            "DELETE /imports/" -> json().also {
                user.imports.remove(import ?: throw Fail(404, "没有该批次"))
                user.rows.removeAll { it["import_id"] == id }
                user.files.remove(id)
            }
            "PATCH /transactions/" -> (user.rows.find { it["id"] == id } ?: throw Fail(404, "没有该记录")).also { row ->
                body.keys().forEach { row.put(it, body[it]) }
            }
            "POST /demo/seed" -> receive(user, "演示账单.csv", demo("工资,8000.00,收入", "超市,-256.30,日用", "午餐,-35.50,餐饮", "转账,-100,"))
            "POST /demo/encrypted" -> ByteArrayOutputStream().let { out ->
                ZipOutputStream(out, "demo2026".toCharArray()).use {
                    it.putNextEntry(ZipParameters().apply { isEncryptFiles = true; encryptionMethod = EncryptionMethod.AES; fileNameInZip = "bill.csv" })
                    it.write(demo("房租,-3000,住房", "晚餐,-88.80,餐饮"))
                }
                receive(user, "加密示例.zip", out.toByteArray())
            }
            "POST /query" -> body.optString("question").let { question ->
                val hits = user.rows.filter { "${it["category"]}" in question || "${it["description"]}" in question }
                val total = hits.sumOf(::amount)
                json("question" to question, "count" to hits.size, "total" to total,
                    "answer" to if (hits.isEmpty()) "没有找到相关交易" else "共 ${hits.size} 笔，合计 ${total.toPlainString()} 元")
            }
            "GET /export" -> user.rows.joinToString("", "$header\n") { row -> header.split(",").joinToString(",", "", "\n") { "${row[it]}" } }
            else -> throw Fail(404, "没有该接口")
        }
    }

    private fun json(vararg pairs: Pair<String, Any?>) = JSONObject().apply { for ((key, value) in pairs) put(key, value) }

    private fun amount(row: JSONObject) = row["amount"] as BigDecimal

    private fun demo(vararg rows: String) = rows.mapIndexed { day, row -> "${LocalDate.now().withDayOfMonth(day + 1)},$row\n" }.joinToString("", "$header\n").toByteArray()

    private fun unzip(bytes: ByteArray, password: String?): String {
        val input = ZipInputStream(ByteArrayInputStream(bytes), password?.toCharArray())
        while (true) if ((input.nextEntry ?: return "").fileName.endsWith(".csv")) return String(input.readBytes())
    }

    private fun receive(user: User, name: String, bytes: ByteArray): JSONObject {
        if (user.files.values.any { it.contentEquals(bytes) }) return json("already_received" to true)
        val import = json("id" to "${++next}", "name" to name, "status" to "locked")
        val csv = try { unzip(bytes, null).ifEmpty { String(bytes) } } catch (error: ZipException) { null }
        if (csv?.startsWith(header) == false) return json("status" to "failed", "error" to "无法识别的文件格式")
        user.files["$next"] = bytes
        user.imports += import
        return if (csv == null) import else add(user, import, csv)
    }

    private fun add(user: User, import: JSONObject, csv: String): JSONObject {
        val key = { row: JSONObject -> listOf(row["date"], row["description"], amount(row).stripTrailingZeros()) }
        val known = user.rows.map(key).toMutableSet()
        val lines = csv.lines().drop(1).filter { it.isNotBlank() }
        for (line in lines) {
            val (date, description, amount, category) = line.split(",", limit = 4).map { it.trim() } + ""
            val row = json("id" to "${++next}", "date" to date, "description" to description, "amount" to BigDecimal(amount), "import_id" to import["id"],
                "kind" to if (amount.startsWith("-")) "expense" else "income", "category" to category.ifEmpty { "未分类" }, "needs_review" to category.isEmpty())
            if (known.add(key(row))) user.rows += row
        }
        val added = user.rows.count { it["import_id"] == import["id"] }
        return import.put("status", "ready").put("added", added).put("duplicates", lines.size - added)
    }
}
