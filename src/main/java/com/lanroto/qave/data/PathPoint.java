/*
 * A mutable 2D point with an optional pos, a distance along a path that is NaN when unset. scale,
 * translate, rotate, matrix and normalize change this object. plus, minus, multiply and divide
 * return new points without pos.
 */
package com.lanroto.qave.data;

import com.lanroto.qave.common.Units;

import java.io.Serializable;

public class PathPoint implements Serializable{
		public float x, y;
		private float pos;
	private static final long serialVersionUID = 1L;

		
		public PathPoint(float x, float y) {
			this.x = x;
			this.y = y;
			pos = Float.NaN;
		}
		
		public PathPoint(float x, float y, float pos) {
			this.x = x;
			this.y = y;
			this.pos = pos;
		}
		
		public void scale(double scale) {
			x *= scale;
			y *= scale;
		}
		
		public void translate(float x, float y) {
			this.x += x;
			this.y += y;
		}
		
		/**
		 * Standard rotation about the origin, after Units converts the angle.
		 */
		public void rotate(double angle) {
			angle = Units.toRadians(angle);
			float newX = (float)((x * Math.cos(angle)) - (y * Math.sin(angle)));
			float newY = (float)((x * Math.sin(angle)) + (y * Math.cos(angle)));
			x = newX;
			y = newY;
		}

		/**
		 * Rotates first and translates last, so the offset is neither rotated nor scaled.
		 */
		public void matrix(float angle, double scale, float x, float y) {
			rotate(angle);
			scale(scale);
			translate(x, y);
		}

		/**
		 * Translates first, so the pp offset is then scaled and rotated along with the point.
		 */
		public void matrix(PathPoint pp, double scale, float angle) {
			translate(pp.x, pp.y);
			scale(scale);
			rotate(angle);
		}
		
		public PathPoint duplicate() {
			return new PathPoint(x, y, pos);
		}
		
		public void normalize() {
			double abs = Math.hypot(x, y);
			// A zero or NaN length leaves the point unchanged.
			if(abs==0.0 || Double.isNaN(abs))return;
			if (!Double.isInfinite(abs)) {
				x /= abs;
				y /= abs;
				return;
			}
			int howInf = 0;
			PathPoint inf = new PathPoint(0,0);
			if (Double.isInfinite(x)) {
				inf.x = x == Double.POSITIVE_INFINITY ? 1 :
					-1;
				howInf++;
			} else inf.x = 0;
			if (Double.isInfinite(y)) {
				inf.y = y == Double.POSITIVE_INFINITY ? 1 :
					-1;
				howInf++;
			} else inf.y = 0;

			switch (howInf) {
			case 0:
				x /= 4;
				y /= 4;
				abs = Math.hypot(x, y);
				try {x /= abs; y/=abs;}
				catch(Exception e) {};
				return;
			// One infinite component becomes a unit vector on its axis, for example (+∞, 5)
			// becomes (1, 0).
			case 1:
				x = inf.x;
				y = inf.y;
				return;
			// Both infinite give the diagonal of length 1, for example (−∞, +∞) becomes (−0.707,
			// 0.707).
			case 2:
				x = (float) (Math.sqrt(0.5) * inf.x);
				y = (float) (Math.sqrt(0.5) * inf.y);
				return;
			}
		}
		
		public boolean isZero() {
			return x == 0f && y == 0f;
		}

		public PathPoint plus(PathPoint p2) {
			return new PathPoint(x+p2.x, y+p2.y);
		}

		public PathPoint plus(double toAdd) {
			return new PathPoint(x+(float)toAdd, y+(float)toAdd);
		}

		public PathPoint minus(PathPoint p2) {
			return new PathPoint(x-p2.x, y-p2.y);
		}

		public PathPoint multiply(PathPoint p2) {
			return new PathPoint(x*p2.x, y*p2.y);
		}

		public PathPoint multiply(double toMult) {
			return new PathPoint(x*(float)toMult, y*(float)toMult);
		}

		public PathPoint divide(double divBy) {
			return new PathPoint(x/(float)divBy, y/(float)divBy);			
		}

}
