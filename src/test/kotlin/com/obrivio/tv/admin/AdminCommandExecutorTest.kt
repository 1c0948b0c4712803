/*
 * Checks execute's boolean result together with lastReason under Robolectric, so the executor gets
 * a real application and AppPreferences. cmd builds the JSON shape execute reads: cmdType plus a
 * params object.
 */
package com.obrivio.tv.admin

import com.obrivio.tv.data.AppPreferences
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules an admin command is carried out by: preconditions, reasons, and the commands kept in settings. */
@RunWith(RobolectricTestRunner::class)
class AdminCommandExecutorTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the executor is built only once Robolectric has an application for the running
     * test.
     */
    private val executor by lazy { AdminCommandExecutor(app) }

    private fun cmd(type: String, vararg params: Pair<String, Any>) =
        JSONObject().put("cmdType", type).put("params", JSONObject(params.toMap()))

    @Test
    fun unmetPreconditionsAndUnknownTypesAreRefusedWithAReason() {
        assertFalse(executor.execute(cmd("NAVIGATE")))
        assertEquals("missing param 'destination'", executor.lastReason)
        // A blank streamId doesn't satisfy TUNE_CHANNEL, and the reason then names channelName as
        // the param still missing.
        assertFalse(executor.execute(cmd("TUNE_CHANNEL", "streamId" to " ")))
        assertEquals("missing param 'channelName'", executor.lastReason)
        assertFalse(executor.execute(cmd("UPDATE_CREDENTIALS", "username" to "u")))
        assertFalse(executor.execute(cmd("REBOOT_NOW")))
        assertEquals("unknown cmdType 'REBOOT_NOW'", executor.lastReason)
        // A lower-case type is accepted, and a success resets lastReason to null.
        assertTrue(executor.execute(cmd("tune_channel", "channelName" to "Stub News One")))
        assertNull(executor.lastReason)
    }

    @Test
    fun tickerAndMessageCommandsAreKeptForTheScreens() {
        assertTrue(executor.execute(cmd("SET_TICKER", "text" to "Maintenance at 2am", "ttl" to 60)))
        val prefs = AppPreferences.get(app)
        assertEquals("Maintenance at 2am", prefs.tickerText)
        assertEquals("scroll", prefs.tickerStyle)
        assertTrue(prefs.tickerTtlExpiry > System.currentTimeMillis())

        // SHOW_MESSAGE with no body is refused.
        assertFalse(executor.execute(cmd("SHOW_MESSAGE")))
        assertTrue(executor.execute(cmd("SHOW_MESSAGE", "body" to "Hello", "duration" to 5000)))
        assertEquals("info", AdminCommandExecutor.peekPendingKind(app))
        // With no title given, "Message" is used; the second consume returns null, so a message is
        // handed out only once.
        assertEquals(Triple("Message", "Hello", 5000), AdminCommandExecutor.consumePendingMessage(app))
        assertNull(AdminCommandExecutor.consumePendingMessage(app))
    }
}
