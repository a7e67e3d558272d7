/*
 * Tests MainActivity the way a user sees it, through Screen's visible texts, the latest toast and
 * the latest dialog. The tests cover how typed prefixes and numbers are cleaned up before they are
 * saved to the shared preferences. They also cover sorted lists with per-row delete, showing and
 * clearing the block log, and the call screening role request. The remaining cases are the
 * fallbacks when no settings screen or browser can be opened, and refreshing on resume.
 * ShadowRoleManager decides who holds the role, and checkActivities makes unresolved intents fail.
 */
package com.elverel.callblocker

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowRoleManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * These are getters, so every read sees the newest toast or dialog rather than one captured
     * earlier.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val toast get() = ShadowToast.getTextOfLatestToast()
    private val dialog get() = ShadowAlertDialog.getLatestAlertDialog()

    private fun press(button: Int) {
        dialog.getButton(button).performClick()
        // Runs whatever the button click posted to the main looper before the test checks the
        // outcome.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Makes the given package hold the call screening role for the current user, as the activity
     * will see it.
     */
    private fun holdRole(pkg: String) =
        ShadowRoleManager.addRoleHolder(RoleManager.ROLE_CALL_SCREENING, pkg, Process.myUserHandle())

    @Test
    fun startShowsEmptyScreenAndAsksForContacts() {
        val screen = Screen()
        val texts = screen.texts()
        for (shown in listOf("LOTUS CALL BLOCKER", "● Chưa được cấp quyền chặn cuộc gọi", "Chưa có đầu số nào.",
                "Chưa có số điện thoại nào.", "Chưa có cuộc gọi nào bị chặn.")) {
            assertTrue(shown, shown in texts)
        }
        // READ_CONTACTS has not been granted, so the activity asks for it as soon as it starts.
        assertTrue(dialog.isShowing)
        assertEquals("Cho phép sàng lọc cả số trong danh bạ", shadowOf(dialog).title)

        press(AlertDialog.BUTTON_POSITIVE)
        val request = shadowOf(screen.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), request.requestedPermissions.toList())
        val asked = arrayOf(Manifest.permission.READ_CONTACTS)
        // The same request code is answered twice, once granted and once denied, to check the
        // toast for each outcome.
        screen.activity.onRequestPermissionsResult(request.requestCode, asked, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(toast.startsWith("Đã cấp quyền Danh bạ"))
        screen.activity.onRequestPermissionsResult(request.requestCode, asked, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(toast.startsWith("Chưa cấp quyền Danh bạ"))
    }

    @Test
    fun grantedContactsAskNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        Screen()
        // The permission is granted before the activity starts, so no dialog is ever created.
        assertNull(dialog)
    }

    @Test
    fun blockPrefixStoresItNormalised() {
        val screen = Screen()
        // Non-digits are stripped, so "(028) 3" is stored as 0283.
        screen.addPrefix("(028) 3")
        assertEquals("Đã thêm đầu số 0283", toast)
        assertTrue("0283" in screen.texts())
        // This reduces to the same 0283, so it is reported as already listed and not stored twice.
        screen.addPrefix("028-3")
        assertEquals("Đầu số 0283 đã có trong danh sách", toast)
        // No digits remain, so the input counts as empty.
        screen.addPrefix("abc")
        assertEquals("Vui lòng nhập đầu số cần chặn", toast)
        assertEquals(setOf("0283"), prefs().getStringSet("blocked_prefixes", null))
    }

    @Test
    fun countryCodeBecomesLeadingZeroOnlyForLongBareForm() {
        val screen = Screen()
        // The 0084 form becomes 028. The short +84 form stays 8428, while the long +84 number
        // becomes 0912345678.
        screen.addPrefix("0084 28")
        screen.addPrefix("+84 28")
        screen.addNumber("+84 912 345 678")
        assertEquals(setOf("028", "8428"), prefs().getStringSet("blocked_prefixes", null))
        assertEquals(setOf("0912345678"), prefs().getStringSet("blocked_numbers", null))
    }

    @Test
    fun blockNumberRefusesShortNumbers() {
        val screen = Screen()
        screen.addNumber("0912 345 678")
        assertEquals("Đã thêm số 0912345678", toast)
        assertTrue("0912345678" in screen.texts())
        // This reduces to 02812, which is only five digits, so it is refused as a phone number.
        screen.addNumber("(028) 12")
        assertEquals("Vui lòng nhập số điện thoại hợp lệ", toast)
        assertEquals(setOf("0912345678"), prefs().getStringSet("blocked_numbers", null))
    }

    @Test
    fun listsAreSortedAndDeleteRemovesThatRow() {
        val screen = Screen()
        for (prefix in listOf("03", "0281", "024")) screen.addPrefix(prefix)
        val texts = screen.texts()
        // The list is shown in string order, so 0281 comes before 03 even though they were added
        // as 03, 0281, 024.
        assertEquals(listOf("024", "0281", "03"), texts.filter { it in setOf("024", "0281", "03") })
        screen.delete("0281")
        assertEquals("Đã xóa 0281 khỏi danh sách", toast)
        assertEquals(setOf("024", "03"), prefs().getStringSet("blocked_prefixes", null))
        assertFalse("0281" in screen.texts())
    }

    @Test
    fun historyIsShownAndCleared() {
        // A history line written straight to the preferences is shown unchanged.
        prefs().edit().putString("blocked_history", "01/01/2026 10:00:00  |  0281  |  Chặn theo 028").apply()
        val screen = Screen()
        assertTrue("01/01/2026 10:00:00  |  0281  |  Chặn theo 028" in screen.texts())
        screen.click("XÓA LỊCH SỬ")
        assertEquals("Đã xóa lịch sử cuộc gọi", toast)
        assertTrue("Chưa có cuộc gọi nào bị chặn." in screen.texts())
    }

    @Test
    fun roleRequestGoesByTheHeldState() {
        // Another package holds the role, so the app lacks it and pressing the button starts a
        // role request.
        holdRole("other.dialer")
        val screen = Screen()
        screen.click("BẬT QUYỀN CHẶN CUỘC GỌI")
        val request = shadowOf(screen.activity).nextStartedActivityForResult
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.intent.action)

        shadowOf(screen.activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        // Cancelling the request shows a dialog rather than a toast.
        assertTrue(shadowOf(dialog).message.startsWith("Bạn chưa cấp quyền."))

        holdRole(app.packageName)
        shadowOf(screen.activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals("Đã cấp quyền chặn cuộc gọi", toast)
        // Once the app holds the role and the result is OK, the status line changes its text and
        // takes its granted colour.
        assertEquals(0xFF16803C.toInt(), screen.textView("● Đã được cấp quyền sàng lọc cuộc gọi").currentTextColor)

        screen.click("BẬT QUYỀN CHẶN CUỘC GỌI")
        assertEquals("Ứng dụng đã có quyền sàng lọc cuộc gọi", toast)
        // With the role already held, the button only shows a toast and starts nothing.
        assertNull(shadowOf(screen.activity).nextStartedActivityForResult)
    }

    @Test
    fun unavailableRoleShowsHelp() {
        val screen = Screen()
        screen.click("BẬT QUYỀN CHẶN CUỘC GỌI")
        // No package has been given the role here, and in that case the button starts no request
        // and shows a help dialog.
        assertNull(shadowOf(screen.activity).nextStartedActivityForResult)
        assertTrue(shadowOf(dialog).message.startsWith("Flyme hiện không cung cấp"))
    }

    @Test
    fun helpOpensTheFirstSettingsScreenThatExists() {
        val screen = Screen()
        screen.click("HƯỚNG DẪN CẤP QUYỀN")
        assertEquals("Cấp quyền chặn cuộc gọi", shadowOf(dialog).title)
        assertTrue(shadowOf(dialog).message.startsWith("Để chặn cuộc gọi"))
        press(AlertDialog.BUTTON_POSITIVE)
        // The first choice is the default apps settings screen.
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, shadowOf(screen.activity).nextStartedActivity.action)

        // From here on, starting an intent with no resolving activity fails. Both settings screens
        // then fail, and the activity shows a toast.
        shadowOf(app).checkActivities(true)
        press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(toast.startsWith("Không mở được Cài đặt."))

        val settings = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "settings"; name = "Settings" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_SETTINGS), settings)
        // Only general Settings resolves now, so the activity falls back to it after the default
        // apps screen fails.
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(screen.activity).nextStartedActivity.action)
    }

    @Test
    fun websiteOpensInBrowser() {
        val screen = Screen()
        screen.click("TRUY CẬP WEBSITE LOTUS")
        val started = shadowOf(screen.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("https://lotus.example"), started.data)
        // Without a resolvable browser, the same button shows a toast instead.
        shadowOf(app).checkActivities(true)
        screen.click("TRUY CẬP WEBSITE LOTUS")
        assertEquals("Không tìm thấy trình duyệt để mở website Lotus", toast)
    }

    @Test
    fun resumeShowsChangesMadeWhilePaused() {
        val screen = Screen()
        screen.controller.pause()
        prefs().edit().putStringSet("blocked_prefixes", setOf("024")).apply()
        holdRole(app.packageName)
        // Both the saved prefixes and the role state are read again on resume.
        screen.controller.resume()
        assertTrue("024" in screen.texts())
        assertTrue("● Đã được cấp quyền sàng lọc cuộc gọi" in screen.texts())
    }

}
