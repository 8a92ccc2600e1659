/*
 * Fixed-point 2D geometry for sweeping a circle along a motion against a line segment, plus a
 * helper that places a point a fraction of the way along a motion. findContact first tests the
 * segment's infinite line, then checks whether the contact falls between the endpoints and, if
 * not, retests against the nearer endpoint. It borrows points from the GameMain pool and also
 * writes the static tempVectors, so calls must not overlap.
 */
package unnamed;

public final class ConstraintSolver {
    private static final Point2[] tempVectors = {new Point2(), new Point2(), new Point2()};

    /**
     * Returns sineLookup(magnitude), negated when signSource is negative.
     */
    public static final int applySign(int magnitude, int signSource) {
        return signSource < 0 ? -GameMain.sineLookup(magnitude) : GameMain.sineLookup(magnitude);
    }

    /**
     * Returns -1 for no contact. Otherwise it returns the fraction of the start-to-end motion
     * (4096 is the whole move) at which the circle touches, with outResult set to the touch point.
     * For a hit on an endpoint it returns the root of the circle-versus-endpoint equation, floored
     * at 0.
     */
    public static int findContact(Point2 outResult, Point2 start, Point2 end, int radius, Point2 segA, Point2 segB) {
        long proj;
        Point2 segDir = GameMain.obtainPoint2Copy(segB);
        segDir.subtract(segA);
        Point2 normal = GameMain.obtainPoint2Copy(end);
        normal.subtract(start);
        long lenSq = segDir.lengthSquared();
        if (lenSq == 0) {
            proj = -1;
        } else {
            Point2 perp = tempVectors[2];
            perp.setFromPoint(segDir);
            perp.rotate90();
            Point2 tempC = GameMain.obtainPoint2Copy(segA);
            tempC.subtract(start);
            // Signed fraction of perp that reaches the line from start. outResult then becomes the
            // foot of that perpendicular, and proj its squared length.
            proj = (tempC.dot(perp) << 12) / lenSq;
            outResult.setFromPoint(perp);
            outResult.scale((int) proj);
            proj = outResult.lengthSquared();
            outResult.add(start);
            GameMain.releasePoint2(tempC);
        }
        int projInt = (int) proj;
        boolean isInside = projInt != -1 && (projInt < ((radius * radius) >> 12));
        // Already within reach of the segment's line: contact at the start.
        int outcome = 0;
        if (!isInside) {
            Point2 navPt = GameMain.obtainBlankPoint2();
            navPt.setFromPoint(segDir);
            navPt.rotate90();
            navPt.normalize();
            // Flips the unit normal to point from start towards the segment's line, so navPt
            // becomes the circle's leading edge.
            tempVectors[2].setFromPoint(start);
            tempVectors[2].subtract(segA);
            if (tempVectors[2].dot(navPt) > 0) {
                navPt.negate();
            }
            navPt.scale(radius);
            navPt.add(start);
            Point2 tempC2 = GameMain.obtainPoint2Copy(segA);
            tempC2.subtract(navPt);
            Point2 tempD = GameMain.obtainPoint2Copy(segDir);
            tempD.rotate90();
            long denom = normal.dot(tempD);
            long numer = -1;
            // Motion parallel to the segment leaves numer at -1, which counts as no contact.
            if (denom != 0) {
                numer = (tempC2.dot(tempD) << 12) / denom;
            }
            GameMain.releasePoint2(tempD);
            GameMain.releasePoint2(tempC2);
            int result = (int) numer;
            // Only a hit strictly inside the move counts; a fraction of 0, or of 4096 and beyond,
            // is a miss.
            if ((result > 0) && (result < 4096)) {
                if (outResult != null) {
                    outResult.setFromPoint(normal);
                    outResult.scale(result);
                    outResult.add(navPt);
                }
                outcome = result;
            } else {
                outcome = -1;
            }
            GameMain.releasePoint2(navPt);
        }
        if (outcome != -1) {
            Point2 curPt = outResult;
            Point2 tmp0 = tempVectors[0];
            tmp0.setFromPoint(segB);
            tmp0.subtract(segA);
            Point2 tmp1 = tempVectors[1];
            tmp1.setFromPoint(curPt);
            tmp1.subtract(segA);
            // 0: contact lies within the segment, 1: beyond segB, 2: before segA
            int cornerCode = 2;
            // Example: segA (0,0), segB (4096,0), contact (5000,0). The first dot product is
            // positive and the second, measured from segB, is negative, so cornerCode is 1.
            if ((tmp0.dot(tmp1) > 0)) {
                tmp0.negate();
                tmp1.setFromPoint(curPt);
                tmp1.subtract(segB);
                cornerCode = (tmp0.dot(tmp1) > 0) ? 0 : 1;
            }
            if (cornerCode != 0) {
                Point2 farPt = cornerCode == 2 ? segA : segB;
                normal.negate();
                Point2 backward = normal;
                Point2 corner = farPt;
                Point2 pos = start;
                int radius2 = radius;
                Point2 ptZero = GameMain.zeroVector2;
                ptZero.setFromPoint(corner);
                ptZero.subtract(pos);
                long backProj = ptZero.dot(backward);
                long discriminant = ptZero.dot(ptZero) - ((radius2 * radius2) >> 12);
                // The endpoint lies outside the starting circle and behind the motion, so it
                // cannot be reached.
                if ((discriminant > 0) && (backProj > 0)) {
                    outcome = -1;
                } else {
                    // Quadratic ray-circle test from the endpoint along the reversed motion; the
                    // discriminant is clamped to int range before the fixed-point square root.
                    long discTerm = (backProj * backProj >> 12) - discriminant;
                    if (discTerm > 2147483647L) {
                        discTerm = 2147483647L;
                    }
                    if (discTerm < 0) {
                        outcome = -1;
                    } else {
                        int adjust = -((int) backProj) - GameMain.sqrtFixed((int) discTerm);
                        if (adjust < 0) {
                            adjust = 0;
                        } else {
                            outResult.setFromPoint(backward);
                            outResult.scale(adjust);
                            outResult.add(corner);
                        }
                        outcome = adjust;
                    }
                }
            }
        }
        GameMain.releasePoint2(normal);
        GameMain.releasePoint2(segDir);
        return outcome;
    }

    /**
     * With findContact's fraction as progress, this gives the point reached at contact.
     */
    public static void setSegment(Vec3 outPt, Vec3 basePt, Vec3 dir, int progress) {
        outPt.copyFrom(dir);
        outPt.scale(progress);
        outPt.add(basePt);
    }
}
