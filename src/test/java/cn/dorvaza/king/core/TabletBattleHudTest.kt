package cn.dorvaza.king.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TabletBattleHudTest {
    @Test
    fun detectsTheHudLayoutAndReadsItsClockBox() {
        val frame = HudFrame()
        // Bitmap.getPixel gives ARGB; the alpha byte must not matter.
        assertEquals(TabletBattleHud.Layout.TABLET,
            TabletBattleHud.detect(frame.width, frame.height) { x, y -> frame.pixel(x, y) or (0xFF shl 24) })
        // A frame of another shape, and one with no gold total, are not this HUD.
        assertNull(TabletBattleHud.detect(2400, 1080) { x, y -> frame.pixel(x * 2036 / 2400, y * 1440 / 1080) })
        assertNull(TabletBattleHud.detect(frame.width, frame.height, HudFrame(hud = false).pixel))
        // The clock must stand inside the HUD clock box that the recognition pipeline reads.
        assertNull(TabletBattleHud.detect(frame.width, frame.height, HudFrame(clockLeft = 1600).pixel))
        val start = TabletBattleHud.clockStart
        val end = TabletBattleHud.clockEnd
        assertEquals(true, start.x * 2036 <= 1915 && end.x * 2036 >= 2004 && start.y * 1440 <= 20 && end.y * 1440 >= 50)
        assertEquals(true, end.y * 1440 < 62) // above the gold total
    }

    @Test
    fun campMarkerReadsAliveEmptyAndUnknown() {
        val frame = HudFrame()
        val points = TabletBattleHud.points(TabletBattleHud.Layout.TABLET)
        val blue = points.getValue("ally_blue")
        val read = { f: HudFrame, p: MinimapPoint -> TabletCampMarker.read(p, CampKind.BUFF, f.width, f.height) { x, y -> f.pixel(x, y) } }
        assertEquals(CampMarker.EMPTY, read(frame, blue))
        frame.disc(blue, 9, HudFrame.RED_ICON)
        assertEquals(CampMarker.ALIVE, read(frame, blue))
        // Half of it off the frame (pixelAt gives null there): no verdict.
        val offFrame = TabletCampMarker.read(blue, CampKind.BUFF, frame.width, frame.height) { x, y ->
            if (y < (blue.y * 1440).toInt()) null else frame.pixel(x, y)
        }
        assertEquals(CampMarker.UNKNOWN, offFrame)
        // Neither icon nor map ground (e.g. a ping over the camp): no verdict.
        frame.disc(blue, 9, 0x808080)
        assertEquals(CampMarker.UNKNOWN, read(frame, blue))

        // Boss pits: the overlord's purple icon is up; the tyrant's pit wants orange.
        val pit = points.getValue("overlord")
        val readPit = { overlord: Boolean -> TabletCampMarker.readPit(pit, overlord, frame.width, frame.height) { x, y -> frame.pixel(x, y) } }
        assertEquals(CampMarker.EMPTY, readPit(true))
        frame.disc(pit, 12, HudFrame.PURPLE_ICON)
        assertEquals(CampMarker.ALIVE, readPit(true))
        assertEquals(CampMarker.UNKNOWN, readPit(false))
    }
}
