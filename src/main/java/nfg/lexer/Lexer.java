/*
 * Turns characters from a PushbackReader into tokens using a table-driven DFA. Its transition and
 * accept tables are read once from the classpath resource lexer.dat into static arrays that every
 * instance shares. Callers use peek or next, which call getToken and then the filter hook.
 * getToken reads characters, tracks line and column, follows the transitions for the current lexer
 * mode, remembers the longest accepted prefix, and unreads anything read past it. The accepted
 * token number picks a factory method and may switch the mode among NORMAL, COMMENT and STRING,
 * which decides the tables used for the following token.
 */
package nfg.lexer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PushbackReader;

import nfg.node.EOF;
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
import nfg.node.Token;

public class Lexer
{
    /**
     * One-token lookahead slot: peek fills it and next empties it. While it is null, the next peek
     * or next call scans new input.
     */
    protected Token token;
    /**
     * Current lexer mode. Its id selects the rows of gotoTable and accept that getToken uses, and
     * the accepting case may replace it after each token.
     */
    protected State state = State.NORMAL;
    private PushbackReader in;
    /**
     * Zero-based line counter; tokens and errors report it as line + 1.
     */
    private int line;
    /**
     * Zero-based column within the current line. It resets to 0 on each line break, goes up once
     * for every other character, and is reported as pos + 1.
     */
    private int pos;
    /**
     * Set after a carriage return, so that a line feed right after it is taken as part of the same
     * break and does not count a second line.
     */
    private boolean cr;
    /**
     * Latched once read returns -1, so later getChar calls return -1 without reading the reader
     * again. Every unread clears it, because characters are then available again.
     */
    private boolean eof;
    /**
     * Every character read for the token being scanned, including any read past the last accepted
     * prefix. It is cleared at the start of each getToken call.
     */
    private final StringBuffer text = new StringBuffer();

    /**
     * Hook run after each token that peek or next reads. A subclass can inspect or replace the
     * token, and setting token to null makes the caller scan another, which drops that token.
     */
    protected void filter() throws LexerException, IOException
    {
        // Do nothing
    }

    /**
     * The tables are static and loaded only while gotoTable is null, so only the first constructed
     * instance reads lexer.dat; later instances reuse the arrays.
     */
    public Lexer(PushbackReader in)
    {
        this.in = in;
        if (gotoTable == null)
        {
            try
            {
                // Class.getResourceAsStream resolves the name relative to the nfg.lexer package.
                DataInputStream s =
                    new DataInputStream(new BufferedInputStream(
                            Lexer.class.getResourceAsStream("lexer.dat")));

                // Read the gotoTable
                gotoTable = new int[s.readInt()][][][];
                // Layout: the number of lexer modes; then, per mode, the number of DFA states;
                // then, per state, the number of transitions, each stored as three ints (lowest
                // char, highest char, target state).
                for (int i = 0; i < gotoTable.length; i++)
                {
                    gotoTable[i] = new int[s.readInt()][][];
                    for (int j = 0; j < gotoTable[i].length; j++)
                    {
                        // Each transition gets exactly three columns, which getToken reads as
                        // trans[0], trans[1] and trans[2].
                        gotoTable[i][j] = new int[s.readInt()][3];
                        for (int k = 0; k < gotoTable[i][j].length; k++)
                        {
                            for (int l = 0; l < 3; l++)
                            {
                                gotoTable[i][j][k][l] = s.readInt();
                            }
                        }
                    }
                }

                // Read the accept table
                accept = new int[s.readInt()][];
                // Accept table: for each mode, one int per DFA state giving the token number that
                // state accepts, or -1 if it accepts none.
                for (int i = 0; i < accept.length; i++)
                {
                    accept[i] = new int[s.readInt()];
                    for (int j = 0; j < accept[i].length; j++)
                    {
                        accept[i][j] = s.readInt();
                    }
                }
                s.close();
            }
            catch (Exception e)
            {
                // Any exception while loading becomes this unchecked exception, for example a
                // missing resource or data that ends early.
                throw new RuntimeException("The file \"lexer.dat\" is either " +
                        "missing or corrupted.");
            }
        }
    }

