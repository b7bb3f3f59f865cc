/*
 * Runs an interactive text game over a Petri-style net of places and transitions, and answers
 * reachability queries about it with the NuSMV model checker. main parses the net file given as
 * the first argument and builds the places, transitions, axiom, win and lose sets and mutex groups
 * through GraphBuilder. It fills the axiom places, then loops: it fires enabled transitions
 * without actions automatically, checks the win and lose sets, and reads a typed action to fire
 * the matching enabled transition. The queries "query win" and "query lose" translate the current
 * marking and net into a NuSMV model using one of the output methods. They run nusmv through
 * /bin/sh and print the controllable moves of the trace it returns. Place and Transition objects
 * hold the marking, which fill and fire change; the static flags and labelToPlace are shared by
 * all methods.
 */
package nfg;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.PushbackReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import nfg.lexer.Lexer;
import nfg.node.Start;
import nfg.parser.Parser;

/**
 * Keeps no instance state: every method is static and they share the option flags set by main and
 * the labelToPlace map filled during parsing.
 */
public class Main {

	/**
	 * write a NuSMV model of the game net, run nusmv on it and print the moves it finds
	 */
	public static void outputNuSMV(HashMap placeMap, HashSet transitionSet, HashSet axiom, HashSet winSets, HashSet loseSets, String fileName, boolean winning) {

		// This check runs before the try block below, so its exception reaches the caller rather
		// than the "error:" print at the end of this method; main's catch then prints it. The
		// model written here gives each transition two steps, a start step that empties its tails
		// and contexts and an end step that fills its heads and contexts.
		if (placeMap.size() != placeMap.keySet().size() ||
				placeMap.size() != placeMap.values().size()) {
			throw new RuntimeException("Some places are mapped by multiple labels!");
		}

		// Array sizes come from the collection sizes, so the two loops below fill every slot
		// exactly once.
		int placeNumber = placeMap.size();
		int transitionNumber = transitionSet.size();

		Place[] placeArray = new Place[placeNumber];
		Transition[] transitionArray = new Transition[transitionNumber];

		HashMap placeIndex = new HashMap();

		// The iteration order of placeMap.values() fixes the number of each place; that number is
		// the k in places[k] everywhere in the model, and placeIndex maps a Place back to it.
		Iterator placeIter = placeMap.values().iterator();
		int i = 0;
		while (placeIter.hasNext()) {
			placeArray[i] = (Place)placeIter.next();
			placeIndex.put(placeArray[i], i);
			i++;
		}

		// A transition's position in transitionArray is the number nusmv reports back, so the same
		// array decodes the solution file at the end of the method.
		int j = 0;
		Iterator transIter = transitionSet.iterator();
		while (transIter.hasNext()) {
			transitionArray[j] = (Transition)transIter.next();
			j++;
		}

		// try-with-resources closes the writer on every exit path, including exceptions thrown
		// while the model is being written.
		try (PrintWriter smvWriter = new PrintWriter(new BufferedWriter(new FileWriter(fileName+".smv")))) {
		        // preamble
			smvWriter.println("MODULE main");
			smvWriter.println("  VAR");
		        smvWriter.println("    places : array 0 .. "+(placeNumber-1)+" of boolean;");
			smvWriter.println("    transitions : array 0 .. "+(transitionNumber-1)+" of boolean;");
			// firing is 1 between a transition's start step and its end step; while it is 1 no
			// other transition may start.
			smvWriter.println("    firing : boolean;");
			smvWriter.println("  DEFINE");
			// idle when no uncontrollable transition is enabled and nothing is firing
			smvWriter.println("    idle := !(");
			// Only transitions with an empty action set (those the game fires on its own) enter
			// this disjunction. Each disjunct is the conjunction of that transition's tails and
			// contexts, closed by TRUE to absorb the trailing "&". The final "( FALSE )" absorbs
			// the trailing "|", so with no such transitions idle reduces to !firing.
			for (int k = 0; k < transitionNumber; k++) {
				if (!transitionArray[k].getActions().isEmpty()) {
					continue;
				}
				smvWriter.print("      ( ");
				HashSet transitionTailSet = transitionArray[k].getTails();
				HashSet transitionContextSet = transitionArray[k].getContexts();

				// a transition can be enabled only by tails or contexts
				// if it is not controllable.
				if (transitionTailSet.isEmpty() && transitionContextSet.isEmpty()) {
					// A transition with no tails, contexts or actions would yield a disjunct of
					// plain TRUE, which would make idle permanently false and block every
					// controllable transition.
					throw new RuntimeException("error! tails, contexts, actions empty:\n"+transitionArray[k]);
				}
				Iterator transitionTailIter = transitionTailSet.iterator();
				while (transitionTailIter.hasNext()) {
					Integer index = (Integer) placeIndex.get(transitionTailIter.next());
					smvWriter.println("places["+index+"] = 1 &");
					smvWriter.print("        ");
				}
				Iterator transitionContextIter = transitionContextSet.iterator();
				while (transitionContextIter.hasNext()) {
					Integer index = (Integer) placeIndex.get(transitionContextIter.next());
					smvWriter.println("places["+index+"] = 1 &");
					smvWriter.print("        ");
				}
				smvWriter.println("TRUE ) |");
			}
			// idle also requires !firing, so a controllable transition cannot start while another
			// transition is half fired.
			smvWriter.println("      ( FALSE ) ) &");
			smvWriter.println("      !firing;");
			smvWriter.println("  INIT");

			// set the initial place markings
			for (int p = 0; p < placeNumber; p++) {
				// isFull reflects the marking at the moment of the query, not the initial one,
				// because main calls this after moves have been played; the query answers from the
				// position the player has reached.
				smvWriter.print("    places["+p+"] = ");
				if (placeArray[p].isFull()) {
					smvWriter.print("1");
				} else {
					smvWriter.print("0");
				}
				smvWriter.println(" &");
			}
			// set the initial transition markings
			for (int k = 0; k < transitionNumber; k++) {
				// Every transition flag and firing start at 0, so the first step of any trace must
				// be the start step of some enabled transition.
				smvWriter.println("    transitions["+k+"] = 0 &");
			}
			smvWriter.println("    firing = 0;");

			smvWriter.println("  TRANS");
			for (int k = 0; k < transitionNumber; k++) {
				// Each transition contributes two disjuncts to one TRANS expression: its start
				// step here and its end step after it.
				smvWriter.println("    -- start of transition "+k);
				// A transition may start when nothing is firing and its tails and
				// contexts are full; starting it empties them.

				smvWriter.println("    ( ( firing = 0 ) &");

				// A transition with actions additionally needs idle, so it can start only when no
				// uncontrollable transition is enabled, matching main, which fires those first.
				if (!transitionArray[k].getActions().isEmpty()) {
					smvWriter.println("      ( idle = 1 ) &");
				}

				HashSet tailSet = transitionArray[k].getTails();
				HashSet contextSet = transitionArray[k].getContexts();
				HashSet headSet = transitionArray[k].getHeads();

				// The enabling guard is written only when there is at least one tail or context; a
				// transition with neither has no guard beyond firing and, if it has actions, idle.
				if (!tailSet.isEmpty() || !contextSet.isEmpty()) {
					smvWriter.print("      ( ");
					boolean sofar = false;
					for (int p = 0; p < placeNumber; p++) {
						if (tailSet.contains(placeArray[p]) ||
								contextSet.contains(placeArray[p])) {
							if (sofar) {
								smvWriter.println(" &");
								smvWriter.print("        ");
							}
							sofar = true;
							smvWriter.print("places["+p+"] = 1");
						}
					}
					smvWriter.println(" ) &");
				}

				// The start step sets firing, empties every tail and context and copies every
				// other place, so no place is left unconstrained in the next state.
				smvWriter.println("      ( next ( firing ) = 1 ) &");

				smvWriter.print("      ( ");
				for (int p = 0; p < placeNumber; p++) {
					smvWriter.print("next ( places["+p+"] ) = ");
					if (tailSet.contains(placeArray[p]) ||
							contextSet.contains(placeArray[p])) {
						smvWriter.print("0");
					} else {
						smvWriter.print("places["+p+"]");
					}
					smvWriter.println(" &");
					smvWriter.print("        ");
				}
				// Only this transition's flag is raised. Its change to 1 is what the shell
				// pipeline later extracts as the move number.
				for (int t = 0; t < transitionNumber; t++) {
					smvWriter.print("next ( transitions["+t+"] ) = ");
					if (k == t) {
						smvWriter.print("1");
					} else {
						smvWriter.print("transitions["+t+"]");
					}
					if (t < (transitionNumber-1)) {
						smvWriter.println(" &");
						smvWriter.print("        ");
					} else {
						smvWriter.println(" ) ) |");
					}
				}
				smvWriter.println();

				smvWriter.println("    -- end of transition " + k);
				// The end step is allowed only while firing is set and this transition's own flag
				// is 1, so a transition ends only after it started.
				smvWriter.println("    ( ( firing = 1 ) &");

				smvWriter.println("      ( transitions[" + k + "] = 1 ) &");

				smvWriter.println("      ( next ( firing ) = 0 ) &");

				smvWriter.print("      ( ");
				for (int p = 0; p < placeNumber; p++) {
					smvWriter.print("next ( places[" + p + "] ) = ");
					// Heads and contexts become full. Contexts were emptied by the start step, so
					// overall a context is read and left full, while tails stay empty unless they
					// are also heads.
					if (headSet.contains(placeArray[p]) ||
							contextSet.contains(placeArray[p])) {
						smvWriter.print("1");
					} else {
						smvWriter.print("places["+p+"]");
					}
					smvWriter.println(" &");
					smvWriter.print("        ");
				}
				// Lowering the flag back to 0 lets a later start of the same transition appear
				// again as a change to 1 in the trace.
				for (int t = 0; t < transitionNumber; t++) {
					smvWriter.print("next ( transitions["+t+"] ) = ");
					if (k == t) {
						smvWriter.print("0");
					} else {
						smvWriter.print("transitions["+t+"]");
					}
					if (t < (transitionNumber-1)) {
						smvWriter.println(" &");
						smvWriter.print("        ");
					} else {
						smvWriter.print(" ) )");
						// The last transition's end step gets no trailing "|", which closes the
						// TRANS disjunction.
						if (k < (transitionNumber-1)) {
							smvWriter.println(" |");
							smvWriter.println();
						} else {
							smvWriter.println();
						}
					}
				}
			}
			// winSets holds sets of places; the goal is reached when every place of any one set is
			// full. The negated invariant tells NuSMV the goal is never reached, so a
			// counterexample is a path to it. Example: sets {a,b} and {c} with indices 0, 1 and 2
			// give !((places[0] = 1 & places[1] = 1) | (places[2] = 1));.
			if (winning) {
				Iterator winSetsIter = winSets.iterator();
				smvWriter.print("  INVARSPEC ");
				smvWriter.print("!");
				smvWriter.print("(");
				while(winSetsIter.hasNext()) {
					HashSet winSet = (HashSet)winSetsIter.next();
					Iterator winSetIter = winSet.iterator();
					smvWriter.print("(");
					while(winSetIter.hasNext()) {
						Integer index = (Integer) placeIndex.get(winSetIter.next());
						smvWriter.print("places["+index+"] = 1");
						if (winSetIter.hasNext()) {
							smvWriter.print(" & ");
						}
					}
					smvWriter.print(")");
					if (winSetsIter.hasNext()) {
						smvWriter.println(" | ");
					}
				}
				smvWriter.println(");");
			} else {
				// Same construction for the lose sets, used when the query asks whether losing is
				// possible.
				Iterator loseSetsIter = loseSets.iterator();
				smvWriter.print("  INVARSPEC ");
				smvWriter.print("!");
				smvWriter.print("(");
				while(loseSetsIter.hasNext()) {
					HashSet loseSet = (HashSet)loseSetsIter.next();
					Iterator loseSetIter = loseSet.iterator();
					smvWriter.print("(");
					while(loseSetIter.hasNext()) {
						Integer index = (Integer) placeIndex.get(loseSetIter.next());
						smvWriter.print("places["+index+"] = 1");
						if (loseSetIter.hasNext()) {
							smvWriter.print(" & ");
						}
					}
					smvWriter.print(")");
					if (loseSetsIter.hasNext()) {
						smvWriter.println(" | ");
					}
				}
				smvWriter.println(");");
			}

			smvWriter.flush();
			// Closed explicitly before nusmv runs so the buffered model is complete on disk; the
			// second close by try-with-resources has no further effect on a PrintWriter.
			smvWriter.close();

			// nusmv's stderr goes to .smv.err and its full output is copied to .smv.out by tee.
			// The greps keep lines containing "transitions" and "= 1", and the two cut steps keep
			// the text between the first '[' and the next ']', so transitions[3] = 1 becomes 3 in
			// the .sol file. shellQuote keeps each file name a single shell word.
			String command[] = {
					"/bin/sh",
					"-c", 
					"nusmv "+shellQuote(fileName+".smv")+" 2> "+shellQuote(fileName+".smv.err")+" | tee "+shellQuote(fileName+".smv.out")+" | grep transitions | grep '= 1' | cut -d'[' -f2- | cut -d']' -f1 > "+shellQuote(fileName+".sol")
			};
			if (debug) {
				System.out.print("Executing command: ");
				for (int ii = 0; ii < command.length; ii++) {
					System.out.print(command[ii]+" ");
				}
				System.out.println("");
			}
			// waitFor blocks until the whole pipeline exits; its exit status is not examined, only
			// the files it leaves behind.
			Process nusmv = Runtime.getRuntime().exec(command);
			nusmv.waitFor();
			File smvOut = new File(fileName+".smv.out");
			// An empty or missing .smv.out means nusmv produced no output at all; the method still
			// goes on to read .sol.
			if (!smvOut.exists() || smvOut.length() == 0) {
				System.out.println("ERROR: nusmv command didn't work?");
			}
			File smvErr = new File(fileName+".smv.err");
			// Any text on nusmv's stderr is reported by file name rather than printed.
			if (smvErr.exists() && smvErr.length() != 0) {
				System.out.println("ERROR: check error output "+fileName+".smv.err");
			}

			// The .sol file lists transition numbers in the order the trace raised their flags,
			// one per line.
			BufferedReader solReader = new BufferedReader(new FileReader(fileName+".sol"));
			String line = solReader.readLine();
			int moveNumber = 1;
			if (winning) {
				System.out.print("Winning ");
			} else { 
				System.out.print("Losing ");
			}
			// An empty .sol means no counterexample was printed, which is reported as the goal
			// being impossible; a failed nusmv run also ends here, after the error lines above.
			if (line == null) {
				System.out.println("is impossible.");
			} else {
				System.out.println("is possible:");
			}
			// Only transitions with actions become numbered moves; uncontrollable transitions in
			// the trace are skipped because the game fires them itself. A line that is not an
			// integer throws NumberFormatException, handled by the catch below.
			while (line != null) {
				Transition transition = transitionArray[Integer.parseInt(line)];
				HashSet actionSet = transition.getActions();
				if (!actionSet.isEmpty()) {
					// A transition may carry several actions; the first one its set's iterator
					// returns is shown.
					String action = (String)(actionSet.iterator().next());
					System.out.println(" "+moveNumber+") "+action);
					moveNumber++;
				}
				line = solReader.readLine();
			}
			solReader.close();
		} catch (Exception exception) {
			System.out.println("error: "+exception.getMessage());
		}
	}

