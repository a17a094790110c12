/*
 * Plots survey points on a canvas, using column 3 of each cords row as x and the negated column 2
 * as y. drawSurface walks the point tree from the first point, drawing each shot from its parent's
 * position to its own, then draws every point marker. Freehand paths are mapped out of screen pan
 * and zoom and saved under 361, the same value setLayerAngle assigns.
 */
package com.lanroto.qave.cave;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.lanroto.qave.data.Draw;
import com.lanroto.qave.data.MeasureData;
import com.lanroto.qave.data.MeasurePoint;
import com.lanroto.qave.data.PointDraw;
import com.lanroto.qave.data.PointsList;

import java.util.ConcurrentModificationException;
import java.util.Stack;

public class GraphicLongitudinal extends SimplePaint {
	
	@Override
	protected void setLayerAngle() {
		layerAngle = 361;
	}
	
	@Override
	protected void drawSurface(Paint paint, Canvas canvas, MeasurePoint firstPoint, float horizontal, float vertical) {
		// Depth-first walk with an explicit stack; each PointDraw carries the parent's screen
		// position and the inherited inversion flag.
		Stack<PointDraw> stack = new Stack<PointDraw>();
		stack.push(new PointDraw(firstPoint, horizontal, vertical, firstPoint.isDrawInvert()));
		PointsList pList = ((MainSurvey)getActivity()).points;
		
		while (!stack.isEmpty()) {
			PointDraw pd = stack.pop();
			MeasurePoint mData = pd.mPoint;
			int position = pList.indexOf(mData);
			MeasureData md = mData.getMeasureData();
			
			// The toggle passes to children through pd.inverted, so two inverted points on one
			// branch cancel out.
			if (mData.isDrawInvert()) pd.inverted = !pd.inverted;
			
            boolean front = false;
            double alphaMod = 1.0;
            
            float x1 = pd.horizontal;
            float y1 = -pd.vertical;
            
            if(!mData.isShotTo()) {
                // Adding 360 keeps the result non-negative: azimuth 10 after 350 gives
                // (360+10-350)%360 = 20, which counts as front when not inverted.
                double newAzimuth = (360+md.getAzimuth() - mData.getPrev().getCalculatedAzimuth()) % 360;
                alphaMod = this.getAlphaMode(newAzimuth)/2;
                
                if (pd.inverted) {
	                if(newAzimuth > 180) {
	                	front = true;
	                } else {
	                	front = false;
	                }
                } else {
                	if(newAzimuth < 180) {
	                	front = true;
	                } else {
	                	front = false;
	                }
                }
            }
            
            int alpha = (int) (255*alphaMod);
            
            long selectedPoint = MainSurvey.selectedPoint;
            long uid = mData.getUid();
            
            try {
            	boolean isSelected;
            	
            	if (selectedPoint == uid) {
            		isSelected = true;
            	} else {
            		isSelected = false;
            	}
            	
        		// If mData is not in pList, indexOf gives -1 and the index exception skips this
        		// point and its whole subtree.
        		float x2 = (float)cords[position][3],
                	  y2 = (float)-cords[position][2];
                
                drawShot(paint, canvas, x1, y1, x2, y2, alpha, front, mData.isShotTo(), mData.wasUsedToAverage(), isSelected);
                
                for (MeasurePoint mp: mData.getChildren()){
        			// Children get the un-negated vertical because y1 negates it again.
        			stack.push(new PointDraw(mp, x2, (float)cords[position][2], pd.inverted));
        		}
            }catch(ArrayIndexOutOfBoundsException e) {
            } catch (ConcurrentModificationException cme) {
            }
		}

		// Markers are drawn after all shots so they sit on top; this relies on pList and cords
		// sharing one order.
		for (int i=0; i<cords.length; i++) {
			double[] point = cords[i];
			MeasurePoint mData = pList.get(i);
			drawPoint(paint, canvas, (float)point[3], (float)-point[2], mData, mData.isShotTo());
        }
	}
	
	@Override
	protected void setDrawType() {
		drawType = PRZEKROJ;
	}
	
	@Override
	protected void addPathToDrawing(Path p) {
		// Maps screen points to drawing coordinates as (p - move) / scale: with moveX 10 and scale
		// 2, x 30 becomes 10.
		Matrix matrix = new Matrix();
		matrix.postTranslate(-moveX, -getMoveY());
		matrix.postScale((float)(1/scale), (float)(1/scale));
		Path newPath = new Path();
		newPath.addPath(p, matrix);
		
		Draw newDraw = new Draw(newPath, 0L, drawTool, drawColor);
		newDraw.setUid(saveDraw(newDraw.getArrayPath(), 361));
		draws.add(newDraw);
	}
	
	@Override
	protected void drawDrawing(Canvas canvas, double scale, float angle) {
		if (draws != null) {
			super.drawDrawing(canvas, scale, angle);
		}
	}
}