    /**
     * Returns the buffered token without consuming it, so repeated calls give the same object
     * until next is called.
     */
    public Token peek() throws LexerException, IOException
    {
        // Loops because filter may set token back to null to skip a token.
        while (token == null)
        {
            token = getToken();
            filter();
        }
        return token;
    }

    /**
     * Same fill loop as peek, but it then hands the token out and empties the slot so the
     * following call scans fresh input.
     */
    public Token next() throws LexerException, IOException
    {
        while (this.token == null)
        {
            this.token = getToken();
            filter();
        }
        Token token = this.token;
        this.token = null;
        return token;
    }

    /**
     * Finds the longest input prefix the DFA accepts. It keeps reading while a transition exists,
     * then emits the last accepted prefix and returns the surplus characters to the reader.
     */
    protected Token getToken() throws IOException, LexerException
    {
        // Every token starts from DFA state 0 of the current mode's table.
        int dfaState = 0;

        // Save current line and pos; tokens and errors are reported at the start position
        int oldPos = this.pos;
        int oldLine = this.line;

        // Last accepting point: the DFA state, its token number, the characters consumed so far,
        // and the line and column after them. A value of -1 means nothing has been accepted yet.
        int lastAccept = -1;
        int lastAcceptToken = -1;
        int lastAcceptLength = -1;
        int lastAcceptPos = -1;
        int lastAcceptLine = -1;

        // The tables are captured once per call, so a mode change made while returning this token
        // only takes effect on the next call.
        int[][][] gotoT = gotoTable[state.id()];
        int[] accept = Lexer.accept[state.id()];

        // Clear the text buffer
        this.text.setLength(0);

        // Each pass consumes one character. The loop ends by returning a token, or by breaking
        // when no prefix has been accepted.
        while (true)
        {
            // take a char
            int c = getChar();
            if (c != -1)
            {
                // compute pos and line count
                switch (c)
                {
                case '\r':
                    this.line++;
                    this.pos = 0;
                    this.cr = true;
                    break;
                case '\n':
                    if (this.cr)
                    {
                        this.cr = false;
                    }
                    else
                    {
                        this.line++;
                        this.pos = 0;
                    }
                    break;
                // This branch also clears cr, so a line feed that follows any other character
                // counts as a new line.
                default:
                    this.pos++;
                    this.cr = false;
                    break;
                }
                // text holds everything read, even past the final match, so pushBack can return
                // the surplus.
                this.text.append((char) c);

                // Binary-searches the current row for the range that contains c. A target below -1
                // means the search goes on in row -2 - target with the same character (-3 gives
                // row 1), and -1 means there is no transition.
                do
                {
                    // A value below -1 encodes another row to search with the same char
                    int row = dfaState < -1 ? -2 - dfaState : dfaState;
                    // Stays -1 if no range in the row contains c.
                    dfaState = -1;

                    int[][] dfaRow = gotoT[row];

                    // The search needs each row's ranges sorted in ascending order without
                    // overlap; comparing c with both bounds halves the interval on each step.
                    int low = 0;
                    int high = dfaRow.length - 1;

                    while (low <= high)
                    {
                        int middle = (low + high) / 2;

                        int[] trans = dfaRow[middle];

                        if (c < trans[0])
                        {
                            high = middle - 1;
                        }
                        else if (c > trans[1])
                        {
                            low = middle + 1;
                        }
                        else
                        {
                            // We have found an entry for the current state.
                            dfaState = trans[2];
                            break;
                        }
                    }
                } while (dfaState < -1);
            }
            else
            {
                // End of input is treated as a failed transition, so the longest match so far is
                // emitted, or the loop ends.
                dfaState = -1;
            }

            // The state is still live: record it if it accepts, then keep reading in case a longer
            // match exists.
            if (dfaState >= 0)
            {
                if (accept[dfaState] != -1)
                {
                    lastAccept = dfaState;
                    lastAcceptToken = accept[dfaState];
                    // The length is saved, not just the state, so that characters read after this
                    // point can be given back once the DFA overshoots.
                    lastAcceptLength = this.text.length();
                    lastAcceptPos = this.pos;
                    lastAcceptLine = this.line;
                }
                continue;
            }

            // No prefix was accepted: fall through to the error or EOF handling below.
            if (lastAccept == -1)
            {
                break;
            }

            switch (lastAcceptToken)
            {
            // Every case follows this pattern. It creates the token at its 1-based start, unreads
            // the characters beyond the accepted length, restores line and pos to their values at
            // the accept, and may change mode. Example: accepted at 3 characters but 5 were read,
            // so the characters at indexes 4 and 3 are unread and the next call reads them again
            // in order.
            case 0:
                {
                    Token result = createNfg(oldLine + 1, oldPos + 1);
                    pushBack(lastAcceptLength);
                    this.pos = lastAcceptPos;
                    this.line = lastAcceptLine;
                    // The mode changes only when the current mode id matches a case; otherwise
                    // state keeps its value.
                    switch (state.id())
                    {
                    case 0:
                        {
                            this.state = State.NORMAL;
                        }
                        break;
                    }
                    return result;
                }

            case 1:
                {
                    Token result = createAxiom(oldLine + 1, oldPos + 1);
                    pushBack(lastAcceptLength);
                    this.pos = lastAcceptPos;
                    this.line = lastAcceptLine;
                    switch (state.id())
                    {
                    case 0:
                        {
                            this.state = State.NORMAL;
                        }
                        break;
                    }
                    return result;
                }

            case 2:
                {
                    Token result = createWin(oldLine + 1, oldPos + 1);
                    pushBack(lastAcceptLength);
                    this.pos = lastAcceptPos;
                    this.line = lastAcceptLine;
                    switch (state.id())
                    {
                    case 0:
                        {
                            this.state = State.NORMAL;
                        }
                        break;
                    }
                    return result;
                }

            case 3:
                {
                    Token result = createLose(oldLine + 1, oldPos + 1);
                    pushBack(lastAcceptLength);
                    this.pos = lastAcceptPos;
                    this.line = lastAcceptLine;
                    switch (state.id())
                    {
                    case 0:
                        {
                            this.state = State.NORMAL;
                        }
                        break;
                    }
                    return result;
                }

            case 4:
                {
                    Token result = createMutex(oldLine + 1, oldPos + 1);
                    pushBack(lastAcceptLength);
                    this.pos = lastAcceptPos;
                    this.line = lastAcceptLine;
                    switch (state.id())
                    {
                    case 0:
                        {
                            this.state = State.NORMAL;
                        }
                        break;
                    }
                    return result;
                }

            case 5:
                {
                    Token result = createEmptyable(oldLine + 1, oldPos + 1);
                    pushBack(lastAcceptLength);
                    this.pos = lastAcceptPos;
                    this.line = lastAcceptLine;
                    switch (state.id())
                    {
                    case 0:
                        {
                            this.state = State.NORMAL;
                        }
                        break;
                    }
                    return result;
                }

            case 6:
                {
                    Token result = createFragment(oldLine + 1, oldPos + 1);
                    pushBack(lastAcceptLength);
                    this.pos = lastAcceptPos;
                    this.line = lastAcceptLine;
                    switch (state.id())
                    {
                    case 0:
                        {
                            this.state = State.NORMAL;
                        }
                        break;
                    }
                    return result;
                }

            case 7:
                {
                    Token result = createTails(oldLine + 1, oldPos + 1);
                    pushBack(lastAcceptLength);
                    this.pos = lastAcceptPos;
                    this.line = lastAcceptLine;
                    switch (state.id())
                    {
                    case 0:
                        {
                            this.state = State.NORMAL;
                        }
                        break;
                    }
                    return result;
                }

            case 8:
                {
                    Token result = createHeads(oldLine + 1, oldPos + 1);
                    pushBack(lastAcceptLength);
                    this.pos = lastAcceptPos;
                    this.line = lastAcceptLine;
                    switch (state.id())
                    {
                    case 0:
                        {
                            this.state = State.NORMAL;
                        }
                        break;
                    }
                    return result;
                }

            case 9:
                {
                    Token result = createContexts(oldLine + 1, oldPos + 1);
                    pushBack(lastAcceptLength);
                    this.pos = lastAcceptPos;
                    this.line = lastAcceptLine;
                    switch (state.id())
                    {
                    case 0:
                        {
                            this.state = State.NORMAL;
                        }
                        break;
                    }
                    return result;
                }

            case 10:
                {
                    Token result = createActions(oldLine + 1, oldPos + 1);
                    pushBack(lastAcceptLength);
                    this.pos = lastAcceptPos;
                    this.line = lastAcceptLine;
                    switch (state.id())
                    {
                    case 0:
                        {
                            this.state = State.NORMAL;
                        }
                        break;
                    }
                    return result;
                }

            case 11:
                {
                    Token result = createOutput(oldLine + 1, oldPos + 1);
                    pushBack(lastAcceptLength);
                    this.pos = lastAcceptPos;
                    this.line = lastAcceptLine;
                    switch (state.id())
                    {
                    case 0:
                        {
                            this.state = State.NORMAL;
                        }
                        break;
                    }
                    return result;
                }

            case 12:
                {
                    Token result = createCommentStart(oldLine + 1, oldPos + 1);
                    pushBack(lastAcceptLength);
                    this.pos = lastAcceptPos;
                    this.line = lastAcceptLine;
                    // In NORMAL mode, a comment start switches to COMMENT, so the tokens that
                    // follow are scanned with the comment tables.
                    switch (state.id())
                    {
                    case 0:
                        {
                            this.state = State.COMMENT;
                        }
                        break;
                    }
                    return result;
                }

            case 13:
                {
                    // getText copies only the accepted prefix, never the overshoot that pushBack
                    // returns.
                    Token result = createCommentText(getText(lastAcceptLength), oldLine + 1, oldPos + 1);
                    pushBack(lastAcceptLength);
                    this.pos = lastAcceptPos;
                    this.line = lastAcceptLine;
                    switch (state.id())
                    {
                    case 1:
                        {
                            this.state = State.COMMENT;
                        }
                        break;
                    }
                    return result;
                }

            case 14:
                {
                    Token result = createCommentStar(oldLine + 1, oldPos + 1);
                    pushBack(lastAcceptLength);
                    this.pos = lastAcceptPos;
                    this.line = lastAcceptLine;
                    switch (state.id())
                    {
                    case 1:
                        {
                            this.state = State.COMMENT;
                        }
                        break;
                    }
                    return result;
                }

            case 15:
                {
                    Token result = createCommentSlash(oldLine + 1, oldPos + 1);
                    pushBack(lastAcceptLength);
                    this.pos = lastAcceptPos;
                    this.line = lastAcceptLine;
                    switch (state.id())
                    {
                    case 1:
                        {
                            this.state = State.COMMENT;
                        }
                        break;
                    }
                    return result;
                }

            case 16:
                {
                    Token result = createCommentEnd(oldLine + 1, oldPos + 1);
                    pushBack(lastAcceptLength);
                    this.pos = lastAcceptPos;
                    this.line = lastAcceptLine;
                    // A comment end is the token that moves COMMENT mode back to NORMAL.
                    switch (state.id())
                    {
                    case 1:
                        {
                            this.state = State.NORMAL;
                        }
                        break;
                    }
                    return result;
                }

            case 17:
                {
                    Token result = createStringStart(oldLine + 1, oldPos + 1);
                    pushBack(lastAcceptLength);
                    this.pos = lastAcceptPos;
                    this.line = lastAcceptLine;
                    // In NORMAL mode, a string start switches to STRING until a string end is
                    // accepted.
                    switch (state.id())
                    {
                    case 0:
                        {
                            this.state = State.STRING;
                        }
                        break;
                    }
                    return result;
                }

            case 18:
                {
                    // Carries the matched string content as its text, read with the STRING tables.
                    Token result = createString(getText(lastAcceptLength), oldLine + 1, oldPos + 1);
                    pushBack(lastAcceptLength);
                    this.pos = lastAcceptPos;
                    this.line = lastAcceptLine;
                    switch (state.id())
                    {
                    case 2:
                        {
                            this.state = State.STRING;
                        }
                        break;
                    }
                    return result;
                }

            case 19:
                {
                    Token result = createStringEnd(oldLine + 1, oldPos + 1);
                    pushBack(lastAcceptLength);
                    this.pos = lastAcceptPos;
                    this.line = lastAcceptLine;
                    // A string end moves STRING mode back to NORMAL.
                    switch (state.id())
                    {
                    case 2:
                        {
                            this.state = State.NORMAL;
                        }
                        break;
                    }
                    return result;
                }

            case 20:
                {
                    // Identifiers keep their lexeme; keyword tokens are built without text.
                    Token result = createIdentifier(getText(lastAcceptLength), oldLine + 1, oldPos + 1);
                    pushBack(lastAcceptLength);
                    this.pos = lastAcceptPos;
                    this.line = lastAcceptLine;
                    switch (state.id())
                    {
                    case 0:
                        {
                            this.state = State.NORMAL;
                        }
                        break;
                    }
                    return result;
                }

            case 21:
                {
                    Token result = createLBrace(oldLine + 1, oldPos + 1);
                    pushBack(lastAcceptLength);
                    this.pos = lastAcceptPos;
                    this.line = lastAcceptLine;
                    switch (state.id())
                    {
                    case 0:
                        {
                            this.state = State.NORMAL;
                        }
                        break;
                    }
                    return result;
                }

            case 22:
                {
                    Token result = createRBrace(oldLine + 1, oldPos + 1);
                    pushBack(lastAcceptLength);
                    this.pos = lastAcceptPos;
                    this.line = lastAcceptLine;
                    switch (state.id())
                    {
                    case 0:
                        {
                            this.state = State.NORMAL;
                        }
                        break;
                    }
                    return result;
                }

            case 23:
                {
                    Token result = createAssign(oldLine + 1, oldPos + 1);
                    pushBack(lastAcceptLength);
                    this.pos = lastAcceptPos;
                    this.line = lastAcceptLine;
                    switch (state.id())
                    {
                    case 0:
                        {
                            this.state = State.NORMAL;
                        }
                        break;
                    }
                    return result;
                }

            case 24:
                {
                    Token result = createComma(oldLine + 1, oldPos + 1);
                    pushBack(lastAcceptLength);
                    this.pos = lastAcceptPos;
                    this.line = lastAcceptLine;
                    switch (state.id())
                    {
                    case 0:
                        {
                            this.state = State.NORMAL;
                        }
                        break;
                    }
                    return result;
                }

            case 25:
                {
                    Token result = createSemicolon(oldLine + 1, oldPos + 1);
                    pushBack(lastAcceptLength);
                    this.pos = lastAcceptPos;
                    this.line = lastAcceptLine;
                    switch (state.id())
                    {
                    case 0:
                        {
                            this.state = State.NORMAL;
                        }
                        break;
                    }
                    return result;
                }

            case 26:
                {
                    // Whitespace comes back as a token rather than being skipped; filter is where
                    // a subclass could drop it.
                    Token result = createWhitespace(getText(lastAcceptLength), oldLine + 1, oldPos + 1);
                    pushBack(lastAcceptLength);
                    this.pos = lastAcceptPos;
                    this.line = lastAcceptLine;
                    switch (state.id())
                    {
                    case 0:
                        {
                            this.state = State.NORMAL;
                        }
                        break;
                    }
                    return result;
                }

            default:
                continue;
            }
        }

        // Reached only when no prefix was accepted. If characters were read, the error names the
        // start position and all of them, e.g. "[3,5] Unknown token: ...". An empty buffer means
        // input has ended, and because eof stays latched, every later call also returns EOF.
        if (this.text.length() > 0)
        {
            throw new LexerException("[" +
               (oldLine + 1) + "," + (oldPos + 1) + "]" +
               " Unknown token: " + this.text);
        }
        return new EOF(oldLine + 1, oldPos + 1);
    }

