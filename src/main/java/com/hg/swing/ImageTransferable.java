/*
 * Clipboard wrapper that offers one image under DataFlavor.imageFlavor and rejects any other
 * flavor with UnsupportedFlavorException.
 */
package com.hg.swing;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
 * 图像剪贴内容
 */
public class ImageTransferable implements Transferable {
	private Image image;

	public ImageTransferable(Image image) {
		this.image = image;
	}

	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { DataFlavor.imageFlavor };
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return DataFlavor.imageFlavor.equals(flavor);
	}

	public Object getTransferData(DataFlavor flavor)
			throws UnsupportedFlavorException, IOException {
		if (!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}
		// The image given to the constructor is returned for every request.
		return image;
	}
}
