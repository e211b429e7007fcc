/*
 * Shows a month grid, a chronological list of entries and a search field stacked in one panel. The
 * constructor builds a 7-by-7 grid whose first row holds weekday initials starting on Monday and
 * whose other 42 cells hold day numbers. It then fills the list with one GuiChronoDayEntry, drawn
 * by GuiCalendarViewChronoRenderer. The month and year fields hold the shown month; the << and >>
 * labels step them and call selectMonth, which rewrites the day cells from the year field.
 */
package net.obnelin.rawview.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * A month calendar with a chronological list of day entries and a search bar
 */
public class GuiCalendarView extends JPanel{

  /**
   * Six rows of seven cells are enough for any month, because a 31-day month whose day 1 falls on
   * a Sunday ends at cell 37.
   */
  private static final int DAYS = 42;

  //the day labels
  JLabel[] dayLabels = new JLabel[49];
  /**
   * The first seven labels added form the weekday header row and the next 42 the day cells, in
   * row-major order, so dayLabels[i] sits in column i % 7 with column 0 as Monday; only entries 0
   * to 41 of dayLabels are ever created or touched.
   */
  JPanel dayHolder = new JPanel(new GridLayout(7,7,1,1));

  JLabel monthLabel = new JLabel("");

  int firstDay = -1;
  /**
   * Zero-based as in Calendar, so 0 is January, and it also indexes the months array.
   */
  int month = 0;
  int year = 0;

  //rest!
  JPanel content = new JPanel(new BorderLayout());
  //list
  JPanel chroPanel = new JPanel(new BorderLayout());
  JLabel chroLabel = new JLabel("Chronological");
  JPanel chroContent = new JPanel(new BorderLayout());
  JScrollPane chroScroll = new JScrollPane(chroContent);
  JList chronoList = new JList();

  //search bar
  JPanel searchPanel = new JPanel(new BorderLayout());
  JLabel searchLabel = new JLabel("Search : ");
  JTextField searchField = new JTextField("");

  GregorianCalendar calendar = new GregorianCalendar();

