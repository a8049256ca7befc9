/*
 * Turns a SessionSnapshot into a binary record with a checksum, and turns such a record back into
 * a snapshot. encode first writes every snapshot field into a body buffer. It then puts a 20-byte
 * header in front: magic, version, body length and CRC32. decode checks the size, the header and
 * the checksum before it parses any field. It then reads the fields back in the exact order encode
 * wrote them, checks value ranges, and rejects leftover bytes. The private helpers come in
 * write/read pairs that share one layout: length-prefixed UTF-8 text, a presence boolean before
 * each optional value, and count-prefixed lists with fixed caps. Bad input surfaces as
 * IllegalArgumentException from require, or as EOFException when the data runs out.
 */
package cn.dorvaza.king.core

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.zip.CRC32

/**
 * Holds no state, so concurrent encode and decode calls share nothing except the constants.
 */
object SessionCodec {
    /**
     * Always the first int of a record, and decode rejects any other value.
     */
    private const val MAGIC = 0x58434B53
    /**
     * decode accepts only this exact value, so a change to the field layout needs a new number, or
     * old records will be misread instead of refused.
     */
    private const val VERSION = 1
    /**
     * Caps the body only: 2 * 1024 * 1024 = 2,097,152 bytes, so a whole record can be up to
     * 2,097,172 bytes.
     */
    const val MAX_BYTES = 2 * 1024 * 1024

    fun encode(snapshot: SessionSnapshot): ByteArray {
        // A negative savedAt is refused here, and decode refuses it too.
        require(snapshot.savedAt >= 0)
        val payload = ByteArrayOutputStream()
        DataOutputStream(payload).use { stream ->
            stream.writeLong(snapshot.savedAt)
            // The write order here is the format: decode builds SessionSnapshot with named
            // arguments in this same order, and Kotlin evaluates them left to right.
            stream.writeState(snapshot.state)
            // More than 1,200 entries throws; the list is not cut down to fit.
            stream.writeList(snapshot.entries, 1_200) { output, entry ->
                output.writeLong(entry.at)
                output.writeText(entry.type)
                output.writeText(entry.message)
            }
            // Writes a presence boolean, then the text only when result is non-null.
            stream.writeNullableText(snapshot.result)
        }
        val body = payload.toByteArray()
        // The check runs after the whole body is built, so an oversized snapshot is still
        // serialized in memory once before it is refused.
        require(body.size <= MAX_BYTES) { "对局记录过大" }
        val file = ByteArrayOutputStream()
        // Header: magic, version, body length and CRC32 of the body, followed by the body.
        DataOutputStream(file).use { stream ->
            stream.writeInt(MAGIC)
            stream.writeInt(VERSION)
            stream.writeInt(body.size)
            // CRC32.value is an unsigned 32-bit number held in a Long, so it takes 8 bytes here,
            // and decode compares the same Long.
            stream.writeLong(CRC32().apply { update(body) }.value)
            stream.write(body)
        }
        return file.toByteArray()
    }

    fun decode(bytes: ByteArray): SessionSnapshot {
        // 20 is the header size: 4 (magic) + 4 (version) + 4 (length) + 8 (CRC). A 19-byte input
        // fails here before any read is made.
        require(bytes.size in 20..(MAX_BYTES + 20)) { "对局记录大小无效" }
        val input = DataInputStream(ByteArrayInputStream(bytes))
        require(input.readInt() == MAGIC) { "对局记录格式不符" }
        require(input.readInt() == VERSION) { "对局记录版本不支持" }
        // Read as a signed int, so a corrupted value can be negative; the range check below
        // catches that.
        val length = input.readInt()
        // The length must account for every remaining byte. For example, a 120-byte input is
        // accepted only when length is 100.
        require(length in 0..MAX_BYTES && bytes.size == length + 20) { "对局记录不完整" }
        val checksum = input.readLong()
        val body = ByteArray(length)
        input.readFully(body)
        // The checksum is verified before parsing, so a damaged body fails with this single
        // message instead of failing somewhere inside the field readers.
        require(CRC32().apply { update(body) }.value == checksum) { "对局记录校验失败" }
        val data = DataInputStream(ByteArrayInputStream(body))
        return data.use {
            // Argument order matches the write order in encode; putting these arguments in a
            // different order would read fields from the wrong bytes.
            val snapshot = SessionSnapshot(
                savedAt = it.readLong().also { time -> require(time >= 0) },
                state = it.readState(),
                entries = it.readList(1_200) { input ->
                    JournalEntry(input.readLong().also { at -> require(at >= 0) }, input.readText(), input.readText())
                },
                result = it.readNullableText(),
            )
            // ByteArrayInputStream.available returns the exact count of unread bytes, so any bytes
            // left after the last field reject the record.
            require(it.available() == 0) { "对局记录有多余数据" }
            // A state flagged as both ended and active is refused, even when every field parsed.
            require(!(snapshot.state.ended && snapshot.state.active)) { "对局状态冲突" }
            snapshot
        }
    }

