package nfg;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PushbackReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import nfg.lexer.Lexer;
import nfg.lexer.LexerException;
import nfg.parser.Parser;
import nfg.parser.ParserException;

/**
 * Replays actions one call at a time against the place and transition graph read from a file; each
 * applyAction call can be undone with unapplyLastAction.
 */
public class BatchPlayer {

  public boolean debug=false;
  public boolean fullduplex=false;
  public boolean pc_mutex=false; // are there PC mutexes

  public int cmdsIssued=0;
  public boolean won=false;
  public boolean lost=false;
  public boolean error=false;
  public boolean nulleffect=false;

  private HashMap labelToPlace=new HashMap();
  private HashSet transitions=new HashSet();
  private HashSet axiom=new HashSet();
  private HashSet wins=new HashSet();
  private HashSet loses=new HashSet();
  private HashSet mutexes=new HashSet();
  private HashSet emptyableMutexes=new HashSet();
  private HashMap actionToTransition=new HashMap();

  public LinkedList<String> issued=new LinkedList<String>();

  private boolean initialize(String filename) {
    try (FileReader lexer_input=new FileReader(filename)) {
      Parser parser=
        new Parser(
          new Lexer(
            new PushbackReader(lexer_input, 5000)));
      // GraphBuilder adds straight into these collections, so after this call they hold the parsed
      // graph.
      parser.parse().apply(new GraphBuilder(labelToPlace, transitions, axiom, wins, loses, mutexes, emptyableMutexes));

      // Axiom places are the starting state; main runs propagate afterwards to fire the
      // action-free transitions they enable.
      for (Place place : (HashSet<Place>)axiom) {
        place.fill();
      }
    } catch (FileNotFoundException fe) {
      System.out.println("File not found: " + filename);
      return false;
    } catch (ParserException e) {
      System.out.println("Parse exception in: " + filename);
      return false;
    } catch (LexerException e) {
      System.out.println("Lexer exception in: " + filename);
      return false;
    } catch (IOException e) {
      System.out.println("IO exception in: " + filename);
      return false;
    }
    return true;
  }

  /**
   * One entry per applyAction call, in call order; unapplyLastAction pops the newest.
   */
  private LinkedList<LinkedList<Transition>> unfireList=new LinkedList<LinkedList<Transition>>();
  /**
   * Transitions fired during the current call, newest first, so unfiring in list order reverses
   * them.
   */
  private LinkedList<Transition> unfires=new LinkedList<Transition>();

  /**
   * Fires the first enabled transition that has no actions and rescans after each firing.
   * actionToTransition is rebuilt on every pass. The loop ends after a pass that fires no
   * transition without actions. Two enabled transitions sharing an action throw a RuntimeException.
   */
  private void propagate() {
    boolean quiescent=false;
    while (!quiescent) {
      actionToTransition.clear();
      Iterator iter=transitions.iterator();
      boolean foundOne=false;

      while (iter.hasNext()&&(!foundOne)) {
        Transition trans=(Transition)iter.next();
        if (trans.canFire()) {
          HashSet action_set=trans.getActions();
          boolean hit=false;
          Iterator action_iter=action_set.iterator();
          while (action_iter.hasNext()) {
            hit=true;
            // an action is available; stop unless a transition without actions fires afterwards
            quiescent=true;
            // check for multiple transitions for the same action
            String action=(String)action_iter.next();
            if (actionToTransition.containsKey(action)) {
              throw new RuntimeException("ERROR: more than one transition for action: "+action_set);
            } else {
              actionToTransition.put(action, trans);
            }
          }
          if (!hit) {
            // Recorded before firing so the undo list stays newest first.
            unfires.addFirst(trans);
            trans.fire();
            foundOne=true;
            quiescent=false;
          }
        }
      }
      // A pass that fires nothing leaves the marking as it is, even when no transition is enabled.
      quiescent=!foundOne;
    }
  }

/******************************************************************************/

  private void checkForLose() {
    // lost is set when every place of some lose set is full; an empty lose set counts as all full.
    // lost is never cleared here.
    Iterator iter0=loses.iterator();
    while (iter0.hasNext()) {
      HashSet lose=(HashSet)iter0.next();
      Iterator iter=lose.iterator();
      boolean full=true;
      while (iter.hasNext()&&full) {
        Place place=(Place)iter.next();
        if (!place.isFull()) {
          full=false;
        }
      }
      if (full) {
        lost=true;
      }
    }
  } // checkForLose

/******************************************************************************/

