/*
 * Builds the Swing window where the user picks input files, two gamma values, an output directory
 * and a glpsol path, then starts a run and later views its result. Browse buttons fill the text
 * fields through one shared file chooser. Run checks that no field is empty, packs the fields into
 * an eight-slot array, validates it through NetPath, records the output prefix in fileprefix and
 * hands the panels, tables and View Network button to NetPathBg. View Network reads fileprefix to
 * launch Cytoscape on that run's files. main must set glpPath before the window is built, because
 * initialize copies it into the glpsol field.
 */
package talrerio;

import com.apple.eawt.Application;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.PopupMenu;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

public class NetGUI {
	
	/**
	 * The single top-level window; every dialog uses it as parent.
	 */
	JFrame frmAticus;
	JTextField g1Text;
	JTextField g2Text;
	JTextField intText;
	JTextField snkText;
	JTextField srcText;
	JTextField outputText;
	JTextField glpText;
	JTextField nwText;
	
	JButton intButton;
	JButton snkButton;
	JButton srcButton;
	JButton outputButton;
	JButton glpButton;
	JButton nwButton;
	JButton runButton;
	JButton cancelButton;
	JButton btnCytoscape;
	JTable geneTable;
	JTable interactionTable;
	JFileChooser fc;
	JTextArea proText;
	/**
	 * Output prefix of the latest accepted run, written by Run and read by View Network; it stays
	 * null until a Run gets past checkParameters.
	 */
	String fileprefix;
	/**
	 * Static so main can set it before any NetGUI exists; it is null when no glpsol.exe was found.
	 */
	static String glpPath;
	private JLabel lblNetwork;
	private JLabel lblGlpsolLocation;
	private JLabel lblOutputLocation;
	private JPanel viewPanel;

	
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Try to set glpsol to default location
		String os = System.getProperty ("os.name").toLowerCase();
		
		// on Windows, look for glpsol.exe in the working directory
		if (os.indexOf ("win") >= 0) {
			// A relative name, so it is resolved against the working directory; on other systems
			// glpPath stays null.
			File file = new File("glpsol.exe");
			if(file.exists()) {
				glpPath = file.getAbsolutePath();
			}
		}
		
