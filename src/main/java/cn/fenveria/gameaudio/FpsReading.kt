/*
 * Holds the result of one sample; fps stays null when only a message applies.
 */
package cn.fenveria.gameaudio

data class FpsReading(
  val fps: Double? = null,
  val message: String = "等待游戏画面",
  val layer: String = ""
)
