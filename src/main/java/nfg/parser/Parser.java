/*
 * Drives a table-based shift-reduce parse that turns the token stream from a Lexer into a tree
 * rooted at Start. The first constructed Parser fills static action, goto and error tables from
 * the parser.dat resource, and later instances reuse them. parse then loops: it sets aside tokens
 * the grammar gives no index, finds the action for the current state and lookahead by binary
 * search, and then shifts the token, reduces with one of the newN builders, accepts at end of
 * input, or throws ParserException. The state stack is a list iterator whose cursor marks the top,
 * and push, pop and state all move that cursor. So each newN must pop exactly its right-hand side
 * before goTo reads the state it uncovered.
 */
package nfg.parser;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import nfg.analysis.Analysis;
import nfg.analysis.AnalysisAdapter;
import nfg.lexer.Lexer;
import nfg.lexer.LexerException;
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
import nfg.node.NodeCast;
import nfg.node.PActions;
import nfg.node.PAxiom;
import nfg.node.PContexts;
import nfg.node.PFragment;
import nfg.node.PHeads;
import nfg.node.PLose;
import nfg.node.PMutex;
import nfg.node.PNfg;
import nfg.node.PNodes;
import nfg.node.POutput;
import nfg.node.PStrings;
import nfg.node.PTails;
import nfg.node.PWin;
import nfg.node.Start;
import nfg.node.Switchable;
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
import nfg.node.Token;
import nfg.node.TypedLinkedList;
import nfg.node.X1PFragment;
import nfg.node.X1PLose;
import nfg.node.X1PMutex;
import nfg.node.X1PWin;
import nfg.node.X2PFragment;
import nfg.node.X2PLose;
import nfg.node.X2PMutex;
import nfg.node.X2PWin;
import nfg.node.XPFragment;
import nfg.node.XPLose;
import nfg.node.XPMutex;
import nfg.node.XPWin;

/**
 * Per-instance fields hold the stack, the converter and the last-seen lookahead, while the four
 * static tables are shared by every instance once loaded.
 */
public class Parser
{
    /**
     * Collects each run of tokens whose index is -1 and stores it, through setIn, against the
     * indexed token that follows the run.
     */
    public final Analysis ignoredTokens = new AnalysisAdapter();

    /**
     * Node most recently passed to push; filter sees it here and may replace it before push stores
     * it on the stack.
     */
    protected Node node;

    private final Lexer lexer;
    /**
     * Elements before the cursor are live stack entries, and the one just before the cursor is the
     * top. Popped entries stay in the list after the cursor and push overwrites them in place, so
     * the list only grows to the deepest stack reached.
     */
    private final ListIterator stack = new LinkedList().listIterator();
    /**
     * State number of the most recent shift, set in parse right after each SHIFT push.
     */
    private int last_shift;
    /**
     * Position, line and token of the lookahead, saved at the start of each loop pass; the ERROR
     * branch builds its message from these.
     */
    private int last_pos;
    private int last_line;
    private Token last_token;
    /**
     * Visitor whose index field receives the terminal index of a token; see index.
     */
    private final TokenIndex converter = new TokenIndex();
    /**
     * Scratch pair filled for each lookahead: slot 0 is the action kind and slot 1 its argument,
     * which is a target state, a production number or an error index depending on the kind.
     */
    private final int[] action = new int[2];

    /**
     * Action kinds as stored in column 1 of actionTable rows and switched on in parse.
     */
    private static final int SHIFT = 0;
    private static final int REDUCE = 1;
    private static final int ACCEPT = 2;
    private static final int ERROR = 3;

    /**
     * Rows of three ints per state: terminal index, action kind, argument. Row 0 carries the
     * default action used when no other row matches, and rows 1 onward must be sorted by terminal
     * index for the binary search in parse.
     */
    private static int[][][] actionTable;

    /**
     * Rows of two ints per nonterminal goto index: current state, then the state to enter after
     * the reduction. Row 0 column 1 is the default target, and rows 1 onward must be sorted by
     * state for goTo's binary search.
     */
    private static int[][][] gotoTable;
    /**
     * Error texts; the errors array maps an ERROR action's argument to an index here.
     */
    private static String[] errorMessages;
    private static int[] errors;

    /**
     * Stores the lexer and, only while the static action table is still null, loads all four
     * tables.
     */
    public Parser(@SuppressWarnings("hiding") Lexer lexer)
    {
        this.lexer = lexer;

        if(actionTable == null)
        {
            try
            {
                // The resource is read in a fixed order, each array preceded by its int length:
                // action table, goto table, error messages, then the error index array.
                // DataInputStream reads each int as four big-endian bytes and each char as two.
                DataInputStream s = new DataInputStream(
                    new BufferedInputStream(Parser.class.getResourceAsStream("parser.dat")));

                // read actionTable
                actionTable = new int[s.readInt()][][];

                // One entry per parser state; the outer count read above fixes how many states the
                // action lookup can address.
                for(int i = 0; i < actionTable.length; i++)
                {
                    // Each state's row count comes from the file, but every row always has exactly
                    // three columns.
                    actionTable[i] = new int[s.readInt()][3];

                    for(int j = 0; j < actionTable[i].length; j++)
                    {
                        for(int k = 0; k < 3; k++)
                        {
                            actionTable[i][j][k] = s.readInt();
                        }
                    }
                }

                // read gotoTable
                gotoTable = new int[s.readInt()][][];
                // One entry per nonterminal goto index, as used by the goTo calls in parse.
                for(int i = 0; i < gotoTable.length; i++)
                {
                    // Goto rows always have exactly two columns: state to match, state to enter.
                    gotoTable[i] = new int[s.readInt()][2];

                    for(int j = 0; j < gotoTable[i].length; j++)
                    {
                        for(int k = 0; k < 2; k++)
                        {
                            gotoTable[i][j][k] = s.readInt();
                        }
                    }
                }

                // read errorMessages
                errorMessages = new String[s.readInt()];

                for(int i = 0; i < errorMessages.length; i++)
                {
                    // Each message is stored as its char count followed by that many chars.
                    int length = s.readInt();
                    StringBuffer buffer = new StringBuffer();

                    for(int j = 0; j < length; j++)
                    {
                        buffer.append(s.readChar());
                    }

                    errorMessages[i] = buffer.toString();
                }

                // read errors
                errors = new int[s.readInt()];

                // Values here are indexes into errorMessages, looked up with an ERROR action's
                // argument.
                for(int i = 0; i < errors.length; i++)
                {
                    errors[i] = s.readInt();
                }

                s.close();
            }
            catch(Exception e)
            {
                // Any failure while reading ends here, including a missing resource.
                // getResourceAsStream returns null in that case, so the first read fails. The
                // result is an unchecked exception with a fixed message.
                throw new RuntimeException("The file \"parser.dat\" is either missing or corrupted.");
            }
        }
    }

