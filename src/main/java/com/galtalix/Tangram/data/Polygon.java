/*
 * Holds a polygon as parallel arrays of corner coordinates and tests whether a point lies inside
 * it.
 */
package com.galtalix.Tangram.data;

public class Polygon {

    private int polySides;          //how many corners the polygon has
    private float[] polyX;          //horizontal coordinates of corners
    private float[] polyY;          //vertical coordinates of corners

    /**
     * The arrays are stored as given, not copied, so getXArray, getYArray, setX and setY all act
     * on the caller's arrays; only the first ps corners are used.
     */
    public Polygon(float[] px, float[] py, int ps) {
        polyX = px;
        polyY = py;
        polySides = ps;
    }

    public int	getSides()
    {
        return polySides;
    }

    public float getX(int i)
    {
        return polyX[i];
    }

    public float getY(int i){
        return polyY[i];
    }

    public void setX(int ind, float val){
        polyX[ind] = val;
    }

    public void setY(int ind, float val){
        polyY[ind] = val;
    }

    public float[] getXArray(){
        return polyX;
    }

    public float[] getYArray(){
        return polyY;
    }

    public DoublePoint	getDoublePoint(int i)
    {
        return new DoublePoint(getX(i), getY(i));
    }


    /**
     * Even-odd ray test that counts the edges crossing height y to the left of x. For a square
     * with corners at 0 and 10 and the point (5,5), only the edge at x=0 lies to the left, so one
     * crossing gives true.
     */
    public boolean contains(int x, int y) {
        boolean      oddTransitions = false;
        for( int i = 0, j = polySides -1; i < polySides; j = i++ ) {
            // One end's y is less than y and the other's is not, so the two heights differ and the
            // division below cannot be by zero.
            if( ( polyY[ i ] < y && polyY[ j ] >= y )
                    ||   ( polyY[ j ] < y && polyY[ i ] >= y) ) {
                if( polyX[ i ] + ( y - polyY[ i ] ) / ( polyY[ j ] - polyY[ i ] ) * ( polyX[ j ] - polyX[ i ] ) < x ) {
                    oddTransitions = !oddTransitions;
                }
            }
        }
        return oddTransitions;
    }
}
