package generators;

import java.util.Hashtable;
import java.util.Vector;

import terms.symbol;

/**
   Stores the symbols of a treeEnumerator by sort. Every declared entry gets a symbol object of its
   own, even where two entries share a name, and each sort has a rank 0 sort symbol named like the
   sort. The symbols carry their own data, so they are told apart by identity, never by equality.
*/
public class sortManager {
   /** a declared symbol: its sort, argument sorts, weight and the next symbol of its sort */
   private static class entry extends symbol {
      int sort;
      int[] arguments;
      double weight;
      entry next = null;
      entry(String name, int sort, int[] arguments, double weight){
         super(name, arguments.length);
         this.sort = sort; this.arguments = arguments; this.weight = weight;}
   }
   /** the symbol standing for a sort, with the sort's symbols */
   private static class sort extends symbol {
      int index;
      entry first = null, last = null;
      int minDepth = Integer.MAX_VALUE;
      sort(String name, int index){super(name, 0); this.index = index;}
   }

   /** the sorts by index */
   private Vector sorts = new Vector();
   /** the index of each sort name */
   private Hashtable indices = new Hashtable();

   /** Returns the index of the sort, which is created if it is new. */
   public int findSort(String name){
      Integer index = (Integer) indices.get(name);
      if (index == null){
         index = new Integer(sorts.size());
         indices.put(name, index);
         sorts.addElement(new sort(name, index.intValue()));
      }
      return index.intValue();
   }
   /** Adds the symbol name of the given sort, with the given argument sorts, after those of its sort. */
   public void addSymbol(String name, String sort, String[] argumentSorts, double weight){
      int[] arguments = new int[argumentSorts.length];
      for (int i=0; i<arguments.length; i++){arguments[i] = findSort(argumentSorts[i]);}
      entry e = new entry(name, findSort(sort), arguments, weight);
      sort s = (sort) sorts.elementAt(e.sort);
      if (s.last == null){s.first = e;} else {s.last.next = e;}
      s.last = e;
   }
   public int numberOfSorts(){return sorts.size();}
   public symbol sortSymbol(int sort){return (symbol) sorts.elementAt(sort);}
   public boolean isSort(symbol s){return s instanceof sort;}
   /** The sort of a symbol, or the sort that a sort symbol stands for. */
   public int sortIndex(symbol s){
      return (s instanceof sort) ? ((sort) s).index : ((entry) s).sort;}
   /** The sort of the i-th argument of a symbol. */
   public int sortIndex(symbol s, int i){return ((entry) s).arguments[i];}
   /** The first symbol of the sort, null if it has none. */
   public symbol firstSymbol(int sort){return ((sort) sorts.elementAt(sort)).first;}
   /** The next symbol of the same sort, null after the last one. */
   public symbol nextSymbol(symbol s){return ((entry) s).next;}
   public double getWeight(symbol s){return ((entry) s).weight;}
   /**
      The least depth of a term of the sort (a constant has depth 1), or of a term with the symbol
      on top; Integer.MAX_VALUE where there is none.
   */
   public int getMinDepth(symbol s){
      if (s instanceof sort){return ((sort) s).minDepth;}
      int max = 0;
      int[] arguments = ((entry) s).arguments;
      for (int i=0; i<arguments.length; i++)
         {max = Math.max(max, ((sort) sorts.elementAt(arguments[i])).minDepth);}
      return (max == Integer.MAX_VALUE) ? max : max+1;}
   /** Computes the minimal depths of all sorts, once all symbols are added. */
   public void initMinDepths(){
      boolean changed = true;
      while (changed){
         changed = false;
         for (int i=0; i<sorts.size(); i++){
            sort s = (sort) sorts.elementAt(i);
            for (entry e = s.first; e != null; e = e.next){
               int depth = getMinDepth(e);
               if (depth < s.minDepth){s.minDepth = depth; changed = true;}}}}}
}