    /**
     * Picks the state to enter after a reduction to the nonterminal at this goto index, keyed on
     * the state now on top of the stack. Example: with gotoTable[5] = {{0, 20}, {3, 7}, {9, 11}}
     * and top state 9, the search over rows 1 and 2 matches row 2 and returns 11. With top state 4
     * nothing matches and the default 20 is returned.
     */
    private int goTo(int index)
    {
        int state = state();
        // Searching starts at row 1 because row 0 only carries the default target.
        int low = 1;
        int high = gotoTable[index].length - 1;
        // Default target, kept when the binary search below finds no row for the current state.
        int value = gotoTable[index][0][1];

        while(low <= high)
        {
            int middle = (low + high) / 2;

            if(state < gotoTable[index][middle][0])
            {
                high = middle - 1;
            }
            else if(state > gotoTable[index][middle][0])
            {
                low = middle + 1;
            }
            else
            {
                value = gotoTable[index][middle][1];
                break;
            }
        }

        return value;
    }

    /**
     * Makes the given state and node the new top of the stack. When shift is true, filter runs
     * first and may swap this.node, and the possibly replaced node is the one stored. Either way
     * the cursor ends just past the new top.
     */
    private void push(int state, Node node, boolean shift)
        throws ParserException, LexerException, IOException
    {
        this.node = node;

        if(shift)
        {
            filter();
        }

        // No stale slot past the cursor, so the list grows by one; add leaves the cursor after the
        // new element.
        if(!this.stack.hasNext())
        {
            this.stack.add(new State(state, this.node));
            return;
        }

        // A slot is left over from an earlier pop: next moves onto it and its fields are
        // overwritten in place.
        State s = (State) this.stack.next();
        s.state = state;
        s.node = this.node;
    }

    /**
     * Reads the top state without removing it: previous steps back over the top entry and next
     * steps forward again. On an empty stack previous throws, which is why parse pushes state 0
     * before its first lookup.
     */
    private int state()
    {
        State s = (State) this.stack.previous();
        this.stack.next();
        return s.state;
    }

    /**
     * Steps the cursor back over the top entry and returns its node; the entry itself stays in the
     * list for the next push to reuse. The result is only cast to Node, so each newN casts again
     * to the type its production expects.
     */
    private Node pop()
    {
        return (Node) ((State) this.stack.previous()).node;
    }

    /**
     * Returns the terminal index the converter assigns to this token, or -1 if the visitor leaves
     * it unset.
     */
    private int index(Switchable token)
    {
        // Reset first, so a token type the converter does not handle reads as -1 rather than as
        // the previous token's index.
        this.converter.index = -1;
        token.apply(this.converter);
        return this.converter.index;
    }

    /**
     * Hook with no effect here. It runs on every shift and on every reduction whose push passes
     * true, and an override can read and replace the node field before it goes onto the stack.
     */
    protected void filter() throws ParserException, LexerException, IOException
    {}

