package com.galvonex.smarthome;

import android.view.ScaleGestureDetector;

/**
 * Zoom listener held by ViewSizes.
 */
class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
}
