/*
 * File-chooser accessory that previews the selected image. Each chooser property change that
 * brings a new selected path starts a thread that reads the file with ImageIO. The result is shown
 * only if that path is still selected, so a slower load for an older selection is dropped. Two
 * radio buttons switch the panel between fitting the image and showing it at actual size.
 */
package com.hg.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

public class ImagePreview extends JComponent implements Runnable,
	PropertyChangeListener, ActionListener {

	public JFileChooser fileChooser;
	private ImagePanel preview;
	private JRadioButton autoScaleButton;

	/**
	 * Path most recently sent for loading; it decides both whether a load starts and whether its
	 * result is accepted.
	 */
	private String currentPath;

	/**
	 * Creates an image preview accessory for the given JFileChooser.
	 * @param fileChooser The parent JFileChooser.
	 */
	public ImagePreview(JFileChooser fileChooser) {
		super();
		this.fileChooser = fileChooser;
		this.setLayout(new BorderLayout());
		this.preview = new ImagePanel();
		this.add(new JScrollPane(preview), BorderLayout.CENTER);
		ButtonGroup g = new ButtonGroup();
		this.autoScaleButton = new JRadioButton("自动缩放");
		g.add(autoScaleButton);
		autoScaleButton.addActionListener(this);
		autoScaleButton.setSelected(true);
		JRadioButton button = new JRadioButton("实际大小");
		g.add(button);
		button.addActionListener(this);
		JPanel control = new JPanel(new FlowLayout(FlowLayout.CENTER,0,0));
		control.add(autoScaleButton);
		control.add(button);
		control.setBorder(BorderFactory.createEtchedBorder());
		this.add(control,BorderLayout.NORTH);
		this.setPreferredSize(new Dimension(200, 0));
		// Stays hidden until an image has loaded.
		this.setVisible(false);
	}

	/**
	 * Shows the image if it still belongs to the selected file.
	 * @param image
	 */
	protected void setImage(BufferedImage image) {
		File f = fileChooser.getSelectedFile();
		// A null image, from a failed read or a file ImageIO cannot decode, hides the whole
		// accessory.
		if (f != null && f.getPath().equals(currentPath)) {
			preview.image = image;
			// Resizing to the preferred size lets the scroll pane scroll in actual-size mode.
			preview.setSize(preview.getPreferredSize());
			setVisible(preview.image != null);
			preview.repaint();
		}
	}

	public void propertyChange(PropertyChangeEvent arg0) {
		File f = fileChooser.getSelectedFile();
		// Re-selecting the same path starts no new load.
		if (f != null && !f.getPath().equals(currentPath)) {
			currentPath = f.getPath();
			Thread thread = new Thread(this);
			thread.start();
		}
	}

	public void run() {
		try {
			setImage(javax.imageio.ImageIO.read(fileChooser.getSelectedFile()));
		} catch (IOException e) {
			setImage(null);
		}
	}

	/**
	 * Reapplies the current image in the new mode; setImage still checks that the selected path
	 * matches.
	 */
	public void actionPerformed(ActionEvent e) {
		preview.fit = autoScaleButton.isSelected();
		setImage(preview.image);
	}

}
