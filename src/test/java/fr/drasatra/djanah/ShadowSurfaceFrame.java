package fr.drasatra.djanah;

import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stands in for the phone's answer to a SurfaceView holder's getSurfaceFrame (the remote video of
 * a call), which the system gives as the surface's size and Robolectric's holder as null: here
 * the view's size. Registered in robolectric.properties.
 */
@Implements(SurfaceView.class)
public class ShadowSurfaceFrame extends ShadowSurfaceView {
    @RealObject
    private SurfaceView mView;

    private final FakeSurfaceHolder mHolder = new FakeSurfaceHolder() {
        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, mView.getWidth(), mView.getHeight());
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return mHolder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return mHolder;
    }
}
