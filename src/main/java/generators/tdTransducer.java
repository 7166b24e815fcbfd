package generators;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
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
   A top-down tree transducer ( { input }, { output }, { states }, { rules }, initial state ) with
   rules q[f[x1, ..., xk]] -> rhs weight w; in a right-hand side, p[xi] calls state p on the i-th
   subtree and anything else is output. Where several rules fit, one is chosen at random by weight,
   a rule of weight 0 only where no rule of positive weight fits. Every apply starts from the same
   seed, so it repeats its choices until "new random seed".
*/
public class tdTransducer extends treeTransducer {
   private static String newSeed = "new random seed";

   private fixedRankSignature states = new fixedRankSignature(1);
   /** for each state name, a Hashtable from input symbols to the Vector of their rules */
   private Hashtable rules = new Hashtable();
   private String initial;

   private static class rule {
      String[] variables;
      term rhs;
      double weight;
   }

   private long seed = new Random().nextLong();
   private Random random;
   private term result = null;

   public term currentTerm(){return result;}

   /** Applies the transducer; null where no rule fits somewhere, and for null. */
   public term apply(term t){
      random = new Random(seed);
      result = (t == null) ? null : apply(initial, t);
      return result;
   }
   private term apply(String state, term t){
      allowExit();
      Hashtable bySymbol = (Hashtable) rules.get(state);
      Vector fitting = (bySymbol == null) ? null : (Vector) bySymbol.get(t.topSymbol());
      if (fitting == null){return null;}
      rule r = choose(fitting);
      return output(r, t, r.rhs);
   }
   private rule choose(Vector fitting){
      double total = 0;
      for (int i=0; i<fitting.size(); i++){total += ((rule) fitting.elementAt(i)).weight;}
      if (total <= 0){return (rule) fitting.elementAt(random.nextInt(fitting.size()));}
      double x = random.nextDouble()*total;
      rule chosen = null;
      for (int i=0; i<fitting.size() && x >= 0; i++){
         rule r = (rule) fitting.elementAt(i);
         if (r.weight > 0){chosen = r; x -= r.weight;}}
      return chosen;
   }
   /** The output of rule r's right-hand side part rhs at input node t. */
   private term output(rule r, term t, term rhs){
      symbol top = rhs.topSymbol();
      if (top.rank() == 1 && states.contains(top) && rhs.subterm(0).topSymbol().rank() == 0){
         String variable = rhs.subterm(0).topSymbol().toString();
         for (int i=0; i<r.variables.length; i++)
            {if (r.variables[i].equals(variable)){return apply(top.toString(), t.subterm(i));}}}
      term result = new term(top);
      for (int i=0; i<top.rank(); i++){
         term sub = output(r, t, rhs.subterm(i));
         if (sub == null){return null;}
         result.defineSubterm(i, sub);}
      return result;
   }
   /** Whether no two rules share state and input symbol. */
   public boolean isDeterministic(){
      for (Enumeration e = rules.elements(); e.hasMoreElements();)
         {for (Enumeration f = ((Hashtable) e.nextElement()).elements(); f.hasMoreElements();)
            {if (((Vector) f.nextElement()).size() > 1){return false;}}}
      return true;
   }
   public list commands(){
      list result = new list();
      if (!isDeterministic()){result.append(new String[] {newSeed});}
      return result;
   }
   public void execute(String command){
      if (newSeed.equals(command)){seed = new Random().nextLong();}
   }

   public void parse(ASCII_CharStream in) throws ParseException{
      new transducerParser(in).transducer();
   }
   private class transducerParser extends scanner implements componentParser {
      transducerParser(ASCII_CharStream in){super(in);}
      void transducer() throws ParseException{
         expect('(');
         new finiteSignature().parse(stream);
         expect(',');
         new finiteSignature().parse(stream);
         expect(',');
         states.parse(stream);
         expect(',');
         new setParser(stream).set(this);
         expect(',');
         initial = name();
         expect(')');
      }
      /** One rule q[f[x1, ..., xk]] -> rhs weight w. */
      public void component() throws ParseException{
         term lhs = term();
         if (lhs.topSymbol().rank() != 1 || !states.contains(lhs.topSymbol()))
            {throw error("state[symbol[variables]] expected");}
         if (!keyword("->")){throw error("-> expected");}
         rule r = new rule();
         term pattern = lhs.subterm(0);
         r.variables = new String[pattern.topSymbol().rank()];
         for (int i=0; i<r.variables.length; i++)
            {r.variables[i] = pattern.subterm(i).toString();}
         r.rhs = term();
         r.weight = weight();
         Hashtable bySymbol = (Hashtable) rules.get(lhs.topSymbol().toString());
         if (bySymbol == null){rules.put(lhs.topSymbol().toString(), bySymbol = new Hashtable());}
         Vector fitting = (Vector) bySymbol.get(pattern.topSymbol());
         if (fitting == null){bySymbol.put(pattern.topSymbol(), fitting = new Vector());}
         fitting.addElement(r);
      }
   }
}