  String[] months = new String[]{"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
  String[] days = new String[]{"M", "T", "W", "T", "F", "S", "S"};

  Font fontPlain = GuiFonts.fontPlainSmall;
  Font fontBold = GuiFonts.fontBoldSmall;

  /**
   * Makes a gui calendar view
   */
  public GuiCalendarView(){
    setLayout(new BorderLayout());

    add(monthLabel, BorderLayout.NORTH);

    //add the days:
    for(int i = 0; i < days.length; i++){
      JLabel day = new JLabel(days[i]);
      day.setHorizontalAlignment(SwingConstants.CENTER);
      day.setBackground(Gui.desktopWindowBackColorLight);
      day.setFont(fontBold);
      day.setForeground(Color.WHITE);
      dayHolder.add(day);
      day.setOpaque(true);
    }

    //add the labels
    for(int i = 0; i < DAYS; i++){
      dayLabels[i] = new JLabel("*");
      dayLabels[i].setHorizontalAlignment(SwingConstants.CENTER);
      dayLabels[i].setOpaque(true);
      dayLabels[i].setBackground(Gui.desktopWindowBackColorLight);
      dayLabels[i].setFont(fontPlain);
      dayLabels[i].setForeground(Color.WHITE);

      dayHolder.add(dayLabels[i]);
    }

    //the panel for the horizontal layout
    JPanel monthPanel = new JPanel(new BorderLayout());
    //the labels
    final JLabel prevMonth = new JLabel("<<");
    final JLabel nextMonth = new JLabel(">>");

    //add the listeners
    prevMonth.addMouseListener(new MouseAdapter() {
      public void mouseReleased(MouseEvent e) {
        // Stepping back from 0 gives -1, which wraps to 11 with the year lowered before
        // selectMonth reads both fields.
        month--;
        if(month < 0){
          year--;
          month+=12;
        }
        selectMonth(month);
      }
    });

    //add the listener
    nextMonth.addMouseListener(new MouseAdapter() {
      public void mouseReleased(MouseEvent e) {
        // Stepping past 11 wraps to 0 with the year raised.
        month++;
        if(month > 11){
          year++;
          month-=12;
        }
        selectMonth(month);
      }
    });

    monthPanel.add(prevMonth, BorderLayout.WEST);
    // A Swing component has only one parent, so this moves monthLabel out of the NORTH slot of
    // this panel, which the content panel takes later.
    monthPanel.add(monthLabel, BorderLayout.CENTER);
    monthPanel.add(nextMonth, BorderLayout.EAST);

    monthLabel.setHorizontalAlignment(SwingConstants.CENTER);

    chroPanel.add(chroLabel, BorderLayout.NORTH);
    chroPanel.add(chroScroll, BorderLayout.CENTER);
    chroScroll.setBorder(BorderFactory.createEmptyBorder());

    chroPanel.setOpaque(false);
    chroLabel.setOpaque(false);

    dayHolder.setBackground(Gui.desktopWindowBackColor);
    chroLabel.setHorizontalAlignment(SwingConstants.CENTER);
    chroLabel.setFont(fontBold);

    //create the search panel
    searchPanel.add(searchLabel, BorderLayout.WEST);
    searchPanel.add(searchField, BorderLayout.CENTER);

    searchPanel.setOpaque(false);
    searchLabel.setOpaque(false);
    searchField.setOpaque(false);

    searchLabel.setForeground(Color.WHITE);
    searchField.setForeground(Color.BLACK);

    searchLabel.setFont(GuiFonts.fontBoldSmall);
    searchField.setFont(GuiFonts.fontBoldSmall);

    searchPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(255, 255, 255, 192)),
                                                             BorderFactory.createEmptyBorder(2, 0, 0, 0)));

    chroLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(255, 255, 255, 192)),
                                                           BorderFactory.createEmptyBorder(7, 0, 2, 0)));

    //add buttons
    content.add(monthPanel, BorderLayout.NORTH);
    content.add(dayHolder, BorderLayout.CENTER);

    chroScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

    //fit the content
    add(content, BorderLayout.NORTH);
    add(chroPanel, BorderLayout.CENTER);
    add(searchPanel, BorderLayout.SOUTH);

    //select the initial month
    year = calendar.get(Calendar.YEAR);
    // The year is set first because selectMonth builds its calendars from the field;
    // Calendar.MONTH is zero-based like the months array.
    selectMonth(calendar.get(Calendar.MONTH));

    setBackground(Gui.desktopWindowBackColor);
    content.setBackground(Gui.desktopWindowBackColor);

    setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
    monthLabel.setFont(fontBold);
    prevMonth.setFont(fontPlain);
    nextMonth.setFont(fontPlain);

    prevMonth.setForeground(Color.WHITE);
    nextMonth.setForeground(Color.WHITE);
    monthLabel.setForeground(Color.WHITE);
    chroLabel.setForeground(Color.WHITE);

    chroPanel.setBackground(Gui.desktopWindowBackColorLight);
    chroContent.setBackground(Gui.desktopWindowBackColor);

    monthPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 3, 0));
    monthPanel.setOpaque(false);

    chronoList.setBackground(Gui.desktopWindowBackColor);
    chronoList.setBorder(BorderFactory.createEmptyBorder());

    chroContent.add(chronoList, BorderLayout.CENTER);
    chronoList.setCellRenderer(new GuiCalendarViewChronoRenderer());

    Vector list = new Vector();
    list.add(new GuiChronoDayEntry());

    // The renderer casts every list value to ChronoDayEntry, so only such objects may go in; here
    // the list holds the single sample entry.
    chronoList.setListData(list);
  }

  /**
   * Expects a month from 0 to 11 in the current year field; a value outside that range makes the
   * months lookup throw.
   */
  public void selectMonth(int month){
    this.month = month;

    //day 0 of a month is the last day of the month before
    GregorianCalendar g;
    // Day 0 rolls back to the last day of the previous month, so firstDay is that day's weekday.
    g = new GregorianCalendar(year, this.month, 0);

    firstDay = g.get(Calendar.DAY_OF_WEEK);

    monthLabel.setText(months[this.month] + " " + year);

    System.out.println(firstDay);

    int offset = -1;

    // The offset is the Monday-based column of the previous month's last day; if that day is a
    // Wednesday (DAY_OF_WEEK 4), the offset is 2 and day 1 lands in cell 3, the Thursday column.
    if(firstDay == Calendar.SUNDAY){
      offset = 6;
    } else {
      offset = firstDay - 2;
    }

    // Day 0 of the next month is this month's last day; the lenient calendar carries month 12 into
    // January of the next year, so December works too.
    g = new GregorianCalendar(year, this.month + 1, 0);
    int max = g.getActualMaximum(Calendar.DAY_OF_MONTH);

    //uhm, first, clear them all
    for(int i = 0; i < DAYS; i++){
      dayLabels[i].setText("");
    }

    //and now add them!
    for(int i = 1; i < max + 1; i++){
      // Day i goes to cell i + offset; when the previous month ends on a Sunday the offset is 6,
      // so day 1 lands in cell 7 and the first grid row stays empty.
      dayLabels[i + offset].setText(new StringBuffer().append(i).toString());
    }
  }


  /**
   * The width is fixed at 195 pixels, while the height of 1 asks for almost nothing, so any real
   * height comes from the enclosing layout.
   */
  public Dimension getPreferredSize() {
    return new Dimension(195, 1);
  }
}
