package generators;

import parsers.ASCII_CharStream;
import parsers.ParseException;
import parsers.treeEnumeratorParser;

import terms.symbol;
import terms.term;

import util.list;

/**
   Enumerates Terms according to a tree grammar. This class implements the
   functions necessary to construct a dialog for the generation of terms
   that can be inspected either interactively or through enumeration or
   random generation, which can generate (infinitely) many terms matching
   the defined grammar. */
public class treeEnumerator extends treeGrammar {
   
   /** command to advance to the next enumerated term */
   protected final static String advance = "advance";
   /** command to switch to enumeration */
   protected static String enumerate = "enumeration";
   /** command to switch to random generation */
   protected static String generate = "random generation";
   /** command to refine the current term */
   protected static String refine = "refine";
   /** command to remove the bottom level of the current term */
   protected static String back = "back";
   /** command to reset the generator */
   protected static String reset = "reset";
   
   /** lists the user commands for the enumeration mode. */
   private static String[][] eCommands= {{advance, reset},{generate}};
   /** lists the user commands for the interactive generation mode. */
   private static String[][] gCommands= {{refine, back, reset},{enumerate}};
   
   /** whether or not the current mode is enumeration as opposed to interactive generation. */
   public boolean isEnumerate = true;

   /**
      Stores the current term. The current term in enumeration mode is
      computed from this and the <code>currDepth</code> variable, see below.
   */
   private term currTerm;
   /** the newly generated term  (in Enumerate and Interactive mode) */
   private term resultingTerm;
	
   /**
    * Each appended element is one group of command names, and the groups offered depend on the
    * current mode.
    */
   public list commands(){
      list result = new list();
      if (isEnumerate){
         for (int i=0; i<eCommands.length; i++){result.append(eCommands[i]);}
      } else {
         for (int i=0; i<gCommands.length; i++){result.append(gCommands[i]);}
      }
      return result;
   }
   /**
    * Commands that do not fit the current mode are ignored, but the resulting term is still
    * recomputed at the end.
    */
   public void execute(String command){
      if (advance.equals(command) && isEnumerate){
         advance(0);
      }
      else if (reset.equals(command)){
         reset();
      }
      else if (refine.equals(command) && !isEnumerate){refine();}
      else if (back.equals(command) && !isEnumerate){back();}
      else if (enumerate.equals(command) && !isEnumerate){
         //switching to enumerator mode
         isEnumerate=true;
         if (currTerm!=null){
            //compute resulting term
            noMoreTerms = false;
            // randomTermination fills the sort leaves in place. On success the term is complete
            // and its depth becomes the enumeration depth.
            if (randomTermination(currTerm)){
               currDepth = depth(currTerm);
            } else {
               // Otherwise enumeration resumes at the shallowest sort leaf. 0 means the term is a
               // bare sort, so a fresh term is searched; otherwise one level is still to be added.
               currDepth = minSortDepth(currTerm);
               if (currDepth == 0){advance(0);} else {advance(1);}
            }
         } else { noMoreTerms = true;}
      }
      else if (generate.equals(command) && isEnumerate){
         //switching to interactive generation mode
         isEnumerate= false;
         // With enumeration exhausted there is nothing to continue from, so the generator starts
         // over. Otherwise the deepest filled level turns back into sort symbols and refinement
         // continues from there.
         if (noMoreTerms){reset();}
         else {removeLeaves(currTerm,currDepth); currDepth=0;}
      }
      // Runs after every command, so currentTerm() always reflects the new state.
      computeResultingTerm();
   }
   public boolean requestsExit(String command){return (command==reset);}

   /** the sort manager storing all the grammar rules. */
   private sortManager sm= new sortManager();

   /**
      <code>currDepth</code> is only used in enumeration mode. It is the
      depth up to which <code>currTerm</code> is filled in; the term itself
      is then computed by <code>computeResultingTerm()</code>.
   */
   private int currDepth = 0;
                             
   /** whether the end of the enumerated or interactively generatable list is achieved */
   private boolean noMoreTerms = false;
   /** holds the current mainSort */
   private int mainSort;

