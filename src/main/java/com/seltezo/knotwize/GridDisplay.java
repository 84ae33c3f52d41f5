/*
 * A Swing component that draws a KnotGrid as a block of square tiles from a TileCache, one tile
 * per cell, inside its insets. It registers itself with the grid when built, and the grid calls
 * edgeChanged when an edge is added or removed, so only the two cells beside that edge are
 * repainted.
 */
package com.seltezo.knotwize;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JComponent;

class GridDisplay
extends JComponent
{
    KnotGrid grid;
    
    private TileCache tileCache;
    
    /**
     * Grid width and height in tiles times the tile size, plus the insets; for example, a 10 by 6
     * grid with 20-pixel tiles and no insets gives 200 by 120.
     */
    public Dimension getPreferredSize()
    {
        Insets insets = getInsets();
        int size = tileCache.getTileSize();
        return new Dimension(
                insets.left+insets.right+ (size*grid.width),
                insets.top+insets.bottom + (size*grid.height));
    }
    
    protected void paintComponent(Graphics g) 
    {
        Graphics2D g2D = (Graphics2D)g;
        g2D.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        Insets inset = getInsets();
        
        int topY = inset.top;
        {
            // Falls back to the full bounds when there is no clip, so the background fill below
            // still has a rectangle to cover.
            Rectangle clipping = g2D.getClipBounds();
            if (clipping == null)
            {
                clipping = getBounds();
            }
            
            // If the component is opaque, the JComponent's painting mechanism does not clear the component's bounds
            // so we must clear it ourselves
            // we can ignore the border for opaque components because it will fill the entire bounds so cannot be transparent.
            if (this.isOpaque())
            {
                g2D.setColor(this.getBackground());
                g2D.fillRect(clipping.x, clipping.y, clipping.width, clipping.height);
            }
        }
        
        // paints the grid using a tileCache
        for(int y=0; y<grid.height; y++)
        {
            int leftX = inset.left;
            for(int x=0; x<grid.width;x++)
            {
                // The cell's bitmask of 0 to 15 picks the tile, offset by 17 on alternate cells in
                // a checkerboard; cell (1,0) with mask 3 uses tile 20.
                Image img = tileCache.getTile(grid.grid[x][y] + (((x+y)%2==0)?0:17));
                g2D.drawImage(img, leftX, topY, null);
                leftX += tileCache.getTileSize();
            }
            topY += tileCache.getTileSize();
        }
    }
    
    /**
     * Moves back one cell to the neighbor that shares the edge: the cell above for a horizontal
     * edge, the cell to the left for a vertical one.
     */
    public void edgeChanged(GridEdge edge)
    {
        int xOffset = edge.xStart;
        int yOffset = edge.yStart;
        if (edge.isHorizontal) { yOffset--; }
        else { xOffset--; }
        
        Insets inset = getInsets();
        int size = tileCache.getTileSize();
        
        // The area covers both cells: one tile wide and two tall for a horizontal edge, two wide
        // and one tall for a vertical one. A horizontal edge at (2,3) repaints cells (2,2) and
        // (2,3).
        repaint(inset.left+xOffset*size, inset.top+yOffset*size, size+(edge.isHorizontal?0:size), size+(edge.isHorizontal?size:0));
        
    }
    
    public GridDisplay(KnotGrid grid, TileCache tiles)
    {
        super();
        
        this.grid = grid;
        this.tileCache = tiles;
        
        // Registering here means the grid can call edgeChanged as soon as construction is done.
        grid.addListener(this);
    }
}
