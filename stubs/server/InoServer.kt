// Stands in for the app's backend (ApiClient.API_URL and the hosts of download_database, product images,
// logo and backup): sign-in, per-user ino.db copies, the task log that keeps devices in step, subscription.
// Data under dataDir: server.db (users, sessions), users/<id>/ino.db (the user's database), users/<id>/log.db
// (task log), users/<id>/files/ (uploaded product photos and logo).
package stubserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.sql.Connection
import java.util.Properties

class InoServer(val dataDir: File) {

    private var http: HttpServer? = null
    private lateinit var reg: Db
    private val random = SecureRandom()
    private val gson = GsonBuilder().disableHtmlEscaping().create()

    /** The value for the system property `ino.server` (ApiClient.BASE_URL); the app adds `api/v6/`. */
    val url: String get() = "http://127.0.0.1:${http!!.address.port}/"

    fun start(): InoServer {
        File(dataDir, "users").mkdirs()
        reg = Db(open(File(dataDir, "server.db")))
        reg.exec("CREATE TABLE IF NOT EXISTS users (user_Id INTEGER PRIMARY KEY AUTOINCREMENT, phone TEXT NOT NULL UNIQUE, code TEXT NOT NULL, " +
            "password TEXT NOT NULL, f_name TEXT NOT NULL, l_name TEXT NOT NULL, sub_end INTEGER NOT NULL DEFAULT 0)")
        reg.exec("CREATE TABLE IF NOT EXISTS sessions (session_Id INTEGER PRIMARY KEY AUTOINCREMENT, token TEXT NOT NULL UNIQUE, phone TEXT NOT NULL, " +
            "code TEXT NOT NULL, device TEXT NOT NULL, sms TEXT NOT NULL, verified INTEGER NOT NULL DEFAULT 0, reset INTEGER NOT NULL DEFAULT 0, " +
            "user_Id INTEGER NOT NULL DEFAULT 0, active INTEGER NOT NULL DEFAULT 0)")
        // Only the loopback address is bound, on a port the system picks. So unlike the hosted
        // backend, only this machine can reach it, through url.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { serve(it) }
        server.start()
        http = server
        return this
    }

    fun stop() {
        http?.stop(0)
        reg.c.close()
    }

    /** Test-only: the user with this phone has a subscription until `until` (epoch ms). No request reaches this. */
    @Synchronized
    fun grantSubscriptionForTest(phone: String, until: Long) {
        reg.exec("UPDATE users SET sub_end=? WHERE phone=?", until, phone)
    }

    /** Test-only: the last verification code sent to this phone, as the user would read it from the SMS. */
    @Synchronized
    fun verifyCodeForTest(phone: String): String? =
        reg.row("SELECT sms FROM sessions WHERE phone=? ORDER BY session_Id DESC", phone)?.s(0)

    private fun serve(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            if (!path.startsWith(PREFIX)) return send(ex, 404, ByteArray(0), "text/plain")
            val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
            val body = ex.requestBody.readBytes()
            val fields = HashMap(form(ex.requestURI.rawQuery))
            var files = emptyMap<String, Pair<String, ByteArray>>()
            var f = Fields(fields)
            when {
                type.startsWith("application/x-www-form-urlencoded") -> fields.putAll(form(String(body, Charsets.UTF_8)))
                type.startsWith("application/json") -> f = Fields(fields, JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject)
                type.startsWith("multipart/") -> files = multipart(body, type, fields)
            }
            val reply = synchronized(this) { route(path.removePrefix(PREFIX), f, files) { ex.requestHeaders.getFirst(it) } }
            when (reply) {
                null -> send(ex, 404, ByteArray(0), "text/plain")
                is ByteArray -> send(ex, 200, reply, "application/octet-stream")
                else -> send(ex, 200, gson.toJson(reply).toByteArray(), "application/json; charset=utf-8")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            send(ex, 500, ByteArray(0), "text/plain")
        }
    }

