/*
 * Runs NetPath end to end on the sample inputs with glpsol at a fixed path. The tests compare the
 * written node and edge files, or the filled tables, against expected lines after sorting, so
 * output order does not matter. Each test writes into a fresh temporary folder. sampleArgs
 * supplies the nine positional arguments, so a test can replace one to probe one rejection or
 * input variant. One test calls readEdgeFile directly to pin down which edge lines are kept and
 * how their values are stored.
 */
package talrerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs on the shipped sample/ with the real /usr/bin/glpsol. */
public class NetPathTest {

    static final String GLPSOL = "/usr/bin/glpsol";
    /**
     * Already sorted, in name, type, flow form separated by tabs; the same strings are checked
     * against _nodes.txt and against geneTable's rows.
     */
    static final List<String> SAMPLE_NODES = Arrays.asList("CEBPB\tINT\t0.6", "CXCL8\tSNK\t0.5", "IL6\tSNK\t0.9",
            "IRF1\tSRC\t0.8", "JUN\tSRC\t0.6", "NFKB1\tINT\t0.8", "RELA\tINT\t0.7", "STAT1\tSRC\t0.7", "TNF\tSNK\t0.7");
    static final List<String> SAMPLE_EDGES = Arrays.asList("CEBPB~CXCL8\tpd\t0.5", "CEBPB~IL6\tpd\t0.1",
            "IRF1~NFKB1\tpd\t0.8", "JUN~CEBPB\tpd\t0.6", "NFKB1~IL6\tpd\t0.8", "RELA~TNF\tpd\t0.7", "STAT1~RELA\tpd\t0.7");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Index 0 is the edge file, 1 to 3 the source, intermediate and sink node files, 4 and 5 the
     * gammas, 6 the output directory, 7 glpsol and 8 the stamp. With "1", "0" and "t" the output
     * prefix becomes t-1.0-0.0.
     */
    String[] sampleArgs(String out) {
        return new String[]{"sample/all_network", "sample/source_genes", "sample/inter_genes", "sample/late_genes",
                "1", "0", out, GLPSOL, "t"};
    }

    /**
     * Sorts a copy so the list passed in is left unchanged.
     */
    static List<String> sorted(List<String> lines) {
        List<String> copy = new ArrayList<String>(lines);
        Collections.sort(copy);
        return copy;
    }

    @Test
    public void mainWritesNodesAndEdgesOfTheSample() throws Exception {
        String out = tmp.getRoot().getPath();
        NetPath.main(sampleArgs(out));
        assertEquals(SAMPLE_NODES, sorted(Files.readAllLines(new File(out, "t-1.0-0.0_nodes.txt").toPath())));
        assertEquals(SAMPLE_EDGES, sorted(Files.readAllLines(new File(out, "t-1.0-0.0_edges.txt").toPath())));
    }

    @Test
    public void mainSkipsHeaderRowAndWritesLpUnderDecimalCommaLocale() throws Exception {
        String out = tmp.getRoot().getPath();
        String[] args = sampleArgs(out);
        // Puts a header line in front of the sample source file; the expected nodes are unchanged,
        // so the header must not become a node.
        args[1] = write("source_genes", "gene\tscore\n" + new String(Files.readAllBytes(new File(args[1]).toPath()), "UTF-8")).getPath();
        Locale locale = Locale.getDefault();
        // The German default locale formats numbers with a decimal comma; the test passes only if
        // glpsol can still solve the formulation written under it.
        Locale.setDefault(Locale.GERMANY);
        try {
            NetPath.main(args);
        } finally {
            // Restored in finally so later tests in the same JVM see the old locale even if main
            // throws.
            Locale.setDefault(locale);
        }
        assertEquals(SAMPLE_NODES, sorted(Files.readAllLines(new File(out, "t-1.0-0.0_nodes.txt").toPath())));
    }

