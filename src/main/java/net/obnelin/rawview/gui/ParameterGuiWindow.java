/*
 * Builds a column of controls for the parameter table of the current image descriptor and keeps
 * the controls in step with it. The first call to buildParameters creates one option panel per
 * parameter; later calls only copy parameter values into the existing controls, which sliders
 * stores by parameter name. Edits flow the other way through listeners on each control, which
 * write the new value into the current descriptor's parameter, found through the static instance,
 * and then refresh the image. Two fixed panels at the top toggle the engine's multiple-image mode
 * and run auto level.
 */
package net.obnelin.rawview.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.obnelin.rawview.Engine;
import net.obnelin.rawview.FileSelectedListener;
import net.obnelin.rawview.ImageDescriptor;
import net.obnelin.rawview.Parameter;

public class ParameterGuiWindow extends GuiWindow implements FileSelectedListener {
  
  private ImageDescriptor desc = null;
  
  private JPanel content = new JPanel();
  
  /**
   * activeParameterSet and oldParameterSet decide between updating and rebuilding in
   * buildParameters. oldParameterSet starts at SET_NOTHING, so the first build is always a full
   * one.
   */
  private int activeParameterSet = 0;
  private int oldParameterSet = 0;
  
  /**
   * Guards buildParameters against re-entry while it sets control values, because those changes
   * fire listeners that can lead back into it.
   */
  private boolean working = false;
  
  public static final int SET_NOTHING = 0;
  public static final int SET_RAW = 1;
  public static final int SET_JPEG = 2;
  
  /**
   * Set by the constructor; the control listeners read the current descriptor through it.
   */
  public static ParameterGuiWindow instance = null;
  
  private JCheckBox multipleMode = new JCheckBox("Multiple open images", true);
  private JButton autoMode = new JButton("Auto level");
  
  /**
   * Maps each parameter name to its control: a JSlider for int and double parameters, a JComboBox
   * for string-array ones.
   */
  private HashMap sliders = new HashMap();
  
