package com.hg.doc;

import com.hg.swing.PathField;
import com.hg.swing.Resource;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;

/**
 * Font style field whose reset opens a popup of toggle buttons, one per style keyword.
 */
final class ElementPropertyPanel$9 extends PathField
{
   private JPopupMenu popupMenu;
   private JToggleButton[] toggleButtons;
   final ElementPropertyPanel panel;

   ElementPropertyPanel$9(ElementPropertyPanel outer)
   {
      this.panel = outer;
   }

   protected void reset()
   {
      int i;

      // The popup and its buttons are built once and reused on later resets.
      if (this.popupMenu == null)
      {
         // icon name, tool tip, style keyword
         String[][] styles = new String[][] {{"bold", "\u7c97\u4f53", "bold"}, {"italic", "\u659c\u4f53", "italic"}, {"underline", "\u4e0b\u5212\u7ebf", "underline"}, {"through", "\u5220\u9664\u7ebf", "throughline"}, {"shadow", "\u9634\u5f71", "shadow"}, {"outline", "\u63cf\u8fb9", "outline"}, {"stress", "\u7740\u91cd\u53f7", "stress"}, {"circle", "\u5e26\u5708\u5b57\u7b26", "circle"}};
         // Three by three grid: eight styles plus the OK button.
         JPanel buttonPanel = new JPanel(new GridLayout(3, 3));
         this.toggleButtons = new JToggleButton[styles.length];

         for (i = 0; i < styles.length; ++i)
         {
            this.toggleButtons[i] = new JToggleButton(Resource.getIcon(styles[i][0]));
            this.toggleButtons[i].setToolTipText(styles[i][1]);
            this.toggleButtons[i].setName(styles[i][2]);
            buttonPanel.add(this.toggleButtons[i]);
         }

         JButton okButton = new JButton(Resource.getIcon("ok"));
         okButton.setToolTipText("\u786e\u5b9a");
         okButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent event)
            {
               ElementPropertyPanel$9.this.applySelection();
            }
         });
         buttonPanel.add(okButton);
         this.popupMenu = new JPopupMenu();
         this.popupMenu.add(buttonPanel);
      }

      String text = this.textField.getText();

      // Buttons are preselected by substring match on the current text, e.g. "bold,italic" selects
      // bold and italic.
      for (i = 0; i < this.toggleButtons.length; ++i)
      {
         this.toggleButtons[i].setSelected(text.indexOf(this.toggleButtons[i].getName()) >= 0);
      }

      // The popup opens just below the fontStyle editor.
      JComponent anchor = this.panel.findPropEditor("fontStyle").component;
      this.popupMenu.show(anchor, 0, anchor.getHeight());
   }

   /**
    * Writes the selected keywords comma separated in button order, e.g. "bold,underline", or an
    * empty text when none is selected, then hides the popup and reports the change.
    */
   protected void applySelection()
   {
      StringBuffer buffer = new StringBuffer();

      for (int i = 0; i < this.toggleButtons.length; ++i)
      {
         if (this.toggleButtons[i].isSelected())
         {
            if (buffer.length() > 0)
            {
               buffer.append(",");
            }

            buffer.append(this.toggleButtons[i].getName());
         }
      }

      this.textField.setText(buffer.toString());
      this.popupMenu.setVisible(false);
      this.fireChanged();
   }
}
