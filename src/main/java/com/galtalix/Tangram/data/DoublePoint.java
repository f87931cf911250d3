/*
 * A mutable pair of double coordinates, x and y, held in public fields.
 */
package com.galtalix.Tangram.data;

public class DoublePoint {

    public double x;
    public double y;

    public DoublePoint(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
