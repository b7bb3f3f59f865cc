/*
 * Gives a do-nothing base for tree analyses. Every case method forwards to defaultCase, which is
 * empty, so a subclass overrides only the node types it handles, or overrides defaultCase to catch
 * all the rest. It implements the in and out slots as two Hashtables keyed by node, each created
 * on its first write. No case visits children, so a subclass that needs to walk the tree must do
 * so itself.
 */
package nfg.analysis;

import java.util.Hashtable;

import nfg.node.AActions;
import nfg.node.AAxiom;
import nfg.node.AContexts;
import nfg.node.AEmptyableMutex;
import nfg.node.AFragment;
import nfg.node.AHeads;
import nfg.node.ALose;
import nfg.node.AManyNodes;
import nfg.node.AManyStrings;
import nfg.node.ANfg;
import nfg.node.ANormalMutex;
import nfg.node.AOneNodes;
import nfg.node.AOneStrings;
import nfg.node.AOutput;
import nfg.node.ATails;
import nfg.node.AWin;
import nfg.node.EOF;
import nfg.node.Node;
import nfg.node.Start;
import nfg.node.TActions;
import nfg.node.TAssign;
import nfg.node.TAxiom;
import nfg.node.TComma;
import nfg.node.TCommentEnd;
import nfg.node.TCommentSlash;
import nfg.node.TCommentStar;
import nfg.node.TCommentStart;
import nfg.node.TCommentText;
import nfg.node.TContexts;
import nfg.node.TEmptyable;
import nfg.node.TFragment;
import nfg.node.THeads;
import nfg.node.TIdentifier;
import nfg.node.TLBrace;
import nfg.node.TLose;
import nfg.node.TMutex;
import nfg.node.TNfg;
import nfg.node.TOutput;
import nfg.node.TRBrace;
import nfg.node.TSemicolon;
import nfg.node.TString;
import nfg.node.TStringEnd;
import nfg.node.TStringStart;
import nfg.node.TTails;
import nfg.node.TWhitespace;
import nfg.node.TWin;

public class AnalysisAdapter implements Analysis
{
    /**
     * Stays null until the first setIn, and getIn treats that as an empty table.
     */
    private Hashtable in;
    /**
     * Separate from in and created the same lazy way, by the first setOut.
     */
    private Hashtable out;

    /**
     * Returns null both before any setIn and for a node with no entry. Once the table exists,
     * Hashtable.get throws NullPointerException for a null node.
     */
    public Object getIn(Node node)
    {
        if(this.in == null)
        {
            return null;
        }

        return this.in.get(node);
    }

    /**
     * A null value deletes the entry instead, since Hashtable rejects null values; so setIn(n,
     * null) followed by getIn(n) gives null. A null node throws NullPointerException from
     * Hashtable on both paths.
     */
    public void setIn(Node node, Object o)
    {
        if(this.in == null)
        {
            // Starts with capacity 1; Hashtable grows as entries are added.
            this.in = new Hashtable(1);
        }

        if(o != null)
        {
            this.in.put(node, o);
        }
        else
        {
            this.in.remove(node);
        }
    }

    /**
     * Same as getIn but over the separate out table, so a value stored with setIn is never
     * returned here.
     */
    public Object getOut(Node node)
    {
        if(this.out == null)
        {
            return null;
        }

        return this.out.get(node);
    }

    /**
     * Same rules as setIn: null removes the entry, and the table is created on the first call even
     * when that call only removes.
     */
    public void setOut(Node node, Object o)
    {
        if(this.out == null)
        {
            this.out = new Hashtable(1);
        }

        if(o != null)
        {
            this.out.put(node, o);
        }
        else
        {
            this.out.remove(node);
        }
    }

    /**
     * Each case below only calls defaultCase, so overriding defaultCase changes all of them at
     * once. Overriding one case bypasses defaultCase for that node type unless the override calls
     * it.
     */
    public void caseStart(Start node)
    {
        defaultCase(node);
    }

    public void caseANfg(ANfg node)
    {
        defaultCase(node);
    }

    public void caseAAxiom(AAxiom node)
    {
        defaultCase(node);
    }

    public void caseAWin(AWin node)
    {
        defaultCase(node);
    }

    public void caseALose(ALose node)
    {
        defaultCase(node);
    }

    public void caseANormalMutex(ANormalMutex node)
    {
        defaultCase(node);
    }