    /**
     * The limit counts UTF-8 bytes, not characters. For example, 6,000 three-byte characters take
     * 18,000 bytes and are refused.
     */
    private fun DataOutputStream.writeText(value: String) {
        val encoded = value.toByteArray()
        // This mirrors the 16,384-byte cap in readText, so anything written here can be read back.
        require(encoded.size <= 16_384) { "记录文本过长" }
        writeInt(encoded.size)
        write(encoded)
    }

    private fun DataInputStream.readText(): String {
        val size = readInt()
        // Comparing the size with available() stops a corrupted length from allocating a large
        // array when few bytes remain.
        require(size in 0..16_384 && size <= available()) { "文本长度无效" }
        return ByteArray(size).also(this::readFully).decodeToString()
    }

    private fun DataOutputStream.writeNullableText(value: String?) {
        writeBoolean(value != null)
        value?.let { writeText(it) }
    }

    /**
     * A false flag returns null without consuming any more bytes.
     */
    private fun DataInputStream.readNullableText() = if (readBoolean()) readText() else null

    /**
     * Writes the count before the items; a list over max throws instead of being cut down.
     */
    private fun <T> DataOutputStream.writeList(values: List<T>, max: Int, writeItem: (DataOutputStream, T) -> Unit) {
        require(values.size <= max)
        writeInt(values.size)
        values.forEach { writeItem(this, it) }
    }

    /**
     * The cap is checked before any item is read, and List(size) calls readItem in index order, so
     * items come back in written order.
     */
    private fun <T> DataInputStream.readList(max: Int, readItem: (DataInputStream) -> T): List<T> {
        val size = readInt()
        require(size in 0..max) { "记录条数无效" }
        return List(size) { readItem(this) }
    }

    /**
     * A list of texts capped at max items, with each text also bound by the writeText byte cap.
     */
    private fun DataOutputStream.writeStrings(values: List<String>, max: Int) =
        writeList(values, max) { stream, value -> stream.writeText(value) }

    private fun DataInputStream.readStrings(max: Int) = readList(max) { it.readText() }

    /**
     * Each optional writer uses the same pattern: a presence boolean, then the raw value only when
     * it is non-null.
     */
    private fun DataOutputStream.writeOptionalInt(value: Int?) {
        writeBoolean(value != null)
        value?.let(this::writeInt)
    }

    private fun DataInputStream.readOptionalInt() = if (readBoolean()) readInt() else null

    private fun DataOutputStream.writeOptionalDouble(value: Double?) {
        writeBoolean(value != null)
        value?.let(this::writeDouble)
    }

    /**
     * NaN and infinite values are refused once present; an absent value returns null.
     */
    private fun DataInputStream.readOptionalDouble(): Double? = if (readBoolean()) readDouble().also {
        require(!it.isInfinite() && !it.isNaN())
    } else null

    private fun DataOutputStream.writeOptionalBoolean(value: Boolean?) {
        writeBoolean(value != null)
        value?.let(this::writeBoolean)
    }

    /**
     * Two booleans in a row: the first is presence, the second is the value.
     */
    private fun DataInputStream.readOptionalBoolean() = if (readBoolean()) readBoolean() else null

    /**
     * Layout: presence flag, source name, at, confidence, ttlMs, corrected, then the payload.
     */
    private fun <T> DataOutputStream.writeObserved(value: Observed<T>?, writeItem: (DataOutputStream, T) -> Unit) {
        writeBoolean(value != null)
        if (value == null) return
        // Runs the same metadata checks as readObserved, so a value that decode would refuse fails
        // here at write time instead.
        require(value.at >= 0 && value.ttlMs >= 0 && !value.confidence.isInfinite() && !value.confidence.isNaN())
        require(value.confidence in 0.0..1.0)
        writeText(value.source.name)
        writeLong(value.at)
        writeDouble(value.confidence)
        writeLong(value.ttlMs)
        writeBoolean(value.corrected)
        writeItem(this, value.value)
    }

