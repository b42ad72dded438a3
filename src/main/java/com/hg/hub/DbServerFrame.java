/*
 * A small window that controls the server from AppDbServer.getInstance. It holds a port field, a
 * toggle for the server's security setting, a button that opens the SQLHUB console, a start/stop
 * button and a memory monitor. serverAction switches the server between started and stopped, reads
 * the port only when starting, and changes the button's icon and tooltip to match. Closing goes
 * through quit, which exits the process only when main launched the frame and otherwise just hides
 * it. showFrame keeps one static instance and calls SysManager.init before building the first one.
 */
package com.hg.hub;

import com.hg.appdb.AppDbServer;
import com.hg.swing.ErrorHandler;
import com.hg.swing.MemoryMonitor;
import com.hg.swing.ReferencedActionListener;
import com.hg.swing.Resource;
import com.hg.swing.SearchTextField;
import com.hg.util.HgException;
import com.hg.util.SysManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.WindowConstants;

public class DbServerFrame extends JFrame
{
    public AppDbServer server;
    private JButton sqlhubButton, serverButton;
    private JToggleButton securityToggle;
    private SearchTextField portField;
    /**
     * Set by main after the frame is shown; quit reads it to choose between exiting and hiding.
     */
    public boolean bMain = false;
    
    public void serverAction ()
    {
        // The server's current port is the default; only the start branch replaces it with the
        // field's value.
        int port = server.getPort ();
        
        //启动
        if (!server.isStart ())
        {
            try
            {
                // The port is read only to start the server.
                port = Integer.parseInt(portField.getText ());   
            }
            catch(Exception ex)
            {
                // Text such as "80a" makes parseInt throw; the error is shown and the server is
                // not started.
                showErr(new Exception("服务端口输入错误",ex));
                return;
            }
            
            try
            {
                // The icon and tooltip change only after start succeeds, so a failed start leaves
                // the button showing start.
                server.start (port);
            }
            catch (HgException ex)
            {
                this.showErr (ex);
                return;
            }
            
            serverButton.setIcon (Resource.getIcon("stop"));
            serverButton.setToolTipText ("停止服务");
        }
        else
        {
            try
            {
                // As with starting, a failed stop returns before the button is switched back to
                // start.
                server.stop ();
            }
            catch (HgException ex)
            {
                this.showErr (ex);
                return;
            }
            
            serverButton.setIcon (Resource.getIcon("start"));
            serverButton.setToolTipText ("启动服务");
        }
    }
    
    
    /**
     * 数据查询服务器管理窗口
     */
    public DbServerFrame ()
    {
        super("虚拟数据库SQLHUB服务器6.9.7");
        
        // The size is set before center, because center places the frame from its current width
        // and height; a 220-pixel width on a 1920-pixel screen gives x = 850.
        this.setSize (220, 100);
        this.center ();
        
        JPanel contentPanel = null;
        
        try
        {
            server = AppDbServer.getInstance ();
        }
        catch (HgException ex)
        {
            showErr (ex);
        }
        
        //sqlhub控制台按钮
        sqlhubButton = new JButton (Resource.getIcon ("sqlhub"));
        sqlhubButton.addActionListener (new ReferencedActionListener (this){
            public void actionPerformed (ActionEvent arg0)
            {
                SqlhubFrame.showFrame ();
            }
        });
        
        //启动/停止服务按钮
        serverButton = new JButton (Resource.getIcon ("start"));
        serverButton.addActionListener (new ReferencedActionListener (this){
            public void actionPerformed (ActionEvent arg0)
            {
                serverAction ();
            }
        });
        
        //服务端口
        portField = new SearchTextField (String.valueOf (server.getPort ()));
        
        //安全服务
        securityToggle = new JToggleButton(Resource.getIcon("lock"));
        securityToggle.setToolTipText ("安全服务");
        
        securityToggle.addActionListener (new ReferencedActionListener (this){
            public void actionPerformed (ActionEvent e)
            {
                applySecurity ();
            }
        });
        
        //内容布局
        contentPanel = new JPanel ();
        
        contentPanel.setLayout (new GridBagLayout ());
        GridBagConstraints constraints = new GridBagConstraints ();
        
        // Row 0 holds the label, the port field, the security toggle and the console button, and
        // the field takes most of the spare width (weight 80 against 10). Rows 1 and 2 span all
        // four columns and hold the start/stop button and the memory monitor.
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weighty = 100;
        
        constraints.gridheight = 1;
        constraints.gridwidth = 1;
        
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 10;
        contentPanel.add (new JLabel ("  服务端口:"), constraints);
        constraints.weightx = 80;
        constraints.gridx = 1;
        contentPanel.add (portField, constraints);
        constraints.weightx = 0;
        constraints.gridx = 2;
        contentPanel.add (securityToggle, constraints);
        constraints.weightx = 0;
        constraints.gridx = 3;
        contentPanel.add (sqlhubButton, constraints);
        
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.gridwidth = 4;
        contentPanel.add (serverButton, constraints);
      
        constraints.gridx = 0;
        constraints.gridy = 2;
        constraints.gridwidth = 4;
        contentPanel.add (new MemoryMonitor (), constraints);

        this.getContentPane ().add (contentPanel, BorderLayout.CENTER);
        // The default close does nothing, so the window listener's call to quit decides between
        // exiting and hiding.
        this.setDefaultCloseOperation (WindowConstants.DO_NOTHING_ON_CLOSE);
        
        this.addWindowListener (new WindowListener ()
        {
            public void windowOpened (WindowEvent e)
            {}

            public void windowClosing (WindowEvent e)
            {
                quit ();
            }

            public void windowClosed (WindowEvent e)
            {}

            public void windowIconified (WindowEvent e)
            {}

            public void windowDeiconified (WindowEvent e)
            {}

            public void windowActivated (WindowEvent e)
            {}

            public void windowDeactivated (WindowEvent e)
            {}
        });
    }
    
