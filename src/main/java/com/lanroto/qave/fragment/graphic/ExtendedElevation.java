/*
 * Draws the tree of measure points as a side view. drawSurface walks it depth-first from the first
 * list entry, using a stack. Each shot runs from its parent's end to its own coordinates in
 * columns 3 and 2. All point markers are then drawn on top. A draw-invert flag carried down the
 * stack flips which side counts as up for the subtree below a point, and getDrawAngle keeps the
 * view unrotated.
 */
package com.lanroto.qave.fragment.graphic;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.lanroto.qave.common.Codes;
import com.lanroto.qave.data.MeasureData;
import com.lanroto.qave.data.MeasurePoint;
import com.lanroto.qave.data.PointDraw;
import com.lanroto.qave.data.PointsList;

import java.util.ConcurrentModificationException;
import java.util.Stack;

public class ExtendedElevation extends SimplePaint {

    @Override
    protected void setDrawType() {
        drawType = Codes.GRAPHIC_EXTENDED_ELEVATION;
    }

    @Override
    protected void setLayerAngle() {
        layerAngle = 361;
    }

    @Override
    public void drawSurface(Paint paint, Canvas canvas, int rotate, double zeroX, double zeroY) {
        PointsList pointsList = mListener.getPointsList();
        Stack<PointDraw> stack = new Stack<>();

        stack.push(new PointDraw(pointsList.firstElement(), zeroX, zeroY, false));

        while (!stack.isEmpty()) {
            PointDraw temp = stack.pop();
            MeasurePoint p = temp.mPoint;
            int indexOfDraw = pointsList.indexOf(p);
            MeasureData m = p.getMeasureData();
            if (p.isDrawInvert()) {
                // The flip is copied into each child's PointDraw, so it holds for the whole
                // subtree until another flagged point flips it back.
                temp.inverted = !temp.inverted;
            }
            float startX = (float) temp.horizontal;
            float startY = (float) (-temp.vertical);
            double angle = 0;
            double alpha = 1;
            boolean goUp = false;
            if (!p.isShotTo()) {
                // This is the azimuth relative to the parent's, kept in 0..359 by adding 360
                // first. For example, 30 after a parent at 350 gives (30+360-350)%360 = 40, so
                // goUp is true unless inverted.
                angle = (m.getAzimuth() + 360 - p.getPrev().getCalculatedAzimuth()) % 360;
                alpha = getAlphaMode(angle) / 2;

                if (temp.inverted) {
                    goUp = angle > 180;
                } else {
                    goUp = angle < 180;
                }
            } else {
                alpha = 1;
            }
            alpha *= 255;
            boolean selected = mListener.getSelectedPointUid() == p.getUid();
            try {
                float endX = (float) drawPanel.getCordinate(indexOfDraw, 3);
                float endY = (float) (-drawPanel.getCordinate(indexOfDraw, 2));
                drawShot(paint, canvas, startX, startY, endX, endY, (int) alpha, goUp, p.isShotTo(), p.wasUsedToAverage(), selected, p.getPrev());
                for (MeasurePoint c : p.getChildren()) {
                    // Children start where this shot ends. The vertical is stored unnegated
                    // because it is negated when popped.
                    PointDraw cPoint = new PointDraw(c, endX, drawPanel.getCordinate(indexOfDraw, 2), temp.inverted);
                    stack.push(cPoint);
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                continue;
            } catch (ConcurrentModificationException e) {
                continue;
            }

        }

        // This second pass puts markers above all shots and skips null list entries.
        for (int s = 0; s < drawPanel.getCordsSize(); s++) {
            MeasurePoint p = pointsList.get(s);
            if (p != null) {
                drawPoint(paint, canvas, (float) drawPanel.getCordinate(s, 3), (float) (-drawPanel.getCordinate(s, 2)), p, p.isShotTo());
            }
        }
    }

    @Override
    public int getDrawAngle() {
        return 0;
    }

}
