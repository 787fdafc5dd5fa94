// Stand-in for ML Kit: only the members the app calls, because the real library is not served
// here.
package com.google.mlkit.vision.face;

import android.graphics.PointF;

/** A point on a face; left and right are the subject's, so LEFT_EYE is on the image's right. */
public class FaceLandmark {
    public static final int LEFT_EYE = 4;
    public static final int MOUTH_LEFT = 5;
    public static final int NOSE_BASE = 6;
    public static final int RIGHT_EYE = 10;
    public static final int MOUTH_RIGHT = 11;

    final int type;
    private final PointF position;

    public FaceLandmark(int type, PointF position) {
        this.type = type;
        this.position = position;
    }

    public PointF getPosition() {
        return position;
    }
}
