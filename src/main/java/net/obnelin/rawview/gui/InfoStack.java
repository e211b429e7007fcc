/*
 * Queues status texts and shows them one at a time through Gui.setInfo. A Swing timer ticks each
 * second; after seven ticks it shows the next text, or clears the info when the queue is empty.
 */
package net.obnelin.rawview.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.Timer;

public class InfoStack {

  private ArrayList stack = new ArrayList();
  private int treshold = 6;
  private int time = 0;
  /**
   * Holds the most recently constructed stack; it stays null until one is created.
   */
  private static InfoStack instance = null;
  
  public InfoStack() {
    instance = this;
    
    int delay = 1000; //milliseconds
    ActionListener taskPerformer = new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
            // show the next queued info once the threshold has passed
            time++;
            if (time>treshold) {
              if (stack.size()<1)
                Gui.getInstance().setInfo(null);
              else
                Gui.getInstance().setInfo((String)stack.remove(0));
              time=0;
            }
        }
    };
    new Timer(delay, taskPerformer).start();
  }
  
  public static InfoStack getInstance() {
    return instance;
  }
  
  public void add(String text) {
    // A text already waiting in the queue is not added twice.
    if (!stack.contains(text)) {
      // On an empty queue, this makes the text appear on the next tick.
      if (stack.size()==0)
        time=treshold;
      stack.add(text);
    }
  }

}
