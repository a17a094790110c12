/*
 * Fits a chain of cubic Bézier segments to a polyline of PathPoint values. path2Bezier copies and
 * scales the points, picks a shared end tangent for closed paths, and calls the recursive fitter,
 * which writes four control points per segment into the bezier field starting at an offset (DPB)
 * and returns how many segments it wrote. Each fit parameterizes the points by chord length,
 * solves for tangent lengths by least squares, improves the parameters with Newton steps and
 * measures the error. When the error is too large, the points are split at the worst point and
 * each half is fitted recursively, the second half writing after the first.
 */
package com.lanroto.qave.data.bezier;

import com.lanroto.qave.data.PathPoint;

import java.util.ArrayList;

/**
 * Each path2Bezier call replaces the bezier field that every fitting helper reads and writes, so
 * calls on one instance must not overlap.
 */
public class BezierCurve {


    public BezierCurve(){

    }

    /**
     * The factor is multiplied by 10 before use; for example 0.5 gives scale 5, so the fixed
     * tolerances below, which act on scaled coordinates, shrink to about a fifth in input units.
     */
    public BezierCurve(double scale){
        this.scale = (float) scale*10;
    }

    /**
     * Points are multiplied by this before fitting and divided by it afterwards; the no-argument
     * constructor leaves it at 1.
     */
    private float scale = 1;
    /**
     * Compared against squared distances in the tangent search, so a point must lie more than
     * about 1.414 scaled units from the end to set the tangent.
     */
    private double err = 2.0;

    /**
     * The result holds 1 + 3*segs points: the start point, then for each segment its two control
     * points and its end point.
     */
    public ArrayList<PathPoint> path2Bezier(ArrayList<PathPoint> path ){
        // Returns the caller's own list, not a copy, as it also does when fitting fails below.
        if (path.size() < 3) return path;
        ArrayList<PathPoint> ppath = new ArrayList<>();
        for (int i = 0; i < path.size(); i++) {
            // Copies are scaled so that the caller's points are left unchanged.
            PathPoint p = new PathPoint(path.get(i).x, path.get(i).y);
            p.scale(scale);
            ppath.add(p);
        }
        int count = ppath.size();
        // The fitter never writes more segments than its depth budget, which is count here, so
        // count*4 slots always suffice.
        bezier = new PathPoint[count * 4];
        PathPoint d0 = new PathPoint(0,0);

        // On a closed path both ends get one shared direction: if the start leaves along (1,0) and
        // the end arrives along (0,1), d0 becomes (0.707,0.707); if the two directions cancel, the
        // arrival direction is used. On an open path d0 stays zero, so both end tangents are
        // estimated from the points.
        if (ppath.get(0).x == ppath.get(count-1).x && ppath.get(0).y == ppath.get(count-1).y) {
            d0 = new PathPoint(ppath.get(1).x - ppath.get(0).x, ppath.get(1).y - ppath.get(0).y);
            d0.normalize();
            PathPoint d1 = new PathPoint(ppath.get(count-1).x - ppath.get(count-2).x, ppath.get(count-1).y - ppath.get(count-2).y);
            d1.normalize();

            d0.x += d1.x;
            d0.y += d1.y;
            if (d0.isZero()) {
                d0.x = d1.x;
                d0.y = d1.y;
            } else {
                d0.normalize();
            }
        }
        // The right tangent points from the last point back into the curve, hence -d0; DPB 0
        // places the first segment at the start of the array.
        int segs = sp_bezier_fit_cubic_full(null, ppath, count, d0, new PathPoint(-d0.x, -d0.y), count, 0);
        // Nothing fitted (all points coincide) or a failure code: the path is returned unfitted,
        // like a short one.
        if (segs <= 0) return path;

        ArrayList<PathPoint> mainPath = new ArrayList<>();

        // Only the start and the points 1 to 3 of each segment are scaled back and returned; each
        // later segment's point 0 is skipped because it is the previous segment's end point.
        bezier[0].scale(1/scale);
        mainPath.add(bezier[0]);
        for (int i = 0; i < segs; i++){
            bezier[i*4+1].scale(1/scale);
            mainPath.add(bezier[i*4+1]);

            bezier[i*4+2].scale(1/scale);
            mainPath.add(bezier[i*4+2]);

            bezier[i*4+3].scale(1/scale);
            mainPath.add(bezier[i*4+3]);

        }

        return mainPath;
    }

