/*
 * Stand-in for the Windows-only look and feel that the settings dialog asks for; it is the Metal
 * look and feel under the Windows class name.
 */
package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Name and ID stay Metal's, unlike the Windows look and feel.
 */
public class WindowsLookAndFeel extends MetalLookAndFeel {
}
