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
    public final void getCornerPath(float fromX, float fromY, ShapePath path) {
        path.reset(0, fromY * fromX, 180.0F, 90.0F);
        // sin(90°) is 1 and sin(0°) is 0, so this is lineTo(fromY * fromX, 0).
        path.lineTo((float) (Math.sin(Math.toRadians(90.0F)) * fromY * fromX), (float) (Math.sin(Math.toRadians(0.0F)) * fromY * fromX));
    }
}
