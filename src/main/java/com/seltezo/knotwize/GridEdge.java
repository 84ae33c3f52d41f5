/*
 * Identifies one boundary between grid cells by a start cell and an orientation, with value
 * equality so that KnotGrid can keep its edges in a HashSet.
 */
package com.seltezo.knotwize;

class GridEdge {
    int xStart;
    int yStart;
    boolean isHorizontal;
    
    public GridEdge(int xStart, int yStart, boolean isHorizontal)
    {
        this.xStart = xStart;
        this.yStart = yStart;
        this.isHorizontal = isHorizontal;
    }
    
    public boolean equals(Object obj)
    {
        if (obj.getClass() != this.getClass()) { return false; }
        
        GridEdge edge = (GridEdge)obj;
        if (edge.xStart != this.xStart ||
                edge.yStart != this.yStart ||
                edge.isHorizontal != this.isHorizontal) { return false; }
        
        return true;
    }
    public int hashCode()
    {
        // For example, (1,2) horizontal hashes to 41+34+5 = 80.
        return xStart*41 + yStart*17 +(isHorizontal?5:0);
    }
    public String toString()
    {
        return "{Edge:" + xStart + ":" + yStart + (isHorizontal?":Horizontal}":":Vertical}");
    }

}
