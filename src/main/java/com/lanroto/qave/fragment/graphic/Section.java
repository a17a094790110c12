/*
 * Draws the tree of measure points as a side view. drawSurface walks it depth-first from the first
 * list entry and draws each shot from its parent's end to its own coordinates in columns 0 and 2,
 * then all markers on top. Shots are shaded, and given an up side, by their azimuth turned by the
 * rotate argument. In cross-section mode layerAngle is 501 and the view is unrotated; otherwise
 * layerAngle follows getAngle. A rotation clears the sketch first, then recomputes layerAngle and
 * reruns getDraws.
 */
package com.lanroto.qave.fragment.graphic;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.lanroto.qave.common.Codes;
import com.lanroto.qave.data.MeasurePoint;
import com.lanroto.qave.data.PointDraw;
import com.lanroto.qave.data.PointsList;

import java.util.ConcurrentModificationException;
import java.util.Stack;

public class Section extends SimplePaint {

    @Override
    protected void setDrawType() {
        drawType = Codes.GRAPHIC_SECTION;
    }

    @Override
    protected void setLayerAngle() {
        layerAngle = drawPanel.isXSection() ? 501 : getAngle();
    }

    @Override
    public void drawSurface(Paint paint, Canvas canvas, int rotate, double zeroX, double zeroY) {
        PointsList pointsList = mListener.getPointsList();
        Stack<PointDraw> stack = new Stack<>();
        stack.push(new PointDraw(pointsList.firstElement(), zeroX, zeroY));
        while (!stack.isEmpty()) {
            PointDraw temp = stack.pop();
            MeasurePoint p = temp.mPoint;
            int indexOfDraw = pointsList.indexOf(p);
            // For example, azimuth 0 with rotate 90 gives (0+90+270)%360 = 0, so goUp is true.
            double angle = (p.getCalculatedAzimuth() + rotate + 270) % 360;
            double alpha = getAlphaMode(angle);
            alpha *= 255;
            // Shots to points get 127.5 added to half the scaled mode value. Other shots get only
            // the half.
            alpha = p.isShotTo() ? alpha / 2 + 0.5 * 255 : alpha / 2;
            boolean goUp = angle < 180;
            boolean selected = mListener.getSelectedPointUid() == p.getUid();
            try {
                float startX = (float) temp.horizontal;
                float startY = (float) (-temp.vertical);
                float endX = (float) drawPanel.getCordinate(indexOfDraw, 0);
                float endY = (float) (-drawPanel.getCordinate(indexOfDraw, 2));

                drawShot(paint, canvas, startX, startY, endX, endY, (int) alpha, goUp, p.isShotTo(), p.wasUsedToAverage(), selected, p.getPrev());

                for (MeasurePoint c : p.getChildren()) {
                    // Child shots begin at this point's end, with the vertical negated only when
                    // popped.
                    PointDraw cPoint = new PointDraw(c, drawPanel.getCordinate(indexOfDraw, 0), drawPanel.getCordinate(indexOfDraw, 2));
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
                drawPoint(paint, canvas, (float) drawPanel.getCordinate(s, 0), (float) (-drawPanel.getCordinate(s, 2)), p, p.isShotTo());
            }
        }
    }

    @Override
    public void setXSection(boolean XSection) {
        // layerAngle is set before getDraws and the superclass handler run.
        layerAngle = XSection ? 501 : getAngle();
        getDraws();
        super.setXSection(XSection);
    }


    @Override
    public void drawXSectionSketch(Paint paint, Canvas canvas, double zoom) {
        PointsList pointsList = mListener.getPointsList();
        for (int s = 0; s < drawPanel.getCordsSize(); s++) {
            MeasurePoint p = pointsList.get(s);
            if (p != null && p.isShotTo() && p.hasYSection()) {
                drawPoint(paint, canvas, (float) drawPanel.getCordinate(s, 0), (float) (-drawPanel.getCordinate(s, 2)), p, p.isShotTo());
            } else if (p != null && !p.isShotTo() && p.getPrev().hasYSection()) {
                /*we draw the distance between selected point and centreline*/
                int indexOfSelectedPoint = pointsList.indexOf(p.getPrev());
                double alpha = Math.abs(p.getInclination()) / 90;
                alpha /= 2;
                alpha = (alpha + 0.5) * 255;
                // Inclination 0 gives 255-127 = 128 and 90 gives 0, so steep shots fade out.
                alpha = 255 - (int) alpha;
                boolean goUp = p.getInclination() > 0;

                // This is the gap between the parent's section height and its plan y. For example,
                // columns 1 and 2 of 10 and 4 give -6, so startY is -4. A shot ending at plan y 13
                // then ends at -7, three units away as in plan.
                double distance = drawPanel.getCordinate(indexOfSelectedPoint, 2) - drawPanel.getCordinate(indexOfSelectedPoint, 1);

                float startX = (float) drawPanel.getCordinate(indexOfSelectedPoint, 0);
                float startY = (float) (-(drawPanel.getCordinate(indexOfSelectedPoint, 1) + distance));
                float endX = (float) drawPanel.getCordinate(s, 0);
                float endY = (float) (-(drawPanel.getCordinate(s, 1) + distance));
                drawShot(paint, canvas, startX, startY, endX, endY, (int) alpha, goUp, false, p.wasUsedToAverage(), false, p.getPrev());
                drawPoint(paint, canvas, endX, endY, p, p.isShotTo());
            }
        }
    }

    @Override
    public int getDrawAngle() {
        // 501 marks cross-section mode, in which the view is drawn unrotated.
        if (layerAngle == 501) {
            return 0;
        } else {
            return angle;
        }
    }

    @Override
    public void beforeRotate() {
        clearSketch();
    }

    /**
     * save angle, re set up painted points
     */
    @Override
    public void afterRotate() {
        // layerAngle is recomputed before getDraws runs.
        setLayerAngle();
        getDraws();
    }

    @Override
    public void onTabSelected() {
        super.onTabSelected();
        // Selecting the tab reruns the after-rotate step after the superclass handling, so
        // layerAngle matches the current mode and angle.
        afterRotate();
    }

}