   public void setMainSort(String sortName){
      mainSort= sm.findSort(sortName);
   }
   /** To be called after adding all rules, before starting any generations. */
   public void initMinDepths(){sm.initMinDepths();}
   /** Adds a new grammar rule to the sort manager. */
   public void addSymbol(String name,String sort,String[] argumentSorts, double weight){
      sm.addSymbol(name, sort, argumentSorts, weight);
   }
   public term currentTerm(){return resultingTerm;}
   private void computeResultingTerm(){
      if (currTerm==null){resultingTerm=null;}
      else if (isEnumerate){
         resultingTerm =
            (noMoreTerms?
             null:computeResultingTerm(currTerm,currDepth));
      } else {resultingTerm = (term) currTerm.clone();}
   }
	
   /**
      In enumeration mode, this method computes the current term from the
      current partial tree and the current depth. Subterms below the given
      level are replaced by their sort symbols.
   */
   private term computeResultingTerm(term pattern, int level){
      term newTerm = new term(pattern.topSymbol());
      symbol topSymbol = pattern.topSymbol();
      int rank = topSymbol.rank();
      // Arguments are handled last to first. At level 1 each child becomes the sort symbol of its
      // argument position, so f(a,g(b)) at level 1 gives f with two sort children. A level of 0 or
      // less never reaches 1, so the whole pattern is copied.
      while (rank>0){
         rank--;
         if (level==1)
            {newTerm.defineSubterm(rank,new term(sm.sortSymbol(sm.sortIndex(topSymbol,rank))));}
         else
            {newTerm.defineSubterm(rank,computeResultingTerm(pattern.subterm(rank),level-1));}
      }
      return newTerm;
   }
   /** Resets the generator to initial state. */
   private void reset(){
      noMoreTerms = false;
      currDepth = 0;
      // In enumeration mode the first term is searched from depth 0; in interactive mode the term
      // restarts as the bare main sort.
      if (isEnumerate)
         {advance(0);}
      else
         {currTerm= new term(sm.sortSymbol(mainSort));}
   }