    private PathPoint[] bezier;
    /**
     * Returns the number of segments written from offset DPB on, 0 when the points give no curve
     * (fewer than two, or all identical), or -1 when the depth budget runs out or a split is
     * impossible. A zero tangent means "estimate it from the points"; split_max_depth bounds the
     * segment count.
     */
    private int sp_bezier_fit_cubic_full(int[] pivy, ArrayList<PathPoint> ppath, int pcount, PathPoint tHat1, PathPoint tHat2, int split_max_depth, int DPB) {
        double[] u; /*  Parameter values for point */
        double[] uPrime; /*  Improved parameter values */
        double max_error_ratio; /*    Error relative to split_error for point      */
        // Distances are divided by this (about 1.414), so a ratio of 1 or less means every point
        // is within √2 scaled units of the curve.
        double split_error = Math.sqrt(2.000000001);
        // Filled by compute_max_error_ratio with the index at which to split.
        IntObj split_point_buf = new IntObj();

        if (split_max_depth < 1) return -1;

        if (pcount < 2) return 0;

        /*  Use heuristic if region only has two points in it   */
        if (pcount == 2) {
            // One third of the chord length, used as the distance of each control point from its
            // end.
            double dist = Math.hypot(ppath.get(pcount-1).x - ppath.get(0).x, ppath.get(pcount-1).y - ppath.get(0).y) / 3.0;

            bezier[0+DPB] = ppath.get(0).duplicate();
            bezier[3+DPB] = ppath.get(pcount - 1).duplicate();

            if (Double.isNaN(dist)) {
                bezier[1+DPB] = bezier[0+DPB];
                bezier[2+DPB] = bezier[3+DPB];
            } else {
                // With zero tangents the controls sit at the chord's thirds: from (0,0) to (3,0)
                // they become (1,0) and (2,0).
                if (tHat1.isZero()) {
                    //2/3 * B0 + 1/3 * B3
                    bezier[1+DPB] = bezier[0+DPB].multiply(2).plus(bezier[3+DPB]).divide(3.0);
                } else {
                    // The control point lies dist along the given tangent from the end point.
                    bezier[1+DPB] = tHat1.multiply(dist).plus(bezier[0+DPB]);
                }

                if (tHat2.isZero()) {
                    bezier[2+DPB] = bezier[3+DPB].multiply(2).plus(bezier[0+DPB]).divide(3.0);
                } else {
                    bezier[2+DPB] = tHat2.multiply(dist).plus(bezier[3+DPB]);
                }
            }

            return 1;
        }

        /*  Parameterize points, and attempt to fit curve */
        u = chord_length_parameterize(ppath, pcount);
        // A null means all points coincide, so no segment is written.
        if (u == null || u[pcount-1] == 0.0) return 0;

        // generate_bezier writes the four control points at DPB and hands back the same parameter
        // array.
        double[] bezCurve = generate_bezier(ppath, u, pcount, tHat1, tHat2, err, DPB);
        // Parameters are improved in place, so uPrime and u refer to one array.
        uPrime = reparameterize(ppath, pcount, bezCurve, DPB);

        max_error_ratio = compute_max_error_ratio(ppath, uPrime, pcount, split_error, split_point_buf, DPB);

        if (Math.abs(max_error_ratio) <= 1.0) {
            return 1;
        }
        // A ratio up to 3 is close enough to try up to four rounds of refitting with the improved
        // parameters before splitting.
        if (0.0 <= max_error_ratio && max_error_ratio <= 3.0) {
            /*  If the tolerance is only this much off, try some iterations */
            for (int i = 0; i < 4; i++) {
                double[] oldUprime = uPrime;
                bezCurve = generate_bezier(ppath, oldUprime, pcount, tHat1, tHat2, err, DPB);
                uPrime = reparameterize(ppath, pcount, bezCurve, DPB);
                max_error_ratio = compute_max_error_ratio(ppath, uPrime, pcount, split_error, split_point_buf, DPB);
                if (Math.abs(max_error_ratio) <= 1.0) {
                    return 1;
                }
            }
        }

        // A negative ratio marks a hook; a hook at either end cannot be split there, so the split
        // point moves inward if that tangent is already free, otherwise the fit is retried with
        // that tangent freed.
        if (max_error_ratio < 0.0) {
            if (split_point_buf.value == 0) {
                if (tHat1.isZero()) {
                    split_point_buf.value += 1;
                } else {
                    return sp_bezier_fit_cubic_full(pivy, ppath, pcount, new PathPoint(0,0), tHat2, split_max_depth, DPB);
                }

            } else if (split_point_buf.value == pcount - 1) {
                if (tHat2.isZero()) {
                    split_point_buf.value -= 1;
                } else {
                    return sp_bezier_fit_cubic_full(pivy, ppath, pcount, tHat1, new PathPoint(0,0), split_max_depth, DPB);
                }
            }
        }
        /*  Fitting failed -- split at max error point and fit recursively  */
        if (1 < split_max_depth) {
            // Zero tangents let both halves estimate their own direction at the split point.
            PathPoint center_tangent = new PathPoint(0,0);
            PathPoint center_tangent_reverse = new PathPoint(0,0);
            // In the hook case the split must be an interior point; an end index would leave one
            // half with no points to fit.
            if (max_error_ratio < 0.0) {
                if (!(0 < split_point_buf.value && split_point_buf.value < pcount - 1)) {
                    return -1; /*if split_point is an end then  something bad happened */
                }
            } else {
                // The first half's right tangent and the second half's left tangent are opposite,
                // so the two halves join smoothly.
                center_tangent = sp_darray_center_tangent(ppath, split_point_buf.value);
                center_tangent_reverse = new PathPoint(-center_tangent.x, -center_tangent.y);
            }


            // The first half takes points 0 to split inclusive, so both halves share the split
            // point.
            int seg1 = sp_bezier_fit_cubic_full(pivy, ppath, split_point_buf.value+1, tHat1, center_tangent, split_max_depth - 1, DPB);
            if (seg1 < 0) return -1; /* rethrow something bad happened*/
            if (pivy != null) pivy[seg1-1] = split_point_buf.value;
            // The second half may use only the budget left after the first, keeping the total
            // within split_max_depth.
            split_max_depth -= seg1;
            if (pivy != null){
                for (int i = 0; i < pivy.length; i++) {
                    pivy[i] += seg1;
                }
            }
    // Build new ArrayList
            ArrayList<PathPoint> rPath = new ArrayList<>(ppath);
            // Drops the first split points and pads with zero points so the list keeps its size;
            // with pcount 10 and split 4 the second half fits points 4 to 9, which is 6 = pcount -
            // split points.
            for (int i = 0; i < split_point_buf.value; i++) {
                rPath.remove(0);
                rPath.add(new PathPoint(0,0));
            }

            // The second half's control points start right after the first half's segments.
            int seg2 = sp_bezier_fit_cubic_full(pivy, rPath, pcount - split_point_buf.value, center_tangent_reverse, tHat2, split_max_depth, DPB+(seg1*4));
            if (seg2 < 0) return -1;
            return seg1 + seg2;
        }

        return -1; /*if we can't split return an error code*/
    }
    /**
     * Gives the direction at an interior point as the unit vector from the next point to the
     * previous one; index 0 yields null.
     */
    private PathPoint sp_darray_center_tangent (ArrayList<PathPoint> ppath, int center){
        PathPoint diffV = new PathPoint(0,0);
        PathPoint returnV = new PathPoint(0,0);
        if (center == 0) {
            return null;
        }
        // When the neighbours coincide the path doubles back, so the direction is the
        // perpendicular of the incoming step instead.
        if (ppath.get(center+1).x == ppath.get(center-1).x && ppath.get(center+1).y == ppath.get(center-1).y) {
            diffV.x = ppath.get(center).x - ppath.get(center-1).x;
            diffV.y = ppath.get(center).y - ppath.get(center-1).y;
            returnV.x = -diffV.y;
            returnV.y = diffV.x;
        } else {
            returnV.x = ppath.get(center-1).x - ppath.get(center+1).x;
            returnV.y = ppath.get(center-1).y - ppath.get(center+1).y;
        }
        returnV.normalize();
        return returnV;
    }