	/**
	 * output a more compact model that chooses the fired transition through an input variable
	 */
	public static void outputEfficientNuSMV(HashMap placeMap, HashSet transitionSet, HashSet axiom, HashSet winSets, HashSet loseSets, String fileName, boolean winning) {
		// Times the model building; the same variable is reset before nusmv runs to time the
		// verification separately.
		long startTime = System.currentTimeMillis();

		// Thrown before the try, so unlike later errors this one reaches the caller. The model
		// here fires a whole transition in one step, chosen through an input variable.
		if (placeMap.size() != placeMap.keySet().size() ||
				placeMap.size() != placeMap.values().size()) {
			throw new RuntimeException("Some places are mapped by multiple labels!");
		}

		int placeNumber = placeMap.size();
		int transitionNumber = transitionSet.size();

		Place[] placeArray = new Place[placeNumber];
		Transition[] transitionArray = new Transition[transitionNumber];

		HashMap placeIndex = new HashMap();

		Iterator placeIter = placeMap.values().iterator();
		int i = 0;
		while (placeIter.hasNext()) {
			placeArray[i] = (Place)placeIter.next();
			placeIndex.put(placeArray[i], i);
			i++;
		}

		int j = 0;
		Iterator transIter = transitionSet.iterator();
		while (transIter.hasNext()) {
			transitionArray[j] = (Transition)transIter.next();
			j++;
		}

		try (PrintWriter smvWriter = new PrintWriter(new BufferedWriter(new FileWriter(fileName+".smv")))) {
		        // preamble
			smvWriter.println("MODULE main");
			smvWriter.println("  VAR");
			// Only the places are state variables; no firing flag or per-transition state is kept,
			// which makes the state space smaller than in outputNuSMV.
			smvWriter.println("    places : array 0 .. "+(placeNumber-1)+" of boolean;");
			smvWriter.println("  IVAR");
			// transitions is an input variable picked freely at each step within -1 to n-1,
			// constrained only by the TRANS lines below; -1 stands for no transition.
			smvWriter.println("    transitions : -1 .. "+(transitionNumber-1)+";");
			smvWriter.println();

			smvWriter.println("  INIT");

			for (int k = 0; k < placeNumber; k++) {
				smvWriter.print("    places["+k+"] = ");
				if (placeArray[k].isFull()) {
					smvWriter.print("1");
				} else {
					smvWriter.print("0");
				}
				// The last conjunct ends with an extra blank line instead of "&", closing the INIT
				// expression.
				if ((k+1) != placeNumber) {
					smvWriter.println(" &");
				} else {
					smvWriter.println("\n");
				}
			}

			// Example: a transition with tails p0 and p2, context p5 and an action gives
			// can_fire_transitions[k] := (places[0] & places[2] & places[5] & idle);.
			for (int k = 0; k < transitionNumber; k++) {
				smvWriter.print("  DEFINE can_fire_transitions["+k+"] := (");
				HashSet transitionTailSet = transitionArray[k].getTails();
				HashSet transitionContextSet = transitionArray[k].getContexts();
				HashSet transitionActionSet = transitionArray[k].getActions();
				// A transition with none of the three would produce "()", an empty guard.
				if (transitionTailSet.isEmpty() &&
						transitionContextSet.isEmpty() &&
						transitionActionSet.isEmpty()) {
					throw new RuntimeException("no tails, contexts, or actions "+
							"for transition:\n"+transitionArray[k]);
				}
				Iterator transitionTailIter = transitionTailSet.iterator();
				Iterator transitionContextIter = transitionContextSet.iterator();
				while (transitionTailIter.hasNext()) {
					Integer index = (Integer) placeIndex.get(transitionTailIter.next());
					smvWriter.print("places["+index+"]");
					// The tail separator also checks the context iterator, so "&" appears between
					// the last tail and the first context but never after the final place.
					if (transitionTailIter.hasNext() || transitionContextIter.hasNext()) {
						smvWriter.print(" & ");
					}
				}
				while (transitionContextIter.hasNext()) {
					Integer index = (Integer) placeIndex.get(transitionContextIter.next());
					smvWriter.print("places["+index+"]");
					if (transitionContextIter.hasNext()) {
						smvWriter.print(" & ");
					}
				}
				// Controllable transitions also need idle, so in the model they wait until every
				// uncontrollable transition is disabled, as in main's game loop.
				if (!transitionActionSet.isEmpty()) {
					if (!transitionTailSet.isEmpty() || !transitionContextSet.isEmpty()) {
						smvWriter.print(" & ");
					}
					smvWriter.print("idle");
				}
				smvWriter.println(");");
			}
			smvWriter.println();
			// Tracks whether any conjunct has been written yet, so "&" goes only between
			// conjuncts.
			boolean firstLine = true;
			smvWriter.println("  DEFINE idle := ");
			for (int k = 0; k < transitionNumber; k++) {
				if (transitionArray[k].getActions().isEmpty()) {
					if (!firstLine) {
						smvWriter.println(" &");
					}
					smvWriter.print("    !can_fire_transitions["+k+"]");
					firstLine = false;
				}
			}
			if (firstLine) smvWriter.print("    TRUE"); // no uncontrollable transitions: idle always holds
			smvWriter.println(";");
			smvWriter.println();
			// stuck holds when no transition at all is enabled.
			smvWriter.println("  DEFINE stuck := ");
			for (int k = 0; k < transitionNumber; k++) {
				smvWriter.print("    !can_fire_transitions["+k+"]");
				if ((k+1) != transitionNumber) {
					smvWriter.println(" &");
				} 
			}
			smvWriter.println(";");
			smvWriter.println();
			// Choosing transition k in a step is allowed only when it is enabled in the current
			// state.
			for (int k = 0; k < transitionNumber; k++) {
				smvWriter.println("  TRANS transitions = "+k+" -> can_fire_transitions["+k+"]");
			}
			smvWriter.println();
			// Outside stuck states the input must name a real transition. In a stuck state every
			// can_fire term is false, so only -1 satisfies the TRANS lines above; no case branch
			// below matches -1, so every place keeps its value.
			smvWriter.println("  TRANS !stuck -> (");
			for (int k = 0; k < transitionNumber; k++) {
				smvWriter.print("    transitions = "+k);
				if ((k+1) < transitionNumber) {
					smvWriter.println(" |");
				}
			}
			smvWriter.println(")");
			smvWriter.println();
			smvWriter.println("  ASSIGN");
			
			// NuSMV case takes the first matching branch: the chosen transition fills its heads
			// and contexts, else empties its tails, else the place keeps its value. Because the
			// filling branch comes first, a place that is both tail and head of the chosen
			// transition ends full.
			for (int k = 0; k < placeNumber; k++) {
				smvWriter.println("    next(places["+k+"]) :=");
				smvWriter.println("      case");
				// A branch is written only when some transition names this place, since a branch
				// with no condition before ":" would not be valid.
				boolean firstTransition = true;
				for (int t = 0; t < transitionNumber; t++) {
					if (transitionArray[t].getContexts().contains(placeArray[k]) ||
							transitionArray[t].getHeads().contains(placeArray[k])) {
						if (!firstTransition) {
							smvWriter.println(" |");
						}
						smvWriter.print("        transitions = "+t);
						firstTransition = false;
					}
				}
				if (!firstTransition) {
					smvWriter.println(" : 1;");
				}
				// Reset so the tail branch builds its own "|" chain from scratch.
				firstTransition = true;
				for (int t = 0; t < transitionNumber; t++) {
					if (transitionArray[t].getTails().contains(placeArray[k])) {
						if (!firstTransition) {
							smvWriter.println(" |");
						}
						smvWriter.print("        transitions = "+t);
						firstTransition = false;
					}	
				}
				if (!firstTransition) {
					smvWriter.println(" : 0;");
				}
				// The default branch keeps the place unchanged for -1 and for any transition not
				// touching it.
				smvWriter.println("        1               : places["+k+"];");
				smvWriter.println("      esac;");
				smvWriter.println();
			}
			// Only this INVARSPEC is checked; the win and lose sets are encoded as in outputNuSMV,
			// but the places here are compared to 1 as booleans.
			if (winning) {
				Iterator winSetsIter = winSets.iterator();
				smvWriter.print("  INVARSPEC ");
				smvWriter.print("!");
				smvWriter.print("(");
				while(winSetsIter.hasNext()) {
					HashSet winSet = (HashSet)winSetsIter.next();
					Iterator winSetIter = winSet.iterator();
					smvWriter.print("(");
					while(winSetIter.hasNext()) {
						Integer index = (Integer) placeIndex.get(winSetIter.next());
						smvWriter.print("places["+index+"] = 1");
						if (winSetIter.hasNext()) {
							smvWriter.print(" & ");
						}
					}
					smvWriter.print(")");
					if (winSetsIter.hasNext()) {
						smvWriter.println(" | ");
					}
				}
				smvWriter.println(");");
			} else {
				Iterator loseSetsIter = loseSets.iterator();
				smvWriter.print("  INVARSPEC ");
				smvWriter.print("!");
				smvWriter.print("(");
				while(loseSetsIter.hasNext()) {
					HashSet loseSet = (HashSet)loseSetsIter.next();
					Iterator loseSetIter = loseSet.iterator();
					smvWriter.print("(");
					while(loseSetIter.hasNext()) {
						Integer index = (Integer) placeIndex.get(loseSetIter.next());
						smvWriter.print("places["+index+"] = 1");
						if (loseSetIter.hasNext()) {
							smvWriter.print(" & ");
						}
					}
					smvWriter.print(")");
					if (loseSetsIter.hasNext()) {
						smvWriter.println(" | ");
					}
				}
				smvWriter.println(");");
			}

			// Lines starting with "--" are NuSMV comments, so these LTL and CTL forms of the same
			// property are written to the file but not checked.
			if (winning) {
				Iterator winSetsIter = winSets.iterator();
				smvWriter.print("--  LTLSPEC G ");
				smvWriter.print("!");
				smvWriter.print("(");
				while(winSetsIter.hasNext()) {
					HashSet winSet = (HashSet)winSetsIter.next();
					Iterator winSetIter = winSet.iterator();
					smvWriter.print("(");
					while(winSetIter.hasNext()) {
						Integer index = (Integer) placeIndex.get(winSetIter.next());
						smvWriter.print("places["+index+"] = 1");
						if (winSetIter.hasNext()) {
							smvWriter.print(" & ");
						}
					}
					smvWriter.print(")");
					if (winSetsIter.hasNext()) {
						smvWriter.print(" | ");
					}
				}
				smvWriter.println(");");
			} else {
				Iterator loseSetsIter = loseSets.iterator();
				smvWriter.print("--  LTLSPEC G ");
				smvWriter.print("!");
				smvWriter.print("(");
				while(loseSetsIter.hasNext()) {
					HashSet loseSet = (HashSet)loseSetsIter.next();
					Iterator loseSetIter = loseSet.iterator();
					smvWriter.print("(");
					while(loseSetIter.hasNext()) {
						Integer index = (Integer) placeIndex.get(loseSetIter.next());
						smvWriter.print("places["+index+"] = 1");
						if (loseSetIter.hasNext()) {
							smvWriter.print(" & ");
						}
					}
					smvWriter.print(")");
					if (loseSetsIter.hasNext()) {
						smvWriter.print(" | ");
					}
				}
				smvWriter.println(");");
			}

			// Same property again as a CTL AG formula, also commented out in the model file.
			if (winning) {
				Iterator winSetsIter = winSets.iterator();
				smvWriter.print("--  SPEC AG ");
				smvWriter.print("!");
				smvWriter.print("(");
				while(winSetsIter.hasNext()) {
					HashSet winSet = (HashSet)winSetsIter.next();
					Iterator winSetIter = winSet.iterator();
					smvWriter.print("(");
					while(winSetIter.hasNext()) {
						Integer index = (Integer) placeIndex.get(winSetIter.next());
						smvWriter.print("places["+index+"] = 1");
						if (winSetIter.hasNext()) {
							smvWriter.print(" & ");
						}
					}
					smvWriter.print(")");
					if (winSetsIter.hasNext()) {
						smvWriter.print(" | ");
					}
				}
				smvWriter.println(");");
			} else {
				Iterator loseSetsIter = loseSets.iterator();
				smvWriter.print("--  SPEC AG ");
				smvWriter.print("!");
				smvWriter.print("(");
				while(loseSetsIter.hasNext()) {
					HashSet loseSet = (HashSet)loseSetsIter.next();
					Iterator loseSetIter = loseSet.iterator();
					smvWriter.print("(");
					while(loseSetIter.hasNext()) {
						Integer index = (Integer) placeIndex.get(loseSetIter.next());
						smvWriter.print("places["+index+"] = 1");
						if (loseSetIter.hasNext()) {
							smvWriter.print(" & ");
						}
					}
					smvWriter.print(")");
					if (loseSetsIter.hasNext()) {
						smvWriter.print(" | ");
					}
				}
				smvWriter.println(");");
			}

			// Closed before nusmv runs so the complete model is on disk.
			smvWriter.flush();
			smvWriter.close();

			// Reports the time spent building and writing the model, in milliseconds.
			long endTime = System.currentTimeMillis();
			System.out.println("model building time: "+(endTime - startTime)+" ms");

			startTime = System.currentTimeMillis();

			// In this model the move appears in the trace as the input variable's value. The greps
			// keep lines containing "transitions =" and drop those mentioning
			// can_fire_transitions, and awk prints the third whitespace-separated field, so
			// "transitions = 3" yields 3.
			String command[] = {
					"/bin/sh",
					"-c", 
					"nusmv "+shellQuote(fileName+".smv")+" 2> "+shellQuote(fileName+".smv.err")+" | tee "+shellQuote(fileName+".smv.out")+" | grep 'transitions =' | grep -v can_fire_transitions | awk '{print $3}' > "+shellQuote(fileName+".sol")
			};

			if (debug) {
				System.out.print("Executing command: ");
				for (int ii = 0; ii < command.length; ii++) {
					System.out.print(command[ii]+" ");
				}
				System.out.println("");
			}
			Process nusmv = Runtime.getRuntime().exec(command);
			nusmv.waitFor();
			// Taken after waitFor, so the verifying time covers the whole shell pipeline, not
			// nusmv alone.
			endTime = System.currentTimeMillis();
			File smvOut = new File(fileName+".smv.out");
			if (!smvOut.exists() || smvOut.length() == 0) {
				System.out.println("ERROR: nusmv command didn't work?");
			}
			File smvErr = new File(fileName+".smv.err");
			if (smvErr.exists() && smvErr.length() != 0) {
				System.out.println("ERROR: check error output "+fileName+".smv.err");
			}

			System.out.println("model verifying time: "+(endTime - startTime)+" ms");

			// The .sol file holds one chosen input value per trace step, in order.
			BufferedReader solReader = new BufferedReader(new FileReader(fileName+".sol"));
			String line = solReader.readLine();
			int moveNumber = 1;
			if (winning) {
				System.out.print("Winning ");
			} else { 
				System.out.print("Losing ");
			}
			if (line == null) {
				System.out.println("is impossible.");
			} else {
				System.out.println("is possible:");
			}
			while (line != null) {
				// Each line is a position in transitionArray, built in this call from the same
				// transitionSet iteration as the model.
				Transition transition = transitionArray[Integer.parseInt(line)];
				HashSet actionSet = transition.getActions();
				if (!actionSet.isEmpty()) {
					String action = (String)(actionSet.iterator().next());
					System.out.println(" "+moveNumber+") "+action);
					moveNumber++;
				}
				line = solReader.readLine();
			}
			solReader.close();
		} catch (Exception exception) {
			System.out.println("error: "+exception.getMessage());
		}
	}

