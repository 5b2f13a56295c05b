package unnamed;

import android.graphics.Paint;

/** Antialiased paint that strokes lines with round joins and caps, as map lines are drawn. */
public class StrokePaint extends Paint {
	public StrokePaint() {
		super(Paint.ANTI_ALIAS_FLAG);
		setStyle(Paint.Style.STROKE);
		setStrokeJoin(Paint.Join.ROUND);
		setStrokeCap(Paint.Cap.ROUND);
	}
}
