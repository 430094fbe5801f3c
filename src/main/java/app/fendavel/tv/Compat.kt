/*
 * Wraps Android release differences for overlay windows, foreground services and WebView version
 * detection behind one stateless object. Callers take the overlay window type and flags for their
 * layout params. They start a service through startForegroundService, and that service then calls
 * foreground to post its ongoing notification. webView finds the active WebView package and its
 * major version, and webViewStoreId turns that package into a store id.
 */
package app.fendavel.tv

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView

/**
 * Version seams: APIs that differ between Android releases go through here,
 * so the call-sites stay linear.
 */
object Compat {
    /** WebView majors below this are reported as too old. */
    const val MIN_WEBVIEW = 84

    /**
     * Reports whether the draw-over-other-apps permission needed by windows of overlayWindowType
     * has been granted.
     */
    fun canDrawOverlays(c: Context): Boolean = Settings.canDrawOverlays(c)

    /** TYPE_APPLICATION_OVERLAY only exists from O; older releases use the
     *  deprecated TYPE_PHONE. */
    val overlayWindowType: Int
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else WindowManager.LayoutParams.TYPE_PHONE

    /** Below S the overlay is additionally marked not touchable, so touches
     *  pass through it. */
    val overlayWindowFlags: Int
        get() = (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) or
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) 0
             else WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

    /** Flag for PendingIntents that aim at our own components. */
    val immutable: Int
        get() = PendingIntent.FLAG_IMMUTABLE

    fun startForegroundService(c: Context, i: Intent) {
        // On O and later, the started service must soon call foreground (startForeground), or the
        // system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            c.startForegroundService(i) else c.startService(i)
    }

    fun foreground(
        s: Service,
        id: Int,
        channel: String,
        channelName: String,
        title: String,
        text: String,
        open: PendingIntent,
    ) {
        val nm = s.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so calling
            // this on every start is harmless; low importance keeps the notification silent.
            nm.createNotificationChannel(
                NotificationChannel(channel, channelName, NotificationManager.IMPORTANCE_LOW))
            Notification.Builder(s, channel)
        } else @Suppress("DEPRECATION") Notification.Builder(s)
        // setOngoing keeps the notification from being swiped away while the service runs.
        val n = b.setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(title).setContentText(text)
            .setContentIntent(open).setOngoing(true).build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // From Android 14 the foreground service type must be given explicitly.
            s.startForeground(id, n,
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else s.startForeground(id, n)
    }

    data class WebViewInfo(val pkg: String?, val major: Int) {
        /**
         * A major of 0 means unknown and is not reported as too old; 83 is too old and 84 is not.
         */
        val tooOld: Boolean get() = major in 1 until MIN_WEBVIEW
    }

    fun webView(c: Context): WebViewInfo {
        val pi = webViewPackage(c)
        val pkg = pi?.packageName
        // The major version is the leading number of versionName: with versionName
        // "120.0.6099.43", MAJOR yields 120; a null name or a bare "120" without a dot yields 0.
        var major = pi?.versionName?.let { MAJOR.find(it)?.groupValues?.get(1)?.toIntOrNull() } ?: 0
        // The fallback reads e.g. "Chrome/120" from the user agent; any exception here leaves
        // major at 0.
        if (major <= 0) {
            // Fall back to the Chrome major in the default user agent.
            major = try {
                Regex("Chrome/(\\d+)").find(WebSettings.getDefaultUserAgent(c))
                    ?.groupValues?.get(1)?.toInt() ?: 0
            } catch (e: Exception) { 0 }
        }
        return WebViewInfo(pkg, major)
    }

    /**
     * Only Google WebView, Chrome or other com.google.android. packages are kept; any other or
     * null package maps to the default id.
     */
    fun webViewStoreId(info: WebViewInfo): String =
        info.pkg?.takeIf {
            it == "com.google.android.webview" || it == "com.android.chrome" ||
                it.startsWith("com.google.android.")
        } ?: "com.google.android.webview"

    /**
     * Any exception from the lookup gives null, so webView falls back to the user agent with no
     * package.
     */
    private fun webViewPackage(c: Context): PackageInfo? = try {
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ->
                @Suppress("DEPRECATION") WebView.getCurrentWebViewPackage()
            else -> listOf("com.android.chrome", "com.google.android.webview",
                "com.android.webview").firstNotNullOfOrNull { pkg ->
                try {
                    // A package whose applicationInfo is null still counts, since only an explicit
                    // enabled == false rejects it.
                    c.packageManager.getPackageInfo(pkg, 0)
                        .takeIf { it.applicationInfo?.enabled != false }
                } catch (e: PackageManager.NameNotFoundException) { null }
            }
        }
    } catch (e: Exception) { null }

    /**
     * Anchored at the start, so only the leading number counts, and it must be followed by a dot.
     */
    private val MAJOR = Regex("^(\\d+)\\.")
}