    /**
     * Loops until ACCEPT returns the tree or ERROR throws. Each pass sets aside ignored tokens,
     * picks the action for the current state and lookahead, and carries it out. Reductions consume
     * no input, so several passes in a row can see the same lookahead.
     */
    public Start parse()
        throws ParserException, LexerException, IOException
    {
        // Initial state 0 with no node, pushed with shift false so filter does not run for it.
        push(0, null, false);
        List ign = null;
        while(true)
        {
            // Tokens with index -1 are taken off the lexer and gathered; the list is created only
            // when at least one such token appears.
            while(index(this.lexer.peek()) == -1)
            {
                if(ign == null)
                {
                    ign = new TypedLinkedList(NodeCast.instance);
                }

                ign.add(this.lexer.next());
            }

            // The gathered tokens are attached to the indexed token that follows them, which stays
            // as the lookahead; ign is cleared so the next run starts a new list.
            if(ign != null)
            {
                this.ignoredTokens.setIn(this.lexer.peek(), ign);
                ign = null;
            }

            // Saved before any action is taken, so an ERROR message reports where the offending
            // lookahead sits.
            this.last_pos = this.lexer.peek().getPos();
            this.last_line = this.lexer.peek().getLine();
            this.last_token = this.lexer.peek();

            // The loop above guarantees an indexed lookahead, so this is not -1 here.
            int index = index(this.lexer.peek());
            // Starts from the state's default action in row 0; the search below overrides it only
            // if a row for this terminal exists.
            this.action[0] = actionTable[state()][0][1];
            this.action[1] = actionTable[state()][0][2];

            // Binary search by terminal index over rows 1 onward. Example: with index 4 and rows
            // for terminals 1, 4 and 7 in rows 1 to 3, the first middle is 2, the keys match, and
            // that row's kind and argument are taken.
            int low = 1;
            int high = actionTable[state()].length - 1;
            while(low <= high)
            {
                int middle = (low + high) / 2;

                if(index < actionTable[state()][middle][0])
                {
                    high = middle - 1;
                }
                else if(index > actionTable[state()][middle][0])
                {
                    low = middle + 1;
                }
                else
                {
                    this.action[0] = actionTable[state()][middle][1];
                    this.action[1] = actionTable[state()][middle][2];
                    break;
                }
            }

            switch(this.action[0])
            {
                // Consumes the lookahead and pushes it with the target state; passing true runs
                // filter on the token.
                case SHIFT:
                    push(this.action[1], this.lexer.next(), true);
                    // Recorded after the push, so filter has already seen the token when this is
                    // set.
                    this.last_shift = this.action[1];
                    break;
                // action[1] selects the production. Each case first builds the node with newN,
                // which pops that production's right-hand side, and only then calls goTo, so the
                // lookup uses the state uncovered by those pops. The goto index is fixed per
                // left-hand side, for example 5 for every fragment form from 17 to 48.
                case REDUCE:
                    switch(this.action[1])
                    {
                        case 0:
                        {
                            Node node = new0();
                            push(goTo(0), node, true);
                        }
                        break;
                        // Cases 1 to 4, 6, 7, 9 and 10 build list wrappers and push with false, so
                        // filter is not run for them; every other reduction passes true.
                        case 1:
                        {
                            Node node = new1();
                            push(goTo(13), node, false);
                        }
                        break;
                        case 2:
                        {
                            Node node = new2();
                            push(goTo(13), node, false);
                        }
                        break;
                        case 3:
                        {
                            Node node = new3();
                            push(goTo(14), node, false);
                        }
                        break;
                        case 4:
                        {
                            Node node = new4();
                            push(goTo(14), node, false);
                        }
                        break;
                        case 5:
                        {
                            Node node = new5();
                            push(goTo(0), node, true);
                        }
                        break;
                        case 6:
                        {
                            Node node = new6();
                            push(goTo(15), node, false);
                        }
                        break;
                        case 7:
                        {
                            Node node = new7();
                            push(goTo(15), node, false);
                        }
                        break;
                        case 8:
                        {
                            Node node = new8();
                            push(goTo(0), node, true);
                        }
                        break;
                        case 9:
                        {
                            Node node = new9();
                            push(goTo(16), node, false);
                        }
                        break;
                        case 10:
                        {
                            Node node = new10();
                            push(goTo(16), node, false);
                        }
                        break;
                        case 11:
                        {
                            Node node = new11();
                            push(goTo(0), node, true);
                        }
                        break;
                        case 12:
                        {
                            Node node = new12();
                            push(goTo(1), node, true);
                        }
                        break;
                        case 13:
                        {
                            Node node = new13();
                            push(goTo(2), node, true);
                        }
                        break;
                        case 14:
                        {
                            Node node = new14();
                            push(goTo(3), node, true);
                        }
                        break;
                        case 15:
                        {
                            Node node = new15();
                            push(goTo(4), node, true);
                        }
                        break;
                        case 16:
                        {
                            Node node = new16();
                            push(goTo(4), node, true);
                        }
                        break;
                        case 17:
                        {
                            Node node = new17();
                            push(goTo(5), node, true);
                        }
                        break;
                        case 18:
                        {
                            Node node = new18();
                            push(goTo(5), node, true);
                        }
                        break;
                        case 19:
                        {
                            Node node = new19();
                            push(goTo(5), node, true);
                        }
                        break;
                        case 20:
                        {
                            Node node = new20();
                            push(goTo(5), node, true);
                        }
                        break;
                        case 21:
                        {
                            Node node = new21();
                            push(goTo(5), node, true);
                        }
                        break;
                        case 22:
                        {
                            Node node = new22();
                            push(goTo(5), node, true);
                        }
                        break;
                        case 23:
                        {
                            Node node = new23();
                            push(goTo(5), node, true);
                        }
                        break;
                        case 24:
                        {
                            Node node = new24();
                            push(goTo(5), node, true);
                        }
                        break;
                        case 25:
                        {
                            Node node = new25();
                            push(goTo(5), node, true);
                        }
                        break;
                        case 26:
                        {
                            Node node = new26();
                            push(goTo(5), node, true);
                        }
                        break;
                        case 27:
                        {
                            Node node = new27();
                            push(goTo(5), node, true);
                        }
                        break;
                        case 28:
                        {
                            Node node = new28();
                            push(goTo(5), node, true);
                        }
                        break;
                        case 29:
                        {
                            Node node = new29();
                            push(goTo(5), node, true);
                        }
                        break;
                        case 30:
                        {
                            Node node = new30();
                            push(goTo(5), node, true);
                        }
                        break;
                        case 31:
                        {
                            Node node = new31();
                            push(goTo(5), node, true);
                        }
                        break;
                        case 32:
                        {
                            Node node = new32();
                            push(goTo(5), node, true);
                        }
                        break;
                        case 33:
                        {
                            Node node = new33();
                            push(goTo(5), node, true);
                        }
                        break;
                        case 34:
                        {
                            Node node = new34();
                            push(goTo(5), node, true);
                        }
                        break;
                        case 35:
                        {
                            Node node = new35();
                            push(goTo(5), node, true);
                        }
                        break;
                        case 36:
                        {
                            Node node = new36();
                            push(goTo(5), node, true);
                        }
                        break;
                        case 37:
                        {
                            Node node = new37();
                            push(goTo(5), node, true);
                        }
                        break;
                        case 38:
                        {
                            Node node = new38();
                            push(goTo(5), node, true);
                        }
                        break;
                        case 39:
                        {
                            Node node = new39();
                            push(goTo(5), node, true);
                        }
                        break;
                        case 40:
                        {
                            Node node = new40();
                            push(goTo(5), node, true);
                        }
                        break;
                        case 41:
                        {
                            Node node = new41();
                            push(goTo(5), node, true);
                        }
                        break;
                        case 42:
                        {
                            Node node = new42();
                            push(goTo(5), node, true);
                        }
                        break;
                        case 43:
                        {
                            Node node = new43();
                            push(goTo(5), node, true);
                        }
                        break;
                        case 44:
                        {
                            Node node = new44();
                            push(goTo(5), node, true);
                        }
                        break;
                        case 45:
                        {
                            Node node = new45();
                            push(goTo(5), node, true);
                        }
                        break;
                        case 46:
                        {
                            Node node = new46();
                            push(goTo(5), node, true);
                        }
                        break;
                        case 47:
                        {
                            Node node = new47();
                            push(goTo(5), node, true);
                        }
                        break;
                        case 48:
                        {
                            Node node = new48();
                            push(goTo(5), node, true);
                        }
                        break;
                        case 49:
                        {
                            Node node = new49();
                            push(goTo(6), node, true);
                        }
                        break;
                        case 50:
                        {
                            Node node = new50();
                            push(goTo(7), node, true);
                        }
                        break;
                        case 51:
                        {
                            Node node = new51();
                            push(goTo(8), node, true);
                        }
                        break;
                        case 52:
                        {
                            Node node = new52();
                            push(goTo(9), node, true);
                        }
                        break;
                        case 53:
                        {
                            Node node = new53();
                            push(goTo(10), node, true);
                        }
                        break;
                        case 54:
                        {
                            Node node = new54();
                            push(goTo(11), node, true);
                        }
                        break;
                        case 55:
                        {
                            Node node = new55();
                            push(goTo(11), node, true);
                        }
                        break;
                        case 56:
                        {
                            Node node = new56();
                            push(goTo(12), node, true);
                        }
                        break;
                        case 57:
                        {
                            Node node = new57();
                            push(goTo(12), node, true);
                        }
                        break;
                    }
                    break;
                case ACCEPT:
                {
                    // The lookahead at this point must be the end-of-file token; it is consumed
                    // and paired with the PNfg on top of the stack to form the root.
                    EOF node2 = (EOF) this.lexer.next();
                    PNfg node1 = (PNfg) pop();
                    return new Start(node1, node2);
                }
                case ERROR:
                    throw new ParserException(this.last_token,
                        "[" + this.last_line + "," + this.last_pos + "] " +
                        errorMessages[errors[this.action[1]]]);
            }
        }
    }