    /**
     * The factories are package-private. Each builds one token type at the 1-based start position;
     * those taking a String receive the accepted lexeme from getText.
     */
    Token createNfg(int line, int pos)
    {
        return new TNfg(line, pos);
    }

    Token createAxiom(int line, int pos)
    {
        return new TAxiom(line, pos);
    }

    Token createWin(int line, int pos)
    {
        return new TWin(line, pos);
    }

    Token createLose(int line, int pos)
    {
        return new TLose(line, pos);
    }

    Token createMutex(int line, int pos)
    {
        return new TMutex(line, pos);
    }

    Token createEmptyable(int line, int pos)
    {
        return new TEmptyable(line, pos);
    }

    Token createFragment(int line, int pos)
    {
        return new TFragment(line, pos);
    }

    Token createTails(int line, int pos)
    {
        return new TTails(line, pos);
    }

    Token createHeads(int line, int pos)
    {
        return new THeads(line, pos);
    }

    Token createContexts(int line, int pos)
    {
        return new TContexts(line, pos);
    }

    Token createActions(int line, int pos)
    {
        return new TActions(line, pos);
    }

    Token createOutput(int line, int pos)
    {
        return new TOutput(line, pos);
    }

    Token createCommentStart(int line, int pos)
    {
        return new TCommentStart(line, pos);
    }

