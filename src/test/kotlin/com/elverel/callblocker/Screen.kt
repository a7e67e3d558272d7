/*
 * Test helper that finds MainActivity's views by their visible text or input hint. Each call walks
 * the decor view again, so it always sees the current views. prefs() returns the same named
 * preferences that the service uses, so tests can seed or check what both sides read.
 */
package com.elverel.callblocker

import android.content.Context
import android.content.SharedPreferences
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Drives MainActivity's screen as a user does: by the texts that it shows. */
class Screen(val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()) {
    val activity: MainActivity get() = controller.get()

    /**
     * Depth-first walk that lists each parent before its children, in child order.
     */
    private fun views(view: View = activity.window.decorView): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /**
     * Input fields are left out, so typed values are not counted as shown text.
     */
    fun texts(): List<String> = views().filterIsInstance<TextView>().filter { it !is EditText }.map { it.text.toString() }

    /**
     * single fails if no button, or more than one, has this text.
     */
    fun click(text: String) = views().filterIsInstance<Button>().single { it.text == text }.performClick()

    fun textView(text: String): TextView = views().filterIsInstance<TextView>().single { it.text == text }

    fun addPrefix(value: String) = enter("Ví dụ: 028 hoặc 024", value, "THÊM ĐẦU SỐ")

    fun addNumber(value: String) = enter("Ví dụ: 02812345678", value, "THÊM SỐ ĐIỆN THOẠI")

    /**
     * The input field is identified by its hint, and the button is pressed after the value has
     * been set.
     */
    private fun enter(hint: String, value: String, button: String) {
        views().filterIsInstance<EditText>().single { it.hint == hint }.setText(value)
        click(button)
    }

    /** Presses XÓA on the list row that shows [value]. */
    fun delete(value: String) = (textView(value).parent as ViewGroup).getChildAt(1).performClick()
}

/** The preferences that the screen and the service share. */
fun prefs(): SharedPreferences =
    RuntimeEnvironment.getApplication().getSharedPreferences(CallBlockerService.PREFS, Context.MODE_PRIVATE)
