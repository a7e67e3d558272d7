/*
 * Screens incoming calls by normalizing the caller's digits to a local leading-zero form and
 * checking them against blocked prefixes and exact numbers stored in shared preferences. A match
 * rejects the call and prepends a timestamped entry to a history string in the same preferences,
 * keeping at most 100 lines. Any other call gets a default response.
 */
package com.elverel.callblocker

import android.telecom.Call
import android.telecom.CallScreeningService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CallBlockerService : CallScreeningService() {

    override fun onScreenCall(details: Call.Details) {
        // A call with no handle yields an empty string, which the blank check below never rejects.
        val raw = details.handle?.schemeSpecificPart.orEmpty()
        // Example: "+84 912 345 678" becomes "84912345678", which has 11 digits, so it becomes
        // "0912345678".
        val digits = raw.filter { it.isDigit() }
        // Convert the international 0084 / 84 forms to the local leading-zero form
        val callerNumber = if (digits.startsWith("0084")) {
            "0" + digits.drop(4)
        } else if (digits.startsWith("84") && digits.length >= 10) {
            "0" + digits.drop(2)
        } else {
            digits
        }

        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        val blockedPrefixes = prefs.getStringSet(KEY_PREFIXES, emptySet()).orEmpty()
        val blockedExactNumbers = prefs.getStringSet(KEY_NUMBERS, emptySet()).orEmpty()

        val matchedPrefix = blockedPrefixes.firstOrNull { prefix ->
            callerNumber.startsWith(prefix)
        }

        val matchedExactNumber = blockedExactNumbers.firstOrNull { blocked ->
            callerNumber == blocked
        }

        // Blank numbers are never rejected, even if a stored prefix would match them.
        val shouldReject = callerNumber.isNotBlank() && (matchedPrefix != null || matchedExactNumber != null)

        if (shouldReject) {
            val time = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(Date())
            // If both lists match, the history records the prefix.
            val reason = matchedPrefix ?: matchedExactNumber

            val oldHistory = prefs.getString(KEY_HISTORY, "") ?: ""
            val newLine = "$time  |  $raw  |  Chặn theo $reason"
            // The newest entry goes first and blank lines are dropped, so take(100) keeps the 100
            // most recent.
            val history = listOf(newLine)
                .plus(oldHistory.lines().filter { it.isNotBlank() })
                .take(100)
                .joinToString("\n")

            prefs.edit().putString(KEY_HISTORY, history).apply()

            // The call is rejected but still appears in the call log and raises a notification.
            val response = CallResponse.Builder()
                .setDisallowCall(true)
                .setRejectCall(true)
                .setSkipCallLog(false)
                .setSkipNotification(false)
                .build()

            respondToCall(details, response)
        } else {
            val response = CallResponse.Builder().build()
            respondToCall(details, response)
        }
    }

    /**
     * These names select the preferences file and the keys the screening above reads and writes.
     */
    companion object {
        const val PREFS = "homeland_call_blocker"
        const val KEY_PREFIXES = "blocked_prefixes"
        const val KEY_NUMBERS = "blocked_numbers"
        const val KEY_HISTORY = "blocked_history"
    }
}