    /**
     * Reads every metadata field before validating any, then reads the payload last, matching the
     * write order.
     */
    private fun <T> DataInputStream.readObserved(readItem: (DataInputStream) -> T): Observed<T>? {
        if (!readBoolean()) return null
        // The source is stored by name, so renaming a Source constant makes older records fail to
        // decode at this call.
        val source = Source.valueOf(readText())
        val at = readLong()
        val confidence = readDouble()
        val ttlMs = readLong()
        val corrected = readBoolean()
        require(at >= 0) { "观察元数据无效" }
        require(ttlMs >= 0) { "观察元数据无效" }
        require(!confidence.isInfinite() && !confidence.isNaN()) { "观察元数据无效" }
        require(confidence in 0.0..1.0) { "观察元数据无效" }
        // The constructor takes the payload first, even though the payload comes last in the
        // stream.
        return Observed(readItem(this), source, at, confidence, ttlMs, corrected)
    }

    /**
     * The field order of this method is the record layout, and it must stay in step with
     * readState.
     */
    private fun DataOutputStream.writeState(state: GameState) {
        writeText(state.matchId)
        writeBoolean(state.active)
        writeBoolean(state.ended)
        writeObserved(state.clock) { stream, value -> stream.writeInt(value) }
        writeObserved(state.player) { stream, value -> stream.writeText(value) }
        writeObserved(state.allyHeroes) { stream, value -> stream.writeStrings(value, 5) }
        writeObserved(state.enemyHeroes) { stream, value -> stream.writeStrings(value, 5) }
        writeObserved(state.banned) { stream, value -> stream.writeStrings(value, 20) }
        writeObserved(state.economy) { stream, value ->
            stream.writeInt(value.ally)
            stream.writeInt(value.enemy)
        }
        writeObserved(state.levels) { stream, value ->
            stream.writeDouble(value.allyAverage)
            stream.writeDouble(value.enemyAverage)
        }
        // A map is written as a counted list of key-plus-Observed pairs, in the map's iteration
        // order.
        val heroes = state.heroSnapshots.entries.toList()
        writeList(heroes, 32) { stream, (heroId, value) ->
            stream.writeText(heroId)
            stream.writeObserved(value) { output, hero ->
                output.writeText(hero.heroId)
                output.writeText(hero.side)
                output.writeNullableText(hero.lane)
                output.writeOptionalInt(hero.level)
                output.writeOptionalDouble(hero.healthRatio)
                output.writeOptionalBoolean(hero.alive)
                // Equipment has its own presence flag and is capped at 20 items.
                output.writeBoolean(hero.equipment != null)
                hero.equipment?.let { output.writeStrings(it, 20) }
            }
        }
        val positions = state.visiblePositions.entries.toList()
        writeList(positions, 32) { stream, (heroId, value) ->
            stream.writeText(heroId)
            stream.writeObserved(value) { output, position ->
                output.writeText(position.heroId)
                output.writeText(position.side)
                output.writeDouble(position.x)
                output.writeDouble(position.y)
                output.writeBoolean(position.visible)
            }
        }
        // Each element is written through writeObserved, and readState requires every element to
        // be present.
        writeList(state.skillEvents, 200) { stream, value ->
            stream.writeObserved(value) { output, skill ->
                output.writeText(skill.heroId)
                output.writeText(skill.skillId)
                output.writeInt(skill.usedAtGameSec)
                output.writeOptionalInt(skill.cooldownSec)
            }
        }
        writeObserved(state.alive) { stream, value ->
            stream.writeInt(value.ally)
            stream.writeInt(value.enemy)
        }
        writeObserved(state.towers) { stream, value ->
            stream.writeInt(value.ally)
            stream.writeInt(value.enemy)
        }
        writeObserved(state.gold) { stream, value -> stream.writeInt(value) }
        writeObserved(state.equipment) { stream, value -> stream.writeStrings(value, 6) }
        writeObserved(state.enemyEquipment) { stream, value -> stream.writeStrings(value, 30) }
        writeObserved(state.lane) { stream, value ->
            stream.writeText(value.lane)
            stream.writeBoolean(value.enemyExposed)
            stream.writeBoolean(value.allyControl)
            stream.writeInt(value.alliesNearby)
            stream.writeInt(value.enemiesNearby)
        }
        writeObserved(state.laneAtBase) { stream, value -> stream.writeBoolean(value) }
        writeObserved(state.waveAtEnemyTower) { stream, value -> stream.writeBoolean(value) }
        writeObserved(state.keySkillsReady) { stream, value -> stream.writeBoolean(value) }
        writeObserved(state.resourceAvailable) { stream, value -> stream.writeText(value) }
        writeObserved(state.actualStart) { stream, value -> stream.writeText(value) }
        writeObserved(state.enemyStart) { stream, value -> stream.writeText(value) }
        // Each event stores its id and kill time, then an Observed text that decode requires to be
        // present.
        writeList(state.events, 64) { output, event ->
            output.writeText(event.id)
            output.writeInt(event.killedAtGameSec)
            output.writeObserved(event.observed) { stream, text -> stream.writeText(text) }
        }
    }

