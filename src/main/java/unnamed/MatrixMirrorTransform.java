/*
 * Rebuilds the inherited matrix so the origin sits on the content area's bottom edge, at its left
 * or, inverted, its right.
 */
package unnamed;

import android.graphics.Matrix;

public class MatrixMirrorTransform extends MatrixTransformBase {
    public MatrixMirrorTransform(TransformHost transformHost) {
        super(transformHost);
    }

    @Override
    public void updateTransform(boolean inverted) {
        Matrix matrix = this.matrix;
        matrix.reset();
        if (!inverted) {
            matrix.postTranslate(this.host.offsetLeft(), this.host.chartHeight() - this.host.offsetBottom());
            return;
        }
        // Inverted: shift by the right edge and mirror horizontally
        matrix.setTranslate(-(this.host.chartWidth() - this.host.offsetRight()), this.host.chartHeight() - this.host.offsetBottom());
        // The net effect is x' = (width - offsetRight) - x, so with width 100 and offsetRight 10,
        // x = 0 lands at 90, the content's right edge.
        matrix.postScale(-1.0f, 1.0f);
    }
}
