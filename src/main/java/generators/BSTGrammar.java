package generators;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.security.AccessControlException;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import parsers.ASCII_CharStream;
import parsers.BSTGrammarParser;
import parsers.ParseException;
import parsers.objectParser;

import terms.finiteSignature;
import terms.fixedRankSignature;
import terms.symbol;
import terms.synchronizedSymbol;
import terms.term;

import util.ExitException;
import util.list;

/**
 * @purpose A BST grammar, implemented as a regular tree grammar whose trees
 *          are translated by a series of top-down tree transducers.
 **/

public class BSTGrammar extends treeGrammar {

    /*************************************************************************
    
    Debug-stuff
    
    *************************************************************************/

    /**
     * If true:
     * The treedisplay will show not just the main tree
     * but also all the intermediate trees used to form it.
     **/
    private static boolean debugGiveSyncTreesAsOutputToo     = false;

    /**
     * Suffix appended to terminals which are also used as nonterminals.
     * (No suffix is used if empty.)
     **/
    private static String nontermSuffix = "";

    /*************************************************************************
    
    User interface stuff
    
    *************************************************************************/
    public synchronized term currentTerm() {
        // syncForms keeps the input tree of each transducer for the debug view.
        term[] syncForms = new term[trans.length];
        // The cached tree is reused until execute sets recompute.
        if (recompute) {
            try {
                current = gram.currentTerm();
                if (!useYieldTransducer) {
                    for (int i = 0; i < trans.length; i++) {
                        syncForms[i] = current;
                        current = trans[i].apply(current);
                    }
                }
                else {
                    // With yield, lastTransWhenUsingYield replaces the last transducer, so its
                    // syncForms slot stays null.
                    for (int i = 0; i < trans.length-1; i++) {
                        syncForms[i] = current;
                        current = trans[i].apply(current);
                    }
                    // Apply the last transducer variant and then take the yield
                    current = lastTransWhenUsingYield.apply(current);
                    current = yieldTransducer.apply(current);
                }
            } catch (ExitException e) {
                // recompute stays true here, so the next call derives again.
                current = null;
                return null;
            }
            recompute = false;
        }
        if (debugGiveSyncTreesAsOutputToo) {
            term s = current;
            // Rank trans.length+1 gives one child per intermediate tree plus one for the result.
            current = new term(new symbol("Debug - All trees", trans.length+1));
            int i;
            for (i = 0; i < trans.length; i++) {
                current.defineSubterm(i, syncForms[i]);
            }
            current.defineSubterm(i, s);
        }
        return current;
    }


    /*************************************************************************
    
    User interface stuff GUI
    
    *************************************************************************/

    private String levelCommand(int i) {
        // Index n-1 is the rule level. Other levels are shown as depth i+2, or i+1 when the sets
        // overlap and there is no regulation.
        if (i == bstNValue - 1) {
            return "choose new rules";
        } else {
            if (regulation == null && nondisjoint) {
                return "choose new supertables at depth "+(i+1);
            } else {
                return "choose new supertables at depth "+(i+2);
            }
        }
    }

    /**
     * This is the inverse of levelCommand by label. It returns -1 for any other command.
     */
    private int extractLevel(String command) {
        for (int i = 0; i < bstNValue; i++) {
            if (levelCommand(i).equals(command)) {
                return i;
            }
        }
        return -1;
    }

    public list commands() {
        list result = super.commands();
        if (gram.isEnumerate) {
            for (int i = 0; i < eCommands.length; i++) {
                result.append(eCommands[i]);
            }
            if (gram.isStepwise) {
                // Walking backwards with prepend keeps the groups in array order.
                for (int i = sCommands.length; i > 0;) {
                    result.tail().prepend(sCommands[--i]);
                }
            } else {
                for (int i = cCommands.length; i > 0;) {
                    result.tail().prepend(cCommands[--i]);
                }
            }
        } else {
            for (int i = 0; i < rCommands.length; i++) {
                result.append(rCommands[i]);
            }
        }
        // Add one "choose new supertables at depth xxx" for each level.
        for (int i = 0; i < bstNValue; i++) {
            // Don't show the bottom level if there is nothing to choose there
            if (i < trans.length-1 || !trans[i].isDeterministic()) {
                result.append(new String[]{levelCommand(i)});
            }
        }
        // The Yield transducer is not used if we should show the synctree
        if (bstNValue == 0) {
            // Without synchronization there is no sync info to show or hide.
        } else if (!useYieldTransducer) {
            result.append(new String[]{showSync});
        } else {
            result.append(new String[]{hideSync});
        }
        return result;
    }

    /**
     * @Describe Executes the command chosen by the user.
     **/
    public void execute(String command) {
        // Every command invalidates the cached tree.
        recompute = true;
        if (enumerate.equals(command)) {
            gram.execute("enumeration");
            checkAdvance();
        } else if (advance.equals(command)) {
            gram.execute("advance");
            gram.execute("single step");
        } else if (single.equals(command)) {
            gram.execute("derive stepwise");
            gram.execute("single step");
        } else if (complete.equals(command)) {
            gram.execute("results only");
        } else if (step.equals(command)) {
            gram.execute("single step");
        } else if (random.equals(command)) {
            gram.execute("random generation");
            gram.execute("back");
            checkAdvance();
        }
        else if (refine.equals(command)) {
            gram.execute("refine");
        } else if (back.equals(command)) {
            gram.execute("back");
            checkAdvance();
        } else if (reset.equals(command)) {
            gram.execute("reset");
            if (!gram.isEnumerate || gram.isStepwise) {
                checkAdvance();
            }
        } else if (showSync.equals(command) || hideSync.equals(command)) {
            // Toggling switches between the last transducer of trans and its yield variant.
            useYieldTransducer = !useYieldTransducer;
            for (int i = bstNValue; i < trans.length; i++) {
                trans[i].execute("new random seed");
            }
            lastTransWhenUsingYield.execute("new random seed");
        } else {
            int toBeRefined = extractLevel(command);
            if (toBeRefined != -1) {
                try {
                    // The chosen level and every deeper level are reseeded. The yield variant is
                    // reseeded too because it stands in for the last transducer.
                    for (int i = toBeRefined; i < trans.length; i++) {
                        trans[i].execute("new random seed");
                    }
                    lastTransWhenUsingYield.execute("new random seed");
                } catch (Exception e) {
                    throw new RuntimeException("Could not execute transducers. Probably a bug in the BST implementation\n"+e.toString());
                }
            } else {
                super.execute(command);
            }
        }
    }

    private void checkAdvance() {
        // A non-null tree that is still the bare start, not yet init[...] or at depth 0 the bare
        // axiom, is advanced by one step. A bare nonterminal that a later step shows stays.
        term previous = gram.currentTerm();
        if (previous != null && previous.topSymbol().rank() == 0
            && (bstNValue > 0 || previous.topSymbol().equals(axiom.topSymbol()))) {
            if (!gram.isEnumerate) {
                gram.execute("refine");
            } else {
                gram.execute("single step");
            }
        }
    }

    public boolean requestsExit(String command) {
        return (
        command.equals(advance) || command.equals(refine) || command.equals(reset));
    }
    private static String enumerate = "table enumeration";
    private static String advance = "advance";
    private static String single = "derive stepwise";
    private static String complete = "results only";
    private static String step = "derivation step";
    private static String random = "random tables";
    private static String refine = "refine";
    private static String back = "back";
    private static String reset = "reset";
    /**
     * Each inner array is one command group.
     */
    private static String[][] eCommands = {{advance, reset}, {random}};
    private static String[][] rCommands = {{refine, back, reset}, {enumerate}};
    private static String[][] sCommands = {{step, back}, {complete}};
    private static String[][] cCommands = {{single}};
    private static String showSync = "show sync info";
    private static String hideSync = "hide sync info";


    /*************************************************************************
    
    Members Reflecting the GRammar itself.
    
    *************************************************************************/

    /**
     * The terminal signature of the BST grammar
     **/
    private finiteSignature bstTermSig;

    /**
     * The nonterminals of the BST grammar
     **/
    private fixedRankSignature bstNontermSig;

    /**
     * The set of sync-symbols used in the BST grammar
     **/
    private fixedRankSignature bstSyncSymbolSig;

    /**
     * The nonterminals of the generated regular tree grammar
     **/
    private fixedRankSignature regTreeGrammarNontermSig = new fixedRankSignature(0);

    /**
     * The axiom
     **/
    private term axiom;

    /**
     * The subtables of this table are the first-level tables, nested down to depth n.
     */
    private SuperTable superTables;

    /**
     * The d value of the BST grammar (the number of sync symbols)
     **/
    private int bstDValue;

    /**
     * The depth  (n of the BST grammar)
     **/
    private int bstNValue;

    /**
     * The regular rules of the grammar if regulation is used.
     * (Used by generateGrammar())
     **/
    private Vector regularRules = new Vector();

    /**
     * A two-dimensional vector which gives the chain rules S_i -> S_j
     * of the grammar if regulation is used, indexed by i.
     * (Used by generateGrammar())
     **/
    private Vector chainRules = new Vector();

