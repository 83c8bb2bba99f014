/*
 * Wraps one Android WebView in Compose with JavaScript on. A WebViewClient created once in the
 * factory intercepts links with the native scheme and reports page starts. The update block loads
 * the url only when it differs from the one kept in the view's tag.
 */
package cn.fendatec.app.ui.components

import android.annotation.SuppressLint
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

private const val NATIVE_SCHEME = "native://"

/**
 * One WebView that loads [url] when it changes. In-page navigation is reported through
 * [onUrlChanged]; a `native://<screen>` link is not loaded but handed to [onNavigateToNative].
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebViewContainer(
    url: String,
    modifier: Modifier = Modifier,
    onUrlChanged: (String) -> Unit,
    onNavigateToNative: (String) -> Unit,
) {
    // rememberUpdatedState lets the client, created once in the factory, call the latest callbacks
    // passed by recomposition rather than the first ones captured.
    val currentOnUrlChanged by rememberUpdatedState(onUrlChanged)
    val currentOnNavigateToNative by rememberUpdatedState(onNavigateToNative)

    AndroidView(
        modifier = modifier,
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                        val target = request.url.toString()
                        if (target.startsWith(NATIVE_SCHEME)) {
                            currentOnNavigateToNative(target.removePrefix(NATIVE_SCHEME))
                            return true
                        }
                        return false
                    }

                    override fun onPageStarted(view: WebView, pageUrl: String?, favicon: android.graphics.Bitmap?) {
                        // Every page start, redirects included, reports its url; a null url is
                        // dropped.
                        if (pageUrl != null) currentOnUrlChanged(pageUrl)
                    }
                }
            }
        },
        update = { webView ->
            // The tag holds the last url given, so recomposition does not reload the page.
            if (webView.tag != url) {
                webView.tag = url
                webView.loadUrl(url)
            }
        },
    )
}
