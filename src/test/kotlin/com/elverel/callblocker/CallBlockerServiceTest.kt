/*
 * Tests the call screening service as telecom would use it. The service is located through the
 * manifest, and Robolectric-built incoming call details are fed to it. The test then reads the
 * response that the service shadow recorded. Blocked entries are added through Screen or written
 * straight into the shared preferences before the lazy service is first built. The log is read
 * back from the same preferences, where the newest line comes first.
 */
package com.elverel.callblocker

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.telecom.Call
import android.telecom.CallScreeningService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CallDetailsBuilder

@RunWith(RobolectricTestRunner::class)
class CallBlockerServiceTest {
    /** The screening service as telecom finds it: through the manifest's intent filter. */
    private val service: CallScreeningService by lazy {
        val app = RuntimeEnvironment.getApplication()
        // The query is limited to this package, so single() fails if the manifest registers no
        // screening service or more than one.
        val found = app.packageManager.queryIntentServices(
            Intent(CallScreeningService.SERVICE_INTERFACE).setPackage(app.packageName), 0
        ).single().serviceInfo
        // Telecom binds only to screening services protected by this permission, so a missing
        // declaration fails here.
        assertEquals(Manifest.permission.BIND_SCREENING_SERVICE, found.permission)
        // The class is loaded by the name that the manifest gives, so the test runs whichever
        // class is actually registered.
        Robolectric.buildService(Class.forName(found.name).asSubclass(CallScreeningService::class.java)).create().get()
    }

    /**
     * Blank lines are dropped, so an absent or empty log gives an empty list rather than one empty
     * entry.
     */
    private val history get() = prefs().getString("blocked_history", "").orEmpty().lines().filter { it.isNotBlank() }

    /** Screens a call from [number] (no handle when null) and returns whether it was rejected. */
    private fun screen(number: String?): Boolean {
        val details = CallDetailsBuilder.newBuilder()
            .apply { if (number != null) setHandle(Uri.fromParts("tel", number, null)) }
            .setCallDirection(Call.Details.DIRECTION_INCOMING)
            .build()
        service.onScreenCall(details)
        val response = shadowOf(service).lastRespondToCallInput.get().callResponse
        // A blocked call must also be rejected, and an allowed call must set neither flag.
        assertEquals(response.disallowCall, response.rejectCall)
        return response.disallowCall
    }

    @Test
    fun rejectsWhatTheScreenBlocksAndLogsIt() {
        val screen = Screen()
        screen.addPrefix("028")
        screen.addNumber("0912345678")

        // The +84 form matches the prefix 028, so the country code has been turned into a leading
        // 0.
        assertTrue(screen("+84 28 3822 1234"))
        assertTrue(history[0].endsWith("  |  +84 28 3822 1234  |  Chặn theo 028"))
        assertTrue(screen("0084912345678"))
        // The second block now sits at index 0, which shows that new lines are put above older
        // ones.
        assertTrue(history[0].endsWith("  |  0084912345678  |  Chặn theo 0912345678"))
        assertEquals(2, history.size)

        assertFalse(screen("0901111111"))
        // This is only four digits, so its 84 is not taken as a country code and it does not match
        // 028.
        assertFalse(screen("8428"))
        assertEquals(2, history.size)

        // Pausing and resuming reloads the log. The whole log is shown in one text view, newest
        // line first.
        screen.controller.pause().resume()
        assertTrue(screen.texts().single { it.contains("|  Chặn theo") }.lines()[0].endsWith("Chặn theo 0912345678"))
    }

    @Test
    fun noHandleIsAllowedEvenByEmptyPrefix() {
        // An empty prefix would match any number by its start, yet a call with no handle must
        // still pass and leave no log line.
        prefs().edit().putStringSet("blocked_prefixes", setOf("")).apply()
        assertFalse(screen(null))
        assertTrue(history.isEmpty())
    }

    @Test
    fun historyKeepsNewestHundredLines() {
        prefs().edit()
            .putStringSet("blocked_numbers", setOf("0281234567"))
            .putString("blocked_history", (1..100).joinToString("\n") { "old $it" })
            .apply()
        // The spaces are removed before matching, so this call matches the stored 0281234567.
        assertTrue(screen("028 1234 567"))
        assertEquals(100, history.size)
        assertTrue(history[0].endsWith("Chặn theo 0281234567"))
        // The log is capped at 100 lines: the new line goes on top, "old 100" is dropped, and "old
        // 99" becomes the last line.
        assertEquals("old 99", history[99])
    }
}