    private double dot(PathPoint a, PathPoint b) {
        return 0.0 + a.x * b.x + a.y * b.y;
    }
    private double lensq(PathPoint a) {
        return dot(a, a);
    }
    /**
     * Evaluates the segment at DPB at each point's parameter and returns the largest distance
     * divided by tolerance, or, if the worst hook is larger, that hook negated; split_point_buf
     * receives the matching split index.
     */
    private double compute_max_error_ratio (ArrayList<PathPoint> ppath, double[] param, int pcount, double tolerance, IntObj split_point_buf, int DPB){
        PathPoint last = bezier[0+DPB];
        PathPoint[] bezCurve = {bezier[0+DPB], bezier[1+DPB], bezier[2+DPB], bezier[3+DPB]};
        double max_hook = 0.0;
        double max_mag = 0.0;
        double mag;
        double hook;
        int max_hook_i = 0;
        // Starts at 1 because the first point is the segment's start point.
        for (int i = 1; i < pcount; i++) {
            PathPoint next = bezierPt(3, bezCurve, param[i]);
            PathPoint err = new PathPoint(next.x- ppath.get(i).x, next.y - ppath.get(i).y);
            mag = lensq(err);
            if (mag > max_mag) {
                split_point_buf.value = i;
                max_mag = mag;
            }
            // The hook test compares the curve at the mid-parameter with the midpoint of two
            // consecutive curve samples, catching bulges between data points.
            hook = compute_hook(last, next, 0.5*(param[i-1]+param[i]), bezCurve, tolerance);
            if (max_hook < hook) {
                max_hook = hook;
                max_hook_i = i;
            }
            last = next;
        }
        // For a largest squared error of 8 this gives √8/1.414 = 2.0, which falls in the refit
        // range.
        double max_err = Math.sqrt(max_mag) / tolerance;
        if (max_hook <= max_err)
        {
            return max_err;
        }
        // A hook lies between samples i-1 and i, so the split goes at the earlier one.
        split_point_buf.value = max_hook_i-1;
        return -max_hook;
    }