    @Test
    public void backgroundRunFillsTablesAndEnablesViewNetwork() throws Exception {
        String[] args = sampleArgs(tmp.getRoot().getPath());
        NetPath npath = new NetPath(args);
        npath.checkParameters(args);
        JPanel inPanel = new JPanel();
        JButton runButton = new JButton("Run");
        // Placed directly in inPanel, where the constructor's disabling reaches it.
        inPanel.add(runButton);
        JTextArea proText = new JTextArea();
        JTable geneTable = new JTable();
        JTable interactionTable = new JTable();
        JButton btnCytoscape = new JButton("View Network");
        btnCytoscape.setEnabled(false);

        NetPathBg npbg = new NetPathBg(inPanel, proText, geneTable, interactionTable, btnCytoscape, npath);
        // The constructor has already switched the panel off, before execute.
        assertFalse(runButton.isEnabled());
        npbg.execute();
        // Waits only for doInBackground; done is still queued on the event thread.
        npbg.get();
        long deadline = System.currentTimeMillis() + 10000;
        // Each empty invokeAndWait lets queued event-thread work, done included, run first. The
        // loop stops once done has turned the panel back on, or after ten seconds.
        while (!runButton.isEnabled() && System.currentTimeMillis() < deadline) {
            SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
        }
        assertTrue(runButton.isEnabled());
        assertTrue(btnCytoscape.isEnabled());
        assertEquals(SAMPLE_NODES, sorted(rows(geneTable)));
        assertEquals(SAMPLE_EDGES, sorted(rows(interactionTable)));
        assertTrue(proText.getText().contains("DONE.."));
    }

    static List<String> rows(JTable table) {
        List<String> rows = new ArrayList<String>();
        for (int r = 0; r < table.getRowCount(); r++) {
            // Joins the three columns with tabs so table rows match the same expected lines as the
            // output files.
            rows.add(table.getValueAt(r, 0) + "\t" + table.getValueAt(r, 1) + "\t" + table.getValueAt(r, 2));
        }
        return rows;
    }

    @Test
    public void checkParametersRejectsBadInput() throws Exception {
        String out = tmp.getRoot().getPath();
        File oneColumn = write("one", "IRF1\n");
        File threeColumns = write("three", "IRF1\tNFKB1\t->\n");
        expectRejection(IncorrectNodeFileFormatException.class, 1, oneColumn.getPath(), out);
        expectRejection(IncorrectEdgeFileFormatException.class, 0, threeColumns.getPath(), out);
        expectRejection(IncorrectGammaException.class, 4, "-1", out);
        expectRejection(DirectoryNotFoundException.class, 6, new File(out, "missing").getPath(), out);
        expectRejection(GLPSOLNotFoundException.class, 7, out + "/glpsol", out);
        // /bin/true exists and still must be rejected.
        expectRejection(GLPSOLNotFoundException.class, 7, "/bin/true", out);
    }

    void expectRejection(Class<? extends Exception> expected, int index, String value, String out) throws Exception {
        String[] args = sampleArgs(out);
        args[index] = value;
        try {
            new NetPath(args).checkParameters(args);
            // fail throws an AssertionError, which is not an Exception, so the catch below does
            // not swallow it.
            fail(expected.getSimpleName() + " expected for " + value);
        } catch (Exception e) {
            // Compares exact classes, so a subclass of the expected exception fails.
            assertEquals(expected, e.getClass());
        }
    }

    @Test
    public void readEdgeFileSkipsInvalidEdges() throws Exception {
        NetPath npath = new NetPath(sampleArgs(tmp.getRoot().getPath()));
        // These readers run here without main opening the log, so they get a writer into memory.
        npath.log_write = new PrintWriter(new StringWriter());
        npath.readNodeFile("sample/source_genes", npath.src_hash);
        npath.readNodeFile("sample/late_genes", npath.snk_hash);
        File edges = write("edges", "A\tB\t->\t0.5\n"
                + "B\tC\t--\t0.4\n"
                + "A\tA\t->\t0.5\n"
                + "IRF1\tIL6\t->\t0.5\n"
                + "B\tA\t--\t0.5\n"
                + "A\tC\t->\tabc\n"
                + "A\tD\t->\t0\n"
                + "C\tD\t<-\t0.5\n");
        // Of the eight lines, only the first two leave keys: A->B once and the undirected B--C in
        // both directions, three keys in all. The self-loop, the IRF1 to IL6 line, the reversed
        // A--B, the non-numeric and zero weights and the "<-" line add none.
        assertEquals(3, npath.readEdgeFile(edges.getPath(), npath.edges));
        // Edge keys use the ids from prot2idMap, not the names.
        String a = npath.prot2idMap.get("A"), b = npath.prot2idMap.get("B"), c = npath.prot2idMap.get("C");
        assertEquals(new TreeSet<String>(Arrays.asList(a + "~" + b, b + "~" + c, c + "~" + b)), npath.edges.keySet());
        // Values are the weight and the direction joined by a colon; the later B--A line leaves
        // this one unchanged.
        assertEquals("0.5:->", npath.edges.get(a + "~" + b));
    }

    File write(String name, String text) throws Exception {
        // newFile throws if the name already exists, so each name is used once per test.
        File file = tmp.newFile(name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }
}
