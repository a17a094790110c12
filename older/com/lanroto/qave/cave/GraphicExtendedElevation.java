/*
 * Draws the survey as an extended elevation. drawSurface walks the tree of measured points from a
 * start point with an explicit stack, drawing each shot from its parent's position to its own
 * entry in cords (columns 3 and 2), then draws every point marker on top. The inversion flag
 * travels down the stack with each PointDraw and flips at points marked isDrawInvert, which
 * decides which side of the line a splay dims on.
 */
package com.lanroto.qave.cave;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.lanroto.qave.data.MeasureData;
import com.lanroto.qave.data.MeasurePoint;
import com.lanroto.qave.data.PointDraw;
import com.lanroto.qave.data.PointsList;

import java.util.ConcurrentModificationException;
import java.util.Stack;

public class GraphicExtendedElevation extends SimplePaint {

	@Override
	protected void setLayerAngle(){
		layerAngle = 361;
	}
	
	@Override
	protected void drawSurface(Paint mPaint, Canvas c, MeasurePoint mp, float parentH, float parentV) {
		// Depth-first traversal without recursion; each popped PointDraw carries the parent's
		// horizontal/vertical position as the start of the line to draw.
		Stack<PointDraw> pdl = new Stack<>();
		pdl.push(new PointDraw(mp, parentH, parentV, mp.isDrawInvert()));
		PointsList pl = mListener.getPointsList();
		while (!pdl.isEmpty()) {
			PointDraw pd = pdl.pop();
			MeasurePoint childPoint = pd.mPoint;
			int selectedIndex = pl.indexOf(childPoint);
			MeasureData md = childPoint.getMeasureData();
			float x, y;
			x = (float) pd.horizontal;
			// The vertical value is negated because canvas y grows downward while elevation grows
			// upward.
			y = (float) pd.vertical * -1;
			if (childPoint.isDrawInvert()) pd.inverted = !pd.inverted;
			boolean dimmed;
			double invert = 1;
			if (!childPoint.isShotTo()) {
				dimmed = pd.inverted;
				// Splay direction relative to the previous station, kept in 0..359: azimuth 10
				// with previous 350 gives (10+360-350)%360 = 20. Not inverted, 20 < 180, so the
				// splay is dimmed.
				double angle = (md.getAzimuth()+360 - childPoint.getPrev().getCalculatedAzimuth()) % 360;
				invert = getAlphaMode(angle) / 2.0;
				if(dimmed) dimmed = angle > 180; else dimmed = angle < 180;
			} else dimmed = false;
			// Shots keep invert = 1 and are drawn at full alpha 255; splays use half of
			// getAlphaMode.
			int alpha = (int) (255 * invert);
			boolean selected = mListener.getSelectedPointUid() == childPoint.getUid();
			try {
				float px = (float) cords[selectedIndex][3];
				float py = (float) -cords[selectedIndex][2];
				boolean shotTo = childPoint.isShotTo();
				boolean averaged = childPoint.wasUsedToAverage();
				drawShot(mPaint, c, x, y, px, py, alpha, dimmed, shotTo, averaged, selected);
				for (MeasurePoint aCp : childPoint.getChildren()) {
					// Children start from this point's own position and inherit the inversion
					// state reached here.
					pdl.push(new PointDraw(aCp, px, (float) cords[selectedIndex][2], pd.inverted));
				}
			} catch (ArrayIndexOutOfBoundsException | ConcurrentModificationException ignored) {}
		}
		// Markers are drawn after all shots so they stay above the lines; indices of cords and the
		// points list must match.
		for (int i = 0; i < cords.length; i++) {
			double[] cord = cords[i];
			MeasurePoint m = pl.get(i);
			if (m != null) drawPoint(mPaint, c, (float) cord[3], (float) -cord[2], m, m.isShotTo());
		}
	}

	@Override
	protected void setDrawType(){
		drawType =PRZEKROJ_ROZ;
	}

	@Override
	protected void addPathToDrawing(Path path) {
		Matrix matrix = new Matrix();
		// Subtracts the pan offset, then divides by the zoom, taking the path from screen space
		// into drawing space before it is stored.
		matrix.postTranslate(-moveX,-getMoveY());
		matrix.postScale((float)(1/scale),(float)(1/scale));
		newDraw(path, matrix, 361);

	}
}
