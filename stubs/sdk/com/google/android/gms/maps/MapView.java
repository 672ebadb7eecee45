/**
 * Stand-in for Play services' map view: a plain coloured area with a camera target that a drag
 * pans at a fixed scale of degrees per pixel.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

public class MapView extends View {

    private static final double DEGREES_PER_PIXEL = 0.0001;

    private LatLng target = new LatLng(0, 0);
    private float lastX, lastY;

    public MapView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(170, 210, 160));
    }

    public void moveCamera(LatLng target) {
        this.target = target;
    }

    public LatLng getCameraTarget() {
        return target;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Dragging the map right or down moves the centre west or north.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            target = new LatLng(target.latitude + (event.getY() - lastY) * DEGREES_PER_PIXEL,
                    target.longitude - (event.getX() - lastX) * DEGREES_PER_PIXEL);
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