    /**
     * Returns 0 if the curve midpoint is within tolerance of the chord midpoint, else that
     * distance over the chord length plus tolerance: for a=(0,0), b=(4,0) and curve point (2,3),
     * the distance 3 gives 3/(4+1.414) ≈ 0.55.
     */
    private double compute_hook(PathPoint a, PathPoint b, double u, PathPoint[] bez, double tolerance) {
        PathPoint P = bezierPt(3, bez, u);
        PathPoint V = a.plus(b).multiply(0.5).minus(P);
        double dist = Math.hypot(V.x, V.y);

        if (dist < tolerance) return 0;
        V = b.minus(a);
        double d2 = Math.hypot(V.x, V.y);
        return dist / (d2 + tolerance);
    }
    /**
     * Evaluates a Bézier of degree n from 1 to 3 in Bernstein form, using V[0] to V[n] and the
     * binomial row C[n].
     */
    private PathPoint bezierPt(int n, PathPoint[] V, double t){
        // Pascal's triangle
        double[][] C = {{1},
                        {1,1},
                        {1,2,1},
                        {1,3,3,1}};
        double[] omt = new double[4];
        double[] t_ = new double[4];
        omt[0] = 1.0;
        omt[1] = 1.0 - t;
        t_[0] = 1.0;
        t_[1] = t;
        // Fills omt[k] = (1-t)^k and t_[k] = t^k up to k = n; for n = 1 the first powers set above
        // are enough.
        for (int i = 1; i < n; i++) {
            omt[i+1] = omt[i] * omt[1];
            t_[i+1] = t_[i] * t_[1];
        }
        PathPoint Q = new PathPoint(V[0].x * (float) omt[n], V[0].y * (float) omt[n]);
        for (int i = 1; i <= n; ++i) {
            Q.x += (float) (C[n][i]*omt[n-i]*t_[i]*V[i].x);
            Q.y += (float) (C[n][i]*omt[n-i]*t_[i]*V[i].y);
        }

        return Q;
    }
    /**
     * Runs one Newton step per interior parameter; the first and last stay at 0 and 1.
     */
    private double[] reparameterize(ArrayList<PathPoint> d, int len, double[] u, int DPB) {
        for (int i = 1; i < len-1; ++i) {
            u[i] = NewtonRaphsonRootFind(d.get(i), u[i], DPB);
        }
        return u;
    }

