/*
 * Shows a date text field with a button that opens a calendar popup, and writes the picked date
 * back in the "yyyy-MM-dd" form. Every picker shares one static popup and one calendar. Pressing
 * the button seeds the calendar from the current value and shows the popup under the pressed
 * picker. The static applyDate then finds that picker through the popup's invoker, stores the
 * formatted date and hides the popup. When an Annotation is given, it supplies and receives the
 * value in place of the text field.
 */
package com.hg.docviewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.border.Border;

public class DatePicker extends JComponent implements ActionListener
{
    private JTextField textField;
    private JButton button;
    
    /**
     * Optional; when set, its getValue seeds the calendar and its setValue takes the picked date,
     * so the text field is not written directly, and it is also registered as a focus listener on
     * the text field.
     */
    private Annotation listener;
    
    /**
     * Built once in the static block and shared by all pickers; only one popup can be open at a
     * time.
     */
    private static JPopupMenu popup;
    private static TextValue calendar;
    
    /**
     * Used both to parse the current value and to format the chosen date, so the two must match.
     */
    private static String datePattern = "yyyy-MM-dd";
    
    static
    {
        popup = new JPopupMenu();
        popup.setLayout(new BorderLayout());
        calendar = new TextValue();
        popup.add(calendar);
    }
    
    public DatePicker()
    {
        this(null);
    }
    
    public DatePicker(Annotation listener)
    {
        this.listener = listener;
        setLayout(new BorderLayout());
        
        textField = new JTextField();
        if (this.listener != null) textField.addFocusListener(listener);
        add(textField, BorderLayout.CENTER);
        
        button = new JButton(Resource.getIcon("date"));
        button.setBorder(null);
        button.addActionListener(this);
        add(button, BorderLayout.EAST);
    }
    
    public static void applyDate(Date date)
    {
        // The invoker is the picker passed to popup.show in actionPerformed, so the date goes to
        // the picker whose button was pressed last.
        DatePicker picker = (DatePicker)popup.getInvoker();
        if (picker.listener != null)
        {
            picker.listener.setValue(new SimpleDateFormat(datePattern).format(date));
        }
        else
        {
            picker.textField.setText(new SimpleDateFormat(datePattern).format(date));
        }
        popup.setVisible(false);
    }
    
    public void setText(String text)
    {
        textField.setText(text);
    }
    
    public String getText()
    {
        return textField.getText();
    }
    
    /**
     * These overrides pass each property on to the child components instead of the container
     * itself, so callers style the field and button through the picker.
     */
    public void setEnabled(boolean e)
    {
        textField.setEnabled(e);
        button.setEnabled(e);
    }
    
    public void setToolTipText(String text)
    {
        textField.setToolTipText(text);
    }
    
    public void setBackground(Color bg)
    {
        textField.setBackground(bg);
        button.setBackground(bg);
    }
    
    public void setForeground(Color fg)
    {
        textField.setForeground(fg);
    }
    
    public void setBorder(Border b)
    {
        textField.setBorder(b);
    }
    
    public void setFont(Font f)
    {
        textField.setFont(f);
    }
    
    public void actionPerformed(ActionEvent ae)
    {
        try {
            // Reads from the listener when present, otherwise from the text field.
            calendar.setDate(new SimpleDateFormat(datePattern).parse(listener != null ? listener.getValue() : textField.getText()));
        }
        catch (ParseException pe) {
            // Empty or badly formed text, such as "05/03", falls back to today's date.
            calendar.setDate(new java.util.Date());
        }
        
        // Placing the popup at y equal to this component's height opens it just below the field.
        popup.show(this, 0, getHeight());
    }
}
