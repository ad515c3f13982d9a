/*
 * Drives one NetPath run from a SwingWorker. The constructor switches the inputs off.
 * doInBackground opens the log, then calls NetPath's node and edge readers, the LP writers, glpsol
 * and the output parser in that order, publishing a status line before each step. done installs
 * the two row lists as table models and turns the input panel back on whether the run succeeded or
 * failed.
 */
package talrerio;

import java.awt.Component;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

/**
 * Runs the steps of NetPath.main for NetGUI's Run off the event thread. Progress lines go to
 * proText; when done, the node and edge rows fill geneTable and interactionTable and View
 * Network is enabled. The input panel's controls are disabled while it runs.
 */
public class NetPathBg extends SwingWorker<Object[], String> {

	JPanel inPanel;
	JTextArea proText;
	JTable geneTable;
	JTable interactionTable;
	JButton btnCytoscape;
	/**
	 * Holds the parsed arguments and the maps and writers that the steps fill in turn; only
	 * doInBackground touches it.
	 */
	NetPath npath;

	public NetPathBg(JPanel inPanel, JTextArea proText, JTable geneTable, JTable interactionTable, JButton btnCytoscape, NetPath npath) {
		this.inPanel = inPanel;
		this.proText = proText;
		this.geneTable = geneTable;
		this.interactionTable = interactionTable;
		this.btnCytoscape = btnCytoscape;
		this.npath = npath;
		// Built on the event thread by the Run handler, so the controls are switched off here.
		setControlsEnabled(false);
		btnCytoscape.setEnabled(false);
	}

	@Override
	protected Object[] doInBackground() throws Exception {
		// The same prefix that NetGUI keeps for View Network.
		String fileprefix = npath.outpath + "/" + npath.timeStamp + "-" + npath.gamma1 + "-" + npath.gamma2;
		// Opened before the try, so a failure to create the log ends the run before the finally
		// could close a writer that was never opened.
		npath.log_write = new PrintWriter(new BufferedWriter(new FileWriter(fileprefix + "_log.txt")));
		try {
			publish("Reading node file " + npath.src_file);
			npath.readNodeFile(npath.src_file, npath.src_hash);
			publish("Reading node file " + npath.int_file);
			npath.readNodeFile(npath.int_file, npath.int_hash);
			publish("Reading node file " + npath.snk_file);
			npath.readNodeFile(npath.snk_file, npath.snk_hash);
			publish("Reading edge file " + npath.edg_file + "\n");
			int cnt = npath.readEdgeFile(npath.edg_file, npath.edges);

			publish("Total edges used: " + cnt);
			// Called only after all three node maps and the edge map are filled.
			npath.storeSrcSnkEdges();

			String lp_file = fileprefix + "_formulation.txt";
			String lst_file = fileprefix + "_edge_lst.txt";
			npath.lp_write = new PrintWriter(new BufferedWriter(new FileWriter(lp_file)));
			npath.lst_write = new PrintWriter(new BufferedWriter(new FileWriter(lst_file)));

			publish("Preparing LP formulation...");
			npath.prepareMinBounds();
			npath.prepareSubject();
			// Both writers are closed, flushing their buffers, before glpsol is given lp_file by
			// path; an open BufferedWriter may still hold part of the formulation.
			npath.lp_write.close();
			npath.lst_write.close();

			String out_file = fileprefix + "_solution.txt";
			publish("Running glpsol...... This takes some time..");
			npath.runGLPK(lp_file, out_file);

			// glpsol's outcome is judged only by whether the solution file exists; a missing file
			// is logged and thrown, so done reports it and View Network stays off.
			if (!new File(out_file).exists()) {
				npath.log_write.print("GLPSOL failed: No output file " + out_file + "\n");
				throw new IOException("GLPSOL failed: No output file " + out_file + "\nPlease check the log file");
			}
			publish("Parsing output from " + out_file);
			// Element 0 holds the node rows and element 1 the edge rows; done and tableModel read
			// them in that order.
			Object[] result = npath.parseLPOutput(out_file, fileprefix);
			publish("DONE..");
			npath.log_write.print("DONE..\n");
			return result;
		} finally {
			// Runs on success and on every failure, so log lines such as the glpsol failure reach
			// the disk.
			npath.log_write.close();
		}
	}

	@Override
	protected void process(List<String> lines) {
		// Several publish calls may arrive as one batch, so each line is appended on its own.
		for (String line : lines)
			proText.append(line + "\n");
	}

	@Override
	protected void done() {
		try {
			// done runs after doInBackground has finished, so get() returns at once or throws.
			Object[] result = get();
			geneTable.setModel(tableModel(result[0]));
			interactionTable.setModel(tableModel(result[1]));
			btnCytoscape.setEnabled(true);
		} catch (Exception e) {
			// get() wraps what doInBackground threw.
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			// The tables keep their previous models after a failure.
			proText.append("Failed: " + cause + "\n");
		}
		// Runs on both paths so the user can start another run.
		setControlsEnabled(true);
	}

	@SuppressWarnings("unchecked")
	private DefaultTableModel tableModel(Object rows) {
		// Each row must hold three values. For example, an edge row holds the name "CEBPB~CXCL8",
		// the type "pd" and the flow 0.5.
		DefaultTableModel model = new DefaultTableModel(new Object[]{"Name", "Type", "Flow"}, 0);
		for (ArrayList<Object> row : (ArrayList<ArrayList<Object>>) rows)
			model.addRow(row.toArray());
		return model;
	}

	/**
	 * Only direct children of inPanel are toggled; controls inside nested panels keep their state.
	 */
	private void setControlsEnabled(boolean enabled) {
		for (Component c : inPanel.getComponents())
			c.setEnabled(enabled);
	}
}
