/*
 * Stores UserSettings in a Preferences DataStore: reading exposes it as a Flow, and saving writes
 * it back with numeric values clamped to fixed ranges. On read, each missing key falls back to a
 * default. On save, every key is rewritten in one edit. Key names in the flow mapping and in save
 * must match exactly, or a saved value would come back as its default.
 */
package cn.dorvaza.king.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Declared at top level so every SettingsStore shares the one DataStore for this file name, since
 * DataStore forbids two active instances on the same file in a process.
 */
private val Context.starSettings by preferencesDataStore(name = "star_king_settings")

class SettingsStore(private val context: Context) {
    // Values come back exactly as stored, without save's clamping. Only enabled and presets take
    // their fallback from a fresh UserSettings.
    val flow: Flow<UserSettings> = context.starSettings.data.map { preferences ->
        UserSettings(
            enabled = preferences[stringSetPreferencesKey("enabled")] ?: UserSettings().enabled,
            voice = preferences[booleanPreferencesKey("voice")] ?: false,
            speechRate = preferences[floatPreferencesKey("speechRate")] ?: 1.0f,
            volume = preferences[floatPreferencesKey("volume")] ?: .55f,
            cooldownSec = preferences[intPreferencesKey("cooldown")] ?: 30,
            intervalMs = preferences[longPreferencesKey("interval")] ?: 1200L,
            overlayScale = preferences[floatPreferencesKey("scale")] ?: 1f,
            overlayAlpha = preferences[floatPreferencesKey("alpha")] ?: .78f,
            heroPool = preferences[stringPreferencesKey("pool")] ?: "",
            role = preferences[stringPreferencesKey("role")] ?: "不限",
            ruleUrl = preferences[stringPreferencesKey("url")] ?: "",
            presets = preferences[stringPreferencesKey("presets")] ?: UserSettings().presets,
        )
    }

    suspend fun save(settings: UserSettings) {
        // The edit block is applied as a single transaction, and the call suspends until it is
        // written.
        context.starSettings.edit {
            it[stringSetPreferencesKey("enabled")] = settings.enabled
            it[booleanPreferencesKey("voice")] = settings.voice
            // Out-of-range input is pinned to the nearest bound, e.g. 2.0 is stored as 1.6 and 0.3
            // as 0.6.
            it[floatPreferencesKey("speechRate")] = settings.speechRate.coerceIn(0.6f, 1.6f)
            it[floatPreferencesKey("volume")] = settings.volume.coerceIn(0f, 1f)
            it[intPreferencesKey("cooldown")] = settings.cooldownSec.coerceIn(15, 120)
            it[longPreferencesKey("interval")] = settings.intervalMs.coerceIn(500L, 4000L)
            it[floatPreferencesKey("scale")] = settings.overlayScale.coerceIn(.75f, 1.5f)
            it[floatPreferencesKey("alpha")] = settings.overlayAlpha.coerceIn(.35f, .95f)
            it[stringPreferencesKey("pool")] = settings.heroPool
            it[stringPreferencesKey("role")] = settings.role
            it[stringPreferencesKey("url")] = settings.ruleUrl
            it[stringPreferencesKey("presets")] = settings.presets
        }
    }
}