    public void caseAEmptyableMutex(AEmptyableMutex node)
    {
        defaultCase(node);
    }

    /**
     * The fragment, tails, contexts, heads, actions and output nodes all fall through to the same
     * empty default unless a subclass overrides their cases.
     */
    public void caseAFragment(AFragment node)
    {
        defaultCase(node);
    }

    public void caseATails(ATails node)
    {
        defaultCase(node);
    }

    public void caseAContexts(AContexts node)
    {
        defaultCase(node);
    }

    public void caseAHeads(AHeads node)
    {
        defaultCase(node);
    }

    public void caseAActions(AActions node)
    {
        defaultCase(node);
    }

    public void caseAOutput(AOutput node)
    {
        defaultCase(node);
    }

    /**
     * The list node cases, single and many, also route to defaultCase; nothing here descends into
     * their elements.
     */
    public void caseAOneNodes(AOneNodes node)
    {
        defaultCase(node);
    }

    public void caseAManyNodes(AManyNodes node)
    {
        defaultCase(node);
    }

    public void caseAOneStrings(AOneStrings node)
    {
        defaultCase(node);
    }

    public void caseAManyStrings(AManyStrings node)
    {
        defaultCase(node);
    }

    /**
     * Token cases also fall through to defaultCase, so a subclass that overrides defaultCase sees
     * tokens as well as composite nodes.
     */
    public void caseTNfg(TNfg node)
    {
        defaultCase(node);
    }

    public void caseTAxiom(TAxiom node)
    {
        defaultCase(node);
    }

    public void caseTWin(TWin node)
    {
        defaultCase(node);
    }

    public void caseTLose(TLose node)
    {
        defaultCase(node);
    }

    public void caseTMutex(TMutex node)
    {
        defaultCase(node);
    }

    public void caseTEmptyable(TEmptyable node)
    {
        defaultCase(node);
    }

    public void caseTFragment(TFragment node)
    {
        defaultCase(node);
    }

    public void caseTTails(TTails node)
    {
        defaultCase(node);
    }

    public void caseTHeads(THeads node)
    {
        defaultCase(node);
    }

    public void caseTContexts(TContexts node)
    {
        defaultCase(node);
    }

    public void caseTActions(TActions node)
    {
        defaultCase(node);
    }

    public void caseTOutput(TOutput node)
    {
        defaultCase(node);
    }

    /**
     * Comment pieces are handled like any other token, so an analysis that ignores them need not
     * override these cases.
     */
    public void caseTCommentStart(TCommentStart node)
    {
        defaultCase(node);
    }

    public void caseTCommentText(TCommentText node)
    {
        defaultCase(node);
    }

    public void caseTCommentStar(TCommentStar node)
    {
        defaultCase(node);
    }

    public void caseTCommentSlash(TCommentSlash node)
    {
        defaultCase(node);
    }

    public void caseTCommentEnd(TCommentEnd node)
    {
        defaultCase(node);
    }

    public void caseTStringStart(TStringStart node)
    {
        defaultCase(node);
    }

    public void caseTString(TString node)
    {
        defaultCase(node);
    }

    public void caseTStringEnd(TStringEnd node)
    {
        defaultCase(node);
    }

    public void caseTIdentifier(TIdentifier node)
    {
        defaultCase(node);
    }

    public void caseTLBrace(TLBrace node)
    {
        defaultCase(node);
    }

    public void caseTRBrace(TRBrace node)
    {
        defaultCase(node);
    }

    public void caseTAssign(TAssign node)
    {
        defaultCase(node);
    }

    public void caseTComma(TComma node)
    {
        defaultCase(node);
    }

    public void caseTSemicolon(TSemicolon node)
    {
        defaultCase(node);
    }

    /**
     * Whitespace tokens reach defaultCase too, which a catch-all override must allow for.
     */
    public void caseTWhitespace(TWhitespace node)
    {
        defaultCase(node);
    }

    /**
     * EOF is routed the same way, so an overridden defaultCase also receives the end-of-input
     * token.
     */
    public void caseEOF(EOF node)
    {
        defaultCase(node);
    }

    /**
     * Empty, so any node without an overriding case is ignored. Subclasses override it to give
     * every case they do not override one shared behaviour.
     */
    public void defaultCase(Node node)
    {
    }
}
