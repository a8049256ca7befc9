package cn.dorvaza.king.core

/**
 * A position on the device screen in pixels, as placed by MinimapViewport.
 */
data class ScreenPoint(val x: Float, val y: Float)
