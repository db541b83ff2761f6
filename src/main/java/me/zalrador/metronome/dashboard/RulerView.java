/*
 * Draws the tempo ruler and turns horizontal drags into whole-mark value steps inside 30..250. A
 * touch down records x, and each move turns the distance since then into a count of full mark
 * widths. It advances lastX by exactly that many widths and calls update once per step. update
 * clamps, redraws and notifies the listener, and setValue goes through it too.
 */
package me.zalrador.metronome.dashboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal tempo ruler: a mark per beat per minute around the value, which stands at the
 * centre. A horizontal drag moves the value one mark per mark's width, right for up.
 */
public class RulerView extends View {
    private static final int MIN_VALUE = 30;
    private static final int MAX_VALUE = 250;

    public interface ScaleListener {
        void onScale(int value);
    }

    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centrePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Mark width in pixels, 12 dp, e.g. 24 px at density 2.
     */
    private final float markSpacing;
    private int value = 120;
    private float lastX;
    private ScaleListener listener;

    public RulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        markSpacing = 12 * density;
        markPaint.setColor(Color.DKGRAY);
        markPaint.setStrokeWidth(density);
        markPaint.setTextSize(12 * density);
        markPaint.setTextAlign(Paint.Align.CENTER);
        centrePaint.setColor(Color.rgb(0xFF, 0x98, 0x00));
        centrePaint.setStrokeWidth(3 * density);
    }

    public void setOnScaleListener(ScaleListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the value from outside and reports it to the listener as a drag does. The flag says
     * whether the move is animated; no caller asks for that.
     */
    public void setValue(int value, boolean animate) {
        update(value);
    }

    public int getValue() {
        return value;
    }

    private void update(int newValue) {
        // Clamping also bounds values set from outside, e.g. setValue(300) gives 250.
        value = Math.max(MIN_VALUE, Math.min(MAX_VALUE, newValue));
        invalidate();
        if (listener != null) {
            listener.onScale(value);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                // The cast truncates toward zero, so a 30 px move with 12 px marks gives 2 steps
                // and a -30 px move gives -2.
                int steps = (int) ((event.getX() - lastX) / markSpacing);
                // The leftover 6 px of that example stays in the distance for the next move
                // instead of being lost.
                lastX += steps * markSpacing;
                for (int i = 0; i < Math.abs(steps); i++) {
                    int next = value + Integer.signum(steps);
                    // Steps past either end are skipped, so the listener hears only real changes
                    // during a drag.
                    if (next >= MIN_VALUE && next <= MAX_VALUE) {
                        update(next);
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centre = getWidth() / 2f;
        float bottom = getHeight();
        // Enough marks to cover half the width, plus one so the edge stays filled, e.g. width 240
        // px with 12 px marks gives 11.
        int halfCount = (int) (centre / markSpacing) + 1;
        for (int mark = value - halfCount; mark <= value + halfCount; mark++) {
            if (mark < MIN_VALUE || mark > MAX_VALUE) {
                continue;
            }
            float x = centre + (mark - value) * markSpacing;
            boolean major = mark % 10 == 0;
            canvas.drawLine(x, bottom, x, bottom * (major ? 0.45f : 0.7f), markPaint);
            if (major) {
                canvas.drawText(String.valueOf(mark), x, bottom * 0.35f, markPaint);
            }
        }
        canvas.drawLine(centre, 0, centre, bottom, centrePaint);
    }
}
