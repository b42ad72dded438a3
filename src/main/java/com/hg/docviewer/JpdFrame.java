/*
 * Standalone window holding a JpdViewer; main shows it maximized, exits the program on close, and
 * opens the first command-line argument if one is given.
 */
package com.hg.docviewer;

import javax.swing.JFrame;

public class JpdFrame extends JFrame{
	public JpdViewer viewer = new JpdViewer();
	
	public JpdFrame(){
		super();
		viewer.setFrame(this);
		getContentPane().add(viewer);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}
	
	public static void main(String[] args){
		JpdFrame f = new JpdFrame();
		f.setVisible(true);
		f.setBounds(0, 0, 800, 600);
		f.setExtendedState(JFrame.MAXIMIZED_BOTH);
		if (args.length > 0){
			f.viewer.open(args[0]);
		}
	}
}
