/*
 * Draws list entries that are themselves panels, giving each the tree selection colours or the
 * tree text colours by its selection state, so the list shows the panel as it was built.
 */
package dravotra;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

class CommandCellRenderer implements ListCellRenderer
{

    public Component getListCellRendererComponent(JList jlist, Object value, int cellIndex, boolean isSelected, boolean cellHasFocus)
    {
        // Any Component value is cast to JPanel, so component entries must be panels.
        if(value instanceof Component) 
        {
            JPanel panel = (JPanel)value;
            panel.setBackground(isSelected ? UIManager.getColor("Tree.selectionBackground") : UIManager.getColor("Tree.textBackground"));
            panel.setForeground(isSelected ? UIManager.getColor("Tree.selectionForeground") : UIManager.getColor("Tree.textForeground"));
            return panel;
        } 
        else
        {
        	return new JLabel("???");
        }
        
    }
}