    /**
     * Fills in any missing end tangent, solves for the control points, and when the left tangent
     * was free re-derives it from the fitted first control point and solves again; the parameters
     * are returned unchanged.
     */
    private double[] generate_bezier(ArrayList<PathPoint> ppath, double[] u, int nPts, PathPoint lTangent, PathPoint rTangent, double err, int DPB){
        boolean left = lTangent.isZero();
        boolean right = rTangent.isZero();

        if (left)
            lTangent = sp_darray_left_tangent(ppath, nPts, err); /*we don't have a left tangent*/
        if (right)
            rTangent = sp_darray_right_tangent(ppath, nPts, err); /*we don't have a right tangent*/

        estimate_lengths(ppath, u, nPts, lTangent, rTangent, DPB); /*use least-squares minimization to determine the magnitudes of the tangents. */

        if (left) { /*if we need the left tangent, and don't already have it */
            estimate_bi(1, ppath, u, nPts, DPB);
            if (bezier[1+DPB] != bezier[0+DPB]) {
                lTangent = unit_vector(bezier[1+DPB].minus(bezier[0+DPB])); /*a better guess for the left tangent */
            }
            estimate_lengths(ppath, u, nPts, lTangent, rTangent, DPB); /*reevaluate lengths, using the new guess*/
        }
        return u;
    }
    private PathPoint unit_vector(PathPoint c){
        PathPoint r = new PathPoint(c.x, c.y);
        r.normalize();
        return r;
    }
    /**
     * Uses the first point whose squared distance from the start exceeds err, so tiny first steps
     * don't set the direction.
     */
    private PathPoint sp_darray_left_tangent(ArrayList<PathPoint> ppath, int nPoints, double err){
        PathPoint offset = null;
        double diff = 0.0;
        for (int i = 1; i < nPoints; i++) {
            PathPoint point = ppath.get(i);
            offset = new PathPoint(point.x - ppath.get(0).x, point.y - ppath.get(0).y);
            diff = dot(offset, offset);
            if ( err < diff) {
                return unit_vector(offset);
            }
        }
        // With no such point, uses the last offset, or the first step when the last point is back
        // on the start.
        return diff == 0.0 ? sp_darray_left_tangent(ppath) : unit_vector(offset);
    }

    private PathPoint sp_darray_left_tangent(ArrayList<PathPoint> ppath){
        PathPoint diffV = ppath.get(1).minus(ppath.get(0));

        return unit_vector(diffV);
    }


    /**
     * Mirrors the left search, scanning back from the last point so the tangent points into the
     * curve.
     */
    private PathPoint sp_darray_right_tangent(ArrayList<PathPoint> ppath, int nPoints, double err) {
        int last = nPoints - 1;
        PathPoint offset = null;
        double dl = 0.0;
        for (int i = last-1; i >= 0; --i) {
            PathPoint point = ppath.get(i);
            offset = new PathPoint(point.x - ppath.get(last).x, point.y - ppath.get(last).y);
            dl = dot(offset, offset);
            if (err < dl) {
                return unit_vector(offset);
            }
        }
        return dl == 0.0 ? sp_darray_right_tangent(ppath, nPoints) : unit_vector(offset);
    }

    private PathPoint sp_darray_right_tangent(ArrayList<PathPoint> ppath, int nPoints){
        PathPoint diffV = ppath.get(nPoints-2).minus(ppath.get(nPoints-1));

        return unit_vector(diffV);
    }

    /**
     * Parameters are cumulative distances divided by the total: points (0,0), (3,0), (3,4) give 0,
     * 3/7 and 1.
     */
    private double[] chord_length_parameterize(ArrayList<PathPoint> ppath, int count) {
        double[] t;

        t = new double[count];

        t[0] = 0.0;
        for (int i = 1; i < count; i++) {
            PathPoint diff = ppath.get(i).minus(ppath.get(i-1));

            t[i] = t[i-1] + Math.hypot(diff.x, diff.y);
        }
        double total = t[count-1];

        if (total == 0.0) { /* identical points */
            return null;
        }

        // An overflowing or undefined total falls back to even spacing i/(count-1).
        if (Double.isNaN(total) || Double.isInfinite(total)) {
            for (int i = 1; i < count; i++) {
                t[i] = i / ((double)(count-1));
            }
        } else {
            for (int i = 1; i < count; i++) {
                t[i] /= total;
            }
        }
        // force the last parameter to exactly 1.0 against rounding errors
        if( t[count-1] != 1.0){
            t[count-1] = 1.0;
        }

        return t;
    }


