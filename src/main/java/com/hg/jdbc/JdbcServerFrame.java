/*
 * A small Swing window that starts and stops a JdbcServer on a port the user types, loads extra
 * jar or zip libraries at run time, opens a second frame through reflection, and shows a memory
 * monitor. showFrame creates one shared frame on its first call and shows the same one afterwards.
 * The toggle button's icon and tooltip change only after a start or stop succeeds, so they follow
 * the server's state. When launched through main, closing asks for confirmation, stops the server
 * and ends the JVM; otherwise closing only hides the window.
 */
package com.hg.jdbc;

import com.hg.swing.ErrorHandler;
import com.hg.swing.ExtensionFileFilter2;
import com.hg.swing.MemoryMonitor;
import com.hg.swing.ReferencedActionListener;
import com.hg.swing.Resource;
import com.hg.swing.SearchTextField;
import com.hg.util.HgException;
import com.hg.util.ReflectUtil;
import com.hg.util.SysManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public  class JdbcServerFrame extends JFrame{
	public JdbcServer server;
	private JButton addJarButton ;
	private JButton serverToggleButton;
	private SearchTextField portField;
	public boolean bMain=false;
	private JButton sqlHubButton;
	
	//启动按钮动作
	public void serverAction(){
		int port = server.getPort();
		if ( ! server.isStart() ) {
			// The port field is read only to start; a parse failure returns before touching the
			// server, so its state and the button stay unchanged.
			try{
				port = Integer.parseInt(portField.getText());	
			}catch(Exception e){
				showErr(new Exception("服务端口输入错误",e));
				return;
			}
			try {
				server.start(port);
			} catch (HgException e1) {
				showErr(e1);
				return;
			}
			serverToggleButton.setIcon(Resource.getIcon("stop"));
			serverToggleButton.setToolTipText("停止服务");
		}else{
			// If stopping throws, the method returns before swapping the icon, so the button still
			// offers "stop".
			try {
				server.stop();
			} catch (HgException e1) {
				showErr(e1);
				return;
			}
			serverToggleButton.setIcon(Resource.getIcon("start"));
			serverToggleButton.setToolTipText("启动服务");			
		}
	}
	
	public JdbcServerFrame(){
		super("JDBC服务器6.9.7");
		setSize(240,100);
		center();
		try {
			server = new JdbcServer();
		} catch (HgException e1) {
			showErr(e1);
		}
		sqlHubButton = new JButton(Resource.getIcon("sqlhub"));
		sqlHubButton.addActionListener(new ReferencedActionListener(this){
			public void actionPerformed(ActionEvent e){
				
				try {
					// The class is looked up by name when clicked, so it only needs to be on the
					// classpath at that moment, for instance after loading its jar with the button
					// below.
					ReflectUtil.invokeStatic("com.hg.hub.SqlhubFrame", "showFrame");
				} catch (HgException e1) {
					ErrorHandler.showError(e1);					
				}				
			}
		});		
			
		addJarButton = new JButton(Resource.getIcon("addjar"));
		addJarButton.setToolTipText("加载java程序库");
		addJarButton.addActionListener(new ReferencedActionListener(this) {
		    public void actionPerformed(ActionEvent e) {
			    JFileChooser fileChooser = new JFileChooser();
				ExtensionFileFilter2 jarFilter = new ExtensionFileFilter2("jar","jar程序包");
				
				fileChooser.addChoosableFileFilter(jarFilter);
				fileChooser.addChoosableFileFilter(new ExtensionFileFilter2("zip","zip程序包"));
				
				
				fileChooser.setFileFilter(jarFilter);
				fileChooser.setDialogTitle("打开");
				fileChooser.setMultiSelectionEnabled(true);							
				
				// Zero is JFileChooser.APPROVE_OPTION. Each file is added separately: one that
				// fails shows its error and the loop goes on, and the completion message appears
				// either way.
				if(fileChooser.showOpenDialog(null) == 0){
					File files[]=fileChooser.getSelectedFiles();				
				    for(int i=0;i<files.length;i++){
				    	try {
				    		ReflectUtil.addLibrary(files[i].getPath());
						} catch (Exception e2) {
							ErrorHandler.showError(e2);
						}	
				    }	
				    JOptionPane.showMessageDialog(null,"加载完成");
				}
				
			}
		});		
		serverToggleButton = new JButton(Resource.getIcon("start"));
		serverToggleButton.addActionListener(new ReferencedActionListener(this){
			public void actionPerformed(ActionEvent e){
				serverAction();
			}
		});
		portField = new  SearchTextField(String.valueOf(server.getPort()));
		JPanel jPanel=new javax.swing.JPanel();
		jPanel.setLayout(new java.awt.GridBagLayout());
		// Row 0 holds the label, port field and two buttons, and rows 1 and 2 span all four
		// columns. Spare width is split 10:80 between label and field, while the buttons keep
		// their preferred width.
		GridBagConstraints c = new  GridBagConstraints();
		c.fill = c.BOTH;
		c.weighty = 100;
		c.gridheight = 1;
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy =0;
		c.weightx = 10;
		jPanel.add(new JLabel("  服务端口:"),c);
		c.weightx = 80;
		c.gridx = 1;
		jPanel.add(portField, c);
		
		c.weightx = 0;
		c.gridx = 2;
		jPanel.add(addJarButton, c);
		
		c.weightx = 0;
		c.gridx =3;
		jPanel.add(sqlHubButton, c);
		
		
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth=4;
		jPanel.add(serverToggleButton, c);
		
		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth=4;
		jPanel.add(new MemoryMonitor(), c);
		
		getContentPane().add(jPanel, BorderLayout.CENTER);	
		
		// Default closing is turned off so that the close box goes through quit(), where the
		// standalone case can confirm and stop the server.
		this.setDefaultCloseOperation(   WindowConstants.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new   java.awt.event.WindowListener() {
			public void   windowIconified(WindowEvent   e1)   {  }
			public void   windowDeiconified(WindowEvent   e1)   {  }
			public void   windowDeactivated(WindowEvent   e1)   {  }
			public void   windowClosing(WindowEvent   e1)   {
				  quit();
			}
			public void   windowClosed(WindowEvent   e1)   {  }
			
			public void   windowActivated(WindowEvent   e1)   {  }
			public void   windowOpened(WindowEvent   e1)   {  }
		});								
	}
	/**
	 * In the hidden-window case the server is left running, and showFrame can show the window
	 * again.
	 */
	public void quit(){
		if(bMain){
			if(JOptionPane.showConfirmDialog(null,"确实要退出吗?","退出",JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION)				 
				 {
					try{
						if(server.isStart()){
							server.stop();
						}
					}catch(Exception e){	
						showErr(e);
					}
					// Exit runs even when stopping failed, after its error has been shown.
					System.exit(0);
				 }
		}else{
			setVisible(false);
		}

	}
	public static JdbcServerFrame serverFrame;
	/**
	 * SysManager.init() runs only before the first frame is built, not on later calls.
	 */
	public static void showFrame(){
		
	    if ( serverFrame==null ) {
	    	SysManager.init();
	    	serverFrame = new JdbcServerFrame();
	    };
	    
	    serverFrame.setVisible(true);	    	    
	}
	
	public static void main(String[] args) {
		showFrame();
		// Set after showFrame, so it affects only quit's behaviour, not how the window is built or
		// shown.
		serverFrame.bMain=true;
	}
	
	
	
	public  void center(){
		Dimension   screenSize   =   Toolkit.getDefaultToolkit().getScreenSize();
		// Uses the current size, so it must follow setSize: a 240x100 frame on a 1920x1080 screen
		// lands at (840, 490).
		this.setLocation((screenSize.width   -   this.getWidth())/2,   (screenSize.height   -   this.getHeight())/2);
		
	}
	
	public void showMsg(String msg){
		JOptionPane.showMessageDialog(this,msg);
	}
	
	public void showErr(Exception e){
		// Passes this frame as the dialog owner, unlike the listeners above, which call
		// ErrorHandler without an owner.
		ErrorHandler.showError(this, e);
	}
}