    /**
     * The regulation that should be applied to the rules
     * generated by the supertables
     **/
    private rexp regulation = null;

    /**
     * Inidcates if there is an overlap between the set of terminals and nonterminals
     * in the BSTgrammar.
     **/
    boolean nondisjoint;

    /**
     * bot fills sync branches that no rule uses.
     */
    private symbol bottom = new symbol("bot", 0);
    private String initName = "init";
    /**
     * init is the unary root of every generated tree. checkAdvance and all transducers expect it.
     */
    private symbol init = new symbol(initName, 1);
    // State name used in the generated transducers
    private String qname = "q__";
    // Start nonterminal of the generated regular tree grammar
    private String Sname = "S__";
    // Nonterminal from which the tables are enumerated in the regular tree grammar
    private String S0name = "S0__";
    // Name for new axiom if mapping old axiom to a table.
    private String newAxiomName = "NEW_AXIOM";
    /**
     * Nested wrappers append "_1", "_2" and so on to this name.
     */
    private String newAxiomTableName = "TBL_axiom_table_";
    // Table holding the rule for the new axiom (if one was introduced with positive depth)
    private SuperTable axiomTable = null;
    /**
     * The current result
     **/
    private term current = null;
    // FALSE if "current" is uptodate.
    private boolean recompute = true;
    /**
     * The transducers translating the generated trees depth by depth.
     **/
    tdTransducer[] trans;
    /**
     * The last transducer used instead of the last one in "trans" when
     * the yield transducer is used.
     **/
    tdTransducer lastTransWhenUsingYield;
    private YIELDTransduction yieldTransducer;
    /**
     * The RegularTreeGrammar which generates the table trees.
     **/
    regularTreeGrammar gram;
    /**
     * TRUE if implicit rules should be added to the tables
     **/
    private boolean useImplicitRule = false;
    /**
     * How the tables should be translated
     * (plain, normal or extended translation)
     **/
    private int translationType;
    /**
     * If TRUE, the yieldtransducer will be used meaning that sync info will be hidden.
     * Otherwise this is not the case.
     **/
    private boolean useYieldTransducer = false;

