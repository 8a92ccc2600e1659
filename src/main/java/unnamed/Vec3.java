/*
 * Integer 3D vector in 12-bit fixed point, where 4096 means 1.0: dot, cross, scale and addScaled
 * shift their products right by 12, and normalize brings the length to 4096. Every method except
 * the getters changes this instance in place.
 */
package unnamed;

public final class Vec3 
{
  public int x;
  public int y;
  public int z;

  public Vec3() {}

  public Vec3(Vec3 other)
  {
    this.x = other.x;
    this.y = other.y;
    this.z = other.z;
  }

  public Vec3(int x, int y, int z)
  {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public final void copyFrom(Vec3 other)
  {
    this.x = other.x;
    this.y = other.y;
    this.z = other.z;
  }

  public final void set(int x, int y, int z)
  {
    this.x = x;
    this.y = y;
    this.z = z;
  }
  
  public final int dot(Vec3 a)
  {
    // Products are widened to long before summing, then shifted back into fixed point.
    return (int)((long) x * a.x + (long) y * a.y + (long) z * a.z >> 12);
  }

  public final void cross(Vec3 a, Vec3 b)
  {
    // With unit inputs, 4096 along x crossed with 4096 along y gives z = 4096.
    this.x = (a.y * b.z - a.z * b.y >> 12);
    this.y = (a.z * b.x - a.x * b.z >> 12);
    this.z = (a.x * b.y - a.y * b.x >> 12);
  }

  public final void add( Vec3 v )
  {
    this.x += v.x;
    this.y += v.y;
    this.z += v.z;
  }

  public final void addScaled( Vec3 v, int scale )
  {
    this.x += v.x * scale >> 12;
    this.y += v.y * scale >> 12;
    this.z += v.z * scale >> 12;
  }

  public final void translate( int dx, int dy, int dz )
  {
    this.x += dx;
    this.y += dy;
    this.z += dz;
  }

  public final void subtract(Vec3 other)
  {
    this.x -= other.x;
    this.y -= other.y;
    this.z -= other.z;
  }
  
  public final void subtractComponents( int dx, int dy, int dz )
  {
    this.x -= dx;
    this.y -= dy;
    this.z -= dz;
  }

  public final void scale(int factor)
  {
    this.x *= factor;
    // For example, x = 8192 scaled by 2048 becomes 4096.
    this.x >>= 12;

    this.y *= factor;
    this.y >>= 12;

    this.z *= factor;
    this.z >>= 12;
  }

  public final void normalize()
  {
    // The math is done in float: (3, 0, 4) has length 5, so the factor is 819.2 and the result is
    // (2457, 0, 3276).
    float normal = 4096.0F / (float)Math.sqrt((long) this.x * this.x + (long) this.y * this.y + (long) this.z * this.z);
    
    this.x = (int)(normal * this.x);
    this.y = (int)(normal * this.y);
    this.z = (int)(normal * this.z);
  }

  public final int length()
  {
    return GameMain.sqrtFast(this.x * this.x + this.y * this.y + this.z * this.z);
  }

  public final int lengthSquared()
  {
    return this.x * this.x + this.y * this.y + this.z * this.z;
  }

  public final void negate()
  {
    this.x = -this.x; this.y = -this.y; this.z = -this.z;
  }
  
  /**
   * Each component is arithmetically shifted right by 2, about a quarter; the argument a is not
   * used.
   */
  public final void quarter( int a )
  {
    this.x >>= 2;
    this.y >>= 2;
    this.z >>= 2;
  }
}