    private fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun route(name: String, f: Fields, files: Map<String, Pair<String, ByteArray>>, header: (String) -> String?): Any? {
        userCalls[name]?.let { return it(f) }
        if (name in DOWNLOADS) {
            val uid = userOf(f.s("api_token"))?.l(0) ?: return null
            val dir = userDir(uid)
            val file = when (name) {
                "download_database", "backup_data" -> "ino.db"
                "download_logo" -> "files/" + userDb(uid).use { Db(it).str("SELECT preference_value FROM tbl_Preferences WHERE preference_name='BusinessLogo'") }
                else -> "files/" + userDb(uid).use { Db(it).str("SELECT product_Image FROM tbl_Products WHERE product_Id=?", f.l("id")) }
            }
            return File(dir, file).takeIf { it.isFile }?.readBytes()
        }
        if (name != "get_data" && name !in Ledger.writes) return null
        val user = userOf(header("apiToken") ?: "") ?: return mapOf("status" to "user", "message" to "", "task" to "")
        if (header("version") != "5") return mapOf("status" to "update", "message" to "", "task" to "")
        val last = header("lastTask")?.toLongOrNull() ?: 0L
        userDb(user.l(0)).use { c ->
            fun reply(status: String, message: String = "") = mapOf("status" to status, "message" to message, "task" to tasksAfter(c, last))
            if (name == "get_data") return reply("success")
            if (user.l(1) <= System.currentTimeMillis()) return reply(if (user.l(1) == 0L) "subscribe_free" else "subscribe")
            if (last < Db(c).long("SELECT COALESCE(MAX(task_Id),0) FROM log.tasks")) return reply("validate")
            val tx = Tx(c, f, files, File(userDir(user.l(0)), "files"))
            c.autoCommit = false
            try {
                Ledger.writes.getValue(name)(tx)
                for ((sql, args) in tx.done) tx.exec0("INSERT INTO log.tasks(task_Text) VALUES(?)", render(c, sql, args))
                tx.exec0("UPDATE tbl_Preferences SET preference_value=(SELECT COALESCE(MAX(task_Id),0) FROM log.tasks) WHERE preference_name='LastTaskId'")
                c.commit()
            } catch (e: Exception) {
                c.rollback()
                if (e !is Refuse) e.printStackTrace()
                return reply((e as? Refuse)?.status ?: "post", (e as? Refuse)?.message ?: "")
            }
            for ((file, bytes) in tx.saves) file.apply { parentFile.mkdirs() }.writeBytes(bytes)
            return reply("success")
        }
    }

    private fun tasksAfter(c: Connection, last: Long): String =
        gson.toJson(Db(c).rows("SELECT task_Id, task_Text FROM log.tasks WHERE task_Id>? ORDER BY task_Id", last)
            .map { mapOf("task_Id" to it.l(0), "task_Text" to it.s(1), "task_Version" to 5) })

    /** Renders bound values into the statement as SQL literals made by SQLite's own quote(). */
    private fun render(c: Connection, sql: String, args: Array<out Any?>): String {
        if (args.isEmpty()) return sql
        val parts = sql.split('?')
        val out = StringBuilder(parts[0])
        c.prepareStatement("SELECT quote(?)").use { ps ->
            for (i in args.indices) {
                ps.setObject(1, args[i])
                ps.executeQuery().use { it.next(); out.append(it.getString(1)) }
                out.append(parts[i + 1])
            }
        }
        return out.toString()
    }

    // ---- users, sessions, sign-in ----

    private fun userOf(token: String) =
        reg.row("SELECT u.user_Id, u.sub_end, u.f_name, u.l_name, u.phone FROM sessions s JOIN users u ON u.user_Id=s.user_Id WHERE s.token=? AND s.active=1", token)

    private fun pending(f: Fields, uid: Long, reset: Int): String {
        val token = hex(16)
        reg.exec("INSERT INTO sessions(token,phone,code,device,sms,reset,user_Id) VALUES(?,?,?,?,?,?,?)", token, f.s("phone"), f.s("code"), f.s("device"), "", reset, uid)
        sms(token)
        return token
    }