   /** Changes to the next enumerated term. */
   private void advance(int mode){
      //mode counts the levels still to be added; 0 means a new term has been reached
      int sortCount=0;
      // sortCount bounds the restarts from the root. After numberOfSorts()+1 of them without
      // reaching mode 0, the enumeration is declared finished.
      boolean backtracked = false;
      while (!noMoreTerms){
         allowExit();
         if (currDepth == 0){
            if (sortCount<=sm.numberOfSorts()){
               // In mode 0 the root must be a constant; with levels still to add, any symbol of
               // the main sort may start the term.
               symbol candidate = sm.firstSymbol(mainSort);
               while (candidate != null && !
                      (mode>0 || candidate.rank()==0))
                  {candidate = sm.nextSymbol(candidate);}
               if (candidate!=null){currTerm = new term(candidate);}
               sortCount++;
               // No fitting symbol means one more level is needed, and the search restarts at the
               // root.
               if (candidate==null)
                  {mode++;}
               else //go downwards to depth 1
                  {currDepth = 1; backtracked = false;}
            } else {noMoreTerms = true;}
         } else {
            // The nodes at depth currDepth-1, with the root at depth 0, form the deepest filled
            // level.
            list bottomLine = getBottomLine(currTerm, currDepth-1);
            // Mode 0 counts through the constants of that level and moves up one level once they
            // are exhausted. While backtracking, symbols of any rank are counted. Otherwise a new
            // level is added, made of constants only if it is the last one.
            if (mode==0){
               if (!tryAdvance(bottomLine, true))
                  {backtracked = true; mode++; currDepth--; sortCount++;}
            }
            else if (backtracked)
               {if (tryAdvance(bottomLine,false))
                  {backtracked = false;}
               else
                  {mode++; currDepth--;}}
            else if (tryDownwards(bottomLine, mode==1))
               {mode--; currDepth++;}
            else
               {backtracked = true;}
         }
         // Only a term with no levels left to add counts as the next enumerated term.
         if (mode==0){return;}
      }
   }
   /** Auxiliary function for collecting a part of the syntax tree. */
   private list getBottomLine(term root, int depth){
      // Children are collected left to right: for f(a,g(b)), depth 1 gives [a, g(b)] and depth 2
      // gives [b].
      list line = new list();
      if (depth == 0) {line.append(root);}
      else {
         int rank=root.topSymbol().rank();
         for (int i=0; i<rank; i++)
            {line.concat(getBottomLine(root.subterm(i),depth-1));}}
      return line;
   }
   /**
      Advances the symbols of the given line like a counter, the head of
      the line changing fastest. Returns false once all combinations are
      exhausted.
   */
   private boolean tryAdvance(list line, boolean onlyLeaves){
      // Nodes are relabeled in place inside the caller's term. A node that wraps around is left at
      // its first allowed symbol before the carry moves on, so returning false leaves the line
      // reset, unless a sort has no allowed symbol at all. An empty line also yields false.
      while (!line.isEmpty()){
         allowExit();
         term current = (term) line.head();
         //update current to the next symbol of the same sort, if existing
         symbol next = sm.nextSymbol(current.topSymbol());
         while (next != null && !
                (!onlyLeaves || next.rank()==0))
            {next = sm.nextSymbol(next);}
         if (next !=null){current.relabel(next); return true;}
         else {
            //restart with the first symbol of the sort and carry to the next element
            symbol first = sm.firstSymbol
               (sm.sortIndex(current.topSymbol()));
            while (first != null && !
                   (!onlyLeaves || first.rank()==0))
               {first = sm.nextSymbol(first);}
            if (first !=null){current.relabel(first);line=line.tail();}
            else {return false;}
         }
      }
      return false;}
   /**
    * Every node of the line that has arguments gets a first allowed child for each argument sort;
    * constants stay as they are. Returns false if an argument sort has no allowed symbol, with
    * earlier nodes already extended, and also if the line holds only constants.
    */
   private boolean tryDownwards(list line, boolean onlyLeaves){
      boolean changed = false;
      while (!line.isEmpty()){
         allowExit();
         term current = (term) line.head();
         symbol topSymbol = current.topSymbol();
         if (topSymbol.rank()>0){
            for (int i=0; i<topSymbol.rank(); i++){
               symbol candidate = sm.firstSymbol(sm.sortIndex(topSymbol, i));
               while (candidate != null && !
                      (!onlyLeaves || candidate.rank()==0))
                  {candidate = sm.nextSymbol(candidate);}
               if (candidate == null){return false;}
               current.defineSubterm(i,new term(candidate));
            }
            changed = true;
         }
         line = line.tail();
      }
      return changed;}
   /**
      Computes the number of nestings of terms in a given term,
      where sort symbols are at depth 0.
   */
   private int depth(term t)
   {
      // null and sort symbols count as 0, constants as 1: f(a, S) has depth max(1, 0)+1 = 2.
      if (t==null){return 0;}
      symbol topSymbol = t.topSymbol();
      if (sm.isSort(topSymbol))
         {return 0;}
      else {
         int max=0;
         for (int i=0; i<topSymbol.rank(); i++)
            {max = Math.max(max,depth(t.subterm(i)));}
         return max+1;}}
   /**
      Computes the number of nestings of terms in a given term,
      where sort symbols are at depth 0, and returns the smallest
      of all these numbers. Returns -1 if no recursive nestings
      occur.
   */
   private int minSortDepth(term t)
   {
      if (t==null){return 0;}
      symbol topSymbol = t.topSymbol();
      if (sm.isSort(topSymbol))
         {return 0;}
      else {
         // -2 marks that no sort was found below, so min+1 yields -1. For f(a, g(S)): a gives -1,
         // g(S) gives 1, hence 2.
         int min=-2;
         for (int i=0; i<topSymbol.rank(); i++){
            int sub=minSortDepth(t.subterm(i));
            if (sub>=0)
               {if (min>=0){min = Math.min(min,sub);} else {min=sub;}}}
         return min+1;}}
   /**
      <code>refine()</code> and the <code>refine</code> method constitute
      interactive generation in the general case (for arbitrary current
      terms). It is based on the weights of sorted symbols in the sort
      manager. Each sort symbol is refined, and if there is
      ambiguity, a non-zero-weight candidate is selected randomly or, failing
      there, a zero-weight one. */
   private void refine(){
      if (currTerm!= null)
         {if (!refine(currTerm))
            {currTerm = null;}}}
   /** Auxiliary method for current term refinement. */
   private boolean refine(term t){
      allowExit();
      symbol topSymbol = t.topSymbol();
      // A sort leaf becomes one of its symbols with sort children, so each call expands every sort
      // leaf by exactly one level.
      if (sm.isSort(topSymbol)){
         //select symbol randomly
         symbol candidate= sm.firstSymbol(sm.sortIndex(topSymbol));
         //chose the best candidates:
         double total,Ncandidates;
         total=0;Ncandidates=0;
         boolean chosen=false;
         // Single-pass choice: a positive-weight candidate replaces the choice with probability
         // weight/total, so each ends up chosen in proportion to its weight (weights 1 and 3 give
         // 1/4 and 3/4). Non-positive weights compete uniformly through 1/Ncandidates only while
         // no positive weight has been seen. The first positive weight always replaces them, since
         // weight/total is then 1.
         while (candidate !=null)
            {double weight = sm.getWeight(candidate);
            if (weight>0){
               total = total+weight;
               //adjust symbol choice to new total weight
               if (Math.random()<=weight/total)
                  {t.relabel(candidate); chosen=true;}}
            else if (total==0){
               Ncandidates++;
               if (Math.random()<=1.0/Ncandidates)
                  {t.relabel(candidate); chosen=true;}}
            candidate = sm.nextSymbol(candidate);
            }
         // A sort without symbols leaves the term unchanged and makes refine() drop the current
         // term.
         if (!chosen)
            {return false;}
         // now insert sorts for all subterms
         symbol newTop = t.topSymbol();
         for (int i=0; i<newTop.rank(); i++)
            {t.defineSubterm(i,new term(sm.sortSymbol(sm.sortIndex(newTop,i))));}
         }
      else // refine the subterms
         {for (int i=0; i<topSymbol.rank(); i++)
            {if (!refine(t.subterm(i)))
               {return false;}}}
      return true;}
   /**
      <code>randomTermination()</code> and <code>terminate(Term)</code>
      replace every sort symbol of the term by a randomly chosen terminating
      subterm of minimal depth. Returns false if a sort symbol cannot
      terminate. */
   private boolean randomTermination(term t){
      symbol topSymbol = t.topSymbol();
      if (sm.isSort(topSymbol)){
         // Integer.MAX_VALUE as minimal depth marks a sort with no terminating term.
         if (sm.getMinDepth(topSymbol)!=Integer.MAX_VALUE)
            {terminate(t);return true;} else {return false;}}
      else { // terminate the subterms
         // Sort leaves before a failing one stay terminated in place.
         for (int i=0; i<topSymbol.rank(); i++)
            {if (!randomTermination(t.subterm(i))){return false;}}}
      return true;}

