/*
 * Loads a JSON rule pack from app storage, or from the bundled asset when none is stored, and
 * keeps the raw JSON beside its parsed RulePack. parse throws on any invalid field, so raw and
 * pack only change after a successful parse. setResource edits a copy of raw and sends it through
 * import, so edits are checked and saved the same way as imported files.
 */
package cn.dorvaza.king.data

import android.content.Context
import cn.dorvaza.king.core.Hero
import cn.dorvaza.king.core.Item
import cn.dorvaza.king.core.ResourceRule
import cn.dorvaza.king.core.RulePack
import java.io.File
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

class RuleRepository(private val context: Context) {
    private val file = File(context.filesDir, "rules.json")
    /**
     * Once an import has saved a stored copy, it wins over the asset; a corrupt stored copy throws
     * here, at construction.
     */
    var raw: JSONObject = if (file.exists()) JSONObject(file.readText()) else JSONObject(context.assets.open("rules.json").bufferedReader().use { it.readText() })
        private set
    var pack: RulePack = parse(raw)
        private set
    /**
     * True only for a confirmed pack whose updated date is zero to maxAgeDays days old; e.g.
     * updated 10 days ago with maxAgeDays 30 gives true, and an unparsable date yields false
     * instead of throwing.
     */
    val current: Boolean get() = pack.confirmed && runCatching { val ageDays = ChronoUnit.DAYS.between(LocalDate.parse(pack.updated), LocalDate.now()); ageDays in 0..pack.maxAgeDays }.getOrDefault(false)

    /**
     * Any bad entry rejects the whole pack rather than being skipped; strings are cut to fixed
     * lengths and list sizes are capped (300 heroes, 400 items, 64 resources, 40 strings per
     * list).
     */
    companion object { fun parse(json: JSONObject): RulePack {
        if (json.getInt("schemaVersion") != 1) throw IllegalArgumentException("不支持的规则格式")
        // The date is parsed once so a malformed value fails, then it must not be later than
        // today.
        val version = json.getString("version").take(120); require(version.isNotBlank()); val updated = json.getString("updated"); LocalDate.parse(updated); require(!LocalDate.parse(updated).isAfter(LocalDate.now())) { "规则日期不能晚于今天" }
        fun objects(array: JSONArray, max: Int): List<JSONObject> { require(array.length() <= max); return List(array.length()) { array.getJSONObject(it) } }
        fun strings(array: JSONArray): List<String> { require(array.length() <= 40); return List(array.length()) { array.getString(it).take(64) } }
        fun safeId(item: JSONObject) = item.getString("id").also { require(Regex("[a-zA-Z0-9_\\-]{1,64}").matches(it)) { "规则 ID 无效" } }
        fun optionalInt(item: JSONObject, key: String) = if (item.isNull(key)) null else item.getInt(key)
        fun score(item: JSONObject, key: String) = item.getDouble(key).also { require(it.isFinite() && it in 0.0..5.0) }
        val heroes = objects(json.getJSONArray("heroes"), 300).map { Hero(safeId(it), it.getString("name").take(32), strings(it.getJSONArray("roles")), strings(it.getJSONArray("tags")).toSet(), score(it, "early"), score(it, "mid"), score(it, "late"), it.getDouble("mana").also { n -> require(n.isFinite() && n in 0.0..1.0) }, it.getString("difficulty").take(12), it.optJSONArray("counters")?.let(::strings) ?: emptyList(), it.optJSONArray("synergy")?.let(::strings) ?: emptyList()) }
        // Optional list; each name must be one to eight CJK unified ideographs, and duplicates are
        // dropped after the check.
        val heroNames = json.optJSONArray("heroNames")?.let { array -> require(array.length() <= 300) { "英雄名称词库过大" }; List(array.length()) { array.getString(it).also { name -> require(name.matches(Regex("[\\u4e00-\\u9fff]{1,8}"))) { "英雄名称词库格式无效" } } }.distinct() } ?: emptyList()
        val items = objects(json.getJSONArray("items"), 400).map { Item(safeId(it), it.getString("name").take(40), strings(it.getJSONArray("tags")).toSet(), optionalInt(it, "price")?.also { p -> require(p in 1..100000) }, if (it.isNull("sellRatio")) null else it.getDouble("sellRatio").also { r -> require(r.isFinite() && r in 0.0..1.0) }) }
        val resources = objects(json.getJSONArray("resources"), 64).map { ResourceRule(safeId(it), it.getString("name").take(40), optionalInt(it, "firstSpawn")?.also { v -> require(v in 0..3600) }, optionalInt(it, "respawn")?.also { v -> require(v in 1..3600) }, it.optBoolean("enabled", false)) }
        require(heroes.map{it.id}.distinct().size == heroes.size && items.map{it.id}.distinct().size == items.size && resources.map{it.id}.distinct().size == resources.size) { "规则 ID 重复" }
        // Counters and synergy may only name hero IDs defined in this same pack.
        val ids = heroes.map(Hero::id).toSet(); require(heroes.all { h -> (h.counters + h.synergy).all { it in ids } }) { "克制或协同引用了不存在的英雄" }
        val confirmed = json.optBoolean("confirmed", false)
        // Unless set explicitly, heroReferenceOnly is the opposite of confirmed.
        return RulePack(version, updated, confirmed, heroes, items, resources, heroReferenceOnly = json.optBoolean("heroReferenceOnly", !confirmed), heroNames = heroNames)
    } }

    /**
     * The bytes are parsed before anything is written, so invalid input leaves the file, raw and
     * pack untouched; raw and pack are replaced only after the rename succeeds.
     */
    @Synchronized fun import(bytes: ByteArray) { require(bytes.size <= 2_000_000) { "规则文件不得超过 2 MB" }; val text = String(bytes, Charsets.UTF_8); val new = parse(JSONObject(text)); val temp = File(context.filesDir, "rules.new"); temp.writeText(JSONObject(text).toString(2)); require(temp.renameTo(file)) { "保存规则失败" }; raw = JSONObject(text); pack = new }
    @Synchronized fun setResource(id: String, name: String, first: Int?, respawn: Int, version: String) {
        require(respawn in 1..3600 && (first == null || first in 0..3600)) { "时间需要为 0～3600 秒；重刷间隔必须大于零" }; require(version.isNotBlank()) { "填写当前游戏版本" }
        // Edits a copy made by a string round-trip, so raw stays unchanged if validation fails;
        // every entry with a matching id is updated and enabled, and an unknown id is rejected.
        val edited = JSONObject(raw.toString()); val resources = edited.getJSONArray("resources"); var found=false; for(i in 0 until resources.length()) { val resource=resources.getJSONObject(i); if(resource.getString("id")==id){found=true;resource.put("name",name.take(32));resource.put("firstSpawn",first ?: JSONObject.NULL);resource.put("respawn",respawn);resource.put("enabled",true)}}; require(found)
        // Stamps today's date, marks the pack confirmed and reuses import; the nested synchronized
        // call works because JVM monitors are reentrant.
        edited.put("version",version); edited.put("updated", LocalDate.now().toString()); edited.put("confirmed", true); edited.put("heroReferenceOnly", true); import(edited.toString(2).toByteArray(Charsets.UTF_8))
    }
}
