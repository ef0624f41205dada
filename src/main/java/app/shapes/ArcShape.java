/*
 * Draws each corner as one straight cut from (0, r) to (r, 0), where r is interpolation times
 * angle.
 */
package app.shapes;

import com.google.android.material.shape.CornerTreatment;
import com.google.android.material.shape.ShapePath;

public final class ArcShape extends CornerTreatment {
    // Public fields
    public final float size;

    public ArcShape() {
        size = -1.0F;
    }

    @Override
    public final void getCornerPath(float angle, float interpolation, ShapePath path) {
        // The path starts at (0, r) with its shadow beginning at 180° and sweeping 90°.
        path.reset(0, interpolation * angle, 180.0F, 90.0F);
        // sin(90°) is 1 and sin(0°) is 0, so this is lineTo(interpolation * angle, 0).
        path.lineTo((float) (Math.sin(Math.toRadians(90.0F)) * interpolation * angle), (float) (Math.sin(Math.toRadians(0.0F)) * interpolation * angle));
    }
}
