package com.example.androidemptyproject.console

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.example.androidemptyproject.net.http.NetworkManager
import com.example.androidemptyproject.standin.StandInServer
import com.example.androidemptyproject.ui.main.MainActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/**
 * The app's start here: starts the content and sign-in stand-in (stubs/server), runs MainActivity
 * under Robolectric pointed at it and prints what the screen shows, then
 * reads commands from standard input (help lists them) until it ends or `quit`.
 */
fun main() {
    // Running the class through JUnitCore lets RobolectricTestRunner set up the Android
    // environment that run needs. The process exits with 0 on success and 1 on any failure.
    val result = JUnitCore.runClasses(AppConsole::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class AppConsole {

    /**
     * requestCode is negative for a screen not started for a result. The root screen gets -1, and
     * settle delivers no result from such a screen.
     */
    private class Screen(val controller: ActivityController<out Activity>, val intent: Intent?, val requestCode: Int)

    private val stack = ArrayList<Screen>()
    /** A request that another app would answer (gallery, camera), waiting for `photo` or `back`. */
    private var external: Screen? = null
    /**
     * This field holds the permission request already answered. The check is by identity, so a
     * request that Robolectric still reports in a later round is not answered twice.
     */
    private var answeredPermission: Any? = null
    /**
     * The latest toast stays readable after it is printed, so it is kept here and printed only
     * when it changes.
     */
    private var lastToast: CharSequence? = null
    /**
     * getLatestPopupMenu keeps returning a menu after it is used. This field marks the menu whose
     * item was clicked, so show and click skip it.
     */
    private var popupShown: android.widget.PopupMenu? = null

    @Test
    fun run() {
        // The content and sign-in stand-in; it prints each SMS code it issues.
        val server = StandInServer()
        NetworkManager.resetForTest()
        NetworkManager.init(RuntimeEnvironment.getApplication(), baseUrl = server.start())
        stack += Screen(Robolectric.buildActivity(MainActivity::class.java).setup(), null, -1)
        settle()
        show()
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> ")
            // End of input ends the loop like quit does, so the server is still shut down.
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            println(line)
            // A line such as "type et_name Rose" gives the command "type" and the argument
            // "et_name Rose". type then splits that into the target "et_name" and the text "Rose".
            val cmd = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "").trim()
            try {
                when (cmd) {
                    "quit", "exit" -> break
                    "help" -> println(HELP)
                    "show" -> {}
                    "click" -> click(arg)
                    "type" -> type(arg.substringBefore(' '), arg.substringAfter(' ', ""))
                    "pick" -> pick(arg.substringBefore(' '), arg.substringAfter(' ', ""))
                    "back" -> back()
                    "photo" -> photo()
                    "wait" -> (arg.toLongOrNull() ?: 1000L).let {
                        Thread.sleep(it)
                        // The app's clock moves in small steps, so that what a task posts again runs too.
                        repeat((it / 10).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10)) }
                    }
                    else -> println("unknown command; type help")
                }
            } catch (e: RuntimeException) {
                // error and check throw IllegalStateException, so a failed command only prints its
                // message. The loop continues, and the screen is still settled and shown.
                println("! ${e.message}")
            }
            settle()
            show()
        }
        server.shutdown()
    }

    private val top: Activity get() = stack.last().controller.get()

    /** The top activity's topmost dialog still showing (a picker closed over a sheet leaves the sheet). */
    private fun dialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && activityOf(it.context) === top }

    /**
     * A dialog's context is often a wrapper around the activity, so baseContext is followed until
     * an Activity is found. A chain that never reaches one gives null.
     */
    private fun activityOf(context: android.content.Context?): Activity? =
        context as? Activity ?: (context as? android.content.ContextWrapper)?.let { activityOf(it.baseContext) }

    /** Shown, and not a ViewPager2 page beside the one in view. */
    private fun onScreen(view: View): Boolean {
        val pages = view.parent as? View
        // ViewPager2 keeps neighbouring pages laid out beside the visible one. A page is treated
        // as off screen when it ends at or before 0 or starts at or past the pager's width. For
        // example, with a width of 1080, a page at left 1080 is hidden.
        return view.isShown && !(pages?.parent is ViewPager2 && (view.right <= 0 || view.left >= pages.width))
    }

    private fun window(): View = dialog()?.window?.decorView ?: top.window.decorView

    /** Lets the main looper, Room and the network finish, then follows started and finished activities. */
    private fun settle() {
        // Three rounds of about 300 ms each let a chain of start, result and finish settle within
        // one command. One round can push a screen, and the next can pop it and deliver its
        // result.
        repeat(3) {
            repeat(10) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(30)
            }
            val started = shadowOf(top).nextStartedActivityForResult
            // An intent without a component goes to another app, such as the gallery or camera. It
            // is held as external and answered later by photo or back, and the stack stays as it
            // is.
            if (started != null && started.intent.component == null) {
                external = Screen(stack.last().controller, started.intent, started.requestCode)
            } else if (started != null) {
                val cls = Class.forName(started.intent.component!!.className).asSubclass(Activity::class.java)
                // The current activity is paused and stopped before the new one is set up, in the
                // same order Android uses when one screen covers another.
                stack.last().controller.pause().stop()
                stack += Screen(Robolectric.buildActivity(cls, started.intent).setup(), started.intent, started.requestCode)
            }
            val asked = shadowOf(top).lastRequestedPermission
            if (asked != null && asked !== answeredPermission) {
                answeredPermission = asked
                // A new user grants what the app asks for (the camera).
                shadowOf(top.application).grantPermissions(*asked.requestedPermissions)
                // The permission is granted in the shadow before the callback runs, so a check
                // made from the callback already sees it granted.
                top.onRequestPermissionsResult(
                    asked.requestCode, asked.requestedPermissions,
                    IntArray(asked.requestedPermissions.size) { android.content.pm.PackageManager.PERMISSION_GRANTED },
                )
                println("  (permission granted: ${asked.requestedPermissions.joinToString()})")
            }
            // The root is never popped. When it finishes, show reports that the app closed.
            while (stack.size > 1 && top.isFinishing) {
                val done = stack.removeAt(stack.size - 1)
                val finished = done.controller.get()
                val resultCode = shadowOf(finished).resultCode
                val data = shadowOf(finished).resultIntent
                done.controller.pause().stop().destroy()
                // The result goes to the new top before it restarts and resumes, in the same order
                // Android uses for onActivityResult.
                if (done.requestCode >= 0) shadowOf(top).receiveResult(done.intent, resultCode, data)
                stack.last().controller.restart().start().resume()
            }
        }
    }

    private fun show() {
        val toast = ShadowToast.getTextOfLatestToast()
        if (toast != null && toast != lastToast) println("  (toast) $toast")
        lastToast = toast
        if (stack.size == 1 && top.isFinishing) {
            println("  (the app closed)")
            return
        }
        // A menu already clicked is not listed again.
        val popup = ShadowPopupMenu.getLatestPopupMenu()?.takeIf { it !== popupShown }
        if (popup != null) {
            println("== menu")
            for (i in 0 until popup.menu.size()) println("  * ${popup.menu.getItem(i).title}")
        }
        external?.let { println("== waiting for another app: ${it.intent?.action} (photo: answer with a picture, back: cancel)") }
        println(if (dialog() != null) "== dialog over ${top.javaClass.simpleName}" else "== ${top.javaClass.simpleName}")
        describe(window(), "  ")
    }

    private fun describe(view: View, indent: String) {
        if (!onScreen(view)) return
        val name = idName(view)?.let { "[$it] " } ?: ""
        val mark = if (view.isClickable && view.isEnabled) "* " else "  "
        val id = name + if (view.isSelected && view !is ViewGroup) "(selected) " else ""
        // EditText and CompoundButton are TextViews, and Spinner is a ViewGroup, so those branches
        // must come before the TextView and ViewGroup ones. The first match wins.
        when (view) {
            is Spinner -> println("$indent$mark${id}▾ ${view.selectedItem ?: ""}")
            is EditText -> println("$indent$mark${id}✎ \"${view.text}\" (${view.hint ?: ""})")
            is CompoundButton -> println("$indent$mark$id[${if (view.isChecked) "x" else " "}] ${view.text}")
            is DatePicker -> println("$indent${id}(date) %04d-%02d-%02d".format(view.year, view.month + 1, view.dayOfMonth))
            is TextView -> if (view.text.isNotBlank()) println("$indent$mark$id${view.text}".replace("\n", " "))
            is ImageView -> if (id.isNotEmpty() && (view.isClickable || view.drawable != null)) println("$indent$mark${id}(image)")
            is WebView -> {
                val web = shadowOf(view)
                val html = web.lastLoadDataWithBaseURL?.data
                // Style blocks and tags are replaced by spaces and runs of whitespace collapsed.
                // This leaves the page's text on one line.
                val text = html?.replace(Regex("(?s)<style.*?</style>|<[^>]+>"), " ")?.replace(Regex("\\s+"), " ")?.trim()
                println("$indent$id(web page) ${text ?: web.lastLoadedUrl ?: ""}")
            }
            is ListView -> for (i in 0 until (view.adapter?.count ?: 0)) {
                val checked = if (view.isItemChecked(i)) "[x] " else ""
                println("$indent* $checked${view.adapter.getItem(i)}")
            }
            is ViewGroup -> if (id.isNotEmpty() && view.isClickable) println("$indent$mark$id(area)${if (view.isSelected) " (selected)" else ""}")
        }
        // A ListView's items are printed from its adapter, and a DatePicker is printed as one
        // date. Their children are not walked.
        if (view is ViewGroup && view !is ListView && view !is DatePicker) {
            for (i in 0 until view.childCount) describe(view.getChildAt(i), indent)
        }
    }

    /**
     * Only ids whose top byte is 0x7f, the app package's resources, get a name. For example,
     * 0x7f0a0012 ushr 24 is 0x7f. Framework and generated ids print without one.
     */
    private fun idName(view: View): String? =
        if (view.id == View.NO_ID || view.id ushr 24 != 0x7f) null
        else runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull()

    /**
     * The walk is pre-order over on-screen views, so find returns the first match in layout order.
     */
    private fun views(root: View = window()): List<View> {
        val out = ArrayList<View>()
        fun walk(v: View) {
            if (!onScreen(v)) return
            out += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    /** A target is an id name (btn_login) or the text a view shows. */
    private fun find(target: String): View {
        val all = views()
        return all.firstOrNull { idName(it) == target }
            ?: all.firstOrNull { it is TextView && it.text.toString() == target }
            ?: all.firstOrNull { it is TextView && it.text.contains(target) }
            ?: error("nothing shown matches \"$target\"")
    }

    private fun click(target: String) {
        // Matching tries a new popup menu's items first, then the items of shown lists, and only
        // then a view. The first title or item that contains the target wins.
        ShadowPopupMenu.getLatestPopupMenu()?.takeIf { it !== popupShown }?.let { popup ->
            for (i in 0 until popup.menu.size()) {
                val item = popup.menu.getItem(i)
                if (item.title.toString().contains(target)) {
                    popupShown = popup
                    shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
                    return
                }
            }
        }
        for (list in views().filterIsInstance<ListView>()) {
            for (i in 0 until (list.adapter?.count ?: 0)) {
                if (list.adapter.getItem(i).toString().contains(target)) {
                    list.performItemClick(list.getChildAt(i - list.firstVisiblePosition), i, list.adapter.getItemId(i))
                    return
                }
            }
        }
        var view: View? = find(target)
        // A match that is not clickable, such as a label inside a row, hands the tap to its
        // nearest clickable ancestor.
        while (view != null && !view.isClickable) view = view.parent as? View
        check(view != null && view.isEnabled) { "\"$target\" can't be clicked now" }
        view.performClick()
    }

    private fun type(target: String, text: String) {
        val field = find(target) as? EditText ?: error("\"$target\" is not a text field")
        field.setText(text)
    }

    private fun pick(target: String, item: String) {
        if (target == "date") {
            val picker = views().filterIsInstance<DatePicker>().firstOrNull() ?: error("no date picker is shown")
            // A date not in yyyy-mm-dd form makes LocalDate.parse throw. That is a
            // RuntimeException, so the loop only prints it.
            val date = java.time.LocalDate.parse(item)
            return picker.updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
        }
        val spinner = find(target) as? AdapterView<*> ?: error("\"$target\" is not a list")
        val index = (0 until spinner.adapter.count).firstOrNull { spinner.adapter.getItem(it).toString() == item }
            ?: error("no item \"$item\"")
        // Only an item whose text equals the given one is selected.
        spinner.setSelection(index)
    }

    /** Answers the gallery or camera request with a small picture. */
    private fun photo() {
        val request = external ?: error("no app is asking for a picture")
        val intent = request.intent!!
        // A camera request carries EXTRA_OUTPUT. The picture is written to that Uri and no data is
        // returned. A gallery request gets a new cache file instead, returned as a file Uri in the
        // data.
        val output = intent.getParcelableExtra<android.net.Uri>(android.provider.MediaStore.EXTRA_OUTPUT)
        val data = if (output != null) {
            top.contentResolver.openOutputStream(output)!!.use { it.write(PICTURE) }
            null
        } else {
            val file = java.io.File(top.cacheDir, "picked_${System.currentTimeMillis()}.png")
            file.writeBytes(PICTURE)
            Intent().setData(android.net.Uri.fromFile(file))
        }
        // The request is cleared before the result is delivered, so the screen that receives the
        // picture is not waiting on it any more.
        external = null
        shadowOf(top).receiveResult(intent, Activity.RESULT_OK, data)
    }

    private fun back() {
        // A pending external request takes precedence over the dialog and the activity. back
        // cancels it with RESULT_CANCELED.
        external?.let {
            external = null
            shadowOf(top).receiveResult(it.intent, Activity.RESULT_CANCELED, null)
            return
        }
        val open = dialog()
        if (open != null) open.dismiss() else top.onBackPressed()
    }

    private companion object {
        /** A 2×2 green PNG. */
        val PICTURE: ByteArray = android.util.Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAYAAABytg0kAAAAEUlEQVR42mNI2531H4QZYAwAWIYKKdep/ucAAAAASUVORK5CYII=",
            android.util.Base64.DEFAULT,
        )

        /**
         * The command names listed here must match the cases in run's when.
         */
        const val HELP = """commands:
  show                  print the screen again
  click <id or text>    tap a view, a list item or a menu item
  type <id> <text>      fill a text field
  pick <id> <item>      choose an item of a drop-down
  pick date <yyyy-mm-dd> set the date picker shown (then click OK)
  photo                 answer the gallery or the camera with a picture
  back                  press back (closes an open dialog)
  wait [ms]             let background work finish and that much of the app's time pass
  quit"""
    }
}