	/**
	 * Encodes each mutex group as a single integer token whose value names the full place of the
	 * group, instead of one boolean per place. mutexes are groups in which one place is always
	 * full; emptyableMutexes may also have none full. Every place must belong to exactly one
	 * group, and a transition may touch each group through at most one tail.
	 */
	public static void outputTokenBasedNuSMV(HashMap placeMap, HashSet transitionSet, HashSet axiom, HashSet winSets, HashSet loseSets, HashSet mutexes, HashSet emptyableMutexes, String fileName, boolean winning) {

		long startTime = System.currentTimeMillis();
		
		if (placeMap.size() != placeMap.keySet().size() ||
				placeMap.size() != placeMap.values().size()) {
			throw new RuntimeException("Some places are mapped by multiple labels!");
		}

		int placeNumber = placeMap.size();
		int transitionNumber = transitionSet.size();

		Place[] placeArray = new Place[placeNumber];
		Transition[] transitionArray = new Transition[transitionNumber];

		HashMap placeIndex = new HashMap();

		Iterator placeIter = placeMap.values().iterator();
		int i = 0;
		while (placeIter.hasNext()) {
			placeArray[i] = (Place)placeIter.next();
			placeIndex.put(placeArray[i], i);
			i++;
		}

		// transitionIndex maps a Transition back to its number, needed when the case branches are
		// written per token and list transitions by number.
		HashMap transitionIndex = new HashMap();
		int j = 0;
		Iterator transIter = transitionSet.iterator();
		while (transIter.hasNext()) {
			transitionArray[j] = (Transition)transIter.next();
			transitionIndex.put(transitionArray[j], j);
			j++;
		}

		// tokenNoOfMutex gives each group its token number, mutexOfPlace finds a place's group,
		// and tokenValueOfPlace gives the token value that means that place is full.
		HashMap tokenNoOfMutex = new HashMap();
		HashMap mutexOfPlace = new HashMap();
		HashMap tokenValueOfPlace = new HashMap();

		try (PrintWriter smvWriter = new PrintWriter(new BufferedWriter(new FileWriter(fileName+".smv")))) {
		        // preamble
			smvWriter.println("MODULE main");
			smvWriter.println("  VAR");

			// Token numbers start at 1 and continue from the plain groups into the emptyable ones.
			// Values follow the group's iteration order; a group {a,b,c} gives token_1 : 0 .. 2
			// with a=0, b=1, c=2.
			Iterator mutexesIter = mutexes.iterator();
			int tokenNo = 1;
			int mappedPlaces = 0;
			while(mutexesIter.hasNext()) {
				HashSet mutex = (HashSet)mutexesIter.next();
				tokenNoOfMutex.put(mutex, tokenNo);
				int tokenValue = 0;
				Iterator mutexIter = mutex.iterator();
				while(mutexIter.hasNext()) {
					Place place = (Place)mutexIter.next();
					// A place in two groups would have its fullness defined by two tokens, which
					// this encoding cannot express.
					if (mutexOfPlace.containsKey(place)) {
						throw new RuntimeException("place "+place+" associated with more than one "+
								"mutex!");
					}
					if (tokenValueOfPlace.containsKey(place)) {
						throw new RuntimeException("place "+place+" associated with more than one "+
								"token value!");
					}
					mutexOfPlace.put(place, mutex);
					tokenValueOfPlace.put(place, tokenValue);
					mappedPlaces++;
					tokenValue++;
				}
				// tokenValue was incremented once per place, so it equals the group size when the
				// loop ends normally.
				if (tokenValue != mutex.size()) {
					throw new RuntimeException("tokenValue != mutex.size()");
				}
				smvWriter.println("    token_"+tokenNo+" : 0 .. "+(mutex.size()-1)+";");
				tokenNo++;
			}

			// Emptyable groups get the extra value -1, meaning no place of the group is full.
			Iterator emptyableMutexesIter = emptyableMutexes.iterator();
			while(emptyableMutexesIter.hasNext()) {
				HashSet mutex = (HashSet)emptyableMutexesIter.next();
				tokenNoOfMutex.put(mutex, tokenNo);
				int tokenValue = 0;
				Iterator mutexIter = mutex.iterator();
				while(mutexIter.hasNext()) {
					Place place = (Place)mutexIter.next();
					if (mutexOfPlace.containsKey(place)) {
						throw new RuntimeException("place "+place+" associated with more than one "+
								"mutex!");
					}
					if (tokenValueOfPlace.containsKey(place)) {
						throw new RuntimeException("place "+place+" associated with more than one "+
								"token value!");
					}
					mutexOfPlace.put(place, mutex);
					tokenValueOfPlace.put(place, tokenValue);
					mappedPlaces++;
					tokenValue++;
				}
				if (tokenValue != mutex.size()) {
					throw new RuntimeException("tokenValue != mutex.size()");
				}
				smvWriter.println("    token_"+tokenNo+" : -1 .. "+(mutex.size()-1)+";");
				tokenNo++;
			}

			// Every place needs a group because places[k] below is defined only through a token
			// comparison.
			if (mappedPlaces != placeNumber) {
				throw new RuntimeException("some places were not mapped! placeCount: "+
						placeNumber+" mappedPlaces: "+mappedPlaces);
			}

			// transitions is again an input variable, with -1 meaning no move, as in
			// outputEfficientNuSMV.
			smvWriter.println("  IVAR");
			smvWriter.println("    transitions : -1 .. "+(transitionNumber-1)+";");
			smvWriter.println();

			// Example: a place with value 1 in group token_2 becomes DEFINE places[4] := token_2 =
			// 1;, so places[k] is true exactly when the token points at that place.
			for (int k = 0; k < placeNumber; k++) {
				smvWriter.println("  DEFINE places["+k+"] := token_"+
						tokenNoOfMutex.get(mutexOfPlace.get(placeArray[k]))+
						" = "+tokenValueOfPlace.get(placeArray[k])+";");
			}

			smvWriter.println("  INIT");

			// The initial marking is stated through the defined booleans, which constrains each
			// token to the value of its full place.
			for (int k = 0; k < placeNumber; k++) {
				smvWriter.print("    ");
				if (!placeArray[k].isFull()) {
					smvWriter.print("!");
				}
				smvWriter.print("places["+k+"]");
				if ((k+1) != placeNumber) {
					smvWriter.println(" &");
				} else {
					smvWriter.println("\n");
				}
			}

			// The enabling conditions, idle, stuck and the TRANS constraints are written exactly
			// as in outputEfficientNuSMV, so the same trace extraction works.
			for (int k = 0; k < transitionNumber; k++) {
				smvWriter.print("  DEFINE can_fire_transitions["+k+"] := (");
				HashSet transitionTailSet = transitionArray[k].getTails();
				HashSet transitionContextSet = transitionArray[k].getContexts();
				HashSet transitionActionSet = transitionArray[k].getActions();
				if (transitionTailSet.isEmpty() &&
						transitionContextSet.isEmpty() &&
						transitionActionSet.isEmpty()) {
					throw new RuntimeException("no tails, contexts, or actions "+
							"for transition:\n"+transitionArray[k]);
				}
				Iterator transitionTailIter = transitionTailSet.iterator();
				Iterator transitionContextIter = transitionContextSet.iterator();
				while (transitionTailIter.hasNext()) {
					Integer index = (Integer) placeIndex.get(transitionTailIter.next());
					smvWriter.print("places["+index+"]");
					if (transitionTailIter.hasNext() || transitionContextIter.hasNext()) {
						smvWriter.print(" & ");
					}
				}
				while (transitionContextIter.hasNext()) {
					Integer index = (Integer) placeIndex.get(transitionContextIter.next());
					smvWriter.print("places["+index+"]");
					if (transitionContextIter.hasNext()) {
						smvWriter.print(" & ");
					}
				}
				if (!transitionActionSet.isEmpty()) {
					if (!transitionTailSet.isEmpty() || !transitionContextSet.isEmpty()) {
						smvWriter.print(" & ");
					}
					smvWriter.print("idle");
				}
				smvWriter.println(");");
			}
			smvWriter.println();
			// Tracks whether any conjunct of idle has been written, so "&" goes only between
			// conjuncts.
			boolean firstLine = true;
			smvWriter.println("  DEFINE idle := ");
			for (int k = 0; k < transitionNumber; k++) {
				if (transitionArray[k].getActions().isEmpty()) {
					if (!firstLine) {
						smvWriter.println(" &");
					}
					smvWriter.print("    !can_fire_transitions["+k+"]");
					firstLine = false;
				}
			}
			if (firstLine) smvWriter.print("    TRUE"); // no uncontrollable transitions: idle always holds
			smvWriter.println(";");
			smvWriter.println();
			smvWriter.println("  DEFINE stuck := ");
			for (int k = 0; k < transitionNumber; k++) {
				smvWriter.print("    !can_fire_transitions["+k+"]");
				if ((k+1) != transitionNumber) {
					smvWriter.println(" &");
				} 
			}
			smvWriter.println(";");
			smvWriter.println();
			for (int k = 0; k < transitionNumber; k++) {
				smvWriter.println("  TRANS transitions = "+k+" -> can_fire_transitions["+k+"]");
			}
			smvWriter.println();
			smvWriter.println("  TRANS !stuck -> (");
			for (int k = 0; k < transitionNumber; k++) {
				smvWriter.print("    transitions = "+k);
				if ((k+1) < transitionNumber) {
					smvWriter.println(" |");
				}
			}
			smvWriter.println(")");
			smvWriter.println();
			smvWriter.println("  ASSIGN");

			// Maps each group to an array of mutex.size()+2 transition sets indexed by resulting
			// token value: slots 0 to size-1 move the token to that place, slot size empties the
			// group (token -1), and slot size+1 leaves the token unchanged.
			HashMap transitionSetsByMutex = new HashMap();

			for (int t = 0; t < transitionNumber; t++) {
				Transition transition = transitionArray[t];
				HashSet tails = transition.getTails();
				HashSet heads = transition.getHeads();
				HashSet contexts = transition.getContexts();

				// Collects the groups of the transition's tails; a later head in the same group
				// cancels the entry.
				HashSet tailMutexes = new HashSet();
				Iterator tailIter = tails.iterator();
				while (tailIter.hasNext()) {
					Place tail = (Place)tailIter.next();
					HashSet tailMutex = (HashSet)mutexOfPlace.get(tail);
					// Two tails in one group would require two full places in it at once, which a
					// single token cannot represent.
					if (tailMutexes.contains(tailMutex)) {
						throw new RuntimeException("found two tails with the same tailMutex!"+
								"\nthe second tail is: "+tail);
					}
					tailMutexes.add(tailMutex);
				}

				// A context must be full and stays full, so its group's token is left unchanged
				// (slot size+1).
				Iterator contextIter = contexts.iterator();
				while (contextIter.hasNext()) {
					Place context = (Place)contextIter.next();
					HashSet contextMutex = (HashSet)mutexOfPlace.get(context);
					addTransitionForTokenValue(transitionSetsByMutex, transition, contextMutex, contextMutex.size()+1);
				}

				// A head's group receives a token; removing the group from tailMutexes records
				// that a tail in the same group moves its token rather than losing it.
				Iterator headIter = heads.iterator();
				while (headIter.hasNext()) {
					Place head = (Place)headIter.next();
					HashSet headMutex = (HashSet)mutexOfPlace.get(head);
					tailMutexes.remove(headMutex);
					// Example with group {a,b,c} (a=0, b=1, c=2): tail a and head b put the
					// transition in slot 1, giving the branch "transitions = t : 1;". A head that
					// is also a tail stays full, so it goes to slot size+1.
					if (!tails.contains(head)) {
						addTransitionForTokenValue(transitionSetsByMutex, transition, headMutex, (Integer)tokenValueOfPlace.get(head));
					} else {
						addTransitionForTokenValue(transitionSetsByMutex, transition, headMutex, headMutex.size()+1);
					}
				}
				// Groups still here lost a tail with no head in the same group, so the token must
				// become -1 (slot size). The transition is recorded first, and the check below
				// then aborts the whole query if the group cannot be emptied.
				Iterator tailMutexIter = tailMutexes.iterator();
				while (tailMutexIter.hasNext()) {
					HashSet tailMutex = (HashSet)tailMutexIter.next();
					addTransitionForTokenValue(transitionSetsByMutex, transition, tailMutex, tailMutex.size());
					if (!emptyableMutexes.contains(tailMutex)) {
						throw new RuntimeException("found tailMutex that didn't "+
								"have a matching headMutex and furthermore was not emptyable!");
					}
				}
			}

			// Both kinds of group get a next() assignment; membership in emptyableMutexes is
			// checked again when a -1 branch is written.
			HashSet allMutexes = new HashSet();
			allMutexes.addAll(mutexes);
			allMutexes.addAll(emptyableMutexes);

			// Reuses the iterator variable from the token declarations; the order of the next()
			// assignments does not affect the model.
			mutexesIter = allMutexes.iterator();
			while(mutexesIter.hasNext()) {
				HashSet mutex = (HashSet)mutexesIter.next();
				Integer m = (Integer)tokenNoOfMutex.get(mutex);
				smvWriter.println("    next(token_"+m+") :=");
				smvWriter.println("      case");
				// A missing array means no transition recorded anything for this group.
				HashSet[] transitionSetArray = (HashSet[])transitionSetsByMutex.get(mutex);
				// A mutex that no transition touches has no array yet; its token keeps its value.
				if (transitionSetArray == null) {
					// Arrays.fill puts one shared empty set into every slot, which is enough
					// because the slots are only read below.
					transitionSetArray = new HashSet[mutex.size()+2];
					Arrays.fill(transitionSetArray, new HashSet());
				}
				// Checks that the array was sized for this mutex.
				if (transitionSetArray.length != mutex.size()+2) {
					// Every array comes from addTransitionForTokenValue or the fill above, both
					// sized mutex.size()+2.
					throw new RuntimeException("transitionSetArray.size() != mutex.size()+2");
				}
				// The loop stops before slot size+1, so transitions that leave the token unchanged
				// get no branch and fall through to the default. Slot length-2, which is slot
				// size, is written as -1.
				for (int k = 0; k < transitionSetArray.length - 1; k++) {
					HashSet transitionSetForTokenValue = transitionSetArray[k];
					Iterator transitionSetForTokenValueIter = transitionSetForTokenValue.iterator();
					boolean firstTransition = true;
					while (transitionSetForTokenValueIter.hasNext()) {
						Transition transition = (Transition)transitionSetForTokenValueIter.next();
						if (!firstTransition) {
							smvWriter.println(" |");
						}
						smvWriter.print("        transitions = "+
								transitionIndex.get(transition));
						firstTransition = false;
					}
					if (!firstTransition) {
						if (k == transitionSetArray.length - 2) {
							// Writing -1 for a plain group would set its token outside its
							// declared 0 .. size-1 range.
							if (!emptyableMutexes.contains(mutex)) {
								throw new RuntimeException("emptyable mutex found that "+
										"wasn't"+"present in emptyableMutexes");
							}
							smvWriter.println(" : -1;");
						} else {
							smvWriter.println(" : "+k+";");
						}
					}
				}
				// The default keeps the token for -1, for transitions in the unchanged slot and
				// for transitions that do not touch this group.
				smvWriter.println("        1               : token_"+m+";");
				smvWriter.println("      esac;");
				smvWriter.println();
			}
			// places[i] is already a boolean define here, so the win and lose conjuncts need no "=
			// 1".
			if (winning) {
				Iterator winSetsIter = winSets.iterator();
				smvWriter.print("  INVARSPEC ");
				smvWriter.print("!");
				smvWriter.print("(");
				while(winSetsIter.hasNext()) {
					HashSet winSet = (HashSet)winSetsIter.next();
					Iterator winSetIter = winSet.iterator();
					smvWriter.print("(");
					while(winSetIter.hasNext()) {
						Integer index = (Integer) placeIndex.get(winSetIter.next());
						smvWriter.print("places["+index+"]");
						if (winSetIter.hasNext()) {
							smvWriter.print(" & ");
						}
					}
					smvWriter.print(")");
					if (winSetsIter.hasNext()) {
						smvWriter.println(" | ");
					}
				}
				smvWriter.println(");");
			} else {
				Iterator loseSetsIter = loseSets.iterator();
				smvWriter.print("  INVARSPEC ");
				smvWriter.print("!");
				smvWriter.print("(");
				while(loseSetsIter.hasNext()) {
					HashSet loseSet = (HashSet)loseSetsIter.next();
					Iterator loseSetIter = loseSet.iterator();
					smvWriter.print("(");
					while(loseSetIter.hasNext()) {
						Integer index = (Integer) placeIndex.get(loseSetIter.next());
						smvWriter.print("places["+index+"]");
						if (loseSetIter.hasNext()) {
							smvWriter.print(" & ");
						}
					}
					smvWriter.print(")");
					if (loseSetsIter.hasNext()) {
						smvWriter.println(" | ");
					}
				}
				smvWriter.println(");");
			}

			// Commented-out LTL and CTL forms of the same property, written for reference only.
			if (winning) {
				Iterator winSetsIter = winSets.iterator();
				smvWriter.print("--  LTLSPEC G ");
				smvWriter.print("!");
				smvWriter.print("(");
				while(winSetsIter.hasNext()) {
					HashSet winSet = (HashSet)winSetsIter.next();
					Iterator winSetIter = winSet.iterator();
					smvWriter.print("(");
					while(winSetIter.hasNext()) {
						Integer index = (Integer) placeIndex.get(winSetIter.next());
						smvWriter.print("places["+index+"]");
						if (winSetIter.hasNext()) {
							smvWriter.print(" & ");
						}
					}
					smvWriter.print(")");
					if (winSetsIter.hasNext()) {
						smvWriter.print(" | ");
					}
				}
				smvWriter.println(");");
			} else {
				Iterator loseSetsIter = loseSets.iterator();
				smvWriter.print("--  LTLSPEC G ");
				smvWriter.print("!");
				smvWriter.print("(");
				while(loseSetsIter.hasNext()) {
					HashSet loseSet = (HashSet)loseSetsIter.next();
					Iterator loseSetIter = loseSet.iterator();
					smvWriter.print("(");
					while(loseSetIter.hasNext()) {
						Integer index = (Integer) placeIndex.get(loseSetIter.next());
						smvWriter.print("places["+index+"]");
						if (loseSetIter.hasNext()) {
							smvWriter.print(" & ");
						}
					}
					smvWriter.print(")");
					if (loseSetsIter.hasNext()) {
						smvWriter.print(" | ");
					}
				}
				smvWriter.println(");");
			}

			if (winning) {
				Iterator winSetsIter = winSets.iterator();
				smvWriter.print("--  SPEC AG ");
				smvWriter.print("!");
				smvWriter.print("(");
				while(winSetsIter.hasNext()) {
					HashSet winSet = (HashSet)winSetsIter.next();
					Iterator winSetIter = winSet.iterator();
					smvWriter.print("(");
					while(winSetIter.hasNext()) {
						Integer index = (Integer) placeIndex.get(winSetIter.next());
						smvWriter.print("places["+index+"]");
						if (winSetIter.hasNext()) {
							smvWriter.print(" & ");
						}
					}
					smvWriter.print(")");
					if (winSetsIter.hasNext()) {
						smvWriter.print(" | ");
					}
				}
				smvWriter.println(");");
			} else {
				Iterator loseSetsIter = loseSets.iterator();
				smvWriter.print("--  SPEC AG ");
				smvWriter.print("!");
				smvWriter.print("(");
				while(loseSetsIter.hasNext()) {
					HashSet loseSet = (HashSet)loseSetsIter.next();
					Iterator loseSetIter = loseSet.iterator();
					smvWriter.print("(");
					while(loseSetIter.hasNext()) {
						Integer index = (Integer) placeIndex.get(loseSetIter.next());
						smvWriter.print("places["+index+"]");
						if (loseSetIter.hasNext()) {
							smvWriter.print(" & ");
						}
					}
					smvWriter.print(")");
					if (loseSetsIter.hasNext()) {
						smvWriter.print(" | ");
					}
				}
				smvWriter.println(");");
			}

			smvWriter.flush();
			smvWriter.close();

			// Reports the time spent building and writing the model, in milliseconds.
			long endTime = System.currentTimeMillis();
			System.out.println("model building time: "+(endTime - startTime)+" ms");

			startTime = System.currentTimeMillis();
			
			// Same pipeline as outputEfficientNuSMV: the third field of each "transitions = k"
			// line becomes a line of the .sol file.
			String command[] = {
					"/bin/sh",
					"-c", 
					"nusmv "+shellQuote(fileName+".smv")+" 2> "+shellQuote(fileName+".smv.err")+" | tee "+shellQuote(fileName+".smv.out")+" | grep 'transitions =' | grep -v can_fire_transitions | awk '{print $3}' > "+shellQuote(fileName+".sol")
			};

			if (debug) {
				System.out.print("Executing command: ");
				for (int ii = 0; ii < command.length; ii++) {
					System.out.print(command[ii]+" ");
				}
				System.out.println("");
			}
			Process nusmv = Runtime.getRuntime().exec(command);
			nusmv.waitFor();
			endTime = System.currentTimeMillis();
			File smvOut = new File(fileName+".smv.out");
			if (!smvOut.exists() || smvOut.length() == 0) {
				System.out.println("ERROR: nusmv command didn't work?");
			}
			File smvErr = new File(fileName+".smv.err");
			if (smvErr.exists() && smvErr.length() != 0) {
				System.out.println("ERROR: check error output "+fileName+".smv.err");
			}

			System.out.println("model verifying time: "+(endTime - startTime)+" ms");

			BufferedReader solReader = new BufferedReader(new FileReader(fileName+".sol"));
			String line = solReader.readLine();
			int moveNumber = 1;
			if (winning) {
				System.out.print("Winning ");
			} else { 
				System.out.print("Losing ");
			}
			if (line == null) {
				System.out.println("is impossible.");
			} else {
				System.out.println("is possible:");
			}
			while (line != null) {
				// The number indexes transitionArray as numbered in this call.
				Transition transition = transitionArray[Integer.parseInt(line)];
				HashSet actionSet = transition.getActions();
				if (!actionSet.isEmpty()) {
					String action = (String)(actionSet.iterator().next());
					System.out.println(" "+moveNumber+") "+action);
					moveNumber++;
				}
				line = solReader.readLine();
			}
			solReader.close();
		} catch (Exception exception) {
			System.out.println("error: "+exception.getMessage());
		}
	}

