/*
 * Represents one drawn stroke: an Android Path together with its point list, a uid, a tool code
 * and a color. The constructors keep the two forms in step. A point list is rebuilt into a Path of
 * cubic segments. A Path is first sampled into points where the direction turns by more than five
 * degrees, and the result goes to BezierCurve for fitting once at least three points remain.
 * Sampling spacing and BezierCurve both read Graphic.scale, so the zoom at creation time shapes
 * the stored points. The static helpers build small marker outlines sized by
 * Graphic.lineSizeMultiplier.
 */
package com.lanroto.qave.data;

import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.SparseIntArray;

import com.lanroto.qave.R;
import com.lanroto.qave.data.bezier.BezierCurve;
import com.lanroto.qave.fragment.Graphic;

import java.util.ArrayList;

public class Draw {
	private Path path;
	private long uid;
	private int drawTool;
	private int color;
	private ArrayList<PathPoint> pathArray;
	public static final int ERASER = 0;
	public static final int PEN = 1;
	public static final int EXTENSION = 2;
	public static final int EDGE = 3;
	public static final int ANNOTATION = 4;
	public static final int FILL = 5;
	public static final int CEIL = 6;
	/**
	 * Maps tool codes to icon drawables. ERASER and FILL have no entry, so get() on them returns
	 * SparseIntArray's default of 0.
	 */
	public static final SparseIntArray TOOLS = new SparseIntArray();
	
	static {
		TOOLS.put(PEN,			R.drawable.v_draw_outline);
		TOOLS.put(EXTENSION,	R.drawable.v_draw_extension);
		TOOLS.put(ANNOTATION,	R.drawable.v_draw_annotation);
		TOOLS.put(EDGE,			R.drawable.v_draw_edge);
		TOOLS.put(CEIL,			R.drawable.v_draw_ceiling);
	}

	public Draw(ArrayList<PathPoint> path, long pathId, int updrawTool, int newColor) {
		uid = pathId;
		drawTool = updrawTool;
		color = newColor;
		// The list is kept by reference, so later edits to it do not rebuild path.
		pathArray = path;
		this.path = pointsArrayToPath(pathArray, drawTool);

	}

	public Draw(Path newPath, long pathId, int updrawTool, int newColor) {
		this(pathToPointsArray(newPath), pathId, updrawTool, newColor);
	}

	public Path getPath() {
		return path;
	}
	
	public ArrayList<PathPoint> getArrayPath() {
		return pathArray;
	}

	public long getUid() {
		return uid;
	}

	public void setUid(long newUid) {
		uid = newUid;
	}

	public int getDrawTool() {
		return drawTool;
	}

	public int getColor() {
		return color;
	}

	/**
	 * Reads the list as a start point followed by groups of three: two control points, then an end
	 * point. For example, 7 points give cubics over indices 1–3 and 4–6. When size minus one is
	 * not a multiple of three, the leftover middle points are skipped and only the final point is
	 * reached, by lineTo. An empty list throws at get(0).
	 */
	private static Path pointsArrayToPath(final ArrayList<PathPoint> path, int drawTool) {
		Path linePath = new Path();
		linePath.moveTo(path.get(0).x, path.get(0).y);
		for (int i = 3; i < path.size(); i += 3) {
			linePath.cubicTo(path.get(i - 2).x, path.get(i - 2).y, path.get(i - 1).x, path.get(i - 1).y, path.get(i).x, path.get(i).y);
		}
		PathPoint point = path.get(path.size() - 1);
		linePath.lineTo(point.x, point.y);
		// Every tool except FILL ends the contour at the final point; FILL closes it back to the
		// start.
		if (drawTool != FILL) {linePath.setLastPoint(point.x, point.y);}
		else { linePath.close();}
		return linePath;
	}
	
	private static ArrayList<PathPoint> pathToPointsArray(final Path newPath) {
		// Sample spacing shrinks as zoom grows: with Graphic.scale 2 the step is 0.25 units.
		return pathToPointsArray(newPath, 0.5f / (float) Graphic.scale);
	}
	
	private static ArrayList<PathPoint> pathToPointsArray(final Path newPath, float vert_threshold) {
		return pathToPointsArray(newPath, vert_threshold, true);
	}

