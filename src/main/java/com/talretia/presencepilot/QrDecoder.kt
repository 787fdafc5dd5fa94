/*
 * Reads a QR code on the device from an ARGB pixel array with ZXing and returns its text, or null
 * when no code can be read.
 */
package com.talretia.presencepilot

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.ReaderException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer

/** Local QR decoding. */
internal object QrDecoder {
    /**
     * pixels holds width*height ARGB values row by row. A fresh reader per call means calls share
     * no decoder state.
     */
    fun decode(width:Int,height:Int,pixels:IntArray):String?{
        val reader=MultiFormatReader()
        return try{
            // Only ReaderException becomes null. Any other exception thrown while building the
            // source or decoding is not caught.
            reader.decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(width,height,pixels))),mapOf(
                DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
                DecodeHintType.TRY_HARDER to true
            )).text
        }catch(_:ReaderException){null}finally{reader.reset()}
    }
}