  private void checkForWin() {
    // Same rule as checkForLose: a win needs every place of one win set full, and an empty set
    // counts as full.
    Iterator iter0=wins.iterator();
    while (iter0.hasNext()) {
      HashSet win=(HashSet)iter0.next();
      Iterator iter=win.iterator();
      boolean full=true;
      while (iter.hasNext()&&full) {
        Place place=(Place)iter.next();
        if (!place.isFull()) {
          full=false;
        }
      }
      if (full) {
        won=true;
      }
    }
  } // checkForWin

/******************************************************************************/

/** Load the graph from the file specified and set up the starting
 * conditions.  Return TRUE if we were successful; FALSE, otherwise.
 */
  public boolean main(String filename) {
    // propagate runs only after a successful load, so actionToTransition lists the actions
    // available at the start.
    if (initialize(filename)==false) {
      return false;
    } else {
      propagate();
      return true;
    }
  }

/******************************************************************************/

  private HashSet<Place> filled=new HashSet<Place>();

/** Fires the transition for the action and propagates. If propagate
 * is true, the filled places are recorded first and an action that
 * leaves them unchanged is flagged as an error with no effect.
 */
  public void applyAction(String action, boolean propagate) {
    // A fresh list, so the entries already in unfireList are left untouched.
    unfires=new LinkedList<Transition>();
    if (propagate) {
      // The snapshot is taken before firing, so sameAsFilled compares against the state before
      // this action.
      makeFilled();
    }
    // Once won, lost or error is set, the action is ignored, but an empty undo entry is still
    // appended below.
    if ((!won)&&(!lost)&&(!error)) {
      Transition trans=(Transition)actionToTransition.get(action);
      // A non-blank action with no enabled transition is counted and recorded, sets error and
      // fires nothing.
      if ((trans==null)&&(!action.equals(""))&&(!action.equals(" "))) {
        cmdsIssued++;
        issued.addLast(action);
        error=true;
      } else {
        cmdsIssued++;
        issued.addLast(action);
        unfires.clear();
        // A blank action with no enabled transition fires nothing; the checks below still run.
        if (trans!=null) {
          unfires.addFirst(trans);
          trans.fire();
        }
        propagate();
        checkForWin();
        checkForLose();
        // An action whose firing and propagation leave exactly the same places full is flagged; a
        // win or a loss exempts it.
        if ((propagate)&&(!won)&&(!lost)&&(sameAsFilled())) {
          error=true;
          nulleffect=true;
        }
      }
    }
    // Appended on every call, so each call has exactly one undo entry.
    unfireList.addLast(unfires);
  } // applyAction

/******************************************************************************/

  private boolean sameAsFilled() {
    // True only when the full places match filled exactly. For example, filled {A, B} with only A
    // now full gives count 1, which is not 2, so the result is false.
    Iterator iter=labelToPlace.values().iterator();
    int count=0;
    while (iter.hasNext()) {
      Place place=(Place)iter.next();
      if (place.isFull()) {
        count++;
        if (filled.contains(place)==false) {
          return (false);
        }
      }
    }
    if (count!=filled.size()) {
      return (false);
    }
    return true;
  }

  private void makeFilled() {
    filled.clear();
    Iterator iter=labelToPlace.values().iterator();
    while (iter.hasNext()) {
      Place place=(Place)iter.next();
      if (place.isFull()) {
          filled.add(place);
      }
    }
  }

  /**
   * Unfires the last call's transitions newest first and clears every outcome flag; the undo of an
   * ignored call leaves them set.
   * LinkedList.removeLast throws NoSuchElementException when no call is left to undo.
   */
  public void unapplyLastAction() {
    LinkedList<Transition> last=unfireList.removeLast();
    // A call made after won, lost or error was set recorded nothing, so undoing it changes nothing.
    if (unfireList.size()>=issued.size()) return;
    Iterator<Transition> iter=last.iterator();
    while (iter.hasNext()) {
      Transition trans=iter.next();
      trans.unfire();
    }
    // The restored state was quiescent: this fires nothing and only rebuilds actionToTransition.
    propagate();
    cmdsIssued--;
    // must remove last element from issued list:
    issued.removeLast();
    nulleffect=false;
    error=false;
    lost=false;
    won=false;
  }
}
