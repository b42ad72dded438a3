/*
 * A HashMap used as drag-and-drop or clipboard data, where each entry becomes one data flavor
 * named by its key and typed by its value's class.
 */
package com.hg.swing;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.HashMap;

public class TransferableMap extends HashMap
		implements Transferable
{
    DataFlavor[] flavors;

    public DataFlavor[] getTransferDataFlavors() {
        // Flavors are rebuilt on every call in the map's iteration order; values must be non-null,
        // since each value's class sets the flavor type.
        flavors = new DataFlavor[size()];
        int i = 0;
        for (Object key : keySet()) {
            flavors[i] = new DataFlavor(get(key).getClass(), key.toString());
            i++;
        }
        return flavors;
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return true;
    }

    public Object getTransferData(DataFlavor flavor)
            throws UnsupportedFlavorException, IOException {
        // Lookup uses the flavor's human-presentable name, which is the key set in
        // getTransferDataFlavors; an unknown name returns null instead of throwing.
        return get(flavor.getHumanPresentableName());
    }
}
