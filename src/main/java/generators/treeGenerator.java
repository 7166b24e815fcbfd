package generators;

import gui.reactive;

import parsers.parsable;

import terms.term;

import util.list;

/** Base class of reactive term generators. */
public abstract class treeGenerator extends parsable implements reactive {
   /**
      Returns the term that can currently be generated according to state, if any. */
   abstract public term currentTerm();
   /**
    * Defaults for generators without interaction: no commands, every command ignored, never a
    * request to exit.
    */
   public list commands(){return new list();}
   public void execute(String command){}
   public boolean requestsExit(String command){return false;}

}
