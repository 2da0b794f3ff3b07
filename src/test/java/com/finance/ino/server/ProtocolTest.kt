/*
 * Checks how the server answers a contact write in three cases: paid and current, paid but behind
 * another device, and unpaid. Each request goes through the app's own client. The test then
 * compares the LastTaskId preference, the local contact table and the server's copy of the user's
 * database. addContact returns only after the listener has run, so each assertion sees the outcome
 * of the write and of any tasks it pulled in.
 */
package com.finance.ino.server

import com.finance.ino.AppTest
import com.finance.ino.activity.BaseActivity
import com.finance.ino.main.OtherDevice
import com.finance.ino.main.local
import com.finance.ino.utils.CommunicateServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubdevice.Driver
import java.io.File
import java.sql.DriverManager

/** The stand-in backend's protocol, through the app's own CommunicateServer and TaskApiService. */
class ProtocolTest : AppTest() {

    /**
     * The id of the last server task this device has applied. After each write it is compared with
     * the id the other device pulls, to show both are at the same point.
     */
    private fun lastTask() = local("SELECT preference_value FROM tbl_Preferences WHERE preference_name='LastTaskId'").toLong()

    /**
     * Counts matching contacts and returns the count as text, so "1" means the write landed and
     * "0" means it did not.
     */
    private fun named(name: String) = local("SELECT count(*) FROM tbl_Contacts WHERE contact_Alias = '$name'")

    /** The same count in the server's copy of the user's database. */
    private fun namedOnServer(name: String) = DriverManager.getConnection("jdbc:sqlite:" + File(server.dataDir, "users/1/ino.db")).use { c ->
        c.prepareStatement("SELECT count(*) FROM tbl_Contacts WHERE contact_Alias = ?").apply { setString(1, name) }
            .executeQuery().use { it.next(); it.getString(1) }
    }

    /** An add_contact sent as OperationContactFragment sends it; returns the status its listener was given. */
    private fun addContact(name: String): String {
        val token = BaseActivity.myPrefs!!.getString("user", "")!!
        val api = ApiClient.client.create(TaskApiService::class.java)
        // Stays "none" if the listener is never called before idle returns.
        var status = "none"
        CommunicateServer(Driver.top!!, token).sendData(api.addContact(token, 5, lastTask(), name, "", "", "", "", "", "", "", "", "", 0),
            object : CustomCallListener {
                override fun onResult(result: Boolean, errorStatus: String, errorMessage: String) {
                    status = if (result) "success" else errorStatus
                }
            })
        // Runs the queued work, so the response and its listener finish before status is read.
        Driver.idle()
        return status
    }

    @Test
    fun aPaidWriteRunsItsTasksAndADeviceBehindCatchesUpWithoutItsWrite() {
        startMain()
        val other = OtherDevice(server, "9120000001")
        assertEquals("success", addContact("حسن"))
        assertEquals(other.pull().second, lastTask())
        assertEquals("1", named("حسن"))
        // the other phone writes first: this one is behind, gets the missing tasks, and its own write is not made
        assertEquals("success", other.write("add_contact", "name" to "رضا", "group_id" to 0))
        // The other device's write moved the server ahead, so this request is answered with
        // "validate". The missing tasks are applied here, but the contact itself is not written on
        // either side.
        assertEquals("validate", addContact("مریم"))
        assertEquals(other.pull().second, lastTask())
        assertEquals(listOf("1", "0", "0"), listOf(named("رضا"), named("مریم"), namedOnServer("مریم")))
        // A second try from the now current device succeeds and reaches both databases.
        assertEquals("success", addContact("مریم"))
        assertEquals("1" to "1", named("مریم") to namedOnServer("مریم"))
    }

    @Test
    fun anUnpaidWriteAnswersSubscribeFreeAndChangesNothingOnEitherSide() {
        signUp(paid = false)
        val other = OtherDevice(server, "9120000001")
        val before = lastTask() to other.pull().second
        assertEquals("subscribe_free", addContact("حسن"))
        assertTrue(Driver.screen(), Driver.find("btn_buy_subscribe") != null)
        // Neither side's last task id moves, so the refused write leaves no task behind.
        assertEquals(before, lastTask() to other.pull().second)
        assertEquals("0" to "0", named("حسن") to namedOnServer("حسن"))
    }
}
