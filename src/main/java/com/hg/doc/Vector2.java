/*
 * Mutable 2D point with flags marking it locked, visible or relative.
 */
package com.hg.doc;

class Vector2
{
   public boolean locked = false;
   public boolean relative = false;
   public boolean visible = false;
   public double x = 0.0D;
   public double y = 0.0D;

   public Vector2(double x, double y)
   {
      this(x, y, false);
   }

   public Vector2(double x, double y, boolean relative)
   {
      this.x = x;
      this.y = y;
      this.relative = relative;
   }
}
