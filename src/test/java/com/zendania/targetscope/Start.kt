/*
 * Prints the shown view tree, depth first: first the activity's window, then the latest dialog if
 * it is still showing. Each line names the view's class, its id entry and its text, indented two
 * spaces per level.
 */
package com.zendania.targetscope

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * README's start: launches the real MainActivity (create, start, resume) and prints what shows on
 * the screen: the visible controls and any open dialog. Not a test; run it with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            shadowOf(Looper.getMainLooper()).idle()
            println("== MainActivity")
            show(controller.get().window.decorView, "")
            (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.takeIf { it.isShowing }?.let { dialog ->
                println("== Dialog: " + shadowOf(dialog).title)
                show(dialog.window!!.decorView, "")
            }
        }
    }

    private fun show(view: View, indent: String) {
        // A view that is not VISIBLE is skipped, along with all of its children.
        if (view.visibility != View.VISIBLE) return
        // A TextView's text, or its hint when the text is blank. If that is null, or the view is
        // not a TextView, the contentDescription is used.
        val text = (view as? TextView)?.let { it.text.ifBlank { it.hint } } ?: view.contentDescription
        // A view is printed when it has text, or when it is a leaf with an id. Groups without text
        // are not printed but still pass their children through.
        if (text != null || view.id != View.NO_ID && view !is ViewGroup) {
            val name = if (view.id != View.NO_ID) view.resources.getResourceEntryName(view.id) else ""
            println("$indent${view.javaClass.simpleName} $name ${text ?: ""}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), "$indent  ")
    }
}
