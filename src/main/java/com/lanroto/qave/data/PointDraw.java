/*
 * Holds a measure point with its local horizontal and vertical drawing position and whether it is
 * drawn inverted; the three-argument constructor sets inverted to false.
 */
package com.lanroto.qave.data;

public class PointDraw {
	public MeasurePoint mPoint;
	public double horizontal, vertical; // local coordinants
	public boolean inverted;

	public PointDraw(MeasurePoint point, double x, double y){
		set(point, x, y, false);
	}
	
	public PointDraw(MeasurePoint point, double x, double y, boolean inverted) {
		set(point, x, y, inverted);
	}
	
	private void set(MeasurePoint mPoint, double horizontal, double vertical,
			boolean inverted){
		this.mPoint = mPoint;
		this.horizontal = horizontal;
		this.vertical = vertical;
		this.inverted = inverted;		
	}

}
