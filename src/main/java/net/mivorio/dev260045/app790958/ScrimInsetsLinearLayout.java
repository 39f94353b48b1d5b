/*
 * LinearLayout that stores the system window insets it receives and, after drawing its children,
 * covers the four inset strips with a drawable. The drawable is read from index 0 of the
 * ScrimInsetsFrameLayout styleable array, so this layout shares the frame layout's attributes.
 * Nothing is painted until fitSystemWindows has supplied insets and switched self-drawing on,
 * which it does only when a scrim exists.
 */
package net.mivorio.dev260045.app790958;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

    /**
     * Null when no drawable attribute is set; draw then paints nothing.
     */
    private Drawable scrim;
    /**
     * Stays null until the first fitSystemWindows call.
     */
    private Rect insets;
    /**
     * One Rect reused for all four strips, so no allocation happens per draw.
     */
    private Rect scrimBounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
                defStyle, 0);
        if (a == null) return;

        scrim = a.getDrawable(0);
        a.recycle();
        // Drawing stays off here; fitSystemWindows turns it on once insets exist and a scrim is
        // set.
        setWillNotDraw(true);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied because the caller owns the Rect; super is not called, so no padding is applied,
        // and true reports the insets as consumed.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        // Requests a redraw on the next animation frame so the new inset strips are painted.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Gives the drawable a view to invalidate; onDetachedFromWindow clears it so the
            // drawable holds no reference to a detached view.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The children are drawn before the scrim so it ends up on top.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int sc = canvas.save();
            // Translating by the scroll offset keeps the strips at the visible edges while
            // scrolled.
            canvas.translate(getScrollX(), getScrollY());

            // draw top
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // draw bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // draw left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // draw right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // restore previous canvas
            canvas.restoreToCount(sc);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public static interface InsetsCallback {
    }


}