    /**
     * Builds the whole-program node when neither the lose list nor the mutex list is present. Pops
     * run from the last symbol back: closing brace, fragment list, win list, axiom, opening brace,
     * then the nfg keyword; absent parts are passed as null. new5, new8 and new11 follow the same
     * pattern with the lose list, the mutex list, or both present.
     */
    @SuppressWarnings("unchecked")
    Node new0()
    {
        TRBrace node13 = (TRBrace) pop();
        XPMutex node12 = null;
        XPFragment node11 = (XPFragment) pop();
        XPLose node10 = null;
        XPWin node9 = (XPWin) pop();
        PAxiom node8 = (PAxiom) pop();
        TLBrace node7 = (TLBrace) pop();
        TNfg node6 = (TNfg) pop();
        return new ANfg(node6, node7, node8, node9, node10, node11, node12, node13);
    }

    /**
     * Left-recursive list step: pops the newest PWin, then the list already built beneath it, and
     * chains them. new2 starts a list from a single PWin. Three win entries therefore reduce as
     * new2, new1, new1, nesting to the left.
     */
    @SuppressWarnings("unchecked")
    Node new1()
    {
        PWin node5 = (PWin) pop();
        XPWin node4 = (XPWin) pop();
        return new X1PWin(node4, node5);
    }

    @SuppressWarnings("unchecked")
    Node new2()
    {
        PWin node5 = (PWin) pop();
        return new X2PWin(node5);
    }

    /**
     * Same list scheme for fragments: this adds one PFragment to an existing list, and new4 wraps
     * the first.
     */
    @SuppressWarnings("unchecked")
    Node new3()
    {
        PFragment node5 = (PFragment) pop();
        XPFragment node4 = (XPFragment) pop();
        return new X1PFragment(node4, node5);
    }

    @SuppressWarnings("unchecked")
    Node new4()
    {
        PFragment node5 = (PFragment) pop();
        return new X2PFragment(node5);
    }

    /**
     * Lose list present and mutex list null, so the lose list must sit on the stack between the
     * win list and the fragment list; seven entries are popped.
     */
    @SuppressWarnings("unchecked")
    Node new5()
    {
        TRBrace node13 = (TRBrace) pop();
        XPMutex node12 = null;
        XPFragment node11 = (XPFragment) pop();
        XPLose node10 = (XPLose) pop();
        XPWin node9 = (XPWin) pop();
        PAxiom node8 = (PAxiom) pop();
        TLBrace node7 = (TLBrace) pop();
        TNfg node6 = (TNfg) pop();
        return new ANfg(node6, node7, node8, node9, node10, node11, node12, node13);
    }

    /**
     * Lose list step, following the same pattern as new1 and new2; new7 starts the list.
     */
    @SuppressWarnings("unchecked")
    Node new6()
    {
        PLose node9 = (PLose) pop();
        XPLose node8 = (XPLose) pop();
        return new X1PLose(node8, node9);
    }

    @SuppressWarnings("unchecked")
    Node new7()
    {
        PLose node9 = (PLose) pop();
        return new X2PLose(node9);
    }

    /**
     * Mutex list present and lose list null; seven entries are popped, with the mutex list
     * directly under the closing brace.
     */
    @SuppressWarnings("unchecked")
    Node new8()
    {
        TRBrace node13 = (TRBrace) pop();
        XPMutex node12 = (XPMutex) pop();
        XPFragment node11 = (XPFragment) pop();
        XPLose node10 = null;
        XPWin node9 = (XPWin) pop();
        PAxiom node8 = (PAxiom) pop();
        TLBrace node7 = (TLBrace) pop();
        TNfg node6 = (TNfg) pop();
        return new ANfg(node6, node7, node8, node9, node10, node11, node12, node13);
    }

