package unnamed;

/** Fixed-point 2D vector with 12 fractional bits (value * 4096). */
public final class Point2
{
   public static final Point2 ORIGIN = new Point2(0, 0);

   /** Fixed-point X component (value * 4096). */
   public int x;

   /** Fixed-point Y component (value * 4096). */
   public int y;

   /** Create zero vector. */
   public Point2() {
      this.x = 0;
      this.y = 0;
   }

   /** Create from fixed-point components. */
   public Point2(int x, int y) {
      this.x = x;
      this.y = y;
   }

   /** Copy constructor. */
   public Point2(Point2 other) {
      this.x = other.x;
      this.y = other.y;
   }

   /** Assign fixed-point components directly. */
   public final void setFrom(int x, int y) {
      this.x = x;
      this.y = y;
   }

   /** Copy from another vector. */
   public final void setFromPoint(Point2 other) {
      setFrom(other.x, other.y);
   }

   /** Dot product in fixed-point: (x*other.x + y*other.y) >> 12. */
   public final long dot(Point2 other) {
      // Products are widened to long, so large components do not overflow before the shift.
      long result = (long) this.x * other.x + (long) this.y * other.y;
      return result >> 12;
   }

   /** Add another vector (fixed-point). */
   public final void add(Point2 other) {
      this.x += other.x;
      this.y += other.y;
   }

   /** Add raw offsets to the components. */
   public final void translate(int dx, int dy) {
      this.x = this.x + dx;
      this.y = this.y + dy;
   }

   /** Subtract another vector (fixed-point). */
   public final void subtract(Point2 other) {
      this.x -= other.x;
      this.y -= other.y;
   }

   /** Divide components by 2 (right-shift by 1). */
   public final void halve(int unused) {
      this.x >>= 1;
      this.y >>= 1;
   }

   /** Subtract raw offsets from the components. */
   public final void subtractXY(int dx, int dy) {
      this.x -= dx;
      this.y -= dy;
   }

   /** Scale by fixed-point scalar: (x * scalar) >> 12. */
   public final void scale(int scalar) {
      // The product is taken in int, so it overflows once |x * scalar| passes 2^31; e.g. values
      // near 8.0 (32768) times 8.0 already overflow.
      this.x = this.x * scalar;
      this.x >>= 12;
      this.y = this.y * scalar;
      this.y >>= 12;
   }

   /** Squared length in fixed-point: (x*x + y*y) >> 12. */
   public final int lengthSquared() {
      // Computed in int, so it overflows once a component's magnitude passes about 46340, roughly
      // 11.3 in real units.
      return (this.x * this.x + this.y * this.y) >> 12;
   }

   /** Squared distance to another vector in fixed-point. */
   public final int distanceSquared(Point2 other) {
      long dx = other.x - this.x;
      long dy = other.y - this.y;
      // The long differences avoid overflow in the sum, but the cast back to int truncates results
      // of 2^31 or more.
      return (int) ((dx * dx + dy * dy) >> 12);
   }

   /** Normalize to fixed-point length 1, using the mean of two length
     * estimates as the length; a zero length leaves the vector unchanged. */
   public final void normalize() {
      int maxX = GameMain.chebyshevLength(this.x, this.y);
      int maxY = GameMain.manhattanLength(this.x, this.y);
      // Averages the two estimates to get an approximate length, e.g. (3,4) in real units gives (4
      // + 7) / 2 = 5.5 rather than 5.
      int len = (maxX + maxY) >> 1;
      if (len <= 0) return;
      // The shift is done in int, so components above 2^19 (128.0) overflow before the division.
      this.x = (this.x << 12) / len;
      this.y = (this.y << 12) / len;
   }

   /** Negate both components. */
   public final void negate() {
      this.x = -this.x;
      this.y = -this.y;
   }

   /** Rotate 90 degrees: (x,y) -> (y,-x). */
   public final void rotate90() {
      int oldX = this.x;
      this.x = this.y;
      this.y = -oldX;
   }

   /** Equality. */
   public final boolean isEqualTo(Point2 other) {
      return this.x == other.x && this.y == other.y;
   }
}