	/**
	 * Writes the same token-based model as outputTokenBasedNuSMV. It also counts, for each place
	 * of the group holding the place stored under Place.IDLE, how many transitions consume it, and
	 * reports the largest count. This path rejects transitions with contexts.
	 */
	public static void outputPCTokenBasedNuSMV(HashMap placeMap, HashSet transitionSet,
			HashSet axiom, HashSet winSets, HashSet loseSets, HashSet mutexes,
			HashSet emptyableMutexes, String fileName, boolean winning) {

		long startTime = System.currentTimeMillis();
		
		if (placeMap.size() != placeMap.keySet().size() ||
				placeMap.size() != placeMap.values().size()) {
			throw new RuntimeException("Some places are mapped by multiple labels!");
		}

		int placeNumber = placeMap.size();
		int transitionNumber = transitionSet.size();

		Place[] placeArray = new Place[placeNumber];
		Transition[] transitionArray = new Transition[transitionNumber];

		HashMap placeIndex = new HashMap();

		Iterator placeIter = placeMap.values().iterator();
		int i = 0;
		while (placeIter.hasNext()) {
			placeArray[i] = (Place)placeIter.next();
			placeIndex.put(placeArray[i], i);
			i++;
		}

		HashMap transitionIndex = new HashMap();
		// placeTransitions maps each place to the set of transitions that have it as a tail, built
		// while the transitions are numbered.
		HashMap placeTransitions = new HashMap();
		int j = 0;
		Iterator transIter = transitionSet.iterator();
		while (transIter.hasNext()) {
			transitionArray[j] = (Transition)transIter.next();
			transitionIndex.put(transitionArray[j], j);

			Iterator tailIter = transitionArray[j].getTails().iterator();
			while(tailIter.hasNext()) {
				Place tail = (Place)tailIter.next();
				HashSet tSet = (HashSet)placeTransitions.get(tail);
				if (tSet == null) {
					tSet = new HashSet();
					placeTransitions.put(tail, tSet);
				}
				tSet.add(transitionArray[j]);
			}
			// Any context at all aborts before the model file is opened, so this exception reaches
			// the caller.
			if (transitionArray[j].getContexts().iterator().hasNext()) {
				throw new RuntimeException("not expecting any contexts!");
			}

			j++;
		}

		// mutexIndex, placeMutex and placeTokenValue play the roles of tokenNoOfMutex,
		// mutexOfPlace and tokenValueOfPlace in outputTokenBasedNuSMV.
		HashMap mutexIndex = new HashMap();
		HashMap placeMutex = new HashMap();
		HashMap placeTokenValue = new HashMap();

		try (PrintWriter smvWriter = new PrintWriter(new BufferedWriter(new FileWriter(fileName+".smv")))) {
		        // preamble
			smvWriter.println("MODULE main");
			smvWriter.println("  VAR");

			Iterator mutexesIter = mutexes.iterator();
			int tokenNo = 1;
			int mappedPlaces = 0;
			while(mutexesIter.hasNext()) {
				HashSet mutex = (HashSet)mutexesIter.next();
				mutexIndex.put(mutex, tokenNo);
				int tokenValue = 0;
				Iterator mutexIter = mutex.iterator();
				while(mutexIter.hasNext()) {
					Place place = (Place)mutexIter.next();
					if (placeMutex.containsKey(place)) {
						throw new RuntimeException("place "+place+" associated with more than one "+
								"mutex!");
					}
					if (placeTokenValue.containsKey(place)) {
						throw new RuntimeException("place "+place+" associated with more than one "+
								"token value!");
					}
					placeMutex.put(place, mutex);
					placeTokenValue.put(place, tokenValue);
					mappedPlaces++;
					tokenValue++;
				}
				if (tokenValue != mutex.size()) {
					throw new RuntimeException("tokenValue != mutex.size()");
				}
				smvWriter.println("    token_"+tokenNo+" : 0 .. "+(mutex.size()-1)+";");
				tokenNo++;
			}

			Iterator emptyableMutexesIter = emptyableMutexes.iterator();
			while(emptyableMutexesIter.hasNext()) {
				HashSet mutex = (HashSet)emptyableMutexesIter.next();
				mutexIndex.put(mutex, tokenNo);
				int tokenValue = 0;
				Iterator mutexIter = mutex.iterator();
				while(mutexIter.hasNext()) {
					Place place = (Place)mutexIter.next();
					if (placeMutex.containsKey(place)) {
						throw new RuntimeException("place "+place+" associated with more than one "+
								"mutex!");
					}
					if (placeTokenValue.containsKey(place)) {
						throw new RuntimeException("place "+place+" associated with more than one "+
								"token value!");
					}
					placeMutex.put(place, mutex);
					placeTokenValue.put(place, tokenValue);
					mappedPlaces++;
					tokenValue++;
				}
				if (tokenValue != mutex.size()) {
					throw new RuntimeException("tokenValue != mutex.size()");
				}
				smvWriter.println("    token_"+tokenNo+" : -1 .. "+(mutex.size()-1)+";");
				tokenNo++;
			}

			if (mappedPlaces != placeNumber) {
				throw new RuntimeException("some places were not mapped! placeCount: "+
						placeNumber+" mappedPlaces: "+mappedPlaces);
			}

			// The group of this place is the one measured by the loop below.
			Place idlePlace = (Place)placeMap.get(Place.IDLE);

			int maxTransitions = 0;
			// Each place of that group is looked up in placeTransitions; the size of its consumer
			// set is compared against the running maximum.
			Iterator idlePlaceIter = ((HashSet)placeMutex.get(idlePlace)).iterator();
			while(idlePlaceIter.hasNext()) {
				Place idlePlaceTail = (Place)idlePlaceIter.next();
				HashSet tSet = (HashSet)placeTransitions.get(idlePlaceTail);
				// A place in that group that no transition consumes is accepted only when labelled
				// exactly "Win" or "Lose"; any other such place aborts the query.
				if (tSet == null) {
					if (!idlePlaceTail.getLabel().equals("Win") &&
							!idlePlaceTail.getLabel().equals("Lose")) {
						throw new RuntimeException("found tail place: "+
								idlePlaceTail+" in pcMutex that didn't have"+
						"an associated tSet!");
					}
				} else {
					if (tSet.size() > maxTransitions) {
						maxTransitions = tSet.size();
					}
				}
			}

			// maxTransitions is reported on standard output; the model written below does not
			// depend on it.
			System.out.println("max transitions: "+maxTransitions);

			smvWriter.println("  IVAR");
			smvWriter.println("    transitions : -1 .. "+(transitionNumber-1)+";");
			smvWriter.println();

			// From here the model matches outputTokenBasedNuSMV line for line: token-defined
			// places, INIT, enabling, idle, stuck and TRANS constraints.
			for (int k = 0; k < placeNumber; k++) {
				smvWriter.println("  DEFINE places["+k+"] := token_"+
						mutexIndex.get(placeMutex.get(placeArray[k]))+
						" = "+placeTokenValue.get(placeArray[k])+";");
			}

			smvWriter.println("  INIT");

			for (int k = 0; k < placeNumber; k++) {
				smvWriter.print("    ");
				if (!placeArray[k].isFull()) {
					smvWriter.print("!");
				}
				smvWriter.print("places["+k+"]");
				if ((k+1) != placeNumber) {
					smvWriter.println(" &");
				} else {
					smvWriter.println("\n");
				}
			}

			for (int k = 0; k < transitionNumber; k++) {
				smvWriter.print("  DEFINE can_fire_transitions["+k+"] := (");
				HashSet transitionTailSet = transitionArray[k].getTails();
				HashSet transitionContextSet = transitionArray[k].getContexts();
				HashSet transitionActionSet = transitionArray[k].getActions();
				if (transitionTailSet.isEmpty() &&
						transitionContextSet.isEmpty() &&
						transitionActionSet.isEmpty()) {
					throw new RuntimeException("no tails, contexts, or actions "+
							"for transition:\n"+transitionArray[k]);
				}
				Iterator transitionTailIter = transitionTailSet.iterator();
				Iterator transitionContextIter = transitionContextSet.iterator();
				while (transitionTailIter.hasNext()) {
					Integer index = (Integer) placeIndex.get(transitionTailIter.next());
					smvWriter.print("places["+index+"]");
					if (transitionTailIter.hasNext() || transitionContextIter.hasNext()) {
						smvWriter.print(" & ");
					}
				}
				while (transitionContextIter.hasNext()) {
					Integer index = (Integer) placeIndex.get(transitionContextIter.next());
					smvWriter.print("places["+index+"]");
					if (transitionContextIter.hasNext()) {
						smvWriter.print(" & ");
					}
				}
				if (!transitionActionSet.isEmpty()) {
					if (!transitionTailSet.isEmpty() || !transitionContextSet.isEmpty()) {
						smvWriter.print(" & ");
					}
					smvWriter.print("idle");
				}
				smvWriter.println(");");
			}
			smvWriter.println();
			boolean firstLine = true;
			smvWriter.println("  DEFINE idle := ");
			for (int k = 0; k < transitionNumber; k++) {
				if (transitionArray[k].getActions().isEmpty()) {
					if (!firstLine) {
						smvWriter.println(" &");
					}
					smvWriter.print("    !can_fire_transitions["+k+"]");
					firstLine = false;
				}
			}
			if (firstLine) smvWriter.print("    TRUE"); // no uncontrollable transitions: idle always holds
			smvWriter.println(";");
			smvWriter.println();
			smvWriter.println("  DEFINE stuck := ");
			for (int k = 0; k < transitionNumber; k++) {
				smvWriter.print("    !can_fire_transitions["+k+"]");
				if ((k+1) != transitionNumber) {
					smvWriter.println(" &");
				} 
			}
			smvWriter.println(";");
			smvWriter.println();
			for (int k = 0; k < transitionNumber; k++) {
				smvWriter.println("  TRANS transitions = "+k+" -> can_fire_transitions["+k+"]");
			}
			smvWriter.println();
			smvWriter.println("  TRANS !stuck -> (");
			for (int k = 0; k < transitionNumber; k++) {
				smvWriter.print("    transitions = "+k);
				if ((k+1) < transitionNumber) {
					smvWriter.println(" |");
				}
			}
			smvWriter.println(")");
			smvWriter.println();
			smvWriter.println("  ASSIGN");

			// Slot assignment per group follows outputTokenBasedNuSMV; since contexts were
			// rejected above, the context loop below never adds anything here.
			HashMap transitionSetsByMutex = new HashMap();

			for (int t = 0; t < transitionNumber; t++) {
				Transition transition = transitionArray[t];
				HashSet tails = transition.getTails();
				HashSet heads = transition.getHeads();
				HashSet contexts = transition.getContexts();

				HashSet tailMutexes = new HashSet();
				Iterator tailIter = tails.iterator();
				while (tailIter.hasNext()) {
					Place tail = (Place)tailIter.next();
					HashSet tailMutex = (HashSet)placeMutex.get(tail);
					if (tailMutexes.contains(tailMutex)) {
						throw new RuntimeException("found two tails with the same tailMutex!"+
								"\nthe second tail is: "+tail);
					}
					tailMutexes.add(tailMutex);
				}

				Iterator contextIter = contexts.iterator();
				while (contextIter.hasNext()) {
					Place context = (Place)contextIter.next();
					HashSet contextMutex = (HashSet)placeMutex.get(context);
					addTransitionForTokenValue(transitionSetsByMutex, transition, contextMutex, contextMutex.size()+1);
				}

				Iterator headIter = heads.iterator();
				while (headIter.hasNext()) {
					Place head = (Place)headIter.next();
					HashSet headMutex = (HashSet)placeMutex.get(head);
					tailMutexes.remove(headMutex);
					if (!tails.contains(head)) {
						addTransitionForTokenValue(transitionSetsByMutex, transition, headMutex, (Integer)placeTokenValue.get(head));
					} else {
						addTransitionForTokenValue(transitionSetsByMutex, transition, headMutex, headMutex.size()+1);
					}
				}
				Iterator tailMutexIter = tailMutexes.iterator();
				while (tailMutexIter.hasNext()) {
					HashSet tailMutex = (HashSet)tailMutexIter.next();
					addTransitionForTokenValue(transitionSetsByMutex, transition, tailMutex, tailMutex.size());
					if (!emptyableMutexes.contains(tailMutex)) {
						throw new RuntimeException("found tailMutex that didn't "+
								"have a matching headMutex and furthermore was not emptyable!");
					}
				}
			}

			HashSet allMutexes = new HashSet();
			allMutexes.addAll(mutexes);
			allMutexes.addAll(emptyableMutexes);

			mutexesIter = allMutexes.iterator();
			while(mutexesIter.hasNext()) {
				HashSet mutex = (HashSet)mutexesIter.next();
				Integer m = (Integer)mutexIndex.get(mutex);
				smvWriter.println("    next(token_"+m+") :=");
				smvWriter.println("      case");
				// Groups no transition touched have no array; the null case below gives them only
				// the default branch.
				HashSet[] transitionSetArray = (HashSet[])transitionSetsByMutex.get(mutex);
				// A mutex that no transition touches has no array yet; its token keeps its value.
				if (transitionSetArray == null) {
					transitionSetArray = new HashSet[mutex.size()+2];
					Arrays.fill(transitionSetArray, new HashSet());
				}
				if (transitionSetArray.length != mutex.size()+2) {
					throw new RuntimeException("transitionSetArray.size() != mutex.size()+2");
				}
				// As before, the unchanged slot is skipped and slot size is written as -1.
				for (int k = 0; k < transitionSetArray.length - 1; k++) {
					HashSet transitionSetForTokenValue = transitionSetArray[k];
					Iterator transitionSetForTokenValueIter = transitionSetForTokenValue.iterator();
					boolean firstTransition = true;
					while (transitionSetForTokenValueIter.hasNext()) {
						Transition transition = (Transition)transitionSetForTokenValueIter.next();
						if (!firstTransition) {
							smvWriter.println(" |");
						}
						smvWriter.print("        transitions = "+
								transitionIndex.get(transition));
						firstTransition = false;
					}
					if (!firstTransition) {
						if (k == transitionSetArray.length - 2) {
							if (!emptyableMutexes.contains(mutex)) {
								throw new RuntimeException("emptyable mutex found that "+
										"wasn'tpresent in emptyableMutexes");
							}
							smvWriter.println(" : -1;");
						} else {
							smvWriter.println(" : "+k+";");
						}
					}
				}
				smvWriter.println("        1               : token_"+m+";");
				smvWriter.println("      esac;");
				smvWriter.println();
			}
			// The property is built from places[i] defines, as in the token-based encoding.
			if (winning) {
				Iterator winSetsIter = winSets.iterator();
				smvWriter.print("  INVARSPEC ");
				smvWriter.print("!");
				smvWriter.print("(");
				while(winSetsIter.hasNext()) {
					HashSet winSet = (HashSet)winSetsIter.next();
					Iterator winSetIter = winSet.iterator();
					smvWriter.print("(");
					while(winSetIter.hasNext()) {
						Integer index = (Integer) placeIndex.get(winSetIter.next());
						smvWriter.print("places["+index+"]");
						if (winSetIter.hasNext()) {
							smvWriter.print(" & ");
						}
					}
					smvWriter.print(")");
					if (winSetsIter.hasNext()) {
						smvWriter.println(" | ");
					}
				}
				smvWriter.println(");");
			} else {
				Iterator loseSetsIter = loseSets.iterator();
				smvWriter.print("  INVARSPEC ");
				smvWriter.print("!");
				smvWriter.print("(");
				while(loseSetsIter.hasNext()) {
					HashSet loseSet = (HashSet)loseSetsIter.next();
					Iterator loseSetIter = loseSet.iterator();
					smvWriter.print("(");
					while(loseSetIter.hasNext()) {
						Integer index = (Integer) placeIndex.get(loseSetIter.next());
						smvWriter.print("places["+index+"]");
						if (loseSetIter.hasNext()) {
							smvWriter.print(" & ");
						}
					}
					smvWriter.print(")");
					if (loseSetsIter.hasNext()) {
						smvWriter.println(" | ");
					}
				}
				smvWriter.println(");");
			}

			// Commented-out LTL and CTL forms, not checked by nusmv.
			if (winning) {
				Iterator winSetsIter = winSets.iterator();
				smvWriter.print("--  LTLSPEC G ");
				smvWriter.print("!");
				smvWriter.print("(");
				while(winSetsIter.hasNext()) {
					HashSet winSet = (HashSet)winSetsIter.next();
					Iterator winSetIter = winSet.iterator();
					smvWriter.print("(");
					while(winSetIter.hasNext()) {
						Integer index = (Integer) placeIndex.get(winSetIter.next());
						smvWriter.print("places["+index+"]");
						if (winSetIter.hasNext()) {
							smvWriter.print(" & ");
						}
					}
					smvWriter.print(")");
					if (winSetsIter.hasNext()) {
						smvWriter.print(" | ");
					}
				}
				smvWriter.println(");");
			} else {
				Iterator loseSetsIter = loseSets.iterator();
				smvWriter.print("--  LTLSPEC G ");
				smvWriter.print("!");
				smvWriter.print("(");
				while(loseSetsIter.hasNext()) {
					HashSet loseSet = (HashSet)loseSetsIter.next();
					Iterator loseSetIter = loseSet.iterator();
					smvWriter.print("(");
					while(loseSetIter.hasNext()) {
						Integer index = (Integer) placeIndex.get(loseSetIter.next());
						smvWriter.print("places["+index+"]");
						if (loseSetIter.hasNext()) {
							smvWriter.print(" & ");
						}
					}
					smvWriter.print(")");
					if (loseSetsIter.hasNext()) {
						smvWriter.print(" | ");
					}
				}
				smvWriter.println(");");
			}

			if (winning) {
				Iterator winSetsIter = winSets.iterator();
				smvWriter.print("--  SPEC AG ");
				smvWriter.print("!");
				smvWriter.print("(");
				while(winSetsIter.hasNext()) {
					HashSet winSet = (HashSet)winSetsIter.next();
					Iterator winSetIter = winSet.iterator();
					smvWriter.print("(");
					while(winSetIter.hasNext()) {
						Integer index = (Integer) placeIndex.get(winSetIter.next());
						smvWriter.print("places["+index+"]");
						if (winSetIter.hasNext()) {
							smvWriter.print(" & ");
						}
					}
					smvWriter.print(")");
					if (winSetsIter.hasNext()) {
						smvWriter.print(" | ");
					}
				}
				smvWriter.println(");");
			} else {
				Iterator loseSetsIter = loseSets.iterator();
				smvWriter.print("--  SPEC AG ");
				smvWriter.print("!");
				smvWriter.print("(");
				while(loseSetsIter.hasNext()) {
					HashSet loseSet = (HashSet)loseSetsIter.next();
					Iterator loseSetIter = loseSet.iterator();
					smvWriter.print("(");
					while(loseSetIter.hasNext()) {
						Integer index = (Integer) placeIndex.get(loseSetIter.next());
						smvWriter.print("places["+index+"]");
						if (loseSetIter.hasNext()) {
							smvWriter.print(" & ");
						}
					}
					smvWriter.print(")");
					if (loseSetsIter.hasNext()) {
						smvWriter.print(" | ");
					}
				}
				smvWriter.println(");");
			}

			smvWriter.flush();
			smvWriter.close();

			long endTime = System.currentTimeMillis();
			System.out.println("model building time: "+(endTime - startTime)+" ms");

			startTime = System.currentTimeMillis();
			
			// Same pipeline and .sol format as the other single-step encodings.
			String command[] = {
					"/bin/sh",
					"-c", 
					"nusmv "+shellQuote(fileName+".smv")+" 2> "+shellQuote(fileName+".smv.err")+" | tee "+shellQuote(fileName+".smv.out")+" | grep 'transitions =' | grep -v can_fire_transitions | awk '{print $3}' > "+shellQuote(fileName+".sol")
			};

			if (debug) {
				System.out.print("Executing command: ");
				for (int ii = 0; ii < command.length; ii++) {
					System.out.print(command[ii]+" ");
				}
				System.out.println("");
			}
			Process nusmv = Runtime.getRuntime().exec(command);
			nusmv.waitFor();
			endTime = System.currentTimeMillis();
			File smvOut = new File(fileName+".smv.out");
			if (!smvOut.exists() || smvOut.length() == 0) {
				System.out.println("ERROR: nusmv command didn't work?");
			}
			File smvErr = new File(fileName+".smv.err");
			if (smvErr.exists() && smvErr.length() != 0) {
				System.out.println("ERROR: check error output "+fileName+".smv.err");
			}

			System.out.println("model verifying time: "+(endTime - startTime)+" ms");

			BufferedReader solReader = new BufferedReader(new FileReader(fileName+".sol"));
			String line = solReader.readLine();
			int moveNumber = 1;
			if (winning) {
				System.out.print("Winning ");
			} else { 
				System.out.print("Losing ");
			}
			if (line == null) {
				System.out.println("is impossible.");
			} else {
				System.out.println("is possible:");
			}
			while (line != null) {
				// The number read is a position in transitionArray as numbered at the start of
				// this call.
				Transition transition = transitionArray[Integer.parseInt(line)];
				HashSet actionSet = transition.getActions();
				if (!actionSet.isEmpty()) {
					String action = (String)(actionSet.iterator().next());
					System.out.println(" "+moveNumber+") "+action);
					moveNumber++;
				}
				line = solReader.readLine();
			}
			solReader.close();
		} catch (Exception exception) {
			System.out.println("error: "+exception.getMessage());
		}
	}