    /**
     * Mutex list step in the same scheme; new10 starts the list from one PMutex.
     */
    @SuppressWarnings("unchecked")
    Node new9()
    {
        PMutex node17 = (PMutex) pop();
        XPMutex node16 = (XPMutex) pop();
        return new X1PMutex(node16, node17);
    }

    @SuppressWarnings("unchecked")
    Node new10()
    {
        PMutex node17 = (PMutex) pop();
        return new X2PMutex(node17);
    }

    /**
     * All eight parts present, so eight entries are popped in reverse input order.
     */
    @SuppressWarnings("unchecked")
    Node new11()
    {
        TRBrace node13 = (TRBrace) pop();
        XPMutex node12 = (XPMutex) pop();
        XPFragment node11 = (XPFragment) pop();
        XPLose node10 = (XPLose) pop();
        XPWin node9 = (XPWin) pop();
        PAxiom node8 = (PAxiom) pop();
        TLBrace node7 = (TLBrace) pop();
        TNfg node6 = (TNfg) pop();
        return new ANfg(node6, node7, node8, node9, node10, node11, node12, node13);
    }

    /**
     * Axiom entry: keyword, assign, node list, semicolon, popped in reverse. new13 and new14 have
     * the same shape for win and lose entries.
     */
    @SuppressWarnings("unchecked")
    Node new12()
    {
        TSemicolon node26 = (TSemicolon) pop();
        PNodes node25 = (PNodes) pop();
        TAssign node24 = (TAssign) pop();
        TAxiom node23 = (TAxiom) pop();
        return new AAxiom(node23, node24, node25, node26);
    }

    @SuppressWarnings("unchecked")
    Node new13()
    {
        TSemicolon node26 = (TSemicolon) pop();
        PNodes node25 = (PNodes) pop();
        TAssign node24 = (TAssign) pop();
        TWin node14 = (TWin) pop();
        return new AWin(node14, node24, node25, node26);
    }

    @SuppressWarnings("unchecked")
    Node new14()
    {
        TSemicolon node26 = (TSemicolon) pop();
        PNodes node25 = (PNodes) pop();
        TAssign node24 = (TAssign) pop();
        TLose node18 = (TLose) pop();
        return new ALose(node18, node24, node25, node26);
    }

    /**
     * Mutex entry without the emptyable marker.
     */
    @SuppressWarnings("unchecked")
    Node new15()
    {
        TSemicolon node26 = (TSemicolon) pop();
        PNodes node25 = (PNodes) pop();
        TAssign node24 = (TAssign) pop();
        TMutex node21 = (TMutex) pop();
        return new ANormalMutex(node21, node24, node25, node26);
    }

    /**
     * The emptyable marker is popped last, so in the input it comes before the mutex keyword, and
     * the constructor also takes it first.
     */
    @SuppressWarnings("unchecked")
    Node new16()
    {
        TSemicolon node26 = (TSemicolon) pop();
        PNodes node25 = (PNodes) pop();
        TAssign node24 = (TAssign) pop();
        TMutex node21 = (TMutex) pop();
        TEmptyable node22 = (TEmptyable) pop();
        return new AEmptyableMutex(node22, node21, node24, node25, node26);
    }

    /**
     * Fragment with braces but none of its five optional sections. Cases 17 to 48 cover all 32
     * combinations: in newN, the bits of N minus 17 mark tails (1), contexts (2), heads (4),
     * actions (8) and output (16). For example new38 gives 21 = 16 + 4 + 1, so output, heads and
     * tails are popped while contexts and actions stay null. In the input the sections appear as
     * tails, contexts, heads, actions, output, so output is popped first.
     */
    @SuppressWarnings("unchecked")
    Node new17()
    {
        TRBrace node37 = (TRBrace) pop();
        POutput node36 = null;
        PActions node35 = null;
        PHeads node34 = null;
        PContexts node33 = null;
        PTails node32 = null;
        TLBrace node31 = (TLBrace) pop();
        TFragment node29 = (TFragment) pop();
        return new AFragment(node29, node31, node32, node33, node34, node35, node36, node37);
    }

    /**
     * Bit value 1: only the tails section is present.
     */
    @SuppressWarnings("unchecked")
    Node new18()
    {
        TRBrace node37 = (TRBrace) pop();
        POutput node36 = null;
        PActions node35 = null;
        PHeads node34 = null;
        PContexts node33 = null;
        PTails node32 = (PTails) pop();
        TLBrace node31 = (TLBrace) pop();
        TFragment node29 = (TFragment) pop();
        return new AFragment(node29, node31, node32, node33, node34, node35, node36, node37);
    }

    /**
     * Bit value 2: only the contexts section is present.
     */
    @SuppressWarnings("unchecked")
    Node new19()
    {
        TRBrace node37 = (TRBrace) pop();
        POutput node36 = null;
        PActions node35 = null;
        PHeads node34 = null;
        PContexts node33 = (PContexts) pop();
        PTails node32 = null;
        TLBrace node31 = (TLBrace) pop();
        TFragment node29 = (TFragment) pop();
        return new AFragment(node29, node31, node32, node33, node34, node35, node36, node37);
    }

    /**
     * Bit value 3: tails and contexts; contexts is popped first because it follows tails in the
     * input.
     */
    @SuppressWarnings("unchecked")
    Node new20()
    {
        TRBrace node37 = (TRBrace) pop();
        POutput node36 = null;
        PActions node35 = null;
        PHeads node34 = null;
        PContexts node33 = (PContexts) pop();
        PTails node32 = (PTails) pop();
        TLBrace node31 = (TLBrace) pop();
        TFragment node29 = (TFragment) pop();
        return new AFragment(node29, node31, node32, node33, node34, node35, node36, node37);
    }

