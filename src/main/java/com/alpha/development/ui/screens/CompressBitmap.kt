/*
 * Encodes a bitmap as a JPEG at quality 85 into an in-memory byte array.
 */
package com.alpha.development.ui.screens

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

fun compressBitmap(bmp: Bitmap): ByteArray {
    return ByteArrayOutputStream().use { out ->
        // JPEG at quality 85
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)
        out.toByteArray()
    }
}
