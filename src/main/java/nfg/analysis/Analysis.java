/*
 * Declares a visitor over a parse tree, with one case method for each node type. Composite nodes
 * have names starting with A, tokens have names starting with T, and Start and EOF get their own
 * cases. An implementation can give each node type its own behaviour without type checks.
 * Alongside the cases it keeps two per-node value slots, in and out, through which passes over the
 * tree can hand results between nodes.
 */
package nfg.analysis;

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
import nfg.node.Switch;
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

public interface Analysis extends Switch
{
    /**
     * The in and out slots are separate maps keyed by node. AnalysisAdapter treats storing null as
     * removing the entry, so a getter there cannot tell an unset slot from one set to null.
     */
    Object getIn(Node node);
    void setIn(Node node, Object o);
    Object getOut(Node node);
    void setOut(Node node, Object o);

    /**
     * Case methods run only when a caller invokes them. The declarations say nothing about walking
     * children, so an implementing class must visit subtrees itself.
     */
    void caseStart(Start node);
    void caseANfg(ANfg node);
    void caseAAxiom(AAxiom node);
    void caseAWin(AWin node);
    void caseALose(ALose node);
    void caseANormalMutex(ANormalMutex node);
    void caseAEmptyableMutex(AEmptyableMutex node);
    void caseAFragment(AFragment node);
    void caseATails(ATails node);
    void caseAContexts(AContexts node);
    void caseAHeads(AHeads node);
    void caseAActions(AActions node);
    void caseAOutput(AOutput node);
    void caseAOneNodes(AOneNodes node);
    void caseAManyNodes(AManyNodes node);
    void caseAOneStrings(AOneStrings node);
    void caseAManyStrings(AManyStrings node);
    /**
     * Token cases are declared too, including whitespace and comment pieces, so an analysis can
     * see every token and not only those that shape the tree.
     */
    void caseTNfg(TNfg node);
    void caseTAxiom(TAxiom node);
    void caseTWin(TWin node);
    void caseTLose(TLose node);
    void caseTMutex(TMutex node);
    void caseTEmptyable(TEmptyable node);
    void caseTFragment(TFragment node);
    void caseTTails(TTails node);
    void caseTHeads(THeads node);
    void caseTContexts(TContexts node);
    void caseTActions(TActions node);
    void caseTOutput(TOutput node);
    void caseTCommentStart(TCommentStart node);
    void caseTCommentText(TCommentText node);
    void caseTCommentStar(TCommentStar node);
    void caseTCommentSlash(TCommentSlash node);
    void caseTCommentEnd(TCommentEnd node);
    void caseTStringStart(TStringStart node);
    void caseTString(TString node);
    void caseTStringEnd(TStringEnd node);
    void caseTIdentifier(TIdentifier node);
    void caseTLBrace(TLBrace node);
    void caseTRBrace(TRBrace node);
    void caseTAssign(TAssign node);
    void caseTComma(TComma node);
    void caseTSemicolon(TSemicolon node);
    void caseTWhitespace(TWhitespace node);
    /**
     * The end-of-input token has its own case, apart from the other tokens.
     */
    void caseEOF(EOF node);
}
