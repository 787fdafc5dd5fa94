/*
 * Computes a face embedding and an averaged anti-spoofing score for one detected face in a camera
 * bitmap. The constructor reads models.json and compares its pipeline with Policy.PIPELINE. It
 * checks each model's digest and then opens three ONNX sessions on one shared environment.
 * evaluate rejects faces that are small, turned, badly lit or partly hidden. It then warps the
 * face onto a 112×112 template for recognition and scores 2.7× and 4.0× context crops, each
 * resized to 80×80, with the two spoof models. Intermediate bitmaps are recycled in finally
 * blocks, and close releases the sessions.
 */
package com.talretia.presencepilot

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.os.SystemClock
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceLandmark
import java.nio.FloatBuffer
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.min
import org.json.JSONObject

/**
 * Loads the SFace and dual MiniFASNet ONNX models from assets.
 *
 * Every model is checked against its expected SHA-256 before a session is created
 * from it, so ONNX Runtime is never handed unverified bytes.
 */
class FaceEngine(context: Context) : AutoCloseable {
    private val env = OrtEnvironment.getEnvironment()
    private val recognition: OrtSession
    private val pad27: OrtSession
    private val pad40: OrtSession

    init {
        val manifest = JSONObject(context.assets.open("models.json").bufferedReader().use { it.readText() })
        check(manifest.getString("pipeline") == Policy.PIPELINE) { "Model pipeline does not match this app" }
        val files = manifest.getJSONObject("files")
        recognition = load(context, files, "sface.onnx")
        pad27 = load(context, files, "MiniFASNetV2.onnx")
        pad40 = load(context, files, "MiniFASNetV1SE.onnx")
    }

    /**
     * The whole asset is read into memory once, so the bytes compared with the manifest's sha256
     * entry are the same bytes the session is built from. The session options are closed as soon
     * as the session exists.
     */
    private fun load(context: Context, files: JSONObject, name: String): OrtSession {
        val bytes = context.assets.open(name).use { it.readBytes() }
        check(Vault.sha(bytes) == files.getJSONObject(name).getString("sha256")) { "Model integrity check failed: $name" }
        return OrtSession.SessionOptions().use {
            it.setIntraOpNumThreads(2)
            env.createSession(bytes, it)
        }
    }

    /**
     * pad is the mean of two class-1 probabilities, so it lies in 0..1. milliseconds covers
     * alignment, the lighting check and all three inferences.
     */
    data class Result(val embedding: FloatArray, val pad: Double, val milliseconds: Long)

    fun evaluate(bitmap: Bitmap, face: Face): Result {
        val started = SystemClock.elapsedRealtime()
        val box = face.boundingBox
        /**
         * Sizes are in source-image pixels and angles in degrees. require throws
         * IllegalArgumentException, and its message is meant to be shown to the user.
         */
        require(box.width() >= 110 && box.height() >= 110) { "Move a little closer" }
        require(abs(face.headEulerAngleY) < 18 && abs(face.headEulerAngleZ) < 15 && abs(face.headEulerAngleX) < 20) {
            "Look straight at the camera"
        }

        /**
         * align throws IllegalStateException when any of the five landmarks is missing.
         */
        val aligned = align(bitmap, face)
        try {
            // Lighting gate on the mean brightness of the aligned face.
            val pixels = IntArray(112 * 112)
            aligned.getPixels(pixels, 0, 112, 0, 0, 112, 112)
            var sum = 0.0
            // Each pixel adds its channel average. A pure white pixel adds 255, and a pure red
            // pixel adds 85.
            for (p in pixels) sum += (Color.red(p) + Color.green(p) + Color.blue(p)) / 3.0
            val mean = sum / pixels.size
            require(mean in 35.0..225.0) { "Use even lighting on your face" }

            // Recognition gets channels in RGB order, while both spoof models get BGR.
            val embedding = Policy.normalize(infer(recognition, aligned, 112, bgr = false))

            val crop27 = crop(bitmap, box, 2.7)
            val crop40 = crop(bitmap, box, 4.0)
            // The inner finally recycles both crops even if either inference throws.
            val probabilities = try {
                infer(pad27, crop27, 80, bgr = true).probability() to
                    infer(pad40, crop40, 80, bgr = true).probability()
            } finally {
                crop27.recycle()
                crop40.recycle()
            }
            // For example, spoof scores of 0.9 and 0.7 give pad 0.8.
            return Result(embedding, (probabilities.first + probabilities.second) / 2, SystemClock.elapsedRealtime() - started)
        } finally {
            aligned.recycle()
        }
    }

    /**
     * Builds a planar 1×3×side×side tensor: every first-channel value, then every green value,
     * then every third-channel value. Values are raw 0–255 with no scaling. The bitmap must be at
     * least side×side.
     */
    private fun infer(session: OrtSession, bitmap: Bitmap, side: Int, bgr: Boolean): FloatArray {
        val input = FloatArray(3 * side * side)
        val pixels = IntArray(side * side)
        bitmap.getPixels(pixels, 0, side, 0, 0, side, side)
        for (i in pixels.indices) {
            val color = pixels[i]
            input[i] = (if (bgr) Color.blue(color) else Color.red(color)).toFloat()
            input[side * side + i] = Color.green(color).toFloat()
            input[2 * side * side + i] = (if (bgr) Color.red(color) else Color.blue(color)).toFloat()
        }
        OnnxTensor.createTensor(env, FloatBuffer.wrap(input), longArrayOf(1, 3, side.toLong(), side.toLong())).use { tensor ->
            session.run(mapOf(session.inputNames.first() to tensor)).use { result ->
                val value = @Suppress("UNCHECKED_CAST") (result[0].value as Array<FloatArray>)[0]
                return value.copyOf()
            }
        }
    }

