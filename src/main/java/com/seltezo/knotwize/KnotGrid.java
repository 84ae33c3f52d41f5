package com.seltezo.knotwize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

//this will NOT be a KnotPattern in its own right- rather it will be a set of edges drawn onto a grid.  There is NO requirement that they are connected, or form closed loops, subsets of the full pattern, etc.
class KnotGrid
{
    public int width;
    public int height;
    
    // Each cell is a bitmask of the boundaries that carry an edge:
    // 1 = left, 2 = top, 4 = right, 8 = bottom
    public int[][] grid;
    
    public Set<GridEdge> edges = new HashSet<GridEdge>();
    
    /**
     * Values are unused; the map serves as a weak set so displays that are dropped stop receiving
     * change calls.
     */
    public WeakHashMap<GridDisplay, Object> listeners = new WeakHashMap<GridDisplay, Object>();
    
    public void addListener(GridDisplay listener)
    {
        listeners.put(listener, null);
    }
    
    public void removeListener(GridDisplay listener)
    {
        listeners.remove(listener);
    }
    
    static enum MirrorType { NONE, OPPOSITE, QUAD }
    /**
     * The first entry is always the edge itself. A horizontal edge at (x, y) mirrors to
     * (width-1-x, height-y) because its y counts boundaries (0..height) while x counts cells;
     * vertical edges swap those roles. Example: width 6, height 4, horizontal (1,1) gives (4,3).
     * Mirrors may equal the original on a center line.
     */
    public List<GridEdge> getEdgeMirrors(GridEdge edge, MirrorType type)
    {
        List<GridEdge> ret = new ArrayList<GridEdge>();
        ret.add(edge);
        
        if (edge.isHorizontal)
        {
            // can reflect the x around the center of the board or so that the y is flipped around the horizontal center of the board or both
            if (type != MirrorType.NONE) { ret.add(new GridEdge(width-edge.xStart-1, height - edge.yStart, edge.isHorizontal)); }
            if (type == MirrorType.QUAD)
            {
                ret.add(new GridEdge(width-edge.xStart-1, edge.yStart, edge.isHorizontal));
                ret.add(new GridEdge(edge.xStart, height - edge.yStart, edge.isHorizontal));
            }

        }
        else
        {
            // can reflect the x around the center and/or the y around the center
            if (type != MirrorType.NONE) { ret.add(new GridEdge(width - edge.xStart, height-edge.yStart-1, edge.isHorizontal)); }
            if (type == MirrorType.QUAD)
            {
                ret.add(new GridEdge(width - edge.xStart, edge.yStart, edge.isHorizontal));
                ret.add(new GridEdge(edge.xStart, height-edge.yStart-1, edge.isHorizontal));
            }
        }
        
        return ret;
    }
    
    //adds the edge and returns whether either adjacent cell now has edges on all four sides
    public boolean addEdge(GridEdge edge)
    {
        // The neighbor cell is the one above a horizontal edge or left of a vertical edge, so an
        // edge on the outer boundary (start 0) would index -1; callers must pass interior edges
        // only.
        int xOffset = edge.xStart;
        int yOffset = edge.yStart;
        if (edge.isHorizontal) { yOffset--;}
        else { xOffset --;}

        // The set guard keeps a repeated add from adding the bits twice and corrupting the mask;
        // the 15 test still runs for duplicates.
        if (!edges.contains(edge))
        {
            grid[xOffset][yOffset] += (edge.isHorizontal?8:4);

            grid[edge.xStart][edge.yStart] += (edge.isHorizontal?2:1);
            
            edges.add(edge);
            for(GridDisplay listener: listeners.keySet())
            {
                listener.edgeChanged(edge);
            }
        }
        
        return grid[xOffset][yOffset] == 15 || grid[edge.xStart][edge.yStart] == 15;
    }
    
    public void removeEdge(GridEdge edge)
    {
        // Removing an absent edge does nothing, so the masks never go negative.
        if (!edges.remove(edge)) { return; }
        
        int xOffset = edge.xStart;
        int yOffset = edge.yStart;
        if (edge.isHorizontal) { yOffset--;}
        else { xOffset --;}
        
        
        grid[xOffset][yOffset] -= (edge.isHorizontal?8:4);

        grid[edge.xStart][edge.yStart] -= (edge.isHorizontal?2:1);
        
        for(GridDisplay listener: listeners.keySet())
        {
            listener.edgeChanged(edge);
        }
    }
    
    public KnotGrid(int width, int height)
    {
        this.width = width;
        this.height = height;
        
        // Outer boundary bits are set up front so border cells start closed on their outer sides
        // and never appear in the edge set.
        grid = new int[width][height];
        
        for(int x =0; x < width; x++)
        {
            for(int y=0; y < height; y++)
            {
                if (x == 0) { grid[x][y]++; }
                if (x == width-1) { grid[x][y]+=4; }
                if (y == 0) { grid[x][y]+=2; }
                if (y==height-1) { grid[x][y]+=8; }
            }
        }
    }

}
