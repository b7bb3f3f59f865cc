/*
 * Loads a game graph from a file, then applies actions one at a time and keeps enough history to
 * undo them. main parses the file into places and transitions through GraphBuilder, fills the
 * axiom places, fires action-free transitions until nothing more fires, and snapshots the full
 * places. Each applyAction fires the transition mapped to its action, propagates again, and sets
 * won, lost or error. A state counts as stuck, and so as an error, when the single Idle place is
 * empty or a place prefixed by Place.ATYOU is still full. The transitions fired by each call are
 * stacked in unfireList so that unapplyLastAction can reverse them.
 */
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

public class BatchRecPlayer {

  public boolean debug=false;
  public boolean fullduplex=false;
  public boolean pc_mutex=false; // are there PC mutexes

  public int cmdsIssued=0;
  public boolean won=false;
  public boolean lost=false;
  public boolean error=false;

  private HashMap labelToPlace=new HashMap();
  private HashSet transitions=new HashSet();
  private HashSet axiom=new HashSet();
  private HashSet wins=new HashSet();
  private HashSet loses=new HashSet();
  private HashSet mutexes=new HashSet();
  private HashSet emptyableMutexes=new HashSet();
  private HashMap actionToTransition=new HashMap();

  /**
   * Set by initialize to the one place labelled Place.IDLE; isStuck dereferences it, so actions
   * must only follow a main call that returned true.
   */
  private Place idle;
  public LinkedList<String> issued=new LinkedList<String>();
  private HashSet<Place> topPlaces = new HashSet<Place>();

  private boolean initialize(String filename) {
    try (FileReader lexer_input=new FileReader(filename)) {
      Parser parser=
        new Parser(
          new Lexer(
            new PushbackReader(lexer_input, 5000)));
      parser.parse().apply(new GraphBuilder(labelToPlace, transitions, axiom, wins, loses, mutexes, emptyableMutexes));

      for (Place place : (HashSet<Place>)axiom) {
        place.fill();
      }

      // Loading fails with a message when a second Idle place turns up or when none is found.
      Iterator iterator = labelToPlace.values().iterator();
      while (iterator.hasNext()) {
        Place place = (Place)iterator.next();
        if (place.isIdle()) {
          // check for duplicate idle fragment
          if (idle!=null) {
            System.out.println("DuplicateIdlenodeException");
            return false;
          }
          idle = place;
        // collect action-first nodes for later test for stuckness
        } else if(place.isActionInitialContext()) {
          this.topPlaces.add(place);
        }
      }
      if (idle==null) {
        System.out.println("MissingIdlenodeException");
        // if no idle node encountered => compile failure
        return false;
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
   * Gets one entry per applyAction call, empty for rejected actions, so it stays in step with
   * issued and each undo pops exactly one call; firings made during main are never pushed.
   */
  private LinkedList<LinkedList<Transition>> unfireList=new LinkedList<LinkedList<Transition>>();
  /**
   * Transitions fired by the current call, newest first because each is added at the front;
   * propagate adds to whatever list this field holds, so applyAction replaces it before firing.
   */
  private LinkedList<Transition> unfires=new LinkedList<Transition>();

  /**
   * Fires one enabled action-free transition per pass and rescans from the start, since a firing
   * can enable or disable others; a pass that fires none ends the loop. Each pass rebuilds
   * actionToTransition, so afterwards it holds exactly the actions of enabled transitions.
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

  /**
   * A full place labelled "you_M_in_M_hall" gives "hall"; with no such full place the result is
   * null, and with several the HashMap order decides.
   */
  public String youRoom (){
    Iterator iter = this.labelToPlace.values().iterator();
    while (iter.hasNext()){
      Place place = (Place)iter.next();
      if ((place.isYouAt())&&(place.isFull())){
        return place.roomName();
      }
    }
    return null;
  }

/******************************************************************************/

  private boolean isStuck() {
    // idle node not full => stuck
    if (!this.idle.isFull()) return true;
    // stuck if any action-initial place is still full
    Iterator iter0 = this.topPlaces.iterator();
    while (iter0.hasNext()) {
      Place place = (Place)iter0.next();
      if (place.isFull()) {
        return true;
      }
    }
    return false;
  }

/******************************************************************************/

  private void checkForLose() {
    // A lose set matches when all its places are full; an empty set matches at once because full
    // starts true.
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
    Iterator iter0=wins.iterator();
    while (iter0.hasNext()) {
      HashSet win=(HashSet)iter0.next();
      Iterator iter=win.iterator();
      boolean full=true;
      while (iter.hasNext() && full){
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
    // Propagation runs before the snapshot, so filled and actionToTransition describe the settled
    // start state.
    if (initialize(filename)==false) {
      return false;
    } else {
      propagate();
      this.makeFilled();
      return true;
    }
  }

/******************************************************************************/

/** Fires the transition for the action and propagates. If propagate
 * is true, the filled places are recorded afterwards.
 */
  public void applyAction(String action, boolean propagate) {
    // Flags are cleared at the start of every call, so they report only this action, and actions
    // are still applied after a win or loss.
    error = false;
    lost = false;
    won = false;
    unfires=new LinkedList<Transition>();
    Transition trans=(Transition)actionToTransition.get(action);
    // Rejected actions are still counted, recorded in issued and given an empty undo entry, so
    // unapplyLastAction can remove them.
    if ((trans==null)||action.equals("")||action.equals(" "))
    {
      cmdsIssued++;
      issued.addLast(action);
      error = true;
    } else {
      cmdsIssued++;
      issued.addLast(action);
      if(!trans.canFire()){
        error = true;
      }else{
        unfires.addFirst(trans);
        trans.fire();
        propagate();
        checkForWin();
        checkForLose();
        // After a win or loss the stuck test is skipped, so a final state is never reported as an
        // error.
        if (won || lost) {
        }else if(isStuck()){
          error = true;
        }
      }
    }
    // The snapshot is taken after the action, so callers compare later states with this one.
    if(propagate){
      makeFilled();
    }
    unfireList.addLast(unfires);
  } // applyAction

/******************************************************************************/

  public HashSet<Place> getFilled(){
    // HashSet.clone makes a shallow copy: later makeFilled calls leave the caller's set unchanged,
    // but it holds the same Place objects.
    return (HashSet<Place>)filled.clone();
  }

  /**
   * The parameter shadows the field. The result is true only when the full places are exactly the
   * given set; for example, full places {a,b} against {a,b,c} fail because 2 != 3.
   */
  public boolean sameAsFilled(HashSet<Place> filled) {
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

  private HashSet<Place> filled=new HashSet<Place>();

  public void makeFilled() {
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
   * Unfires the last call's transitions newest first, clears the flags and re-snapshots filled for
   * the restored state; removeLast throws NoSuchElementException when nothing is left.
   */
  public void unapplyLastAction() {
    LinkedList<Transition> last=unfireList.removeLast();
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
    error=false;
    lost=false;
    won=false;
    this.makeFilled();
  }

  public Place getPlace(String label){
    return (Place)labelToPlace.get(label);
  }

}
