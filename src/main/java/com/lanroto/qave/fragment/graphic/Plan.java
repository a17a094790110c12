/*
 * Draws the tree of measure points as a top view. drawSurface walks it depth-first from the first
 * list entry and draws each shot from its parent's end to its own coordinates in columns 0 and 1,
 * shaded by inclination. All markers are then drawn on top. In cross-section mode layerAngle is
 * 500, getDrawAngle returns 0 instead of the inherited angle, and drawXSectionSketch draws the
 * flagged points plus the shots leaving them.
 */
package com.lanroto.qave.fragment.graphic;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.lanroto.qave.common.Codes;
import com.lanroto.qave.data.MeasurePoint;
import com.lanroto.qave.data.PointCalculateElement;
import com.lanroto.qave.data.PointDraw;
import com.lanroto.qave.data.PointsList;

import java.util.ConcurrentModificationException;
import java.util.Stack;

public class Plan extends SimplePaint {

    @Override
    protected void setDrawType() {
        drawType = Codes.GRAPHIC_PLAN;
    }

    @Override
    protected void setLayerAngle() {
        layerAngle = drawPanel.isXSection() ? 500 : -1;
    }

    /**
     * drawing plan
     */
    @Override
    public void drawSurface(Paint paint, Canvas canvas, int rotate, double zeroX, double zeroY) {
        PointsList pointsList = mListener.getPointsList();
        Stack<PointDraw> stack = new Stack<>();
        stack.push(new PointDraw(pointsList.firstElement(), zeroX, zeroY));
        while (!stack.isEmpty()) {
            PointDraw temp = stack.pop();
            MeasurePoint p = temp.mPoint;
            int indexOfDraw = pointsList.indexOf(p);
            double alpha = Math.abs(p.getInclination()) / 90;

            // Steeper shots are fainter. A shot to a point gives 255 at inclination 0 and 255-127
            // = 128 at 90. Other shots give 128 at 0 and 0 at 90.
            alpha = p.isShotTo() ? alpha / 2 : (alpha / 2 + 0.5);

            alpha *= 255;
            alpha = 255 - (int) alpha;
            boolean selected = mListener.getSelectedPointUid() == p.getUid();

            try {
                float startX = (float) temp.horizontal;
                float startY = (float) (-temp.vertical);
                float endX = (float) drawPanel.getCordinate(indexOfDraw, 0);
                float endY = (float) (-drawPanel.getCordinate(indexOfDraw, 1));
                boolean goUp = p.getInclination() > 0;
                drawShot(paint, canvas, startX, startY, endX, endY, (int) alpha, goUp, p.isShotTo(), p.wasUsedToAverage(), selected, p.getPrev());

                for (MeasurePoint c : p.getChildren()) {
                    // Child shots begin at this point's end. y is stored unnegated and negated
                    // when popped.
                    PointDraw cPoint = new PointDraw(c, drawPanel.getCordinate(indexOfDraw, 0), drawPanel.getCordinate(indexOfDraw, 1));
                    stack.push(cPoint);
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                continue;
            } catch (ConcurrentModificationException e) {
                continue;
            }
        }
        for (int s = 0; s < drawPanel.getCordsSize(); s++) {
            MeasurePoint p = pointsList.get(s);
            if (p != null) {
                drawPoint(paint, canvas, (float) drawPanel.getCordinate(s, 0), (float) (-drawPanel.getCordinate(s, 1)), p, p.isShotTo());
            }
        }
    }

    @Override
    public void setXSection(boolean XSection) {
        // layerAngle is set before getDraws and the superclass handler run.
        layerAngle = XSection ? 500 : -1;
        getDraws();
        super.setXSection(XSection);
    }


    @Override
    public void drawXSectionSketch(Paint paint, Canvas canvas, double zoom) {
        PointsList pointsList = mListener.getPointsList();
        for (int s = 0; s < drawPanel.getCordsSize(); s++) {
            MeasurePoint p = pointsList.get(s);
            if (p != null && p.isShotTo() && p.hasXSection()) {
                drawPoint(paint, canvas, (float) drawPanel.getCordinate(s, 0), (float) (-drawPanel.getCordinate(s, 1)), p, p.isShotTo());
            } else if (p != null && !p.isShotTo() && p.getPrev().hasXSection()) {
                /*we draw the distance between selected point and centreline*/
                int indexOfSelectedPoint = pointsList.indexOf(p.getPrev());
                PointCalculateElement elementToCalculate = new PointCalculateElement(0, 0, 0, 0, p, false);
                // The parent's azimuth is truncated to whole degrees here. With a parent at 90,
                // rotation is 270, and a shot at azimuth 180 gets relativeAzimuth
                // (180+270+270)%360 = 0, so goUp is true.
                int rotation = 360 - (int) p.getPrev().getCalculatedAzimuth();
                double[] calcDistance = elementToCalculate.getCalculatedCords(zoom, rotation, 0);
                double relativeAzimuth = (p.getCalculatedAzimuth() + rotation + 270) % 360;

                double alpha = getAlphaMode(relativeAzimuth);
                alpha *= 255;
                alpha /= 2;
                boolean goUp = relativeAzimuth < 180;
                float startX = (float) drawPanel.getCordinate(indexOfSelectedPoint, 0);
                float startY = (float) (-drawPanel.getCordinate(indexOfSelectedPoint, 1));
                // The end is offset by entries 0 and 2 of the computed coordinates, with screen y
                // negated.
                float endX = startX + (float) calcDistance[0];
                float endY = (float) (-(drawPanel.getCordinate(indexOfSelectedPoint, 1) + calcDistance[2]));
                drawShot(paint, canvas, startX, startY, endX, endY, (int) alpha, goUp, false, p.wasUsedToAverage(), false, p.getPrev());
                drawPoint(paint, canvas, endX, endY, p, p.isShotTo());
            }
        }
    }

    @Override
    public int getDrawAngle() {
        // 500 marks cross-section mode, in which the view is drawn unrotated.
        if (layerAngle == 500) {
            return 0;
        } else {
            return angle;
        }
    }
}
