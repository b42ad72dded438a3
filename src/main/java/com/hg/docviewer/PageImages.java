/*
 * Picks the image for one frame of a batched page transition, and falls back to a single base
 * image outside the batches.
 */
package com.hg.docviewer;

import java.awt.image.BufferedImage;

public class PageImages {
  private ImageTransition transition;
	public BufferedImage baseImage;
	public int pageWidth = 0, pageHeight = 0;
	public int loadState = -2;
	public int batchStart;
	public int batchSize = 0;
	public int batchCount = 0;
	public int chunkIndex = 0;

	public BufferedImage getFrame(int index, int localIndex) {
		BufferedImage image = null;
		if (loadState != -2) {
			// Example: batchStart 10, batchSize 3, batchCount 2, index 14 and localIndex 5 give
			// frame (4 % 3) * 24 + 5 = 29. An index below batchStart with a bounded count returns
			// null.
			if (batchCount == -1 || index >= batchStart && index - batchStart < batchSize * batchCount) {
				if (transition == null) {
					transition = new ImageTransition(null, baseImage, batchSize
							* 24, loadState);
				}
				image = transition.render(((index - batchStart) % batchSize)
						* 24 + localIndex);
			} else if (index - batchStart >= batchSize * batchCount) {
				image = baseImage;
			}
		} else {
			image = baseImage;
		}
		return image;
	}

	public boolean isBeyondLoaded(int index) {
		return batchCount != -1 && index - batchStart >= batchSize * batchCount;
	}
}
