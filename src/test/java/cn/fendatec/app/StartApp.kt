/*
 * Runs the whole app under Robolectric with native graphics and saves what each tab shows. The
 * single test picks a phone or a wide screen size from a system property, launches MainActivity,
 * and then clicks each selectable node in turn as a tab. After each click it waits for Compose to
 * go idle. Then, on the activity's thread, it prints either the URL last loaded into a WebView
 * found under the decor view or, when there is none, the non-blank texts of the semantics tree.
 * Finally it draws the decor view into a PNG. The names list only labels the output, so its order
 * must follow the order of the selectable nodes.
 */
package cn.fendatec.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start in its host, Robolectric: launches MainActivity, opens the five tabs in turn,
 * prints what each shows and writes a PNG of each to target/screens/.
 * Run: mvn -B test -Dtest=StartApp            (phone width: bottom navigation bar)
 *      mvn -B test -Dtest=StartApp -Dwide=true (wide window: navigation rail)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * The empty rule launches nothing itself, which lets the test set qualifiers first and then
     * launch MainActivity through ActivityScenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // An unset property gives null, and null.toBoolean() is false, so phone width is the
        // default; only "true" in any letter case selects the wide window.
        val wide = System.getProperty("wide").toBoolean()
        // This must run before the launch so the activity is created with this screen size.
        RuntimeEnvironment.setQualifiers(if (wide) "w1000dp-h700dp" else "w411dp-h891dp")
        // The path is relative to the working directory; mkdirs creates missing parents and does
        // nothing when the folder exists.
        val out = File("target/screens").apply { mkdirs() }
        val names = listOf("home", "emergency", "updates", "proposals", "me")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            names.forEachIndexed { index, name ->
                compose.onAllNodes(isSelectable())[index].performClick()
                // Lets recomposition and the tab switch finish before the view tree is read.
                compose.waitForIdle()
                scenario.onActivity { activity ->
                    val root = activity.window.decorView
                    // Null means the selected tab is a native Compose screen, not a web page.
                    val web = findWebView(root)
                    println("== Tab ${index + 1} ($name, ${if (wide) "navigation rail" else "bottom bar"})")
                    if (web != null) {
                        println("   web page: ${shadowOf(web).lastLoadedUrl}")
                    } else {
                        println("   shows: " + screenTexts().joinToString(" | "))
                    }
                    // Uses the decor view's laid-out size; createBitmap rejects a width or height
                    // of zero.
                    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                    root.draw(Canvas(bitmap))
                    // For example, index 2 named "updates" in wide mode is written as
                    // "3-updates-wide.png".
                    val file = File(out, "${index + 1}-$name${if (wide) "-wide" else ""}.png")
                    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("   screenshot: ${file.path}")
                }
            }
        }
    }

    /**
     * Reads the unmerged tree so that texts inside merged nodes such as buttons are listed one by
     * one. Each node's Text value is a list, so the lists are flattened before blank entries are
     * dropped.
     */
    private fun screenTexts(): List<String> =
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
            .filter { it.isNotBlank() }
}
