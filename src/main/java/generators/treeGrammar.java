package generators;

/**
   Base class of tree grammars. */
public abstract class treeGrammar extends treeGenerator {
}
