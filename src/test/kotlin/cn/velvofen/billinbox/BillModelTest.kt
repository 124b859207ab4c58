/*
 * Drives BillModel end to end through a real MainActivity under Robolectric, against an in-memory
 * BillServer. Each test launches the activity, then chains perform calls that run a model action
 * and wait for it. The assertions check the model's notice text, lists and login state.
 */
package cn.velvofen.billinbox

import android.net.Uri
import android.os.Looper
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import stubs.BillServer

@RunWith(RobolectricTestRunner::class)
class BillModelTest {
    /**
     * This runs before any test builds an Api, so every request goes to this server.
     */
    companion object { init { System.setProperty("billinbox.api", BillServer().url) } }
    lateinit var model: BillModel

    /**
     * While busy, each pass idles the main looper so posted results are delivered, then sleeps 5
     * ms. That allows about 20 s at most, and the model is returned even if it is still busy.
     */
    private fun perform(job: BillModel.() -> Unit = {}) = model.apply {
        job()
        repeat(4000) { if (busy) { Shadows.shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) } }
    }

    private fun launch(job: BillModel.() -> Unit = {}) =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().model.let { model = it; perform(job) }

    /**
     * Prepends the CSV header, so callers pass only data rows.
     */
    private fun file(text: String) = Uri.fromFile(File.createTempFile("bill", ".csv").apply { writeText("date,description,amount,category\n$text") })

    @Test fun auth() {
        assertEquals("请先同意隐私政策" to false, launch { auth("bob", "pw", true, false) }.run { notice to loggedIn })
        val token = perform { auth("bob", "pw", true, true) }.api.token
        // A failed login must leave the earlier token in place.
        assertEquals("用户名或密码错误" to token, perform { auth("bob", "bad", false, true) }.run { notice to api.token })
        // The stub issues a fresh UUID per login, so the token must change.
        assertNotEquals(token, perform { auth("bob", "pw", false, true) }.api.token)
    }

    @Test fun demoAndChangeMonth() {
        // The stub seeds four rows dated in the current month.
        assertEquals(4, launch { demo() }.transactions.size)
        assertTrue(model.notice.startsWith("已建立"))
        model.changeMonth(-1)
        // The previous month has none of those rows, and month reads as YearMonth text.
        assertEquals(0 to "${java.time.YearMonth.now().minusMonths(1)}", perform().run { transactions.size to month })
        model.changeMonth(1)
        assertEquals(4, perform().transactions.size)
    }

    @Test fun upload() {
        val month = launch { auth("cat", "pw", true, true) }.month
        // The empty category of the taxi row makes it uncategorized and needing review.
        val bill = file("$month-02,pay,8000,work\n$month-03,lunch,-35.5,food\n$month-04,taxi,-20,")
        assertEquals("导入完成，新增 3 笔，重复 0 笔" to 3, perform { upload(bill) }.run { notice to transactions.size })
        // The stub recognises identical bytes and adds no import.
        assertEquals("这份账单已导入，没有新增记录。", perform { upload(bill) }.notice)
        // -35.50 equals -35.5 once trailing zeros are stripped, so lunch counts as the duplicate.
        assertEquals("导入完成，新增 1 笔，重复 1 笔", perform { upload(file("$month-03,lunch,-35.50,food\n$month-05,tea,-9,")) }.notice)
        // 21 shl 20 is 22020096 bytes. imports stays at 2 because the repeated upload stored
        // nothing.
        assertEquals("文件超过 20 MB 限制" to 2, perform { upload(file(" ".repeat(21 shl 20))) }.run { notice to imports.size })
    }

    @Test fun encryptedDemoUnlockAndRemoveImport() {
        // The stub cannot read the zip without its password, so that import stays locked.
        val id = launch { demo() }.let { perform { encryptedDemo() }.imports.last { it["status"] == "locked" }["id"].toString() }
        assertEquals("解压密码错误", perform { unlock(id, "wrong") }.notice)
        // Unlocking adds the zip's two rows to the four demo rows.
        assertEquals("解锁完成，新增 2 笔" to 6, perform { unlock(id, "demo2026") }.run { notice to transactions.size })
        // Removal drops the import together with its rows.
        assertEquals(1 to 4, perform { removeImport(id) }.run { imports.size to transactions.size })
    }

    @Test fun editAndQuery() {
        val id = launch { demo() }.transactions.first { it.getBoolean("needs_review") }["id"].toString()
        val row = perform { edit(id, "交通", "expense") }.transactions.first { it["id"] == id }
        assertEquals(listOf("交通", "expense", false), listOf(row["category"], row["kind"], row["needs_review"]))
        // The hits are the supermarket row (-256.30) and the lunch row (-35.50), giving -291.80.
        // The edited row is now categorised 交通, so it no longer matches.
        assertEquals(2 to -291.8, perform { query("餐饮和超市花了多少") }.answer.run { getInt("count") to getDouble("total") })
    }

    @Test fun export() {
        val out = File.createTempFile("export", ".csv")
        // Each row's date and description, followed by a comma, must appear in the export.
        val rows = launch { demo() }.transactions.map { "${it["date"]},${it["description"]}," }
        perform { export(Uri.fromFile(out)) }
        assertTrue(out.readText().run { startsWith("date,description,amount,category\n") && rows.all { it in this } })
    }

    @Test fun logoutAndDeleteAccount() {
        launch { auth("dan", "pw", true, true) }
        assertTrue(perform { logout() }.run { !loggedIn && user.length() == 0 && api.token.isEmpty() })
        perform { auth("dan", "pw", false, true) }
        assertEquals("账户与账单数据已删除" to false, perform { deleteAccount() }.run { notice to loggedIn })
        // Deleting the account removes the user from the stub, so logging in again fails.
        assertFalse(perform { auth("dan", "pw", false, true) }.loggedIn)
    }

    @Test fun start() {
        val token = launch { demo() }.api.token
        // A second launch still sees the demo user, so the session outlived the first model.
        assertTrue(launch().user.getBoolean("demo"))
        // Logging out through a separate Api ends the session on the server only, so refresh must
        // notice and clear the login.
        Api().apply { this.token = token }.call("/auth/logout", "POST")
        model.refresh()
        assertTrue(perform().run { !loggedIn && api.token.isEmpty() })
    }
}
