package displays;

import algebras.algebra;

import gui.reactive;
import gui.visible;

import parsers.parsable;

import util.ExitException;
import util.list;

/**
 * abstract class of visualization
 *
 */

public abstract class display extends parsable implements visible, reactive
{

  /**
   *
   * @param algebra an algebra.
   */

  public boolean acceptable (algebra algebra)
  {
    // By default every algebra is accepted.
    return true;
  }

  /**
   * Display term.
   * @param object a term to be visualized.
   */

  public void display (Object object)
  {
    // Without a visualizer component nothing is drawn.
    if (visualizer () != null) displayObject (object);
  }

  protected abstract void displayObject (Object object) throws ExitException;

  /**
   * Produces list of commands.
   * @return a list of commands.
   */

  public list commands ()
  {
    return new list ();
  }

  /**
   * Executes command.
   * @param command a command.
   */

  public void execute (String command)
  {
  }

  /**
   *
   * @return a boolean
   */

  public boolean requestsExit (String command)
  {
    // By default no command ever requests exit.
    return false;
  }

}