    private fun sms(token: String) {
        // No SMS is sent here. The four-digit code, 0000 to 9999, is stored on the session and
        // printed to standard output, where the real backend sends it to the phone.
        val code = String.format(java.util.Locale.ROOT, "%04d", random.nextInt(10000))
        reg.exec("UPDATE sessions SET sms=? WHERE token=?", code, token)
        val s = reg.row("SELECT code, phone FROM sessions WHERE token=?", token)!!
        println("[ino server] SMS to ${s.s(0)} ${s.s(1)}: verification code $code")
    }

    private fun hex(n: Int) = ByteArray(n).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun hash(password: String) =
        MessageDigest.getInstance("SHA-256").digest(password.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun st(status: String, vararg more: Pair<String, Any?>) = mapOf("status" to status, *more)

    /**
     * The update check sends back the client's own version with force 0, so the app is never told
     * of a newer build, as a real update service would do when one exists.
     */
    private val userCalls: Map<String, (Fields) -> Any> = mapOf(
        "get_update_android" to { f -> mapOf("version" to f.l("version"), "version_name" to "2.3.9", "force" to 0) },
        "user" to { f ->
            if (reg.long("SELECT COUNT(*) FROM users WHERE phone=?", f.s("phone")) > 0) st("exist")
            else st("success", "api_token" to pending(f, 0, 0))
        },
        "reset_password" to { f ->
            val uid = reg.long("SELECT user_Id FROM users WHERE phone=?", f.s("phone"))
            if (uid == 0L) st("un_success") else st("success", "api_token" to pending(f, uid, 1))
        },
        "resend_code" to { f ->
            if (reg.long("SELECT COUNT(*) FROM sessions WHERE token=? AND active=0", f.s("api_token")) == 0L) st("un_success")
            else { sms(f.s("api_token")); st("success") }
        },
        "check_verify_code" to { f ->
            val s = reg.row("SELECT sms, reset FROM sessions WHERE token=? AND active=0", f.s("api_token"))
            when {
                s == null -> st("check")
                s.s(0) != f.s("code") -> st("un_success")
                else -> { reg.exec("UPDATE sessions SET verified=1 WHERE token=?", f.s("api_token")); st("success", "reset" to s.l(1)) }
            }
        },
        "sign_up" to { f ->
            val s = reg.row("SELECT phone, code FROM sessions WHERE token=? AND active=0 AND verified=1 AND reset=0", f.s("api_token"))
            when {
                s == null || f.s("password").isEmpty() -> st("post")
                reg.long("SELECT COUNT(*) FROM users WHERE phone=?", s.s(0)) > 0 -> st("exist")
                else -> {
                    reg.exec("INSERT INTO users(phone,code,password,f_name,l_name) VALUES(?,?,?,?,?)", s.s(0), s.s(1), hash(f.s("password")), f.s("f_name"), f.s("l_name"))
                    val uid = reg.long("SELECT user_Id FROM users WHERE phone=?", s.s(0))
                    reg.exec("UPDATE sessions SET user_Id=?, active=1 WHERE token=?", uid, f.s("api_token"))
                    st("success", "sql" to newBusiness(uid, (f.s("f_name") + " " + f.s("l_name")).trim()))
                }
            }
        },
        "sign_in" to { f ->
            val u = reg.row("SELECT user_Id, password FROM users WHERE phone=?", f.s("phone"))
            if (u == null || u.s(1) != hash(f.s("password"))) st("un_exist")
            else {
                val token = hex(16)
                reg.exec("INSERT INTO sessions(token,phone,code,device,sms,verified,user_Id,active) VALUES(?,?,?,?,'',1,?,1)", token, f.s("phone"), f.s("code"), f.s("device"), u.l(0))
                st("exist", "api_token" to token)
            }
        },
        "change_password" to { f ->
            val uid = reg.long("SELECT user_Id FROM sessions WHERE token=? AND active=0 AND verified=1 AND reset=1", f.s("api_token"))
            if (uid == 0L || f.s("password").isEmpty()) st("post")
            else {
                reg.exec("UPDATE users SET password=? WHERE user_Id=?", hash(f.s("password")), uid)
                reg.exec("UPDATE sessions SET active=1 WHERE token=?", f.s("api_token"))
                st("success")
            }
        },
        "get_user_data" to { f ->
            val u = userOf(f.s("api_token"))
            if (u == null) st("user")
            else st("success", "f_name" to u.s(2), "l_name" to u.s(3), "phone" to u.s(4), "session" to gson.toJson(
                reg.rows("SELECT session_Id, device FROM sessions WHERE user_Id=? AND active=1 ORDER BY session_Id", u.l(0))
                    .map { mapOf("session_Id" to it.l(0), "session_Device" to it.s(1)) }))
        },
        "sign_out_session" to { f ->
            if (userOf(f.s("api_token")) == null) st("user", "value" to "")
            else { reg.exec("DELETE FROM sessions WHERE token=?", f.s("api_token")); st("success", "value" to "") }
        },
        "sign_out_other_session" to { f ->
            val u = userOf(f.s("api_token"))
            when {
                u == null -> st("user", "value" to "")
                reg.long("SELECT COUNT(*) FROM sessions WHERE session_Id=? AND user_Id=?", f.l("session_id"), u.l(0)) == 0L -> st("post", "value" to "")
                else -> { reg.exec("DELETE FROM sessions WHERE session_Id=?", f.l("session_id")); st("success", "value" to "") }
            }
        },
        "get_subscribe_data" to { f ->
            val u = userOf(f.s("api_token"))
            if (u == null) st("user")
            else {
                val now = System.currentTimeMillis()
                val paid = u.l(1) > now
                st("success", "name" to if (paid) "اشتراک ویژه" else "رایگان", "type" to if (paid) 1 else 0,
                    "sub_time" to if (paid) (u.l(1) - now) / 86_400_000 else 0, "date" to now, "end_date" to u.l(1),
                    "one_price" to 0, "one_name" to "1 ماهه", "three_price" to 0, "three_name" to "3 ماهه",
                    "sex_price" to 0, "sex_name" to "6 ماهه", "twelve_price" to 0, "twelve_name" to "12 ماهه")
            }
        },
        // Billing cannot be had here: every purchase answers unpaid.
        "get_discount_details" to { _ -> st("un_success", "value" to "") },
        "set_user_subscribe" to { _ -> st("un_success", "value" to "") },
        "check_market_payment" to { _ -> st("un_success", "value" to "") }
    )

    /** Builds the user's server copy from ino.sql plus the defaults and returns the same statements for sign_up's `sql`. */
    private fun newBusiness(uid: Long, owner: String): String {
        File(userDir(uid), "ino.db").delete()
        userDb(uid).use { c ->
            val tx = Tx(c, Fields(emptyMap()), emptyMap(), File(userDir(uid), "files"))
            for (s in Ledger.schema) tx.exec0(s)
            with(Ledger) { tx.defaults(owner) }
            return gson.toJson(Ledger.schema + tx.done.map { render(c, it.first, it.second) })
        }
    }

    private fun userDir(uid: Long) = File(dataDir, "users/$uid").apply { mkdirs() }

    private fun userDb(uid: Long): Connection {
        val c = open(File(userDir(uid), "ino.db"))
        c.prepareStatement("ATTACH DATABASE ? AS log").use { it.setString(1, File(userDir(uid), "log.db").path); it.execute() }
        Db(c).exec("CREATE TABLE IF NOT EXISTS log.tasks (task_Id INTEGER PRIMARY KEY AUTOINCREMENT, task_Text TEXT NOT NULL)")
        Db(c).exec("PRAGMA foreign_keys = ON")
        return c
    }

    // The driver is used directly, not through DriverManager, so it works from a Robolectric sandbox class loader.
    private fun open(file: File): Connection = org.sqlite.JDBC().connect("jdbc:sqlite:" + file.path, Properties())

    private fun form(s: String?): Map<String, String> = (s ?: "").split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    private fun multipart(body: ByteArray, type: String, fields: MutableMap<String, String>): Map<String, Pair<String, ByteArray>> {
        val files = HashMap<String, Pair<String, ByteArray>>()
        val text = String(body, Charsets.ISO_8859_1)
        for (part in text.split("--" + type.substringAfter("boundary=").trim('"')).drop(1)) {
            val head = part.substringBefore("\r\n\r\n", "")
            val data = part.substringAfter("\r\n\r\n", "").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            val name = Regex("\\bname=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            val file = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            if (file != null) files[name] = File(file).name to data else fields[name] = String(data, Charsets.UTF_8)
        }
        return files
    }

    companion object {
        private const val PREFIX = "/api/v6/"
        private val DOWNLOADS = setOf("download_database", "download_product_image", "download_logo", "backup_data")
    }
}

/** Request fields: form, query or multipart text parts, or the keys of a JSON body. */
class Fields(private val map: Map<String, String>, private val obj: com.google.gson.JsonObject? = null) {
    fun s(k: String): String = map[k] ?: obj?.get(k)?.takeIf { it.isJsonPrimitive }?.asString ?: ""
    fun l(k: String): Long = s(k).toLongOrNull() ?: s(k).toDoubleOrNull()?.toLong() ?: 0L
    fun d(k: String): Double = s(k).toDoubleOrNull() ?: 0.0
    fun b(k: String): Boolean = s(k) == "true"
    fun list(k: String): List<Fields> = obj?.get(k)?.takeIf { it.isJsonArray }?.asJsonArray?.map { Fields(emptyMap(), it.asJsonObject) } ?: emptyList()
}

class Refuse(val status: String, message: String = "") : Exception(message)

fun Array<Any?>.l(i: Int): Long = (this[i] as? Number)?.toLong() ?: this[i]?.toString()?.toLongOrNull() ?: 0L
fun Array<Any?>.d(i: Int): Double = (this[i] as? Number)?.toDouble() ?: 0.0
fun Array<Any?>.s(i: Int): String = this[i]?.toString() ?: ""

/** Plain statements with bound parameters on one connection. */
open class Db(val c: Connection) {
    fun exec0(sql: String, vararg a: Any?) {
        c.prepareStatement(sql).use { ps -> a.forEachIndexed { i, v -> ps.setObject(i + 1, v) }; ps.execute() }
    }

    open fun exec(sql: String, vararg a: Any?) = exec0(sql, *a)

    fun rows(sql: String, vararg a: Any?): List<Array<Any?>> = c.prepareStatement(sql).use { ps ->
        a.forEachIndexed { i, v -> ps.setObject(i + 1, v) }
        ps.executeQuery().use { rs ->
            val n = rs.metaData.columnCount
            val out = ArrayList<Array<Any?>>()
            while (rs.next()) out.add(Array(n) { rs.getObject(it + 1) })
            out
        }
    }

    fun row(sql: String, vararg a: Any?) = rows(sql, *a).firstOrNull()
    fun long(sql: String, vararg a: Any?) = row(sql, *a)?.l(0) ?: 0L
    fun str(sql: String, vararg a: Any?) = row(sql, *a)?.s(0) ?: ""
}

/** One write: every exec runs now and is kept, to be rendered into the task log when the write succeeds. */
class Tx(c: Connection, val f: Fields, val files: Map<String, Pair<String, ByteArray>>, val dir: File) : Db(c) {
    val done = ArrayList<Pair<String, Array<out Any?>>>()
    val saves = ArrayList<Pair<File, ByteArray>>()

    override fun exec(sql: String, vararg a: Any?) {
        exec0(sql, *a)
        done.add(sql to a)
    }
}
