// Stand-in for ML Kit: only the members the app calls, because the real library is not served
// here.
package com.google.mlkit.vision.face;

import android.graphics.Rect;
import androidx.annotation.Nullable;
import java.util.ArrayList;
import java.util.List;

public class Face {
    private final Rect boundingBox;
    private final float eulerX, eulerY, eulerZ;
    private final List<FaceLandmark> landmarks;

    public Face(Rect boundingBox, float eulerX, float eulerY, float eulerZ, List<FaceLandmark> landmarks) {
        this.boundingBox = boundingBox;
        this.eulerX = eulerX;
        this.eulerY = eulerY;
        this.eulerZ = eulerZ;
        this.landmarks = new ArrayList<>(landmarks);
    }

    public Rect getBoundingBox() { return boundingBox; }

    public float getHeadEulerAngleX() { return eulerX; }

    public float getHeadEulerAngleY() { return eulerY; }

    public float getHeadEulerAngleZ() { return eulerZ; }

    /** Null when the landmark was not detected (always, with LANDMARK_MODE_NONE). */
    @Nullable
    public FaceLandmark getLandmark(int type) {
        for (FaceLandmark landmark : landmarks) if (landmark.type == type) return landmark;
        return null;
    }
}
