package generators;

/**
 * Macro tree transducers. Only the number of states is kept here, which terms.extendedTerm reads
 * to size its per-state lists.
 */
public abstract class mtTransducer extends treeTransducer {
   /** the number of states of the macro tree transducer in use */
   public static int stateSize = 0;
}
