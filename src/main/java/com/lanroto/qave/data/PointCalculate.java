/*
 * Turns the tree of measured points into absolute coordinates by an iterative depth-first walk
 * from the list's first point. Each visited point is seeded with its parent's computed row and
 * yields a Y, X, H, R row, which is stored at the point's list index while the min/max extents
 * grow. The uid overload then shifts Y, X and H so that a chosen point sits at the origin. The
 * getters report the extents of the last recalculation, so they only mean something after a
 * recalculateCords call.
 */
package com.lanroto.qave.data;

import java.util.Stack;
import java.util.Vector;

public class PointCalculate {
	private PointsList pointsList;
	private double[][] calculateList;
	private double minX, minY, minH, minE;
	private double maxX, maxY, maxH, maxE;
	private boolean countSplays = true;

	public PointCalculate(Vector<MeasurePoint> list){
		pointsList = new PointsList(list);
	}


	private void calculateCords(double startX, double startY, double startH,
								double startR,MeasurePoint point,
								double k_l, int k_el, double step_angle,
								boolean inv) {

		PointCalculateElement root = new PointCalculateElement(startX, startY,
				startH, startR, point, inv);

		// new stack
		Stack<PointCalculateElement> stack = new Stack<>();
		stack.push(root);

		while (!stack.isEmpty()) {
			PointCalculateElement current = stack.pop();

			// where we gonna write result
			int i = pointsList.indexOf(current.mPoint);
			// An index outside the table stops the whole walk, not only this branch, because break
			// leaves the while loop.
			if (i >= calculateList.length) break;
			if (i < 0) break;

			// The flipped value is stored on the element and copied into every child pushed below,
			// so descendants inherit it.
			if (current.mPoint.isDrawInvert())
				current.inverse = !current.inverse;

			double[] out = current.getCalculatedCords(k_l, k_el, step_angle);
			calculateList[i] = out;
			
			if (countSplays || current.mPoint.isShotTo()){
				// max min
				maxY = Math.max(maxY, out[0]);
				maxX = Math.max(maxX, out[1]);
				maxH = Math.max(maxH, out[2]);
				maxE = Math.max(maxE, out[3]);
	
				minY = Math.min(minY, out[0]);
				minX = Math.min(minX, out[1]);
				minH = Math.min(minH, out[2]);
				minE = Math.min(minE, out[3]);
			}

			if (current.mPoint.hasChildren()){
				for (MeasurePoint child : current.mPoint.getChildren()) {
					// The row is in Y, X order, so out[1] becomes the child's startX and out[0]
					// becomes its startY.
					PointCalculateElement obj = new PointCalculateElement(
							out[1],
							out[0],
							out[2],
							out[3],
							child,
							current.inverse);
					stack.push(obj);
				}
			}
		}
	}

	public double[][] recalculateCords(double k_l, int k_el, double step_angle) {
		// create new list
		calculateList = new double[pointsList.size()][4];

		// The extents start at zero rather than at infinities, so the origin is always inside the
		// reported range.
		maxX = 0;
		maxY = 0;
		maxH = 0;
		maxE = 0;

		minX = 0;
		minY = 0;
		minH = 0;
		minE = 0;

		if (pointsList.hasPoints())
			calculateCords(0, 0, 0, 0, pointsList.firstElement(), k_l, k_el,
					step_angle, false);
		return calculateList;
	}
	
	public void setCountSplays(boolean countSplays){
		this.countSplays = countSplays;
	}
	
	public double[][] recalculateCords(double k_l, int k_el, double step_angle, long uid){
		calculateList = recalculateCords(k_l, k_el, step_angle);
		
		// The uid must be in the list; otherwise indexOf returns -1 and this lookup throws
		// ArrayIndexOutOfBoundsException. The clone is needed because the loop below overwrites
		// this row in place, so later rows would otherwise subtract zeros.
		double[] zeroPoint = calculateList[pointsList.indexOf(uid)].clone();
		
		// Only Y, X and H are shifted; column 3 (R) and the E extents keep their unshifted values.
		for (int i = 0; i<calculateList.length; i++){
			calculateList[i][0] = calculateList[i][0] - zeroPoint[0]; // with account of pointy normal cordinats becomes y
			calculateList[i][1] = calculateList[i][1] - zeroPoint[1];
			calculateList[i][2] = calculateList[i][2] - zeroPoint[2];				
		}
		
		minY = minY - zeroPoint[0];
		maxY = maxY - zeroPoint[0];
		
		minX = minX - zeroPoint[1];
		maxX = maxX - zeroPoint[1];
		
		minH = minH - zeroPoint[2];
		maxH = maxH - zeroPoint[2];
		
		return calculateList;
	}

	public double getMaxY() {
		return maxY;
	}

	public double getMaxX() {
		return maxX;
	}

	public double getMaxH() {
		return maxH;
	}

	public double getMaxE() {
		return maxE;
	}

	public double getMinY() {
		return minY;
	}

	public double getMinX() {
		return minX;
	}

	public double getMinH() {
		return minH;
	}

	public double getMinE() {
		return minE;
	}
	
	public double getVerticalDiff(){
		return maxH-minH;
	}

}
