package generators;

import java.util.Hashtable;
import java.util.Vector;

import parsers.ASCII_CharStream;
import parsers.ParseException;
import parsers.componentParser;
import parsers.scanner;
import parsers.setParser;

import terms.finiteSignature;
import terms.fixedRankSignature;
import terms.symbol;
import terms.term;

import util.list;

/**
   A regular tree grammar ( { nonterminals }, { terminals }, { A -> rhs weight w, ... }, start ).
   Each rule is one symbol of the underlying enumerator, whose sort is the left-hand side and whose
   argument sorts are the nonterminals of the right-hand side, left to right; the enumerated
   derivation trees are turned into the trees they derive. In enumeration the derivation can also
   be shown step by step, each step rewriting all nonterminals in parallel.
*/
public class regularTreeGrammar extends treeEnumerator {
   /** command to show derivations step by step */
   protected static String stepwise = "derive stepwise";
   /** command to show whole derivations only */
   protected static String complete = "results only";
   /** command to show one more derivation step */
   protected static String step = "single step";

   private static String[] sCommands = {step, back, complete};
   private static String[] cCommands = {stepwise};

   /** whether derivations are shown step by step (in enumeration mode) */
   public boolean isStepwise = false;
   /** the number of parallel steps shown */
   private int steps = 0;

   private fixedRankSignature nonterminals = new fixedRankSignature(0);

   /** a rule, stored under the name of its enumerator symbol */
   private static class rule {
      String lhs;
      term rhs;
      rule(String lhs, term rhs){this.lhs = lhs; this.rhs = rhs;}
   }
   private Hashtable rules = new Hashtable();

   public list commands(){
      list result = super.commands();
      if (isEnumerate){result.append(isStepwise ? sCommands : cCommands);}
      return result;
   }
   /**
    * "back" is a step back in stepwise enumeration; the commands of treeEnumerator show their
    * derivation from step 0.
    */
   public void execute(String command){
      if (stepwise.equals(command)){isStepwise = true; steps = 0;}
      else if (complete.equals(command)){isStepwise = false;}
      else if (step.equals(command)){
         term derivation = super.currentTerm();
         if (isStepwise && derivation != null){steps = Math.min(steps+1, levels(derivation));}}
      else if (back.equals(command) && isEnumerate && isStepwise){if (steps > 0){steps--;}}
      else {
         super.execute(command);
         steps = 0;}
   }
   public term currentTerm(){
      term derivation = super.currentTerm();
      if (derivation == null){return null;}
      return derive(derivation, (isEnumerate && isStepwise) ? steps : -1);
   }
   /** The number of rule levels of a derivation tree. */
   private int levels(term derivation){
      int max = 0;
      if (rules.get(derivation.topSymbol().toString()) == null){return 0;}
      for (int i=0; i<derivation.topSymbol().rank(); i++)
         {max = Math.max(max, levels(derivation.subterm(i)));}
      return max+1;}
   /**
      The tree that a derivation tree derives in the given number of parallel steps (-1 for all);
      an unexpanded sort, or a nonterminal not rewritten within the steps, becomes a leaf.
   */
   private term derive(term derivation, int steps){
      String name = derivation.topSymbol().toString();
      rule r = (rule) rules.get(name);
      if (r == null){return new term(new symbol(name, 0));}
      if (steps == 0){return new term(new symbol(r.lhs, 0));}
      return substitute(r.rhs, derivation, new int[] {0}, steps-1);}
   /** Copies rhs with its nonterminals, counted by next, replaced by the derivation's subtrees. */
   private term substitute(term rhs, term derivation, int[] next, int steps){
      symbol top = rhs.topSymbol();
      if (top.rank() == 0 && nonterminals.contains(top))
         {return derive(derivation.subterm(next[0]++), steps);}
      term result = new term(top);
      for (int i=0; i<top.rank(); i++)
         {result.defineSubterm(i, substitute(rhs.subterm(i), derivation, next, steps));}
      return result;}

   public void parse(ASCII_CharStream in) throws ParseException{
      new grammarParser(in).grammar();
      initMinDepths();
      execute(reset);
   }
   private class grammarParser extends scanner implements componentParser {
      grammarParser(ASCII_CharStream in){super(in);}
      void grammar() throws ParseException{
         expect('(');
         nonterminals.parse(stream);
         expect(',');
         new finiteSignature().parse(stream);
         expect(',');
         new setParser(stream).set(this);
         expect(',');
         setMainSort(name());
         expect(')');
      }
      /** One rule A -> rhs weight w. */
      public void component() throws ParseException{
         String lhs = name();
         if (!keyword("->")){throw error("-> expected");}
         term rhs = term();
         Vector sorts = new Vector();
         nonterminalsOf(rhs, sorts);
         String name = lhs + " -> " + rhs;
         rules.put(name, new rule(lhs, rhs));
         addSymbol(name, lhs, (String[]) sorts.toArray(new String[0]), weight());
      }
      private void nonterminalsOf(term t, Vector sorts){
         symbol top = t.topSymbol();
         if (top.rank() == 0 && nonterminals.contains(top)){sorts.addElement(top.toString());}
         for (int i=0; i<top.rank(); i++){nonterminalsOf(t.subterm(i), sorts);}
      }
   }
}
