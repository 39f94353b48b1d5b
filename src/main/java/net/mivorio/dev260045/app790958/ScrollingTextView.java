/*
 * Makes a TextView behave as if it always had focus; TextView runs a marquee only for a focused or
 * selected view, so marquee text keeps scrolling.
 */
package net.mivorio.dev260045.app790958;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    // Always reports itself as focused and ignores focus loss.

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Only focus gain reaches TextView, so the state it clears when focus is lost, such as a
        // running marquee, is kept.
        if(focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused){
        // Window focus is filtered the same way, so switching windows does not undo the focused
        // behaviour.
        if(focused)
            super.onWindowFocusChanged(focused);
    }

    @Override
    public boolean isFocused() {
        return true;
    }
}
