/*
 * Entry activity: it initializes the identity store with this activity as context, then sets a
 * Compose tree under the app theme whose main screen gets the current window width size class.
 */
package cn.fendatec.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.windowsizeclass.ExperimentalMaterial3WindowSizeClassApi
import androidx.compose.material3.windowsizeclass.calculateWindowSizeClass
import cn.fendatec.app.data.FendatecIdentityStore
import cn.fendatec.app.ui.MainScreen
import cn.fendatec.app.ui.theme.FendatecTheme

class MainActivity : ComponentActivity() {
    @OptIn(ExperimentalMaterial3WindowSizeClassApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Initialization runs before setContent, so it has finished before any composable reads
        // the store.
        FendatecIdentityStore.initialize(this)
        setContent {
            FendatecTheme {
                MainScreen(calculateWindowSizeClass(this).widthSizeClass)
            }
        }
    }
}
