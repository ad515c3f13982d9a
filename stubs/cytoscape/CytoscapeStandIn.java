/*
 * Stand-in for the Cytoscape network viewer that TalreRio's View Network starts as
 * "java -jar cytoscape.jar". Cytoscape itself is not served here, so this plain window only shows
 * what the files name: the nodes of the -N network with the values of each -n attribute file, and
 * its edges with the values of the -e attribute file. -p and -V are accepted and not used.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class CytoscapeStandIn {

	public static void main(String[] args) throws IOException {
		String network = null;
		List<String> nodeAttrFiles = new ArrayList<String>();
		List<String> edgeAttrFiles = new ArrayList<String>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("-N"))
				network = args[i + 1];
			else if (args[i].equals("-n"))
				nodeAttrFiles.add(args[i + 1]);
			else if (args[i].equals("-e"))
				edgeAttrFiles.add(args[i + 1]);
			else if (!args[i].equals("-p") && !args[i].equals("-V"))
				throw new IllegalArgumentException("Unknown option " + args[i]);
		}
		if (network == null)
			throw new IllegalArgumentException("Usage: -N network.sif [-n node_attributes]... [-e edge_attributes]... [-p dir] [-V props]");

		// SIF: one "node<tab>type<tab>node" a line; an edge is named "a (type) b".
		Set<String> nodes = new LinkedHashSet<String>();
		Map<String, String[]> edges = new LinkedHashMap<String, String[]>();
		BufferedReader in = new BufferedReader(new FileReader(network));
		String s;
		while ((s = in.readLine()) != null) {
			String[] words = s.split("\t");
			if (words.length == 3) {
				nodes.add(words[0]);
				nodes.add(words[2]);
				edges.put(words[0] + " (" + words[1] + ") " + words[2], words);
			}
		}
		in.close();

		Map<String, Map<String, String>> nodeAttrs = readAttributes(nodeAttrFiles);
		Map<String, Map<String, String>> edgeAttrs = readAttributes(edgeAttrFiles);
		for (Map<String, String> values : nodeAttrs.values())
			nodes.addAll(values.keySet());

		DefaultTableModel nodeModel = new DefaultTableModel();
		nodeModel.addColumn("Node");
		for (String attr : nodeAttrs.keySet())
			nodeModel.addColumn(attr);
		for (String node : nodes) {
			List<Object> row = new ArrayList<Object>();
			row.add(node);
			for (Map<String, String> values : nodeAttrs.values())
				row.add(values.get(node));
			nodeModel.addRow(row.toArray());
		}

		DefaultTableModel edgeModel = new DefaultTableModel();
		edgeModel.addColumn("Source");
		edgeModel.addColumn("Interaction");
		edgeModel.addColumn("Target");
		for (String attr : edgeAttrs.keySet())
			edgeModel.addColumn(attr);
		for (Map.Entry<String, String[]> edge : edges.entrySet()) {
			List<Object> row = new ArrayList<Object>();
			for (String word : edge.getValue())
				row.add(word);
			for (Map<String, String> values : edgeAttrs.values())
				row.add(values.get(edge.getKey()));
			edgeModel.addRow(row.toArray());
		}

		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("Nodes (" + nodes.size() + ")", new JScrollPane(new JTable(nodeModel)));
		tabs.addTab("Edges (" + edges.size() + ")", new JScrollPane(new JTable(edgeModel)));
		JFrame frame = new JFrame("Network viewer stand-in: " + network);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(tabs);
		frame.setSize(600, 450);
		frame.setVisible(true);
	}

	/**
	 * Each file has the attribute's name on its first line, then "name=value" lines; the result
	 * maps attribute name to name to value.
	 */
	static Map<String, Map<String, String>> readAttributes(List<String> files) throws IOException {
		Map<String, Map<String, String>> attrs = new LinkedHashMap<String, Map<String, String>>();
		for (String file : files) {
			BufferedReader in = new BufferedReader(new FileReader(file));
			String attr = in.readLine();
			Map<String, String> values = new LinkedHashMap<String, String>();
			String s;
			while ((s = in.readLine()) != null) {
				int eq = s.lastIndexOf('=');
				if (eq > 0)
					values.put(s.substring(0, eq), s.substring(eq + 1));
			}
			in.close();
			if (attr != null)
				attrs.put(attr.trim(), values);
		}
		return attrs;
	}
}
