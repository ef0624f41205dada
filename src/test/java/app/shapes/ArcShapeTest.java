/*
 * Draws a Material shape with ArcShape on every corner at size 40 into a 400 by 400 square, and
 * turns the path into a Region clipped to that square. Interpolation 1 gives the corners their
 * full size. The centre and a point 5 px below the top edge's middle must be filled, while the
 * point 5 px in from each corner must not, so every corner is cut.
 */
package app.shapes;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.shape.ShapeAppearancePathProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArcShapeTest {
    @Test
    public void materialShapeWithArcShapeCornersHasThemCut() {
        ShapeAppearanceModel model = ShapeAppearanceModel.builder()
                .setAllCorners(new ArcShape()).setAllCornerSizes(40f).build();
        Path path = new Path();
        new ShapeAppearancePathProvider().calculatePath(model, 1f, new RectF(0, 0, 400, 400), path);
        Region region = new Region();
        region.setPath(path, new Region(0, 0, 400, 400));

        assertTrue(region.contains(200, 200));
        assertTrue(region.contains(200, 5));
        for (int[] corner : new int[][] {{5, 5}, {395, 5}, {5, 395}, {395, 395}})
            assertFalse(region.contains(corner[0], corner[1]));
    }
}
