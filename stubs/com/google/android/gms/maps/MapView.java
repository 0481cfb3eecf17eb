package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * Stand-in for the Google Maps API's view (a renderer that does not run here): no tiles, a plain
 * background with the map's lines drawn over it, fitted to the camera's area.
 */
public class MapView extends View {
    private final GoogleMap map = new GoogleMap(this);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0xE8, 0xEC, 0xE0));
        linePaint.setColor(Color.rgb(0xD0, 0x30, 0x30));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(6);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        post(() -> callback.onMapReady(map));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CameraUpdate camera = map.getCamera();
        if (camera == null) {
            return;
        }
        LatLngBounds bounds = camera.bounds;
        float width = getWidth() - 2f * camera.padding;
        float height = getHeight() - 2f * camera.padding;
        double latSpan = Math.max(bounds.northeast.latitude - bounds.southwest.latitude, 1e-9);
        double lngSpan = Math.max(bounds.northeast.longitude - bounds.southwest.longitude, 1e-9);
        for (PolylineOptions line : map.getPolylines()) {
            Path path = new Path();
            boolean first = true;
            for (LatLng point : line.getPoints()) {
                // Points are placed linearly in latitude and longitude inside the camera box,
                // unlike Google Maps, which uses the Mercator projection. The 1e-9 floor keeps a
                // single-point box from dividing by zero.
                float x = camera.padding + (float) ((point.longitude - bounds.southwest.longitude) / lngSpan * width);
                float y = camera.padding + (float) ((bounds.northeast.latitude - point.latitude) / latSpan * height);
                if (first) {
                    path.moveTo(x, y);
                    first = false;
                } else {
                    path.lineTo(x, y);
                }
            }
            canvas.drawPath(path, linePaint);
        }
    }
}
