/*
 * Finds a flow network that links source nodes to sink nodes through a weighted interaction graph.
 * It writes a linear program, solves it with the external glpsol solver and turns the solution
 * back into node and edge files. main drives one fixed sequence: check the inputs, read the three
 * scored node files and the edge file, add a super-source S and super-sink T, write the objective
 * and bounds, then the constraints, run glpsol and parse its report. Node names map to numeric
 * string ids shared by every map, and edges are keyed as id~id strings that become LP variables
 * X_id~id. Later steps read maps filled by earlier ones, so the calls must keep main's order, and
 * the log writer must be open before any reading method runs.
 */
package talrerio;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class NetPath {

    /**
     * Paths of the edge, source, intermediate and sink files, filled from arguments 0 to 3 in that
     * order.
     */
    String edg_file;
    String src_file;
    String int_file;
    String snk_file;
    /**
     * Penalty terms for the objective: gamma1 is subtracted from the cost of every S~source edge,
     * while gamma2 times an edge's weight is subtracted from the cost of edges touching an
     * intermediate node. Both also appear in the output file prefix.
     */
    Double gamma1;
    Double gamma2;
    String outpath;
    /**
     * Path to the glpsol executable, checked in checkParameters and started by runGLPK.
     */
    static String glp_loc;
    /**
     * Counter behind node ids: each new name raises it by one and takes its decimal string, so ids
     * run "1", "2", ... across all four input files.
     */
    Integer idCnt;

    /**
     * Keyed by node name, holds the id; id2protMap holds the reverse, id to name.
     */
    HashMap<String, String> prot2idMap;
    HashMap<String, String> id2protMap;

    /**
     * Node id to score for each input role; readNodeFile refuses an id already present in any of
     * the three, so an id sits in at most one.
     */
    HashMap<String, Double> src_hash;
    HashMap<String, Double> int_hash;
    HashMap<String, Double> snk_hash;
    /**
     * srcEdges holds "S~id" to "score:S-SRC" and snkEdges holds "id~T" to "score:SNK-T", both
     * built in storeSrcSnkEdges from the node scores.
     */
    HashMap<String, String> srcEdges;
    HashMap<String, String> snkEdges;
    /**
     * Accepted input edges, "id1~id2" to "weight:type"; an undirected edge is stored under both
     * orientations.
     */
    HashMap<String, String> edges;
    /**
     * parent maps a node id to the ids with an edge into it, plus "S" for connected sources; child
     * maps an id to the ids it has an edge to, plus "T" for connected sinks. Together they drive
     * the flow-conservation rows.
     */
    HashMap<String, Collection<String>> parent;
    HashMap<String, Collection<String>> child;

    /**
     * Writers for the LP formulation, the edge list with costs and the run log; main opens them.
     */
    PrintWriter lp_write;
    PrintWriter lst_write;
    PrintWriter log_write;
    /**
     * Bounds section lines gathered while the objective is written and emitted later by
     * prepareSubject.
     */
    StringBuffer bounds;
    /**
     * Type of every edge given an LP variable, used to label edges in the parsed solution.
     */
    HashMap<String, String> finalEdges;
    /**
     * resultEdges holds the net positive flow per edge from the solution; resultNodes holds, per
     * node id, the summed flow of those edges entering it.
     */
    HashMap<String, Double> resultEdges;
    HashMap<String, Double> resultNodes;
    String timeStamp;

    /**
     * The main method, call of the program
     *
     * @param args
     */
    public static void main(String[] args) {
        // Needs eight positional arguments, with an optional ninth run label used in output file
        // names.
        if (args.length < 8 || args.length > 9) {
            System.out.println("Arguments expected: edges source_nodes intermediate_nodes sink_nodes gamma1 gamma2 out_path glp_loc timestamp(optional)");
            System.exit(1);
        }

        System.out.println("GLPK found...");
        try {
            // The constructor parses both gamma arguments as numbers, so a non-numeric value
            // throws here and is caught by the general handler below.
            NetPath npath = new NetPath(args);
            //Calls the *checkParameters(args)* method to check the parameters
            npath.checkParameters(args);

            // Every output file shares this prefix; with out path out, label run1 and gammas given
            // as 2 and 1 it becomes out/run1-2.0-1.0, since the gammas print as Double values.
            String fileprefix = npath.outpath + "/" + npath.timeStamp + "-" + npath.gamma1 + "-" + npath.gamma2;
            String log_file = fileprefix + "_log.txt";
            // The log is opened before any file is read because the reading methods write to it.
            npath.log_write = new PrintWriter(new BufferedWriter(new FileWriter(log_file)));
            System.out.println("Reading node file " + npath.src_file);
            // Node files are read before the edge file so edge filtering can recognise source and
            // sink ids. Sources come first, so a name listed in several files keeps the earliest
            // role: source, then intermediate, then sink.
            npath.readNodeFile(npath.src_file, npath.src_hash);
            System.out.println("Reading node file " + npath.int_file);
            npath.readNodeFile(npath.int_file, npath.int_hash);
            System.out.println("Reading node file " + npath.snk_file);
            npath.readNodeFile(npath.snk_file, npath.snk_hash);
            System.out.println("Reading edge file " + npath.edg_file + "\n");
            // The count is the size of the edge map, in which an undirected edge appears twice.
            int cnt = npath.readEdgeFile(npath.edg_file, npath.edges);

            System.out.println("Total edges used: " + cnt);
            // Needs the parent and child maps built from the edge file to decide which sources and
            // sinks are connected.
            npath.storeSrcSnkEdges();

            String lp_file = fileprefix + "_formulation.txt";
            String lst_file = fileprefix + "_edge_lst.txt";

            npath.lp_write = new PrintWriter(new BufferedWriter(new FileWriter(lp_file)));
            npath.lst_write = new PrintWriter(new BufferedWriter(new FileWriter(lst_file)));

            System.out.println("Preparing LP formulation...");
            // The objective step must come first: it writes the LP header and fills the bounds
            // text that prepareSubject appends after the constraints.
            npath.prepareMinBounds();
            npath.prepareSubject();
            npath.lp_write.close();
            npath.lst_write.close();

            String out_file = fileprefix + "_solution.txt";

            System.out.println("Running glpsol...... This takes some time..");
            // Returns only after the solver's output stream has ended.
            npath.runGLPK(lp_file, out_file);

            File file = new File(out_file);

            // The presence of the solution file is the only test of solver success here.
            if (file.exists()) {

                System.out.println("Parsing output from " + out_file);

                npath.parseLPOutput(out_file, fileprefix);

            } else {
                System.out.println("GLPSOL failed: No output file " + out_file + "\nPlease check the log file");
                npath.log_write.print("GLPSOL failed: No output file " + out_file + "\n");

            }
            System.out.println("DONE..");
            npath.log_write.print("DONE..\n");
            npath.log_write.close();
        } catch (IncorrectEdgeFileFormatException e) {
            // Each handler prints only the exception's message.
            System.out.println(e.getMessage());

        } catch (IncorrectNodeFileFormatException e) {
            System.out.println(e.getMessage());

        } catch (IncorrectGammaException e) {
            System.out.println(e.getMessage());
        } catch (DirectoryNotFoundException e) {
            System.out.println(e.getMessage());
        } catch (GLPSOLNotFoundException e) {
            System.out.println(e.getMessage());

        } catch (IOException e) {
            System.out.println(e.getMessage());

        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

    }

    /**
     * The class constructor
     *
     * @param params
     */
    public NetPath(String params[]) {

        //Initializes the variables and data structures with the parameters
        edg_file = params[0];
        src_file = params[1];
        int_file = params[2];
        snk_file = params[3];
        gamma1 = new Double(params[4]);
        gamma2 = new Double(params[5]);

        outpath = params[6];
        // The solver path is static, shared by all instances.
        glp_loc = params[7];
        if (params.length == 9) {
            timeStamp = params[8];
        } else {
            // Without a ninth argument the label is built from the current time in milliseconds.
            timeStamp = "TalreRio_" + Long.toString(System.currentTimeMillis());
        }
        // Starting at zero makes the first assigned id "1".
        idCnt = new Integer(0);
        prot2idMap = new HashMap<String, String>();
        id2protMap = new HashMap<String, String>();
        src_hash = new HashMap<String, Double>();
        int_hash = new HashMap<String, Double>();
        snk_hash = new HashMap<String, Double>();
        srcEdges = new HashMap<String, String>();
        snkEdges = new HashMap<String, String>();
        edges = new HashMap<String, String>();
        finalEdges = new HashMap<String, String>();
        resultEdges = new HashMap<String, Double>();
        resultNodes = new HashMap<String, Double>();
        parent = new HashMap<String, Collection<String>>();
        child = new HashMap<String, Collection<String>>();
        bounds = new StringBuffer();

    }

    /**
     * Method to check the parameters and files
     *
     * @param params
     * @throws Exception
     */
    public void checkParameters(String params[]) throws Exception {
        //Checks the input files

        int len = 2;
        // Only the first line of each file is examined: node files need at least two tab-separated
        // fields there and the edge file at least four. An empty file passes.
        checkNodeFileFormat(src_file, len);
        checkNodeFileFormat(int_file, len);
        checkNodeFileFormat(snk_file, len);
        len = 4;
        BufferedReader in = new BufferedReader(new FileReader(edg_file));
        String s;
        if ((s = in.readLine()) != null) {
            String words[] = s.split("\t");
            if (words.length < len) {
                in.close();
                throw new IncorrectEdgeFileFormatException("Incorrect file format: " + edg_file + "\nCorrect format: gene1<tab>gene2<tab>type(--/->)<tab>weight(0-1)");
            }
        }
        in.close();

        //Checks the parameters incorporated by the user
        if (gamma1 < 0 || gamma2 < 0) {
            // Only negative gammas are refused; zero passes.
            throw new IncorrectGammaException("Gamma values should be greater than 0");
        }

        File dir = new File(outpath);
        if (!dir.exists() || !dir.isDirectory()) {
            throw new DirectoryNotFoundException("Directory not found " + outpath);
        }

        // The path must contain glpsol after its first character and name an existing regular
        // file.
        if (glp_loc.indexOf("glpsol") > 0) {
            File file = new File(glp_loc);
            if (!file.exists() || !file.isFile()) {
                throw new GLPSOLNotFoundException("glpsol.exe not found at " + glp_loc);
            }
        } else {
            throw new GLPSOLNotFoundException("Please enter location of glpsol.exe");
        }

    }

    /**
     * method to check the format of the files
     *
     * @param file
     * @param len
     * @throws Exception
     */
    public void checkNodeFileFormat(String file, int len) throws Exception {
        // len is the minimum number of tab-separated fields on the first line; later lines are
        // left to readNodeFile, which skips malformed ones.
        BufferedReader in = new BufferedReader(new FileReader(file));
        String s;
        if ((s = in.readLine()) != null) {
            String words[] = s.split("\t");
            if (words.length < len) {
                in.close();
                throw new IncorrectNodeFileFormatException("Incorrect file format: " + file + "\nCorrect format: gene<tab>score");
            }
        }
        in.close();


    }

    /**
     * Reads a node file into the given map of node id to score
     *
     * @param file
     * @param map
     * @throws IOException
     */
    public void readNodeFile(String file, HashMap<String, Double> map) throws IOException {
        BufferedReader in = new BufferedReader(new FileReader(file));
        log_write.print("Reading node file " + file + "\n");
        String s;
        while ((s = in.readLine()) != null) {

            String words[] = s.split("\t");

            // Lines with any other field count, including extra columns, or with a score that is
            // not a number, such as a header row, are logged and skipped.
            if (words.length == 2) {

                // A name already seen, in this or an earlier file, keeps its id, so ids stay
                // consistent across node and edge files.
                String prot = words[0];
                Double cap;
                try {
                    cap = new Double(words[1]);
                } catch (NumberFormatException e) {
                    log_write.print("** Ignoring due to incorrect format at: " + s + "\n");
                    continue;
                }
                String id;
                if (prot2idMap.containsKey(prot)) {
                    id = prot2idMap.get(prot);
                } else {
                    idCnt += 1;
                    id = idCnt.toString();
                    prot2idMap.put(prot, id);
                    id2protMap.put(id, prot);
                }
                // Any earlier entry of the id wins and the new score is dropped. A name in both
                // the source and intermediate files stays a source, and a repeated line in one
                // file keeps its first score.
                if (snk_hash.containsKey(id)) {
                    log_write.print("**" + prot + " already present in target nodes" + "\n");
                } else if (src_hash.containsKey(id)) {
                    log_write.print("**" + prot + " already present in source nodes" + "\n");
                } else if (int_hash.containsKey(id)) {
                    log_write.print("**" + prot + " already present in intermediate nodes" + "\n");
                } else {
                    map.put(id, cap);
                }

            } else {
                log_write.print("** Ignoring due to incorrect format at: " + s + "\n");
            }
        }
        in.close();
    }

    /**
     * Method to associate the parents and children to the corresponding arrays
     * *
     * @param p1,p2,*map*
     *
     */
    public void addRelation(String p1, String p2, HashMap<String, Collection<String>> map) {

        //collects all the parents of a node and intializes an empty list
        //adds the parents to the corresponding list
        if (map.containsKey(p1)) {
            // Appends p2 to p1's list, creating the list on first use; callers key parent by the
            // edge head and child by the edge tail.
            map.get(p1).add(p2);
        } else {
            Collection<String> lst = new ArrayList<String>();
            lst.add(p2);
            map.put(p1, lst);
        }

    }

    /**
     * Method to read the edges
     *
     * @param file
     * @param map
     * @throws IOException
     */
    public int readEdgeFile(String file, HashMap<String, String> map) throws IOException {
        int edgeCnt = 0;
        int ppi = 0;
        BufferedReader in = new BufferedReader(new FileReader(file));
        log_write.print("Reading edge file " + file + "\n");
        String s, val, p1, p2, type, weight, edge, oppEdge;
        // Accepts digits with an optional run of dots, such as 0.75, 1 or .5; signs and exponent
        // forms such as 1e-3 fail the match.
        Pattern pat = Pattern.compile("[0-9]*\\.*[0-9]+");
        String id1, id2;

        while ((s = in.readLine()) != null) {

            String words[] = s.split("\t");
            if (words.length >= 4) {

                p1 = words[0];
                p2 = words[1];

                // Ids are handed out before any filtering, so names on rejected lines still get
                // ids.
                if (prot2idMap.containsKey(p1)) {

                    id1 = prot2idMap.get(p1);

                } else {
                    idCnt += 1;
                    id1 = idCnt.toString();
                    prot2idMap.put(p1, id1);
                    id2protMap.put(id1, p1);
                }
                if (prot2idMap.containsKey(p2)) {
                    id2 = prot2idMap.get(p2);
                } else {
                    idCnt += 1;
                    id2 = idCnt.toString();
                    prot2idMap.put(p2, id2);
                    id2protMap.put(id2, p2);
                }

                type = words[2];
                weight = words[3];

                log_write.print("Mapping: " + p1 + " " + p2 + " " + type + " " + weight + "\n");
                edge = id1 + "~" + id2;
                oppEdge = id2 + "~" + id1;

                // Checks run in this order, and the first that applies rejects the line: the same
                // name at both ends, a direct source-sink link in either direction, a pair already
                // stored in either orientation, a weight not matching the pattern, a weight of
                // zero, and a type other than -- or ->.
                if (p1.equals(p2)) {
                    log_write.print("**Self edge " + p1 + "-" + p2 + "\n");
                } else if (src_hash.containsKey(id1) && snk_hash.containsKey(id2) || src_hash.containsKey(id2) && snk_hash.containsKey(id1)) {
                    log_write.print("**Direct connection between source and sink for " + p1 + "-" + p2 + "\n");
                } else if (edges.containsKey(edge) || edges.containsKey(oppEdge)) {
                    log_write.print("**Edge already exists " + edge + " " + type + "\n");
                } else if (!pat.matcher(weight).matches()) {
                    log_write.print("**Incorrect weight for " + edge + "-" + weight + "\n");

                } else if (Float.valueOf(weight) <= 0) {
                    log_write.print("**Edge weight less than or equal to 0 for " + edge + " " + type + "\n");

                } else if (!"--".equals(type) && !"->".equals(type)) {
                    log_write.print("**No interaction type found: " + s + "\n");
                    log_write.print("Type**" + type + "**\n");
                } else {

                    // Weight and type are packed into one string that prepareMinBounds splits on
                    // the colon.
                    val = weight + ":" + type;
                    edges.put(edge, val);
                    // An undirected edge is stored under both orientations so each direction gets
                    // its own LP variable.
                    if (type.equals("--")) {
                        edges.put(oppEdge, val);
                        ppi++;
                    }
                    // For -- both ends become parent and child of each other; for -> only id1
                    // becomes a parent of id2.
                    if (type.equals("--")) {
                        addRelation(id1, id2, parent);
                        addRelation(id2, id1, child);
                        addRelation(id2, id1, parent);
                        addRelation(id1, id2, child);
                    } else {
                        addRelation(id2, id1, parent);
                        addRelation(id1, id2, child);
                    }
                }
            } else {
                log_write.print("** Ignoring due to incorrect format at: " + s + "\n");
            }
        }
        in.close();
        // With one -- line and one -> line accepted, this returns 3.
        edgeCnt = edges.size();
        log_write.print("Total edges " + edgeCnt + "\n");
        log_write.print("Bidirectional edges " + ppi + "\n");
        return edgeCnt;
    }

    /**
     * Methods that handles the parents and children nodes yielding lists with
     * the source and sink nodes
     *
     */
    public void storeSrcSnkEdges() { //handles the parents and children nodes yielding source and sink lists
        int edgeCnt = 0;
        String edge;
        String type;
        String val;
        String protein;
        Double cap; //stores the score of the node
        // Only sources with at least one outgoing edge get an S edge. S is added to their parents
        // so their conservation row counts that edge as inflow.
        for (Iterator itr = src_hash.keySet().iterator(); itr.hasNext();) {
            protein = (String) itr.next();
            cap = src_hash.get(protein);

            if (child.containsKey(protein)) {
                edge = "S" + "~" + protein;
                type = "S-SRC";
                // The score is stored as text and parsed back as the edge capacity in
                // prepareMinBounds.
                val = cap + ":" + type;
                srcEdges.put(edge, val);

                if (parent.containsKey(protein)) {
                    parent.get(protein).add("S");
                } else {
                    Collection<String> lst = new ArrayList<String>();
                    lst.add("S");
                    parent.put(protein, lst);
                }
            }
        }
        edgeCnt = srcEdges.size();
        log_write.print("Source edges = " + edgeCnt + "\n");
        String prot1;
        // Likewise, only sinks with an incoming edge get a T edge. T is added to their children so
        // their row counts that edge as outflow.
        for (Iterator itr1 = snk_hash.keySet().iterator(); itr1.hasNext();) {
            prot1 = (String) itr1.next();
            cap = snk_hash.get(prot1);
            if (parent.containsKey(prot1)) {
                edge = prot1 + "~" + "T";
                type = "SNK-T";
                val = cap + ":" + type;
                snkEdges.put(edge, val);
                if (child.containsKey(prot1)) {
                    child.get(prot1).add("T");
                } else {
                    Collection<String> lst = new ArrayList<String>();
                    lst.add("T");
                    child.put(prot1, lst);
                }
            }
        }
        edgeCnt = snkEdges.size();
        log_write.print("Sink edges = " + edgeCnt + "\n");
    }

    /**
     * Writes the objective in the CPLEX LP format read by glpsol and builds one bound per
     * variable, covering input edges, sink edges and source edges in that order.
     */
    public void prepareMinBounds() throws IOException {
        String val;
        String weight;
        String[] words;
        Double wtVal;
        Double cost;
        Boolean empty = true;
        // The first line is an LP comment, followed by the Minimize section and an objective named
        // value.
        lp_write.print("\\*form.lp*\\\n" + "Minimize\n" + "\tvalue: ");

        log_write.print("Getting all other edges\n");
        Iterator itr = edges.keySet().iterator();
        Double capacity;
        String edge1;
        String p1;
        String p2;
        Double p1val;
        Double p2val;
        String type;
        while (itr.hasNext()) {
            edge1 = (String) itr.next();

            val = edges.get(edge1);
            words = val.split(":");
            weight = words[0];
            type = words[1];
            wtVal = new Double(weight);
            // Lower weights cost more: a weight of 0.5 gives 0.30103 and a weight of 1 gives 0.
            cost = -1 * Math.log10(wtVal);
            capacity = new Double(1.0);

            words = edge1.split("~");

            p1 = words[0];
            p2 = words[1];
            p1val = int_hash.get(p1);
            p2val = int_hash.get(p2);
            if ((p1val == null) && (p2val == null)) {
                // here we do nothing.
                // cost calculated above = edge cost + node cost which is 0.
                // capacity = edge capacity = 1.0
            } else if ((p1val != null) && (p2val != null)) {
                // With intermediate scores 0.8 and 0.4 the capacity is about 0.6 and the cost
                // 0.221849. With weight 0.5 and gamma2 1 the objective term becomes 0.221849 - 0.5
                // = -0.278151, written as - 0.278151.
                capacity = ((p1val + p2val) / 2.0);
                cost = -1 * Math.log10(capacity);
                log_write.print(p1 + " " + p2 + " " + p1val + " " + p2val + " " + capacity + " " + cost + "\n");
                log_write.printf("- %f X_%s\n", Math.abs(cost.doubleValue()), edge1);
                cost = cost - (gamma2 * wtVal);
            } else if (p1val != null) {
                // A single intermediate endpoint sets the capacity and cost from its score alone.
                capacity = p1val;
                cost = -1 * Math.log10(capacity);
                log_write.print(p1 + " " + p2 + " " + p1val + " " + p2val + " " + capacity + " " + cost + "\n");
                log_write.printf("- %f X_%s\n", Math.abs(cost.doubleValue()), edge1);
                cost = cost - (gamma2 * wtVal);
            } else { // p2val != null
                capacity = p2val;
                cost = -1 * Math.log10(capacity);
                log_write.print(p1 + " " + p2 + " " + p1val + " " + p2val + " " + capacity + " " + cost + "\n");
                log_write.printf("- %f X_%s\n", Math.abs(cost.doubleValue()), edge1);
                cost = cost - (gamma2 * wtVal);
            }

            finalEdges.put(edge1, type);
            // The edge list records weight, final cost and type for each variable.
            lst_write.print(edge1 + "\t" + weight + "\t" + cost + "\t" + type + "\n");
            // The absolute value is printed with an explicit sign, so a negative cost never
            // appears as + -; only a non-negative first term is written without a sign.
            // Locale.ROOT keeps the decimal point a dot whatever the default locale.
            if (!empty) {

                if (cost < 0) {
                    lp_write.printf(Locale.ROOT, "\n- %f X_%s", Math.abs(cost.doubleValue()), edge1);
                } else {
                    lp_write.printf(Locale.ROOT, "\n+ %f X_%s", Math.abs(cost.doubleValue()), edge1);
                }

            } else {

                empty = false;
                if (cost < 0) {
                    lp_write.printf(Locale.ROOT, "\n- %f X_%s", Math.abs(cost.doubleValue()), edge1);
                } else {
                    lp_write.printf(Locale.ROOT, "%f X_%s", Math.abs(cost.doubleValue()), edge1);
                }
            }

            // Each variable is bounded between 0 and its capacity; for example, capacity 1.0 gives
            // 0 <= X_3~5 <= 1.0.
            bounds.append("\t0\t<=\tX_");
            bounds.append(edge1);
            bounds.append("\t<=\t");
            bounds.append(capacity.toString());
            bounds.append("\n");

        }

        log_write.print("Getting sink edges\n");
        itr = snkEdges.keySet().iterator();
        while (itr.hasNext()) {
            edge1 = (String) itr.next(); //get edges
            val = snkEdges.get(edge1);
            words = val.split(":");
            // A sink edge's capacity is the sink's score; a score of 0.25 gives cost 0.60206 and
            // upper bound 0.25.
            capacity = Double.parseDouble(words[0]);//get capacity
            type = words[1];
            cost = -1 * Math.log10(capacity);///get cost

            finalEdges.put(edge1, type);

            lst_write.print(edge1 + "\t" + capacity.toString() + "\t" + cost + "\t" + type + "\n");
            if (cost < 0) {
                lp_write.printf(Locale.ROOT, "\n- %f X_%s", Math.abs(cost.doubleValue()), edge1);
            } else {
                lp_write.printf(Locale.ROOT, "\n+ %f X_%s", Math.abs(cost.doubleValue()), edge1);
            }
            bounds.append("\t0\t<=\tX_");
            bounds.append(edge1);
            bounds.append("\t<=\t");
            bounds.append(capacity.toString());
            bounds.append("\n");

        }

        log_write.print("Getting source edges\n");
        itr = srcEdges.keySet().iterator();
        while (itr.hasNext()) {
            edge1 = (String) itr.next();
            val = srcEdges.get(edge1);
            words = val.split(":");
            capacity = Double.parseDouble(words[0]);

            type = words[1];
            cost = -1 * Math.log10(capacity);
            finalEdges.put(edge1, type);
            // The edge list gets the source edge cost before gamma1 is subtracted.
            lst_write.print(edge1 + "\t" + capacity.toString() + "\t" + cost + "\t" + type + "\n");
            // gamma1 rewards flow leaving S: with source score 1.0 and gamma1 3 the term is -
            // 3.000000 X_S~id.
            cost = cost - gamma1;
            if (cost < 0)
                lp_write.printf(Locale.ROOT, "\n- %f X_%s", Math.abs(cost.doubleValue()), edge1);
            else
                lp_write.printf(Locale.ROOT, "\n+ %f X_%s", Math.abs(cost.doubleValue()), edge1);
            bounds.append("\t0\t<=\tX_");
            bounds.append(edge1);
            bounds.append("\t<=\t");
            bounds.append(capacity.toString());
            bounds.append("\n");

        }
        // The edge list is complete once the three loops finish; the two blank lines end the
        // objective section.
        lst_write.close();
        lp_write.print("\n\n");

    }

    /**
     * Writes the Subject To section: one flow-conservation row per node with parents, a row over
     * flow into intermediate nodes, a row tying sink outflow to source inflow, then the stored
     * bounds and the end marker. It relies on prepareMinBounds having run.
     */
    public void prepareSubject() {

        String edge, p1, p2;
        Boolean empty = true;
        // Every variable enters the constraints with coefficient 1.
        String capacity = "1";
        log_write.print("Preparing LP formulation...\n");
        lp_write.print("Subject To\n");

        empty = true;
        // For each node, edges from its parents are added and edges to its children subtracted,
        // and the total must equal zero. A node 5 with parents 3 and S and child 7 balances X_3~5
        // and X_S~5 against X_5~7. Nodes with no parent entry get no row.
        for (Map.Entry<String, Collection<String>> entry : parent.entrySet()) { //gets parents of a node
            p1 = entry.getKey();

            Collection<String> parentLst = entry.getValue();
            lp_write.print("\tN_" + p1 + ":\t");
            for (Iterator parentItr = parentLst.iterator(); parentItr.hasNext();) {
                p2 = (String) parentItr.next();
                edge = p2 + "~" + p1;

                if (edges.containsKey(edge) || srcEdges.containsKey(edge)) {
                    if (empty) {
                        lp_write.print(capacity + " X_" + edge);
                        empty = false;
                    } else {
                        lp_write.print(" + " + capacity + " X_" + edge);
                    }
                } else {
                    log_write.print("**Edge not found " + edge + "\n");
                }
            }
            // Outgoing edges include X_sink~T for sinks that gained a T child.
            if (child.containsKey(p1)) {
                for (Iterator childItr = child.get(p1).iterator(); childItr.hasNext();) {
                    p2 = (String) childItr.next();
                    edge = p1 + "~" + p2;
                    if (edges.containsKey(edge) || snkEdges.containsKey(edge)) {
                        lp_write.print(" - " + capacity + " X_" + edge);
                    } else {
                        log_write.print("**Edge not found " + edge + "\n");
                    }

                }
            }

            lp_write.print("\t=\t0" + "\n");
        }

        // This row sums the flow on every input edge entering an intermediate node.
        lp_write.print("\tN_T1:\t");
        empty = true;
        //total flow into the intermediate nodes must be positive
        for (Iterator itr = int_hash.keySet().iterator(); itr.hasNext();) {
            p1 = (String) itr.next();

            if (parent.containsKey(p1)) {
                for (Iterator parentItr = parent.get(p1).iterator(); parentItr.hasNext();) {
                    p2 = (String) parentItr.next();
                    edge = p2 + "~" + p1;
                    if (edges.containsKey(edge)) {
                        if (empty) {
                            lp_write.print(capacity + " X_" + edge);
                            empty = false;
                        } else {
                            lp_write.print(" + " + capacity + " X_" + edge);
                        }
                    } else {
                        log_write.print("**Edge not found " + edge + "\n");
                    }
                }
            }
        }
        lp_write.print("\t>\t0\n");


        // This row makes total flow into T equal total flow out of S: sink edges are added and
        // source edges subtracted.
        lp_write.print("\tN_ST:\t");
        empty = true;
        Iterator itr;

        for (itr = snk_hash.keySet().iterator(); itr.hasNext();) {
            p1 = (String) itr.next();
            edge = p1 + "~T";    //get the node-target for each node in the sink
            if (snkEdges.containsKey(edge)) {
                if (empty) {
                    lp_write.print(capacity + " X_" + edge);
                    empty = false;
                } else {
                    lp_write.print(" + " + capacity + " X_" + edge);
                }
            } else {
                log_write.print("**Edge not found " + edge + "\n");
            }

        }
        //getting all source edges
        for (itr = src_hash.keySet().iterator(); itr.hasNext();) {
            p1 = (String) itr.next();
            edge = "S~" + p1;
            if (srcEdges.containsKey(edge)) {
                lp_write.print(" - " + capacity + " X_" + edge);
            } else {
                log_write.print("**Edge not found " + edge + "\n");
            }

        }
        lp_write.print("\t=\t0\n");

        // The bounds text from prepareMinBounds is written after all constraints, followed by End
        // and a closing LP comment.
        lp_write.print("\nBounds\n" + bounds + "\n");
        lp_write.print("End\n" +
                "\\*eof*\\");

    }

    public void runGLPK(String lp_file, String out_file) throws IOException { //runs glpsol from the GLPK package
        log_write.print("Running glpsol...\n");
        // glpsol reads the file as CPLEX LP, minimises with the primal simplex method without
        // scaling, and writes its solution report to out_file, which parseLPOutput reads.
        ProcessBuilder pb = new ProcessBuilder(glp_loc, lp_file, "-o", out_file, "--cpxlp", "--min", "--simplex", "--primal", "--noscale");

        // stderr joins stdout, so reading stdout to its end drains both.
        pb.redirectErrorStream(true);
        Process p = pb.start();
        InputStream is = p.getInputStream(); //gets input
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);
        String line;
        // The solver's console output is copied to the log line by line; the loop ends only when
        // the stream closes.
        while ((line = br.readLine()) != null) {
            log_write.print(line + "\n");
        }
        br.close();
    }

    /**
     * Reads glpsol's solution report and keeps the net positive flow per edge. It then writes
     * edge, SIF, node and flow files under prefix and returns the node and edge tables.
     */
    public Object[] parseLPOutput(String out_file, String prefix) throws IOException {

        String edge_file = prefix + "_edges.txt";
        String node_file = prefix + "_nodes.txt";
        String sif_file = prefix + "_nw.sif";
        String node_type_file = prefix + "_node_type.txt";
        String node_flow_file = prefix + "_node_flow.txt";
        String edge_flow_file = prefix + "_edge_flow.txt";
        ArrayList<ArrayList<Object>> opEdgeList = new ArrayList<ArrayList<Object>>();
        ArrayList<ArrayList<Object>> opNodeList = new ArrayList<ArrayList<Object>>();

        String s, edge, type, id1, id2, p1, p2;
        String[] words;
        Double flow, nflow, bflow;
        String bidir;

        log_write.print("Parsing output from " + out_file + "\n");

        BufferedReader in = new BufferedReader(new FileReader(out_file));

        // Runs of spaces separate the report's columns.
        Pattern pat1 = Pattern.compile(" +");
        while ((s = in.readLine()) != null) {
            // Only lines naming an edge variable are used; both markers must sit past the first
            // character, which the report's indentation provides.
            if (s.indexOf("X_") > 0 && s.indexOf("~") > 0) {
                // Leading spaces are removed so the first token is the column number and the name
                // is the second.
                s = s.replaceAll("(?m)^ +", "");
                words = pat1.split(s);
                // A one-line entry reads number, name, status, activity, so the fourth token is
                // the flow; for example, 4 X_3~5 B 0.5 0 1 gives flow 0.5 on 3~5.
                if (words.length > 2) {
                    edge = words[1];
                    flow = Double.parseDouble(words[3]);
                } else {
                    // With two or fewer tokens the name stood alone, and its values follow on the
                    // next line, whose second token is taken as the flow.
                    words = pat1.split(s);
                    edge = words[1];
                    s = in.readLine();
                    s = s.replaceAll("(?m)^ +", "");
                    words = pat1.split(s);
                    flow = Double.parseDouble(words[1]);
                }
                edge = edge.replace("X_", "");
                // Zero flows and edges already recorded are skipped.
                if (flow > 0 && !resultEdges.containsKey(edge)) { // get all edges from the output file
                    words = edge.split("~");
                    id1 = words[0];
                    id2 = words[1];
                    bidir = id2 + "~" + id1;
                    // Opposite flows cancel: 0.7 recorded on 3~5 and then 0.2 read on 5~3 leave
                    // 0.5 on 3~5, while equal flows remove the pair.
                    if (resultEdges.containsKey(bidir)) {
                        bflow = resultEdges.get(bidir);
                        if (bflow > flow) {
                            resultEdges.put(bidir, bflow - flow); // keeps the net flow
                        } else if (bflow < flow) {
                            resultEdges.remove(bidir);
                            resultEdges.put(edge, flow - bflow);
                        } else {
                            resultEdges.remove(bidir);
                        }
                    } else {
                        resultEdges.put(edge, flow); //gets the output edges from results
                    }
                }
            }
        }
        in.close();
        PrintWriter edge_write = new PrintWriter(new BufferedWriter(new FileWriter(edge_file)));
        PrintWriter sif_write = new PrintWriter(new BufferedWriter(new FileWriter(sif_file)));
        PrintWriter edg_flow_write = new PrintWriter(new BufferedWriter(new FileWriter(edge_flow_file)));

        edg_flow_write.print("Flow\n");
        for (Map.Entry<String, Double> entry : resultEdges.entrySet()) {
            edge = entry.getKey();//returns the key
            flow = entry.getValue(); //get the value
            // -- edges are labelled pp, and every other type, including the S and T edge types,
            // pd.
            type = finalEdges.get(edge); //get from the final edges the type of interaction
            if (type.equals("--")) {
                type = "pp";
            } else {
                type = "pd";
            }
            words = edge.split("~"); //split the pair of interactions with tilde
            id1 = words[0];
            id2 = words[1];
            // S and T are not in the id map, so they stay as literal names.
            if (id2protMap.containsKey(id1)) {
                p1 = id2protMap.get(id1);
            } else {
                p1 = id1;
            }
            if (id2protMap.containsKey(id2)) {
                p2 = id2protMap.get(id2);
            } else {
                p2 = id2;
            }
            if (flow > 0) {
                // S and T edges are left out of the edge files but still add to their end node's
                // flow below.
                if (!edge.startsWith("S~") && !edge.endsWith("~T")) {
                    edge_write.print(p1 + "~" + p2 + "\t" + type + "\t" + flow + "\n");
                    sif_write.print(p1 + "\t" + type + "\t" + p2 + "\n");
                    edg_flow_write.print(p1 + " (" + type + ") " + p2 + "=" + flow + "\n");
                    ArrayList<Object> opEdge = new ArrayList<Object>();
                    opEdge.add(p1 + "~" + p2);
                    opEdge.add(type);
                    opEdge.add(flow);
                    opEdgeList.add(opEdge);
                }
                // Node flow is the sum of net flow entering the node: edges 3~5 with 0.5 and S~5
                // with 0.2 give node 5 a flow of 0.7.
                if (resultNodes.containsKey(id2)) {
                    nflow = resultNodes.get(id2);
                    resultNodes.put(id2, nflow + flow);
                } else {
                    resultNodes.put(id2, flow);
                }

            }
        }

        edge_write.close();
        sif_write.close();
        edg_flow_write.close();
        PrintWriter node_write = new PrintWriter(new BufferedWriter(new FileWriter(node_file)));
        PrintWriter node_type_write = new PrintWriter(new BufferedWriter(new FileWriter(node_type_file)));
        PrintWriter node_flow_write = new PrintWriter(new BufferedWriter(new FileWriter(node_flow_file)));
        node_type_write.print("Type\n");
        node_flow_write.print("Flow\n");
        for (Map.Entry<String, Double> entry : resultNodes.entrySet()) {
            p1 = entry.getKey();
            // Skips T; ids are digit strings and no edge ends at S, so T is the only key starting
            // with that letter.
            if (!p1.startsWith("T")) {
                flow = entry.getValue();
                // Role lookup follows the reading order; nodes found only in the edge file get
                // NOD.
                if (src_hash.containsKey(p1)) {
                    type = "SRC";
                } else if (int_hash.containsKey(p1)) {
                    type = "INT";
                } else if (snk_hash.containsKey(p1)) {
                    type = "SNK";
                } else {
                    type = "NOD";
                }
                if (id2protMap.containsKey(p1)) {
                    p1 = id2protMap.get(p1);
                }
                node_write.print(p1 + "\t" + type + "\t" + flow + "\n");
                node_type_write.print(p1 + "=" + type + "\n");
                node_flow_write.print(p1 + "=" + flow + "\n");
                ArrayList<Object> opNode = new ArrayList<Object>();
                opNode.add(p1);
                opNode.add(type);
                opNode.add(flow);
                opNodeList.add(opNode);
            }
        }

        node_write.close();
        node_type_write.close();
        node_flow_write.close();

        // Index 0 holds node rows of name, type and flow; index 1 holds edge rows of name pair,
        // type and flow.
        return new Object[]{opNodeList, opEdgeList};
    }
}
