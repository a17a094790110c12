package com.lanroto.qave.data;

/**
 * Left, right, up and down distances measured at a station. NaN marks a side that was not
 * measured.
 */
public class MeasurePointLRUD {
	private double l = Double.NaN;
	private double r = Double.NaN;
	private double u = Double.NaN;
	private double d = Double.NaN;

	public double getL() {
		return l;
	}

	public void setL(double l) {
		this.l = l;
	}

	public double getR() {
		return r;
	}

	public void setR(double r) {
		this.r = r;
	}

	public double getU() {
		return u;
	}

	public void setU(double u) {
		this.u = u;
	}

	public double getD() {
		return d;
	}

	public void setD(double d) {
		this.d = d;
	}
}
