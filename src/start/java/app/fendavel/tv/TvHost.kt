/*
 * Stand-in for the TV's own part of the host, which Robolectric lacks: the TV input service
 * (its HDMI inputs and the sessions that TvView opens to tune one) and the platform settings keys
 * that Inputs reads for the current input, its WebView package and whether it has the overlay
 * permission's settings screen. Not a TV: it only records what the app asks of it.
 * adbd starts the TV's adbd stand-in (stubs/adbd.py) and grants the overlay permission when the
 * stand-in runs the grant for this app. updates starts the update servers' stand-in
 * (stubs/updates.py) and trusts its certificate; the names reach it through stubs/hosts, given to
 * the JVM as jdk.net.hosts.file. installerAnswers is the TV's installer answering an update's
 * install session, through the session's status intent.
 */
package app.fendavel.tv

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.ResolveInfo
import android.graphics.drawable.Icon
import android.hardware.hdmi.HdmiDeviceInfo
import android.media.tv.ITvInputManager
import android.media.tv.TvInputInfo
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.provider.Settings
import java.io.File
import java.lang.reflect.Proxy
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

object TvHost {

    /** The TV's inputs, as the input service lists them. */
    @Volatile var inputs: List<TvInputInfo> = emptyList()

    /** Input ids that TvView opened a session for, oldest first. */
    val tuned: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    private val binder by lazy { Binder() }

    /** Publishes the input service; call before the app's first lookup of it. */
    fun install() {
        val service = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ITvInputManager::class.java)) { _, m, args ->
            when (m.name) {
                "getTvInputList" -> inputs
                "getTvInputInfo" -> inputs.firstOrNull { it.id == args[0] }
                "createSession" -> { tuned += args[1] as String; println("(TvView tunes input ${args[1]})"); null }
                "asBinder" -> binder
                else -> when (m.returnType) {
                    Boolean::class.javaPrimitiveType -> false
                    Int::class.javaPrimitiveType -> 0
                    Long::class.javaPrimitiveType -> 0L
                    List::class.java -> emptyList<Any>()
                    else -> null
                }
            }
        } as ITvInputManager
        ShadowServiceManager.addBinderService(Context.TV_INPUT_SERVICE, ITvInputManager::class.java, service)
    }

    /** An HDMI passthrough input such as "com.tv/.HdmiInput/HW5". */
    fun hdmi(id: String, label: String): TvInputInfo = ReflectionHelpers.callConstructor(
        TvInputInfo::class.java,
        from(ResolveInfo::class.java, ResolveInfo()), from(String::class.java, id),
        from(Int::class.javaPrimitiveType, TvInputInfo.TYPE_HDMI), from(Boolean::class.javaPrimitiveType, true),
        from(CharSequence::class.java, label), from(Int::class.javaPrimitiveType, 0),
        from(Icon::class.java, null), from(Icon::class.java, null), from(Icon::class.java, null),
        from(String::class.java, null), from(Boolean::class.javaPrimitiveType, false),
        from(Boolean::class.javaPrimitiveType, false), from(Int::class.javaPrimitiveType, 0),
        from(HdmiDeviceInfo::class.java, null), from(Boolean::class.javaPrimitiveType, false),
        from(Int::class.javaPrimitiveType, 0), from(String::class.java, null), from(Bundle::class.java, null),
    )

    /** The TV's current input as its settings keys tell it: a device id, or null for live TV off. */
    fun current(cr: ContentResolver, deviceId: String?) {
        Settings.Global.putString(cr, "sys.livetv.act_state", if (deviceId == null) "0" else "1")
        Settings.Secure.putString(cr, "tcl_sys_tv_input_current_device_id", deviceId ?: "")
    }

    /** The TV's WebView: Google's package with [version] as its versionName; set before the first screen. */
    fun webView(version: String) = ShadowWebView.setCurrentWebViewPackage(
        PackageInfo().apply { packageName = "com.google.android.webview"; versionName = version })

    /** Whether the TV has the overlay permission's settings screen, for this app and in general. */
    fun overlaySettings(ctx: Context, on: Boolean) {
        val pm = shadowOf(ctx.packageManager)
        val screen = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "com.android.settings.Overlay" } }
        for (i in listOf(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${ctx.packageName}")), Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)))
            if (on) pm.addResolveInfoForIntent(i, screen) else pm.removeResolveInfosForIntent(i, "com.android.settings")
    }

    /**
     * Starts a stand-in and waits for its first line, which says it listens; prints all it says
     * and hands each later line to [heard].
     */
    private fun stub(cmd: List<String>, heard: (String) -> Unit): Process {
        val p = ProcessBuilder(cmd).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader()
        println(out.readLine())
        Thread { out.forEachLine { println(it); heard(it) } }.apply { isDaemon = true }.start()
        return p
    }

    /** Starts stubs/adbd.py on 127.0.0.1:5555, accepting this app's key only when [allow]. */
    fun adbd(allow: Boolean): Process =
        stub(listOf("python3", "stubs/adbd.py", "--package", "app.fendavel.tv") + if (allow) listOf("--allow") else emptyList()) { line ->
            if (line == "grant app.fendavel.tv") ShadowSettings.setCanDrawOverlays(true)
        }

    /** Starts stubs/updates.py serving [dir] and trusts the certificate it makes. */
    fun updates(dir: File): Process {
        val cert = File(dir, "cert.pem")
        val p = stub(listOf("python3", "stubs/updates.py", "--dir", dir.path, "--cert", cert.path)) {}
        val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null)
            setCertificateEntry("updates", cert.inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) })
        }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory)
        return p
    }

    /**
     * Answers the newest committed install session with [status] through its status intent;
     * STATUS_PENDING_USER_ACTION carries the installer's confirmation screen. (Robolectric's own
     * installer only sends that intent, without a status, at commit.) Returns false while no
     * session was committed.
     */
    fun installerAnswers(ctx: Context, status: Int): Boolean {
        val committed = shadowOf(ctx.applicationContext as android.app.Application).broadcastIntents
            .lastOrNull { it.component?.className == UpdateReceiver::class.java.name } ?: return false
        val answer = Intent(committed).putExtra(PackageInstaller.EXTRA_STATUS, status)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION)
            answer.putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL"))
        ctx.sendBroadcast(answer)
        return true
    }
}
