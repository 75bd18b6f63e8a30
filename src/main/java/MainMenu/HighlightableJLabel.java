/*
 * A label that carries a file name and turns a 5-pixel blue border on and off with each click.
 * Callers read isSelected and getFilename to find the files the user picked; only mouseClicked
 * reacts to the mouse.
 */
package MainMenu;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.border.Border;

class HighlightableJLabel extends JLabel implements MouseListener {

        private boolean selected = false;
        private String associatedFileName;
        /**
         * Built once and reused every time the label becomes selected.
         */
        Border border;

        public HighlightableJLabel(String fileName){
            // The label listens to its own mouse events, so no outside wiring is needed.
            addMouseListener(this);
            border = BorderFactory.createLineBorder(Color.BLUE, 5);
            associatedFileName = fileName;
        }

        public boolean isSelected(){
            return selected;
        }

        public String getFilename(){
            return associatedFileName;
        }

        @Override 
        public void mouseClicked(MouseEvent e) {
            // Swing fires a click only when press and release happen without moving, so a drag
            // does not toggle the selection.
            selected = !selected;
            if(selected){
                setBorder(border);
            } else {
                setBorder(null);
            }   
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }
        @Override 
        public void mouseExited(MouseEvent e) {
        }
        @Override 
        public void mousePressed(MouseEvent e) {
        }
        @Override 
        public void mouseReleased(MouseEvent e) {
        }
    }
