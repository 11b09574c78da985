/*
 * Keeps a subscription verdict for this device in a private preferences file and reads it back to
 * gate the UI without touching the network. Sign-in calls store a bearer token and email, refresh
 * stores the server's license fields with a local check-in time, and isLicensedCached judges only
 * those stored values. Every request goes through call, which attaches a hashed device id and the
 * token. The token is used once it is stored. A 401 reply wipes the stored state.
 */
package com.ixvotec.autocontact.license

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import androidx.core.content.edit
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * License client — a subscription gate for AutoTexts.
 *
 * The server decides whether the account and device are licensed; the app caches
 * that verdict locally and gates the UI on the cached copy.
 */
object License {

    private const val API = "https://vendor.example/api"
    const val SITE = "https://vendor.example"
    private const val PREFS = "license"

    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms; it is public and is not read inside this object.
     */
    const val RECHECK_MS = 6L * 60 * 60 * 1000            // re-verify cadence (~6 h)
    /**
     * 72 × 60 × 60 × 1000 = 259,200,000 ms, used both as the maximum age of the last check-in and
     * as the allowance past period_end.
     */
    private const val OFFLINE_GRACE_MS = 72L * 60 * 60 * 1000 // no-check-in grace window

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
    private val JSON = "application/json".toMediaType()

    // ── local state ─────────────────────────────────────────────────────────

    class ApiError(val code: Int, msg: String) : Exception(msg)

    /**
     * Going through applicationContext means every caller shares one preferences file, whatever
     * context it passes.
     */
    private fun sp(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun token(ctx: Context): String?    = sp(ctx).getString("token", null)
    fun email(ctx: Context): String?    = sp(ctx).getString("email", null)
    /**
     * True whenever a token is stored, even when the cached license is inactive.
     */
    fun isSignedIn(ctx: Context): Boolean = token(ctx) != null

    /**
     * Stable per-device id: SHA-256 of ANDROID_ID plus manufacturer and model,
     * hex encoded.
     */
    fun deviceId(ctx: Context): String {
        // When ANDROID_ID is null, every device of the same make and model hashes to the same id.
        val raw = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
            ?: "unknown"
        val fp = "autotexts:$raw:${Build.MANUFACTURER}:${Build.MODEL}"
        val digest = MessageDigest.getInstance("SHA-256").digest(fp.toByteArray())
        // Each digest byte becomes two hex digits, so the id is always 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /** Cached verdict used to gate the UI — never waits on the network. */
    fun isLicensedCached(ctx: Context): Boolean {
        val p = sp(ctx)
        p.getString("token", null) ?: return false
        if (!p.getBoolean("active", false)) return false
        val now = System.currentTimeMillis()
        val checkedAt = p.getLong("checked_at", 0L)
        // The server value is in seconds, so 1,700,000,000 becomes 1,700,000,000,000 ms.
        val periodEnd = p.getLong("period_end", 0L) * 1000 // s→ms
        // A minute of clock skew is tolerated; a check-in stamped more than 60 s in the future
        // rejects the cache.
        if (checkedAt > now + 60_000) return false          // clock moved backward
        if (now - checkedAt >= OFFLINE_GRACE_MS) return false // no check-in in the window
        // The verdict stays true up to 72 h after period_end, as long as the last check-in is also
        // under 72 h old.
        if (now >= periodEnd + OFFLINE_GRACE_MS) return false // expired and grace lapsed
        return true
    }

    fun lastCheckedAt(ctx: Context): Long = sp(ctx).getLong("checked_at", 0L)

    /**
     * This removes the token, email and cached verdict together, so isSignedIn and
     * isLicensedCached both turn false.
     */
    fun signOut(ctx: Context) { sp(ctx).edit { clear() } }

    // ── network ─────────────────────────────────────────────────────────────

    private fun saveSession(ctx: Context, body: JSONObject) {
        sp(ctx).edit {
            // getString throws when the reply has no token, and then nothing is written.
            putString("token", body.getString("token"))
            putString("email", body.optString("email"))
        }
    }

    private suspend fun call(
        ctx: Context, method: String, path: String, body: JSONObject? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        val rb = Request.Builder()
            .url("$API$path")
            .header("X-Device-Id", deviceId(ctx))
            .header("User-Agent", "AutoTexts-Android")
        // Requests sent before sign-in carry no Authorization header, which is the case for
        // register and login.
        token(ctx)?.let { rb.header("Authorization", "Bearer $it") }
        when (method) {
            "GET" -> rb.get()
            else -> rb.post((body ?: JSONObject()).toString().toRequestBody(JSON))
        }
        http.newCall(rb.build()).execute().use { res ->
            val payload = res.body?.string().orEmpty().let {
                // A body that is empty or not JSON becomes an empty object, so error text falls
                // back to the status code.
                runCatching { JSONObject(it) }.getOrDefault(JSONObject())
            }
            if (!res.isSuccessful) {
                // Signing out on 401 also drops the cached verdict, so the UI gate closes at once.
                if (res.code == 401) signOut(ctx) // server rejected the token
                throw ApiError(res.code, payload.optString("error", "Server error (${res.code})"))
            }
            payload
        }
    }

    suspend fun register(ctx: Context, email: String, password: String) =
        saveSession(ctx, call(ctx, "POST", "/register",
            JSONObject().put("email", email).put("password", password)))

    suspend fun login(ctx: Context, email: String, password: String) =
        saveSession(ctx, call(ctx, "POST", "/login",
            JSONObject().put("email", email).put("password", password)))

    suspend fun activateDevice(ctx: Context) {
        // The reply body is discarded; a failure reaches the caller only as ApiError.
        call(ctx, "POST", "/device/activate",
            JSONObject()
                .put("device_id", deviceId(ctx))
                .put("model", "${Build.MANUFACTURER} ${Build.MODEL}"))
    }

    data class Status(
        val active: Boolean,
        val subscribed: Boolean,
        val deviceMatch: Boolean,
        val status: String,
        val plan: String?,
        val periodEnd: Long,
    )

    /** Fetch the verdict from the server and persist it. */
    suspend fun refresh(ctx: Context, fresh: Boolean = false): Status {
        val p = call(ctx, "GET", "/license" + if (fresh) "?fresh=1" else "")
        val s = Status(
            active = p.optBoolean("active"),
            subscribed = p.optBoolean("subscribed"),
            deviceMatch = p.optBoolean("device_match"),
            status = p.optString("status", "none"),
            plan = p.optString("plan").takeIf { it.isNotEmpty() && it != "null" },
            periodEnd = p.optLong("period_end"),
        )
        sp(ctx).edit {
            putBoolean("active", s.active)
            putLong("period_end", s.periodEnd)
            // The check-in time comes from the local clock, and writing it restarts the offline
            // grace window that isLicensedCached measures.
            putLong("checked_at", System.currentTimeMillis())
            putString("status", s.status)
        }
        return s
    }

    suspend fun checkoutUrl(ctx: Context, plan: String): String =
        call(ctx, "POST", "/checkout",
            JSONObject().put("plan", plan).put("device_id", deviceId(ctx)))
            .getString("url")

    suspend fun portalUrl(ctx: Context): String =
        call(ctx, "POST", "/portal").getString("url")
}