    /**
     * Softmax over the logits, returning the probability of index 1. Subtracting the maximum keeps
     * exp from overflowing. For example, logits [0, 2, 1] give exps ≈ [0.135, 1, 0.368], and
     * 1/1.503 ≈ 0.665.
     */
    private fun FloatArray.probability(): Double {
        val maximum = max()
        val exponentials = map { exp((it - maximum).toDouble()) }
        return exponentials[1] / exponentials.sum()
    }

    private fun crop(image: Bitmap, b: Rect, scale: Double): Bitmap {
        // Caps the scale so the crop fits inside the image. For example, on a 640-wide image a
        // 200-wide box allows at most 639/200 ≈ 3.2, so a requested 4.0 shrinks to that.
        val limit = min((image.width - 1).toDouble() / b.width(), (image.height - 1).toDouble() / b.height())
        val safeScale = min(scale, limit)
        val width = b.width() * safeScale
        val height = b.height() * safeScale
        // The crop is centred on the box, then shifted to stay inside the image. The +1 and the
        // min on the size keep it within bounds.
        val left = (b.exactCenterX() - width / 2).coerceIn(0.0, (image.width - 1 - width).coerceAtLeast(0.0)).toInt()
        val top = (b.exactCenterY() - height / 2).coerceIn(0.0, (image.height - 1 - height).coerceAtLeast(0.0)).toInt()
        val crop = Bitmap.createBitmap(image, left, top, min(width.toInt() + 1, image.width - left), min(height.toInt() + 1, image.height - top))
        val resized = Bitmap.createScaledBitmap(crop, 80, 80, true)
        // Android may return the input bitmap unchanged from either call, and those cases must not
        // be recycled.
        if (crop !== image && crop !== resized) crop.recycle()
        return resized
    }

    private fun landmark(face: Face, type: Int): PointF =
        face.getLandmark(type)?.position ?: throw IllegalStateException("Keep your full face visible")

    private fun align(image: Bitmap, face: Face): Bitmap {
        // Sorting by x pairs the leftmost eye and mouth corner in the image with the template's
        // leftmost points, whichever side ML Kit labels them.
        val eyes = listOf(landmark(face, FaceLandmark.LEFT_EYE), landmark(face, FaceLandmark.RIGHT_EYE)).sortedBy { it.x }
        val mouth = listOf(landmark(face, FaceLandmark.MOUTH_LEFT), landmark(face, FaceLandmark.MOUTH_RIGHT)).sortedBy { it.x }
        val source = listOf(eyes[0], eyes[1], landmark(face, FaceLandmark.NOSE_BASE), mouth[0], mouth[1])
        val target = listOf(
            PointF(38.2946f, 51.6963f), PointF(73.5318f, 51.5014f), PointF(56.0252f, 71.7366f),
            PointF(41.5493f, 92.3655f), PointF(70.7299f, 92.2041f),
        )
        // Fits a least-squares similarity transform (rotation, uniform scale and translation)
        // between the centred point sets. a sums dot products, b sums cross products, and dividing
        // each by the source spread gives scale·cos and scale·sin.
        val sx = source.map { it.x.toDouble() }.average(); val sy = source.map { it.y.toDouble() }.average()
        val tx = target.map { it.x.toDouble() }.average(); val ty = target.map { it.y.toDouble() }.average()
        var norm = 0.0; var a = 0.0; var b = 0.0
        source.indices.forEach { i ->
            val ux = source[i].x - sx; val uy = source[i].y - sy
            val vx = target[i].x - tx; val vy = target[i].y - ty
            norm += ux * ux + uy * uy; a += ux * vx + uy * vy; b += ux * vy - uy * vx
        }
        // Rejects source points that nearly coincide, which would make the scale blow up.
        require(norm > 1.0)
        val scaleCos = a / norm; val scaleSin = b / norm
        val matrix = Matrix().apply {
            // Row-major affine matrix whose translation sends the source centroid onto the target
            // centroid.
            setValues(
                floatArrayOf(
                    scaleCos.toFloat(), (-scaleSin).toFloat(), (tx - scaleCos * sx + scaleSin * sy).toFloat(),
                    scaleSin.toFloat(), scaleCos.toFloat(), (ty - scaleSin * sx - scaleCos * sy).toFloat(),
                    0f, 0f, 1f,
                ),
            )
        }
        val output = Bitmap.createBitmap(112, 112, Bitmap.Config.ARGB_8888)
        // Filtered drawing smooths the resampling, and template pixels that fall outside the
        // source stay transparent.
        Canvas(output).drawBitmap(image, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
        return output
    }

    override fun close() {
        recognition.close(); pad27.close(); pad40.close()
    }
}
