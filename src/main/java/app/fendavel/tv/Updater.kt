/*
 * Checks a small JSON manifest on a list of download mirrors for a newer build, keeps it in
 * `available`, and on request downloads the APK, verifies its SHA-256 and streams it into a
 * PackageInstaller session. A second manifest feeds a forced-update gate cached in the "updates"
 * SharedPreferences, and a throttled beacon reports install id, version and device. All network
 * work runs on fresh threads, and callbacks fire there. State shared with callers lives in
 * @Volatile fields and the prefs keys "checked", "force_min", "force_msg", "seen" and
 * "install_id". The usual order is check or checkNow, then install with the Release exposed in
 * `available`; forced only reads what checkForced last stored.
 */
package app.fendavel.tv

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

// Version checking + self-update for the TV app.
//
// We read a small tv.json off our own download servers, compare it to what's installed,
// and if there's a newer build we download the APK and hand it to the system installer.
//
// The version check is ENTIRELY OFF the critical path. It runs on a background thread,
// and a slow or dead server is treated exactly like no update.
object Updater {

  /**
   * install moves the state to DOWNLOADING, then to INSTALLING once the bytes verify, or to FAILED
   * on any error; while it is DOWNLOADING or INSTALLING, further install calls return at once.
   */
  enum class State { IDLE, DOWNLOADING, INSTALLING, FAILED }

  // Download bases, tried in order.
  private val DL = listOf("https://play.primary.example/gtr/dl/", "https://app.primary.example/dl/", "https://app.secondary.example/dl/")

  // How often we're willing to ask the server at all. Update checks are background noise;
  // there's no reason to make one every time the app opens. A failed check is not counted,
  // so a box that came online while the site was down still finds the update.
  private const val CHECK_EVERY_MS = 12L * 60 * 60 * 1000

  /**
   * sha256 defaults to empty, but fromLatest only builds a Release with a 64-character lowercase
   * digest.
   */
  data class Release(val version: String, val apk: String, val sha256: String = "")

  /**
   * Written from install's worker thread and read by the UI; `changed` is called after every write
   * so the caller can re-read it.
   */
  @Volatile var state: State = State.IDLE

  // The newest release the server reported, if and only if it's newer than what's
  // installed. Null = up to date, or unknown. The player reads this to decide whether
  // to show the banner -- it never triggers anything itself.
  @Volatile var available: Release? = null

  // Minimum gap between two check attempts, so a failed check is retried at most
  // every 5 minutes.
  private const val RETRY_MS = 5L * 60 * 1000

  /**
   * Set before the worker starts and cleared in its finally block, so a check made while a fetch
   * is in flight returns at once.
   */
  @Volatile private var checking = false
  /**
   * Held in memory only, so a process restart allows an immediate retry; after an attempt at time
   * t, the next one waits until t + 300000 ms.
   */
  @Volatile private var lastTry = 0L

  // Opens `name` on the first download base that answers without a server error (< 500).
  // The timestamp parameter keeps caches from serving an old copy.
  private fun openDl(name: String, ua: String): HttpURLConnection? {
    for (base in DL) {
      try {
        // The query value is in epoch seconds, so two requests within the same second use the same
        // URL.
        val c = URL(base + name + "?t=" + System.currentTimeMillis() / 1000).openConnection() as HttpURLConnection
        c.connectTimeout = 8000; c.readTimeout = 10000
        c.setRequestProperty("User-Agent", ua)
        // A 4xx such as 404 counts as an answer and is returned; callers then see a non-200 code
        // and treat it as no data, without trying the later bases.
        if (c.responseCode < 500) return c
        c.disconnect()
      } catch (e: Exception) {
        // This base is unreachable -- try the next one.
      }
    }
    // Null means every base threw or answered 5xx; callers turn this into an exception with
    // error().
    return null
  }

  // Parse "1.2.3" -> Triple(1,2,3), or null for anything we can't read. Hoisted out of
  // newer() so the same rule decides both ends of the compare.
  fun parse(v: String): Triple<Int, Int, Int>? {
    // For example " v1.10.0 " gives ["1","10","0"]; "1.2" fails the size check and "1.2.3-beta"
    // fails toIntOrNull.
    val p = v.trim().removePrefix("v").split(".")
    if (p.size != 3) return null
    // map is inline, so this `return null` leaves parse itself, not just the lambda.
    val n = p.map { it.toIntOrNull() ?: return null }
    return Triple(n[0], n[1], n[2])
  }

