/*
 * A RecyclerView that gives up its adapter each time it is detached from a window, by swapping in
 * a null adapter after the normal detach work has run. The three constructors only pass their
 * arguments to RecyclerView.
 */
package com.RENDARIX.songs.lasthits;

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

        // release the adapter once the view leaves the window
        swapAdapter(null, true);
    }

}