  public ParameterGuiWindow(String title) {
    super(title);
    
    instance = this;
    this.setContentPane(content);
    BoxLayout layout = new BoxLayout(content,BoxLayout.Y_AXIS);
    content.setLayout(layout);
    
    JPanel holder = new JPanel(new BorderLayout());
    holder.add(multipleMode, BorderLayout.CENTER);
    
    JPanel holder2 = new JPanel(new BorderLayout());
    holder2.add(autoMode, BorderLayout.CENTER);
    
    multipleMode.setOpaque(false);
    multipleMode.setFont(GuiFonts.fontBoldSmall);
    multipleMode.setForeground(Color.WHITE);
    
    autoMode.setFont(GuiFonts.fontBoldSmall);
    autoMode.setForeground(Color.WHITE);
    
    multipleMode.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        // Passes the checkbox state to the engine, then repaints the main window so the change
        // shows.
        Gui.getInstance().getEngine().setMultipleAllowed(multipleMode.isSelected());
        Gui.getInstance().repaint();
      }
    });
    
    holder.setOpaque(false);
    holder.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
    GuiOptionPanel guiPanel = new GuiOptionPanel("Generic", holder, true);
    // Capping the maximum height at the preferred height stops BoxLayout from stretching the panel
    // vertically; the width may grow to 1000.
    guiPanel.setMaximumSize(new Dimension(1000, (int)guiPanel.getPreferredSize().getHeight()));
    content.add(guiPanel);
    
    holder2.setOpaque(false);
    holder2.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
    GuiOptionPanel guiPanel2 = new GuiOptionPanel("Generic", holder2, true);
    guiPanel2.setMaximumSize(new Dimension(1000, (int)guiPanel2.getPreferredSize().getHeight()));
    content.add(guiPanel2);
    
    autoMode.setOpaque(true);
    autoMode.setBackground(Gui.desktopWindowBackColorLight);
    autoMode.setBorder(null);
    
    autoMode.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        // Auto level changes the descriptor's parameters. Setting the two clip sliders then fires
        // their change listeners, which write the values back and refresh the image. Both names
        // must be present with int sliders, or the lookups and casts fail.
        ImageDescriptor desc = ParameterGuiWindow.instance.getImageDescriptor(); 
        desc.doAutoLevel();
        ((JSlider)sliders.get("Clip low")).setValue(((Parameter)desc.getParameterTable().get("Clip low")).getIntValue());
        ((JSlider)sliders.get("Clip high")).setValue(((Parameter)desc.getParameterTable().get("Clip high")).getIntValue());
      }
    });
  }
  
  /**
   * Set the image descriptor. This sets up the parameteres etc.
   */
  public void setImageDescriptor(ImageDescriptor desc) {
    this.desc = desc;
    
    // build the UI for the parameters
    activeParameterSet = SET_RAW;
    // Because SET_RAW is always chosen here, only the first call rebuilds the controls; later
    // descriptors reuse them and only have their values copied in.
    buildParameters();
    
  }
  
  /**
   * Get the current image descriptor
   */
  public ImageDescriptor getImageDescriptor() {
    return desc;
  }
  
  /**
   * Builds the parameter gui
   */
  public void buildParameters() {
    // While working is set, a call made by a listener fired from the value updates below returns
    // at once.
    if (working)
      return;
    working=true;
    
    // only need to change values
    if ((oldParameterSet==activeParameterSet)&&(oldParameterSet!=SET_NOTHING)) {
      // Update path: copies each value into its control, placing double values on the slider in
      // tenths and selecting string arrays by index. A changed slider value fires the slider's
      // listener, which writes the value back and fires file selection; if that reaches this
      // method again, working stops it.
      Hashtable hashTable = desc.getParameterTable();
      Iterator iter = hashTable.keySet().iterator();
      
      // loop through the parameters
      next_param:
      while (iter.hasNext()) {
        String name = (String)iter.next();
        Parameter param = (Parameter)hashTable.get(name);
        
        // Assumes a slider exists for every int parameter name; a parameter not present at the first
        // build would throw NullPointerException.
        if (param.getType()==Parameter.TYPE_INT) {
          ((JSlider)sliders.get(name)).setValue(param.getIntValue());
        } else if (param.getType()==Parameter.TYPE_DOUBLE) {
          ((JSlider)sliders.get(name)).setValue((int)(10*param.getDoubleValue()));
        } else if (param.getType()==Parameter.TYPE_STRING_ARRAY) {
          ((JComboBox)sliders.get(name)).setSelectedIndex(param.getStringValue());
        } else {
          continue next_param;
        }
      } // while - next param
    } else { // complete rebuild
      
      // Recording the set first sends the next call with the same set down the update path.
      oldParameterSet=activeParameterSet;
      
      Hashtable hashTable = desc.getParameterTable();
      Iterator iter = hashTable.keySet().iterator();
      
      JPanel panel = null;
      
      // loop through the parameters
      while (iter.hasNext()) {
        // Each parameter gets its own panel, with the control in the center and, for sliders, a
        // value field on the east side.
        panel = new JPanel(new BorderLayout());
        
        String name = (String)iter.next();
        Parameter param = (Parameter)hashTable.get(name);
        
        // integer slider
        if (param.getType()==Parameter.TYPE_INT) {
          JSlider slider = new JSlider(param.getIntMin(),param.getIntMax(),param.getIntValue());
          JTextField field = new JTextField(""+param.getIntValue());
          field.setOpaque(false);
          field.setForeground(Color.WHITE);
          field.setFont(GuiFonts.fontBoldSmall);
          field.setPreferredSize(new Dimension(50,1));
          field.setBorder(BorderFactory.createEmptyBorder(0,2,0,2));
          slider.setOpaque(false);
          panel.add(slider, BorderLayout.CENTER);
          panel.add(field, BorderLayout.EAST);
          
          // The field follows every move, but the parameter is set only after the drag ends, when
          // getValueIsAdjusting is false, so the image is not recomputed for each intermediate
          // value. The descriptor is looked up on every change, so the slider edits whichever
          // descriptor is current.
          slider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent event) {
              field.setText(""+slider.getValue());
              if (!slider.getValueIsAdjusting()) {
                ImageDescriptor desc = ParameterGuiWindow.instance.getImageDescriptor();
              
                Parameter param = (Parameter)desc.getParameterTable().get(name);
                  param.setValue(slider.getValue());
                  
                  // Notifies the engine's file-selected listeners, then asks the active image
                  // window, if there is one, to redraw.
                  Engine.getInstance().fireFileSelected(desc);
                  if (desc.getActiveWindow()!=null) {
                    desc.getActiveWindow().imageChanged();
                  }
              }
            }
          });
          sliders.put(name, slider);
        } 
        
        // double slider
        else if (param.getType()==Parameter.TYPE_DOUBLE) {
          // Double values are kept on the slider in tenths, e.g. 1.5 becomes 15.
          JSlider slider = new JSlider((int)(param.getDoubleMin()*10),(int)(param.getDoubleMax()*10),(int)(10*param.getDoubleValue()));
          JTextField field = new JTextField(""+param.getDoubleValue());
          field.setOpaque(false);
          field.setForeground(Color.WHITE);
          field.setFont(GuiFonts.fontBoldSmall);
          field.setPreferredSize(new Dimension(50,1));
          field.setBorder(BorderFactory.createEmptyBorder(0,2,0,2));
          slider.setOpaque(false);
          panel.add(slider, BorderLayout.CENTER);
          panel.add(field, BorderLayout.EAST);

          // Like the int sliders, but the parameter takes the value back in units, e.g. 15 gives 1.5.
          slider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent event) {
              // Example: a slider value of 15 shows as 1.5.
              field.setText(""+slider.getValue()/10.0);
              if (!slider.getValueIsAdjusting()) {
                ImageDescriptor desc = ParameterGuiWindow.instance.getImageDescriptor();
                ((Parameter)desc.getParameterTable().get(name)).setValue(slider.getValue()/10.0);
                Engine.getInstance().fireFileSelected(desc);
                if (desc.getActiveWindow()!=null) {
                  desc.getActiveWindow().imageChanged();
                }
              }
            }
          });
          sliders.put(name, slider);
        }
        
        // choose box
        else if (param.getType()==Parameter.TYPE_STRING_ARRAY) {
          // The entries come from the parameter's string values; the value stored in the parameter
          // is the selected index.
          JComboBox box = new JComboBox(param.getStringValues());
          box.setSelectedIndex(param.getStringValue());
          box.setOpaque(true);
          box.setForeground(Color.BLACK);
          box.setBackground(Color.WHITE);
          box.setFont(GuiFonts.fontBoldSmall);
          box.setBorder(BorderFactory.createEmptyBorder(0,2,0,2));
          panel.add(box, BorderLayout.CENTER);
          sliders.put(name, box);
          
          // Writes the selected index and redraws the active window, but does not fire file
          // selection as the slider listeners do.
          box.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
              ImageDescriptor desc = ParameterGuiWindow.instance.getImageDescriptor();
                
              Parameter param = (Parameter)desc.getParameterTable().get(name);
                param.setStringValue(box.getSelectedIndex());
                
                if (desc.getActiveWindow()!=null)
                desc.getActiveWindow().imageChanged();
            }
          });
        }
        
        GuiOptionPanel guiPanel = new GuiOptionPanel(name, panel, true);
        guiPanel.setMaximumSize(new Dimension(1000, (int)guiPanel.getPreferredSize().getHeight()));
        content.add(guiPanel);
        
      } // while - next param
    }
    
    // working is cleared before validation, and the panel is revalidated so that any newly added
    // option panels get laid out.
    working=false;
    
    content.validate();
    
    this.validate();
    this.updateUI();
  }
  
  /**
   * Sets the needed parameters when a file has been selected
   */
  public void fileSelected(ImageDescriptor desc) {
    setImageDescriptor(desc);
  }
}