    /**
     * Reads fields in writeState's order and checks ranges as it goes; the first failed require
     * aborts the whole decode.
     */
    private fun DataInputStream.readState(): GameState = GameState(
        matchId = readText(),
        active = readBoolean(),
        ended = readBoolean(),
        clock = readObserved { it.readInt().also { value -> require(value in 0..14_400) } },
        player = readObserved { it.readText() },
        allyHeroes = readObserved { it.readStrings(5) },
        enemyHeroes = readObserved { it.readStrings(5) },
        banned = readObserved { it.readStrings(20) },
        economy = readObserved {
            // Both economy values must lie in 0..999_999.
            Economy(
                it.readInt().also { value -> require(value in 0..999_999) },
                it.readInt().also { value -> require(value in 0..999_999) },
            )
        },
        levels = readObserved {
            // Both averages must be in 1.0..15.0; NaN fails this range check because every
            // comparison with NaN is false.
            Levels(it.readDouble(), it.readDouble()).also { value ->
                require(value.allyAverage in 1.0..15.0 && value.enemyAverage in 1.0..15.0)
            }
        },
        heroSnapshots = run {
            // Hero snapshots are capped at 32 pairs, each holding a key text and an Observed
            // HeroSnapshot.
            val values = readList(32) {
                val heroId = it.readText()
                // requireNotNull turns an absent-flagged entry into IllegalArgumentException.
                heroId to requireNotNull(it.readObserved { stream ->
                    HeroSnapshot(
                        stream.readText(), stream.readText(), stream.readNullableText(), stream.readOptionalInt(),
                        stream.readOptionalDouble(), stream.readOptionalBoolean(),
                        if (stream.readBoolean()) stream.readStrings(20) else null,
                    ).also { hero ->
                        require(hero.level == null || hero.level in 1..15)
                        // Level and health are checked only when present: level must be in 1..15
                        // and health in 0.0..1.0.
                        require(hero.healthRatio == null || hero.healthRatio in 0.0..1.0)
                    }
                })
            }
            // The map key is the outer text, not hero.heroId; if two pairs share a key, toMap
            // keeps the later one.
            values.toMap()
        },
        visiblePositions = run {
            // Positions follow the same keyed-pair layout, with the same cap of 32 pairs.
            readList(32) {
                val id = it.readText()
                // Both coordinates must lie in 0.0..1.0, and an absent entry fails requireNotNull.
                id to requireNotNull(it.readObserved { stream ->
                    MapPosition(
                        stream.readText(), stream.readText(), stream.readDouble(), stream.readDouble(), stream.readBoolean(),
                    ).also { position ->
                        require(position.x in 0.0..1.0 && position.y in 0.0..1.0)
                    }
                })
            }.toMap()
        },
        skillEvents = readList(200) {
            // Use time must be in 0..14_400, and a cooldown, when present, must be in 0..3_600.
            requireNotNull(it.readObserved { stream ->
                SkillEvent(
                    stream.readText(), stream.readText(),
                    stream.readInt().also { value -> require(value in 0..14_400) }, stream.readOptionalInt()?.also { value -> require(value in 0..3_600) },
                )
            })
        },
        alive = readObserved {
            // Both alive counts must be in 0..5.
            Alive(
                it.readInt().also { value -> require(value in 0..5) }, it.readInt().also { value -> require(value in 0..5) },
            )
        },
        towers = readObserved {
            // Both tower counts must be in 0..20.
            Towers(
                it.readInt().also { value -> require(value in 0..20) }, it.readInt().also { value -> require(value in 0..20) },
            )
        },
        gold = readObserved { it.readInt().also { value -> require(value in 0..999_999) } },
        equipment = readObserved { it.readStrings(6) },
        enemyEquipment = readObserved { it.readStrings(30) },
        lane = readObserved {
            // The lane text and both flags are not checked; the two nearby counts must each be in
            // 0..5.
            LaneOpportunity(
                it.readText(), it.readBoolean(), it.readBoolean(),
                it.readInt().also { value -> require(value in 0..5) }, it.readInt().also { value -> require(value in 0..5) },
            )
        },
        laneAtBase = readObserved(DataInputStream::readBoolean),
        waveAtEnemyTower = readObserved(DataInputStream::readBoolean),
        keySkillsReady = readObserved(DataInputStream::readBoolean),
        resourceAvailable = readObserved { it.readText() },
        actualStart = readObserved { it.readText() },
        enemyStart = readObserved { it.readText() },
        events = readList(64) {
            // The kill time must be in 0..14_400, and the observed text must be present.
            ResourceEvent(
                it.readText(), it.readInt().also { value -> require(value in 0..14_400) }, requireNotNull(it.readObserved { stream -> stream.readText() }),
            )
        },
    )
}
