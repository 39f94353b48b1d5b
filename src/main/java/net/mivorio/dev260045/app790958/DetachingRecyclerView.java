/*
 * A RecyclerView that drops its adapter when it is removed from a window, recycling the child
 * views it still holds.
 */
package net.mivorio.dev260045.app790958;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true recycles the current child views before the null adapter takes over, so
        // after reattaching the list stays empty until an adapter is set again.
        swapAdapter(null, true);
    }
}