    /**
     * Does one Newton step on f(u) = (Q(u)-p)·Q'(u), whose zero is the closest curve point to p,
     * with f'(u) = Q'·Q' + (Q-p)·Q''.
     */
    private double NewtonRaphsonRootFind(PathPoint p, double u, int DPB) {
        double numerator, denominator;
        PathPoint[] Q1 = new PathPoint[3];
        PathPoint[] Q2 = new PathPoint[2];    /*  Q1 and Q2 are the first and second order derivative control points  */

        /*  Calculate Q1 and Q2 control points from bezier     */
        PathPoint[] BezCurve = new PathPoint[4];
        BezCurve[0] = bezier[0+DPB];
        BezCurve[1] = bezier[1+DPB];
        BezCurve[2] = bezier[2+DPB];
        BezCurve[3] = bezier[3+DPB];

        for (int i = 0; i<= 2; ++i) {
            PathPoint bezi = BezCurve[i];
            PathPoint bezi1 = BezCurve[i+1];
            // Control points of the first derivative are 3(b[i+1]-b[i]); those of the second are
            // 2(Q1[i+1]-Q1[i]).
            Q1[i] = bezi1.minus(bezi).multiply(3.0f);
        }

        for (int i = 0; i <= 1; ++i) {
            Q2[i] = Q1[i+1].minus(Q1[i]).multiply(2.0f);
        }
        /*  Compute points at parameter u   */

        PathPoint Q_u = bezierPt(3, BezCurve, u);
        PathPoint Q1_u = bezierPt(2, Q1 , u);
        PathPoint Q2_u = bezierPt(1, Q2, u);
        /*  Compute f(u)/f'(u) */
        numerator = dot(Q_u.minus(p), Q1_u);
        denominator = dot(Q1_u, Q1_u) + dot(Q_u.minus(p), Q2_u);

        /*  u = u - f(u)/f'(u) */
        double uprime;
        // A step is taken only when f' is positive; otherwise u is nudged against the sign of f.
        if (denominator > 0.0) {
            uprime = u - (numerator/denominator);
        } else {
            if (numerator > 0.0) { /*  Numerator is positive, move left. */
                uprime = (u*.98 - .01);
            } else if (numerator < 0.0) { /*  Numerator is negative, move right. */
                uprime = (.031 + u*.98);
            } else {
                uprime = u;
            }
        }
        /*  u can wander out of [0,1] via roundoff, etc. */
        if (Double.isNaN(uprime) || Double.isInfinite(uprime)) {
            uprime = u;
        } else if (uprime < 0.0) {
            uprime = 0.0;
        } else if(uprime > 1.0) {
            uprime = 1.0;
        }

        // Backtracks toward u while the new parameter puts the curve farther from p than before.
        double distold = lensq(Q_u.minus(p));
        double proportion = 1.0/8.0;
        /* step back towards u while the new parameter makes the fit worse */
        while (lensq(bezierPt(3, BezCurve, uprime).minus(p)) > distold) {
            if (proportion > 1.0) {
                uprime = u;
                break;
            }
            // Each pass blends more of u in: from u = 0.5 and uprime = 0.9 the first pass gives
            // 0.85, the next 0.7625; once the share passes 1, u itself is kept.
            uprime = (1.0 - proportion)*uprime + proportion*u;
            proportion += 1.0/8.0;
        }
        return uprime;
    }
    /**
     * Fixes the end points and tangent directions, then picks the two tangent lengths that
     * minimize squared distance to the points at their parameters, writing the control points at
     * DPB.
     */
    private void estimate_lengths(ArrayList<PathPoint> ppath, double[] u, int count, PathPoint tHat1, PathPoint tHat2, int DPB) {

        double[][] C = new double[2][2];
        double[] X = {0,0};
        C[0][0] = 0.0;
        C[0][1] = 0.0;
        C[1][0] = 0.0;
        C[1][1] = 0.0;

        // The end points are the list's own objects, not copies.
        bezier[0+DPB] = ppath.get(0);
        bezier[3+DPB] = ppath.get(count - 1);

        /*write matrices*/
        for (int i = 0; i < count; i++) {
            double b0, b1, b2, b3;
            b0 = B0(u[i]);
            b1 = B1(u[i]);
            b2 = B2(u[i]);
            b3 = B3(u[i]);
            PathPoint CM0 = tHat1.multiply(b1);
            PathPoint CM1 = tHat2.multiply(b2);

            /*the inner product of each derivative with itself, with the corresponding alpha
        used as a weight */
            C[0][0] += dot(CM0, CM0);
            C[0][1] += dot(CM0, CM1);
            C[1][0] = C[0][1]; /*reflect matrix*/
            C[1][1] += dot(CM1, CM1);

            // The residual each point leaves once the end points' share of the curve is taken out.
            PathPoint tmp = ppath.get(i).minus(bezier[0+DPB].multiply(b0+b1)).minus(bezier[3+DPB].multiply(b2+b3));

            X[0] += dot(CM0, tmp);
            X[1] += dot(CM1, tmp);

        }

        // The normal equations are solved with Cramer's rule; a zero determinant means the two
        // lengths cannot be told apart.
        double det_C0_C1 = (C[0][0] * C[1][1] - C[1][0] * C[0][1]);
        double det_C0_X  = (C[0][0] * X[1] - C[0][1] * X[0]);
        double det_X_C1  = (X[0] * C[1][1] - X[1] * C[0][1]);

        double alphaL, alphaR;
        if ( det_C0_C1 != 0 ) {
            /* D is the Cramer's rule solution to the least-squares minimization*/
            alphaL = det_X_C1 / det_C0_C1;
            alphaR = det_C0_X / det_C0_C1;
        } else {
            double C0, C1;
            // The singular case uses one common length taken from the first, or else the second,
            // row sum.
            C0 = C[0][0] + C[0][1];
            alphaR = 0.0;
            if ( C0 != 0.0 ) {
                alphaL = X[0] / C0;
                alphaR = alphaL;
            } else {
                C1 = C[1][0] + C[1][1];
                if ( C1 != 0.0 ) {
                    alphaL = X[1] / C1;
                    alphaR = alphaL;
                } else {
                    alphaL = 0.0;
                }
            }
        }

        // Negative or near-zero lengths fall back to a third of the chord: a chord of 9 gives
        // lengths of 3.
        if (alphaL < 1.0e-6 || alphaR < 1.0e-6) {
            /* fall back on a cheap heuristic when the found solution is degenerate */
            double segLength = Math.hypot(ppath.get(count-1).x - ppath.get(0).x, ppath.get(count-1).y - ppath.get(0).y);
            alphaL = alphaR = segLength / 3.0;
        }

        bezier[1+DPB] = tHat1.multiply(alphaL).plus(bezier[0+DPB]);
        bezier[2+DPB] = tHat2.multiply(alphaR).plus(bezier[3+DPB]);
    }