	/**
	 * quote a string so that /bin/sh reads it as a single word
	 */
	static String shellQuote(String word) {
		// Wraps the word in single quotes and turns each embedded quote into '\'' (close, escaped
		// quote, reopen); a'b becomes 'a'\''b'.
		return "'"+word.replace("'", "'\\''")+"'";
	}

	/**
	 * Records that firing transition leaves mutex's token at tokenValue, creating the group's
	 * array of mutex.size()+2 empty sets on first use. Valid values run from 0 to size+1, where
	 * size means emptied and size+1 means unchanged; anything outside throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void addTransitionForTokenValue(HashMap transitionSets,
			Transition transition,
			HashSet mutex, int tokenValue) {
		HashSet[] transitionSetArray = (HashSet[])transitionSets.get(mutex);
		if (transitionSetArray == null) {
			transitionSetArray = new HashSet[mutex.size()+2];
			transitionSets.put(mutex, transitionSetArray);
			for (int i = 0; i < transitionSetArray.length; i++) {
				transitionSetArray[i] = new HashSet();
			}
		}
		transitionSetArray[tokenValue].add(transition);
	}

	/**
	 * When set by "-d" or "-Dp", the NuSMV output methods print the shell command before running
	 * it.
	 */
	public static boolean debug = false;

