/*
 * Stores and loads named color schemes in the user preferences tree, each as its own node under
 * prefsPath/schemes/<name>, holding three RGB colors and a background style number. Callers pass
 * the same prefsPath to every static method, so all of them work on one shared node. list seeds
 * five default schemes the first time the schemes node is missing, then returns the names of the
 * child nodes. get rebuilds a ColorScheme from a node, put writes one, and delete removes one.
 */
package com.seltezo.knotwize;

import java.awt.Color;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class ColorScheme
{
    /**
     * Name of the child node, under the caller's prefsPath, that holds one child node per scheme.
     */
    public static final String PREFS_SCHEME_SUBNODE = "schemes";
    
    private String name;
    private Color main;
    private Color border;
    private Color contrast;
    private int backgroundStyle;
    
    public String getName() { return name; }
    public Color getMain() { return main; }
    public Color getBorder() { return border; }
    public Color getContrast() { return contrast; }
    public int getBackgroundStyle() { return backgroundStyle; }
    
    /**
     * Parameters come in the order main, contrast, border, unlike the order of the fields, and get
     * and initialize pass them in that order.
     */
    public ColorScheme(String name, Color main, Color contrast, Color border, int backgroundStyle)
    {
        this.name = name;
        this.main = main;
        this.contrast = contrast;
        this.border = border;
        this.backgroundStyle = backgroundStyle;
    }
    
    /**
     * Returns false both when the node is absent and when the backing store fails, so callers
     * cannot tell the two apart.
     */
    public static boolean exists(String prefsPath, String name)
    {
        try
        {
            Preferences prefs = Preferences.userRoot().node(prefsPath);
            String schemeName = PREFS_SCHEME_SUBNODE + "/" + name;
            if (!prefs.nodeExists(schemeName)) { return false; }
            return true;
        }
        catch (BackingStoreException e)
        {
            return false;
        }
    }
    
    /**
     * Returns null if no node exists for the name or the store fails; a node that exists but lacks
     * keys still yields a scheme filled with the defaults below.
     */
    public static ColorScheme get(String prefsPath, String name)
    {
        try
        {
            Preferences prefs = Preferences.userRoot().node(prefsPath);
            String schemeName = PREFS_SCHEME_SUBNODE + "/" + name;
            if (!prefs.nodeExists(schemeName)) { return null; }
            Preferences schemePrefs = prefs.node(schemeName);
            
            // Each default is used only for a key that is missing in an existing node.
            Color main = new Color(schemePrefs.getInt("main color", 0x00FF00));
            Color contrast = new Color(schemePrefs.getInt("contrast color", 0x00FFFF));
            Color border = new Color(schemePrefs.getInt("border color", 0x000000));
            int backgroundStyle = schemePrefs.getInt("background style", 1);
            
            return new ColorScheme(name, main, contrast, border, backgroundStyle);
        }
        catch(BackingStoreException e)
        {
            return null;
        }
    }
    
    /**
     * When the schemes node is absent, initialize is called first, so a fresh store returns the
     * five default names rather than an empty array.
     */
    static String[] list(String prefsPath)
    {
        Preferences prefs = Preferences.userRoot().node(prefsPath);
        
        try
        {
            if (!prefs.nodeExists(PREFS_SCHEME_SUBNODE))
            {
                initialize(prefsPath);
            }
            
            return prefs.node(PREFS_SCHEME_SUBNODE).childrenNames();
        }
        catch (BackingStoreException e)
        {
            return new String[0];
        }
    }
    /**
     * Writes each default through put; any scheme already stored under one of these names gets its
     * values overwritten.
     */
    private static void initialize(String prefsPath)
    {
        // initialize default color schemes
        new ColorScheme("Grape Ape", new Color(0xF97FF8), new Color(0x66FF), new Color(0xC758F4), 0).put(prefsPath);
        new ColorScheme("Monochrome", Color.WHITE, Color.WHITE, Color.BLACK, 1).put(prefsPath);
        new ColorScheme("July 4th", Color.RED, Color.BLUE, Color.WHITE, 2).put(prefsPath);
        new ColorScheme("Pittsburgh Pride", new Color(0xFFC000), new Color(0xFFC000), new Color(0x3080), 1).put(prefsPath);
        new ColorScheme("Haunted Mine", new Color(0x1A1A1A), new Color(0x262600), new Color(0x260000), 1).put(prefsPath);
    }
    
    /**
     * prefs.node creates the scheme node if it is absent, and each putInt replaces a stored value.
     * Colors are saved as getRGB ints, which get reads back with new Color(int).
     */
    public void put(String prefsPath)
    {
        Preferences prefs = Preferences.userRoot().node(prefsPath);
        String schemeName = PREFS_SCHEME_SUBNODE + "/" + name;
        Preferences schemePrefs = prefs.node(schemeName);
        
        schemePrefs.putInt("main color", main.getRGB());
        schemePrefs.putInt("contrast color", contrast.getRGB());
        schemePrefs.putInt("border color", border.getRGB());
        schemePrefs.putInt("background style", backgroundStyle);
    }
    
    /**
     * Does nothing when the scheme node is absent, and on a backing store failure the exception is
     * swallowed.
     */
    public static void delete(String prefsPath, String name)
    {
        try
        {
            Preferences prefs = Preferences.userRoot().node(prefsPath);
            String schemeName = PREFS_SCHEME_SUBNODE + "/" + name;
            if (!prefs.nodeExists(schemeName)) { return; }
            Preferences schemePrefs = prefs.node(schemeName);
            
            schemePrefs.removeNode();
        }
        catch(BackingStoreException e) { }
        
    }
}
