/*
 * Tests MainActivity through a Compose rule at phone size, finding tabs as selectable nodes in the
 * order they appear. A web tab is recognised by a WebView in the decor view, whose shadow records
 * the last URL and the WebViewClient. follow builds a main-frame GET request for a link and asks
 * that client whether it handles the link itself. The identity store is cleared before each test
 * so the default name applies.
 */
package cn.fendatec.app.ui

import android.net.Uri
import android.webkit.WebResourceRequest
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.lifecycle.ViewModelProvider
import cn.fendatec.app.MainActivity
import cn.fendatec.app.data.FendatecIdentityStore
import cn.fendatec.app.app
import cn.fendatec.app.findWebView
import cn.fendatec.app.ui.emergency.EmergencyViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    /**
     * Launches MainActivity for each test with the class or method qualifiers applied.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun resetName() {
        FendatecIdentityStore.initialize(app)
        FendatecIdentityStore.clear()
    }

    private fun tab(index: Int) {
        compose.onAllNodes(isSelectable())[index].performClick()
        compose.waitForIdle()
    }

    /**
     * Each tab's bounds in the root tell a bottom bar from a rail.
     */
    private fun tabBounds() = compose.onAllNodes(isSelectable()).fetchSemanticsNodes().map { it.boundsInRoot }

    private fun webView() = findWebView(compose.activity.window.decorView)

    private fun follow(link: String): Boolean {
        val web = webView()!!
        val request = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(link)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // Called on the UI thread; true means the app handled the link instead of letting the
        // WebView load it.
        val handled = compose.runOnUiThread { shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request) }
        compose.waitForIdle()
        return handled
    }

    @Test
    fun startShowsTabsInABottomBarAndEachTabOpensItsScreen() {
        val bounds = tabBounds()
        assertEquals(5, bounds.size)
        // A bottom bar: every tab has the same top edge, in the lower half of the window.
        assertTrue("tabs share one row", bounds.all { it.top == bounds[0].top })
        assertTrue("the row is at the bottom", bounds[0].top > compose.activity.window.decorView.height / 2)
        // Tabs 0, 2 and 3 are web pages; tab 1 is a native screen.
        for (index in listOf(0, 2, 3)) {
            tab(index)
            assertNotNull(webView())
        }
        tab(1)
        assertNull(webView())
        compose.onNodeWithText("Emergency Link").assertIsDisplayed()
        tab(4)
        // The fifth tab offers a button that opens the emergency screen.
        compose.onNodeWithText("Open Emergency Link").assertIsDisplayed()
    }

    @Test
    @Config(qualifiers = "w1000dp-h700dp")
    fun wideWindowShowsTabsInARail() {
        val bounds = tabBounds()
        assertEquals(5, bounds.size)
        // A rail: every tab has the same left edge, so they form one column.
        assertTrue("tabs share one column", bounds.all { it.left == bounds[0].left })
    }

    @Test
    fun webTabsLoadCampusPagesAndNativeLinksOpenScreens() {
        // Each web tab loads its own campus page with app=1 in the query.
        val pages = mapOf(
            0 to "https://campus.example/?app=1",
            2 to "https://campus.example/updates?app=1",
            3 to "https://campus.example/proposals?app=1",
        )
        pages.forEach { (index, url) ->
            tab(index)
            assertEquals(url, shadowOf(webView()).lastLoadedUrl)
        }
        // A native link to updates loads that tab's page.
        assertTrue(follow("native://updates"))
        assertEquals("https://campus.example/updates?app=1", shadowOf(webView()).lastLoadedUrl)
        // An unknown native target is still handled and shows a toast naming it.
        assertTrue(follow("native://library"))
        assertEquals("Navigating: library", ShadowToast.getTextOfLatestToast())
        // A native link to me opens the native screen, so no WebView remains.
        assertTrue(follow("native://me"))
        assertNull(webView())
        compose.onNodeWithText("Open Emergency Link").assertIsDisplayed()
    }

    @Test
    fun meStoresANewDisplayNameForTheEmergencyLinkAndKeepsItOverABlankOne() {
        tab(4)
        val field = compose.onNode(hasSetTextAction())
        // The padded name is saved trimmed.
        field.performTextReplacement("  Ada  ")
        compose.onNodeWithText("Save").performClick()
        // The activity's EmergencyViewModel receives the new name at once.
        val model = ViewModelProvider(compose.activity)[EmergencyViewModel::class.java]
        assertEquals("Ada", FendatecIdentityStore.getUsername())
        assertEquals("Ada", model._appUsername.value)

        // A blank save is ignored. Both the label and the field then show the kept name.
        field.performTextReplacement("   ")
        compose.onNodeWithText("Save").performClick()
        assertEquals("Ada", FendatecIdentityStore.getUsername())
        compose.onNodeWithText("Display name: Ada").assertIsDisplayed()
        compose.onNode(hasSetTextAction() and hasText("Ada")).assertIsDisplayed()

        // The button switches to the Emergency Link screen.
        compose.onNodeWithText("Open Emergency Link").performClick()
        compose.onNodeWithText("Emergency Link").assertIsDisplayed()
    }
}
