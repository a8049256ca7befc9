/*
 * Starts AccountServerStandIn on a port the system picks, serving a temp folder that holds
 * release.json and voice.json. It publishes the server's URL in the unified.server system
 * property. stop clears the property before closing the server. UnifiedActivityTest pairs start
 * and stop once per class.
 */
package cn.dorvaza.king.unified

import cn.dorvaza.king.stub.AccountServerStandIn
import java.nio.file.Files

/** Starts the account-server stand-in on 127.0.0.1 with a release and voice texts, and points UnifiedRepo at it. */
internal object StandInServer {
    /**
     * Version 1.0.12 and a non-mandatory release; UnifiedActivityTest expects 新版本：1.0.12 from this
     * text.
     */
    private val RELEASE = """{"version_code":20012,"version_name":"1.0.12","sha256":"ab12${"0".repeat(60)}",
        "size_bytes":2048,"notes":"修复问题","mandatory":false,
        "url":"https://downloads.example/assistant/releases/StarAssistant-20012-0123456789ab.apk"}"""
    private var server: AccountServerStandIn? = null

    fun start() {
        val folder = Files.createTempDirectory("account-stand-in")
        Files.writeString(folder.resolve("release.json"), RELEASE)
        // The welcome text has surrounding spaces and is disabled.
        Files.writeString(folder.resolve("voice.json"), """{"welcome":"  欢迎回来  ","welcome_enabled":false}""")
        // Port 0 lets the system choose a free port; the real URL is read back from the server.
        server = AccountServerStandIn.start(0, folder).also { System.setProperty("unified.server", it.url()) }
    }

    fun stop() {
        // The property is cleared first, so nothing new is pointed at the server while it closes.
        System.clearProperty("unified.server")
        server?.close()
        server = null
    }
}
