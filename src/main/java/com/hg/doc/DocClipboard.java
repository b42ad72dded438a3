/*
 * Places a document element on the system clipboard with two flavors. rectFlavor returns the
 * element object and the string flavor returns its toString; any other flavor throws
 * UnsupportedFlavorException.
 */
package com.hg.doc;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * 把元素放到系统剪贴板; 粘贴时以rectFlavor取回同一个元素.
 */
public class DocClipboard {
	public static final DataFlavor rectFlavor = new DataFlavor(DocElement.class, "XDOC元素");

	public static void copy(final DocElement element) {
		Transferable t = new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[]{rectFlavor, DataFlavor.stringFlavor};
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return rectFlavor.equals(flavor) || DataFlavor.stringFlavor.equals(flavor);
			}

			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
				if (rectFlavor.equals(flavor)) {
					return element;
				} else if (DataFlavor.stringFlavor.equals(flavor)) {
					return element.toString();
				}
				throw new UnsupportedFlavorException(flavor);
			}
		};
		// With a null owner, no object is told when other contents replace this one.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(t, null);
	}
}
