// Stand-in for ML Kit's ChineseTextRecognizerOptions (com.google.mlkit:text-recognition-chinese, not served
// by any registry here). It selects the Chinese reader: the stand-in recognizer runs tesseract with chi_sim.
package com.google.mlkit.vision.text.chinese

class ChineseTextRecognizerOptions private constructor(val language: String) {
    class Builder {
        fun build() = ChineseTextRecognizerOptions("chi_sim")
    }
}