    /**
     * 设置安全服务状态
     */
    protected void applySecurity ()
    {
        try {
            // The toggle's selected state after the click is sent to the server as the new
            // security setting.
            server.setSecurity (securityToggle.isSelected ());
        } catch (HgException e) {
            showErr (e);
        }
    }

    /**
     * 系统退出命令
     */
    public void quit ()
    {
        if (bMain) {
            // Only the frame started from main asks for confirmation; a running server is stopped
            // before exit, and a stop failure is shown but still ends in System.exit.
            int ret = JOptionPane.showConfirmDialog (null,
                    "确实要退出吗?", "退出",
                    JOptionPane.YES_NO_OPTION);

            if (ret == JOptionPane.YES_OPTION) {
                try
                {
                    if (server.isStart ())
                        server.stop ();
                }
                catch (Exception ex)
                {
                    showErr (ex);
                }
                System.exit (0);
            }
        } else
            this.setVisible (false);
    }

    public static DbServerFrame serverFrame; 
    public static void showFrame()
    {
        // The frame is built once and reused, so later calls only make it visible again.
        if ( serverFrame == null )
        {
            SysManager.init ();
            serverFrame = new  DbServerFrame ();
        }
        
        serverFrame.setVisible (true);
    }
    
    public static void main(String [] args)
    {   
        showFrame ();
        // bMain is set after showFrame returns, so the frame is already built and visible when it
        // becomes the main window.
        serverFrame.bMain = true;    
    }
    
    /**
     * 设置为居中显示
     */
    public void center ()
    {
        Dimension screenSize = Toolkit.getDefaultToolkit ().getScreenSize ();
        this.setLocation ((screenSize.width - this.getWidth ()) / 2, (screenSize.height - this.getHeight ()) / 2);
    }
    
    /**
     * 显示消息窗口
     */
    public void showMsg (String message)
    {
        // The message dialog is modal and centred over this frame.
        JOptionPane.showMessageDialog (this, message);
    }
    
    /**
     * 显示错误窗口
     */
    public void showErr (Exception e)
    {
        ErrorHandler.showError (this, e);
    }
}
