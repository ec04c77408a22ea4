package com.galvonex.smarthome;

import android.view.ScaleGestureDetector;

/**
 * Zoom listener held by ViewSizes_Full.
 */
class ScaleListener_Full extends ScaleGestureDetector.SimpleOnScaleGestureListener {
}
