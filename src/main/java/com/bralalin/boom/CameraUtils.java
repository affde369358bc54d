package com.bralalin.boom;

import android.hardware.Camera;

import java.util.List;

public class CameraUtils {

    /**
     * The supported size equal to width x height, else the nearest one: the smallest sum of the
     * width and height differences, the earlier size on a tie. Null for an empty list.
     */
    public static Camera.Size getPreferPreviewSize(int width, int height, List<Camera.Size> sizes) {
        Camera.Size best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int distance = Math.abs(size.width - width) + Math.abs(size.height - height);
            if (distance < bestDistance) {
                best = size;
                bestDistance = distance;
            }
        }
        return best;
    }
}
