// Stand-in for ML Kit: only the members the app calls, because the real library is not served
// here.
package com.google.mlkit.vision.face;

public class FaceDetection {
    private FaceDetection() {}

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector(options);
    }
}
