package nfg;

import java.util.HashMap;
import java.util.HashSet;

import nfg.analysis.DepthFirstAdapter;
import nfg.node.AActions;
import nfg.node.AAxiom;
import nfg.node.AContexts;
import nfg.node.AEmptyableMutex;
import nfg.node.AFragment;
import nfg.node.AHeads;
import nfg.node.ALose;
import nfg.node.AManyNodes;
import nfg.node.AManyStrings;
import nfg.node.ANormalMutex;
import nfg.node.AOneNodes;
import nfg.node.AOneStrings;
import nfg.node.AOutput;
import nfg.node.ATails;
import nfg.node.AWin;

/**
 * Walks the parse tree depth-first and fills the caller's collections with places, transitions,
 * axiom places, and win, lose and mutex sets. Each in/out pair sets or clears a flag, and addPlace
 * sends every node identifier to the collection of the open section by checking those flags in a
 * fixed order. labelToPlace keeps one Place per label, so a label that appears in several sections
 * names one shared place. A fragment collects tails, contexts, heads, action strings and an
 * optional output, and its out method turns them into a Transition.
 */
public class GraphBuilder extends DepthFirstAdapter
{
  /**
   * This map and the sets below are the caller's own objects and are filled in place.
   */
  HashMap labelToPlace;

  HashMap transitionToTails;
  HashMap transitionToContexts;
  HashMap transitionToHeads;
  HashSet transitions;
  HashSet tails;
  HashSet contexts;
  HashSet heads;
  HashSet actions;
  String output;
  HashSet axiom;
  HashSet wins;
  HashSet loses;
  HashSet mutexes;
  HashSet emptyableMutexes;
  HashSet win;
  HashSet lose;
  HashSet mutex;
  HashSet emptyableMutex;

  boolean insideAxiom=false;
  boolean insideWin=false;
  boolean insideLose=false;
  boolean insideMutex=false;
  boolean insideEmptyableMutex=false;
  boolean insideTails=false;
  boolean insideContexts=false;
  boolean insideHeads=false;
  boolean insideActions=false;
  boolean insideOutput=false;

  public GraphBuilder(HashMap labelToPlace, HashSet transitions,
                      HashSet axiom, HashSet wins, HashSet loses,
                      HashSet mutexes, HashSet emptyableMutexes)
  {
    this.labelToPlace = labelToPlace;
    this.transitions = transitions;
    this.axiom = axiom;
    this.wins = wins;
    this.loses = loses;
    this.mutexes = mutexes;
    this.emptyableMutexes = emptyableMutexes;
  }

  public void inAAxiom(AAxiom node){ insideAxiom = true; }
  public void outAAxiom(AAxiom node){ insideAxiom = false; }

  /**
   * Each win section gets a fresh set that is added to wins on exit, so every section is checked
   * as a separate group of places.
   */
  public void inAWin(AWin node){ win = new HashSet(); insideWin = true; }
  public void outAWin(AWin node){ wins.add(win); insideWin = false; }

  public void inALose(ALose node){ lose = new HashSet(); insideLose = true; }
  public void outALose(ALose node){ loses.add(lose); insideLose = false; }

  public void inANormalMutex(ANormalMutex node){
    mutex = new HashSet(); insideMutex = true;
  }
  public void inAEmptyableMutex(AEmptyableMutex node){
    emptyableMutex = new HashSet(); insideEmptyableMutex = true;
  }
  public void outANormalMutex(ANormalMutex node){
    mutexes.add(mutex); insideMutex = false;
  }
  public void outAEmptyableMutex(AEmptyableMutex node){
    emptyableMutexes.add(emptyableMutex); insideEmptyableMutex = false;
  }

  /**
   * Fresh sets for each fragment keep one Transition's tails, contexts, heads and actions apart
   * from the next; output stays null unless an output node follows.
   */
  public void inAFragment(AFragment node){
    tails = new HashSet();
    contexts = new HashSet();
    heads = new HashSet();
    actions = new HashSet();
    output = null;
  }
  public void outAFragment(AFragment node){
    Transition transition =
      new Transition(tails, contexts, heads, actions, output);
    transitions.add(transition);
  }

  public void inATails(ATails node){ insideTails = true; }
  public void outATails(ATails node){ insideTails = false; }

  public void inAContexts(AContexts node){ insideContexts = true; }
  public void outAContexts(AContexts node){ insideContexts = false; }
  public void inAHeads(AHeads node){ insideHeads = true; }
  public void outAHeads(AHeads node){ insideHeads = false; }
  public void inAActions(AActions node){ insideActions = true; }
  public void outAActions(AActions node){ insideActions = false; }

  /**
   * Finds or creates the place, then adds it to the first open collection in the order axiom, win,
   * lose, mutex, emptyable mutex, tails, contexts, heads. An identifier outside all of them still
   * creates a place in labelToPlace but joins no set and prints a message.
   */
  private void addPlace(String label)
  {
    Place place;
    if(labelToPlace.containsKey(label)){
      place = (Place)labelToPlace.get(label);
    }else{
      place = new Place(label);
      labelToPlace.put(label, place);
    }

    if(insideAxiom){
      axiom.add(place);
    }else if(insideWin){
      win.add(place);
    }else if(insideLose){
      lose.add(place);
    }else if(insideMutex){
      mutex.add(place);
    }else if(insideEmptyableMutex){
      emptyableMutex.add(place);
    }else if(insideTails){
      tails.add(place);
    }else if(insideContexts){
      contexts.add(place);
    }else if(insideHeads){
      heads.add(place);
    }else{
      System.out.println("what???");
    }
  } // addPlace

  public void inAOneNodes(AOneNodes node){
    addPlace(node.getIdentifier().getText());
  }
  public void inAManyNodes(AManyNodes node){
    addPlace(node.getIdentifier().getText());
  }

  /**
   * Action strings are added even outside an actions section, after the warning; a string repeated
   * in one fragment is kept once by the HashSet.
   */
  public void inAOneStrings(AOneStrings node){
    if(!insideActions){
      System.out.println("supposed to be inside actions!");
    }
    String string = node.getString().getText();
    actions.add(string);
  }

  public void inAManyStrings(AManyStrings node){
    if(!insideActions){
      System.out.println("supposed to be inside actions!");
    }
    String string = node.getString().getText();
    actions.add(string);
  }

  /**
   * Each output node overwrites the last, so only the last one seen in a fragment is kept.
   */
  public void inAOutput(AOutput node){
    output = node.getString().getText();
  }

} // end of GraphBuilder
