/*
 * Writes radial and linear gradient paints to a binary stream and reads them back. Each record is
 * an int tag (3 radial, 4 linear), two points as double pairs, and a count-prefixed fractions
 * array and colors array. Cycle method and colour space enum names follow, then the transform, and
 * for radial paints a trailing float radius. readPaint expects the caller to have consumed the tag
 * already and reads the fields in the same order. Writing uses StreamWriter helpers and reading
 * uses OpReader helpers, so their encodings of strings, colors and transforms must agree.
 */
package com.hg.docviewer;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PaintSerializer
{
    /**
     * A Paint that is neither radial nor linear gradient writes nothing at all, not even a tag.
     */
    public static void writePaint(DataOutputStream out, Paint paint) throws IOException
    {
        if (paint instanceof RadialGradientPaint)
        {
            RadialGradientPaint radial = (RadialGradientPaint)paint;
            out.writeInt(3);
            // Radial writes centre then focus; the linear branch writes start then end in the same
            // slots.
            writePoint(out, radial.getCenterPoint());
            writePoint(out, radial.getFocusPoint());
            writeFloats(out, radial.getFractions());
            writeColors(out, radial.getColors());
            StreamWriter.writeString(out, radial.getCycleMethod().name());
            StreamWriter.writeString(out, radial.getColorSpace().name());
            StreamWriter.writeTransform(out, radial.getTransform());
            // The radius comes last, after the transform, which is where readPaint picks it up.
            out.writeFloat(radial.getRadius());
        }
        else if (paint instanceof LinearGradientPaint)
        {
            LinearGradientPaint linear = (LinearGradientPaint)paint;
            out.writeInt(4);
            writePoint(out, linear.getStartPoint());
            writePoint(out, linear.getEndPoint());
            writeFloats(out, linear.getFractions());
            writeColors(out, linear.getColors());
            StreamWriter.writeString(out, linear.getCycleMethod().name());
            StreamWriter.writeString(out, linear.getColorSpace().name());
            StreamWriter.writeTransform(out, linear.getTransform());
        }
    }
    
    /**
     * A count prefix lets the reader know how many colors follow; an empty array writes just 0.
     */
    private static void writeColors(DataOutputStream out, Color[] colors) throws IOException
    {
        out.writeInt(colors.length);
        for (int i = 0; i < colors.length; i++)
        {
            StreamWriter.writeColor(out, colors[i]);
        }
    }

    private static void writeFloats(DataOutputStream out, float[] floats) throws IOException
    {
        out.writeInt(floats.length);
        for (int i = 0; i < floats.length; i++)
        {
            out.writeFloat(floats[i]);
        }
    }

    private static void writePoint(DataOutputStream out, java.awt.geom.Point2D point) throws IOException
    {
        out.writeDouble(point.getX());
        out.writeDouble(point.getY());
    }
    
    private static Point2D readPoint(DataInputStream in) throws IOException
    {
        // Java evaluates arguments left to right, so x is read before y, matching writePoint.
        return new Point2D.Double(in.readDouble(), in.readDouble());
    }

    /**
     * type is the tag already read from the stream; 3 builds a radial paint and any other value a
     * linear one.
     */
    public static Paint readPaint(DataInputStream dis, int type) throws IOException
    {
        Point2D p1 = readPoint(dis);
        Point2D p2 = readPoint(dis);
        float[] fractions = readFloats(dis);
        Color[] colors = readColors(dis);
        // Names go through valueOf, so an unknown name throws IllegalArgumentException rather than
        // IOException.
        String cycleMethod = OpReader.readString(dis);
        String colorSpace = OpReader.readString(dis);
        AffineTransform transform = OpReader.readTransform(dis);
        
        MultipleGradientPaint paint;
        
        if (type == 3)
        {
            // The radius is read here, after the transform, matching the order of writePaint.
            paint = new RadialGradientPaint(p1, dis.readFloat(), p2, fractions, colors,
                    MultipleGradientPaint.CycleMethod.valueOf(cycleMethod),
                    MultipleGradientPaint.ColorSpaceType.valueOf(colorSpace), transform);
        }
        else
        {
            paint = new LinearGradientPaint(p1, p2, fractions, colors,
                    MultipleGradientPaint.CycleMethod.valueOf(cycleMethod),
                    MultipleGradientPaint.ColorSpaceType.valueOf(colorSpace), transform);
        }
        
        return paint;
    }

    private static Color[] readColors(DataInputStream dis) throws IOException
    {
        int count = readCount(dis);
        ArrayList<Color> colors = new ArrayList<Color>();
        for (int i = 0; i < count; i++)
        {
            colors.add(OpReader.readColor(dis));
        }
        return colors.toArray(new Color[colors.size()]);
    }

    /**
     * A negative count is rejected with an IOException before any loop runs; 0 yields an empty
     * array.
     */
    private static int readCount(DataInputStream dis) throws IOException
    {
        int count = dis.readInt();
        if (count < 0)
        {
            throw new IOException("Invalid array length: " + count);
        }
        return count;
    }

    private static float[] readFloats(DataInputStream dis) throws IOException
    {
        int count = readCount(dis);
        // Values are gathered into a list as they are read, then copied into the primitive array
        // returned to the gradient constructor.
        ArrayList<Float> values = new ArrayList<Float>();
        for (int i = 0; i < count; i++)
        {
            values.add(dis.readFloat());
        }
        float[] fractions = new float[values.size()];
        for (int i = 0; i < fractions.length; i++)
        {
            fractions[i] = values.get(i);
        }
        return fractions;
    }
}
