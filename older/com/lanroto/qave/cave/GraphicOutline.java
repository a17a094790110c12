/*
 * Draws the survey in plan view from columns 0 and 1 of cords. drawSurface walks the point tree
 * depth-first with a stack, drawing each shot from its parent's position with transparency taken
 * from the shot's inclination, then draws all markers. In cross-section mode drawXSectionDrawing
 * draws only stations that have a cross-section, plus the splays hanging off such stations, laid
 * out around the station. Switching mode updates layerAngle and reloads the stored drawings.
 */
package com.lanroto.qave.cave;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.lanroto.qave.data.MeasurePoint;
import com.lanroto.qave.data.PointCalculateElement;
import com.lanroto.qave.data.PointDraw;
import com.lanroto.qave.data.PointsList;

import java.util.ConcurrentModificationException;
import java.util.Stack;

public class GraphicOutline extends SimplePaint {

	protected int drawType = PLAN;

	@Override
	protected void setLayerAngle(){
		layerAngle = xSection ? 500 : -1;
	}

	@Override
	protected void drawSurface(Paint mPaint, Canvas c, MeasurePoint mp, float parentH, float parentV) {
		Stack<PointDraw> pdl = new Stack<>();
		pdl.push(new PointDraw(mp, parentH, parentV));
		PointsList pl = mListener.getPointsList();
		while (!pdl.isEmpty()) {
			PointDraw pd = pdl.pop();
			MeasurePoint childPoint = pd.mPoint;
			int selectedIndex = pl.indexOf(childPoint);
			float x, y;
			x = (float) pd.horizontal;
			y = (float) pd.vertical * -1;
			// Steeper shots fade more. A shot at 45° gives invert 0.25 and alpha 255-63 = 192. A
			// splay at 45° gives 0.75 and alpha 64. Shots stay in 128..255 and splays in 0..127.
			double invert = Math.abs(childPoint.getInclination()) / 90;
			if (childPoint.isShotTo()) {
				invert /= 2;
			} else {
				invert = invert / 2 + 0.5;
			}
			int alpha = 255 - (int) (invert * 255);
			boolean selected = mListener.getSelectedPointUid() == childPoint.getUid();

			try {
				float px = (float) cords[selectedIndex][0];
				float py = (float) -cords[selectedIndex][1];
				boolean shotTo = childPoint.isShotTo();
				// Whether the shot points up or down is passed in the slot drawShot uses for
				// dimming.
				boolean dir = childPoint.getInclination() > 0;
				boolean averaged = childPoint.wasUsedToAverage();
				drawShot(mPaint, c, x, y, px, py, alpha, dir, shotTo, averaged, selected);
				for (MeasurePoint aCp : childPoint.getChildren()) {
					// Children start from this point's plan coordinates.
					pdl.push(new PointDraw(aCp, (float) cords[selectedIndex][0], (float)cords[selectedIndex][1]));
				}
			} catch (ArrayIndexOutOfBoundsException | ConcurrentModificationException ignored) {}
		}

		for (int i = 0; i < cords.length; i++) {
			double[] cord = cords[i];
			MeasurePoint m = pl.get(i);
			if (m != null) drawPoint(mPaint,c,(float)cord[0], (float)-cord[1],m,m.isShotTo());
		}
	}

	@Override
	protected void addPathToDrawing(Path path) {
		Matrix matrix = new Matrix();
		matrix.postTranslate(-moveX,-moveY);
		matrix.postScale((float)(1/scale),(float)(1/scale));
		// Unlike the elevation, plan drawings are also rotated back by the current view angle
		// before storage.
		matrix.postRotate(-angle);
		newDraw(path,matrix,layerAngle);

	}

	@Override
	protected void setCrosSectionView(boolean xSection) {
		super.setCrosSectionView(xSection);
		layerAngle = xSection ? 500 : -1;
		// Changing view mode changes which layer is shown, so the drawings are reloaded for the
		// new layerAngle.
		getDraws();
	}

	@Override
	protected void drawXSectionDrawing(Paint mPaint, Canvas c, double size) {
		PointsList pl = mListener.getPointsList();
		for (int i = 0; i < cords.length; i++) {
			double[] cord = cords[i];
			MeasurePoint m = pl.get(i);
			if(m!=null)
			if(m.isShotTo()&&m.hasXSection()) drawPoint(mPaint,c,(float)cord[0], (float)-cord[1],m,m.isShotTo());
			else if (m!=null&&!m.isShotTo()&&m.getPrev().hasXSection()){
				int index=pl.indexOf(m.getPrev());
				double[] parentCord=cords[index];
				PointCalculateElement pce=new PointCalculateElement(0,0,0,0,m,false);
				// Splay positions are computed relative to the station's azimuth, so the
				// cross-section is laid out facing the shot. A previous azimuth of 90 gives 270.
				int azimuth = 360-(int)m.getPrev().getCalculatedAzimuth();
				double[] coord = pce.getCalculatedCords(size, azimuth, 0);
				// Splay bearing in the section's frame. Splay azimuth 90 with azimuth 270 gives
				// (90+270+270)%360 = 270, so dir is false.
				double bts = (m.getCalculatedAzimuth()+azimuth+270) % 360;
				int alpha = (int) ((getAlphaMode(bts)*255)/2);
				boolean dir = bts<180;
				float ptX=(float)parentCord[0];
				float ptY=(float)-parentCord[1];
				float cdX=ptX+(float)coord[0];
				// The vertical offset from coord[2] is added before negating, matching the
				// screen-y flip used for stations.
				float cdY = (float) (-(parentCord[1]+coord[2]));
				drawShot(mPaint,c,ptX,ptY,cdX,cdY,alpha,dir,false,m.wasUsedToAverage(),false);
				drawPoint(mPaint,c,cdX,cdY,m,m.isShotTo());
			}
		}
	}
}
