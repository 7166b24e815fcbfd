package generators;

import parsers.ASCII_CharStream;

import terms.term;

/**
   Evaluates substitutions: subst[t0, t1, ..., tn] becomes t0 with each leaf proj-i replaced by ti,
   inner substitutions first. Other nodes are copied. It reads no parameters.
*/
public class YIELDTransduction extends treeTransducer {
   private term result = null;

   public term currentTerm(){return result;}

   public term apply(term t){
      result = (t == null) ? null : evaluate(t);
      return result;
   }
   private term evaluate(term t){
      int rank = t.topSymbol().rank();
      term[] subterms = new term[rank];
      for (int i=0; i<rank; i++){subterms[i] = evaluate(t.subterm(i));}
      if (rank > 0 && t.topSymbol().toString().equals("subst"))
         {return substitute(subterms[0], subterms);}
      term copy = new term(t.topSymbol());
      for (int i=0; i<rank; i++){copy.defineSubterm(i, subterms[i]);}
      return copy;
   }
   /** t with each leaf proj-i replaced by by[i], for 0 < i < by.length. */
   private term substitute(term t, term[] by){
      String name = t.topSymbol().toString();
      int rank = t.topSymbol().rank();
      if (rank == 0 && name.startsWith("proj-")){
         try {
            int i = Integer.parseInt(name.substring(5));
            if (i > 0 && i < by.length){return by[i];}
         } catch (NumberFormatException e){}
      }
      term copy = new term(t.topSymbol());
      for (int i=0; i<rank; i++){copy.defineSubterm(i, substitute(t.subterm(i), by));}
      return copy;
   }

   public void parse(ASCII_CharStream in){}
}
