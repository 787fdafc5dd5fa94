// Stand-in for ML Kit: only the members the app calls, because the real library is not served
// here.
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import java.io.Closeable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Finds at most one "face" from the pixels: the background is the per-channel median of the
 * border pixels, a pixel whose colour differs from it by more than TOLERANCE in any channel is a
 * face pixel, and the face is the box around rows and columns holding at least MIN_LINE such
 * pixels (so lone noise pixels are ignored). Landmarks sit at fixed fractions of that box, as on a
 * frontal face; head angles are 0. Processing is synchronous and the task is already complete.
 */
public class FaceDetector implements Closeable {
    static final int TOLERANCE = 40;
    static final int MIN_LINE = 3;
    static final int MIN_PIXELS = 64;

    // {type, fraction of width, fraction of height}; LEFT_* are the subject's, on the image's right.
    private static final float[][] LANDMARKS = {
        {FaceLandmark.RIGHT_EYE, 0.34f, 0.46f}, {FaceLandmark.LEFT_EYE, 0.66f, 0.46f},
        {FaceLandmark.NOSE_BASE, 0.50f, 0.64f},
        {FaceLandmark.MOUTH_RIGHT, 0.37f, 0.82f}, {FaceLandmark.MOUTH_LEFT, 0.63f, 0.82f},
    };

    private final FaceDetectorOptions options;
    private volatile boolean closed;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    public Task<List<Face>> process(InputImage image) {
        try {
            if (closed) throw new IllegalStateException("This detector is already closed!");
            return done(detect(image), null);
        } catch (RuntimeException e) {
            return done(null, e);
        }
    }

    @Override
    public void close() {
        closed = true;
    }

    private List<Face> detect(InputImage image) {
        Bitmap bitmap = image.getBitmapInternal();
        if (image.getRotationDegrees() != 0) {
            Matrix turn = new Matrix();
            turn.postRotate(image.getRotationDegrees());
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), turn, false);
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);

        // Background: per-channel median of the border pixels (corners counted twice).
        int[] bg = new int[3];
        for (int c = 0; c < 3; c++) {
            int shift = 16 - 8 * c, n = 0;
            int[] values = new int[2 * (w + h)];
            for (int x = 0; x < w; x++) {
                values[n++] = (px[x] >> shift) & 0xff;
                values[n++] = (px[(h - 1) * w + x] >> shift) & 0xff;
            }
            for (int y = 0; y < h; y++) {
                values[n++] = (px[y * w] >> shift) & 0xff;
                values[n++] = (px[y * w + w - 1] >> shift) & 0xff;
            }
            Arrays.sort(values);
            bg[c] = values[values.length / 2];
        }

        int[] rows = new int[h], columns = new int[w];
        int total = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = px[y * w + x];
                if (Math.abs(((p >> 16) & 0xff) - bg[0]) > TOLERANCE
                        || Math.abs(((p >> 8) & 0xff) - bg[1]) > TOLERANCE
                        || Math.abs((p & 0xff) - bg[2]) > TOLERANCE) {
                    rows[y]++;
                    columns[x]++;
                    total++;
                }
            }
        }
        int top = edge(rows, false), bottom = edge(rows, true);
        int left = edge(columns, false), right = edge(columns, true);
        if (total < MIN_PIXELS || top < 0 || left < 0) return Collections.emptyList();

        Rect box = new Rect(left, top, right + 1, bottom + 1);
        List<FaceLandmark> landmarks = new ArrayList<>();
        if (options.landmarkMode == FaceDetectorOptions.LANDMARK_MODE_ALL) {
            for (float[] l : LANDMARKS) {
                landmarks.add(new FaceLandmark((int) l[0],
                    new PointF(box.left + l[1] * box.width(), box.top + l[2] * box.height())));
            }
        }
        return Collections.singletonList(new Face(box, 0f, 0f, 0f, landmarks));
    }

    /** First (or last) index holding at least MIN_LINE face pixels, or -1. */
    private static int edge(int[] counts, boolean fromEnd) {
        for (int i = 0; i < counts.length; i++) {
            int j = fromEnd ? counts.length - 1 - i : i;
            if (counts[j] >= MIN_LINE) return j;
        }
        return -1;
    }

    private static <T> Task<T> done(T result, Exception failure) {
        return new Task<T>() {
            @Override public boolean isSuccessful() { return failure == null; }

            @Override public Exception getException() { return failure; }

            @Override public T getResult() {
                if (failure != null) throw new IllegalStateException(failure);
                return result;
            }
        };
    }
}