		// invoke the GUI
		NetGUI window = new NetGUI();
		// The constructor has already built every component; the frame only appears here.
		window.frmAticus.setVisible(true);
	}

	public NetGUI() {
		initialize();
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		// One chooser serves all six browse buttons, so it keeps the last directory visited and
		// its selection mode must be set by each caller.
		fc = new JFileChooser();
		
		frmAticus = new JFrame();
		frmAticus.setMinimumSize(new Dimension(600,450));
		frmAticus.setIconImage(Toolkit.getDefaultToolkit().getImage(NetGUI.class.getResource("/talrerio/TalreRio_icon.png")));

		
		// check if we're on mac, and set dock icon + dock menu during run
		if (System.getProperty ("os.name").toLowerCase().contains("mac")) {
			// Only reached on macOS, where the dock icon is set to the same image as the window
			// icon.
			Application app = Application.getApplication ();
			app.setDockIconImage (Toolkit.getDefaultToolkit().getImage(NetGUI.class.getResource("/talrerio/TalreRio_icon.png")));
			app.setDockMenu (new PopupMenu());
		}
		
		frmAticus.setTitle("TalreRio");
		frmAticus.setBounds(100, 100, 732, 516);
		frmAticus.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// The content pane holds just the outer split pane, which fills it.
		frmAticus.getContentPane().setLayout(new BoxLayout(frmAticus.getContentPane(), BoxLayout.X_AXIS));
		
		// Outer split: the left side holds input form and log, the right side the result tables.
		JSplitPane splitPane = new JSplitPane();
		splitPane.setDividerSize(3);
		splitPane.setMinimumSize(new Dimension(150, 20));
		splitPane.setPreferredSize(new Dimension(150, 20));
		splitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		frmAticus.getContentPane().add(splitPane);
		
		/*
		 * LEFT PART OF SPLIT PANE
		 * ****************************************
		 */
		JSplitPane topSplitPane = new JSplitPane();
		topSplitPane.setDividerSize(3);
		topSplitPane.setMaximumSize(new Dimension(179, 25));
		topSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		// The left side is itself split vertically: form on top, progress log below.
		splitPane.setLeftComponent(topSplitPane);
		
		
		JPanel outPanel = new JPanel();
		outPanel.setBorder(new TitledBorder(new LineBorder(new Color(0, 0, 0)), "Response Network", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		outPanel.setLayout(new BoxLayout(outPanel, BoxLayout.Y_AXIS));
		// The right side shows the run's genes and interactions in two tabs, with the View Network
		// button under them.
		splitPane.setRightComponent(outPanel);
		
		JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		
		JScrollPane geneScrollPane = new JScrollPane();
		geneScrollPane.setBorder(null);
		tabbedPane.addTab("Genes", null, geneScrollPane, null);
		
		geneTable = new JTable();
		// Clicking a header sorts the view, so view row indices can differ from model indices.
		geneTable.setAutoCreateRowSorter(true);
		geneScrollPane.setViewportView(geneTable);
		
		JScrollPane interactionScrollPane = new JScrollPane();
		interactionScrollPane.setBorder(null);
		tabbedPane.addTab("Interactions", null, interactionScrollPane, null);
		
		interactionTable = new JTable();
		interactionTable.setAutoCreateRowSorter(true);
		interactionScrollPane.setViewportView(interactionTable);
		outPanel.add(tabbedPane);
		
		viewPanel = new JPanel();
		outPanel.add(viewPanel);
		
		btnCytoscape = new JButton("View Network");
		btnCytoscape.setAlignmentX(1.0f);
		viewPanel.add(btnCytoscape);
		// Starts disabled; before any Run fileprefix is null, and a click would build names such
		// as "null_nw.sif". The button is passed to NetPathBg with each run.
		btnCytoscape.setEnabled(false);
		btnCytoscape.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// fileprefix is read at click time, so after a second Run this points at the
					// newest run; e.g. prefix "/out/T-1-0" gives "/out/T-1-0_nw.sif".
					String nw_file = fileprefix+"_nw.sif";
					String edge_flow_file = fileprefix+"_edge_flow.txt";
					String node_type_file = fileprefix+"_node_type.txt";
					String node_flow_file = fileprefix+"_node_flow.txt";
					
					// cytoscape.jar, ./plugins/ and talrerio.vizmap.props are relative to the
					// working directory. The process is started without waiting on it, and its
					// output goes to this program's own stdout and stderr, so it never fills a pipe.
					// Only a failure to start is caught, printed to stderr with no dialog.
					new ProcessBuilder(
							 "java",
							 "-Xmx512M", "-jar", "cytoscape.jar",
							 "-N", nw_file, 
							 "-n", node_type_file, 
							 "-n", node_flow_file, 
							 "-e", edge_flow_file,
							 "-p", "./plugins/",
							 "-V", "talrerio.vizmap.props").inheritIO().start();
		            
				} catch (IOException e1) {
					// A failed launch only prints a stack trace; the user sees nothing in the
					// window.
					e1.printStackTrace();
				}
				
			}
		});
				
		/*
		 * INPUT PANEL WITHIN LEFT PART OF SPLIT PANE
		 * ****************************************
		 */
		
		JPanel inPanel = new JPanel();
		inPanel.setBorder(new TitledBorder(new LineBorder(new Color(0, 0, 0)), "Input", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		inPanel.setAlignmentY(0.0f);
		topSplitPane.setTopComponent(inPanel);
		// Three columns (label 200, field 400, browse button 5) and ten rows; rows 0 to 7 are
		// inputs, row 8 is an 8-pixel spacer and row 9 holds Run, Cancel and Load Sample.
		inPanel.setLayout(new MigLayout("",
				"[200][400][5]",
				"[23][23px][23px][23px][23px][23][23px][23px][8][23]"));
		
		// Read-only log area under the form; each run's NetPathBg receives it.
		proText = new JTextArea();
		proText.setEditable(false);
		JScrollPane proTextScroll = new JScrollPane(proText);
		topSplitPane.setBottomComponent(proTextScroll);	
		
		
		JLabel lblInitialResponseGenes = new JLabel("Initial response genes");
		inPanel.add(lblInitialResponseGenes, "cell 0 0,alignx left,aligny center");
		lblInitialResponseGenes.setPreferredSize(new Dimension(85, 14));
		
		srcText = new JTextField();
		srcText.setMinimumSize(new Dimension(200, 20));
		srcText.setHorizontalAlignment(SwingConstants.LEFT);
		srcText.setColumns(10);
		inPanel.add(srcText, "cell 1 0,growx,aligny center");
		
		srcButton = new JButton("...");
		srcButton.setPreferredSize(new Dimension(23, 23));
		srcButton.setMaximumSize(new Dimension(23, 23));
		srcButton.setMinimumSize(new Dimension(23, 23));
		srcButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				// The output button switches the shared chooser to DIRECTORIES_ONLY, so every
				// input button must reset the mode before showing it.
				fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
				fc.showDialog((JButton)e.getSource(), "Select");
				// getSelectedFile is null until something has been chosen at least once.
				if (fc.getSelectedFile() != null)
					srcText.setText(fc.getSelectedFile().getAbsolutePath());
			}
		});
		inPanel.add(srcButton, "cell 2 0,alignx left,aligny center");
		
		
		JLabel lblIntermediateRegulators = new JLabel("Intermediate regulators");
		inPanel.add(lblIntermediateRegulators, "cell 0 1,alignx left,aligny center");
		lblIntermediateRegulators.setPreferredSize(new Dimension(80, 14));
		
		intText = new JTextField();
		inPanel.add(intText, "cell 1 1,growx,aligny center");
		intText.setMinimumSize(new Dimension(200, 20));
		intText.setHorizontalAlignment(SwingConstants.LEFT);
		intText.setColumns(10);
		
		
		intButton = new JButton("...");
		intButton.setPreferredSize(new Dimension(23, 23));
		intButton.setMinimumSize(new Dimension(23, 23));
		intButton.setMaximumSize(new Dimension(23, 23));
		intButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
				fc.showDialog((JButton)e.getSource(), "Select");
				if (fc.getSelectedFile() != null)
					intText.setText(fc.getSelectedFile().getAbsolutePath());
			}
		});
		inPanel.add(intButton, "cell 2 1,alignx left,aligny center");
		
		
		JLabel lblLateEffectors = new JLabel("Late effectors");
		inPanel.add(lblLateEffectors, "cell 0 2,alignx left,aligny center");
		
		snkText = new JTextField();
		inPanel.add(snkText, "cell 1 2,growx,aligny center");
		snkText.setMinimumSize(new Dimension(200, 20));
		snkText.setHorizontalAlignment(SwingConstants.LEFT);
		snkText.setColumns(10);
		
		snkButton = new JButton("...");
		snkButton.setPreferredSize(new Dimension(23, 23));
		snkButton.setMinimumSize(new Dimension(23, 23));
		snkButton.setMaximumSize(new Dimension(23, 23));
		snkButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
				fc.showDialog((JButton)e.getSource(), "Select");
				if (fc.getSelectedFile() != null)
					snkText.setText(fc.getSelectedFile().getAbsolutePath());
			}
		});
		inPanel.add(snkButton, "cell 2 2,alignx left,aligny center");
		
		
		lblNetwork = new JLabel("Interaction Network");
		inPanel.add(lblNetwork, "cell 0 3,alignx left");
		
		nwText = new JTextField();
		nwText.setMinimumSize(new Dimension(200, 20));
		nwText.setHorizontalAlignment(SwingConstants.LEFT);
		nwText.setColumns(10);
		inPanel.add(nwText, "cell 1 3,growx,aligny center");
		
		nwButton = new JButton("...");
		nwButton.setPreferredSize(new Dimension(23, 23));
		nwButton.setMinimumSize(new Dimension(23, 23));
		nwButton.setMaximumSize(new Dimension(23, 23));
		nwButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
				fc.showDialog((JButton)e.getSource(), "Select");
				if (fc.getSelectedFile() != null)
					nwText.setText(fc.getSelectedFile().getAbsolutePath());
			}
		});
		inPanel.add(nwButton, "cell 2 3,alignx left,aligny center");
		
		
		JLabel lblGamma1 = new JLabel("Gamma1");
		inPanel.add(lblGamma1, "cell 0 4,alignx left,aligny center");
		
		
		
		// The gamma fields have no browse button; their text goes to params[4] and params[5]
		// without parsing here.
		g1Text = new JTextField();
		g1Text.setHorizontalAlignment(SwingConstants.LEFT);
		inPanel.add(g1Text, "cell 1 4,growx,aligny center");
		g1Text.setColumns(10);
		
		
		JLabel lblGamma2 = new JLabel("Gamma2");
		inPanel.add(lblGamma2, "cell 0 5,alignx left,aligny center");
		
		g2Text = new JTextField();
		g2Text.setHorizontalAlignment(SwingConstants.LEFT);
		inPanel.add(g2Text, "cell 1 5,growx,aligny center");
		g2Text.setColumns(10);
		
		lblGlpsolLocation = new JLabel("GLPSOL Location");
		inPanel.add(lblGlpsolLocation, "cell 0 6,alignx left");
		
		glpText = new JTextField();
		glpText.setMinimumSize(new Dimension(200, 20));
		glpText.setHorizontalAlignment(SwingConstants.LEFT);
		glpText.setColumns(10);
		inPanel.add(glpText, "cell 1 6,growx,aligny center");
		
		glpButton = new JButton("...");
		glpButton.setPreferredSize(new Dimension(23, 23));
		glpButton.setMinimumSize(new Dimension(23, 23));
		glpButton.setMaximumSize(new Dimension(23, 23));
		glpButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
				fc.showDialog((JButton)e.getSource(), "Select");
				if (fc.getSelectedFile() != null)
					glpText.setText(fc.getSelectedFile().getAbsolutePath());
			}
		});
		inPanel.add(glpButton, "cell 2 6,alignx left,aligny center");
		// When glpPath is null the field is left empty and Run reports an incomplete form until a
		// path is entered.
		glpText.setText(glpPath);
		
		
		lblOutputLocation = new JLabel("Output location");
		inPanel.add(lblOutputLocation, "cell 0 7,alignx left");
		
		outputText = new JTextField();
		outputText.setMinimumSize(new Dimension(200, 20));
		outputText.setHorizontalAlignment(SwingConstants.LEFT);
		outputText.setColumns(10);
		inPanel.add(outputText, "cell 1 7,growx,aligny center");
		
		outputButton = new JButton("...");
		outputButton.setPreferredSize(new Dimension(23, 23));
		outputButton.setMinimumSize(new Dimension(23, 23));
		outputButton.setMaximumSize(new Dimension(23, 23));
		outputButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				// Only a directory makes sense as the output location, so files cannot be selected
				// here.
				fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				fc.showDialog((JButton)e.getSource(), "Select");
				if (fc.getSelectedFile() != null)
					outputText.setText(fc.getSelectedFile().getAbsolutePath());
			}
		});
		inPanel.add(outputButton, "cell 2 7,alignx left,aligny center");
		
		runButton = new JButton("Run");
		// "flowx" lets Cancel, placed in the same cell, sit beside Run in row 9.
		inPanel.add(runButton, "flowx,cell 0 9");
		runButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				try{
					// Sanity check
					if(nwText.getText().equals("")||srcText.getText().equals("")||intText.getText().equals("")||snkText.getText().equals("")||g1Text.getText().equals("")||g2Text.getText().equals("")||outputText.getText().equals("")||glpText.getText().equals(""))
						throw new IncompleteFormException("Some of the values are empty!");
					
					// Read parameters
					String[] params=new String[8];
					// Slot order is fixed: 0 network, 1 initial response genes, 2 intermediate
					// regulators, 3 late effectors, 4 gamma1, 5 gamma2, 6 output directory, 7
					// glpsol path. NetPath receives the array in this order, so moving a slot
					// changes what it reads. The empty check above compares to "" only, so a field
					// of spaces passes it.
					params[0]=nwText.getText();
					params[1]=srcText.getText();
					params[2]=intText.getText();
					params[3]=snkText.getText();
					params[4]=g1Text.getText();
					params[5]=g2Text.getText();
					params[6]=outputText.getText();
					params[7]=glpText.getText();
					
					final NetPath npath=new NetPath(params);
					// Echoes the glpsol path to stdout on every Run.
					System.out.println(glpText.getText());
					// Any exception here skips the lines below, so fileprefix keeps the previous
					// run's value and no background job starts.
					npath.checkParameters(params);
					// Built from the validated NetPath fields, e.g. outpath "/out", timeStamp T,
					// gamma1 "1", gamma2 "0" give "/out/T-1-0"; View Network appends its suffixes
					// to this.
					fileprefix=npath.outpath+"/"+npath.timeStamp+"-"+npath.gamma1+"-"+npath.gamma2;
					
					// The Run button's parent is inPanel, so the form panel, log area, both
					// tables, the View Network button and npath all go to NetPathBg, which is then
					// started.
					NetPathBg npbg = new NetPathBg((JPanel)((JButton)evt.getSource()).getParent(),proText,geneTable,interactionTable,btnCytoscape,npath);
					npbg.execute();
					
				} catch(IncorrectEdgeFileFormatException e){
					// Each checked case shows its message in a modal error dialog on the main
					// window; the last catch does the same for any other exception, including
					// runtime ones.
					JOptionPane.showMessageDialog(frmAticus, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				} catch(IncorrectNodeFileFormatException e){
					JOptionPane.showMessageDialog(frmAticus, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				} catch(IncorrectGammaException e){
					JOptionPane.showMessageDialog(frmAticus, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				} catch(DirectoryNotFoundException e){
					JOptionPane.showMessageDialog(frmAticus, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				} catch(GLPSOLNotFoundException e){
					JOptionPane.showMessageDialog(frmAticus, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				} catch(IncompleteFormException e){
					JOptionPane.showMessageDialog(frmAticus, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				} catch(IOException e){
					JOptionPane.showMessageDialog(frmAticus, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				} catch(Exception e){
					JOptionPane.showMessageDialog(frmAticus, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				} 
           }
		});
		
		// Fills six fields with paths relative to the working directory; output location and
		// glpsol path are left as they are, so they still need values before Run.
		JButton sampleButton = new JButton("Load Sample");
		sampleButton.setAlignmentX(1.0f);
		// Spans columns 1 and 2 of row 9 and sits at the right edge.
		inPanel.add(sampleButton, "cell 1 9 2 1,alignx right");
		sampleButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				srcText.setText("./sample/source_genes");
				intText.setText("./sample/inter_genes");
				snkText.setText("./sample/late_genes");
				nwText.setText("./sample/all_network");
				g1Text.setText("1");
				g2Text.setText("0");
			}
		});
		
		// Only disposes the frame; the handler holds no reference to a started NetPathBg, so it
		// does not stop a run already under way.
		cancelButton = new JButton("Cancel");
		inPanel.add(cancelButton, "cell 0 9");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				frmAticus.dispose();
			}
		});
	}

}
