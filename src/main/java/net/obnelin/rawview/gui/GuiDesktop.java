package net.obnelin.rawview.gui;

import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;

/**
 * Provides
 * - layered pane for moving and resizing windows
 * - keeping windows inside the bounds when resized
 */
public class GuiDesktop extends JLayeredPane {

  //vars
  private String name = null;

  //drag state
  int px = 0;
  int py = 0;
  int mx = 0;
  int my = 0;
  Component object = null;
  /**
   * This is MOVE or RESIZE, chosen when the mouse is pressed and kept until it is released.
   */
  int operation = 0;

  private static final int MOVE = 0;
  private static final int RESIZE = 1;

  private static final int SNAPWIDTH = 8;

  private int oldh = -1;
  private int oldw = -1;
  /**
   * A value of zero or more turns off corner resizing for every window on this desktop.
   */
  int maxW = -1;
  private int maxH = -1;

  public GuiDesktop(String name, int w, int h){
    //takeover the vars
    maxW = w;
    maxH = h;

    //and create
    create(name);
  }

  public GuiDesktop(String name){
    //and create
    create(name);
  }

  public void create(String name){
    //takeover the name
    this.name = name;

    setOpaque(false);

    //create listener for move and size dragging of components
    addMouseMotionListener(new MouseMotionAdapter(){

      public void mouseDragged(MouseEvent e){
        if(object == null) return;

        int dx; int dy;

        switch (operation){
          //MOVING THE COMPONENTS HERE!!!!!!!!!
          case MOVE:

            // px/py is the mouse offset inside the window, so this gives the window's new top-left
            // corner.
            dx = e.getX() - px;
            dy = e.getY() - py;

            //check the drag snapping, left and top snap
            if(dx < SNAPWIDTH) dx = 0;
            if(dy < SNAPWIDTH) dy = 0;

            //snap to the right and bottom edges
            if(dx + object.getWidth() > getWidth() - SNAPWIDTH){
              dx = getWidth() - object.getWidth();
            }

            if(dy + object.getHeight() > getHeight() - SNAPWIDTH){
              dy = getHeight() - object.getHeight();
            }

            //keep inside the desktop
            if(dx < 0) dx = 0;
            if(dy < 0) dy = 0;

            // If the window is larger than the desktop, this can push dx/dy below 0, because it
            // runs after the zero clamp.
            if(dx > getWidth() - object.getWidth()) dx = getWidth() - object.getWidth();
            if(dy > getHeight() - object.getHeight()) dy = getHeight() - object.getHeight();

            //and then set the new position of the dragged item
            object.setLocation(dx, dy);
          break;
          case RESIZE:

            //resizing only when no fixed width is set
            if(maxW < 0){

              // mx/my is the window's position when the mouse was pressed. The new size is the
              // mouse position measured from that corner.
              dx = e.getX() - mx;
              dy = e.getY() - my;

              //now, check if the dx/dy of the mouse would stretch into outer territory
              if(e.getX() > getWidth() - SNAPWIDTH){
                dx = getWidth() - object.getX();
              }

              if(e.getY() > getHeight() - SNAPWIDTH){
                dy = getHeight() - object.getY();
              }

              object.setSize(dx, dy);

              //we need to call another update here or we get wrong painting
              if(object instanceof JComponent) ((JComponent) object).updateUI();
            }

          break;
        }
      }

    });

    //listen for mouse presses on the components
    addMouseListener(new MouseAdapter(){
      public void mousePressed(MouseEvent e){

        // Presses on anything other than a GuiWindow leave object null, so the next drags are
        // ignored.
        if(!(e.getSource() instanceof GuiWindow)) return;

        //save old one
        Object oldObject = object;

        object = (GuiWindow)e.getSource();

        if(object == null) return; //can't happen actually!

        //bring the panel and all that to the top of the layers
        moveToFront(object);

        // The file-selection event fires only when a different preview window is pressed, not when
        // the same one is pressed again.
        if(oldObject != object && object instanceof PreviewGuiWindow){
          //we got preview, act below it
          Gui.getInstance().getEngine().fireFileSelected(((PreviewGuiWindow)object).getImageDescriptor());
        }

        //also get the relative position of the mouse on the dragged component
        px = e.getX() - object.getX();
        py = e.getY() - object.getY();

        //and save the start position of the item
        mx = object.getX();
        my = object.getY();

        //check position of the mouse in the end
        if(px > object.getWidth() - 10 && py > object.getHeight() - 10){
          //we are in the lower right corner, sets only at first press
          operation = RESIZE;
        } else {
          operation = MOVE;
        }
      }

      //listen for a mouse release
      public void mouseReleased(MouseEvent e){
        // Clearing object ends the drag, so mouseDragged does nothing until the next press.
        object = null; //reset
      }
    });

    //and on resize we must move and adjust the icons
    addComponentListener(new ComponentAdapter(){
      public void componentResized(ComponentEvent e){
        Gui.getInstance().resizeDesktops(getWidth(), getHeight());
      }
    });

  }

  /**
   * The name of the desktop
   * @return String name
   */
  public String getName(){
    return name;
  }

  /**
   * Updates components to keep from sliding out of the screen
   * bounds.
   * @param dw int width of the surface
   * @param dh int height of the surface
   */
  public void resized(int dw, int dh){

    //ok, on resize we must move and adjust the components
    Component[] components = getComponents();

    // The first call only records the size, since there are no earlier bounds to compare against.
    if(oldh == -1 || oldw == -1) {
      //not initialized...
    } else {
      //move them as we resize them
      for(int i = 0; i < components.length; i++){
        Component object = components[i];
        //check if we are maximized or not at all
        if(object.getX() < SNAPWIDTH && object.getY() < SNAPWIDTH
            && object.getWidth() > oldw - SNAPWIDTH && object.getHeight() > oldh - SNAPWIDTH) {

          //we have been maximized since we touch the edges at 0 and size - YES!
          object.setBounds(0,0,dw,dh);
        } else {

          //normalised position/size
          int dx = object.getX();
          int dy = object.getY();

          //normal vars
          boolean need = false;

          //we need to stay in our place mostly, except right-outside of the world
          //then we slide back in HERE
          if(object.getX() + object.getWidth() > dw){
            dx = dw - object.getWidth();
            need = true;
          }

          if(object.getY() + object.getHeight() > dh){
            dy = dh - object.getHeight();
            need = true;
          }

          if(need){
            object.setLocation(dx, dy);
          } else {
            //check if we are near the edges again

            need = false;

            // A window that was snapped to the right or bottom edge of the old bounds stays
            // against that edge in the new bounds.
            if(object.getX() + object.getWidth() > oldw - SNAPWIDTH){
              dx = dw - object.getWidth();
              need = true;
            }

            if(object.getY() + object.getHeight() > oldh - SNAPWIDTH){
              dy = dh - object.getHeight();
              need = true;
            }

            if(need){
              object.setLocation(dx, dy);
            }
          }
        }//finished maximized check

        //same call like above
        if(object instanceof JComponent) ((JComponent) object).updateUI();
      }

    }
    //set for the next run
    oldw = dw;
    oldh = dh;
  }
}
