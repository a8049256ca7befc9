/*
 * Checks how UnifiedRepo handles account status in three cases: a lease that fails signature
 * checking, a refresh served by StandInServer, and a refresh with no server set. Each case asserts
 * that the games stay locked and that UnifiedRepo.message carries the refusal reason. The refresh
 * case also checks that the voice texts and release data in the status reach UnifiedRepo.voice and
 * AppUpdater. UnifiedRepo and Kernel are shared objects, so every test asserts the state it leaves
 * behind.
 */
package cn.dorvaza.king.unified

import cn.fenveria.gameaudio.Kernel
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnifiedRepoTest {
    @Test
    fun leaseThatFailsVerificationIsRefused() = runBlocking {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        // The lease expires an hour (3_600_000 ms) ahead, so expiry cannot be the reason it is
        // refused; only the signature can.
        val payload = """{"games":["king","peace"],"expires_at":${System.currentTimeMillis() + 3_600_000}}"""
        // The signature is 256 bytes counting 0 to 255, and toByte wraps the upper half to
        // -128..-1, so it is a fixed pattern that no signing of this payload produced.
        UnifiedRepo.accept(JSONObject().put("lease", JSONObject()
            .put("payload", encoder.encodeToString(payload.toByteArray()))
            .put("signature", encoder.encodeToString(ByteArray(256) { it.toByte() }))))
        assertEquals("授权校验失败", UnifiedRepo.message)
        assertFalse(UnifiedRepo.can("king"))
        assertFalse(UnifiedRepo.can("peace"))
        // The refusal also reaches Kernel.auth, so the audio tool is locked too, not just the two
        // games.
        assertFalse(Kernel.auth.canUse())
    }

    @Test
    fun refreshFromTheStandInIsRefusedAndHandsReleaseAndVoiceOn() = runBlocking {
        StandInServer.start()
        try {
            UnifiedRepo.refresh()
        } finally {
            // Stopping in finally frees the server even when refresh throws, so later tests do not
            // find it still listening.
            StandInServer.stop()
        }
        assertEquals("账户服务器拒绝授权", UnifiedRepo.message)
        assertFalse(UnifiedRepo.can("king"))
        assertEquals("欢迎回来", UnifiedRepo.voice.welcome)
        assertFalse(UnifiedRepo.voice.welcomeEnabled)
        // The release part of the status served during refresh is what AppUpdater.snapshot reports
        // here.
        val update = AppUpdater.snapshot()
        assertTrue(update.getBoolean("available"))
        assertEquals("1.0.12", update.getJSONObject("release").getString("version_name"))
    }

    @Test
    fun refreshWithoutAServerSettingFails() {
        System.clearProperty("unified.server")
        // runCatching around runBlocking turns the thrown exception into a value, so its message
        // can be asserted instead of failing the test.
        val failure = runCatching { runBlocking { UnifiedRepo.refresh() } }.exceptionOrNull()
        assertEquals("未设置账户服务器", failure?.message)
        assertFalse(UnifiedRepo.can("peace"))
    }
}
