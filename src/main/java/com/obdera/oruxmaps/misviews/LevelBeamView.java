/*
 * Indents a tree row by level steps of 16 dp each and draws a 2-pixel beam centred in each step.
 * With a density of 2 the step is 32 px, so level 3 is 96 px wide with beams at x = 16, 48 and 80.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The indentation of a tree row: one thin vertical beam per level.
 */
public class LevelBeamView extends View {

    private static final int STEP_DP = 16;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int level;

    public LevelBeamView(Context context) {
        super(context);
        paint.setColor(0xff888888);
    }

    public LevelBeamView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xff888888);
    }

    /**
     * The width depends on the level, so the view needs a new layout as well as a redraw.
     */
    public void setLevel(int level) {
        this.level = level;
        requestLayout();
        invalidate();
    }

    /**
     * Truncated to whole pixels: at a density of 1.5 the step is exactly 24.
     */
    private int step() {
        return (int) (STEP_DP * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(level * step(), getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int s = step();
        for (int i = 0; i < level; i++) {
            float x = i * s + s / 2f;
            canvas.drawRect(x - 1, 0, x + 1, getHeight(), paint);
        }
    }
}