  // Semantic-ish compare on the three numeric fields. "1.10.0" > "1.9.2".
  // Anything that doesn't parse returns false: an update we can't read must never fire.
  fun newer(candidate: String, current: String): Boolean {
    val r = parse(candidate) ?: return false
    val l = parse(current) ?: return false
    // compareValuesBy handles the arithmetic -- no manual borrow needed.
    return compareValuesBy(r, l, { it.first }, { it.second }, { it.third }) > 0
  }

  // Pure parser, split out so the trust policy is testable without a server.
  // Returns null (=> "treat as up to date") for anything missing or malformed --
  // a bad manifest must never produce an install prompt.
  fun fromLatest(json: String, current: String): Release? {
    // JSONObject throws on text that is not an object; the exception is not caught here, so
    // check's catch swallows it and `available` stays null.
    val o = JSONObject(json)
    val version = o.optString("version")
    // The version gate runs first, so an older or equal manifest returns null without its url or
    // digest being read.
    if (!newer(version, current)) return null
    val apk = o.optString("url")
    // Normalize before the length check: a legitimate uppercase sha256 must not fail.
    val sha = o.optString("sha256").lowercase()
    // Trust policy lives in ONE place: only an https URL plus a full sha256 digest
    // becomes an installable Release. The downloaded bytes are checked against the
    // digest before they are handed to the installer.
    if (!apk.startsWith("https://") || sha.length != 64) return null
    return Release(version, apk, sha)
  }

  /**
   * A null versionName and any exception both become "", which parse rejects, so with an unknown
   * installed version newer() is always false: no update is offered and no forced block applies.
   */
  fun current(ctx: Context): String = try {
    ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
  } catch (e: Exception) {
    null
  } ?: ""

  // ---- mandatory (forced) updates ------------------------------------------
  // Driven by a remote kill-switch (min.json on our server = {"tv":"1.0.2","msg":"..."}).
  // When the running build is older than `tv`, the caller can block the player:
  //
  //   * The state is cached in SharedPreferences, so the block survives an app restart AND an
  //     airplane-mode toggle -- it can't be bypassed by killing the app or losing the network.
  //   * A fetch failure KEEPS the last known state. No network can never clear a block.
  //   * Only a reachable server that no longer requires the installed version clears it.
  //
  // Reads CACHE ONLY -- no network, so it is safe to call on the main thread.
  // checkForced() refreshes the cache off the critical path.
  fun forced(ctx: Context): Pair<Boolean, String> {
    val p = ctx.applicationContext.getSharedPreferences("updates", Context.MODE_PRIVATE)
    // The default "0.0.0" is never newer than a parsable installed version, so an empty cache
    // means no block.
    val required = p.getString("force_min", "0.0.0") ?: "0.0.0"
    // The first value says whether to block; the second is the stored message, empty if none.
    return newer(required, current(ctx)) to (p.getString("force_msg", "") ?: "")
  }

