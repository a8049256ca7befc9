/*
 * Holds one app release description and converts it to and from JSON under the same key names.
 * parse returns null for a null object, a missing key or any failed check, so callers get either a
 * fully checked release or nothing; json writes the stored fields back without checking them.
 */
package cn.dorvaza.king.unified

import java.net.URI

import org.json.JSONObject

data class AppRelease(
    val code: Long,
    val name: String,
    val sha: String,
    val bytes: Long,
    val notes: String,
    val mandatory: Boolean,
    val url: String,
) {
    fun json() = JSONObject()
        .put("version_code", code).put("version_name", name).put("sha256", sha)
        .put("size_bytes", bytes).put("notes", notes).put("mandatory", mandatory).put("url", url)

    companion object {
        fun parse(o: JSONObject?): AppRelease? = runCatching {
            if (o == null) return null
            val url = URI(o.getString("url"))
            val code = o.getLong("version_code")
            val sha = o.getString("sha256")
            val bytes = o.getLong("size_bytes")
            val name = o.getString("version_name")
            // The size must be 1,024 to 125,829,120 bytes, because until excludes its bound. The
            // URL must be https on the default port with no user info, query or fragment, and its
            // path must name an apk file.
            require(code > 0 && bytes in 1_024 until 125_829_121 &&
                sha.matches(Regex("[a-f0-9]{64}")) && name.isNotBlank() && name.length <= 60 &&
                url.scheme == "https" && url.host == "downloads.example" &&
                url.port == -1 && url.rawUserInfo == null && url.rawQuery == null &&
                url.fragment == null &&
                url.path.matches(Regex("/assistant/releases/StarAssistant-[0-9]+-[a-f0-9]{12}\\.apk"))
            )
            // getBoolean also accepts the strings "true" and "false", so this check demands a real
            // JSON boolean.
            require(o.opt("mandatory") is Boolean)
            // The notes key is optional, since optString gives an empty string when it is absent,
            // and the text is cut to 4,000 characters.
            AppRelease(code, name, sha, bytes, o.optString("notes").take(4_000),
                o.getBoolean("mandatory"), url.toASCIIString())
        }.getOrNull()
    }
}
