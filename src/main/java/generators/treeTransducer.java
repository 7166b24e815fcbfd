package generators;

import terms.term;

/**
   A tree transducer is a function from terms to new terms.
*/
public abstract class treeTransducer extends treeGenerator {
   /** Applies this transducer to the given term. */
   public abstract term apply(term t);
}
