/*
 * Loads a game graph and plays a scripted sequence of actions against it, with no undo. main
 * parses args[0] through GraphBuilder, fills the axiom places and hands the action iterator to
 * play. reset empties every place already loaded, refills the axiom and replays, so it needs an
 * earlier main call. play alternates between firing action-free transitions until nothing more
 * fires, testing the lose and win sets, and reading actions until one maps to an enabled
 * transition, which it then fires. Results stay in won, lost, error, cmdsIssued and the optional
 * issued list.
 */
package nfg;

import java.io.FileReader;
import java.io.PushbackReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import nfg.lexer.Lexer;
import nfg.parser.Parser;

public class Player {

  public boolean debug=false;
  public boolean fullduplex=false;
  public boolean pc_mutex=false; // are there PC mutexes

  public int cmdsIssued=0;
  public LinkedList<String> issued;

  /**
   * The caller's list is cleared and reused; a null list is allowed and records nothing.
   */
  public boolean reset(String[] args, Iterator<String> actions, LinkedList<String> issued) {
    this.issued=issued;

    this.error=false;
    this.lost=false;
    this.won=false;

    this.cmdsIssued=0;
    if (issued!=null) {
      issued.clear();
    }

    Iterator iter=labelToPlace.values().iterator();
    while (iter.hasNext()) {
      Place place=(Place)iter.next();
      place.empty();
    }
    this.setAxiom();

    return (play(actions));
  }


  HashMap labelToPlace=new HashMap();
  HashSet transitions=new HashSet();
  HashSet axiom=new HashSet();
  HashSet wins=new HashSet();
  HashSet loses=new HashSet();
  HashSet mutexes=new HashSet();
  HashSet emptyableMutexes=new HashSet();
  HashMap actionToTransition=new HashMap();

  public boolean won=false;
  public boolean lost=false;
  public boolean error=false;

  /**
   * A flag is read only when exactly two arguments are given, and only one of -d, -fd or -pc
   * applies; any exception while reading or parsing is printed and gives false.
   */
  private boolean setup(String[] args) {
    try (FileReader lexer_input=new FileReader(args[0])) {
      Parser parser=
        new Parser(
          new Lexer(
            new PushbackReader(lexer_input, 5000)));
      if ((args.length==2) &&(args[1].equals("-d"))) {
        debug=true;
      } else if ((args.length==2)&&(args[1].equals("-fd"))) {
        fullduplex=true;
      } else if ((args.length==2)&&(args[1].equals("-pc"))) {
        pc_mutex=true;
      }
      parser.parse().apply(new GraphBuilder(labelToPlace, transitions, axiom, wins, loses, mutexes, emptyableMutexes));
    } catch (Exception e) {
      System.out.println(e);
      return false;
    }
    return true;
  }

  private void setAxiom() {
    Iterator iter=axiom.iterator();
    while (iter.hasNext()) {
      Place place=(Place)iter.next();
      place.fill();
    }
  }

/** Loads the game from args[0] and plays the given actions
    in order.
*/

  public boolean main(String[] args, Iterator<String> actions, LinkedList<String> issued) {
    this.issued=issued;
    if (setup(args)==false) {
      return false;
    }
    this.setAxiom();
    return (play(actions));
  }

/** Plays the given actions in order. Returns true if the
    game is won after at least one command.
*/

  public boolean play(Iterator<String> actions) {
    // Each round propagates, then checks lose and win, then reads actions; one round can set both
    // lost and won.
    while (!won&&!lost) {
      boolean quiescent=false;
      // Same propagation as BatchPlayer, but fired transitions are not recorded.
      while (quiescent==false) {
        actionToTransition.clear();
        Iterator iter=transitions.iterator();
        boolean foundOne=false;
        while (iter.hasNext()&&(foundOne==false)) {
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
              String actionName=(String)action_iter.next();
              if (actionToTransition.containsKey(actionName)) {
                throw new RuntimeException("ERROR: more than one transition for action: "+action_set);
              } else {
                actionToTransition.put(actionName, trans);
              }
            }
            if (hit==false) {
              trans.fire();
              foundOne=true;
              quiescent=false;
            }
          }
        }
        // A pass that fires nothing leaves the marking as it is, even when no transition is enabled.
        quiescent=!foundOne;
      }

    // check for loses:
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
        if (full==true) {
          lost=true;
        }
      }

    // check for wins:
      iter0=wins.iterator();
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
        if (full==true) {
          won=true;
        }
      }

      // await user response:
      boolean got_action_response=false;
      String action;
      // An unknown action ends play at once with error set, counted and recorded. Running out of
      // actions returns false without setting error.
      while ((got_action_response==false)&&(won==false)&&(lost==false)) {
        if (actions.hasNext()==false) {
          if (won) {
            return true;
          }
          return false;
        }
        action=actions.next();
        Transition trans=(Transition)actionToTransition.get(action);
        if (trans==null) {
          if ((won!=true)&&(lost!=true)) {
            // count *failing* action commands.....
            cmdsIssued++;
            if (issued!=null) {
              issued.addLast(action);
            }
            error=true;
            return false;
          }
        } else {
          got_action_response=true;
          // A blank action mapped to a transition fires it but is not counted or recorded.
          if (!action.equals("") && !action.equals(" ")) {
            // count *executed* action commands.....
            cmdsIssued++;
            if (issued!=null) {
              issued.addLast(action);
            }
          }
          trans.fire();
        }
      }
    }

    // won wins over lost only after a counted command. A start state that already wins returns
    // false, with error set unless lost is set too.
    if ((won==true)&&(cmdsIssued>0)) {
      return true;
    } else if (lost==true) {
      return false;
    } else {
      error=true;
      return false;
    }
  }

} // Player
