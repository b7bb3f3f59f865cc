/*
 * Stand-in for the NuSMV model checker, which no package registry here serves; stubs/nusmv runs it.
 * It reads the SMV models that nfg.Main writes (outputNuSMV, outputEfficientNuSMV,
 * outputTokenBasedNuSMV, outputPCTokenBasedNuSMV) and nothing more, and checks each INVARSPEC by a
 * breadth-first search of the reachable states. A broken invariant is shown with its shortest
 * counterexample as "-> State: 1.N <-" and "-> Input: 1.N <-" blocks; values, booleans included,
 * are printed as numbers, the form that Main's pipelines read back.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NuSMV {

    static final Set<String> SECTIONS =
        Set.of("MODULE", "VAR", "IVAR", "DEFINE", "INIT", "TRANS", "ASSIGN", "INVARSPEC");

    /** An expression: op is one of num, var, next, case, !, &, |, ->, =. */
    record Expr(String op, Expr a, Expr b, String name, int value, List<Expr> arms) {
        static Expr of(String op, Expr a, Expr b) { return new Expr(op, a, b, null, 0, null); }
    }

    /** A variable with the values it may take, lowest to highest. */
    record Var(String name, int low, int high) {}

    final List<String> tokens = new ArrayList<>();
    int at;

    final List<Var> vars = new ArrayList<>();
    final List<Var> inputs = new ArrayList<>();
    final Map<String, Integer> varIndex = new HashMap<>();
    final Map<String, Integer> inputIndex = new HashMap<>();
    final Map<String, Expr> defines = new HashMap<>();
    final Map<Integer, Expr> assigns = new LinkedHashMap<>();
    final List<Expr> inits = new ArrayList<>();
    final List<Expr> transes = new ArrayList<>();
    final List<Expr> specs = new ArrayList<>();
    final List<String> specTexts = new ArrayList<>();

    public static void main(String[] args) {
        try {
            if (args.length != 1) {
                throw new IllegalArgumentException("usage: nusmv MODEL.smv");
            }
            NuSMV model = new NuSMV();
            model.read(Files.readString(Path.of(args[0])));
            model.check();
        } catch (Exception e) {
            System.out.flush();
            System.err.println("nusmv: " + (e instanceof IOException ? "cannot open " + args[0] : e.getMessage()));
            System.exit(1);
        }
    }

    // ---------------------------------------------------------------- reading the model

    void read(String text) {
        for (String line : text.split("\n")) {
            int comment = line.indexOf("--");
            tokenize(comment < 0 ? line : line.substring(0, comment));
        }
        while (at < tokens.size()) {
            String section = take();
            switch (section) {
                // Only one module, named main, is read here; NuSMV also accepts other modules,
                // with parameters, and instances of them declared in VAR.
                case "MODULE" -> expect("main");
                case "VAR" -> { while (!atSection()) declare(vars, varIndex); }
                case "IVAR" -> { while (!atSection()) declare(inputs, inputIndex); }
                case "DEFINE" -> { while (!atSection()) { String name = name(); expect(":="); defines.put(name, expression()); expect(";"); } }
                case "ASSIGN" -> { while (!atSection()) assign(); }
                case "INIT" -> inits.add(sectionExpression());
                case "TRANS" -> transes.add(sectionExpression());
                case "INVARSPEC" -> {
                    int from = at;
                    specs.add(sectionExpression());
                    specTexts.add(String.join(" ", tokens.subList(from, at)).replace(" [ ", "[").replace(" ]", "]").replaceAll(" ;$", ""));
                }
                default -> throw new IllegalArgumentException("cannot read '" + section + "'");
            }
        }
    }

    void tokenize(String line) {
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            int j = i + 1;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            } else if (Character.isLetter(c) || c == '_') {
                while (j < line.length() && (Character.isLetterOrDigit(line.charAt(j)) || line.charAt(j) == '_')) j++;
            } else if (Character.isDigit(c) || (c == '-' && j < line.length() && Character.isDigit(line.charAt(j)))) {
                while (j < line.length() && Character.isDigit(line.charAt(j))) j++;
            } else if (line.startsWith(":=", i) || line.startsWith("->", i) || line.startsWith("..", i)) {
                j = i + 2;
            } else if ("()[];:!&|=".indexOf(c) < 0) {
                throw new IllegalArgumentException("cannot read '" + c + "'");
            }
            tokens.add(line.substring(i, j));
            i = j;
        }
    }

    String peek() { return at < tokens.size() ? tokens.get(at) : ""; }

    String take() {
        if (at >= tokens.size()) throw new IllegalArgumentException("unexpected end of the model");
        return tokens.get(at++);
    }

    void expect(String token) {
        String found = take();
        if (!found.equals(token)) throw new IllegalArgumentException("expected '" + token + "' but found '" + found + "'");
    }

    boolean atSection() { return at >= tokens.size() || SECTIONS.contains(peek()); }

    int number() {
        String token = take();
        try {
            return Integer.parseInt(token);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("expected a number but found '" + token + "'");
        }
    }

    /** A name, with its index when it is an array element: places[3]. */
    String name() {
        String name = take();
        if (!Character.isLetter(name.charAt(0)) && name.charAt(0) != '_') {
            throw new IllegalArgumentException("expected a name but found '" + name + "'");
        }
        if (peek().equals("[")) {
            take();
            name += "[" + number() + "]";
            expect("]");
        }
        return name;
    }

    void declare(List<Var> list, Map<String, Integer> index) {
        String name = name();
        expect(":");
        // Only boolean, integer ranges low..high and arrays of booleans are declared here; NuSMV
        // also has enumerations, words and module instances.
        if (peek().equals("boolean")) {
            take();
            add(list, index, new Var(name, 0, 1));
        } else if (peek().equals("array")) {
            take();
            int low = number();
            expect("..");
            int high = number();
            expect("of");
            expect("boolean");
            for (int k = low; k <= high; k++) add(list, index, new Var(name + "[" + k + "]", 0, 1));
        } else {
            int low = number();
            expect("..");
            add(list, index, new Var(name, low, number()));
        }
        expect(";");
    }

    void add(List<Var> list, Map<String, Integer> index, Var var) {
        index.put(var.name(), list.size());
        list.add(var);
    }

    void assign() {
        expect("next");
        expect("(");
        String name = name();
        expect(")");
        expect(":=");
        Integer var = varIndex.get(name);
        if (var == null) throw new IllegalArgumentException("next(" + name + ") of no VAR");
        assigns.put(var, expression());
        expect(";");
    }

    Expr sectionExpression() {
        Expr e = expression();
        if (peek().equals(";")) take();
        if (!atSection()) throw new IllegalArgumentException("cannot read '" + peek() + "'");
        return e;
    }

    // Precedence from loose to tight: ->, |, &, =, !.
    Expr expression() {
        Expr left = or();
        if (peek().equals("->")) {
            take();
            return Expr.of("->", left, expression());
        }
        return left;
    }

    Expr or() {
        Expr left = and();
        while (peek().equals("|")) { take(); left = Expr.of("|", left, and()); }
        return left;
    }

    Expr and() {
        Expr left = equality();
        while (peek().equals("&")) { take(); left = Expr.of("&", left, equality()); }
        return left;
    }

    Expr equality() {
        Expr left = unary();
        if (peek().equals("=")) { take(); return Expr.of("=", left, unary()); }
        return left;
    }

    Expr unary() {
        if (peek().equals("!")) { take(); return Expr.of("!", unary(), null); }
        String token = peek();
        switch (token) {
            case "(" -> { take(); Expr e = expression(); expect(")"); return e; }
            case "TRUE", "FALSE" -> { take(); return new Expr("num", null, null, null, token.equals("TRUE") ? 1 : 0, null); }
            case "next" -> { take(); expect("("); Expr e = expression(); expect(")"); return Expr.of("next", e, null); }
            case "case" -> {
                take();
                List<Expr> arms = new ArrayList<>();
                while (!peek().equals("esac")) {
                    arms.add(expression());
                    expect(":");
                    arms.add(expression());
                    expect(";");
                }
                take();
                return new Expr("case", null, null, null, 0, arms);
            }
            default -> {
                if (Character.isDigit(token.charAt(0)) || token.charAt(0) == '-') {
                    return new Expr("num", null, null, null, number(), null);
                }
                return new Expr("var", null, null, name(), 0, null);
            }
        }
    }

    // ---------------------------------------------------------------- evaluating

    /** The values of one step: the state, the inputs chosen in it, and the next state if known. */
    final class Step {
        final int[] state;
        final int[] input;
        final int[] next;
        final Map<String, Integer> defined = new HashMap<>();

        Step(int[] state, int[] input, int[] next) {
            this.state = state;
            this.input = input;
            this.next = next;
        }

        int value(String name) {
            Integer k = varIndex.get(name);
            if (k != null) return state[k];
            k = inputIndex.get(name);
            if (k != null) {
                if (input == null) throw new IllegalArgumentException("input " + name + " read outside a step");
                return input[k];
            }
            Integer known = defined.get(name);
            if (known != null) return known;
            Expr definition = defines.get(name);
            if (definition == null) throw new IllegalArgumentException("undeclared name " + name);
            int value = eval(definition);
            defined.put(name, value);
            return value;
        }

        int eval(Expr e) {
            switch (e.op()) {
                case "num": return e.value();
                case "var": return value(e.name());
                case "!": return truth(e.a()) ? 0 : 1;
                case "&": return truth(e.a()) && truth(e.b()) ? 1 : 0;
                case "|": return truth(e.a()) || truth(e.b()) ? 1 : 0;
                case "->": return !truth(e.a()) || truth(e.b()) ? 1 : 0;
                case "=": return eval(e.a()) == eval(e.b()) ? 1 : 0;
                case "next":
                    if (next == null) throw new IllegalArgumentException("next() outside TRANS");
                    return new Step(next, input, null).eval(e.a());
                case "case":
                    for (int k = 0; k < e.arms().size(); k += 2) {
                        if (truth(e.arms().get(k))) return eval(e.arms().get(k + 1));
                    }
                    throw new IllegalArgumentException("no case branch holds");
                default: throw new IllegalStateException(e.op());
            }
        }

        boolean truth(Expr e) { return eval(e) != 0; }
    }

    /** The VARs that an expression reads, through the DEFINEs it names. */
    void reads(Expr e, Set<Integer> found, Set<String> seen) {
        if (e == null) return;
        if (e.op().equals("var")) {
            Integer k = varIndex.get(e.name());
            if (k != null) found.add(k);
            else if (defines.containsKey(e.name()) && seen.add(e.name())) reads(defines.get(e.name()), found, seen);
            return;
        }
        reads(e.a(), found, seen);
        reads(e.b(), found, seen);
        if (e.arms() != null) for (Expr arm : e.arms()) reads(arm, found, seen);
    }

    static void split(Expr e, String op, List<Expr> parts) {
        if (e.op().equals(op)) {
            split(e.a(), op, parts);
            split(e.b(), op, parts);
        } else {
            parts.add(e);
        }
    }

    // ---------------------------------------------------------------- the search

    final List<int[]> states = new ArrayList<>();
    final List<Integer> parents = new ArrayList<>();
    final List<int[]> chosen = new ArrayList<>();
    final Map<String, Integer> seen = new HashMap<>();

    /**
     * No version banner is printed here, while NuSMV prints one before its results.
     */
    void check() {
        List<Map<Integer, Expr>> branches = branches();
        List<int[]> inputChoices = new ArrayList<>();
        choose(inputs, new int[inputs.size()], 0, inputChoices);
        initialStates();

        int[] found = new int[specs.size()];
        Arrays.fill(found, -1);
        int open = specs.size();
        // states is the queue of the search: states are checked and expanded in the order found,
        // so the first state that breaks a spec ends a shortest counterexample.
        for (int s = 0; open > 0 && s < states.size(); s++) {
            for (int k = 0; k < specs.size(); k++) {
                if (found[k] < 0 && !new Step(states.get(s), null, null).truth(specs.get(k))) {
                    found[k] = s;
                    open--;
                }
            }
            if (open > 0) successors(s, inputChoices, branches);
        }

        for (int k = 0; k < specs.size(); k++) {
            if (found[k] < 0) {
                System.out.println("-- specification " + specTexts.get(k) + " is true");
            } else {
                System.out.println("-- specification " + specTexts.get(k) + " is false");
                // The states follow at once here; NuSMV prints trace description and trace type
                // lines before the first state.
                System.out.println("-- as demonstrated by the following execution sequence");
                printTrace(found[k]);
            }
        }
    }

    /** Each TRANS that speaks of next(...) is a disjunction of branches; their next(v) = e atoms give the next values. */
    List<Map<Integer, Expr>> branches() {
        List<Map<Integer, Expr>> branches = new ArrayList<>();
        for (Expr trans : transes) {
            if (!mentionsNext(trans)) continue;
            // A second TRANS that uses next() is refused here, while NuSMV conjoins all TRANS
            // sections.
            if (!branches.isEmpty()) throw new IllegalArgumentException("more than one TRANS with next()");
            List<Expr> disjuncts = new ArrayList<>();
            split(trans, "|", disjuncts);
            for (Expr disjunct : disjuncts) {
                Map<Integer, Expr> branch = new HashMap<>();
                List<Expr> conjuncts = new ArrayList<>();
                split(disjunct, "&", conjuncts);
                for (Expr c : conjuncts) {
                    if (c.op().equals("=") && c.a().op().equals("next") && c.a().a().op().equals("var")
                            && varIndex.containsKey(c.a().a().name()) && !mentionsNext(c.b())) {
                        branch.put(varIndex.get(c.a().a().name()), c.b());
                    } else if (mentionsNext(c)) {
                        // next() is read only in conjuncts of the form next(v) = e; NuSMV allows
                        // it anywhere in a TRANS expression.
                        throw new IllegalArgumentException("cannot read this use of next()");
                    }
                }
                branches.add(branch);
            }
        }
        if (branches.isEmpty()) branches.add(Map.of());
        return branches;
    }

    static boolean mentionsNext(Expr e) {
        if (e == null) return false;
        if (e.op().equals("next")) return true;
        if (e.arms() != null) for (Expr arm : e.arms()) if (mentionsNext(arm)) return true;
        return mentionsNext(e.a()) || mentionsNext(e.b());
    }

    /** Every choice of values for the given variables. */
    static void choose(List<Var> list, int[] values, int k, List<int[]> out) {
        if (k == list.size()) {
            out.add(values.clone());
            return;
        }
        for (int v = list.get(k).low(); v <= list.get(k).high(); v++) {
            values[k] = v;
            choose(list, values, k + 1, out);
        }
    }

    /** The states that INIT allows: the VARs are chosen in order, and each conjunct of INIT is tested as soon as all the VARs it reads are chosen. */
    void initialStates() {
        List<List<Expr>> due = new ArrayList<>();
        for (int k = 0; k <= vars.size(); k++) due.add(new ArrayList<>());
        for (Expr init : inits) {
            List<Expr> conjuncts = new ArrayList<>();
            split(init, "&", conjuncts);
            for (Expr c : conjuncts) {
                Set<Integer> read = new HashSet<>();
                reads(c, read, new HashSet<>());
                due.get(read.stream().mapToInt(Integer::intValue).max().orElse(-1) + 1).add(c);
            }
        }
        initial(new int[vars.size()], 0, due);
    }

    void initial(int[] state, int k, List<List<Expr>> due) {
        for (Expr c : due.get(k)) {
            if (!new Step(state, null, null).truth(c)) return;
        }
        if (k == vars.size()) {
            reach(state.clone(), -1, null);
            return;
        }
        for (int v = vars.get(k).low(); v <= vars.get(k).high(); v++) {
            state[k] = v;
            initial(state, k + 1, due);
        }
    }

    void successors(int from, List<int[]> inputChoices, List<Map<Integer, Expr>> branches) {
        int[] state = states.get(from);
        for (int[] input : inputChoices) {
            for (Map<Integer, Expr> branch : branches) {
                Step step = new Step(state, input, null);
                Integer[] next = new Integer[vars.size()];
                for (Map.Entry<Integer, Expr> a : assigns.entrySet()) next[a.getKey()] = step.eval(a.getValue());
                boolean fits = true;
                for (Map.Entry<Integer, Expr> b : branch.entrySet()) {
                    int value = step.eval(b.getValue());
                    fits &= next[b.getKey()] == null || next[b.getKey()] == value;
                    next[b.getKey()] = value;
                }
                int[] values = new int[vars.size()];
                for (int k = 0; k < values.length; k++) {
                    if (next[k] == null) throw new IllegalArgumentException("no next value for " + vars.get(k).name());
                    values[k] = next[k];
                    fits &= vars.get(k).low() <= values[k] && values[k] <= vars.get(k).high();
                }
                if (!fits) continue;
                Step whole = new Step(state, input, values);
                for (Expr trans : transes) fits = fits && whole.truth(trans);
                if (fits) reach(values, from, input);
            }
        }
    }

    void reach(int[] state, int parent, int[] input) {
        if (seen.putIfAbsent(Arrays.toString(state), states.size()) == null) {
            states.add(state);
            parents.add(parent);
            chosen.add(input);
        }
    }

    void printTrace(int last) {
        List<Integer> path = new ArrayList<>();
        for (int s = last; s >= 0; s = parents.get(s)) path.add(0, s);
        int[] before = null;
        for (int n = 0; n < path.size(); n++) {
            int s = path.get(n);
            if (n > 0 && !inputs.isEmpty()) {
                System.out.println("-> Input: 1." + (n + 1) + " <-");
                for (int k = 0; k < inputs.size(); k++) {
                    System.out.println("  " + inputs.get(k).name() + " = " + chosen.get(s)[k]);
                }
            }
            System.out.println("-> State: 1." + (n + 1) + " <-");
            int[] state = states.get(s);
            for (int k = 0; k < vars.size(); k++) {
                if (before == null || before[k] != state[k]) {
                    System.out.println("  " + vars.get(k).name() + " = " + state[k]);
                }
            }
            before = state;
        }
    }
}
