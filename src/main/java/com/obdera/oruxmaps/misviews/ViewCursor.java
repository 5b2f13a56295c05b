package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.obdera.oruxmaps.actividades.AppStatus;

/**
 * The cursor at the map centre. Its shape is the one chosen in the settings (modoCursor, an
 * index into getOpciones()); in compass mode an arrow is drawn, turned to the direction.
 */
public class ViewCursor extends View {
	private static final String[] OPCIONES = { "Cross", "Circle", "Arrow" };
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path flecha = new Path();
	private final int lado;
	private Bitmap bm;
	private float direccion;
	private int compassMode;

	public ViewCursor(Context context) {
		this(context, null);
	}

	public ViewCursor(Context context, AttributeSet attrs) {
		super(context, attrs);
		lado = (int) (40 * context.getResources().getDisplayMetrics().density);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(lado / 14f);
		paint.setColor(0xffd00000);
	}

	/** Names of the cursor shapes, in the order of their setting values. */
	public static String[] getOpciones() {
		return OPCIONES.clone();
	}

	/** Setting values "0" .. "n-1" for n entries. */
	public static String[] buildEntries(int n) {
		String[] res = new String[n];
		for (int i = 0; i < n; i++)
			res[i] = String.valueOf(i);
		return res;
	}

	/** Width and height of the cursor image, in pixels. */
	public int[] getBmSIze() {
		return new int[] { lado, lado };
	}

	public void setDireccion(float direccion) {
		this.direccion = direccion;
	}

	/** 0: the cursor of the settings; any other value: the compass arrow. */
	public void setCompassMode(int compassMode) {
		this.compassMode = compassMode;
		bm = null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(lado, lado);
	}

	private Bitmap dameBitmap() {
		if (bm != null)
			return bm;
		bm = Bitmap.createBitmap(lado, lado, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bm);
		float m = lado / 2f;
		AppStatus st = AppStatus.getInstance();
		int modo = compassMode != 0 ? 2 : (st == null ? 0 : st.modoCursor);
		switch (modo) {
		case 1:
			c.drawCircle(m, m, m * 0.7f, paint);
			c.drawPoint(m, m, paint);
			break;
		case 2:
			flecha.reset();
			flecha.moveTo(m, lado * 0.1f);
			flecha.lineTo(lado * 0.8f, lado * 0.9f);
			flecha.lineTo(m, lado * 0.7f);
			flecha.lineTo(lado * 0.2f, lado * 0.9f);
			flecha.close();
			c.drawPath(flecha, paint);
			break;
		default:
			c.drawLine(m, lado * 0.1f, m, lado * 0.9f, paint);
			c.drawLine(lado * 0.1f, m, lado * 0.9f, m, paint);
			break;
		}
		return bm;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		canvas.rotate(direccion, getWidth() / 2f, getHeight() / 2f);
		canvas.drawBitmap(dameBitmap(), (getWidth() - lado) / 2f, (getHeight() - lado) / 2f, null);
		canvas.restore();
	}
}