   private void terminate(term t){
      symbol topSymbol = t.topSymbol();
      //select symbol randomly
      symbol candidate= sm.firstSymbol(sm.sortIndex(topSymbol));
      //chose the best candidates:
      double total;
      total=0;
      while (candidate !=null)
         {double weight = sm.getWeight(candidate);
         // Only candidates whose minimal depth equals that of the sort are used, so every choice
         // stays on a path of minimal depth. While total is 0, each zero-weight candidate
         // overwrites the previous one, so the last one wins. The first positive weight replaces
         // it with probability 1, and later ones replace it by weight/total.
         if ((weight>0 || total==0) &&
             (sm.getMinDepth(candidate)==sm.getMinDepth(topSymbol)))
            {total = total+weight;
            //adjust symbol choice to new total weight
            if (total==0 || Math.random()<=weight/total)
               {t.relabel(candidate);}}
         candidate = sm.nextSymbol(candidate);}
      // now insert sorts for all subterms
      symbol newTop = t.topSymbol();
      for (int i=0; i<newTop.rank(); i++)
         {t.defineSubterm(i,new term(sm.sortSymbol(sm.sortIndex(newTop,i))));
         terminate(t.subterm(i));}}
   /** Removes the bottom level of generated symbols from the current term. */
   private void back(){
      // A null term or a bare sort has depth 0 and is left alone.
      int depth = depth(currTerm);
      if (depth>0)
         {removeLeaves(currTerm, depth);}}
   private void removeLeaves(term t, int depth)
   // get rid of non-sort symbols at the bottom,
   // and replace them by the proper sortSymbols
   {
      symbol topSymbol = t.topSymbol();
      // The root counts as depth 1, so the nodes depth-1 levels below the root are the ones
      // relabeled to their sorts.
      if (depth == 1)
         {t.relabel(sm.sortSymbol(sm.sortIndex(topSymbol)));}
      else {
         for (int i=0; i<topSymbol.rank(); i++)
            {removeLeaves(t.subterm(i),depth-1);}}}
   /**
      Tries to parse the given stream and, on success, enter a tree enumerator
      generation from the input. */
   public void parse(ASCII_CharStream in) throws ParseException{
      // Only the parsed sort manager and main sort are taken over; the generator then starts over
      // as on reset.
      treeEnumerator enumerator=
         new treeEnumeratorParser(in).treeEnumerator();
      sm= enumerator.sm;
      mainSort= enumerator.mainSort;
      reset();
      computeResultingTerm();
   }
}
