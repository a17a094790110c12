/*
 * Draws a side view of the shot tree. An explicit stack walks down from mp, drawing each shot from
 * its parent's end point to its own row in cords, then pushes its children to start from that end.
 * Alpha and dimming come from the shot's azimuth relative to drawAngle, and station markers are
 * drawn afterwards so they sit on top.
 */
package com.lanroto.qave.cave;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.lanroto.qave.data.MeasurePoint;
import com.lanroto.qave.data.PointDraw;
import com.lanroto.qave.data.PointsList;

import java.util.ConcurrentModificationException;
import java.util.Stack;

/**
 * Side view seen at drawAngle. Shots end at column 0 and negated column 2 of cords.
 */
public class GraphicSide extends Graphic {

	@Override
	protected void drawSurface(Paint mPaint, Canvas c, MeasurePoint mp, float parentH, float parentV) {
		Stack<PointDraw> pdl=new Stack<>();
		pdl.push(new PointDraw(mp, parentH, parentV));
		PointsList pl=mListener.getPointsList();
		while (!pdl.isEmpty()){
			PointDraw pd=pdl.pop();
			MeasurePoint childPoint=pd.mPoint;
			// If the point is not in the list, indexOf gives -1, and the catch below skips this
			// point and its subtree.
			int selectedIndex=pl.indexOf(childPoint);
			float x,y;
			x= (float) pd.horizontal;
			y= (float) pd.vertical *-1;
			// Example: azimuth 30, drawAngle 0 gives (30+0+270)%360 = 300, which is not dimmed.
			double angle = (childPoint.getCalculatedAzimuth()+drawAngle+270)%360;

			int mAlpha;
			double invert;
			invert=getAlphaMode(angle);
			// Survey shots keep at least half alpha; splays get at most half.
			if(childPoint.isShotTo()) invert=invert/2+0.5; else invert=invert/2;
			mAlpha=(int)(255*invert);
			boolean dimmed = angle < 180;
			boolean selected = mListener.getSelectedPointUid() == childPoint.getUid();
			try {
				float px = (float) cords[selectedIndex][0];
				float py = (float) -cords[selectedIndex][2];
				boolean shotTo = childPoint.isShotTo();
				boolean averaged = childPoint.wasUsedToAverage();
				drawShot(mPaint, c, x, y, px, py, mAlpha, dimmed, shotTo, averaged, selected);
				for (MeasurePoint aCp : childPoint.getChildren()) {
					// Children get the unnegated column 2, because y is negated again when they
					// are popped.
					pdl.push(new PointDraw(aCp, (float) cords[selectedIndex][0], (float) cords[selectedIndex][2]));
				}
			} catch (ArrayIndexOutOfBoundsException | ConcurrentModificationException ignored){}
		}
		// Row i of cords must match point i of the list; null entries get no marker.
		for (int i=0;i<cords.length;i++) {
			double[] cord=cords[i];
			MeasurePoint m=pl.get(i);
			if(m!=null) drawPoint(mPaint,c,(float)cord[0],(float)-cord[2],m,m.isShotTo());
		}
	}

	@Override
	protected void setDrawType(){
		drawType =PRZEKROJ;
	}

}
