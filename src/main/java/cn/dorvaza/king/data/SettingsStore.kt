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
 * One DataStore per file name per process; keeping the delegate top-level stops a second instance
 * on the same file.
 */
private val Context.starSettings by preferencesDataStore(name = "star_king_settings")

class SettingsStore(private val context: Context) {
    // Key strings must match those in save; a missing key falls back to the default here, and
    // values read are not clamped.
    val flow: Flow<UserSettings> = context.starSettings.data.map { p ->
        UserSettings(
            enabled = p[stringSetPreferencesKey("enabled")] ?: UserSettings().enabled,
            voice = p[booleanPreferencesKey("voice")] ?: false,
            speechRate = p[floatPreferencesKey("speechRate")] ?: 1.0f,
            volume = p[floatPreferencesKey("volume")] ?: .55f,
            cooldownSec = p[intPreferencesKey("cooldown")] ?: 30,
            intervalMs = p[longPreferencesKey("interval")] ?: 1200L,
            overlayScale = p[floatPreferencesKey("scale")] ?: 1f,
            overlayAlpha = p[floatPreferencesKey("alpha")] ?: .78f,
            heroPool = p[stringPreferencesKey("pool")] ?: "",
            role = p[stringPreferencesKey("role")] ?: "不限",
            ruleUrl = p[stringPreferencesKey("url")] ?: "",
            presets = p[stringPreferencesKey("presets")] ?: UserSettings().presets,
        )
    }

    // All fields are written in one edit transaction. Numbers are clamped first, so cooldownSec 5
    // is stored as 15, and intervalMs 10000 as 4000.
    suspend fun save(s: UserSettings) {
        context.starSettings.edit {
            it[stringSetPreferencesKey("enabled")] = s.enabled
            it[booleanPreferencesKey("voice")] = s.voice
            it[floatPreferencesKey("speechRate")] = s.speechRate.coerceIn(0.6f, 1.6f)
            it[floatPreferencesKey("volume")] = s.volume.coerceIn(0f, 1f)
            it[intPreferencesKey("cooldown")] = s.cooldownSec.coerceIn(15, 120)
            it[longPreferencesKey("interval")] = s.intervalMs.coerceIn(500L, 4000L)
            it[floatPreferencesKey("scale")] = s.overlayScale.coerceIn(.75f, 1.5f)
            it[floatPreferencesKey("alpha")] = s.overlayAlpha.coerceIn(.35f, .95f)
            it[stringPreferencesKey("pool")] = s.heroPool
            it[stringPreferencesKey("role")] = s.role
            it[stringPreferencesKey("url")] = s.ruleUrl
            it[stringPreferencesKey("presets")] = s.presets
        }
    }
}