  // Refresh the kill-switch from min.json. A reachable server rewrites the cache (force_min
  // may be "0.0.0" to lift a block); an unreachable one leaves the cache untouched, keeping
  // the last known block. `done` is called on the background thread either way.
  fun checkForced(ctx: Context, done: () -> Unit) {
    val app = ctx.applicationContext
    Thread {
      try {
        // error() throws IllegalStateException, which lands in the catch and leaves the cache
        // untouched.
        val c = openDl("min.json", "client-tv/${current(app)}") ?: error("no server")
        // Only a 200 rewrites the cache; a 404 or other non-200 answer leaves it as it was. A 200
        // body without "tv" writes "0.0.0" and lifts the block, while an unparsable body throws
        // before the edit.
        if (c.responseCode == 200) {
          val o = JSONObject(c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
          app.getSharedPreferences("updates", Context.MODE_PRIVATE).edit()
            .putString("force_min", o.optString("tv", "0.0.0"))
            .putString("force_msg", o.optString("msg"))
            .apply()          // apply (async), not commit
        }
        c.disconnect()
      } catch (e: Exception) {
        // Unreachable: keep last-known-blocked so a network blip can't lift a real block.
      }
      done()
    }.start()
  }

  // Run the version check if it's due. `found` is called on a background thread once
  // an update is known; the caller is responsible for getting back to the main one.
  fun checkNow(ctx: Context, found: () -> Unit) {
    // Reset the check gate and retry backoff so check() actually fires -- this is
    // an explicit user action, not background noise.
    ctx.applicationContext.getSharedPreferences("updates", Context.MODE_PRIVATE)
      .edit().putLong("checked", 0L).apply()
    // Clearing these in-memory gates, together with the prefs reset above (apply updates the
    // in-memory map at once), lets check pass all four gates unless a fetch is already running.
    lastTry = 0L
    available = null
    check(ctx, found)
  }

  fun check(ctx: Context, found: () -> Unit) {
    val app = ctx.applicationContext
    val p = app.getSharedPreferences("updates", Context.MODE_PRIVATE)
    val last = p.getLong("checked", 0L)
    val now = System.currentTimeMillis()
    // Two gates. The long one (CHECK_EVERY_MS) limits us to twice a day per device and is
    // only advanced after a SUCCESSFUL fetch -- so a dead server is asked again every 5
    // minutes instead of twice a day, and a box that came online while the site was down
    // still finds out. The short one (RETRY_MS) is the backoff between failed attempts.
    if (available != null) return
    if (checking) return
    // After a successful fetch at time t, the next is allowed at t + 43,200,000 ms.
    if (now - last < CHECK_EVERY_MS) return
    if (now - lastTry < RETRY_MS) return
    // Stamped before the thread starts, so attempts are spaced whether they succeed or fail.
    lastTry = now
    checking = true
    Thread {
      try {
        val c = openDl("tv.json", "client-tv/${current(app)}") ?: error("no server")
        if (c.responseCode == 200) {
          val body = c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
          // Any 200 advances the long gate before the body is parsed, so a malformed manifest also
          // waits out the 12-hour window.
          p.edit().putLong("checked", System.currentTimeMillis()).apply()
          // Written on the worker thread; `found` runs only when the result is non-null.
          available = fromLatest(body, current(app))
          if (available != null) found()
        }
        c.disconnect()
      } catch (e: Exception) {
        // No update, no problem. Silence is the correct response to a failed check.
      } finally {
        checking = false
      }
    }.start()
  }

  // ---- active-install beacon -------------------------------------------------
  // One small GET per device per ~3h carrying a random install id, the app version and the
  // device model. Entirely off the critical path: own thread, short timeouts, so a dead
  // server costs nothing.
  private const val SEEN = "https://app.primary.example/tv-seen"
  /**
   * 3 hours is 10,800,000 ms.
   */
  private const val SEEN_EVERY_MS = 3L * 60 * 60 * 1000

  fun seen(ctx: Context) {
    val app = ctx.applicationContext
    val p = app.getSharedPreferences("updates", Context.MODE_PRIVATE)
    val now = System.currentTimeMillis()
    // The stamp is written only after a 200, so a failed or 4xx beacon is retried on the next
    // call.
    if (now - p.getLong("seen", 0L) < SEEN_EVERY_MS) return        // throttle: once per ~3h
    // Random per-install id (not Android ID -- no hardware identifiers). Created once, then
    // reused so the server can tell 5 boxes from 5 opens of one box.
    var id = p.getString("install_id", "") ?: ""
    if (id.isEmpty()) {
      id = UUID.randomUUID().toString()
      p.edit().putString("install_id", id).apply()
    }
    val v = current(app)
    // Manufacturer + model. Best-effort, no serial.
    val dev = "${Build.MANUFACTURER} ${Build.MODEL}".take(60)
    Thread {
      try {
        // The second URL is the same path on the other host, built by string replacement.
        for (base in listOf(SEEN, SEEN.replace("app.primary.example", "app.secondary.example"))) {
          val c = try {
            val url = base +
              "?i=" + URLEncoder.encode(id, "UTF-8") +
              "&v=" + URLEncoder.encode(v, "UTF-8") +
              "&d=" + URLEncoder.encode(dev, "UTF-8")
            URL(url).openConnection() as HttpURLConnection
          } catch (e: Exception) {
            continue   // this mirror unusable -- try the next
          }
          c.connectTimeout = 8000; c.readTimeout = 10000
          c.setRequestProperty("User-Agent", "client-tv/$v")
          // A failure reading the code maps to 599, so it is handled like a server error and the
          // next mirror is tried.
          val code = try { c.responseCode } catch (e: Exception) { 599 }
          c.disconnect()
          // `now` was captured when seen was called, so the stamp records that moment, not when
          // the response arrived.
          if (code == 200) p.edit().putLong("seen", now).apply()
          // A 4xx also stops the loop, but without a stamp.
          if (code < 500) return@Thread   // reached the server; stop here
          // 5xx or unreachable: fall through to the next mirror.
        }
      } catch (e: Exception) {
        // No beacon is the correct outcome of a failed one; retried next window. No crash.
      }
    }.start()
  }

  fun install(ctx: Context, r: Release, changed: () -> Unit) {
    // Ignore re-entry: a second tap while the first is downloading would open the
    // same socket twice and write to the same file from two places.
    if (state == State.DOWNLOADING || state == State.INSTALLING) return
    val app = ctx.applicationContext
    // This first `changed` runs on the caller's thread; every later one runs on the worker thread.
    state = State.DOWNLOADING
    changed()
    Thread {
      try {
        // A fixed name in cacheDir: each download overwrites the previous file.
        val tmp = File(app.cacheDir, "update.apk")
        // The release URL first, then the same file name on each download base. The first
        // source that downloads is checked against the release sha256; a mismatch discards
        // the file and fails the install.
        val name = r.apk.substringAfterLast('/')
        // For an apk URL ending in "tv-1.2.3.apk", that name is also tried on each base; distinct
        // drops a mirror URL identical to the release URL.
        val candidates = (listOf(r.apk) + DL.map { it + name }).distinct()
        for (url in candidates) {
          try {
            // A failed download moves on to the next candidate, whose download truncates and
            // rewrites the same file.
            download(url, tmp)
          } catch (e: Exception) {
            continue
          }
          // A digest mismatch stops the loop at once rather than trying the next candidate.
          if (r.sha256.isNotEmpty() && tmp.sha256() != r.sha256) {
            tmp.delete()   // bytes don't match -- discard
            throw IllegalStateException("sha256")
          }
          state = State.INSTALLING
          changed()
          // hand runs on this worker thread; an exception from it sets FAILED.
          hand(app, tmp)
          return@Thread
        }
        // Reached only when every candidate's download threw.
        throw IllegalStateException("download")
      } catch (e: Exception) {
        state = State.FAILED
        changed()
      }
    }.start()
  }

  private fun download(url: String, to: File) {
    // HttpURLConnection does NOT follow a redirect across protocols, so we follow each hop
    // ourselves (up to 5). Every hop after a redirect must be https.
    var loc = URL(url)
    // return@repeat acts as continue, so at most five requests are made: four redirects and then a
    // 200 succeed, while a fifth redirect ends in "too many redirects".
    repeat(5) {
      val c = (loc.openConnection() as HttpURLConnection).apply {
        instanceFollowRedirects = false
        connectTimeout = 10000; readTimeout = 30000
        setRequestProperty("User-Agent", "client-tv")
      }
      val code = c.responseCode
      if (code in 300..399) {
        val place = c.getHeaderField("Location").also { c.disconnect() } ?: throw IllegalStateException("redirect without a place")
        // The two-argument URL constructor resolves a relative Location against the current URL.
        loc = URL(loc, place)
        if (loc.protocol != "https") throw IllegalStateException("not https")
        return@repeat
      }
      // Any other code, including 4xx, aborts this candidate; install then tries the next one.
      if (code != 200) { c.disconnect(); throw IllegalStateException("HTTP $code") }
      c.inputStream.use { inp -> to.outputStream().use { out -> inp.copyTo(out) } }
      c.disconnect()
      return
    }
    throw IllegalStateException("too many redirects")
  }

  private fun File.sha256(): String {
    val d = MessageDigest.getInstance("SHA-256")
    inputStream().use { ins ->
      val buf = ByteArray(65536)
      while (true) {
        val n = ins.read(buf)
        // read returns -1 at end of stream; it cannot return 0 here because the buffer is not
        // empty.
        if (n <= 0) break
        d.update(buf, 0, n)
      }
    }
    // Formatting a Byte with %02x yields two lowercase hex digits even for negative bytes,
    // matching the lowercased manifest digest.
    return d.digest().joinToString("") { "%02x".format(it) }
  }

  private fun hand(ctx: Context, apk: File) {
    val installer = ctx.packageManager.packageInstaller
    val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
    // Restricts the session to installing this app's own package.
    params.setAppPackageName(ctx.packageName)
    // The session id is also the PendingIntent request code, so each session gets its own
    // PendingIntent.
    val id = installer.createSession(params)
    installer.openSession(id).use { session ->
      apk.inputStream().use { input ->
        session.openWrite("app.apk", 0, apk.length()).use { out ->
          input.copyTo(out)
          // fsync forces the written bytes to storage before the session is committed.
          session.fsync(out)
        }
      }
      // The result comes back to UpdateReceiver. Keep this intent explicit-class so the
      // update result never depends on the ambient foreground Activity.
      val pi = PendingIntent.getBroadcast(
        ctx,
        id,
        Intent(ctx, UpdateReceiver::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
      )
      // commit returns immediately; the outcome arrives later as a broadcast, and the session is
      // closed when this use block ends.
      session.commit(pi.intentSender)
    }
  }
}
