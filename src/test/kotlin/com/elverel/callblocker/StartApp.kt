/*
 * Launches the activity that the manifest names for the launcher and prints every non-empty text
 * in view order. It also reports the title of any dialog still showing and writes a PNG of the
 * whole window. NATIVE graphics mode lets draw produce real pixels. The qualifiers give the window
 * a fixed size, so the decor view has a nonzero width and height for the bitmap.
 */
package com.elverel.callblocker

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/**
 * Starts the app as the launcher would, under Robolectric: `mvn test -Dtest=StartApp`.
 * Prints the texts on the screen in order and the dialog on top, and saves target/screen.png.
 * It asserts nothing and is no test; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // Both !! operators here and on the next line throw if the package has no launcher
        // activity.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activityClass = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        println("Started ${launch.component!!.className}")
        printTexts(activity.window.decorView)
        // Only a dialog that is still showing is reported; one that was created and dismissed is
        // skipped.
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let {
            println("Dialog on top: ${shadowOf(it).title}")
        }
        val screen = activity.window.decorView
        // createBitmap throws if the width or height is zero, so the window must already have been
        // laid out.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The path is relative to the working directory, and writing fails if the target directory
        // is missing.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/screen.png (${screen.width}x${screen.height})")
    }

    private fun printTexts(view: View) {
        // EditText is a subclass of TextView, so it has to be checked first. An empty field prints
        // its hint in brackets instead.
        when (view) {
            is EditText -> println("[${view.text.ifEmpty { view.hint }}]")
            is TextView -> if (view.text.isNotEmpty()) println(view.text)
            is ViewGroup -> for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
        }
    }
}
