/*
 * An ImageView that carries one radar dot's pixel position, bearing and scaled distance, plus the
 * user it stands for, so a touch can find that user.
 */
package com.base.swapi.compass;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.base.swapi.connection.CUser;

public class RadarItemView extends ImageView{

    public float x, y;
    public float bearing;
    public float distance;
    public CUser user;

    public RadarItemView(Context context) {
        super(context);
    }

    public RadarItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadarItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
