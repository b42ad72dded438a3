/*
 * Shows a chart of a row set under a toolbar with a chart type choice, and rebuilds the chart when
 * the row set or the choice changes. refresh removes the old chart view and, when there is both a
 * row set and a selected type, asks ChartBuilder for a new panel and puts it in the center.
 */
package com.hg.hub;

import com.hg.data.RowSet;
import com.hg.swing.ChartBuilder;
import com.hg.swing.ChartTypes;
import com.hg.swing.ChoiceBox;
import com.hg.swing.ChoiceItem;
import com.hg.swing.ErrorHandler;
import com.hg.util.HgException;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 * 图表面板
 */
public class ChartPanel extends JPanel
{
    private RowSet rowSet;
    private JPanel chartView;
    private ChoiceBox chartTypeBox;
    

    /**
     * 设置作图的记录集
     * @param rowSet
     */
    public void setRowSet(RowSet rowSet)
    {
        this.rowSet = rowSet;
        this.refresh ();
    }
    
    /**
     * 刷新图表展示
     */
    public void refresh ()
    {
    	// The old view is removed before the early return, so with no row set or no type the panel
    	// shows no chart rather than an old one.
    	if (chartView != null)
    		this.remove (chartView);
    	
        if (this.rowSet == null || chartTypeBox.getSelectedItem () == null ) return;
        try
        {
            if (chartView != null)
                this.remove (chartView);
            
            // The chart type comes from the selected choice's key; the title is empty.
            chartView = new ChartBuilder().createChartPanel (rowSet, "", ((ChoiceItem)chartTypeBox.getSelectedItem ()).key);
            // The chart fills the center, below the toolbar in the north.
            this.add (chartView, BorderLayout.CENTER);
            chartView.updateUI ();
        }
        catch (HgException e)
        {
            ErrorHandler.showError (e);
        }
    }
    
    public ChartPanel ()
    {
        super (new BorderLayout ());
        
        JToolBar chartHeader = new JToolBar ();
        chartHeader.setLayout (new FlowLayout (FlowLayout.LEFT, 0, 0));
        
        this.chartTypeBox = ChartTypes.createChartTypeBox ();
        chartTypeBox.addActionListener (new ActionListener (){
            public void actionPerformed(ActionEvent e)
            {
                refresh ();
            }
        });
        // If this selection fires the listener, refresh returns early because rowSet is still
        // null; the first chart appears on setRowSet.
        chartTypeBox.setSelectedIndex (1);
        
        chartHeader.add (new JLabel ("图表类型:"));
        chartHeader.add (chartTypeBox);
        this.add (chartHeader, BorderLayout.NORTH);
    }

}
