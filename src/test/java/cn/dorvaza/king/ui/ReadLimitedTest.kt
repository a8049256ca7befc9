package cn.dorvaza.king.ui

import java.io.ByteArrayInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Every import (rules, layouts, descriptor, screenshots, fetched rule pack) reads through readLimited. */
class ReadLimitedTest {
    @Test
    fun readsUpToTheLimitAndRefusesOneByteMore() {
        val exact = ByteArray(20_000) { it.toByte() }
        assertEquals(exact.toList(), ByteArrayInputStream(exact).readLimited(20_000).toList())

        val failure = runCatching { ByteArrayInputStream(ByteArray(20_001)).readLimited(20_000) }.exceptionOrNull()
        assertTrue(failure is IllegalArgumentException)
        assertEquals("文件不得超过20 KB", failure?.message)
    }
}
