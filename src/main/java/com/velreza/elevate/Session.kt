package com.velreza.elevate

import android.content.Context

/**
 * The activation record. Holds the rep token plus the server's sync envelope,
 * and decides whether the app is locked.
 *
 * Locking is driven by the server: each sync returns a lock_days / grace_hours.
 * Between syncs the activation ages — once `lockDays + graceHours` has passed
 * without a fresh good sync, the shell locks itself. Until first activation
 * there's no token at all, which is the same locked state.
 */
class Session(context: Context) {

    private val prefs = context.getSharedPreferences("elevate_session", Context.MODE_PRIVATE)

    /**
     * Activation is just the token's presence; clear() drops it and so returns to the locked
     * state.
     */
    val activated: Boolean get() = token != null

    var token: String?
        get() = prefs.getString(KEY_TOKEN, null)
        private set(v) = prefs.edit().putString(KEY_TOKEN, v).apply()

    var app: String
        get() = prefs.getString(KEY_APP, BuildConfig.ELEVATE_APP) ?: BuildConfig.ELEVATE_APP
        private set(v) = prefs.edit().putString(KEY_APP, v).apply()

    var slug: String?
        get() = prefs.getString(KEY_SLUG, null)
        private set(v) = prefs.edit().putString(KEY_SLUG, v).apply()

    var assignedTo: String?
        get() = prefs.getString(KEY_ASSIGNED, null)
        private set(v) = prefs.edit().putString(KEY_ASSIGNED, v).apply()

    var lastOkAt: Long
        get() = prefs.getLong(KEY_LAST_OK, 0L)
        private set(v) = prefs.edit().putLong(KEY_LAST_OK, v).apply()

    var lockDays: Int
        get() = prefs.getInt(KEY_LOCK_DAYS, 0)
        private set(v) = prefs.edit().putInt(KEY_LOCK_DAYS, v).apply()

    /**
     * Defaults to 48 hours until a sync stores a value.
     */
    var graceHours: Int
        get() = prefs.getInt(KEY_GRACE_HOURS, 48)
        private set(v) = prefs.edit().putInt(KEY_GRACE_HOURS, v).apply()

    /** Set when the server explicitly locks us. */
    var serverLockReason: String?
        get() = prefs.getString(KEY_LOCK_REASON, null)
        private set(v) = prefs.edit().putString(KEY_LOCK_REASON, v).apply()

    /** Apply a successful sync envelope. Replaces the token only when a new
     * one is supplied, and clears any prior server lock. */
    fun store(r: Api.SyncResult.Ok, newToken: String? = null) {
        // A sync that supplies no token keeps the existing one.
        if (newToken != null) token = newToken
        app = r.app
        slug = r.slug
        assignedTo = r.assignedTo
        lockDays = r.lockDays
        graceHours = r.graceHours
        // Stamped with the device clock at the moment the envelope is applied.
        lastOkAt = System.currentTimeMillis()
        serverLockReason = null
    }

    /** Server says this rep is no longer allowed. Persists across launches. */
    fun lockedByServer(reason: String) {
        serverLockReason = reason
    }

    fun clear() = prefs.edit().clear().apply()

    /**
     * Why we're locked right now, or null if we may run. A server lock wins.
     * Then the activation itself ages: lock_days + grace_hours after the last
     * good sync. When the server's not reachable but still good, the rep just
     * keeps working until that window closes.
     */
    fun lockReason(now: Long = System.currentTimeMillis()): String? {
        if (!activated) return REASON_NOT_ACTIVATED
        serverLockReason?.let { return it }
        // Zero or negative lock_days turns aging off, including the default of 0.
        if (lockDays <= 0) return null
        // Long literals keep the sum in Long. Example: lockDays 7 and graceHours 48 give lastOkAt
        // + 604,800,000 + 172,800,000 ms, which is nine days.
        val deadline = lastOkAt + lockDays * 86_400_000L + graceHours * 3_600_000L
        // Only a time strictly past the deadline locks; the deadline itself still runs.
        return if (now > deadline) REASON_STALE else null
    }

    /** End of the post-stale grace window: null while fresh, set while still
     * inside grace, null again once it's over (locked). Server locks have no
     * countdown — there's nothing to wait out. */
    fun graceEndsAt(now: Long = System.currentTimeMillis()): Long? {
        if (!activated || lockDays <= 0 || serverLockReason != null) return null
        val stale = lastOkAt + lockDays * 86_400_000L
        if (now <= stale) return null
        val end = stale + graceHours * 3_600_000L
        // At exactly end this still returns end, matching lockReason, which locks only after it.
        return if (now <= end) end else null
    }

    companion object {
        const val REASON_NOT_ACTIVATED = "not_activated"
        const val REASON_STALE = "stale"

        private const val KEY_TOKEN = "token"
        private const val KEY_APP = "app"
        private const val KEY_SLUG = "slug"
        private const val KEY_ASSIGNED = "assigned_to"
        private const val KEY_LAST_OK = "last_ok_at"
        private const val KEY_LOCK_DAYS = "lock_days"
        private const val KEY_GRACE_HOURS = "grace_hours"
        private const val KEY_LOCK_REASON = "lock_reason"
    }
}
