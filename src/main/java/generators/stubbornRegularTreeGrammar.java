package generators;

/**
   The class that the grammars written by BSTGrammar.translate name: a regularTreeGrammar.
*/
public class stubbornRegularTreeGrammar extends regularTreeGrammar {
}