    /**
     * Bit value 4: only the heads section is present.
     */
    @SuppressWarnings("unchecked")
    Node new21()
    {
        TRBrace node37 = (TRBrace) pop();
        POutput node36 = null;
        PActions node35 = null;
        PHeads node34 = (PHeads) pop();
        PContexts node33 = null;
        PTails node32 = null;
        TLBrace node31 = (TLBrace) pop();
        TFragment node29 = (TFragment) pop();
        return new AFragment(node29, node31, node32, node33, node34, node35, node36, node37);
    }

    @SuppressWarnings("unchecked")
    Node new22()
    {
        TRBrace node37 = (TRBrace) pop();
        POutput node36 = null;
        PActions node35 = null;
        PHeads node34 = (PHeads) pop();
        PContexts node33 = null;
        PTails node32 = (PTails) pop();
        TLBrace node31 = (TLBrace) pop();
        TFragment node29 = (TFragment) pop();
        return new AFragment(node29, node31, node32, node33, node34, node35, node36, node37);
    }

    @SuppressWarnings("unchecked")
    Node new23()
    {
        TRBrace node37 = (TRBrace) pop();
        POutput node36 = null;
        PActions node35 = null;
        PHeads node34 = (PHeads) pop();
        PContexts node33 = (PContexts) pop();
        PTails node32 = null;
        TLBrace node31 = (TLBrace) pop();
        TFragment node29 = (TFragment) pop();
        return new AFragment(node29, node31, node32, node33, node34, node35, node36, node37);
    }

    @SuppressWarnings("unchecked")
    Node new24()
    {
        TRBrace node37 = (TRBrace) pop();
        POutput node36 = null;
        PActions node35 = null;
        PHeads node34 = (PHeads) pop();
        PContexts node33 = (PContexts) pop();
        PTails node32 = (PTails) pop();
        TLBrace node31 = (TLBrace) pop();
        TFragment node29 = (TFragment) pop();
        return new AFragment(node29, node31, node32, node33, node34, node35, node36, node37);
    }

    /**
     * Bit value 8: only the actions section is present.
     */
    @SuppressWarnings("unchecked")
    Node new25()
    {
        TRBrace node37 = (TRBrace) pop();
        POutput node36 = null;
        PActions node35 = (PActions) pop();
        PHeads node34 = null;
        PContexts node33 = null;
        PTails node32 = null;
        TLBrace node31 = (TLBrace) pop();
        TFragment node29 = (TFragment) pop();
        return new AFragment(node29, node31, node32, node33, node34, node35, node36, node37);
    }

    @SuppressWarnings("unchecked")
    Node new26()
    {
        TRBrace node37 = (TRBrace) pop();
        POutput node36 = null;
        PActions node35 = (PActions) pop();
        PHeads node34 = null;
        PContexts node33 = null;
        PTails node32 = (PTails) pop();
        TLBrace node31 = (TLBrace) pop();
        TFragment node29 = (TFragment) pop();
        return new AFragment(node29, node31, node32, node33, node34, node35, node36, node37);
    }

    @SuppressWarnings("unchecked")
    Node new27()
    {
        TRBrace node37 = (TRBrace) pop();
        POutput node36 = null;
        PActions node35 = (PActions) pop();
        PHeads node34 = null;
        PContexts node33 = (PContexts) pop();
        PTails node32 = null;
        TLBrace node31 = (TLBrace) pop();
        TFragment node29 = (TFragment) pop();
        return new AFragment(node29, node31, node32, node33, node34, node35, node36, node37);
    }

    @SuppressWarnings("unchecked")
    Node new28()
    {
        TRBrace node37 = (TRBrace) pop();
        POutput node36 = null;
        PActions node35 = (PActions) pop();
        PHeads node34 = null;
        PContexts node33 = (PContexts) pop();
        PTails node32 = (PTails) pop();
        TLBrace node31 = (TLBrace) pop();
        TFragment node29 = (TFragment) pop();
        return new AFragment(node29, node31, node32, node33, node34, node35, node36, node37);
    }

    /**
     * Bit value 12: actions and heads, popped in that order.
     */
    @SuppressWarnings("unchecked")
    Node new29()
    {
        TRBrace node37 = (TRBrace) pop();
        POutput node36 = null;
        PActions node35 = (PActions) pop();
        PHeads node34 = (PHeads) pop();
        PContexts node33 = null;
        PTails node32 = null;
        TLBrace node31 = (TLBrace) pop();
        TFragment node29 = (TFragment) pop();
        return new AFragment(node29, node31, node32, node33, node34, node35, node36, node37);
    }

    @SuppressWarnings("unchecked")
    Node new30()
    {
        TRBrace node37 = (TRBrace) pop();
        POutput node36 = null;
        PActions node35 = (PActions) pop();
        PHeads node34 = (PHeads) pop();
        PContexts node33 = null;
        PTails node32 = (PTails) pop();
        TLBrace node31 = (TLBrace) pop();
        TFragment node29 = (TFragment) pop();
        return new AFragment(node29, node31, node32, node33, node34, node35, node36, node37);
    }

    @SuppressWarnings("unchecked")
    Node new31()
    {
        TRBrace node37 = (TRBrace) pop();
        POutput node36 = null;
        PActions node35 = (PActions) pop();
        PHeads node34 = (PHeads) pop();
        PContexts node33 = (PContexts) pop();
        PTails node32 = null;
        TLBrace node31 = (TLBrace) pop();
        TFragment node29 = (TFragment) pop();
        return new AFragment(node29, node31, node32, node33, node34, node35, node36, node37);
    }

    @SuppressWarnings("unchecked")
    Node new32()
    {
        TRBrace node37 = (TRBrace) pop();
        POutput node36 = null;
        PActions node35 = (PActions) pop();
        PHeads node34 = (PHeads) pop();
        PContexts node33 = (PContexts) pop();
        PTails node32 = (PTails) pop();
        TLBrace node31 = (TLBrace) pop();
        TFragment node29 = (TFragment) pop();
        return new AFragment(node29, node31, node32, node33, node34, node35, node36, node37);
    }

