/*
 * Builds and runs the main window of a terminal client with one or more sessions. Startup reads
 * the colour schemes and the settings file, may wait on a splash screen, and then builds the frame
 * on the Swing event thread. Each session is a Terminal in its own docking panel, with Button,
 * Debug and Help frames, inside one tab of a tabbed pane. The static field tDisplay tracks the
 * selected tab's terminal, and menus, popups and status updates act on it. Connections and file
 * transfers run on background threads. Closing the window takes sessions offline, saves settings
 * and signals a local image viewer before exiting.
 */
package synefen;

import UNIBASE_UPDATER.Forms.NetworkInfo;
import UNIBASE_UPDATER.Forms.SettingsForm;
import UNIBASE_UPDATER.Forms.UniSplash;

import com.jidesoft.combobox.FontChooserPanel;
import com.jidesoft.combobox.FontComboBox;
import com.jidesoft.combobox.PopupPanel;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.DockableHolder;
import com.jidesoft.docking.DockableHolderPanel;
import com.jidesoft.docking.DockingManager;
import com.jidesoft.plaf.LookAndFeelFactory;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideTabbedPane;
import com.jidesoft.utils.Lm;

import comms.SocketIO;

import display.AboutDialog;
import display.ButtonPanel;
import display.ColorButton;
import display.ConnectFTP;
import display.ConnectSocket;
import display.ConnectTelnet;
import display.DebugPanel;
import display.PreferenceChooser;
import display.ProgressDialog;
import display.Terminal;
import display.URLPanel;

import emulation.AppConfig;
import emulation.ColorScheme;
import emulation.Machine;
import emulation.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.plaf.UIResource;

/**
 * The single application frame, which is also the listener for its own menu items. Widgets and
 * session state are held in static fields so that the static helpers below can reach them without
 * a frame reference.
 */
public class UVTerm extends JFrame implements ActionListener, ItemListener, MouseListener, KeyListener, DockableHolder {

    private static JMenuBar mnuBar;
    private static JMenu connectMenu, edit;
    private static JMenuItem copy, paste, disconnect;
    private static JCheckBoxMenuItem fullScreen;
    private static JPanel pnlStatus;
    private static JTextField txtStatus;
    /**
     * Reassigned by the tab change listener and read by most menu actions, popups and status
     * helpers. It must be non-null before setupMenuBar runs, because building the menus queries
     * it.
     */
    public static Terminal tDisplay;  //Terminal Display.
    /**
     * mainDockingPanel holds the tab pane. terminalDockingPanel belongs to the first tab only, and
     * later tabs get their own local panels.
     */
    private static DockableHolderPanel mainDockingPanel, terminalDockingPanel;
    /**
     * Holds the panel most recently installed by addButtonPanel. The Preferences action recolours
     * it when it is non-null.
     */
    public static ButtonPanel buttonPanel;
    private static String helpURL = null;
    private static JFrame progressParent;
    /**
     * These fields carry the FTP dialog's answers from the event thread to the background transfer
     * thread. They are cleared before each transfer, and FTPHost stays null when the dialog
     * returns an empty source.
     */
    private static String FTPHost, FTPUser, FTPPass, FTPSource, FTPDest;
    private static JMenuItem socketDebug = null;
    private static JMenuItem guiDebug = null;
    private static JMenuItem protoDebug = null;
    private static Component leadingComponent = null;
    /**
     * The product name and version are shared by window titles, the splash text and getOSType.
     */
    private static String productName = "UVTerm";
    public static String versionNo = "03.00.07";
    /**
     * Computed lazily by setExtendedState or maximizeScreen and reused after that. setupBounds and
     * the last step of maximizeScreen dereference it, so one of those two methods must have set it
     * first.
     */
    private Rectangle maxBounds = null;
    public static String webPath = "http://vendor.example/term/update/";
    public static UVTerm frame = null;
    public static JideTabbedPane tabbedPane = null;
    private static int tabCount = 2;
    /**
     * Holds the tab mini menu currently shown, so that opening a new one can hide the old one
     * first.
     */
    private static JidePopup popup = null;
    private static Font chosenFont = null;
    /**
     * Built by the first mini menu's font combo and reused by every later one, together with the
     * font model it was given at that time.
     */
    static FontChooserPanel fontPanel = null;
    private static FontComboBox fontBox = null;
    /**
     * Set to true once the user confirms exit, before the sessions are taken offline.
     */
    public static boolean closing = false; 
    /**
     * While this flag is true, itemStateChanged ignores the debug checkboxes. Syncing them to a
     * newly selected tab then does not write the values back to the terminal or toggle its Debug
     * frame.
     */
    private static boolean tabChange = false;  /* Flag used to check when tabs are changed */
    

