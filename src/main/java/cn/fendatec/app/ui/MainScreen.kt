/*
 * Holds the app's main navigation: one list of tabs and a screen that keeps a single current
 * route, shows the tabs as a bottom bar on compact widths or a side rail otherwise, and draws the
 * page for that route. Tab clicks, the Me screen, in-page navigation reported by the web view and
 * screen names sent by the page all write the same currentUrl state. Each change recomposes the
 * content, which picks a native screen for the two native routes and loads anything else in
 * WebViewContainer.
 */
package cn.fendatec.app.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Announcement
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.fendatec.app.ui.components.WebViewContainer
import cn.fendatec.app.ui.emergency.EmergencyLinkScreen
import cn.fendatec.app.ui.emergency.EmergencyViewModel

/**
 * Order sets tab order in both bar and rail. Native routes must equal the strings matched in
 * MainScreen's content switch, or they fall through to the web view.
 */
val navigationItems = listOf(
    NavigationItem("Home", Icons.Filled.Home, "https://campus.example/?app=1"),
    NavigationItem("Emergency", Icons.Filled.Link, "native://emergency", isNative = true),
    NavigationItem("Updates", Icons.AutoMirrored.Filled.Announcement, "https://campus.example/updates?app=1"),
    NavigationItem("Proposals", Icons.Filled.Description, "https://campus.example/proposals?app=1"),
    NavigationItem("", Icons.Filled.Person, "native://me", isNative = true)
)

@Composable
fun MainScreen(
    windowWidthSizeClass: WindowWidthSizeClass,
    initialUrl: String = "https://campus.example/?app=1"
) {
    // remember keeps only the first initialUrl, so later changes come in through the
    // LaunchedEffect below.
    var currentUrl by remember { mutableStateOf(initialUrl) }

    // Medium and Expanded widths get the side rail; only Compact gets the bottom bar.
    val useNavRail = windowWidthSizeClass != WindowWidthSizeClass.Compact

    val context = LocalContext.current

    // One instance is passed to both MeScreen and EmergencyLinkScreen, so the two share its state.
    val emergencyViewModel: EmergencyViewModel = viewModel()

    // Follow changes of the initial URL
    LaunchedEffect(initialUrl) {
        // An empty initialUrl is ignored and the current route is kept.
        if (initialUrl.isNotEmpty()) {
            currentUrl = initialUrl
        }
    }

    val navBarContent: @Composable () -> Unit = {
        NavigationBar {
            navigationItems.forEach { item ->
                val isSelected = when {
                    item.isNative -> currentUrl == item.route
                    currentUrl.split("?")[0].trimEnd('/') == item.route.split("?")[0].trimEnd('/') -> true
                    else -> false
                }

                NavigationBarItem(
                    icon = { Icon(item.icon, contentDescription = item.label) },
                    label = { Text(item.label) },
                    selected = isSelected,
                    onClick = {
                        currentUrl = item.route
                    }
                )
            }
        }
    }

    // Same selection rule and click handling as the bottom bar, laid out in the rail's column.
    val navRailContent: @Composable ColumnScope.() -> Unit = {
        navigationItems.forEach { item ->
            val isSelected = when {
                item.isNative -> currentUrl == item.route
                currentUrl.split("?")[0].trimEnd('/') == item.route.split("?")[0].trimEnd('/') -> true
                else -> false
            }

            NavigationRailItem(
                icon = { Icon(item.icon, contentDescription = item.label) },
                label = { Text(item.label) },
                selected = isSelected,
                onClick = {
                    currentUrl = item.route
                }
            )
        }
    }

    // The bottom bar slot stays empty when the rail is used, so the tabs show in only one place.
    Scaffold(
        bottomBar = {
            if (!useNavRail) {
                navBarContent()
            }
        }
    ) { innerPadding ->
        Row(modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)) {
            if (useNavRail) {
                NavigationRail(content = navRailContent)
            }

            // weight(1f) gives the page all width the rail leaves over.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // Only these two exact strings pick native screens; every other value, including
                // one set through MeScreen's onNavigate, is handed to the web view.
                when (currentUrl) {
                    "native://me" -> MeScreen(onNavigate = { screen -> currentUrl = screen }, emergencyViewModel = emergencyViewModel)
                    "native://emergency" -> EmergencyLinkScreen(emergencyViewModel = emergencyViewModel)
                    else -> WebViewContainer(
                        url = currentUrl,
                        modifier = Modifier.fillMaxSize(),
                        onUrlChanged = { newUrl ->
                            // Follow in-page navigation only when it lands on a web tab
                            val cleanNewUrl = newUrl.split("?")[0].trimEnd('/')
                            val matchedTab = navigationItems.find {
                                // Uses the same query-free, slash-trimmed comparison as tab
                                // selection, so the new URL is kept only when it lands on a tab's
                                // page.
                                cleanNewUrl == it.route.split("?")[0].trimEnd('/')
                            }
                            if (matchedTab != null && !matchedTab.isNative) {
                                // The full URL, query included, is stored; URLs that match no tab
                                // leave currentUrl unchanged, so the selected tab stays as it was.
                                currentUrl = newUrl
                            }
                        },
                        onNavigateToNative = { nativeScreen ->
                            // Map screen names sent by the page to routes
                            when (nativeScreen) {
                                "me" -> currentUrl = "native://me"
                                "emergency" -> currentUrl = "native://emergency"
                                "proposals" -> currentUrl = "https://campus.example/proposals?app=1"
                                "updates" -> currentUrl = "https://campus.example/updates?app=1"
                                "home" -> currentUrl = "https://campus.example/?app=1"
                                else -> {
                                    // Unknown screen names only show a toast and leave the current
                                    // route unchanged.
                                    Toast.makeText(context, "Navigating: $nativeScreen", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    )
                }
            }
        }
    }
}