    /**
     * Solves for control point j (1 or 2) alone by least squares, holding the end points and the
     * other control point k fixed; x and deter both carry flipped signs, which cancel in the
     * quotient.
     */
    private void estimate_bi(int j, ArrayList<PathPoint> ppath, double[] u, int nPts, int DPB) {
        if (1 <= j && j <= 2) {
            int k = 3 - j;

            double[] x = {0.0, 0.0};
            double deter = 0.0;

            for (int i = 0; i < nPts; i++) {
                double u_i = u[i];
                double[] B_u = {B0(u_i), B1(u_i), B2(u_i), B3(u_i)};

                x[0] += B_u[j] * (B_u[0] * bezier[0+DPB].x + B_u[k] * bezier[k+DPB].x + B_u[3] * bezier[3+DPB].x - ppath.get(i).x);
                x[1] += B_u[j] * (B_u[0] * bezier[0+DPB].y + B_u[k] * bezier[k+DPB].y + B_u[3] * bezier[3+DPB].y - ppath.get(i).y);

                deter -= B_u[j] * B_u[j];
            }

            if (deter != 0.0) {
                bezier[j+DPB].x = (float) (x[0] / deter);
                bezier[j+DPB].y = (float) (x[1] / deter);
            } else {
                // When every basis weight for j is zero, the point goes to the chord's third: for
                // j = 1, (2*b0 + b3)/3.
                bezier[j+DPB] = bezier[0+DPB].multiply(k).plus(bezier[3+DPB].multiply(j)).divide(3.0);
            }
        }
    }

    /**
     * The four cubic Bernstein weights; for any u they sum to 1.
     */
    private double B0(double u){
        double tmp = 1.0 - u;
        return tmp * tmp * tmp;
    }
    private double B1(double u){
        double tmp = 1.0 - u;
        return 3 * u * tmp * tmp;
    }
    private double B2(double u) {
        double tmp = 1.0 - u;
        return 3 * u * u * tmp;
    }
    private double B3(double u) {
        return u * u * u;
    }

    /**
     * A mutable int, so a split index can be passed back together with the error ratio.
     */
    private class IntObj {
        public int value;
    }

}
