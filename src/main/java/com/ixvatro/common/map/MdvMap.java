package com.ixvatro.common.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;
import java.util.List;

/**
 * The map view of the companion layer; its type is chosen in AppConfig.MdvMapType. It draws the
 * points it is given (stops, POIs of type poi_point) and the device's position on a plain
 * background, without tiles, x as longitude and y as latitude. A drag moves the map, a tap near
 * a point hands it to the listener; the listener hears when the shown area changes so that it
 * can load that area's points.
 */
public class MdvMap extends View
{
    public static final int TYPE_OSMDROID = 1;

    public enum MdvMapPurposeType
    {
        STANDARD
    }

    public interface MdvMapListener
    {
        void onPointClicked(Odv odv);

        void onAreaChanged(MdvMap map);
    }

    private static final int BACKGROUND = Color.rgb(0xEE, 0xEB, 0xE3);
    private static final int STOP = Color.rgb(0x0D, 0x47, 0xA1);
    private static final int POI = Color.rgb(0xE6, 0x51, 0x00);
    private static final int POSITION = Color.rgb(0x2E, 0x7D, 0x32);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density = getResources().getDisplayMetrics().density;
    private double centerX;
    private double centerY;
    /** Pixels per degree of latitude. */
    private double scale = 6000;
    private List<Odv> points = new ArrayList<>();
    private double[] position;
    private boolean running;
    private MdvMapListener listener;
    private float downX;
    private float downY;
    private boolean dragged;

    public MdvMap(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setMapListener(MdvMapListener listener)
    {
        this.listener = listener;
    }

    public void setCenter(double x, double y)
    {
        centerX = x;
        centerY = y;
        areaChanged();
    }

    /** Zooms in by a factor above 1, out by one below. */
    public void zoom(double factor)
    {
        scale *= factor;
        areaChanged();
    }

    public void setPoints(List<Odv> points)
    {
        this.points = points;
        invalidate();
    }

    public List<Odv> getPoints()
    {
        return points;
    }

    public void setCurrentPosition(double x, double y)
    {
        position = new double[] {x, y};
        invalidate();
    }

    /** Shows the map again and asks for the points of its area. */
    public void restartMap(MdvMapPurposeType purpose)
    {
        running = true;
        areaChanged();
    }

    public void stopMap()
    {
        running = false;
    }

    /** Clears the background of the page's root, so that nothing grey lies over the map. */
    public void hideGrayBackgroundForMap(View root)
    {
        root.setBackgroundColor(Color.TRANSPARENT);
    }

    /** The shown area: min x, min y, max x, max y. */
    public double[] getBoundingBox()
    {
        double halfX = getWidth() / 2.0 / xScale();
        double halfY = getHeight() / 2.0 / scale;
        return new double[] {centerX - halfX, centerY - halfY, centerX + halfX, centerY + halfY};
    }

    public float screenX(double x)
    {
        return (float) (getWidth() / 2.0 + (x - centerX) * xScale());
    }

    public float screenY(double y)
    {
        return (float) (getHeight() / 2.0 - (y - centerY) * scale);
    }

    private double xScale()
    {
        return scale * Math.cos(Math.toRadians(centerY));
    }

    private void areaChanged()
    {
        invalidate();
        if (running && getWidth() > 0 && listener != null)
        {
            listener.onAreaChanged(this);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        areaChanged();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.drawColor(BACKGROUND);
        paint.setTextSize(11 * density);
        for (Odv p : points)
        {
            float x = screenX(p.getCoordX());
            float y = screenY(p.getCoordY());
            boolean poi = "poi_point".equals(p.getType());
            paint.setColor(poi ? POI : STOP);
            if (poi)
            {
                canvas.drawRect(x - 5 * density, y - 5 * density, x + 5 * density, y + 5 * density, paint);
            }
            else
            {
                canvas.drawCircle(x, y, 6 * density, paint);
            }
            paint.setColor(Color.DKGRAY);
            canvas.drawText(p.getNameWithoutPlatform(), x + 8 * density, y + 4 * density, paint);
        }
        if (position != null)
        {
            paint.setColor(POSITION);
            canvas.drawCircle(screenX(position[0]), screenY(position[1]), 8 * density, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragged = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                dragged |= Math.hypot(event.getX() - downX, event.getY() - downY) > 8 * density;
                if (dragged)
                {
                    centerX -= (event.getX() - downX) / xScale();
                    centerY += (event.getY() - downY) / scale;
                    downX = event.getX();
                    downY = event.getY();
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragged)
                {
                    areaChanged();
                }
                else
                {
                    tap(event.getX(), event.getY());
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void tap(float x, float y)
    {
        Odv nearest = null;
        double best = 24 * density;
        for (Odv p : points)
        {
            double d = Math.hypot(screenX(p.getCoordX()) - x, screenY(p.getCoordY()) - y);
            if (d <= best)
            {
                best = d;
                nearest = p;
            }
        }
        if (nearest != null && listener != null)
        {
            listener.onPointClicked(nearest);
        }
    }
}