    /**
     * Picks the settings file from the first argument, loads schemes and configuration, sets up
     * the look and feel, shows the splash if the settings file exists, then queues UI
     * construction.
     */
    public static void main(String[] args) {

        String settingsFileName = "settings.xml";
        try {
            // When no argument is given, reading args[0] throws ArrayIndexOutOfBoundsException,
            // which is caught below, and the default stays. A name that does not end in ".xml",
            // such as "Custom.txt", shows an error, and "settings.xml" is still used.
            if (!args[0].endsWith(".xml")) {
                JOptionPane.showMessageDialog(null,
                        "The settings file argument must be \nof the type XML. eg: Custom.xml",
                        "UVTerm",
                        JOptionPane.ERROR_MESSAGE);
            } else {
                System.out.println("using the settings file: " + args[0]);
                settingsFileName = args[0];
            }
        } catch (ArrayIndexOutOfBoundsException out) {
            System.out.println("No arguments, using the default settings file.");
        }
        //Read System Colours & Settings
        try {
            // Schemes are loaded from a classpath resource next to Terminal. settingsFileName has
            // to be assigned before readConfig so the right file is read. A failure only shows a
            // dialog, and startup carries on.
            AppConfig.readSchemes(Terminal.class.getResourceAsStream("schemes.xml"));
            AppConfig.settingsFileName = settingsFileName;
            AppConfig.readConfig();
        } catch (Exception exc) {
            JOptionPane.showMessageDialog(null, exc.getMessage(), productName, JOptionPane.ERROR_MESSAGE);
        }

        //Set-up the L&F & Verify JIDE Licensing
        try {
            // Any exception here is swallowed, so a failure leaves the default look and feel in
            // place and the program continues.
            Lm.verifyLicense("Example Vendor", "UV", "YOUR_LICENSE_KEY"); //Verify License 
            setJIDELAF(); //Set Look & Feel
        } catch (Exception exc) {
        }
                
        //Check that the settings file passed in on commandline exists or is default.
        boolean exists = (new File(AppConfig.filePath + settingsFileName)).exists();

        // The splash appears only when the settings file exists under AppConfig.filePath. The main
        // thread then polls every 100 ms, so the UI is not built until the splash has closed.
        if (exists) {
            //Show the splash screen and wait until it closes.
            UniSplash splash = new UniSplash(null, productName + "~" + "Version " + versionNo + "~" + settingsFileName, AppConfig.getWebPath(), System.getProperty("user.dir") + System.getProperty("file.separator"), AppConfig.getProxyParms(), versionNo);
            splash.setVisible(true);
            while (splash.isVisible()) {
                try {
                    Thread.sleep(100); // We need to wait here a while...
                } catch (Exception exc) {
                }
            }
            splash = null;
        }
        // All frame construction happens on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                setupUI();
            }
        });
    }

    public static String getVersion() {
        return versionNo;
    }

    /**
     * Returns "o" on Linux and "m" on every other OS, followed by the version. With the version
     * field shown here, the result is "o03.00.07" or "m03.00.07".
     */
    public static String getOSType() {
        String returnString = "";
        if (System.getProperty("os.name").equalsIgnoreCase("Linux")) {
            returnString = "o"; //Linux OS
        } else {
            returnString = "m"; //Windows OS
        }
        returnString = returnString + getVersion();
        return returnString;
    }    

    /**
     * Only this overload assigns terminalDockingPanel (the first tab's). Both overloads
     * use the profile key "terminalDock", so each session loads the same saved layout.
     */
    protected static DockableFrame createSessionDockable() {
        // The init values are passed to JIDE as they stand. The session frame is locked so it
        // cannot be hidden, floated, docked or rearranged.
        DockableFrame df = new DockableFrame("Session");
        df.getContext().setInitMode(4);
        df.getContext().setInitSide(16);
        df.getContext().setInitIndex(0);
        df.setAutohidable(false);
        df.setDockable(false);
        df.setFloatable(false);
        df.setHidable(false);
        df.setRearrangable(false);
        df.setShowGripper(false);
        df.setSideDockAllowed(false);
        df.setTabDockAllowed(false);
        
        // This frame later holds the ButtonPanel installed by addButtonPanel, which finds it by
        // the name "Button". Its title bar is hidden once the frame is in place.
        DockableFrame buttonFrame = new DockableFrame("Button");
        buttonFrame.getContext().setInitMode(4);
        buttonFrame.getContext().setInitSide(2);
        buttonFrame.getContext().setInitIndex(0);
        buttonFrame.setFloatable(false);
        buttonFrame.setRearrangable(false);
        buttonFrame.setShowGripper(false);        

        terminalDockingPanel = new DockableHolderPanel(frame);
        terminalDockingPanel.getDockingManager().setProfileKey("terminalDock");
        // The terminal must be the workspace's first component. The tab change listener, the
        // window close handler and the tab renumbering all read it back with getComponent(0).
        terminalDockingPanel.getDockingManager().getWorkspace().add(tDisplay);
        terminalDockingPanel.getDockingManager().getWorkspace().requestFocus();
        // The frame names "Button", "Debug" and "Help" are what showFrame, hideFrame and getFrame
        // use elsewhere, so they must stay in step with those calls.
        terminalDockingPanel.getDockingManager().addFrame(buttonFrame);
        terminalDockingPanel.getDockingManager().addFrame(createDebugDockable(tDisplay));
        terminalDockingPanel.getDockingManager().addFrame(createHelpDockable(tDisplay));
        terminalDockingPanel.getDockingManager().setResizable(false);
        df.getContentPane().add(terminalDockingPanel);
        buttonFrame.setShowTitleBar(false);        
        // Loaded only after every frame has been added, so the saved layout for the profile key
        // can place all of them.
        terminalDockingPanel.getDockingManager().loadLayoutData();
    
        return df;
    }

    /**
     * Builds the same structure as the overload above for a given terminal, but in a local panel,
     * and is used for every tab after the first.
     */
    protected static DockableFrame createSessionDockable(Terminal t) {
        DockableFrame df = new DockableFrame("Session");
        df.getContext().setInitMode(4);
        df.getContext().setInitSide(16);
        df.getContext().setInitIndex(0);
        df.setAutohidable(false);
        df.setDockable(false);
        df.setFloatable(false);
        df.setHidable(false);
        df.setRearrangable(false);
        df.setShowGripper(false);
        df.setSideDockAllowed(false);
        df.setTabDockAllowed(false);
        
        DockableFrame buttonFrame = new DockableFrame("Button");
        buttonFrame.getContext().setInitMode(4);
        buttonFrame.getContext().setInitSide(2);
        buttonFrame.getContext().setInitIndex(0);
        buttonFrame.setFloatable(false);
        buttonFrame.setRearrangable(false);
        buttonFrame.setShowGripper(false);        

        DockableHolderPanel dhp = new DockableHolderPanel(frame);
        dhp.getDockingManager().setProfileKey("terminalDock");
        // The given terminal becomes workspace component 0 of this tab, which the lookups in the
        // change listener and close handler depend on.
        dhp.getDockingManager().getWorkspace().add(t);
        dhp.getDockingManager().getWorkspace().requestFocus();
        dhp.getDockingManager().addFrame(buttonFrame);
        dhp.getDockingManager().addFrame(createDebugDockable(t));
        dhp.getDockingManager().addFrame(createHelpDockable(t));
        dhp.getDockingManager().setResizable(false);
        df.getContentPane().add(dhp);
        buttonFrame.setShowTitleBar(false);        
        dhp.getDockingManager().loadLayoutData();
    
        return df;
    }    

    /**
     * Configures the already created static tabbedPane and wraps it in an undecorated, fixed
     * frame. setupUI must therefore create tabbedPane before calling this.
     */
    protected static DockableFrame createTabDockable() {

        tabbedPane.setTabColorProvider(JideTabbedPane.ONENOTE_COLOR_PROVIDER);
        tabbedPane.setColorTheme(JideTabbedPane.COLOR_THEME_OFFICE2003);
        tabbedPane.setBoldActiveTab(true);
        tabbedPane.setShowCloseButtonOnTab(true);
        tabbedPane.setShowCloseButtonOnSelectedTab(true);
        tabbedPane.setShowCloseButton(true);
                
        // The leading component is a button that calls addNewTab when clicked, so it is the way to
        // open extra sessions from the tab strip.
        JideUIResourseButton juirb = new JideUIResourseButton("", new ImageIcon(UVTerm.class.getResource("/display/images/tab_new.png")));
        juirb.setBackground(Color.blue);
        leadingComponent = juirb;
        tabbedPane.setTabLeadingComponent(leadingComponent);
        String value = AppConfig.getProperty("A", "tabbing");
        // A "tabbing" value of "0" only hides the tab strip, while the pane still holds and
        // switches its tabs.
        if (value.equalsIgnoreCase("0")) {
            setTabbedPaneVisible(false);
        }

        DockableFrame df = new DockableFrame("TabPane");
        df.getContext().setInitMode(4);
        df.getContext().setInitSide(16);
        df.getContext().setInitIndex(0);
        df.setAutohidable(false);
        df.setDockable(false);
        df.setFloatable(false);
        df.setHidable(false);
        df.setRearrangable(false);
        df.setShowGripper(false);
        df.setSideDockAllowed(false);
        df.setTabDockAllowed(false);
        df.getContentPane().add(tabbedPane);
        df.setShowTitleBar(false);

        return df;
    }

    // Help system is embedded into UVTerm Panel
    private static DockableFrame createHelpDockable(Terminal t) {
        // Creates a per-terminal help frame whose workspace holds a URLPanel. showHelp later shows
        // this frame and loads pages into it.
        DockableFrame df = new DockableFrame("Help", new ImageIcon(frame.getClass().getResource("/display/images/help.png")));
        df.setTitle("Help System");
        df.getContext().setInitMode(0);
        df.getContext().setInitSide(4);
        df.getContext().setInitIndex(0);
        helpURL = "http://vendor.example";
        // Stored on the terminal so that showHelp can reach the selected tab's page through
        // tDisplay.URLPane.
        t.URLPane = new URLPanel(helpURL, t);       
        df.setLastFocusedComponent(tDisplay);
        df.setDefaultFocusComponent(tDisplay);
        df.setTabTitle("Help System");
        df.setSideTitle("Help System");
        df.setShowGripper(false);
        df.setRearrangable(false);
        df.setFloatable(false);
        
        DockableHolderPanel helpDockingPanel = new DockableHolderPanel(frame);
        helpDockingPanel.getDockingManager().setHeavyweightComponentEnabled(true);
        helpDockingPanel.getDockingManager().setProfileKey("helpDock");
        helpDockingPanel.getDockingManager().getWorkspace().add(t.URLPane);
        helpDockingPanel.getDockingManager().getWorkspace().requestFocus();
        helpDockingPanel.getDockingManager().setResizable(false);
        df.getContentPane().add(helpDockingPanel);
        helpDockingPanel.getDockingManager().loadLayoutData();
        return df;
    }

    private static DockableFrame createDebugDockable(Terminal t) {

        // Each terminal gets its own DebugPanel as this frame's content, so debug output stays
        // with its session.
        DockableFrame df = new DockableFrame("Debug", new ImageIcon(frame.getClass().getResource("/display/images/debug.png")));
        df.setTitle("Debug System");
        df.getContext().setInitMode(0);
        df.getContext().setInitSide(4);
        df.getContext().setInitIndex(0);
        t.setDebugPane(new DebugPanel());
        df.setContentPane(t.getDebugPane());       
        df.setLastFocusedComponent(t);
        df.setDefaultFocusComponent(t);
        df.setTabTitle("Debug System");
        df.setSideTitle("Debug System");
        df.setShowGripper(false);
        df.setRearrangable(false);
        df.setFloatable(false);
        
        // Closing the Debug frame unticks all three debug menu items, so the menu does not show
        // debugging as still active.
        df.setCloseAction(new AbstractAction() {  

            public void actionPerformed(ActionEvent e) {  
                socketDebug.setSelected(false);
                guiDebug.setSelected(false);
                protoDebug.setSelected(false);
                mainDockingPanel.getDockingManager().hideFrame("Debug");  
            }  
        });  

        return df;
    }

    /**
     * Builds the frame in an order the static fields depend on: terminal, menus, status bar, first
     * session, tab pane, listeners, layout, and then the window is shown.
     */
    private static void setupUI() {

        System.setSecurityManager(null);

        frame = new UVTerm();
        frame.setTitle(productName + " - " + "Version " + versionNo);
        // The terminal has to exist before setupMenuBar, which reads tDisplay. tabbedPane is still
        // null at that point, so setupRecentHosts skips the tab title update.
        frame.setupViewer();    //Create Terminal
        frame.setupMenuBar();
        frame.setIconImage((new ImageIcon(frame.getClass().getResource("/display/images/uvterm.png"))).getImage());
        // pnlStatus and txtStatus are created here, before the change listener and the window
        // layout use them.
        frame.setupStatusBar();

        mainDockingPanel = new DockableHolderPanel(frame);
        mainDockingPanel.getDockingManager().setProfileKey("UVTerm");
        mainDockingPanel.getDockingManager().setOutlineMode(0);
        mainDockingPanel.getDockingManager().setInitSplitPriority(1);
        mainDockingPanel.getDockingManager().getWorkspace().setAcceptDockableFrame(true);
        
        // Needs frame and tDisplay to be set, because it builds the first tab's docking panel
        // around tDisplay.
        DockableFrame df = createSessionDockable();
                    
        tabbedPane = new JideTabbedPane();   
        tabbedPane.addTab("No Session", df);
        // A lone tab cannot be closed. The change listener makes tab 0 closable again once more
        // tabs exist.
        tabbedPane.setTabClosableAt(0,false);

        // Only a double click on the tab that is already selected opens the mini menu, at the
        // click's screen position. A click on any other tab just selects it.
        tabbedPane.addMouseListener(new MouseAdapter(){
            public void mouseClicked(MouseEvent me){
                int i = tabbedPane.getTabAtLocation(me.getPoint().x, me.getPoint().y);
                if (i != -1 && i == tabbedPane.getSelectedIndex()) {
                    if (me.getClickCount() == 2) {
                        showMiniMenu(i, me.getLocationOnScreen());
                    }
                }
            }
        });
        
        // Takes the selected tab's terminal offline, marks it closed and drops the tDisplay
        // reference before removing the tab. The change listener then points tDisplay at whichever
        // tab becomes selected.
        tabbedPane.setCloseAction(new AbstractAction() {
            public void actionPerformed(ActionEvent ae) {
                tDisplay.closed = true;
                tDisplay.offLine();
                tDisplay = null;
                tabbedPane.removeTabAt(tabbedPane.getSelectedIndex());
            }
        });
        
        // Change listener is used to know when tab has been changed.
        tabbedPane.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                tabChange = true;   //Flag that the tabs have been changed.

                // For example, with tabs 0 and 1 open, tab 0 gets a close button. After tab 1
                // closes, the close button on tab 0 is turned off again.
                if (tabbedPane.getTabCount() > 1) {
                    tabbedPane.setTabClosableAt(0, true);
                } else {
                    tabbedPane.setTabClosableAt(0, false);
                }

                //Set tab numbers
                for (int i = 0; i < tabbedPane.getTabCount(); i++) {
                    DockableFrame df = (DockableFrame) tabbedPane.getComponentAt(i);               
                    DockableHolderPanel terminalDock = (DockableHolderPanel) df.getContentPane().getComponent(0);
                    Terminal tabTerminal = (Terminal) terminalDock.getDockingManager().getWorkspace().getComponent(0);
                    if (tabTerminal.getTabNumber() != i) {
                        tabTerminal.updateTabNumber();  
                    }
                }   
                               
                DockableFrame df = (DockableFrame) tabbedPane.getComponentAt(tabbedPane.getSelectedIndex());
                DockableHolderPanel terminalDock = (DockableHolderPanel) df.getContentPane().getComponent(0);

                //Check that we do not already have the terminal for this. 
                if (tDisplay != terminalDock.getDockingManager().getWorkspace().getComponent(0)) {
                    tDisplay = (Terminal) terminalDock.getDockingManager().getWorkspace().getComponent(0);
                    txtStatus.invalidate();
                    
                    //Set debugging settings for ticked items.
                    guiDebug.setSelected(tDisplay.guiDebug);
                    protoDebug.setSelected(tDisplay.protoDebug);
                    socketDebug.setSelected(tDisplay.socketDebug);
                }
                // This only enables Disconnect. It stays in its previous state when the new tab is
                // not connected.
                if (tDisplay.isConnected()) disconnect.setEnabled(true);
                tabChange = false;
            }
        });
                    
        mainDockingPanel.getDockingManager().getWorkspace().add(createTabDockable());
        df.setShowTitleBar(false);        

        frame.getContentPane().setLayout(new BorderLayout());
        frame.getContentPane().add(mainDockingPanel, BorderLayout.CENTER);
        frame.getContentPane().add(pnlStatus, BorderLayout.SOUTH);
        // Runs after the content pane is filled, so the saved main layout applies to the finished
        // component tree.
        mainDockingPanel.getDockingManager().loadLayoutData();
        mainDockingPanel.getDockingManager().setHeavyweightComponentEnabled(true);

        frame.toFront();
        // The default close does nothing, so the listener below alone decides whether the program
        // exits.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        //Add the ability to exit the program
        frame.addWindowListener(
                new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        //Check to see if there are active sessions
                        boolean closescreen = true;
                        boolean activeSessions = false;
                        int sessions = 0;

                        // Counts the connected sessions across all tabs. This loop reassigns
                        // tDisplay, leaving it on the last tab's terminal.
                        for (int i = 0; i < tabbedPane.getTabCount(); i++) {
                            DockableFrame df = (DockableFrame) tabbedPane.getComponentAt(i);               
                            DockableHolderPanel terminalDock = (DockableHolderPanel) df.getContentPane().getComponent(0);
                            tDisplay = (Terminal) terminalDock.getDockingManager().getWorkspace().getComponent(0);
                            if (tDisplay.isConnected()) {
                                activeSessions = true;
                                sessions = sessions + 1;
                            }
                        }
                        // The confirm text is singular for one live session and plural for more.
                        // Answering No, or dismissing the dialog, keeps the window open.
                        if (activeSessions) {
                            UVTerm comp = (UVTerm) e.getSource();
                            int ans = 0;
                            if (sessions > 1) {
                                ans = JOptionPane.showConfirmDialog(comp,
                                        "There are active connections\n" + "Are you sure you wish to exit?",
                                        "Active Session",
                                        JOptionPane.YES_NO_OPTION);
                            } else {
                                ans = JOptionPane.showConfirmDialog(comp,
                                        "There is an active connection\n" + "Are you sure you wish to exit?",
                                        "Active Session",
                                        JOptionPane.YES_NO_OPTION);
                            }
                            // No, or closing the dialog, keeps the application open.
                            closescreen = ans == JOptionPane.YES_OPTION;
                        } else {
                            closescreen = true;
                        }
                        if (closescreen) {  
                            closing = true;
                            // Every connected terminal is taken offline, and then the settings are
                            // written and session files removed. A failure when signalling the
                            // image viewer is ignored, so exit always proceeds.
                            for (int i = 0; i < tabbedPane.getTabCount(); i++) {
                                DockableFrame df = (DockableFrame) tabbedPane.getComponentAt(i);               
                                DockableHolderPanel terminalDock = (DockableHolderPanel) df.getContentPane().getComponent(0);
                                Terminal terminal = (Terminal) terminalDock.getDockingManager().getWorkspace().getComponent(0);
                                if (terminal.isConnected()) {
                                    terminal.offLine();
                                }
                            }
                            AppConfig.writeConfig();
                            AppConfig.removeSessionFiles();
                            try {
                                showImageViewer(new String[]{"CLOSE"});
                            } catch (Exception exc) {
                                //Ignore
                            }
                            System.exit(0);
                        }
                    }
                });

        frame.pack();
        frame.setVisible(true);
        
        //Set-up full screen.
        if (AppConfig.isfullScreen()) {
           frame.maximizeScreen(); 
        }
        
        tDisplay.guiterminal.requestFocus();
    }

    /**
     * Shows or hides only the tab strip. The pane and its tabs stay in place either way.
     */
    public static void setTabbedPaneVisible(boolean visible) {
        tabbedPane.setShowTabArea(visible);
    }

    /**
     * The new terminal's tab number is the tab count before adding, which equals its index.
     * Selecting the new tab fires the change listener, which makes it tDisplay.
     */
    static void addNewTab() {
        Object[] params = new Object[]{
            AppConfig.getProperty("A", "pole"),
            AppConfig.getProperty("A", "localEdit"),
            AppConfig.getProperty("A", "mouse")
        };
        Terminal t = new Terminal(params, tabbedPane.getTabCount());
        DockableFrame df = createSessionDockable(t);
        df.setShowTitleBar(false);
        tabbedPane.addTab("No Session", df);
        tabbedPane.setSelectedIndex(tabbedPane.getTabCount() - 1);
    }

    /**
     * An empty parms array produces null, which addButtonPanel treats as removing the button
     * panel.
     */
    public static void setButtonPanel(String[] parms) {
        ButtonPanel newPanel = null;
        if (parms.length > 0) {
            newPanel = new ButtonPanel(parms, tDisplay);
        }
        addButtonPanel(newPanel);
    }

    /**
     * invokeAndWait blocks the calling thread until the panel is installed, and any exception from
     * it is dropped.
     */
    public static void addButtonPanel(final JPanel bpane) {
        // The reader thread calls this too; the frame is laid out on the event thread.
        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        addButtonPanel(bpane);
                    }
                });
            } catch (Exception e) {
            }
            return;
        }
        // The selected tab's Button frame: its terminal is tDisplay, which the buttons send to.
        DockableHolderPanel terminalDockingPanel = (DockableHolderPanel) ((DockableFrame) tabbedPane.getSelectedComponent()).getContentPane().getComponent(0);
        DockableFrame buttonFrame = terminalDockingPanel.getDockingManager().getFrame("Button");
        // The frame is hidden first and shown again only if there is a new panel, so a null
        // argument leaves the button area hidden.
        if (!buttonFrame.isHidden()) {
            terminalDockingPanel.getDockingManager().hideFrame("Button");
        }

        if (bpane != null) {
            // The argument has to be a ButtonPanel, because it is cast here.
            buttonPanel = (ButtonPanel) bpane;
            buttonFrame.getContentPane().removeAll();
            buttonFrame.getContentPane().add(buttonPanel);
            terminalDockingPanel.getDockingManager().showFrame("Button");
            tDisplay.guiterminal.requestFocus();

            frame.pack();
        }
    }

    /**
     * Builds the Connect, Edit, Options, Utilities and About menus. Items route through
     * actionPerformed by action command, and checkbox items route through itemStateChanged by
     * their text.
     */
    private void setupMenuBar() {
        //Setup menu bar
        mnuBar = new JMenuBar();
        connectMenu = new JMenu("Connect");
        
        //Add Remote System menu option.
        JMenuItem item = new JMenuItem("Remote System...");
        item.setActionCommand("Remote System");
        item.addActionListener(this);
        connectMenu.add(item);
        
        //Add Disconnect menu option.
        disconnect = new JMenuItem("Disconnect");
        disconnect.setActionCommand("Disconnect");
        disconnect.addActionListener(this);
        disconnect.setEnabled(false);
        // Remote System and Disconnect must remain the first two Connect items, because
        // setupRecentHosts removes everything after index 1.
        connectMenu.add(disconnect);

        //Setup recent system menu option.
        setupRecentHosts();
        mnuBar.add(connectMenu);

       
        /***************************************************
         * EDIT MENU                                       *
         * Code to setup the Edit menu.                    *
         ***************************************************/
        edit = new JMenu("Edit");
        // Copy and Paste are re-evaluated each time the menu opens. Copy is enabled only while the
        // terminal has a selection, and Paste only when canIPaste says so.
        edit.addMenuListener(new MenuListener() {

            @Override
            public void menuSelected(MenuEvent e) {
                if (tDisplay.guiterminal.getSelection() == null) { // Enable/Disable Copy depending on selected. 
                    copy.setEnabled(false);
                } else {
                    copy.setEnabled(true);
                }
                paste.setEnabled(tDisplay.canIPaste());
            }

            @Override
            public void menuDeselected(MenuEvent e) {
            }

            @Override
            public void menuCanceled(MenuEvent e) {
            }
        });
        
        //Add Copy menu option
        copy = new JMenuItem("Copy");
        copy.setActionCommand("Copy");
        copy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK));
        copy.addActionListener(this);
        copy.setEnabled(false);
        edit.add(copy);
        
        //Add Paste menu option.
        paste = new JMenuItem("Paste");
        paste.setActionCommand("Paste");
        paste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, ActionEvent.CTRL_MASK));
        paste.addActionListener(this);
        paste.setEnabled(false);
        edit.add(paste);
        mnuBar.add(edit);

        /**********************************************************
         * OPTIONS MENU                                           *
         * Code to setup the options menu                         *
         **********************************************************/
        JMenu topMenu = new JMenu("Options");

        //Add Socket Connection Item option.
        JCheckBoxMenuItem itemc = new JCheckBoxMenuItem("Socket Connection");
        itemc.setActionCommand("Socket");
        // The checkbox starts from the terminal's current connection mode. Its item events later
        // switch that mode through setSocketComm.
        if (tDisplay.isSocketConn()) {
            itemc.setSelected(true);
        }
        itemc.addItemListener(this);
        topMenu.add(itemc);

        //Add Proxy Settings option.
        JMenuItem settings = new JMenuItem("Proxy Settings...");
        settings.setActionCommand("Proxy");
        settings.addItemListener(this);
        settings.addActionListener(this);
        
        //FULL SCREEN OPTION
        fullScreen = new JCheckBoxMenuItem("Full Screen", false);
        if (AppConfig.isfullScreen())
            fullScreen.setSelected(true);
        fullScreen.addItemListener(this);
        topMenu.add(fullScreen);        
        topMenu.addSeparator();
        
        //Add Preferences Selection option.
        item = new JMenuItem("Preferences...");
        item.setActionCommand("Preferences");
        item.addActionListener(this);
        topMenu.add(item);
        topMenu.add(settings);

        //*************************************************
        // DEBUG MENU                                     *
        //*************************************************
        JMenu debug = new JMenu("Debug");
        // itemStateChanged recognises these three items by their text "Socket", "GUI" and
        // "Protocol", so renaming them changes which code handles them.
        socketDebug = new JCheckBoxMenuItem("Socket", false);
        socketDebug.addItemListener(this);
        debug.add(socketDebug);
        guiDebug = new JCheckBoxMenuItem("GUI", false);
        guiDebug.addItemListener(this);
        debug.add(guiDebug);
        protoDebug = new JCheckBoxMenuItem("Protocol", false);
        protoDebug.addItemListener(this);
        debug.add(protoDebug);
        topMenu.addSeparator();
        topMenu.add(debug);
        mnuBar.add(topMenu);

        topMenu = new JMenu("Utilities");
        //Add Upload File option.
        item = new JMenuItem("Upload File");
        item.setActionCommand("UploadFile");
        item.addActionListener(this);
        topMenu.add(item);
        //Add Download File option.
        item = new JMenuItem("Download File");
        item.setActionCommand("DownloadFile");
        item.addActionListener(this);
        topMenu.add(item);
        mnuBar.add(topMenu);
        /**********************************************************
         * ABOUT MENU                                             *
         * Code to setup the about menu                           *
         **********************************************************/
        topMenu = new JMenu("About");
        //Add Network Settings item option.
        item = new JMenuItem("Network Settings...");
        item.setActionCommand("Network");
        item.addActionListener(this);
        item.setToolTipText("click here to View your network settings");
        topMenu.add(item);
        
        //Add About option.
        topMenu.addSeparator();
        // actionPerformed matches this command with startsWith("About"), so the text after it does
        // not matter.
        item = new JMenuItem("About " + "UVTerm");
        item.setActionCommand("About");
        topMenu.add(item);
        item.addActionListener(this);
        mnuBar.add(topMenu);

        //Add menus to frame.
        setJMenuBar(mnuBar);
    }

    /**
     * Uses the stored maximum bounds as the minimum size, which requires maxBounds to have been
     * computed already.
     */
    private void setupBounds() {
        super.setMinimumSize(new Dimension(maxBounds.width, maxBounds.height));
    }

    /**
     * Both branches install the system look and feel. Only the JIDE extension style differs: Office
     * 2003 for os.name values starting with "Windows", Xerto otherwise.
     */
    public static void setJIDELAF() throws Exception {
        if (System.getProperty("os.name").startsWith("Windows")) {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            LookAndFeelFactory.installJideExtension(LookAndFeelFactory.EXTENSION_STYLE_OFFICE2003);
        } else {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            LookAndFeelFactory.installJideExtension(LookAndFeelFactory.EXTENSION_STYLE_XERTO);
        }
    }

    /**
     * First refreshes the selected tab's title, the status line and the window title from
     * tDisplay, then rebuilds the recent-host list in the Connect menu.
     */
    private void setupRecentHosts() {
        //UPDATE TAB TITLE
        if (tabbedPane != null) {
            // A null or empty host shows "No Session". The status text and window title change
            // only while the terminal is connected.
            if (tDisplay.host == null || tDisplay.host.isEmpty()) {
                tabbedPane.setTitleAt(tabbedPane.getSelectedIndex(), "No Session");
            } else {
                tabbedPane.setTitleAt(tabbedPane.getSelectedIndex(), tDisplay.host);
            }
            if (tDisplay.isConnected()) {
                txtStatus.setText("Connected to " + tDisplay.host + " on port " + tDisplay.port);
                frame.setTitle(productName + " - " + tDisplay.host);
            }
        }
        
        //Remove previous Machine selection.
        while (connectMenu.getItemCount() > 2) {
            connectMenu.remove(2);
        }
        ArrayList recentHosts = AppConfig.machineProps;
        int count = recentHosts.size();
        // At most five recent hosts are listed. For example, eight saved machines give five items,
        // and none gives neither items nor separator.
        if (count > 5) {
            count = 5;
        }
        if (count > 0) {
            connectMenu.addSeparator();
        }
        for (int i = 0; i < count; i++) {
            Machine objMachine = (Machine) recentHosts.get(i);
            JMenuItem item = new JMenuItem(objMachine.getHost());
            item.setActionCommand(objMachine.getHost());
            item.addActionListener(this);
            // The item's name is its index into AppConfig.machineProps. actionPerformed's final
            // branch parses it back to find the Machine.
            item.setName(String.valueOf(i));
            connectMenu.add(item);
        }
    }
    
    //Minimenu that is shown when double clicking a tab after it has been selected.
    private static void showMiniMenu(int tab, Point point) {
        
         // Builds a new popup of font, session and colour controls for tDisplay each time it
         // opens. The tab and point arguments only position it.
         JPanel mainPanel = new JPanel(new BorderLayout());

        //Add Color Scheme selection options.
        JPanel colorPane = new JPanel(new GridLayout(1, 5, 5, 0));
        colorPane.setBorder(BorderFactory.createTitledBorder("Color Scheme"));
        ColorButton colorButton;
        ColorScheme objColorScheme = null;
        // Reads the first four schemes from AppConfig.schemeProps, so at least four must be
        // loaded. Each swatch shows the scheme's "main" colour.
        for (int i = 0; i < 4; i++) {
            objColorScheme = (ColorScheme) AppConfig.schemeProps.get(i);
            colorButton = new ColorButton(objColorScheme.getColor("main"), "  ", false);
            // Captured so that each button applies its own scheme index when clicked.
            final int n = i;

            colorButton.setName(String.valueOf(i));
            colorButton.setActionCommand("Color");
            colorButton.addActionListener(new ActionListener() {                            
                @Override
                public void actionPerformed(ActionEvent ae) {
                    ColorButton selected = (ColorButton) ae.getSource();
                    ColorScheme objColorScheme = (ColorScheme) AppConfig.schemeProps.get(n);
                    // The array order is foreground, background, invert, then dialog background,
                    // as passed to setColors.
                    Color[] colors = new Color[4];
                    colors[0] = objColorScheme.getColor("foreground");
                    colors[1] = objColorScheme.getColor("background");
                    colors[2] = objColorScheme.getColor("invert");
                    colors[3] = objColorScheme.getColor("dlgbackground");
                    tDisplay.setBackground(objColorScheme.getColor("background"));
                    tDisplay.guiterminal.setColors(colors);
                }
            });
            colorButton.setPreferredSize(new Dimension(20, 20));
            colorPane.add(colorButton);
        }
        JPanel fontPane = new JPanel(new BorderLayout());
        fontPane.setBorder(BorderFactory.createTitledBorder("Font"));
        int fnselectedIndex = 0;
        Vector fonts = new Vector(1, 1);
        Font[] fontList = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
        Font tfont = tDisplay.guiterminal.getFont();

        // Add fontnames to list of fonts for combo box
        for (int i = 0; i < fontList.length; i++) {
            String cfontName = fontList[i].getFamily();
            if ((!fonts.contains(cfontName)) && AppConfig.fontProps.contains(cfontName.toUpperCase())) {
                fonts.addElement(cfontName);              
                if (cfontName.equalsIgnoreCase(tfont.getName())) { 
                    fnselectedIndex = fonts.capacity() - 1;
                }
            }
        }
        
        final DefaultComboBoxModel fontModel = new DefaultComboBoxModel(fonts);        
        FontComboBox fontComboBox = new FontComboBox() {  
            @Override
            public PopupPanel createPopupComponent() {  
                // The font panel is created once and stored statically. Popups after the first
                // reuse it together with the font model built on the first call.
                if (fontPanel == null) {
                    fontPanel = (FontChooserPanel) (super.createPopupComponent());  
                    fontPanel.setFontNameComboBoxModel(fontModel);
                    Action okAction = new AbstractAction("Apply") {
                    public void actionPerformed(ActionEvent ae) {
                        // Applies the chosen font to whichever terminal is tDisplay when Apply is
                        // pressed. It then repacks, and re-maximizes if full screen is on, because
                        // pack resets the size.
                        tDisplay.guiterminal.setFont(fontPanel.getSelectedFont());
                        frame.pack();
                        //Set-up full screen.
                        if (AppConfig.isfullScreen()) {
                            frame.maximizeScreen(); 
                        }
                        }
                    };
                    fontPanel.setOkAction(okAction);                     
                }
                return fontPanel;  
            }  
        };        
        fontComboBox.setSelectedFont(tDisplay.guiterminal.getFont());
        fontComboBox.setPopupVolatile(false); //Popup does not disappear after apply clicked
        fontPane.add(fontComboBox, BorderLayout.CENTER);        
         
        JPanel polePane = new JPanel(new BorderLayout());
        polePane.setBorder(BorderFactory.createTitledBorder("Session Settings"));

        JCheckBox mouse = new JCheckBox("Mouse Support");
        // A "MouseSupport" value of "1" ticks the box. The entry must be present in the terminal's
        // table, since toString is called on it.
        if (tDisplay.table.get("MouseSupport").toString().equalsIgnoreCase("1")) {
            mouse.setSelected(true);
        }
        mouse.setAction(new AbstractAction("Mouse Support") {
            public void actionPerformed(ActionEvent ae) {
                JCheckBox box = (JCheckBox) ae.getSource();
                // Each toggle replaces the table entry with "1" when ticked or "0" when cleared,
                // mirroring how the box was read above.
                if (!box.isSelected()) {
                    tDisplay.table.remove("MouseSupport");
                    tDisplay.table.put("MouseSupport", "0");
                } else {
                    tDisplay.table.remove("MouseSupport");
                    tDisplay.table.put("MouseSupport", "1");
                }
            }
        });   
        
        JCheckBox localEdit = new JCheckBox("Local Edit");
        if (tDisplay.table.get("LocalEdit").toString().equalsIgnoreCase("1")) {
            localEdit.setSelected(true);
        }
        localEdit.setAction(new AbstractAction("LocalEdit") {
            public void actionPerformed(ActionEvent ae) {
                JCheckBox box = (JCheckBox) ae.getSource();
                if (!box.isSelected()) {
                    tDisplay.table.remove("LocalEdit");
                    tDisplay.table.put("LocalEdit", "0");
                } else {
                    tDisplay.table.remove("LocalEdit");
                    tDisplay.table.put("LocalEdit", "1");
                }
            }
        });

        polePane.add(mouse, BorderLayout.CENTER);
        polePane.add(localEdit, BorderLayout.SOUTH);

        mainPanel.add(polePane, BorderLayout.CENTER);
        mainPanel.add(fontPane, BorderLayout.NORTH);
        mainPanel.add(colorPane, BorderLayout.SOUTH);

        // Any popup still showing is hidden before the new one replaces it.
        if(popup != null) popup.setVisible(false);        
        popup = new JidePopup();
        popup.setMovable(false);
        popup.setContentPane(mainPanel);
        popup.showPopup(point.x, point.y);  
    }

    /**
     * The status field is read-only and disabled, and its disabled text colour is black so it
     * stays legible. Its bold font is derived from the panel's font and size.
     */
    private void setupStatusBar() {
        //This code is the status bar that displays the current connection status.
        pnlStatus = new JPanel();
        pnlStatus.setLayout(new BorderLayout());
        txtStatus = new JTextField();
        txtStatus.setEditable(false);
        txtStatus.setEnabled(false);
        txtStatus.setDisabledTextColor(Color.black);
        txtStatus.setFont(new Font(pnlStatus.getFont().getFontName(),
                Font.BOLD,
                pnlStatus.getFont().getSize()));
        pnlStatus.add(txtStatus, BorderLayout.CENTER);

    }

    /**
     * Creates the first tab's terminal with tab number 0. The parameters come in the same pole,
     * localEdit and mouse order that addNewTab uses.
     */
    private void setupViewer() {
        Object[] params = new Object[]{
            AppConfig.getProperty("A", "pole"),
            AppConfig.getProperty("A", "localEdit"),
            AppConfig.getProperty("A", "mouse")
        };
        tDisplay = new Terminal(params, 0);
    }

    /**
     * Sends a request to an image viewer listening on localhost port 4546. A running viewer is
     * first told to close, and when none answers, one is launched. The joined paths are then sent
     * and one reply is awaited.
     */
    public static void showImageViewer(String[] imagePaths) throws Exception {
        int attemptCount = 0;
        int type = 1;
        SocketIO imageSocket = null;
        while (true) {
            try {
                // While type is 1, a successful connection sends "CLOSE", sets type 2 and resets
                // the counter. The next connect then has attemptCount 1 and breaks out to send the
                // data. Five connection attempts are allowed, and the sixth increment ends the
                // loop.
                while (++attemptCount < 6) {
                    imageSocket = new SocketIO();
                    imageSocket.connect("localhost", 4546, tDisplay);
                    if (type != 1) {
                        break;
                    }
                    // A first path starting with "CLOSECHECK" is sent as it is, and the method
                    // returns without waiting for a reply.
                    if (imagePaths[0].startsWith("CLOSECHECK")) {
                        imageSocket.write(imagePaths[0].getBytes());
                        imageSocket.disconnect();
                        return;
                    }
                    //Ask a running viewer to close, then reconnect.
                    imageSocket.write("CLOSE".getBytes());
                    type = 2;
                    attemptCount = 0;
                    imageSocket.disconnect();
                    Thread.sleep(1000);
                }
            } catch (Exception exc) {
                try {
                    if (!imagePaths[0].startsWith("CLOSECHECK")) {                    
                        // A failed first attempt launches the server jar with the session number
                        // and switches to type 2, then the loop retries after a short pause. A
                        // failure in CLOSECHECK mode returns quietly instead.
                        if (attemptCount == 1) {                        
                            //No viewer running, start the image server.
                            String commandString;
                            type = 2;
                            commandString = "java -Xmx80m -jar imageServer.jar true "+AppConfig.sessionNumber;
                            Runtime.getRuntime().exec(commandString); 
                            Thread.sleep(500);
                        }
                        Thread.sleep(20);
                        continue;
                    }
                    return;
                } catch (Exception e) {
                    continue;
                }
            }
            // Reached with attemptCount 6 after five failed connections, and reported as a
            // timeout.
            if (attemptCount >= 6) {
                throw new Exception("Unable to display Image Viewer - TimedOut");
            }
            if (imageSocket != null) {
                String readString = null;
                try {
                    String data = "";
                    // Paths are joined with "!". For example, {"a.jpg","b.jpg"} is sent as
                    // "a.jpg!b.jpg".
                    for (int i = 0; i < imagePaths.length; i++) {
                        if (i > 0) {
                            data += "!";
                        }
                        data += imagePaths[i];
                    }
                    imageSocket.write(data.getBytes());
                    // Reads one reply of up to 16384 bytes as ISO-8859-1. A negative count leaves
                    // readString null, which is reported as a communications error. The socket is
                    // always disconnected first.
                    byte[] b = new byte[16384];
                    int count = imageSocket.read(b);
                    if (count >= 0) {
                        readString = new String(b, 0, count, "iso-8859-1");
                    }
                } catch (Exception exc) {
                    throw new Exception("Unable to display Image - Communications Error - " + exc.getMessage());
                } finally {
                    imageSocket.disconnect();
                    imageSocket = null;
                }
                if (readString == null) {
                    throw new Exception("Unable to display Image - Communications Error");
                }
            }
            return;
        }
    }
    
    /**
     * Lets other code enable or disable the Disconnect menu item.
     */
    public static void updateDisconnect(boolean value){
        disconnect.setEnabled(value);
    }

    /**
     * Shows the Help frame in the selected tab's docking panel and loads the URL into tDisplay's
     * help pane. Focus then goes back to the terminal.
     */
    public static void showHelp(String url) {
        DockableFrame df = (DockableFrame) tabbedPane.getComponentAt(tabbedPane.getSelectedIndex());               
        DockableHolderPanel terminalDock = (DockableHolderPanel) df.getContentPane().getComponent(0);
        helpURL = url;
        terminalDock.getDockingManager().showFrame("Help");
        tDisplay.URLPane.loadURL(url);
        tDisplay.guiterminal.requestFocus();
    }

    public void updateStatus(String msg) {
        txtStatus.setText(msg);
        txtStatus.repaint();
    }

    public void updateTitle(String msg) {
        this.setTitle(productName + " - " + msg);
    }
    
    
   /**
    * When connected, sets the status line and title from the given terminal's host and port and
    * enables Disconnect. Otherwise it resets the selected tab's title, the window title and the
    * status line, and disables Disconnect.
    */
   public static void updateDetails(Terminal term){
        
        if (term.isConnected()) {
            txtStatus.invalidate();
            txtStatus.setText("Connected to " + term.host + " on port " + term.port);
            frame.setTitle(productName + " - " + term.host);
            updateDisconnect(true);
        } else {
            txtStatus.invalidate();
            txtStatus.setText("Disconnected");
            tabbedPane.setTitleAt(tabbedPane.getSelectedIndex(), "No Session");             
            frame.setTitle(productName + " - " + "Version " + versionNo);
            updateDisconnect(false);
        }
    }
    
    //Allows the settings of all titles for UB/Term connection
    public static void updateAllTitles(String msg) {
        // For example, host "srv1" with msg "ACCT" titles the tab "srv1-ACCT". An empty msg uses
        // just "srv1" for the tab, the window title and the status line.
        String tabTitle = "";
        if (!msg.isEmpty()) {
            frame.setTitle(productName + " - " + msg);
            txtStatus.setText("Connected to " + msg);
            tabTitle = tDisplay.host + "-" + msg;
        } else {
            tabTitle = tDisplay.host;
            frame.setTitle(productName + " - " + tDisplay.host);
            txtStatus.setText("Connected to " + tDisplay.host);
        }
        tabbedPane.setTitleAt(tabbedPane.getSelectedIndex(), tabTitle);          
    }
    

    /**
     * The mouse and key listener methods are empty. The class implements those interfaces but
     * takes no action on these events.
     */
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
    
    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void keyPressed(KeyEvent e) {
    }

    @Override
    public void keyReleased(KeyEvent e) {
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    /**
     * The source is cast to a checkbox menu item, and the branch is chosen by comparing the item's
     * text with the menu labels used in setupMenuBar.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        JCheckBoxMenuItem item = (JCheckBoxMenuItem) e.getSource();
        
        
        if (item.getText() == "Socket Connection") {
            tDisplay.setSocketComm(item.isSelected());
        }   
        
        if (item.getText() == "Full Screen"){
            // The new setting is stored first. Turning it off restores the configured font and
            // repacks to the preferred size.
            AppConfig.setfullScreen(item.isSelected());
            if(AppConfig.isfullScreen() ) maximizeScreen();
            else {
                tDisplay.guiterminal.setFont(AppConfig.getFont());
                pack();
            }
        }
        
        // Copies all three checkbox states into the current terminal. The selected tab's Debug
        // frame is shown if any of them is ticked and hidden when none is.
        if ((item.getText() == "Socket" || item.getText() == "GUI" || item.getText() == "Protocol") && !tabChange) {
            boolean debug = socketDebug.isSelected()||guiDebug.isSelected()||protoDebug.isSelected();
            tDisplay.socketDebug =socketDebug.isSelected();
            tDisplay.guiDebug = guiDebug.isSelected();
            tDisplay.protoDebug = protoDebug.isSelected();
            
            DockableFrame df = (DockableFrame) tabbedPane.getComponentAt(tabbedPane.getSelectedIndex());               
            DockableHolderPanel terminalDock = (DockableHolderPanel) df.getContentPane().getComponent(0);
            if(debug) terminalDock.getDockingManager().showFrame("Debug");
            else terminalDock.getDockingManager().hideFrame("Debug");
        }
    }

    /*
     * This action takes place upon selection of an option from the menu items
     * Where event e is the variable assigned
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Dispatches on the action command. A menu command that matches no named case is treated
        // as a recent-host item, found by its name.
        String strCmd = e.getActionCommand();
        if (e.getSource() instanceof JMenuItem) {
            JMenuItem target = (JMenuItem) e.getSource();
            if (strCmd.equals("Remote System")) {
                // A "connection" value of "1" uses the socket dialog on a background thread. Any
                // other value uses a telnet dialog on port 23 on the event thread.
                String value = AppConfig.getProperty("A", "connection");
                if (value.equalsIgnoreCase("1")) {
                    final ConnectSocket dlgConnect = new ConnectSocket(this);
                    dlgConnect.setVisible(true);
                    if (dlgConnect.validateData()) {
                        final Machine objMachine = AppConfig.getMachineforHost(dlgConnect.getHost());
                        // A host not found among the saved machines is connected with port 0.
                        int connectPort = 0;
                        if (objMachine != null) {
                            connectPort = objMachine.getPort();
                        }
                        final int cport = connectPort;
                        // online runs off the event thread behind a progress dialog. The menu
                        // rebuild afterwards is posted back to the event thread because it changes
                        // Swing components.
                        Thread connect = new Thread(new Runnable() {
                            public void run() {
                                ProgressDialog d = tDisplay.setProgressDialog("Connecting...", false, 0);
                                tDisplay.online(dlgConnect.getHost(), cport, dlgConnect.getUser().toUpperCase());
                                d.dispose();
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        setupRecentHosts();
                                    }
                                });
                            }
                        });
                        connect.start();
                        dlgConnect.dispose();
                    }
                } else // Telnet connection
                {
                    // The telnet path connects directly on the event thread and then rebuilds the
                    // recent-host menu.
                    final ConnectTelnet dlgConnect = new ConnectTelnet(this);
                    dlgConnect.setVisible(true);
                    if (dlgConnect.validString()) {
                        boolean autoLogin = false;
                        String name = null;
                        if (dlgConnect.isAutoLogin()) {
                            autoLogin = true;
                        }
                        if (!dlgConnect.getName().equals(null)) {
                            name = dlgConnect.getName();
                        }
                        tDisplay.online(dlgConnect.getHost(), 23, name.toLowerCase(), autoLogin);
                        setupRecentHosts();
                    }
                    dlgConnect.dispose();
                }
            } else if (strCmd.equals("Disconnect")) {
                // Takes the current terminal offline and resets its tab title at once.
                tDisplay.offLine();
                tabbedPane.setTitleAt(tabbedPane.getSelectedIndex(), "No Session");             
            } else if (strCmd.equals("Copy")) {
                tDisplay.copyToClipBoard();
            } else if (strCmd.equals("New Tab")) {
                Object[] params = new Object[]{
                    AppConfig.getProperty("A", "pole"),
                    AppConfig.getProperty("A", "localEdit"),
                    AppConfig.getProperty("A", "mouse")
                };
                Terminal t = new Terminal(params, tabbedPane.getTabCount());     
                DockableFrame df = createSessionDockable(t);
                df.setShowTitleBar(false);
                tabbedPane.addTab("No Session", df);
            } else if (strCmd.equals("Paste")) {
                tDisplay.pasteFromClipBoard();
            } else if (strCmd.equals("Preferences")) {
                final PreferenceChooser options = new PreferenceChooser();
                if (options.showDialog(this) == PreferenceChooser.ACCEPT_OPTION) {
                    // After the dialog is accepted, colours and font are reapplied from AppConfig,
                    // with blue as the background fallback. The frame is then repacked, and
                    // re-maximized if full screen is on.
                    tDisplay.setBackground(AppConfig.getColor("background", Color.BLUE));
                    if (buttonPanel != null) {
                        buttonPanel.setBackground(AppConfig.getColor("background", Color.BLUE));
                    }
                    tDisplay.guiterminal.setColors();
                    tDisplay.guiterminal.setFont(AppConfig.getFont());
                    pack();
                    //Set-up full screen.
                    if (AppConfig.isfullScreen()) maximizeScreen();
                }
            } else if (strCmd.equals("Proxy")) {
                String servers[] = new String[2];
                servers[0] = AppConfig.getWebPath();
                servers[1] = webPath;
                SettingsForm settings = new SettingsForm(this, AppConfig.getProxyParms(), servers);
                settings.setVisible(true);
                // The results are read from SettingsForm's static fields after setVisible returns,
                // and are then saved to the configuration.
                AppConfig.updateProxy(SettingsForm.returnString);
                AppConfig.updateWebPath(SettingsForm.getServer());
                AppConfig.writeConfig();
                settings.dispose();
            } else if (strCmd.equals("UploadFile")) {
                final ConnectFTP dlgFTP = new ConnectFTP(this, true);
                dlgFTP.setVisible(true);
                //Nullify to start with
                FTPUser = null;
                FTPHost = null;
                FTPPass = null;
                FTPSource = null;
                FTPDest = null;
                if (!dlgFTP.getSource().equalsIgnoreCase("")) {
                    progressParent = this;
                    FTPHost = dlgFTP.getHost();
                    FTPUser = dlgFTP.getUser();
                    FTPPass = dlgFTP.getPassword();
                    FTPSource = dlgFTP.getSource();
                    FTPDest = dlgFTP.getDest();
                }
                dlgFTP.dispose();
                if (FTPHost != null) {
                    Thread uploadFTP = new Thread(new Runnable() {
                        public void run() {
                            // The transfer runs on its own thread, reading the static fields that
                            // were just set.
                            Utilities.UploadFTP(progressParent, FTPHost, FTPUser, FTPPass, FTPSource, FTPDest);
                        }
                    });
                    uploadFTP.start();
                }
            } else if (strCmd.equals("DownloadFile")) {
                final ConnectFTP dlgFTP = new ConnectFTP(this, false);
                dlgFTP.setVisible(true);
                FTPUser = null;
                FTPHost = null;
                FTPPass = null;
                FTPSource = null;
                FTPDest = null;
                if (!dlgFTP.getSource().equalsIgnoreCase("")) {
                    progressParent = this;
                    FTPHost = dlgFTP.getHost();
                    FTPUser = dlgFTP.getUser();
                    FTPPass = dlgFTP.getPassword();
                    FTPSource = dlgFTP.getSource();
                    FTPDest = dlgFTP.getDest();
                }
                dlgFTP.dispose();
                if (FTPHost != null) {
                    Thread downloadFTP = new Thread(new Runnable() {
                        public void run() {
                            // A file separator is appended to the destination before the download
                            // starts.
                            Utilities.DownloadFTP(progressParent, FTPHost, FTPUser, FTPPass, FTPSource, FTPDest + System.getProperty("file.separator"));
                        }
                    });
                    downloadFTP.start();
                }
            } else if (strCmd.startsWith("About")) {
                AboutDialog aboutDialog = new AboutDialog(frame, true);
                aboutDialog.setVisible(true);
                aboutDialog.dispose();
            } else if (strCmd.startsWith("Network")) {
                NetworkInfo networkInfo = new NetworkInfo(frame);
                networkInfo.setVisible(true);
                networkInfo.dispose();
            } else {
                // The item's name holds its index in machineProps, as set by setupRecentHosts. A
                // blank host does nothing.
                final Machine objMachine = (Machine) AppConfig.machineProps.get(Integer.parseInt(target.getName()));
                if (!objMachine.getHost().equalsIgnoreCase("")) {
                    // In socket mode the saved port is used on a background thread with a progress
                    // dialog. Otherwise telnet port 23 is used with the machine's auto-login flag,
                    // directly on the event thread.
                    if (tDisplay.isSocketConn()) {
                        Thread connect = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ProgressDialog d = null;
                                try {
                                    d = tDisplay.setProgressDialog("Connecting...", false, 0);
                                } catch (Exception exc) {
                                }
                                tDisplay.online(objMachine.getHost(), objMachine.getPort(), objMachine.getUser());
                                tDisplay.closeProgressDialog();
                                if (d != null) {
                                    d.dispose();
                                }
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        setupRecentHosts();
                                    }
                                });
                            }

                        });
                        connect.start();
                    } else {
                        tDisplay.online(objMachine.getHost(), 23, objMachine.getUser(), objMachine.getAutoLogin());
                        setupRecentHosts();
                    }
                }
            }
        }
    }

    /**
     * On Linux the frame is set to 92% of the usable screen area. For example, a 1920x1080 screen
     * with a 30-pixel top inset gives 1766x966 at (0,30). Other systems go through the
     * setExtendedState override.
     */
    final void maximizeScreen() {
        //This is needed as there is difference between Windows and Linux 
        if (System.getProperty("os.name").equalsIgnoreCase("Linux")){
            Insets screenInsets = getToolkit().getScreenInsets(getGraphicsConfiguration());
            Rectangle screenSize = getGraphicsConfiguration().getBounds(); 
            this.maxBounds = new Rectangle(screenInsets.left,
                screenInsets.top,
                (int) ((screenSize.width - screenInsets.right - screenInsets.left) * 0.92),
                (int) ((screenSize.height - screenInsets.bottom - screenInsets.top) * 0.92));
            setBounds(this.maxBounds);
        }
        else setExtendedState(MAXIMIZED_BOTH);
        
        // Both paths have set maxBounds by this point, either just above or inside
        // setExtendedState. The terminal is then sized to those bounds.
        tDisplay.guiterminal.setBounds(0,0,this.maxBounds.width,this.maxBounds.height);
    }

    public synchronized void setMaximumBounds(Rectangle maxBounds) {
        super.setMaximizedBounds(maxBounds);
    }

    /**
     * Satisfies DockableHolder by exposing the main docking panel's manager, not a per-tab one.
     */
    public DockingManager getDockingManager() {
        return mainDockingPanel.getDockingManager();
    }

    /**
     * On the first maximize, computes the screen bounds minus insets and keeps them. For example,
     * a 1920x1080 screen with a 40-pixel bottom inset gives 1920x1040. Later calls reuse the
     * stored bounds.
     */
    @Override
    public synchronized void setExtendedState(int state) {
        if ((maxBounds == null) && ((state & MAXIMIZED_BOTH) == MAXIMIZED_BOTH)) {
            // Get size of the screen
            Insets screenInsets = getToolkit().getScreenInsets(getGraphicsConfiguration());
            Rectangle screenSize = getGraphicsConfiguration().getBounds();
            // take the taskbar into account
            this.maxBounds =
                    new Rectangle(screenInsets.left,
                    screenInsets.top,
                    screenSize.width - screenInsets.right
                    - screenInsets.left,
                    screenSize.height - screenInsets.bottom
                    - screenInsets.top);
            super.setMaximizedBounds(this.maxBounds);
        }
        super.setExtendedState(state);
    }

    /**
     * Serves as the tab strip's leading button. Marking it as a UIResource lets the look and feel
     * treat it as its own component, and every click opens a new session tab through addNewTab.
     */
    static class JideUIResourseButton extends JideButton implements UIResource {

        public JideUIResourseButton(String text, ImageIcon icon) {
            setText(text);
            setIcon(icon);
            addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    addNewTab();
                }
            });
        }
    }
}