	/**
	 * Walks the path with PathMeasure in steps of vert_threshold, keeping a point only where the
	 * direction turns. Each kept PathPoint stores its distance along the path as pos: the first is
	 * 0 and the last is the full length.
	 */
	public static ArrayList<PathPoint> pathToPointsArray(final Path newPath, float vert_threshold, boolean toBezierConvert) {
		ArrayList<PathPoint> resultPath = new ArrayList<PathPoint>();

		float[] pointA = {0.0f, 0.0f};
		float[] pointB = {0.0f, 0.0f};
		float[] pointC = {0.0f, 0.0f};

		PathMeasure pm = new PathMeasure(newPath, false);
		final double angleThreshold = Math.toRadians(5);

		double angle;
		pm.getPosTan(0, pointA, null);
		float[] lastPoint = pointA.clone(); // currently last point
		resultPath.add(new PathPoint(pointA[0], pointA[1], 0));
		
		pm.getPosTan(vert_threshold, pointB, null);
		float current_offset = vert_threshold * 2;
		pm.getPosTan(current_offset, pointC, null);
		while (current_offset < pm.getLength()) {
			// Compares the direction from the last kept point to B with the step from B to C. On a
			// slow bend this chord drifts from the local step, so the bend is eventually kept.
			angle = Math.abs(Math.atan2(lastPoint[1] - pointB[1], lastPoint[0] - pointB[0]) - Math.atan2(pointB[1] - pointC[1], pointB[0] - pointC[0])) % (Math.PI * 2);
			
			// Folds the difference into 0..π, so a turn of 350° counts as 10°.
			if (angle > Math.PI) {angle = (Math.PI * 2) - angle;}
			
			// A right-angle turn (π/2) passes this test. C becomes the new kept point, and B and C
			// are re-sampled one and two steps further on.
			if (angle > angleThreshold) {
				pointA = pointC.clone();
				lastPoint = pointA.clone();
				float pointOffset = current_offset;
				current_offset += vert_threshold;
				pm.getPosTan(current_offset, pointB, null); // next point
				current_offset += vert_threshold; // next current
				pm.getPosTan(current_offset, pointC, null);
				resultPath.add(new PathPoint(pointA[0], pointA[1], pointOffset));
			} else {
				// A straight stretch only slides B and C forward; lastPoint stays put.
				pointB = pointC.clone();
				current_offset += vert_threshold;
				pm.getPosTan(current_offset, pointC, null);
			}
		}
		// The end of the path is always appended, even when the last kept point lies close to it.
		pm.getPosTan(pm.getLength(), pointA, null);
		resultPath.add(new PathPoint(pointA[0], pointA[1], pm.getLength()));

		if (toBezierConvert) {
			return toBezierCurve(resultPath);	
		} else {
			return resultPath;
		}
	}
	
	private static ArrayList<PathPoint> toBezierCurve(ArrayList<PathPoint> resultPath) {
		// Fewer than three points are returned unsampled by the Bezier fit.
		if (resultPath.size() < 3) {return resultPath;}
		BezierCurve bezier = new BezierCurve(Graphic.scale);
		return bezier.path2Bezier(resultPath);
	}
	
	/**
	 * Builds a marker around the origin: a bar 10 units wide and 1.5 units high on one side of y =
	 * 0, and a stem 2 units wide on the other. The stem length is vertical / 5, capped at 8 from
	 * vertical 40 upward, and every length is scaled by lineSizeMultiplier. For example, vertical
	 * 20 gives a stem of 4 units.
	 */
	public static Path makePathPit(double vertical) {
		float float_vertical;
		if (vertical < 40) {
			float_vertical = (float)(vertical / 5);
		} else {float_vertical = 40 / 5;}
		Path betterPath = new Path();
		betterPath.moveTo(-1.f * Graphic.lineSizeMultiplier, 0);
		betterPath.lineTo(-5.f * Graphic.lineSizeMultiplier, 0);
		betterPath.lineTo(-5.f * Graphic.lineSizeMultiplier, 1.5f * Graphic.lineSizeMultiplier);
		betterPath.lineTo(5.f * Graphic.lineSizeMultiplier, 1.5f * Graphic.lineSizeMultiplier);
		betterPath.lineTo(5.f * Graphic.lineSizeMultiplier, 0);
		betterPath.lineTo(1.f * Graphic.lineSizeMultiplier, 0);
		betterPath.lineTo(1.f * Graphic.lineSizeMultiplier, -float_vertical * Graphic.lineSizeMultiplier);
		betterPath.lineTo(-1.f * Graphic.lineSizeMultiplier, -float_vertical * Graphic.lineSizeMultiplier);
		betterPath.close();
		return betterPath;
	}

	/**
	 * Builds the same outline as makePathPit, step for step.
	 */
	public static Path makePathCeil(double vertical) {
		float float_vertical;
		if (vertical < 40) {
			float_vertical = (float)(vertical / 5);
		} else {float_vertical = 40 / 5;}
		Path betterPath = new Path();
		betterPath.moveTo(-1.f * Graphic.lineSizeMultiplier, 0);
		betterPath.lineTo(-5.f * Graphic.lineSizeMultiplier, 0);
		betterPath.lineTo(-5.f * Graphic.lineSizeMultiplier, 1.5f * Graphic.lineSizeMultiplier);
		betterPath.lineTo(5.f * Graphic.lineSizeMultiplier, 1.5f * Graphic.lineSizeMultiplier);
		betterPath.lineTo(5.f * Graphic.lineSizeMultiplier, 0);
		betterPath.lineTo(1.f * Graphic.lineSizeMultiplier, 0);
		betterPath.lineTo(1.f * Graphic.lineSizeMultiplier, -float_vertical * Graphic.lineSizeMultiplier);
		betterPath.lineTo(-1.f * Graphic.lineSizeMultiplier, -float_vertical * Graphic.lineSizeMultiplier);
		betterPath.close();
		return betterPath;
	}
}