    public void parse(ASCII_CharStream input)throws ParseException {
        
        BSTGrammarParser parser = new BSTGrammarParser(input);
        parser.BSTGrammar();
        bstTermSig = parser.sig;
        bstNontermSig = parser.nonterminals;
        bstSyncSymbolSig = parser.syncSymbols;
        axiom = parser.axiom;
        regulation = parser.regulation;
        superTables = parser.tables;
        bstDValue = parser.syncSymbols.size();
        bstNValue = parser.depth;
        useImplicitRule = parser.implicitRules;
        // Unique names must be found before the new axiom below uses newAxiomName. Implicit rules
        // are added before any axiom table exists, so the axiom table gets none.
        findUniqueNames();
        if (useImplicitRule) {
            superTables.addImplicitRules(bstNontermSig, bstDValue);
        }
        // If the axiom is not a plain nonterminal, introduce
        // a new axiom and a rule from it to the old axiom.
        if (axiom.topSymbol().rank() > 0 || bstTermSig.contains(axiom.topSymbol())) {
            synchronizedSymbol symName = new synchronizedSymbol(newAxiomName, 0);
            SyncedRule r = new SyncedRule(symName, axiom);
            // The new axiom becomes a nonterminal
            bstNontermSig.addSymbol(symName);
            axiom = new term(symName);
            if (bstNValue == 0) {
                // With depth 0 the rule is added directly.
                superTables.addRule(r);
            } else {
                // if the depth is positive, we create a new supertable.
                axiomTable = new SuperTable();
                axiomTable.setName(newAxiomTableName);
                axiomTable.addRule(r);
                // The axiom rule is wrapped n-1 times so it sits at depth n like all rules.
                // Example: n=3 nests TBL_axiom_table_ in _1 in _2.
                for (int i = 1; i < bstNValue; i++) {
                    SuperTable newAxiomSuperTable = new SuperTable();
                    newAxiomSuperTable.setName(newAxiomTableName+"_"+i);
                    newAxiomSuperTable.addSubTable(axiomTable);
                    axiomTable = newAxiomSuperTable;
                }
                superTables.addSubTable(axiomTable);
            }
            if (regulation != null) {
                // The new axiom table (the last one) has to be used first
                regulation = rexp.conc(rexp.num(superTables.getNumTables() - 1 + 1), regulation);
            }
        }
        /*******************************************************************************
        If some of the terminals are also nonterminals, we
         1) increase the depth by one
         2) append a supertable at the end of the list of supertables
            which maps these nonterminals to the corresponding terminals
         3) move the axiom table, if there is one, to the new depth
        *******************************************************************************/
        finiteSignature N_INTER_T_Sig;
        // The ParseExceptions thrown in this block are caught below and reach the caller as
        // RuntimeException.
        try {
            // Find "N_INTER_T_Sig" which is the set of terminals which
            // are also nonterminals
            N_INTER_T_Sig = new finiteSignature();
            nondisjoint = false;
            Enumeration allTerms = bstTermSig.elements();
            while (allTerms.hasMoreElements()) {
                symbol nextTerminal = (symbol) allTerms.nextElement();
                // Nonterminals have rank 0, so the terminal is looked up by name at rank 0
                // whatever its own rank.
                symbol terminalAsNonterminal = new symbol(nextTerminal.toString(), 0);
                if (bstNontermSig.contains(terminalAsNonterminal)) {
                    nondisjoint = true;
                    N_INTER_T_Sig.addSymbol(nextTerminal);
                }
            }
            if (nondisjoint) {
                if (bstNValue == 0) {
                    throw(new ParseException("Currently no support for zero depth grammar with nondisjoin nonterminals and terminals."));
                }
                SuperTable newTransTable;
                SuperTable oldSuperTables = superTables;
                SuperTable curSuperTable;
                if (regulation != null) {
                    throw(new ParseException("Currently no support for both regulation and nondisjoint nonterminal and terminal sets is implemented"));
                } else {
                    // The order matters. The existing tables are deepened first, with their sync
                    // tuples lengthened, and only then is the depth raised. The new table is built
                    // against the new depth.
                    curSuperTable = increaseDepthWithOneByPuttingAllInSame(superTables, 0);
                    bstNValue++;
                    newTransTable = new SuperTable();
                    String ident = "TBL_REMOVE_SYNCINFO";
                    newTransTable.setName(ident);
                    Enumeration nonInterTerms = N_INTER_T_Sig.elements();
                    while (nonInterTerms.hasMoreElements()) {
                        symbol s = (symbol) nonInterTerms.nextElement();
                        symbol N_inter = s;
                        // With an empty suffix the nonterminal keeps the terminal's name, so the
                        // rule maps s to s.
                        if (!nontermSuffix.equals("")) {
                            N_inter = new synchronizedSymbol(s.toString() + nontermSuffix, 1);
                            bstNontermSig.removeSymbol(s);
                            bstNontermSig.addSymbol(N_inter);
                            oldSuperTables.relabelSymbol(s, N_inter);
                            if (axiom.topSymbol().equals(s)) {
                                axiom.relabel(N_inter);
                            }
                        }
                        term t_t = new term(s);
                        SyncedRule r = new SyncedRule(N_inter, t_t);
                        newTransTable.addRule(r);
                    }
                    // Nest the new table down to the full depth
                    SuperTable pruningTable = newTransTable;
                    // Nesting reaches the full new depth. Example: n=3 gives TBL_REMOVE_SYNCINFO
                    // in _1 in _2.
                    for (int i = 1; i < bstNValue; i++) {
                        SuperTable superSuper = new SuperTable();
                        String ident2 = ident + "_" + i;
                        superSuper.setName(ident2);
                        superSuper.addSubTable(pruningTable);
                        pruningTable = superSuper;
                    }
                    curSuperTable.addSubTable(pruningTable);
                    superTables = curSuperTable;
                    if (regulation != null) {
                        // The new table (the last one) has to be used last
                        int lastNumber = superTables.getNumTables() - 1;
                        regulation = rexp.conc(regulation, rexp.num(lastNumber + 1));
                    } else if (axiomTable != null) {
                        oldSuperTables.removeSubTable(axiomTable);
                        SuperTable nonRegulatedAxiomTable = new SuperTable();
                        String name = newAxiomTableName + "_" + bstNValue;
                        nonRegulatedAxiomTable.setName(name);
                        nonRegulatedAxiomTable.addSubTable(axiomTable);
                        curSuperTable.addSubTable(nonRegulatedAxiomTable);
                        axiomTable = nonRegulatedAxiomTable;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw(new RuntimeException("Error in implementation. Unhandled exption during parsing."));
        }

        // translationType is set only after a successful parse.
        this.translationType = parser.translationType;
    }

    /**
     * @purpose
     * Wraps the given table in a new super table, so that the depth
     * becomes depth+1, and lengthens the sync symbol tuples of the given table.
     *<pre>
     *@arg superTable The table-to-be-deeper
     *</pre>
     **/
    private SuperTable increaseDepthWithOneByPuttingAllInSame(SuperTable superTables, int depth) {
        // The name is derived from the old table's toString.
        SuperTable newSuperTable = new SuperTable();
        newSuperTable.setName(superTables + "_NEW");
        newSuperTable.addSubTable(superTables);
        superTables.increaseLengthOfSyncSymbolTuplesWithOne(depth);
        return newSuperTable;
    }

    /**
     * @purpose Finds names for the transducer state, the start nonterminals
     * and the new axiom which do not clash with the symbols of the BST grammar.
     **/
    private void findUniqueNames() {
        // Candidates q0..q9999 are tried. If all of them clash, the last one tried stays in use.
        // States are unary, hence the rank-1 terminal check. The same limit applies to the loops
        // below.
        int i = 0;
        while (i < 10000) {
            qname = "q" + i;
            if (
            bstNontermSig.contains(new symbol(qname, 0))
            || bstTermSig.contains(new symbol(qname, 1))) {
                i = i + 1;
                continue;
            }
            break;
        }

        i = 0;
        while (i < 10000) {
            S0name = "S" + i;
            if (bstTermSig.contains(new symbol(S0name, 1))) {
                i = i + 1;
                continue;
            }
            break;
        }

        i = 0;
        while (i < 10000) {
            Sname = "Start" + i;
            if (bstTermSig.contains(new symbol(Sname, 1))) {
                i = i + 1;
                continue;
            }
            break;
        }

        i = 0;
        while (i < 10000) {
            if (i != 0) {
                // i is appended to the name built so far. Example: NEW_AXIOM, NEW_AXIOM1,
                // NEW_AXIOM12 and so on.
                newAxiomName = newAxiomName + i;
            }
            if (
            !bstNontermSig.contains(new symbol(newAxiomName, 0))
            && !bstTermSig.contains(new symbol(newAxiomName, 0))) {
                break;
            }
            i = i + 1;
        }
    }


    /**
     *@purpose Writes the regular tree grammar and the transducers to auxiliary
     *         files and parses them back.
     **/
    public void translate(String outFilename)throws ParseException {
        // Write an auxillary file "<given-file>.1" containing the
        // regularTreeGrammar.
        File outFile = new File(outFilename + ".1");
        // openedFile is true only after all files were written. It tells a parse error in a
        // generated file from one in a file left by an earlier run.
        boolean openedFile = false;
        try {
            if (bstNValue == 0) {
                // If depth is zero, we need not have a regularTreeGrammar.
                // Only a "solitary" tree-grammar.
                (new RegularTreeGrammarGenerator()).generateSolitaryTreeGrammar(openOutFile(outFile));
            } else {
                boolean generateBottoms = true;
                if (translationType == BSTGrammarParser.TYPE_PLAIN) {
                    generateBottoms = false;
                }
                if (regulation == null) {
                    (new RegularTreeGrammarGenerator()).generateDefaultGrammar(openOutFile(outFile), generateBottoms);
                } else {
                    (new RegularTreeGrammarGenerator()).generateGrammar(openOutFile(outFile), generateBottoms, regulation);
                }
                //  Write an auxillary file .2 .. .n containing one transducer
                //  for each depth
                IntermediateTransducerGenerator itg = new IntermediateTransducerGenerator();
                for (int i = 1; i < bstNValue; i++) {
                    File newTransFile = new File(outFilename + "." + (i + 1));
                    if (translationType == BSTGrammarParser.TYPE_PLAIN) {
                        itg.generateIntermediateTransducerUsingPlainTranslation(openOutFile(newTransFile), i);
                    }
                    if (translationType == BSTGrammarParser.TYPE_NORMAL) {
                        itg.generateIntermediateTransducerUsingNormalTranslation(openOutFile(newTransFile), i);
                    }
                    if (translationType == BSTGrammarParser.TYPE_EXTENDED) {
                        itg.generateIntermediateTransducerUsingExtendedTranslation(openOutFile(newTransFile), i);
                    }
                }
                //  Write the final transducers to <file>.(n+1) and <file>.Y
                File newTransFile = new File(outFilename + "." + (1 + bstNValue));
                new FinalTransducerGenerator().generateFinalTransducer(openOutFile(newTransFile), false);
                newTransFile = new File(outFilename + ".Y");
                new FinalTransducerGenerator().generateFinalTransducer(openOutFile(newTransFile), true);
            }
            openedFile = true;
        } catch (IOException e) {
            // A failed write is tolerated when files from an earlier run exist. Those files are
            // then read back below.
            for (int i = 0; i < bstNValue + 1; i++) {
                File test = new File(outFilename + "." + (i + 1));
                if (!test.exists()) {
                    throw(new ParseException(
                    "Could not write to output file:\n" + e.getMessage()));
                }
                test = new File(outFilename + ".Y");
                if (!test.exists()) {
                    throw(new ParseException(
                    "Could not write to output file:\n" + e.getMessage()));
                }
            }
        } catch (AccessControlException e) {
            for (int i = 0; i < bstNValue + 1; i++) {
                File test = new File(outFilename + "." + (i + 1));
                if (!test.exists()) {
                    throw(new ParseException(
                    "Could not write to output file:\n" + e.getMessage()));
                }
                test = new File(outFilename + ".Y");
                if (!test.exists()) {
                    throw(new ParseException(
                    "Could not write to output file:\n" + e.getMessage()));
                }
            }
        } catch (Exception e) {
            throw(new ParseException("Error. \n" + e.getMessage()));
        }
        //---- Refetch the newly generated files ----
        try {
            ASCII_CharStream charStream = new ASCII_CharStream(new FileInputStream(outFile), 1, 1);
            objectParser oParser = new objectParser(charStream);
            gram = (regularTreeGrammar) (oParser.parse());
            // Read the transducers for each depth
            trans = new tdTransducer[bstNValue];
            for (int i = 0; i < bstNValue; i++) {
                String newName = outFilename + "." + (i + 2);
                ASCII_CharStream cs = new ASCII_CharStream(new FileInputStream(newName), 1, 1);
                oParser = new objectParser(cs);
                trans[i] = (tdTransducer) (oParser.parse());
            }
            // Read the file "<given-file>.Y" which optionally can be used to remove the
            // sync-info. Depth 0 has no synchronization and writes no such file.
            if (bstNValue > 0) {
                oParser = new objectParser(new ASCII_CharStream(new FileInputStream(outFilename + ".Y"), 1, 1));
                lastTransWhenUsingYield = (tdTransducer) (oParser.parse());
                yieldTransducer = new YIELDTransduction();
            }
        } catch (ParseException e) {
            if (openedFile) {
                throw(new ParseException(
                "Could not parse generated file:\n" + e.getMessage() + "\n" + "[This should not happen. There must be one of those " + "small insects in the implementation 8-( ]"));
            }
            throw(new ParseException(
            "Could not parse previously existing file:\n" + e.getMessage() + "\n" + "Please make sure that the file is writable to enable " + "generation of new file"));
        } catch (FileNotFoundException e) {
            throw(new ParseException("Could not open file:\n" + e.getMessage()));
        }
    }

    private FileWriter openOutFile(File f) throws IOException {
        // An existing file is deleted before a new writer is opened on it.
        if (f.exists()) {
            f.delete();
        }
        return new FileWriter(f);
    }

    /*************************************************************************
    
    CLASSES. . . Helper classes for "translate"-method.
    
    *************************************************************************/

    /**
     * @purpose An (inner) class for generating regular tree grammars.
     **/
    class RegularTreeGrammarGenerator {
        /**
         * @purpose Generate the GRammar with NO regulation
         **/
        private void generateDefaultGrammar(FileWriter writer, boolean generateBottomRules) throws IOException {
            int rank = bstDValue;
            // regTreeGrammarNontermSig keeps track of the nonterminals defined by the
            // regular tree grammar.
            regTreeGrammarNontermSig.addSymbol(Sname);
            regTreeGrammarNontermSig.addSymbol(S0name);
            writer.write("generators.stubbornRegularTreeGrammar:  ");
            writer.write("  (\n");
            writer.write("    " + regTreeGrammarNontermSig + ",\n");
            // The output symbols are bottom, init and the names of the tables at the first level.
            finiteSignature outAlgSig = new finiteSignature();
            outAlgSig.addSymbol(bottom);
            outAlgSig.addSymbol(init);
            for (int j = 0; j < superTables.getNumTables(); j++) {
                SuperTable table = superTables.getSubTable(j);
                outAlgSig.addSymbol(new symbol(table.getName(), rank));
            }
            writer.write("    " + outAlgSig + ",\n");

            writer.write("    {\n");
            tableEnumerationRules(writer, generateBottomRules, Sname, S0name);
            writer.write("    },\n");
            writer.write("    " + Sname + "\n");
            writer.write("  )");
            writer.close();
        }

        /**
         * Only direct subtables are searched. It returns null when no name matches.
         */
        private SuperTable findTableWithName(SuperTable superTables, String tableName) {
            for (int j = 0; j < superTables.getNumTables(); j++) {
                SuperTable table = superTables.getSubTable(j);
                if (table.getName().equals(tableName)) {
                    return table;
                }
            }
            return null;
        }

        /**
         * @purpose Determines if the sync branch at the given location is used
         *           by the table at the given sync depth.
         *
         * @param table    The table to check.
         * @param location The number of the sync branch.
         * @param dValue   The number of sync symbols we expect.
         * @return TRUE if the sync branch at location is used.
         **/
        private boolean isSynctreeSubtreeUseful(SuperTable table, int location, int currentSyncDepth, int dValue) {
            Vector usedLocations = table.getUsedSyncBranchNumbersForSyncLevel(dValue, currentSyncDepth);
            return usedLocations.contains(new Integer(location));
        }

        /**
         * @purpose Writes the rules which enumerate the tables at the first level.
         *
         * @arg initialNonterminal: The start nonterminal of the regular tree grammar.
         * @arg bstStartSymbol: The nonterminal from which the tables are enumerated.
         **/
        private void tableEnumerationRules(FileWriter writer, boolean generateBottomRules, String initialNonterminal, String bstStartSymbol) throws IOException {
            // Tables at the first level have one child per sync symbol. Example: d=3 with used
            // branches {0,2} and bottoms enabled gives T[S0,bot,S0].
            int rank = bstDValue;

            // A rule to generate the axiom, unless an axiom table is used for that
            if (axiomTable == null) {
                String aRule = initialNonterminal + " -> " + initName + "[" + bstStartSymbol + "]";
                writer.write("      " + aRule);
                writer.write(",\n      ");
            }
            // A rule MUST be added for each tablename
            for (int j = 0; j < superTables.getNumTables(); j++) {
                SuperTable table = superTables.getSubTable(j);
                Vector usedIndices = table.getUsedSyncBranchNumbersForSyncLevel(rank, 1);
                String ruleLHS = "";

                // Generate the children of the table symbol
                for (int k = 0; k < rank; k++) {
                    // Unused sync branches become bottoms
                    if (generateBottomRules && !usedIndices.contains(new Integer(k))) {
                        ruleLHS = ruleLHS + bottom;
                    }
                    else {
                        ruleLHS = ruleLHS + bstStartSymbol;
                    }
                    if (k < rank - 1) {
                        ruleLHS = ruleLHS + ",";
                    }
                }
                // The axiom table is reached only from the start symbol, inside init, so it is
                // derived exactly once and only at the root.
                if (axiomTable != null && table == axiomTable) {
                    writer.write(initialNonterminal + " -> " + initName + "[" + table.getName() + "[" + ruleLHS + "]]");
                }
                else {
                    writer.write(bstStartSymbol + " -> " + table.getName() + "[" + ruleLHS + "] weight " + table.getWeight());
                }
                // If the table can terminate, add a rule with only bottoms
                if (usedIndices.size() > 0 && table.isTerminable(bstTermSig, bstNontermSig)) {
                    writer.write(",\n      ");
                    ruleLHS = "";
                    for (int k = 0; k < rank; k++) {
                        ruleLHS = ruleLHS + bottom;
                        if (k < rank - 1) {
                            ruleLHS = ruleLHS + ",";
                        }
                    }
                    if (axiomTable != null && table == axiomTable) {
                        writer.write(initialNonterminal + " -> " + initName + "[" + table.getName() + "[" + ruleLHS + "]]");
                    }
                    else {
                        writer.write(bstStartSymbol + " -> " + table.getName() + "[" + ruleLHS + "] weight 0");
                    }
                }
                // If not last, put a "," between nonterminal-rule
                if (j + 1 < superTables.getNumTables()) {
                    writer.write(",\n");
                } else {
                    writer.write("\n");
                }
            }
            // Plain translation writes no bots in table children, so this rule is the only way for
            // S0 to stop.
            if (!generateBottomRules) {
                writer.write(",\n      " + bstStartSymbol + " -> " + bottom + " weight 0.2");
            }
            writer.write("\n");
        }

        /**
         * Generate a regular tree grammar based on a regulation.
         **/

        private void generateGrammar(FileWriter writer, boolean generateBottomRules, rexp regulation)throws IOException {
            finiteSignature outAlgSig = new finiteSignature();
            for (int j = 0; j <
                superTables.getNumTables(); j++) {
                SuperTable table = superTables.getSubTable(j);
                outAlgSig.addSymbol(new symbol(table.getName(), bstDValue));
            }
            outAlgSig.addSymbol(init);
            outAlgSig.addSymbol(bottom);

            int currMaxIndex = generateRules(regulation, 0);
            // Increment the size of the vectors holding rules to the
            // highest needed index.
            for (int i = chainRules.size(); i <= currMaxIndex;
                i++) {
                chainRules.addElement(new Vector());
            }
            for (int i = regularRules.size(); i <= currMaxIndex;
                i++) {
                regularRules.addElement(new Vector());
            }
            // Add a bottom rule to the highest index.
            addRegularRule(currMaxIndex, bottom + " weight 0");

            applyClosure();
            // The plain start symbol S is added together with S0..S<max>. Unreachable ones are
            // taken out again by removeUnreachable.
            regTreeGrammarNontermSig.addSymbol("S");
            for (int i = 0; i <=
                currMaxIndex; i++) {
                regTreeGrammarNontermSig.addSymbol("S" + i);
            }
            // Removes unreachable nonterminals from the grammar.
            int maxIndex = removeUnreachable(currMaxIndex);
            // Print out the grammar
            writer.write("generators.stubbornRegularTreeGrammar:\n");
            writer.write("  (\n");
            writer.write("    " + regTreeGrammarNontermSig + ",\n");
            writer.write("    " + outAlgSig + ",\n");
            writer.write("    {\n");
            // Write the "new start rule"
            writer.write("      S -> " + init + "[" + "S0" + "],\n");
            // Write rules
            for (int i = 0; i < regularRules.size();
                i++) {
                Vector rules = (Vector) (regularRules.elementAt(i));
                for (int j = 0; j < rules.size();
                    j++) {
                    writer.write("      S" + i + " -> ");
                    String curRule = rules.elementAt(j).
                    toString();
                    // Split the rule into the symbol and its child
                    String lhs = "";
                    String tableRHS = null;
                    try {
                        // Rules have the form "t3[S4] weight 0", so the tokens are "t3", "S4" and
                        // " weight 0". Only the first two are used, so a weight from generateRules
                        // is not carried over. The rule "bot weight 0" yields one token, so
                        // tableRHS stays null.
                        StringTokenizer st = new StringTokenizer(curRule, "[]");
                        lhs = st.nextToken();
                        tableRHS = st.nextToken();
                    } catch (Exception e) {
                    }
                    // Replace "t<n>" by the name of table n; other symbols are written as they are
                    int tableNumber = 0;
                    try {
                        // "t<n>" refers to the n-th subtable, counted from 1. For "bot weight 0"
                        // the parse fails and the string is written unchanged.
                        tableNumber = Integer.parseInt(lhs.substring(1));
                        lhs = superTables.getSubTable(tableNumber - 1).getName();
                        writer.write(lhs);
                    } catch (Exception e) {
                        writer.write(lhs);
                    }

                    if (tableRHS != null) {
                        // Unused sync branches become bottoms
                        boolean showAllWeightsAs0 = true;
                        writer.write("[");
                        for (int k = 0; k < bstDValue; k++) {
                            SuperTable table = findTableWithName(superTables, lhs);
                            if (table == null) {
                                throw(new RuntimeException("This should not happen. Could not find table "+lhs));
                            }
                            // A branch that no table rule uses at sync level 1 gets bot. If every
                            // branch is bot, the rule gets weight 0.
                            boolean isUseful = isSynctreeSubtreeUseful(table, k, 1, bstDValue);
                            if (isUseful) {
                                writer.write(tableRHS);
                                showAllWeightsAs0 = false;
                            } else {
                                writer.write("" + bottom);
                            }
                            if (k + 1 < bstDValue) {
                                writer.write(",");
                            }
                        }
                        writer.write("]");
                        if (showAllWeightsAs0) {
                            writer.write(" weight 0");
                        }
                    }
                    // Every rule is followed by a comma except the last rule of node maxIndex.
                    // Nodes above maxIndex are left with no rules.
                    if (i < maxIndex || j + 1 < rules.size()) {
                        writer.write(",\n");
                    } else {
                        // The last rule is not followed by ","
                        writer.write("\n");
                    }
                }

            }
            writer.write("    },\n");
            writer.write("    S\n");
            writer.write("  )");
            writer.close();
        }

        boolean loopFlag = false;

        /**
         * Generates the regular and chain rules for the given regulation expression.
         *
         * @arg indexForCurrent  The index of the node at which the expression starts.
         * @return The index of the node reached after the expression.
         **/
        private int generateRules(rexp expr, int indexForCurrent) {
            switch (expr.type) {
                // Optional subexpression, handled after the switch
                case -5:
                    break;
                // Sequence of two subexpressions
                case -4: {
                    boolean prevLoopFlag = loopFlag;
                    // loopFlag is true for the first part exactly when the second part contains a
                    // loop. It is then reset to its earlier value, so the second part sees only
                    // its own context.
                    if (expr.subexp[1].containsLoop()) {
                        loopFlag = true;
                    } else {
                        loopFlag = false;
                    }
                    int fstIndexForCurrent = generateRules(expr.subexp[0], indexForCurrent);
                    // Restore loop-flag
                    loopFlag = prevLoopFlag;
                    // Continue with the second subexpression at the node reached by the first
                    int lastIndexForCurrent = generateRules(expr.subexp[1], fstIndexForCurrent);
                    return lastIndexForCurrent;
                }
                // Either of the two subexpressions
                case -3: {
                    boolean prevLoopFlag = loopFlag;
                    // The first alternative starts at node i+1 and the second starts just after
                    // the end of the first, so the two never share a node. Example: "t1|t2" at
                    // node 0 gives S1 -> t1[S2] and S3 -> t2[S4], chains 0→1, 0→3 and 2→4, and
                    // returns 4.
                    int arg = indexForCurrent + 1;
                    int lastIndexForCurrent = generateRules(expr.subexp[0], arg);

                    // Loop if either of the subexpressions loops
                    boolean firstLoops = loopFlag;
                    loopFlag = prevLoopFlag;
                    int secondIndexForCurrent = generateRules(expr.subexp[1], lastIndexForCurrent + 1);
                    loopFlag = firstLoops || loopFlag;

                    addChainRule(indexForCurrent, arg); // Enter first subexp
                    addChainRule(indexForCurrent, lastIndexForCurrent + 1); // Enter second subexp
                    addChainRule(lastIndexForCurrent, secondIndexForCurrent); // End of first subexp continues at end of second
                    return secondIndexForCurrent;
                }
                // Subexpression repeated at least once
                case -2: {
                    // loopFlag is set and never restored here, so it stays true for the caller
                    // afterwards. Example: "t1+" at node 0 gives S0 -> t1[S1] and chains 1→2 and
                    // 1→0, and returns 2.
                    loopFlag = true;
                    int newLast = generateRules(expr.subexp[0], indexForCurrent);
                    addChainRule(newLast, newLast + 1); // Leave the loop
                    addChainRule(newLast, indexForCurrent); // Repeat
                    return newLast + 1;
                }
                // Subexpression repeated any number of times, handled after the switch
                case -1:
                    loopFlag = true;
                    break;
                // A single table
                default: {
                    // A table rule keeps its weight only inside a loop or before a loop. Otherwise
                    // it gets weight 0. Every table consumes one node: S_i -> t<n>[S_i+1].
                    if (loopFlag) {
                        String termString = "t" + expr.type + "[S" +
                        (indexForCurrent + 1) + "]";
                        addRegularRule(indexForCurrent, termString);
                    } else {
                        String termString = "t" + expr.type + "[S" + (indexForCurrent + 1) + "]" + " weight 0";
                        addRegularRule(indexForCurrent, termString);
                    }
                    return indexForCurrent + 1;
                }
            }
            // The subexpression may be skipped (and, for -1, repeated)
            int lastIndex = generateRules(expr.subexp[0], indexForCurrent + 1);
            addChainRule(indexForCurrent, lastIndex + 1);
            addChainRule(lastIndex, lastIndex + 1);
            addChainRule(indexForCurrent, indexForCurrent + 1);
            if (expr.type == -1) {
                addChainRule(lastIndex, indexForCurrent + 1);
            }
            return lastIndex + 1;
        }

        /**
         *  Adds a chain rule S_fromNode -> S_toNode.
         **/
        private void addChainRule(int fromNode,
            int toNode) {
            // Increment the size of the vector to the largest index we need
            for (int i = chainRules.size(); i <= fromNode; i++) {
                chainRules.addElement(new Vector());
            }
            ((Vector) (chainRules.elementAt(fromNode))).addElement(new Integer(toNode));
        }

        /**
         * Add one ordinary regular rule. Note that these rules will appear
         * in a global vector, but at the position indicated by startIndex.
         **/
        private void addRegularRule(int startIndex, String rhs) {
            // Increment the size of the vector to the largest index we need
            for (int i = regularRules.size(); i <= startIndex; i++) {
                regularRules.addElement(new Vector());
            }
            ((Vector) (regularRules.elementAt(startIndex))).addElement(rhs);
        }

        /**
         * Replaces the regular rules of each node by the regular rules of
         * all nodes reachable from it by chain rules.
         **/
        private void applyClosure() {
            // Closure has to run before the copy loop. Afterwards each node owns the regular rules
            // of every node it reaches by chain rules, its own included, so no chain rules remain
            // in the written grammar.
            closure();
            Vector cleanRegularRules = new Vector(regularRules.size());
            for (int i = 0; i < chainRules.size();
                i++) {
                Vector curCleanRLHS = new Vector();
                cleanRegularRules.addElement(curCleanRLHS);
                Vector fromSet = (Vector) (chainRules.elementAt(i));
                for (int j = 0; j < fromSet.size();
                    j++) {
                    int fromNode = ((Integer) (fromSet.elementAt(j))).intValue();
                    Vector appendSet = (Vector) (regularRules.elementAt(fromNode));
                    curCleanRLHS.addAll(appendSet);
                }
            }
            regularRules = cleanRegularRules;

        }
        //Perform transitive closure
        private void closure() {
            for (int i = 0; i < chainRules.size();
                i++) {
                // every node reaches itself
                ((Vector) (chainRules.elementAt(i))).addElement(new Integer(i));
            }

            // repeat until no change
            boolean changed;
            // This is a fixed-point loop that stops once a full pass adds no edge. Entries
            // appended to curSet during a pass are visited in the same pass.
            do {
                changed = false;
                // for all vertex v1
                for (int i = 0; i < chainRules.size();
                    i++) {
                    Vector curSet = (Vector) (chainRules.elementAt(i));
                    // for all vertex v2
                    for (int j = 0; j < curSet.size();
                        j++) {
                        // if there is an edge from v1 to v2
                        Object v2 = curSet.elementAt(j);
                        // fetch v2's neighbors
                        Vector nextSet = (Vector) chainRules.elementAt(((Integer) v2).intValue());
                        // add v2's neighbors to v1 (if not already there)
                        for (int k = 0;
                            k < nextSet.size(); k++) {
                            if (curSet.contains(nextSet.elementAt(k)))
                                continue;
                            curSet.addElement(nextSet.elementAt(k));
                            changed = true;
                        }
                    }
                }
            } while (changed);
        }

        /**
         *  Removes all nonterminals S_i which are not reachable from S0.
         *
         * @arg indexRange  The highest index used in the rules.
         * @return The highest index left after the removal.
         **/
        private int removeUnreachable(int indexRange) {
            // For each node, the nodes used in its rules
            Vector successorsOfEachNode = new Vector(indexRange + 1);
            for (int i = 0; i <= indexRange; i++) {
                Vector curRule = (Vector) regularRules.elementAt(i);
                Vector successors = new Vector();
                successorsOfEachNode.add(successors);
                for (int j = 0; j < curRule.size();
                    j++) {
                    String str = (String) (curRule.elementAt(j));
                    // The successor index is read as the digits between the first 'S' and the
                    // first ']'. Example: "t2[S5] weight 0" gives 5. A rule without 'S', such as
                    // "bot weight 0", has no successor.
                    int sIndex = str.indexOf('S');
                    if (sIndex >= 0) {
                        int lastIndex = str.indexOf(']');
                        try {
                            Integer nextNode = new Integer(str.substring(sIndex + 1, lastIndex));
                            successors.add(nextNode);
                        } catch (NumberFormatException e) {
                            // A malformed index means the rule string does not have the
                            // "t<n>[S<m>]" shape that generateRules writes.
                            throw(new InternalError());
                        }
                    }
                }
            }
            // The nodes reachable from node 0
            BitSet reachable = new BitSet(indexRange + 1);
            reachable.set(0);
            // TRUE while new nodes are found
            boolean foundNew = true;
            while (foundNew) {
                foundNew = false;
                for (int i = 0; i <= indexRange; i++) {
                    if (reachable.get(i)) {
                        Vector successors = (Vector) successorsOfEachNode.elementAt(i);
                        for (int j = 0; j < successors.size(); j++) {
                            int successor = ((Integer) (successors.elementAt(j))).intValue();
                            if (!reachable.get(successor)) {
                                reachable.set(successor);
                                foundNew = true;
                            }
                        }
                    }
                }
            }
            // Remove the irrelevant rules
            for (int i = indexRange; i > 0;
                i--) {
                if (!reachable.get(i)) {
                    if (i == indexRange) {
                        indexRange--;
                    }
                    symbol removeThis = new symbol("S" + i, 0);
                    regTreeGrammarNontermSig.removeSymbol(removeThis);
                    regularRules.setElementAt(new Vector(0), i);
                }
            }
            return indexRange;
        }

        /**
         * Generates a tree grammar directly from the rules (used for depth 0).
         **/
        private void generateSolitaryTreeGrammar(FileWriter writer)throws IOException {
            // At depth 0 the BST rules are written directly with the BST signatures, and the axiom
            // is the start.
            writer.write("generators.stubbornRegularTreeGrammar:\n");
            writer.write("  (\n");
            writer.write("    " + bstNontermSig + ",\n");
            writer.write("    " + bstTermSig + ",\n");
            writer.write("    {\n");
            // Write rules
            for (int i = 0; i < superTables.getNumRules(); i++) {
                SyncedRule r = superTables.getRule(i);
                writer.write("    " + r.getLhs() + " -> " + r.getRhs() + " weight " + r.getWeight());
                if (i + 1 < superTables.getNumRules()) {
                    writer.write(",\n");
                } else {
                    writer.write("\n");
                }
            }
            writer.write("    },\n");
            writer.write("    " + axiom + "\n");
            writer.write("    )\n");
            writer.write("  }\n");
            writer.close();
        }
    } /// END: class regularTreeGrammarGenerator
    /**
     * @purpose A class which generates the intermediate transducers.
     **/
    class IntermediateTransducerGenerator {

        protected void generateIntermediateTransducerUsingNormalTranslation(FileWriter writer, int depth)throws IOException {
            generateTransducer(writer, depth, true);
        }

        protected void generateIntermediateTransducerUsingPlainTranslation(FileWriter writer, int depth)throws IOException {
            generateTransducer(writer, depth, false);
        }

        private void generateTransducer(FileWriter writer, int depth, boolean generateBottomRules)throws IOException {
            Vector tables = superTables.getTablesAtDepth(depth);
            Vector nextTables = superTables.getTablesAtDepth(depth + 1);

            // Write a header
            writer.write("generators.tdTransducer:\n");
            writer.write("  (");
            writer.write("\n");
            // rank = bstDValue^depth
            int rank = 1;
            for (int z = 0; z < depth; z++) {
                rank *= bstDValue;
            }
            // Input signature
            finiteSignature newSig = new finiteSignature();
            newSig.addSymbol(bottom);
            newSig.addSymbol(init);
            // Nonterminals as terminals
            Enumeration stateParts = regTreeGrammarNontermSig.elements();
            while (stateParts.hasMoreElements()) {
                newSig.addSymbol(new symbol(stateParts.nextElement().toString(), 0));
            }
            // Table-symbols of this depth
            for (int j = 0; j < tables.size();
                j++) {
                SuperTable table = (SuperTable) tables.elementAt(j);
                newSig.addSymbol(new symbol(table.getName(), rank));
            }
            writer.write("    " + newSig + ",\n");
            // Output signature
            finiteSignature newSigForNextDepth = new finiteSignature();
            newSigForNextDepth.addSymbol(bottom);
            newSigForNextDepth.addSymbol(init);
            // Nonterminals as terminals
            Enumeration stateParts2 = regTreeGrammarNontermSig.elements();
            while (stateParts2.hasMoreElements()) {
                newSigForNextDepth.addSymbol(new symbol(stateParts2.nextElement().toString(), 0));
            }
            // Table-symbols of the next depth
            for (int j = 0; j < nextTables.size();
                j++) {
                SuperTable tableForNextDepth = (SuperTable) nextTables.elementAt(j);
                newSigForNextDepth.addSymbol(new symbol(tableForNextDepth.getName(), rank * bstDValue));
            }
            writer.write("    " + newSigForNextDepth + ",\n");

            writer.write("    {" + qname + "}" + ",\n");
            writer.write("    {\n");
            // Initial rule
            writer.write("      " + qname + "[init[x1]]" + " -> init[" + qname + "[x1]]" + ",\n");

            // One rule for each subtable of each table at this depth
            boolean mustGenerateBottomRule = false;
            for (int j = 0; j <
                tables.size(); j++) {
                SuperTable table = (SuperTable) tables.elementAt(j);
                for (int i = 0; i < table.getNumTables();
                    i++) {
                    SuperTable subj = table.getSubTable(i);
                    String fromStateSignatureName = "";
                    String toStateSignatureName = "";
                    Vector usedSyncBranchNumbers = subj.getUsedSyncBranchNumbersForSyncLevel(bstDValue, depth + 1);

                    for (int k = 0; k < rank;
                        k++) {
                        fromStateSignatureName = fromStateSignatureName + "x" + (k + 1);
                        if (k + 1 < rank) {
                            fromStateSignatureName += ",";
                        }
                    }
                    if (translationType == BSTGrammarParser.TYPE_PLAIN) {
                        // The q[bot] -> bot rule is needed whenever bot can reach this transducer.
                        // That is always the case with plain translation, because the grammar then
                        // emits S0 -> bot. With the other translations it is the case when a used,
                        // terminable subtable exists.
                        mustGenerateBottomRule = true;
                    } else if (usedSyncBranchNumbers.size() > 0 && subj.isTerminable(bstTermSig, bstNontermSig)) {
                        mustGenerateBottomRule = true;
                    }
                    for (int k = 0; k < rank * bstDValue;
                        k++) {
                        // Unused sync branches become bottoms
                        if (generateBottomRules && !usedSyncBranchNumbers.contains(new Integer(k))) {
                            toStateSignatureName = toStateSignatureName + bottom;
                        } else {
                            // Child k of the output table copies sync branch k of input child k/d
                            // + 1. Example: d=3, k=4 reads x2.
                            toStateSignatureName += qname + "[x" + (1 + (k / bstDValue)) + "]";
                        }
                        if (k < rank * bstDValue - 1) {
                            toStateSignatureName += ",";
                        }
                    }
                    writer.write("      " + qname + "[" + table.getName() + "[" + fromStateSignatureName + "]]" + " -> " + subj.getName() + "[" + toStateSignatureName + "] weight " + subj.getWeight());
                    if (i + 1 < table.getNumTables()) {
                        writer.write(",\n");
                    } else {
                        writer.write("\n");
                    }
                }
                if (j + 1 < tables.size()) {
                    writer.write(",\n");
                } else {
                    writer.write("\n");
                }
            } //end for tables
            // The comma after the table rules is written unconditionally. The init rule at the end
            // is the only rule not followed by a comma.
            writer.write("    ,\n");

            // Bottom rule
            if (mustGenerateBottomRule) {
                writer.write("    " + qname + "[" + bottom + "]" + " -> " + bottom + ",\n");
            }

            // The nonterminals of the regular tree grammar are copied
            Enumeration e = regTreeGrammarNontermSig.elements();
            while (e.hasMoreElements()) {
                String childLabel = e.nextElement().toString();
                // Leaves that are still grammar nonterminals, from unfinished derivations, pass
                // through unchanged.
                writer.write("    " + qname + "[" + childLabel + "]" + " -> " + childLabel + ",\n");
            }

            writer.write("      " + qname + "[init[x1]] -> init[" + qname + "[x1]]" + "\n");
            writer.write("    },\n");
            writer.write("    " + qname + "\n");
            writer.write("  )");
            writer.close();
        }

        /**
         * Helper method for "generateIntermediateTransducerUsingExtendedTranslation"
         * Retuns the powerset of the given set/signature.
         **/
        public Vector powerSet(finiteSignature set) {
            Enumeration e = set.elements();
            Vector result = new Vector();
            if (!e.hasMoreElements()) {
                result.add(new finiteSignature());
                return result;
            }
            Object fst = e.nextElement();
            finiteSignature rest = new finiteSignature();
            while (e.hasMoreElements()) {
                rest.addSymbol((symbol) (e.nextElement()));
            }
            Vector pwrsRest = powerSet(rest);
            Enumeration f = pwrsRest.elements();
            while (f.hasMoreElements()) {
                finiteSignature pwrSetForCurRest = (finiteSignature) (f.nextElement());
                // The clone must be taken before fst is added, because the same set object is then
                // mutated. Example: {A,B} gives [{A,B},{B},{A},{}], in the enumeration order of
                // elements(). An empty set gives [{}].
                Object pwrSetForCurRestWithOutFirst = pwrSetForCurRest.clone();
                pwrSetForCurRest.addSymbol((symbol) fst);
                result.add(pwrSetForCurRest);
                result.add(pwrSetForCurRestWithOutFirst);
            }
            return result;
        }

        /**
         * Helper method for "generateIntermediateTransducerUsingExtendedTranslation"
         *
         * Collects the sets of nonterminals which can be reached: the set holding
         * the axiom, and the sets of nonterminals in the right-hand sides which use
         * a sync branch of one of the current tables.
         **/
        public Vector findSmartSubsetForStateSignature(Vector statePartSigs, String axiom, Vector currentTables, Vector nextTables, int currentDepth) {
            int rank = bstDValue;

            // rank starts at d, so it ends as d^(currentDepth+1), which is the number of sync
            // branches of a next-depth table. Example: d=2, depth 1 gives 4.
            for (int z = 0; z < currentDepth; z++) {
                rank *= bstDValue;
            }
            Enumeration statePartSigsEnumeration = statePartSigs.elements();
            fixedRankSignature usefulOnes = new fixedRankSignature(0);
            Vector /*of finiteSignatures*/ result = new Vector();
            fixedRankSignature axiomStateName;
            axiomStateName = new fixedRankSignature(0);
            axiomStateName.addSymbol(axiom);
            usefulOnes.addSymbol(qname + "__" + sigToState(axiomStateName));
            // The set holding just the axiom always comes first. Every other set is a set of
            // nonterminals that use one used sync branch, deduplicated by state name. The full
            // powerset is scanned, so the cost grows as 2^|N| times tables times branches.
            result.addElement(axiomStateName);
            while (statePartSigsEnumeration.hasMoreElements()) {
                finiteSignature curFromSigStandard = (finiteSignature) (statePartSigsEnumeration.nextElement());
                for (int j = 0; j < currentTables.size();
                    j++) {
                    SuperTable table = (SuperTable) currentTables.elementAt(j);
                    for (int i = 0; i < table.getNumTables();
                        i++) {
                        SuperTable subj = table.getSubTable(i);

                        Vector usedSyncBranchNumbers = subj.getUsedSyncBranchNumbersForSyncLevel(bstDValue, currentDepth + 1);
                        for (int k = 0; k < rank;
                            k++) {
                            if (usedSyncBranchNumbers.contains(new Integer(k))) {
                                fixedRankSignature nextCurResultSig = subj.nonterminalsInRhsThatUseGivenSyncNumber(
                                curFromSigStandard, k, bstDValue, currentDepth);
                                String resultingState = qname + "__" + sigToState(nextCurResultSig);
                                if (!usefulOnes.contains(new symbol(resultingState, 0))) {
                                    usefulOnes.addSymbol(qname + "__" + sigToState(nextCurResultSig));
                                    result.addElement(nextCurResultSig);
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Helper class. Used to sort a vector with symbols to produce a unique
         * state name.
         **/
        protected class SymbolComparator implements Comparator {
            public int compare(Object a, Object b) {
                return a.toString().compareTo(b.toString());
            }
        }

        /* Helper method building a state name from the sorted symbols of a signature.
         **/
        private String sigToState(finiteSignature sig) {
            String res = new String();
            Vector listSig = new Vector();
            Enumeration e = sig.elements();
            while (e.hasMoreElements()) {
                listSig.addElement(e.nextElement());
            }

            // Sorting by toString gives the same state name for equal sets whatever the
            // enumeration order. Example: {B,A} gives "_A_B", so the state becomes qname +
            // "___A_B". The empty set gives "".
            Collections.sort(listSig, new SymbolComparator());
            for (int i = 0; i < listSig.size(); i++) {
                res += "_" + listSig.elementAt(i);
            }
            return res;
        }

        protected void generateIntermediateTransducerUsingExtendedTranslation(FileWriter writer, int depth) throws IOException {
            Vector tables = superTables.getTablesAtDepth(depth);
            Vector nextTables = superTables.getTablesAtDepth(depth + 1);

            // Write a header
            writer.write("generators.tdTransducer:\n");
            writer.write("  (");
            writer.write("\n");
            // rank = bstDValue^depth
            int rank = 1;
            for (int z = 0; z < depth; z++) {
                rank *= bstDValue;
            }
            // Input signature
            finiteSignature sig = new finiteSignature();
            sig.addSymbol(bottom);
            sig.addSymbol(init);
            // Nonterminals as terminals
            Enumeration stateParts = regTreeGrammarNontermSig.elements();
            while (stateParts.hasMoreElements()) {
                sig.addSymbol(new symbol(stateParts.nextElement().toString(), 0));
            }
            // Table-symbols of this depth
            for (int j = 0; j < tables.size();
                j++) {
                SuperTable table = (SuperTable) tables.elementAt(j);
                sig.addSymbol(new symbol(table.getName(), rank));
            }
            writer.write("    " + sig + ",\n");
            // Output signature
            finiteSignature newSigForNextDepth = new finiteSignature();
            newSigForNextDepth.addSymbol(bottom);
            newSigForNextDepth.addSymbol(init);
            // Nonterminals as terminals
            Enumeration stateParts2 = regTreeGrammarNontermSig.elements();
            while (stateParts2.hasMoreElements()) {
                newSigForNextDepth.addSymbol(new symbol(stateParts2.nextElement().toString(), 0));
            }
            // Table-symbols of the next depth
            for (int j = 0; j < nextTables.size();
                j++) {
                SuperTable tableForNextDepth = (SuperTable) nextTables.elementAt(j);
                newSigForNextDepth.addSymbol(new symbol(tableForNextDepth.getName(), rank * bstDValue));
            }
            writer.write("    " + newSigForNextDepth + ",\n");
            fixedRankSignature stateSig = new fixedRankSignature(1);
            fixedRankSignature stateSigNext = new fixedRankSignature(1);
            finiteSignature statePartSignature;
            try {
                // The powerset of the nonterminals of the BST grammar
                Vector resultOfSetbuilder = powerSet(bstNontermSig);
                Vector nextPowerSet;

                // Keep only the reachable sets; null stands for the unknown set
                nextPowerSet = findSmartSubsetForStateSignature(resultOfSetbuilder, axiom.toString(), tables, nextTables, depth);
                // null stands for the unknown set. Its state is plain qname, which is also the
                // start state written at the end, so qname always has rules.
                if (!nextPowerSet.contains(null)) {
                    nextPowerSet.addElement(null);
                }
                Enumeration enume = nextPowerSet.elements();
                while (enume.hasMoreElements()) {
                    statePartSignature = (finiteSignature) (enume.nextElement());
                    String statePartSignatureName;
                    if (statePartSignature == null) {
                        statePartSignatureName = qname;
                    } else {
                        statePartSignatureName = qname + "__" + sigToState(statePartSignature);
                    }
                    stateSig.addSymbol(statePartSignatureName);
                }
                Enumeration enume2 = nextPowerSet.elements();
                while (enume2.hasMoreElements()) {
                    statePartSignature = (finiteSignature) (enume2.nextElement());
                    String statePartSignatureName;
                    if (statePartSignature == null) {
                        statePartSignatureName = qname;
                    } else {
                        statePartSignatureName = qname + "__" + sigToState(statePartSignature);
                    }
                    stateSigNext.addSymbol(statePartSignatureName);
                }

                writer.write("    " + stateSig + ",\n");
                writer.write("    {\n");

                Enumeration e = nextPowerSet.elements();
                while (e.hasMoreElements()) {
                    statePartSignature = (finiteSignature) (e.nextElement());
                    if (statePartSignature != null) {
                        writer.write("    %Rules for when the possible BST-nonterminals are:" + statePartSignature + "\n");
                    } else {
                        writer.write("    %Rules for when the possible BST-nonterminals are unknown:\n");
                    }
                    String statePartSignatureName;
                    if (statePartSignature == null) {
                        statePartSignatureName = qname;
                    } else {
                        statePartSignatureName = qname + "__" + sigToState(statePartSignature);
                    }

                    for (int j = 0; j <
                        tables.size(); j++) {
                        SuperTable table = (SuperTable) (tables.elementAt(j));
                        for (int i = 0; i < table.getNumTables();
                            i++) {
                            SuperTable subj = table.getSubTable(i);
                            String toStateSignatureName = "";
                            String fromStateSignatureName = "";
                            Vector usedSyncBranchNumbers = subj.getUsedSyncBranchNumbersForSyncLevel(bstDValue, depth + 1);
                            for (int k = 0; k < rank;
                                k++) {
                                fromStateSignatureName = fromStateSignatureName + "x" + (k + 1);
                                if (k + 1 < rank) {
                                    fromStateSignatureName += ",";
                                }
                            }
                            for (int k = 0; k < rank * bstDValue;
                                k++) {
                                // If the sync branch is used, the subtree gets the state for
                                // the nonterminals using it
                                if (usedSyncBranchNumbers.contains(new Integer(k))) {
                                    fixedRankSignature nextCurResultSig = subj.nonterminalsInRhsThatUseGivenSyncNumber(
                                    statePartSignature, k, bstDValue, depth);
                                    String nextCurResultSigName = qname + "__" + sigToState(nextCurResultSig);
                                    String toState;
                                    // If no nonterminal uses the branch, the child becomes bot. A
                                    // set whose state was not generated falls back to the unknown
                                    // state qname.
                                    if (nextCurResultSig.size() == 0) {
                                        toStateSignatureName += bottom;
                                    }
                                    else {
                                        if (stateSig.contains(new symbol(nextCurResultSigName, 1))) {
                                            toState = nextCurResultSigName;
                                        }
                                        else {
                                            toState = qname;
                                        }
                                        // Output child k comes from input child k/d. Example: d=2
                                        // maps children 0,1 to x1 and children 2,3 to x2.
                                        toStateSignatureName += toState + "[x" + (1 + (k / bstDValue)) + "]";
                                    }
                                }
                                else {
                                    toStateSignatureName += bottom;
                                }
                                if (k < rank * bstDValue - 1) {
                                    toStateSignatureName += ",";
                                }
                            }
                            writer.write("      " + statePartSignatureName + "[" + table.getName() + "[" + fromStateSignatureName + "]]" + " -> " + subj.getName() + "[" + toStateSignatureName + "]"
                            + " weight " + subj.getWeight() + ",");
                            writer.write("\n");
                        } // END: for each table
                    }
                    // Bottom rule
                    writer.write("    " + statePartSignatureName + "[" + bottom + "]" + " -> " + bottom + ",\n");

                    // The nonterminals of the regular tree grammar are copied
                    Enumeration e2 = regTreeGrammarNontermSig.elements();
                    while (e2.hasMoreElements()) {
                        String childLabel = e2.nextElement().toString();
                        writer.write("    " + statePartSignatureName + "[" + childLabel + "]" + " -> " + childLabel + ",\n");
                    }
                } //END: iteration on each reachable state
            }
            catch (Exception e) {
                // Any failure while building the states or rules is rethrown as RuntimeException,
                // so it does not surface as IOException.
                throw(new RuntimeException("Error in implementation. Unhandled exception.\n" + e.getClass().getName() + " line " + e.getStackTrace()[0] + "  "));
            }

            // The initial rule starts in the state for the axiom, if there is one
            fixedRankSignature startingStateSig = new fixedRankSignature(1);
            startingStateSig.addSymbol(axiom.toString());
            String startingStateName = qname + "__" + sigToState(startingStateSig);
            String newLastStateName;
            // The init rule starts in the state for {axiom} when that state exists, otherwise in
            // qname.
            if (stateSig.contains(new symbol(startingStateName, 1))) {
                newLastStateName = startingStateName;
            }
            else {
                newLastStateName = qname;
            }
            writer.write("      " + qname + "[init[x1]]" + " -> init[" + newLastStateName + "[x1]]" + "\n");
            writer.write("    },\n");
            writer.write("    " + qname + "\n");
            writer.write("  )");
            writer.close();
        }
    } // END: GenerateIntermediateTransducer

    /**
     * @purpose A class which generates and writes the final transducer
     *          (with or without sync info for the yield).
     **/
    class FinalTransducerGenerator {
        /**
         * The tables at the last depth have d^n children. Each of their rules becomes a rule of
         * the final transducer, whose states are the BST nonterminals plus qname.
         */
        private void generateFinalTransducer(FileWriter writer, boolean useYield)throws IOException {
            int depth = bstNValue;
            Vector allTables = superTables.getTablesAtDepth(depth);

            // syncinfo carries the nonterminal plus one projection per depth, so its rank is
            // depth+1.
            symbol syncInfo = new symbol("syncinfo", 1 + depth);
            symbol hyphen = new symbol("-", 0);

            // Write a header
            writer.write("generators.tdTransducer:");
            writer.write("\n");
            writer.write("  (");
            writer.write("\n");
            // rank = bstDValue^depth
            int rank = 1;
            for (int z = 0; z < depth; z++) {
                rank *= bstDValue;
            }
            // Input signature
            finiteSignature sig = new finiteSignature();
            sig.addSymbol(bottom);
            sig.addSymbol(init);
            // Output signature, starting with the terminals
            finiteSignature terminalsInclNonterminals = new finiteSignature();
            Enumeration allTerms = bstTermSig.elements();
            while (allTerms.hasMoreElements()) {
                terminalsInclNonterminals.addSymbol((symbol) (allTerms.nextElement()));
            }
            // States: the nonterminals of the BST grammar
            fixedRankSignature nonTermsHolder = new fixedRankSignature(1);
            Enumeration nterms = bstNontermSig.elements();
            while (nterms.hasMoreElements()) {
                nonTermsHolder.addSymbol(nterms.nextElement().toString());
            }

            // Nonterminals of the regular tree grammar
            Enumeration stateParts = regTreeGrammarNontermSig.elements();
            while (stateParts.hasMoreElements()) {
                sig.addSymbol((symbol) stateParts.nextElement());
            }
            // Table-symbols of the last depth
            for (int j = 0; j <
                allTables.size(); j++) {
                SuperTable table = (SuperTable) allTables.elementAt(j);
                sig.addSymbol(new symbol(table.getName(), rank));
            }
            writer.write("    " + sig);
            if (!useYield) {
                // Without yield, nonterminals appear in the output with their own ranks. With
                // yield they become leaves of rank 0, and the sync symbols, "-", subst and proj-i
                // are added for the yield transduction.
                terminalsInclNonterminals.unionWith(bstNontermSig);
            }
            else {
                // Nonterminals as terminals
                Enumeration stateParts2 = bstNontermSig.elements();
                while (stateParts2.hasMoreElements()) {
                    terminalsInclNonterminals.addSymbol(new symbol(stateParts2.nextElement().toString(), 0));
                }
                terminalsInclNonterminals.addSymbol(syncInfo);
            }

            boolean addErrorNoInitRule = false;
            if (addErrorNoInitRule) {
                terminalsInclNonterminals.addSymbol(new symbol("error_no_init", 0));
            }

            if (useYield) {
                // Sync symbols as unary terminals
                Enumeration stateParts3 = bstSyncSymbolSig.elements();
                while (stateParts3.hasMoreElements()) {
                    terminalsInclNonterminals.addSymbol(new symbol(stateParts3.nextElement().toString(), 1));
                }
                terminalsInclNonterminals.addSymbol(hyphen);
                terminalsInclNonterminals.addSymbol(new symbol("subst", depth + 1));
                for (int i = 0; i < depth;
                    i++) {
                    terminalsInclNonterminals.addSymbol(new symbol("proj-" + (i + 1), 0));
                }
            }
            writer.write(",\n    " +
            terminalsInclNonterminals);
            nonTermsHolder.addSymbol(qname);
            writer.write(",\n");
            writer.write("    " + nonTermsHolder);
            writer.write(",\n");
            writer.write("    {\n");

            // ONLY used if yield is used.
            Vector reversedSyncSymbols = new Vector();
            if (useYield) {
                Vector unreversed = new Vector();
                Enumeration p = bstSyncSymbolSig.elements();
                while (p.hasMoreElements()) {
                    unreversed.addElement(p.nextElement().
                    toString());
                }
                // The sync symbols are reversed before being passed to getFinalTDRuleWithYield.
                for (int i = unreversed.size() - 1; i >= 0;) {
                    reversedSyncSymbols.addElement(unreversed.elementAt(i));
                    i--;
                }

                // The axiom acts as the state applied to the tree below init. With yield it is
                // wrapped in subst with one "-" per depth. Example: depth 2 gives "subst[A[x1] ,
                // -, -]".
                String rule = qname + "[" + init +
                "[x1]] -> subst[" + axiom + "[x1] ";
                for (int a = 0; a < depth; a++) {
                    rule +=
                    ", -";
                }
                rule +=
                "]";
                writer.write("      " + rule + "\n    ");
            }

            else {
                String rule = qname + "[" + init +
                "[x1]] -> " + axiom + "[x1]";
                writer.write("      " + rule + "\n    ");
            }


            // For each table
            for (int j = 0; j < allTables.size();
                j++) {

                SuperTable table = (SuperTable) allTables.elementAt(j);
                // For each of the rules in the table
                for (int i = 0; i < table.getNumRules();
                    i++) {
                    SyncedRule tablerule = table.getRule(i);
                    writer.write(",\n    ");
                    String rule;
                    if (useYield) {
                        rule = tablerule.getFinalTDRuleWithYield(table, rank, bstDValue, reversedSyncSymbols);
                    }
                    else {
                        rule = tablerule.getFinalTDRule(table, rank, bstDValue);
                    }
                    writer.write("  " + rule + " weight " + tablerule.getWeight());
                }
                writer.write("\n      ");
            } // End:foralltables

            // For each nonterminal of the BST grammar
            for (
            Enumeration e = bstNontermSig.elements();
            e.hasMoreElements();
            ) {
                writer.write("\n      ");
                String nterm = e.nextElement().toString();
                String rule;

                // If no yield being used:
                if (!useYield) {
                    Enumeration b = regTreeGrammarNontermSig.elements();
                    while (b.hasMoreElements()) {
                        // A BST nonterminal state that meets a grammar nonterminal leaf outputs
                        // the nonterminal itself. With yield it outputs syncinfo[N,
                        // proj-1..proj-n] instead.
                        rule = nterm + "[" + b.nextElement() + "]" + " -> " + nterm;
                        writer.write(",\n      " + rule);
                    }
                }

                else {
                    int i;
                    String projections = "";
                    // Example: depth 3 gives "proj-1,proj-2,proj-3".
                    for (i = 0; i < depth; ) {
                        projections +=
                        "proj-" + (i + 1);
                        if (++i < depth) {
                            projections += ",";
                        }
                    }
                    Enumeration b = regTreeGrammarNontermSig.elements();
                    while (b.hasMoreElements()) {
                        rule = nterm + "[" + b.nextElement()
                        + "]" + " -> " + syncInfo + "[" + nterm + ", " + projections + "]";
                        writer.write(",\n      " + rule);
                    }
                }
            }

            if (addErrorNoInitRule) {
                try {
                    String defaultDeadSymbol = regTreeGrammarNontermSig.elements().nextElement().toString();
                    writer.write(",\n   " +
                    qname + "[" +
                    defaultDeadSymbol + "] -> error_no_init \n");
                } catch (Exception e) {
                }
            }
            writer.write("},\n");
            writer.write("    " + qname + "\n");
            writer.write("  )");
            writer.close();
        }
    } // End: final transducer
}
