/*
 * Computes one point's coordinates from its parent's position. The slope distance, scaled by mk,
 * is split by inclination into a horizontal length L and a height change, and L is split along the
 * corrected azimuth into X and Y offsets.
 */
package com.lanroto.qave.data;

import com.lanroto.qave.common.Units;

public class PointCalculateElement {
	MeasurePoint mPoint;
	// initialization value
	private double startX, startY, startH, startR;
	boolean inverse;

	public PointCalculateElement(double startX, double startY, double startH,
			double startR, MeasurePoint mPoint, boolean inverse) {
		this.startX = startX;
		this.startY = startY;
		this.startH = startH;
		this.startR = startR;
		this.mPoint = mPoint;
		this.inverse = inverse;
	}
	private double get_L(MeasureData data, double mk) {
		return data.getDistance() * mk
				* Math.cos(Units.toRadians(data.getInclination()));
	}

	private double get_deltaX(double L, double A) {
		return L * Math.cos(Units.toRadians(A));
	}

	private double get_deltaY(double L, double A) {
		return L * Math.sin(Units.toRadians(A));
	}

	private double get_deltaH(MeasureData data, double mk) {
		return data.getDistance() * mk
				* Math.sin(Units.toRadians(data.getInclination()));
	}

	public double[] getCalculatedCords(double mk, int ek, double step_angle) {

		double[] out = new double[4]; // output format Y, X, H, R

		MeasureData data = mPoint.getMeasureData();

		// convert A to [0, 360]
		double A = (data.getAzimuth() + ek + step_angle) % 360;

		// L cold corrected
		double L = get_L(data, mk);
		// Example: distance 10, mk 1, inclination 30 and azimuth 90 give L ≈ 8.66, delta_Y ≈ 8.66,
		// delta_X ≈ 0 and delta_H = 5; an azimuth of 0 points along +X.
		double delta_Y = get_deltaY(L, A);
		double delta_X = get_deltaX(L, A);
		double delta_H = get_deltaH(data, mk);

		double cord_y = startY + delta_Y; // y
		double cord_x = startX + delta_X; // x < y with tock as oiy
		double cord_h = startH + delta_H;

		out[0] = cord_y;
		out[1] = cord_x;
		out[2] = cord_h;
		// For a point that is not shot-to, R grows only by L's projection onto the previous
		// point's calculated azimuth. This projection uses the point's raw azimuth, without ek or
		// step_angle.
		if (!mPoint.isShotTo()){
			L *= Math.cos(Units.toRadians((data.getAzimuth()+360
					-mPoint.getPrev().getCalculatedAzimuth())%360));
		}
		out[3] = inverse ? startR - L : startR + L; // r

		return out;
	}

}