    /**
     * Bit value 16: only the output section is present.
     */
    @SuppressWarnings("unchecked")
    Node new33()
    {
        TRBrace node37 = (TRBrace) pop();
        POutput node36 = (POutput) pop();
        PActions node35 = null;
        PHeads node34 = null;
        PContexts node33 = null;
        PTails node32 = null;
        TLBrace node31 = (TLBrace) pop();
        TFragment node29 = (TFragment) pop();
        return new AFragment(node29, node31, node32, node33, node34, node35, node36, node37);
    }

    @SuppressWarnings("unchecked")
    Node new34()
    {
        TRBrace node37 = (TRBrace) pop();
        POutput node36 = (POutput) pop();
        PActions node35 = null;
        PHeads node34 = null;
        PContexts node33 = null;
        PTails node32 = (PTails) pop();
        TLBrace node31 = (TLBrace) pop();
        TFragment node29 = (TFragment) pop();
        return new AFragment(node29, node31, node32, node33, node34, node35, node36, node37);
    }

    @SuppressWarnings("unchecked")
    Node new35()
    {
        TRBrace node37 = (TRBrace) pop();
        POutput node36 = (POutput) pop();
        PActions node35 = null;
        PHeads node34 = null;
        PContexts node33 = (PContexts) pop();
        PTails node32 = null;
        TLBrace node31 = (TLBrace) pop();
        TFragment node29 = (TFragment) pop();
        return new AFragment(node29, node31, node32, node33, node34, node35, node36, node37);
    }

    @SuppressWarnings("unchecked")
    Node new36()
    {
        TRBrace node37 = (TRBrace) pop();
        POutput node36 = (POutput) pop();
        PActions node35 = null;
        PHeads node34 = null;
        PContexts node33 = (PContexts) pop();
        PTails node32 = (PTails) pop();
        TLBrace node31 = (TLBrace) pop();
        TFragment node29 = (TFragment) pop();
        return new AFragment(node29, node31, node32, node33, node34, node35, node36, node37);
    }

    @SuppressWarnings("unchecked")
    Node new37()
    {
        TRBrace node37 = (TRBrace) pop();
        POutput node36 = (POutput) pop();
        PActions node35 = null;
        PHeads node34 = (PHeads) pop();
        PContexts node33 = null;
        PTails node32 = null;
        TLBrace node31 = (TLBrace) pop();
        TFragment node29 = (TFragment) pop();
        return new AFragment(node29, node31, node32, node33, node34, node35, node36, node37);
    }

    @SuppressWarnings("unchecked")
    Node new38()
    {
        TRBrace node37 = (TRBrace) pop();
        POutput node36 = (POutput) pop();
        PActions node35 = null;
        PHeads node34 = (PHeads) pop();
        PContexts node33 = null;
        PTails node32 = (PTails) pop();
        TLBrace node31 = (TLBrace) pop();
        TFragment node29 = (TFragment) pop();
        return new AFragment(node29, node31, node32, node33, node34, node35, node36, node37);
    }

    @SuppressWarnings("unchecked")
    Node new39()
    {
        TRBrace node37 = (TRBrace) pop();
        POutput node36 = (POutput) pop();
        PActions node35 = null;
        PHeads node34 = (PHeads) pop();
        PContexts node33 = (PContexts) pop();
        PTails node32 = null;
        TLBrace node31 = (TLBrace) pop();
        TFragment node29 = (TFragment) pop();
        return new AFragment(node29, node31, node32, node33, node34, node35, node36, node37);
    }

    @SuppressWarnings("unchecked")
    Node new40()
    {
        TRBrace node37 = (TRBrace) pop();
        POutput node36 = (POutput) pop();
        PActions node35 = null;
        PHeads node34 = (PHeads) pop();
        PContexts node33 = (PContexts) pop();
        PTails node32 = (PTails) pop();
        TLBrace node31 = (TLBrace) pop();
        TFragment node29 = (TFragment) pop();
        return new AFragment(node29, node31, node32, node33, node34, node35, node36, node37);
    }

    @SuppressWarnings("unchecked")
    Node new41()
    {
        TRBrace node37 = (TRBrace) pop();
        POutput node36 = (POutput) pop();
        PActions node35 = (PActions) pop();
        PHeads node34 = null;
        PContexts node33 = null;
        PTails node32 = null;
        TLBrace node31 = (TLBrace) pop();
        TFragment node29 = (TFragment) pop();
        return new AFragment(node29, node31, node32, node33, node34, node35, node36, node37);
    }

    @SuppressWarnings("unchecked")
    Node new42()
    {
        TRBrace node37 = (TRBrace) pop();
        POutput node36 = (POutput) pop();
        PActions node35 = (PActions) pop();
        PHeads node34 = null;
        PContexts node33 = null;
        PTails node32 = (PTails) pop();
        TLBrace node31 = (TLBrace) pop();
        TFragment node29 = (TFragment) pop();
        return new AFragment(node29, node31, node32, node33, node34, node35, node36, node37);
    }

    @SuppressWarnings("unchecked")
    Node new43()
    {
        TRBrace node37 = (TRBrace) pop();
        POutput node36 = (POutput) pop();
        PActions node35 = (PActions) pop();
        PHeads node34 = null;
        PContexts node33 = (PContexts) pop();
        PTails node32 = null;
        TLBrace node31 = (TLBrace) pop();
        TFragment node29 = (TFragment) pop();
        return new AFragment(node29, node31, node32, node33, node34, node35, node36, node37);
    }

    @SuppressWarnings("unchecked")
    Node new44()
    {
        TRBrace node37 = (TRBrace) pop();
        POutput node36 = (POutput) pop();
        PActions node35 = (PActions) pop();
        PHeads node34 = null;
        PContexts node33 = (PContexts) pop();
        PTails node32 = (PTails) pop();
        TLBrace node31 = (TLBrace) pop();
        TFragment node29 = (TFragment) pop();
        return new AFragment(node29, node31, node32, node33, node34, node35, node36, node37);
    }

