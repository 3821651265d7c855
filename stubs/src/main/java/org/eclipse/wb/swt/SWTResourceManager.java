/*
 * Stand-in for WindowBuilder's generated SWTResourceManager helper, which no registry serves. It
 * holds only the two members that NTLMMessageInspector calls.
 */
package org.eclipse.wb.swt;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class SWTResourceManager {

	/**
	 * Loads the image from a class-path resource of the given class, e.g. "/icons/WindowIcon.png".
	 */
	public static Image getImage(Class<?> aClass, String aPath) {
		try (InputStream stream = aClass.getResourceAsStream(aPath)) {
			return new Image(Display.getCurrent(), stream);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Makes a new font on the current display for each call. Nothing disposes it; it lives until the
	 * program ends.
	 */
	public static Font getFont(String aName, int aSize, int aStyle) {
		return new Font(Display.getCurrent(), aName, aSize, aStyle);
	}
}
