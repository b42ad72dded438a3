/*
 * Shows heap in use against heap allocated, in kilobytes, in a progress bar refreshed every two
 * seconds by a daemon thread, with a button that asks the JVM to collect garbage. The thread field
 * is the shared handshake: the running thread keeps looping only while the field still points to
 * it, removeNotify clears the field and interrupts it, and addNotify starts a new thread only when
 * the field is empty.
 */
package com.hg.swing;

import com.hg.util.HgException;
import com.hg.util.Log;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * 内存监视控件 <br>
 * 使用线程的方法完成, 每2秒刷新一次显示 <br>
 * 可以手动回收内存 <br>
 */
public class MemoryMonitor extends JPanel implements Runnable
{
    /**
     * Volatile so that a clear done by removeNotify on the event thread is seen by the refresh
     * loop at its next check.
     */
    private volatile Thread thread;

    private JProgressBar progressBar;

    private JButton gcButton;

    public MemoryMonitor()
    {
        super();
        gcButton = new JButton("", Resource.getIcon("refresh"));
        gcButton.setBorder(BorderFactory.createEtchedBorder());
        gcButton.setToolTipText("回收内存");
        gcButton.addActionListener(new ReferencedActionListener(this)
        {
            public void actionPerformed(ActionEvent e)
            {
                // Only a request; the bar shows any drop at the next refresh, up to two seconds
                // later.
                System.gc();
            }
        });
        progressBar = new JProgressBar();
        progressBar.setBorder(BorderFactory.createEtchedBorder());
        setLayout(new BorderLayout());
        add(progressBar, BorderLayout.CENTER);
        add(gcButton, BorderLayout.EAST);
        // The refresh thread starts inside the constructor as a daemon; it stops when the panel
        // is removed from its window and starts again when the panel is added back.
        thread = new Thread(this);
        thread.setDaemon(true);
        thread.start();
        setPreferredSize(new Dimension(150, 20));
    }

    public void addNotify()
    {
        super.addNotify();
        if (thread == null)
        {
            thread = new Thread(this);
            thread.setDaemon(true);
            thread.start();
        }
    }

    public void removeNotify()
    {
        super.removeNotify();
        // The field is cleared before the interrupt so the woken thread finds it is no longer
        // current and leaves the loop instead of sleeping again.
        Thread t = thread;
        thread = null;
        if (t != null)
            t.interrupt();
    }

    public void run()
    {
        boolean worker = Thread.currentThread() == thread;
        while (!worker || Thread.currentThread() == thread)
        {
            Runtime rt = Runtime.getRuntime();
            float free = rt.freeMemory();
            float total = rt.totalMemory();
            // Sizes become whole kilobytes: a total of 268435456 bytes gives 262144 as the bar
            // maximum.
            int total_int = (int) (total / 1024);
            int use_int = (int) ((total - free) / 1024);
            progressBar.setMaximum(total_int);
            progressBar.setValue(use_int);
            String toolTip = "使用"
                    + NumberFormat.getInstance().format(use_int).toString() + "K";
            toolTip += " / ";
            toolTip += "分配"
                    + NumberFormat.getInstance().format(total_int).toString() + "K";
            progressBar.setToolTipText(toolTip);
            try
            {
                if (Thread.currentThread() == thread)
                    Thread.sleep(2000);
            }
            catch (InterruptedException exc)
            {
                // The interrupt sent by removeNotify arrives after the field is cleared, so it is
                // not logged.
                if (Thread.currentThread() == thread)
                    Log.error(HgException.getStackTraceMsg(exc));
            }
        }
    }
}
