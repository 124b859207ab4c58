/*
 * Holds the app's screen state as Compose state and runs each user action through one shared
 * runner, job. An action takes a mutex, sets busy, does its network and file work on the IO
 * dispatcher, and then usually calls reload. reload fetches the user, the month summary, the
 * month's transactions and the import list in one pass. The session token lives on api and is
 * mirrored to store, so login, demo, logout, account deletion and any 401 response update both
 * together with loggedIn. Failures are shown as notice text and are not rethrown.
 */
package cn.velvofen.billinbox

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class BillModel(application: Application) : AndroidViewModel(application) {
    private val store = SessionStore(application)
    /**
     * The token is read from storage before loggedIn is computed below, so a saved non-empty token
     * starts the model as logged in.
     */
    val api = Api().also { it.token = store.read() }

    var loggedIn by mutableStateOf(api.token.isNotEmpty())
    var busy by mutableStateOf(false)
    var notice by mutableStateOf("")
    var user by mutableStateOf(JSONObject())
    var summary by mutableStateOf(JSONObject())
    var transactions by mutableStateOf<List<JSONObject>>(emptyList())
    var imports by mutableStateOf<List<JSONObject>>(emptyList())
    var page by mutableStateOf(0)
    /**
     * LocalDate.toString gives an ISO year-month-day string, and take(7) keeps only the year-month
     * part, which the query strings below use.
     */
    var month by mutableStateOf(LocalDate.now().toString().take(7))
    var answer by mutableStateOf(JSONObject())
    /**
     * Serializes jobs: a second launch waits for the lock instead of running alongside, so token
     * writes and reload results never interleave.
     */
    private val operations = Mutex()

    init {
        if (loggedIn) refresh()
    }

    /**
     * Any Exception becomes the notice, using its message or a fixed network-failure text. An
     * ApiException with code 401 also clears the token in memory and storage and logs out. busy is
     * reset in finally, so it never stays true after a failure.
     */
    fun job(action: suspend () -> Unit) {
        viewModelScope.launch {
            operations.withLock {
                busy = true
                try {
                    action()
                } catch (error: Exception) {
                    notice = error.message ?: "网络连接失败，请检查网络后重试"
                    if (error is ApiException && error.code == 401) {
                        api.token = ""
                        store.write("")
                        loggedIn = false
                    }
                } finally {
                    busy = false
                }
            }
        }
    }

    /**
     * If any of the four calls throws, no state field is assigned, so the screen keeps its
     * previous data.
     */
    private suspend fun reload() {
        val bundle = withContext(Dispatchers.IO) {
            listOf(
                api.call("/me"),
                api.call("/summary?month=$month"),
                api.call("/transactions?month=$month"),
                api.call("/imports"),
            )
        }
        user = bundle[0]
        summary = bundle[1]
        transactions = bundle[2].items()
        imports = bundle[3].items()
    }

    /**
     * Calls made while logged out or while a job is marked busy are dropped, not queued.
     */
    fun refresh() { if (loggedIn && !busy) job { reload() } }

    fun auth(username: String, password: String, register: Boolean, consent: Boolean) = job {
        // The token is assigned before store.write and reload, so the calls inside reload carry
        // it. The username is trimmed but the password is sent as typed.
        api.token = withContext(Dispatchers.IO) {
            val path = if (register) "/auth/register" else "/auth/login"
            val body = JSONObject().put("username", username.trim()).put("password", password).put("consent", consent)
            api.call(path, "POST", body).getString("token")
        }
        store.write(api.token)
        loggedIn = true
        notice = ""
        reload()
    }

    fun demo() = job {
        api.token = withContext(Dispatchers.IO) { api.call("/auth/demo", "POST").getString("token") }
        store.write(api.token)
        loggedIn = true
        // Seeding runs after the demo session is stored. If seeding fails, the user stays logged
        // in and the notice shows the error.
        withContext(Dispatchers.IO) { api.call("/demo/seed", "POST") }
        notice = "已建立独立演示账户，以下均为模拟账单。"
        reload()
    }

    fun encryptedDemo() = job {
        withContext(Dispatchers.IO) { api.call("/demo/encrypted", "POST") }
        reload()
        notice = "已加入加密示例，解压密码：demo2026"
    }

    fun changeMonth(delta: Long) {
        if (!busy) {
            // The month is parsed as its first day and shifted with plusMonths, so the year rolls
            // over: a January month with delta -1 becomes December of the previous year.
            month = LocalDate.parse("$month-01").plusMonths(delta).toString().take(7)
            refresh()
        }
    }

    fun upload(uri: Uri) = job {
        val result = withContext(Dispatchers.IO) {
            val resolver = getApplication<Application>().contentResolver
            // This fallback name is used when the query returns null or has no row.
            var name = "bill.csv"
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) name = it.getString(0)
            }
            val bytes = resolver.openInputStream(uri)?.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    // The size is checked after each write, so up to one 8192-byte buffer past 20
                    // × 1024 × 1024 = 20,971,520 bytes is read before the upload is rejected.
                    if (output.size() > 20 * 1024 * 1024) throw Exception("文件超过 20 MB 限制")
                }
                output.toByteArray()
            } ?: throw Exception("无法打开选中的文件")
            api.upload(name, bytes)
        }
        page = 1
        reload()
        // Cases are tried in order: already_received first, then a ready status with its added and
        // duplicate counts, then locked. Otherwise the error field is shown, or a generic received
        // text.
        notice = when {
            result.optBoolean("already_received") -> "这份账单已导入，没有新增记录。"
            result.optString("status") == "ready" -> "导入完成，新增 ${result.optInt("added")} 笔，重复 ${result.optInt("duplicates")} 笔"
            result.optString("status") == "locked" -> "附件待解锁，请点击该批次的“解锁”"
            else -> result.optString("error", "文件已收到")
        }
    }

    fun unlock(id: String, password: String) = job {
        val result = withContext(Dispatchers.IO) { api.call("/imports/$id/unlock", "POST", JSONObject().put("password", password)) }
        reload()
        // A result that is not ready shows its error field, which is empty when the field is
        // absent.
        notice = if (result.optString("status") == "ready") "解锁完成，新增 ${result.optInt("added")} 笔" else result.optString("error")
    }

    fun removeImport(id: String) = job {
        withContext(Dispatchers.IO) { api.call("/imports/$id", "DELETE") }
        reload()
        notice = "已删除本批附件及本批新增的记录"
    }

    fun edit(id: String, category: String, kind: String) = job {
        withContext(Dispatchers.IO) {
            // Every edit also clears needs_review.
            api.call("/transactions/$id", "PATCH", JSONObject().put("category", category).put("kind", kind).put("needs_review", false))
        }
        reload()
        notice = "记录已更新"
    }

    fun query(question: String) = job {
        // Only answer changes; no reload follows.
        answer = withContext(Dispatchers.IO) { api.call("/query", "POST", JSONObject().put("question", question)) }
    }

    fun export(uri: Uri) = job {
        withContext(Dispatchers.IO) {
            val data = api.raw("/export")
            // The exported text is written with toByteArray, which uses UTF-8 on Android.
            getApplication<Application>().contentResolver.openOutputStream(uri)?.use { it.write(data.toByteArray()) }
                ?: throw Exception("无法保存文件")
        }
        notice = "交易记录已导出"
    }

    fun logout() = job {
        // runCatching swallows a failed server logout, so the local sign-out below always
        // proceeds.
        withContext(Dispatchers.IO) { runCatching { api.call("/auth/logout", "POST") } }
        api.token = ""
        store.write("")
        loggedIn = false
        user = JSONObject()
        transactions = emptyList()
        imports = emptyList()
        summary = JSONObject()
        answer = JSONObject()
        page = 0
        notice = "已退出登录"
    }

    fun deleteAccount() = job {
        // Unlike logout, a failed delete throws, so the session and data stay in place and job
        // shows the error.
        withContext(Dispatchers.IO) { api.call("/me", "DELETE") }
        api.token = ""
        store.write("")
        loggedIn = false
        user = JSONObject()
        transactions = emptyList()
        imports = emptyList()
        summary = JSONObject()
        answer = JSONObject()
        page = 0
        notice = "账户与账单数据已删除"
    }

}
