package app.shapes;

import a2.BaseShape;

public final class ArcShape extends BaseShape {
    // Public fields
    public final float size;

    public ArcShape() {
        size = -1.0F;
    }

    @Override
    public final void buildCornerPath(float fromX, float fromY, PathBuilder path) {
        path.reset(fromY * fromX, 180.0F, 90.0F);
        // sin(90°) is 1 and sin(0°) is 0, so this is lineTo(fromY * fromX, 0).
        path.lineTo((float) (Math.sin(Math.toRadians(90.0F)) * fromY * fromX), (float) (Math.sin(Math.toRadians(0.0F)) * fromY * fromX));
    }
}
