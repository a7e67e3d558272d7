/*
 * Builds one scrolling screen in code where the user can request the system call-screening role,
 * manage blocked prefixes and blocked full numbers, and view or clear a stored history of blocked
 * calls. All state sits in one private SharedPreferences file: two string sets under KEY_PREFIXES
 * and KEY_NUMBERS and one history string under KEY_HISTORY. render builds the views once and keeps
 * the changing ones in lateinit fields. refreshDynamicSections rebuilds the lists and history from
 * preferences after each edit and on resume. Role and contacts requests return through
 * request-code callbacks that update the status line or open a help dialog.
 */
package com.elverel.callblocker

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.role.RoleManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

class MainActivity : Activity() {
    /**
     * Created on first access, so it is only read after the activity has a context. The list and
     * history methods re-read it rather than caching values.
     */
    private val prefs by lazy { getSharedPreferences("homeland_call_blocker", MODE_PRIVATE) }
    /**
     * Every lateinit view below is assigned only inside render. Methods that run before render
     * must check isInitialized first.
     */
    private lateinit var status: TextView
    private lateinit var prefixInput: EditText
    private lateinit var numberInput: EditText
    private lateinit var prefixListContainer: LinearLayout
    private lateinit var numberListContainer: LinearLayout
    private lateinit var historyText: TextView
    private lateinit var content: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        render()
        requestContactsPermissionIfNeeded()
    }

    private fun requestContactsPermissionIfNeeded() {
        // Runs on every onCreate while the permission is missing, so the explanation dialog
        // reappears on each launch until it is granted. Choosing the negative button just
        // dismisses the dialog.
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder(this)
                .setTitle("Cho phép sàng lọc cả số trong danh bạ")
                .setMessage(
                    "Android mặc định có thể không chuyển cuộc gọi từ số đã lưu trong danh bạ tới ứng dụng chặn. " +
                        "Hãy cấp quyền Danh bạ để Call Block có thể kiểm tra cả những số đó. Ứng dụng không đọc, sao chép hay tải danh bạ lên mạng; " +
                        "quyền này chỉ giúp Android cho phép dịch vụ sàng lọc xử lý cuộc gọi từ liên hệ đã lưu."
                )
                .setPositiveButton("CẤP QUYỀN") { _, _ ->
                    requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), REQUEST_READ_CONTACTS)
                }
                .setNegativeButton("ĐỂ SAU", null)
                .show()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the contacts request is handled here; the request code keeps it apart from other
        // permission callbacks.
        if (requestCode == REQUEST_READ_CONTACTS) {
            // An empty grantResults array, as when the request is interrupted, falls to the denied
            // branch.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                toast("Đã cấp quyền Danh bạ. Ứng dụng có thể sàng lọc cả số đã lưu.")
            } else {
                toast("Chưa cấp quyền Danh bạ: cuộc gọi từ số đã lưu có thể không được ứng dụng sàng lọc.")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Guards against running before render has assigned the views. Refreshing on resume picks
        // up a role granted in system Settings and any preference changes made while the screen
        // was hidden.
        if (::status.isInitialized) {
            updateStatus()
            refreshDynamicSections()
        }
    }

    /**
     * Builds the whole view tree top to bottom, then fills the status and dynamic sections. The
     * order of addView calls is the on-screen order.
     */
    private fun render() {
        val scroll = ScrollView(this)
        // Kept in a field so every section can be added to the same vertical container inside the
        // ScrollView.
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(20), dp(18), dp(28))
            setBackgroundColor(0xFFF5F7FA.toInt())
        }
        scroll.addView(content)
        setContentView(scroll)

        content.addView(label("LOTUS CALL BLOCKER", 23, true).apply { gravity = Gravity.CENTER })
        content.addView(label("(Chặn cuộc gọi theo đầu số và số điện thoại)", 15, false).apply {
            gravity = Gravity.CENTER
            setPadding(0, dp(8), 0, dp(5))
        })

        content.addView(
            label(
                "Được phát triển bởi lotus.example\nHoàn toàn miễn phí, không quảng cáo cho cộng đồng",
                15,
                false
            ).apply {
                gravity = Gravity.CENTER
                setPadding(0, dp(5), 0, dp(8))
            }
        )

        content.addView(
            label(
                "Chúng tôi chuyên mua bán ký gửi bất động sản tại Đà Nẵng\n☎ Call/Zalo hỗ trợ: 0900000000",
                16,
                true
            ).apply {
                gravity = Gravity.CENTER
                setPadding(0, dp(5), 0, dp(8))
            }
        )

        content.addView(buttonSecondary("TRUY CẬP WEBSITE LOTUS").apply {
            setOnClickListener { openHomelandWebsite() }
        })

        status = label("", 15, true).apply { setPadding(0, dp(16), 0, dp(10)) }
        content.addView(status)

        content.addView(button("BẬT QUYỀN CHẶN CUỘC GỌI").apply {
            setOnClickListener { requestScreeningRole() }
        })
        content.addView(buttonSecondary("HƯỚNG DẪN CẤP QUYỀN").apply {
            setOnClickListener { showPermissionHelp() }
        })

        content.addView(section("1. Chặn theo đầu số"))
        prefixInput = edit("Ví dụ: 028 hoặc 024")
        content.addView(prefixInput)
        content.addView(button("THÊM ĐẦU SỐ").apply {
            setOnClickListener {
                // normalize strips non-digits first, so input such as "abc" becomes empty and is
                // rejected below.
                val value = normalize(prefixInput.text.toString())
                if (value.isBlank()) {
                    toast("Vui lòng nhập đầu số cần chặn")
                    return@setOnClickListener
                }
                // addToSet reports false for a duplicate, which selects the "already in the list"
                // toast.
                val added = addToSet(KEY_PREFIXES, value)
                prefixInput.text.clear()
                refreshDynamicSections()
                toast(if (added) "Đã thêm đầu số $value" else "Đầu số $value đã có trong danh sách")
            }
        })

        content.addView(section("2. Chặn số điện thoại cụ thể"))
        numberInput = edit("Ví dụ: 02812345678")
        content.addView(numberInput)
        content.addView(button("THÊM SỐ ĐIỆN THOẠI").apply {
            setOnClickListener {
                val value = normalize(numberInput.text.toString())
                // The length check runs after normalizing. For example "12-345" becomes "12345",
                // which has 5 digits and is rejected, while "+84 912 345 678" becomes "0912345678"
                // and is accepted.
                if (value.length < 6) {
                    toast("Vui lòng nhập số điện thoại hợp lệ")
                    return@setOnClickListener
                }
                val added = addToSet(KEY_NUMBERS, value)
                numberInput.text.clear()
                refreshDynamicSections()
                toast(if (added) "Đã thêm số $value" else "Số $value đã có trong danh sách")
            }
        })

        content.addView(section("Danh sách đang chặn"))
        content.addView(label("Đầu số:", 15, true))
        // Filled by populateList; left empty here because refreshDynamicSections at the end of
        // render fills it.
        prefixListContainer = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.addView(prefixListContainer)

        content.addView(label("Số điện thoại cụ thể:", 15, true).apply { setPadding(0, dp(14), 0, dp(5)) })
        numberListContainer = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.addView(numberListContainer)

        content.addView(section("Lịch sử cuộc gọi đã chặn"))
        historyText = label("", 14, false)
        content.addView(historyText)

        content.addView(buttonSecondary("XÓA LỊCH SỬ").apply {
            setOnClickListener {
                // Clearing writes an empty string instead of removing the key.
                // refreshDynamicSections treats blank history as empty and shows the placeholder
                // text.
                prefs.edit().putString(KEY_HISTORY, "").apply()
                refreshDynamicSections()
                toast("Đã xóa lịch sử cuộc gọi")
            }
        })

        updateStatus()
        refreshDynamicSections()
    }

    /**
     * Checks in order: no RoleManager service, role already held, role available, and otherwise
     * shows the help dialog. Only the available case starts the system request, whose result
     * arrives in onActivityResult under REQUEST_CALL_SCREENING_ROLE.
     */
    private fun requestScreeningRole() {
        try {
            val roleManager = getSystemService(RoleManager::class.java)
            if (roleManager == null) {
                showPermissionHelp("Không truy cập được RoleManager trên thiết bị này.")
                return
            }
            if (roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)) {
                updateStatus()
                toast("Ứng dụng đã có quyền sàng lọc cuộc gọi")
                return
            }
            if (roleManager.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)) {
                startActivityForResult(roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING), REQUEST_CALL_SCREENING_ROLE)
            } else {
                showPermissionHelp("Flyme hiện không cung cấp hộp thoại cấp quyền tự động cho vai trò này.")
            }
        } catch (e: ActivityNotFoundException) {
            showPermissionHelp("Không mở được hộp thoại cấp quyền: ${e.message ?: "lỗi hệ thống"}")
        } catch (e: Exception) {
            showPermissionHelp("Không thể mở hộp thoại cấp quyền: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    @Deprecated("Required for compatibility with some Android/Flyme role dialogs")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code is ignored; the role is checked directly, since that is what decides
        // whether screening is active.
        if (requestCode == REQUEST_CALL_SCREENING_ROLE) {
            updateStatus()
            if (isScreeningRoleHeld()) {
                toast("Đã cấp quyền chặn cuộc gọi")
            } else {
                showPermissionHelp("Bạn chưa cấp quyền. Hãy thử mở phần ứng dụng mặc định trong Cài đặt.")
            }
        }
    }

    /**
     * An optional caller message is placed before the fixed instructions and separated from them
     * by a blank line. A null or blank message leaves only the instructions.
     */
    private fun showPermissionHelp(message: String? = null) {
        AlertDialog.Builder(this)
            .setTitle("Cấp quyền chặn cuộc gọi")
            .setMessage(buildString {
                if (!message.isNullOrBlank()) append(message).append("\n\n")
                append("Để chặn cuộc gọi, Android cần cấp quyền chặn cuộc gọi cho LOTUS CALL BLOCKER.\n\n")
                append("Sau đó vào Cài đặt điện thoại tìm đến ứng dụng và cho phép chạy ngầm để đảm bảo ứng dụng luôn hoạt động.\n")
            })
            .setPositiveButton("MỞ CÀI ĐẶT") { _, _ -> openDefaultAppsSettings() }
            .setNegativeButton("ĐÓNG", null)
            .show()
    }

    /**
     * Opens the site through any app that handles ACTION_VIEW. A missing browser and any other
     * launch failure each produce their own toast.
     */
    private fun openHomelandWebsite() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://lotus.example"))
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            toast("Không tìm thấy trình duyệt để mở website Lotus")
        } catch (_: Exception) {
            toast("Không thể mở website. Vui lòng thử lại.")
        }
    }

    private fun openDefaultAppsSettings() {
        // Tried in order until one of the settings screens opens
        val intents = listOf(
            Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS),
            Intent(Settings.ACTION_SETTINGS),
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply { data = Uri.parse("package:$packageName") }
        )
        // If startActivity throws, that intent is skipped and the next one is tried. The toast is
        // shown only when all three fail.
        for (intent in intents) {
            try {
                startActivity(intent)
                return
            } catch (_: Exception) {
            }
        }
        toast("Không mở được Cài đặt. Bạn hãy mở Cài đặt từ màn hình điện thoại.")
    }

    private fun isScreeningRoleHeld(): Boolean {
        return try {
            // A missing service gives null, and null == true is false, so both a missing service
            // and an exception report the role as not held.
            getSystemService(RoleManager::class.java)?.isRoleHeld(RoleManager.ROLE_CALL_SCREENING) == true
        } catch (_: Exception) {
            false
        }
    }

    private fun updateStatus() {
        val active = isScreeningRoleHeld()
        // The text and colour both come from the same role check, so they change together.
        status.text = if (active) "● Đã được cấp quyền sàng lọc cuộc gọi" else "● Chưa được cấp quyền chặn cuộc gọi"
        status.setTextColor(if (active) 0xFF16803C.toInt() else 0xFFB45309.toInt())
    }

    private fun refreshDynamicSections() {
        // Views are not built yet
        if (!::prefixListContainer.isInitialized) return
        populateList(prefixListContainer, KEY_PREFIXES, "Chưa có đầu số nào.")
        populateList(numberListContainer, KEY_NUMBERS, "Chưa có số điện thoại nào.")
        val history = prefs.getString(KEY_HISTORY, "").orEmpty()
        historyText.text = if (history.isBlank()) "Chưa có cuộc gọi nào bị chặn." else history
    }

    /**
     * Rebuilds the container from scratch each time, which avoids stale rows after a remove. With
     * no stored values it shows only the shaded placeholder.
     */
    private fun populateList(container: LinearLayout, key: String, emptyMessage: String) {
        container.removeAllViews()
        // Values are sorted as strings, not numbers. For example "024" comes before "028", and
        // "0901" comes before "091".
        val values = prefs.getStringSet(key, emptySet()).orEmpty().sorted()
        if (values.isEmpty()) {
            container.addView(label(emptyMessage, 14, false).apply {
                setPadding(dp(10), dp(10), dp(10), dp(10))
                setBackgroundColor(0xFFE9EEF5.toInt())
            })
            return
        }
        for (value in values) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(10), dp(5), dp(6), dp(5))
                setBackgroundColor(0xFFFFFFFF.toInt())
            }
            // A width of 0 with weight 1 lets the value label take all the width left over by the
            // fixed-size delete button.
            row.addView(label(value, 17, true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(Button(this).apply {
                text = "XÓA"
                isAllCaps = false
                textSize = 13f
                setTextColor(0xFFFFFFFF.toInt())
                backgroundTintList = ColorStateList.valueOf(0xFFC62828.toInt())
                // The handler captures this row's key and value, so one button removes exactly one
                // entry and then redraws every section.
                setOnClickListener {
                    removeFromSet(key, value)
                    refreshDynamicSections()
                    toast("Đã xóa $value khỏi danh sách")
                }
            }, LinearLayout.LayoutParams(dp(76), dp(44)))
            container.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(5) })
        }
    }

    /**
     * Works on a mutable copy of the stored set and writes the whole set back. The return value is
     * true only when the value was not already present.
     */
    private fun addToSet(key: String, value: String): Boolean {
        val values = prefs.getStringSet(key, emptySet()).orEmpty().toMutableSet()
        val changed = values.add(value)
        // apply() saves in the background, while the in-memory preferences change at once, so the
        // refresh that follows reads the new set.
        prefs.edit().putStringSet(key, values).apply()
        return changed
    }

    /**
     * Removing a value that is not present still writes the unchanged set back.
     */
    private fun removeFromSet(key: String, value: String) {
        val values = prefs.getStringSet(key, emptySet()).orEmpty().toMutableSet()
        values.remove(value)
        prefs.edit().putStringSet(key, values).apply()
    }

    // Keeps digits only and turns the 0084 / 84 country prefix into a leading 0
    private fun normalize(input: String): String {
        val digits = input.filter { it.isDigit() }
        return when {
            // For example "0084912345678" becomes "0912345678".
            digits.startsWith("0084") -> "0" + digits.drop(4)
            // The length check keeps short input that merely starts with 84 unchanged. For example
            // "84912345678" (11 digits) becomes "0912345678", but "84123" stays "84123".
            digits.startsWith("84") && digits.length >= 10 -> "0" + digits.drop(2)
            else -> digits
        }
    }

    /**
     * Shared base for every text view on the screen. section builds on it and replaces only the
     * padding.
     */
    private fun label(text: String, size: Int, bold: Boolean): TextView = TextView(this).apply {
        this.text = text
        textSize = size.toFloat()
        setTextColor(0xFF172033.toInt())
        if (bold) setTypeface(null, Typeface.BOLD)
        setPadding(0, dp(7), 0, dp(7))
    }

    private fun section(text: String): TextView = label(text, 18, true).apply {
        setPadding(0, dp(22), 0, dp(9))
    }

    private fun edit(hintText: String): EditText = EditText(this).apply {
        hint = hintText
        textSize = 17f
        setSingleLine(true)
        // A phone input type brings up the dialer-style keyboard. normalize still removes any
        // non-digit characters that get through.
        inputType = InputType.TYPE_CLASS_PHONE
        setPadding(dp(14), dp(12), dp(14), dp(12))
        setBackgroundColor(0xFFFFFFFF.toInt())
    }

    /**
     * Sets its own top-margin layout params, so callers can add the button without passing params.
     */
    private fun button(text: String): Button = Button(this).apply {
        this.text = text
        isAllCaps = false
        textSize = 15f
        setTextColor(0xFFFFFFFF.toInt())
        backgroundTintList = ColorStateList.valueOf(0xFF1769E0.toInt())
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) }
    }

    private fun buttonSecondary(text: String): Button = Button(this).apply {
        this.text = text
        isAllCaps = false
        textSize = 14f
        setTextColor(0xFF1769E0.toInt())
        backgroundTintList = ColorStateList.valueOf(0xFFE1ECFF.toInt())
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) }
    }

    /**
     * Converts density-independent units to pixels and truncates. For example, at density 2.75,
     * dp(18) = 49.5, which becomes 49.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    companion object {
        // Request codes that route the role callback and the contacts callback to the right
        // handler; they only need to differ from each other.
        private const val REQUEST_CALL_SCREENING_ROLE = 701
        private const val REQUEST_READ_CONTACTS = 702
        // Preference keys shared by the add, remove, list and history code; changing one leaves
        // data stored under the old key unread.
        private const val KEY_PREFIXES = "blocked_prefixes"
        private const val KEY_NUMBERS = "blocked_numbers"
        private const val KEY_HISTORY = "blocked_history"
    }
}
