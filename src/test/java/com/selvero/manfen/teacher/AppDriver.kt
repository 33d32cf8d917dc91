package com.selvero.manfen.teacher

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import com.selvero.manfen.stubs.StandIn
import kotlinx.coroutines.awaitCancellation
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the stand-in and MainActivity, and reads, clicks and types through the Compose semantics tree. */
class AppDriver private constructor(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()
    /**
     * Looked up from the current activity each time, so after restart it is the new activity's
     * ViewModel.
     */
    val vm: TeacherViewModel get() = ViewModelProvider(activity)[TeacherViewModel::class.java]

    @OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
    companion object {
        private val holdFrames = object : InfiniteAnimationPolicy {
            // Never runs the block: infinite animations suspend until cancelled and don't keep the
            // looper busy.
            override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = awaitCancellation()
        }

        /** A fresh stand-in state; [before] runs before the activity starts (e.g. to hold a release). */
        fun launch(before: () -> Unit = {}): AppDriver {
            StandIn.start().reset()
            // lifecycle keeps its first factory, and with it the first test's Application: a new process has none.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            // A shown popup polls its anchor on every frame, which would keep the paused looper's idle() from returning.
            WindowRecomposerPolicy.setFactory { it.createLifecycleAwareWindowRecomposer(holdFrames) }
            before()
            // setup() runs create, start and resume, and settle waits for the first load.
            return AppDriver(Robolectric.buildActivity(MainActivity::class.java).setup()).also { it.settle() }
        }

        fun signedIn(phone: String = "13800000001", password: String = "teach123"): AppDriver =
            launch().apply { signIn(phone, password); waitFor("钱包") }
    }

    /** Every window's Compose roots: the activity, dialogs and popups. */
    private fun roots(): List<SemanticsNode> {
        // Reads the window manager's view list by reflection, so dialogs and popups in their own
        // windows are searched too.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<*>
        fun find(view: View): List<ViewRootForTest> = when (view) {
            is ViewRootForTest -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { find(view.getChildAt(it)) }
            else -> emptyList()
        }
        // Unmerged trees keep a button's Text child as its own node. clickable walks back up to
        // the control.
        return views.filterIsInstance<View>().flatMap(::find).map { it.semanticsOwner.unmergedRootSemanticsNode }
    }

    private fun nodes(): List<SemanticsNode> {
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        return roots().flatMap(::walk)
    }

    /**
     * A text field's label and current value join into one string, so has() matches either.
     */
    private fun SemanticsNode.text(): String =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)))
            .joinToString(" ", transform = AnnotatedString::text)

    private fun SemanticsNode.tag() = config.getOrNull(SemanticsProperties.TestTag)

    fun texts(): List<String> = nodes().map { it.text() }.filter { it.isNotBlank() }
    fun has(text: String) = texts().any { text in it }

    /** Runs the main looper until the app's background work has answered and nothing is busy. */
    fun settle(timeoutMs: Long = 15_000) {
        val end = System.currentTimeMillis() + timeoutMs
        var quiet = 0
        // Needs five passes in a row with busy false. Any busy pass resets the count. On timeout
        // it returns without failing.
        while (quiet < 5 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            quiet = if (vm.busy) 0 else quiet + 1
            Thread.sleep(15)
        }
    }

    fun waitFor(text: String, timeoutMs: Long = 15_000): AppDriver {
        val end = System.currentTimeMillis() + timeoutMs
        while (!has(text)) {
            // Fails with the whole screen's texts to show what was there instead.
            check(System.currentTimeMillis() < end) { "'$text' not shown; screen: ${texts()}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(15)
        }
        return this
    }

    private fun clickable(match: (SemanticsNode) -> Boolean): SemanticsNode {
        // Takes the last match in window and tree order when the same text appears more than once.
        val node = nodes().lastOrNull(match) ?: error("nothing to click; screen: ${texts()}")
        // The matched node is often a Text inside a button, so the nearest ancestor with a click
        // action is used.
        return generateSequence(node) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config }
            ?: error("not clickable: ${node.text()}")
    }

    /** Clicks the last enabled control showing exactly [text] (or tagged [text]). */
    fun click(text: String): AppDriver {
        val node = clickable { it.text() == text || it.tag() == text }
        // A disabled control fails loudly instead of silently doing nothing.
        check(SemanticsProperties.Disabled !in node.config) { "'$text' is disabled; screen: ${texts()}" }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
        return this
    }

    /**
     * Checks the same control click would pick, without clicking it.
     */
    fun enabled(text: String) = SemanticsProperties.Disabled !in clickable { it.text() == text || it.tag() == text }.config

    fun type(tag: String, value: String): AppDriver {
        val node = nodes().first { it.tag() == tag }
        // SetText replaces the field's whole value, so typing again overwrites rather than
        // appends.
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle()
        return this
    }

    fun signIn(phone: String, password: String): AppDriver {
        // Login needs the policy accepted, so this waits for the loaded policy's read button and
        // ticks it before logging in.
        waitFor("已阅读")
        type("login-phone", phone).type("login-password", password)
        return click("已阅读").click("登录")
    }

    /** Ends the activity, as a closed app does, and starts it again with the stand-in's state kept. */
    fun restart(): AppDriver {
        controller.pause().stop().destroy()
        return AppDriver(Robolectric.buildActivity(MainActivity::class.java).setup()).also { it.settle() }
    }
}
