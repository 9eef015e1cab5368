/*
 * Draws a stroked arc that grows clockwise from the top of the view in proportion to a progress
 * value over a maximum. The constructors set up the paint and the arc bounds, and onLayout refits
 * those bounds to the view's size. setProgress turns the value into a sweep angle and requests a
 * redraw, which onDraw paints.
 */
package com.mirabex.tunekast3.activities.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.mirabex.tunekast3.R;

public class CircleProgressView extends View {
    private Paint circlePaint;
    private RectF progressCircle;
    /**
     * Sweep in degrees, derived from progress and maxValue in setProgress.
     */
    private float angle;
    private float maxValue;
    private float progress;
    private float strokeWidth;

    public CircleProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createCircle();
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        createCircle();
    }

    public CircleProgressView(Context context) {
        super(context);
        createCircle();
    }

    public void setColor(int color) {
        circlePaint.setColor(color);
    }

    public void setStrokeWidthInPx(float stroke) {
        strokeWidth = stroke;
        circlePaint.setStrokeWidth(strokeWidth);
        // Insets the arc by 1.5 stroke widths on every side so the stroke stays inside the view; a
        // 4px stroke gives a 6px inset.
        float delta = strokeWidth * 1.5f;
        progressCircle.set(delta, delta, getWidth() - delta, getHeight() - delta);
    }

    private void createCircle() {
        maxValue = 100f;
        progress = 0f;
        angle = 0f;
        
        strokeWidth = getResources()
                .getDimension(R.dimen.player_download_circle_size);
        

        float delta = strokeWidth * 1.5f;

        // At construction the width and height are still zero, so this rectangle is a placeholder
        // until onLayout sets it.
        progressCircle = new RectF(delta, delta, getWidth() - delta,
                getHeight() - delta);

        // Drawing paint
        circlePaint = new Paint();
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(strokeWidth);
        circlePaint.setColor(Color.BLACK);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A start of 270 degrees is twelve o'clock, and a positive sweep runs clockwise.
        canvas.drawArc(progressCircle, 270, angle, false, circlePaint);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        float delta = strokeWidth * 1.5f;
        // right - left and bottom - top give the view's own size, because drawing coordinates are
        // local to the view.
        progressCircle.set(delta, delta, right - left - delta, bottom - top - delta);
        postInvalidate();
    }

    public void setProgress(float progress) {
        if (progress > maxValue) {
            this.progress = maxValue;
        } else {
            this.progress = progress;
        }

        // Uses the argument as passed: 50 with a maximum of 100 gives 180 degrees, a half circle.
        angle = 360 * progress / maxValue;
        postInvalidate();
    }

    public float getProgress() {
        return progress;
    }

    public void setMaxValue(int maxValue) {
        // The angle is not recomputed here, so a new maximum only shows after the next setProgress
        // call.
        this.maxValue = maxValue;
    }

    public float getMaxValue() {
        return maxValue;
    }
}
