/*
 * List that is itself transferable, offering one data flavor per element so that each element can
 * be fetched on its own.
 */
package com.hg.swing;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;

public class ListTransferable extends ArrayList implements Transferable {
	DataFlavor[] flavors;

	public DataFlavor[] getTransferDataFlavors() {
		flavors = new DataFlavor[size()];
		for (int i = 0; i < size(); i++) {
			// Each flavor uses the element's class and its index as presentable name, e.g. "1" for
			// the second element. getTransferData parses that name back into the index, and
			// isDataFlavorSupported also compares names because elements of the same class have
			// equal flavors.
			flavors[i] = new DataFlavor(get(i).getClass(), String.valueOf(i));
		}
		return flavors;
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		DataFlavor[] supported = getTransferDataFlavors();
		for (int i = 0; i < supported.length; i++) {
			if (supported[i].equals(flavor)
				&& supported[i].getHumanPresentableName().equals(flavor.getHumanPresentableName())) {
				return true;
			}
		}
		return false;
	}

	public Object getTransferData(DataFlavor flavor)
		throws UnsupportedFlavorException,
		IOException {
		return get(Integer.parseInt(flavor.getHumanPresentableName()));
	}

}