	/**
	 * If true, echo each line read from the input
	 */
	public static boolean fullduplex = false;

	/**
	 * boolean to take advantage of the detected PC mutex
	 */
	public static boolean pc_mutex = false;

	/**
	 * If true, print the full places around each move
	 */
	public static boolean placedebug = false;

	/**
	 * Runs the game with only a file name, so every option flag keeps its current value.
	 */
	public static void playPNFG(String fileName) {
		Main.main(new String[]{fileName});
	}

	/**
	 * maps each label to its place
	 */
	static HashMap labelToPlace = new HashMap();

	/**
	 * Expects the net file as args[0] and at most one option as args[1]. A missing file name or a
	 * parse failure is caught below and printed rather than thrown.
	 */
	public static void main(String[] args) {
		// The lexer reads through a PushbackReader with room for 5000 pushed-back characters.
		try (PushbackReader reader = new PushbackReader(new FileReader(args[0]), 5000)) {
			Lexer lexer = new Lexer(reader);
			Parser p = new Parser(lexer);
			// Only one option is read; "-Dp" sets both placedebug and debug, and any other second
			// argument is ignored.
			if (args.length == 2 && args[1].equals("-d")) {
				debug = true;
			} else if (args.length == 2 && args[1].equals("-fd")){
				fullduplex = true;
			} else if (args.length == 2 && args[1].equals("-dp")){
				placedebug = true;
			} else if (args.length == 2 && args[1].equals("-Dp")){
				placedebug = true;
				debug = true;
			} else if (args.length == 2 && args[1].equals("-pc")){
				pc_mutex = true;
			}
			// GraphBuilder walks the parse tree and fills labelToPlace and the six collections
			// passed to it.
			Start start = p.parse();
			HashSet transitions = new HashSet();
			HashSet axiom = new HashSet();
			HashSet winSets = new HashSet();
			HashSet loseSets = new HashSet();
			HashSet mutexes = new HashSet();
			HashSet emptyableMutexes = new HashSet();
			start.apply(new GraphBuilder(labelToPlace, transitions, axiom, winSets, loseSets, mutexes, emptyableMutexes));
			// The axiom places are filled once here to form the initial marking; everything after
			// changes the marking only by firing transitions.
			Iterator placeIterator = axiom.iterator();
			while (placeIterator.hasNext()) {
				((Place)(placeIterator.next())).fill();
			}

			boolean won = false;
			boolean lost = false;
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			HashMap actionToTransition = new HashMap();
			// Each round settles uncontrollable transitions, checks the end conditions and then
			// accepts exactly one valid move.
			while (!won && !lost) {
				// fire uncontrollable transitions until only controllable ones are enabled
				boolean idle = false;
				// Each scan fires at most one enabled uncontrollable transition and then rescans
				// from the start, because firing changes which transitions are enabled. The loop
				// ends after a scan finds no uncontrollable transition enabled.
				while (!idle) {
					// Cleared on each scan, so actionToTransition ends up holding only the moves
					// enabled in the final marking.
					actionToTransition.clear();
					Iterator transitionIterator = transitions.iterator();
					boolean transitionTaken = false;
					while (transitionIterator.hasNext() && !transitionTaken) {
						Transition transition = (Transition)transitionIterator.next();
						// canFire is checked again on every scan, so a transition disabled by an
						// earlier firing in this round is passed over.
						if (transition.canFire()) {
							// Every action of an enabled controllable transition selects it.
							HashSet actions = transition.getActions();
							Iterator actionIterator = actions.iterator();
							boolean controllable = false;
							while (actionIterator.hasNext()) {
								String action = (String)actionIterator.next();
								controllable = true;
								idle = true;
								if (actionToTransition.containsKey(action)) {
									throw new RuntimeException("ERROR: more than one transition for action: "+actions);
								}
								// Two enabled transitions sharing an action name abort the game,
								// since the typed action must select exactly one.
								actionToTransition.put(action, transition);
							}
							if (!controllable) {
								transition.fire();
								// Text attached to the transition is shown as the game's response
								// to it.
								if (transition.hasOutput()) {
									System.out.println(transition.getOutput());
								}
								transitionTaken = true;
								idle = false;
							}
						}
					}
					// A scan that fires nothing leaves the marking as it is, even when no transition
					// is enabled.
					idle = !transitionTaken;
				}
				// check for losing inputs
				Iterator loseIterator = loseSets.iterator();
				// A lose set matches only when all its places are full; one matching set is enough
				// to lose.
				while (loseIterator.hasNext()) {
					Iterator losePlaceIterator = ((HashSet)loseIterator.next()).iterator();
					boolean losePossible = true;
					while (losePlaceIterator.hasNext() && losePossible) {
						Place place = (Place)losePlaceIterator.next();
						if (!place.isFull()) {
							losePossible = false;
						}
					}
					if (losePossible) {
						lost = true;
					}
				}
				// check for winning inputs
				Iterator winIterator = winSets.iterator();
				// Win sets are checked the same way. Both flags can be set in the same round; the
				// final message then reports a win because won is tested first.
				while (winIterator.hasNext()) {
					Iterator winPlaceIterator = ((HashSet)winIterator.next()).iterator();
					boolean winPossible = true;
					while (winPlaceIterator.hasNext() && winPossible) {
						Place place = (Place)winPlaceIterator.next();
						if (!place.isFull()) {
							winPossible = false;
						}
					}
					if (winPossible) {
						won = true;
					}
				}
				// With "-dp" or "-Dp", the full places are shown after uncontrollable transitions
				// have settled.
				if (placedebug) {
					printTruePlaces("After start:");
				}
				boolean valid = false;
				// Queries and rejected inputs loop back to the prompt without changing the
				// marking; only a valid action sets valid and ends the round.
				while (!valid && !won && !lost) {
					System.out.println();
					System.out.print("> ");
					System.out.flush();
					String input = null;
					try {
						// Reads one line from standard input; with "-fd" the line is echoed so a
						// transcript shows both sides.
						input = in.readLine();
						if (fullduplex) {
							System.out.println(input);
						}
					} catch (IOException e) {
						System.out.println("Error: in.readLine() "+e.getMessage());
						System.exit(0);
					}
					// Nets without any mutex groups use the boolean-per-place model; otherwise the
					// token model is used, or its variant with "-pc". Each query starts from the
					// current marking.
					if (input.equals("query win")) {
						if (mutexes.isEmpty() && emptyableMutexes.isEmpty()) {
							outputEfficientNuSMV(labelToPlace, transitions, axiom, winSets, loseSets, args[0], true);
						} else if (!pc_mutex) {
							outputTokenBasedNuSMV(labelToPlace, transitions, axiom, winSets, loseSets, mutexes, emptyableMutexes, args[0], true);
						} else{
							outputPCTokenBasedNuSMV(labelToPlace, transitions, axiom, winSets, loseSets, mutexes, emptyableMutexes, args[0], true);
						}
						continue;
					} else if (input.equals("query lose")) {
						if (mutexes.isEmpty() && emptyableMutexes.isEmpty()) {
							outputEfficientNuSMV(labelToPlace, transitions, axiom, winSets, loseSets, args[0], false);
						} else if (!pc_mutex) {
							outputTokenBasedNuSMV(labelToPlace, transitions, axiom, winSets, loseSets, mutexes, emptyableMutexes, args[0], false);
						} else {
							outputPCTokenBasedNuSMV(labelToPlace, transitions, axiom, winSets, loseSets, mutexes, emptyableMutexes, args[0], false);
						}
						continue;
					} else if (input.equals("query moves")) {
						System.out.println("Possible moves:");
						Iterator transitionIterator = transitions.iterator();
						int moveNumber = 1;
						while (transitionIterator.hasNext()) {
							Transition transition = (Transition)transitionIterator.next();
							if (transition.canFire()) {
								HashSet actions = transition.getActions();
								Iterator actionIter = actions.iterator();
								boolean actionExists = false;
								String action = null;
								while (actionIter.hasNext()) {
									action = (String)actionIter.next();
									actionExists = true;
								}
								if (!actionExists) {
									throw new RuntimeException("found enabled transition"+
											"while idle");
								}
								// output enabled actions
								System.out.println(" "+moveNumber+") "+action);
								moveNumber++;
							}
						}
						continue;
					} else {
						if (placedebug) {
							printTruePlaces("In:");
						}
						// Only actions of transitions enabled after the idle loop are in
						// actionToTransition. Any other input is rejected and the prompt repeats
						// without changing the marking.
						Transition transition = (Transition)actionToTransition.get(input);
						if (transition == null) {
							System.out.println("Sorry, try something else.");
						} else {
							valid = true;
							// Firing changes the marking; the next round settles any
							// uncontrollable transitions this enables before the end conditions
							// are checked.
							transition.fire();
							if (transition.hasOutput()) {
								System.out.println(transition.getOutput());
							}
						}
						if (placedebug) {
							printTruePlaces("Out:");
						}
					}
				}
			}
			// Reaching this point means the outer loop ended, which happens only when won or lost
			// is set.
			if (won) {
				System.out.println("You have won!");
			} else if (lost) {
				System.out.println("You have lost!");
			} else {
				throw new RuntimeException("impossible control flow");
			}
		} catch (Exception exception) {
			System.out.println("error: "+exception.getMessage());
		}
	}

	/**
	 * Prints the labels of all full places, after the prelude, as a bracketed comma-separated
	 * list, e.g. "In:[door_open, has_key]".
	 */
	public static void printTruePlaces(String prelude) {
		StringBuffer stringBuffer = new StringBuffer(prelude);
		stringBuffer.append("[");
		Iterator placeIterator = labelToPlace.values().iterator();
		boolean first = true;
		while (placeIterator.hasNext()) {
			Place place = (Place)placeIterator.next();
			// Full places whose label contains "_not_" are left out of the list.
			if (place.isFull() && (place.getLabel().indexOf("_not_") < 0)) {
				if (!first) {
					stringBuffer.append(", ");
				}
				stringBuffer.append(place.label);
				first = false;
			}
		}
		stringBuffer.append("]");
		System.out.println(stringBuffer.toString());
	}
}
