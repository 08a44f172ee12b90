/*
 * A Robolectric shadow that gives every SurfaceView one holder for its life. That holder returns a
 * fresh recording Canvas from each lockCanvas and keeps the canvas passed to unlockCanvasAndPost.
 */
package cn.torraria.jialian.medicalathomeheart;

import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * A SurfaceView whose holder hands out a canvas, as a device's surface does (Robolectric's hands out
 * none, so nothing is drawn). Each frame gets a new canvas, which records what is drawn on it
 * (legacy graphics); the last posted frame is kept for the test to read.
 * Use with @Config(shadows = DrawnSurfaceView.class).
 */
@Implements(SurfaceView.class)
public class DrawnSurfaceView extends ShadowSurfaceView {
    private final Holder holder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /** The last frame drawn and posted, or null. */
    public Canvas lastFrame() {
        return holder.posted;
    }

    private static class Holder extends FakeSurfaceHolder {
        /**
         * volatile because the view's drawing thread posts frames while the test thread reads
         * lastFrame.
         */
        private volatile Canvas posted;

        @Override
        public Canvas lockCanvas() {
            // A new Canvas per frame, so the posted one holds only that frame's drawing.
            return new Canvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            posted = canvas;
        }
    }
}
