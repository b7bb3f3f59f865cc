/*
 * Models one transition of a net of places, where each place is either full or empty. The
 * transition may fire when all its tail and context places are full and each head place is empty
 * or is itself a tail or context. Firing empties the tails and fills the heads, and unfire puts
 * them back. Contexts are tested but never changed by firing. Actions and output are only stored
 * and handed to callers.
 */
package nfg;

import java.util.HashSet;
import java.util.Iterator;

public class Transition {
    /**
     * Read as Place objects; all must be full before firing, and fire empties each one.
     */
    HashSet tails;
    /**
     * Places that must be full for canFire but that fire and unfire leave as they are.
     */
    HashSet contexts;
    /**
     * Places filled by fire; each must start empty unless it is also a tail or a context.
     */
    HashSet heads;
    HashSet actions;
    /**
     * Null means no output, which is what hasOutput reports.
     */
    String output;

    public Transition(HashSet tails, HashSet contexts, HashSet heads, HashSet actions, String output) {
        this.tails = tails;
        this.contexts = contexts;
        this.heads = heads;
        this.actions = actions;
        this.output = output;
    }

    /**
     * Returns false at the first empty tail or context. A full head is allowed only when it is
     * also a tail or context: for a tail, fire empties it and then refills it, and for a context
     * it is already full and stays so. Example: tails {a}, heads {a}, a full gives true, and after
     * fire a is full again.
     */
    public boolean canFire() {
        for (Iterator i = tails.iterator(); i.hasNext();) {
            if (!((Place)i.next()).isFull()) { return false; }
        }
        for (Iterator i = contexts.iterator(); i.hasNext();) {
            if (!((Place)i.next()).isFull()) { return false; }
        }
        for (Iterator i = heads.iterator(); i.hasNext();) {
            Place p = (Place)i.next();
            if (p.isFull() && !contexts.contains(p) && !tails.contains(p)) { return false; }
        }
        return true;
    }

    public HashSet getActions() {
        return actions;
    }
    public HashSet getTails() {
        return tails;
    }
    public HashSet getContexts() {
        return contexts;
    }
    public HashSet getHeads() {
        return heads;
    }
    public boolean hasOutput() {
        return (output != null);
    }
    public String getOutput() {
        return output;
    }

    /**
     * Does not call canFire itself, so the caller must check it first; the mismatch messages below
     * print only in debug mode, and the places change regardless. Tails are emptied before heads
     * are filled, so a place in both sets ends up full.
     */
    public void fire() {
        if (Main.debug) System.out.println(toString());

        for (Iterator i = tails.iterator(); i.hasNext();) {
            Place p = (Place)i.next();
            if (!p.isFull() && Main.debug) System.out.println("ERROR: can't fire this transition: input set not full");
            p.empty();
        }
        for (Iterator i = heads.iterator(); i.hasNext();) {
            Place p = (Place)i.next();
            if (p.isFull() && Main.debug) System.out.println("ERROR: can't fire this transition: output set not empty");
            p.fill();
        }
    }

    // undo firing
    public void unfire() {
        // Restores the state from before firing only when the places are as fire left them.
        if (Main.debug) System.out.println(toString());

        // This reverses fire: heads are emptied before tails are refilled, so a place in both sets
        // ends up full again. A head that is also a context was full before firing and stays so.
        for (Iterator i = heads.iterator(); i.hasNext();) {
            Place p = (Place)i.next();
            if (!contexts.contains(p)) p.empty();
        }
        for (Iterator i = tails.iterator(); i.hasNext();) {
            ((Place)i.next()).fill();
        }
    }

    //////////////// Debugging Method ////////////////
    public String toString() {
        // One labelled line per non-null field, using each set's own toString; the output line
        // ends with a blank line.
        StringBuffer sb = new StringBuffer();
        if (tails != null)
            sb.append("tails: " + tails.toString() + "\n");
        if (contexts != null)
            sb.append("contexts: " + contexts.toString() + "\n");
        if (heads != null)
            sb.append("heads: " + heads.toString() + "\n");
        if (actions != null)
            sb.append("actions: " + actions.toString() + "\n");
        if (output != null)
            sb.append("output: " + output.toString() + "\n\n");
        return sb.toString();
    }
}
