// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common), which runs only on a device.
// Holds the bitmap and rotation that OcrReader hands to the text recognizer stand-in.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap, val rotationDegrees: Int) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage {
            require(rotationDegrees % 90 == 0) { "rotationDegrees must be a multiple of 90" }
            return InputImage(bitmap, rotationDegrees)
        }
    }
}
