// Stand-in for ML Kit's recognised Text result: only the full text that OcrReader reads.
package com.google.mlkit.vision.text

class Text(val text: String)