    /**
     * Comment text is one of the four token kinds that carry their matched characters.
     */
    Token createCommentText(String text, int line, int pos)
    {
        return new TCommentText(text, line, pos);
    }

    Token createCommentStar(int line, int pos)
    {
        return new TCommentStar(line, pos);
    }

    Token createCommentSlash(int line, int pos)
    {
        return new TCommentSlash(line, pos);
    }

    Token createCommentEnd(int line, int pos)
    {
        return new TCommentEnd(line, pos);
    }

    Token createStringStart(int line, int pos)
    {
        return new TStringStart(line, pos);
    }

    Token createString(String text, int line, int pos)
    {
        return new TString(text, line, pos);
    }

    Token createStringEnd(int line, int pos)
    {
        return new TStringEnd(line, pos);
    }

    Token createIdentifier(String text, int line, int pos)
    {
        return new TIdentifier(text, line, pos);
    }

    Token createLBrace(int line, int pos)
    {
        return new TLBrace(line, pos);
    }

    Token createRBrace(int line, int pos)
    {
        return new TRBrace(line, pos);
    }

    Token createAssign(int line, int pos)
    {
        return new TAssign(line, pos);
    }

    Token createComma(int line, int pos)
    {
        return new TComma(line, pos);
    }

    Token createSemicolon(int line, int pos)
    {
        return new TSemicolon(line, pos);
    }

