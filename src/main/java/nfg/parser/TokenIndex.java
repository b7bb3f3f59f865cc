/*
 * Maps each token class below to a fixed integer from 0 to 21 through visitor double dispatch, so
 * the result is read from index once a token's case method has run. Each case only overwrites
 * index, so one instance can be reused across tokens. Nothing resets it, so visiting a token with
 * no case here leaves the previous token's number in place.
 */
package nfg.parser;

import nfg.analysis.AnalysisAdapter;
import nfg.node.EOF;
import nfg.node.TActions;
import nfg.node.TAssign;
import nfg.node.TAxiom;
import nfg.node.TComma;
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
import nfg.node.TWin;

class TokenIndex extends AnalysisAdapter
{
    /**
     * Package-private so code in this package reads it directly. It starts at 0, the same value
     * TNfg sets, so an instance that has visited nothing cannot be told apart from one that
     * visited TNfg.
     */
    int index;

    @Override
    public void caseTNfg(TNfg node)
    {
        this.index = 0;
    }

    @Override
    public void caseTAxiom(TAxiom node)
    {
        this.index = 1;
    }

    @Override
    public void caseTWin(TWin node)
    {
        this.index = 2;
    }

    @Override
    public void caseTLose(TLose node)
    {
        this.index = 3;
    }

    @Override
    public void caseTMutex(TMutex node)
    {
        this.index = 4;
    }

    @Override
    public void caseTEmptyable(TEmptyable node)
    {
        this.index = 5;
    }

    @Override
    public void caseTFragment(TFragment node)
    {
        this.index = 6;
    }

    @Override
    public void caseTTails(TTails node)
    {
        this.index = 7;
    }

    @Override
    public void caseTHeads(THeads node)
    {
        this.index = 8;
    }

    @Override
    public void caseTContexts(TContexts node)
    {
        this.index = 9;
    }

    @Override
    public void caseTActions(TActions node)
    {
        this.index = 10;
    }

    @Override
    public void caseTOutput(TOutput node)
    {
        this.index = 11;
    }

    /**
     * A string takes three consecutive numbers: its start marker gets 12, its content gets 13 and
     * its end marker gets 14.
     */
    @Override
    public void caseTStringStart(TStringStart node)
    {
        this.index = 12;
    }

    @Override
    public void caseTString(TString node)
    {
        this.index = 13;
    }

    @Override
    public void caseTStringEnd(TStringEnd node)
    {
        this.index = 14;
    }

    @Override
    public void caseTIdentifier(TIdentifier node)
    {
        this.index = 15;
    }

    @Override
    public void caseTLBrace(TLBrace node)
    {
        this.index = 16;
    }

    @Override
    public void caseTRBrace(TRBrace node)
    {
        this.index = 17;
    }

    @Override
    public void caseTAssign(TAssign node)
    {
        this.index = 18;
    }

    @Override
    public void caseTComma(TComma node)
    {
        this.index = 19;
    }

    @Override
    public void caseTSemicolon(TSemicolon node)
    {
        this.index = 20;
    }

    /**
     * End of input gets the highest number, 21, so the numbers cover 22 token classes in all.
     */
    @Override
    public void caseEOF(EOF node)
    {
        this.index = 21;
    }
}
