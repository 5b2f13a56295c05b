/*
 * Mutable three-component float vector whose operations change the receiver in place rather than
 * returning new objects, so every holder of the same instance sees each update.
 */
package unnamed;

public final class Vector3
{
  public static final Vector3 ZERO = new Vector3(0.0F, 0.0F, 0.0F);
  public float x;
  public float y;
  public float z;
  
  public final void add(float dx, float dy, float dz)
  {
    this.x += dx;
    this.y += dy;
    this.z += dz;
  }
  
  public final void addVector(Vector3 other)
  {
    this.x += other.x;
    this.y += other.y;
    this.z += other.z;
  }
  
  /**
   * Squared distance without the square root. It still ranks distances correctly, because squaring
   * keeps the order of non-negative values.
   */
  public final float distanceSquared(Vector3 other)
  {
    float dx = this.x - other.x;
    float dy = this.y - other.y;
    float dz = this.z - other.z;
    return dx * dx + dy * dy + dz * dz;
  }
  
  public final float length()
  {
    return (float)Math.sqrt(lengthSquared());
  }
  
  public final float lengthSquared()
  {
    float x = this.x;
    float y = this.y;
    float z = this.z;
    return x * x + y * y + z * z;
  }
  
  public final void scale(float factor)
  {
    this.x *= factor;
    this.y *= factor;
    this.z *= factor;
  }
  
  /**
   * Divides by the length and returns the length measured before dividing: for example, (3, 4, 0)
   * returns 5 and becomes (0.6, 0.8, 0). A zero vector is left unchanged and 0 is returned, so
   * there is no division by zero.
   */
  public final float normalize()
  {
    float f = length();
    if (f != 0.0F)
    {
      this.x /= f;
      this.y /= f;
      this.z /= f;
    }
    return f;
  }
  
  public final void set(float x, float y, float z)
  {
    this.x = x;
    this.y = y;
    this.z = z;
  }
  
  public final void copyFrom(Vector3 other)
  {
    this.x = other.x;
    this.y = other.y;
    this.z = other.z;
  }
  
  public final void subtract(Vector3 other)
  {
    this.x -= other.x;
    this.y -= other.y;
    this.z -= other.z;
  }
  
  public final void setZero()
  {
    set(0.0F, 0.0F, 0.0F);
  }
  
  public Vector3() {}
  
  public Vector3(float x, float y, float z)
  {
    set(x, y, z);
  }
}