    Token createWhitespace(String text, int line, int pos)
    {
        return new TWhitespace(text, line, pos);
    }

    /**
     * Returns the next character code, or -1 at end of input, after which the reader is not read
     * again until characters are unread.
     */
    private int getChar() throws IOException
    {
        if (this.eof)
        {
            // eof
            return -1;
        }

        int result = this.in.read();
        if (result == -1)
        {
            this.eof = true;
        }
        return result;
    }

    /**
     * Unreads from the end of the buffer backwards so the characters come out again in their
     * original order. The reader's pushback buffer must hold that many characters, or
     * PushbackReader.unread throws IOException.
     */
    private void pushBack(int acceptLength) throws IOException
    {
        for (int i = this.text.length() - 1; i >= acceptLength; i--)
        {
            this.eof = false;
            this.in.unread(this.text.charAt(i));
        }
    }

    /**
     * Puts a token's text back into the input and rewinds line and pos to the token's start,
     * turning its 1-based position back into zero-based counters. The next scan then reads the
     * token again; the lookahead slot is left as it is.
     */
    protected void unread(Token token) throws IOException
    {
        String text = token.getText();
        for (int i = text.length() - 1; i >= 0; i--)
        {
            this.eof = false;
            this.in.unread(text.charAt(i));
        }
        this.pos = token.getPos() - 1;
        this.line = token.getLine() - 1;
    }

    /**
     * Copies the first acceptLength characters of text, which is the lexeme of the accepted token.
     */
    private String getText(int acceptLength)
    {
        StringBuffer s = new StringBuffer(acceptLength);
        for (int i = 0; i < acceptLength; i++)
        {
            s.append(this.text.charAt(i));
        }
        return s.toString();
    }

    // Loaded once from lexer.dat
    private static int[][][][] gotoTable;
    /**
     * Filled by the first constructor together with gotoTable and indexed first by mode id, then
     * by DFA state.
     */
    private static int[][] accept;

    /**
     * The constructor is private, so these three constants are the only modes; their ids 0, 1 and
     * 2 index the tables and match the mode switch cases in getToken.
     */
    public static class State
    {
        public static final State NORMAL = new State(0);
        public static final State COMMENT = new State(1);
        public static final State STRING = new State(2);

        private int id;

        private State(int id)
        {
            this.id = id;
        }

        /**
         * Used as the first index into gotoTable and accept and as the value tested when switching
         * modes.
         */
        public int id()
        {
            return this.id;
        }
    }
}