    @SuppressWarnings("unchecked")
    Node new45()
    {
        TRBrace node37 = (TRBrace) pop();
        POutput node36 = (POutput) pop();
        PActions node35 = (PActions) pop();
        PHeads node34 = (PHeads) pop();
        PContexts node33 = null;
        PTails node32 = null;
        TLBrace node31 = (TLBrace) pop();
        TFragment node29 = (TFragment) pop();
        return new AFragment(node29, node31, node32, node33, node34, node35, node36, node37);
    }

    @SuppressWarnings("unchecked")
    Node new46()
    {
        TRBrace node37 = (TRBrace) pop();
        POutput node36 = (POutput) pop();
        PActions node35 = (PActions) pop();
        PHeads node34 = (PHeads) pop();
        PContexts node33 = null;
        PTails node32 = (PTails) pop();
        TLBrace node31 = (TLBrace) pop();
        TFragment node29 = (TFragment) pop();
        return new AFragment(node29, node31, node32, node33, node34, node35, node36, node37);
    }

    @SuppressWarnings("unchecked")
    Node new47()
    {
        TRBrace node37 = (TRBrace) pop();
        POutput node36 = (POutput) pop();
        PActions node35 = (PActions) pop();
        PHeads node34 = (PHeads) pop();
        PContexts node33 = (PContexts) pop();
        PTails node32 = null;
        TLBrace node31 = (TLBrace) pop();
        TFragment node29 = (TFragment) pop();
        return new AFragment(node29, node31, node32, node33, node34, node35, node36, node37);
    }

    /**
     * Bit value 31: all five sections present, so eight entries are popped.
     */
    @SuppressWarnings("unchecked")
    Node new48()
    {
        TRBrace node37 = (TRBrace) pop();
        POutput node36 = (POutput) pop();
        PActions node35 = (PActions) pop();
        PHeads node34 = (PHeads) pop();
        PContexts node33 = (PContexts) pop();
        PTails node32 = (PTails) pop();
        TLBrace node31 = (TLBrace) pop();
        TFragment node29 = (TFragment) pop();
        return new AFragment(node29, node31, node32, node33, node34, node35, node36, node37);
    }

    /**
     * Tails section: keyword, assign, node list, semicolon. new50 and new51 have the same shape
     * for contexts and heads.
     */
    @SuppressWarnings("unchecked")
    Node new49()
    {
        TSemicolon node30 = (TSemicolon) pop();
        PNodes node25 = (PNodes) pop();
        TAssign node24 = (TAssign) pop();
        TTails node20 = (TTails) pop();
        return new ATails(node20, node24, node25, node30);
    }

    @SuppressWarnings("unchecked")
    Node new50()
    {
        TSemicolon node30 = (TSemicolon) pop();
        PNodes node25 = (PNodes) pop();
        TAssign node24 = (TAssign) pop();
        TContexts node19 = (TContexts) pop();
        return new AContexts(node19, node24, node25, node30);
    }

    @SuppressWarnings("unchecked")
    Node new51()
    {
        TSemicolon node30 = (TSemicolon) pop();
        PNodes node25 = (PNodes) pop();
        TAssign node24 = (TAssign) pop();
        THeads node17 = (THeads) pop();
        return new AHeads(node17, node24, node25, node30);
    }

    /**
     * The actions section takes a list of quoted strings rather than a list of identifiers.
     */
    @SuppressWarnings("unchecked")
    Node new52()
    {
        TSemicolon node30 = (TSemicolon) pop();
        PStrings node28 = (PStrings) pop();
        TAssign node24 = (TAssign) pop();
        TActions node15 = (TActions) pop();
        return new AActions(node15, node24, node28, node30);
    }

    /**
     * The output section holds exactly one quoted string, popped as end marker, text, then start
     * marker, followed by assign and keyword.
     */
    @SuppressWarnings("unchecked")
    Node new53()
    {
        TSemicolon node30 = (TSemicolon) pop();
        TStringEnd node27 = (TStringEnd) pop();
        TString node26 = (TString) pop();
        TStringStart node28 = (TStringStart) pop();
        TAssign node24 = (TAssign) pop();
        TOutput node16 = (TOutput) pop();
        return new AOutput(node16, node24, node28, node26, node27, node30);
    }

    /**
     * First identifier of a node list.
     */
    @SuppressWarnings("unchecked")
    Node new54()
    {
        TIdentifier node26 = (TIdentifier) pop();
        return new AOneNodes(node26);
    }

    /**
     * Extends a node list: pops the identifier, the comma before it, then the list so far. For a,
     * b, c the reductions run new54 on a, then new55 for b and again for c, nesting to the left.
     */
    @SuppressWarnings("unchecked")
    Node new55()
    {
        TIdentifier node26 = (TIdentifier) pop();
        TComma node29 = (TComma) pop();
        PNodes node25 = (PNodes) pop();
        return new AManyNodes(node25, node29, node26);
    }

    /**
     * First quoted string of a strings list, made of start marker, text and end marker.
     */
    @SuppressWarnings("unchecked")
    Node new56()
    {
        TStringEnd node27 = (TStringEnd) pop();
        TString node26 = (TString) pop();
        TStringStart node28 = (TStringStart) pop();
        return new AOneStrings(node28, node26, node27);
    }

    /**
     * Adds a comma and one more quoted string to an existing strings list, so five entries are
     * popped.
     */
    @SuppressWarnings("unchecked")
    Node new57()
    {
        TStringEnd node27 = (TStringEnd) pop();
        TString node26 = (TString) pop();
        TStringStart node28 = (TStringStart) pop();
        TComma node29 = (TComma) pop();
        PStrings node25 = (PStrings) pop();
        return new AManyStrings(node25, node29, node28, node26, node27);
    }
}
