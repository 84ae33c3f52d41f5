/*
 * Stand-in for the Windows-only JDK class sun.awt.windows.WEmbeddedFrame, the frame a saver draws
 * into inside the screen-saver host's preview window. Here the host window is an X window: the
 * frame is embedded into the window whose id is given and takes that window's size at once, as
 * the Windows frame takes its host window's client size.
 */
package sun.awt.windows;

import java.awt.Rectangle;
import java.lang.reflect.Method;

import sun.awt.X11.XEmbeddedFrame;

public class WEmbeddedFrame extends XEmbeddedFrame {
	public WEmbeddedFrame(long handle) {
		super(handle);
		try {
			Method geometry = Class.forName("sun.awt.X11.XlibUtil")
					.getDeclaredMethod("getWindowGeometry", long.class, int.class);
			geometry.setAccessible(true);
			// Null when the handle names no window.
			Rectangle bounds = (Rectangle) geometry.invoke(null, handle, 1);
			setSize(bounds.width, bounds.height);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
