/*
 * Runs nfg.Main end to end as a player would, by swapping System.in and System.out for byte
 * streams, typing lines into the game and asserting on the text it prints. Each game is copied
 * from the test resources into a JUnit temporary folder before it is played. Main holds
 * labelToPlace and its option flags in static fields, so freshRun resets them before every test
 * and again between runs inside one test. Query answers are checked twice: moves pulls the
 * numbered moves out of the printed answer, and assertMovesEnd types them into a new run that must
 * reach the stated ending.
 */
package nfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PushbackReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nfg.lexer.Lexer;
import nfg.parser.Parser;

/**
 * nfg.Main as a player runs it: typed lines on System.in, answers on System.out.
 */
class MainTest {

  /**
   * JUnit makes a new folder for each test and deletes it afterwards, so model files written by
   * one test never reach another.
   */
  @TempDir
  Path dir;

  /** Main keeps its places and flags in static fields; each test starts as a new run would. */
  @BeforeEach
  void freshRun() {
    // The map is static and so outlives a call to Main.main; without clearing, labels loaded by an
    // earlier run would still be in it.
    Main.labelToPlace.clear();
    // Tests that pass option strings such as "-dp", "-fd" or "-pc" can leave these set, and the
    // next run would print or model differently.
    Main.debug = false;
    Main.fullduplex = false;
    Main.placedebug = false;
    Main.pc_mutex = false;
  }

  /** A game from src/test/resources, copied to a temporary folder: queries write their files beside it. */
  String game(String name) throws Exception {
    // Files.copy without REPLACE_EXISTING throws if the target exists, so each game name can be
    // copied once per test; a resource name is looked up relative to package nfg, and a missing
    // one gives a null stream, which makes the copy fail.
    Path copy = dir.resolve(name);
    try (InputStream in = getClass().getResourceAsStream(name)) {
      Files.copy(in, copy);
    }
    return copy.toString();
  }

  /**
   * Plays a whole game with the given command-line arguments and returns everything it printed.
   */
  static String play(String typed, String... args) {
    return run(typed, () -> Main.main(args));
  }

  static String run(String typed, Runnable program) {
    InputStream oldIn = System.in;
    PrintStream oldOut = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The finally block puts the real streams back even when the program throws or an assertion
    // fails, so later tests and the JUnit report do not write into this buffer.
    try {
      System.setIn(new ByteArrayInputStream(typed.getBytes()));
      // Autoflush makes sure every println reaches the buffer before it is read below.
      System.setOut(new PrintStream(out, true));
      program.run();
    } finally {
      System.setIn(oldIn);
      System.setOut(oldOut);
    }
    return out.toString();
  }

  /** The numbered moves of a query's answer, as " 1) go down" lines. */
  static List<String> moves(String output) {
    List<String> moves = new ArrayList<>();
    // Keeps only answer lines, for example " 12) go down": indexOf(')') is 3, so the move starts
    // at 5 and reads "go down".
    for (String line : output.split("\n")) {
      if (line.matches(" \\d+\\) .*")) {
        moves.add(line.substring(line.indexOf(')') + 2));
      }
    }
    return moves;
  }

  @Test
  void playsToWinFiringTransitionsWithoutActions() throws Exception {
    String out = play("look around\npull lever\ngo out\n", game("rooms.nfg"));
    assertTrue(out.contains("Stone walls.\n"), out);
    // "pull lever" unlocks the door; the transition without actions then opens it by itself.
    assertTrue(out.contains("Click.\nThe door swings open.\n"), out);
    assertTrue(out.endsWith("Sunlight!\nYou have won!\n"), out);
  }

  @Test
  void playsToAWinThatLeavesNothingEnabled() throws Exception {
    String file = game("end.nfg");
    // The run is stopped after ten seconds, so a game that stays in a state with nothing enabled
    // fails the test instead of hanging it. System.in and System.out are global, so the redirect
    // made by run still applies in the thread that the timeout uses.
    String out = run("light lamp\ngo out\n", () -> assertTimeoutPreemptively(Duration.ofSeconds(10), () -> Main.main(new String[] {file})));
    assertTrue(out.endsWith("You walk on into the garden.\nYou have won!\n"), out);
  }

  @Test
  void playsToLoseAndRefusesActionsNotEnabled() throws Exception {
    String out = play("go down\ngo out\njump into the pit\n", game("rooms.nfg"));
    // "go out" is not enabled in the cellar, so it gets the refusal, and each answer is followed
    // by a blank line and the "> " prompt.
    assertTrue(out.contains("You are in the cellar.\n\n> Sorry, try something else.\n\n> "), out);
    assertTrue(out.endsWith("You have lost!\n"), out);
    assertFalse(out.contains("You have won!"), out);
  }

  @Test
  void queryMovesListsTheEnabledActions() throws Exception {
    String out = play("go down\nquery moves\njump into the pit\n", game("locks.nfg"));
    assertTrue(out.contains("Possible moves:"), out);
    // Compared as a set, so any order is accepted, while the size check still catches a move
    // listed twice.
    assertEquals(Set.of("look", "go up", "take key", "jump into the pit"), new HashSet<>(moves(out)));
    assertEquals(4, moves(out).size());
  }

  @Test
  void flagsPrintPlacesEchoAndFiredTransitions() throws Exception {
    String out = play("go down\njump into the pit\n", game("rooms.nfg"), "-dp");
    // The line is cut at the first newline of the whole output, so the "After start:[" line has to
    // be the first one printed.
    String start = out.substring(out.indexOf("After start:["), out.indexOf("\n"));
    assertTrue(start.contains("you_M_in_M_hall") && start.contains("door_locked"), out);
    assertTrue(out.contains("In:[") && out.contains("Out:["), out);

    // @BeforeEach runs once per test, so the reset between runs inside this test is done by hand.
    freshRun();
    out = play("go down\njump into the pit\n", game("locks.nfg"), "-fd");
    assertTrue(out.contains("> go down\n") && out.contains("> jump into the pit\n"), out);

    freshRun();
    out = play("let go\n", game("trap.nfg"), "-d");
    assertTrue(out.contains("actions: [let go]\noutput: You fall.\n"), out);
  }

  @Test
  void loadErrorsEndInAnErrorLine() throws Exception {
    Path syntax = dir.resolve("syntax.nfg");
    Files.writeString(syntax, "nfg {\n  axiom = a\n  win = b;\n}\n");
    assertTrue(play("", syntax.toString()).matches("error: \\[3,3\\] expecting: .*\n"));

    Path character = dir.resolve("character.nfg");
    Files.writeString(character, "nfg { axiom = a#; }\n");
    // Counting from column 1, "nfg { axiom = a" takes fifteen characters, so the "#" stands at
    // column 16.
    assertEquals("error: [1,16] Unknown token: #\n", play("", character.toString()));

    // Only the "error: " prefix is checked for a missing file.
    assertTrue(play("", dir.resolve("missing.nfg").toString()).startsWith("error: "));
  }

  @Test
  void playPNFGPlaysTheGameForACaller() throws Exception {
    String file = game("rooms.nfg");
    // playPNFG takes the path itself rather than an argument array.
    String out = run("pull lever\ngo out\n", () -> Main.playPNFG(file));
    assertTrue(out.endsWith("You have won!\n"), out);
  }

  /** Types the moves that a query printed into a new run of the game, which must end as given. */
  void assertMovesEnd(String answer, String game, String ending, String... flags) {
    List<String> moves = moves(answer);
    assertFalse(moves.isEmpty(), answer);
    freshRun();
    // The game path always goes first and the flags after it, for example {file, "-pc"}.
    String[] args = new String[flags.length + 1];
    args[0] = game;
    System.arraycopy(flags, 0, args, 1, flags.length);
    // The trailing newline ends the last move as a full typed line.
    String out = play(String.join("\n", moves) + "\n", args);
    assertTrue(out.endsWith(ending + "\n"), answer + out);
  }

  @Test
  void queryWinFindsMovesThatWin() throws Exception {
    String file = game("rooms.nfg");
    String out = play("query win\n", file);
    assertTrue(out.contains("Winning is possible:\n"), out);
    // The query writes its model as the game path with ".smv" appended.
    assertTrue(Files.exists(Path.of(file + ".smv")));
    assertMovesEnd(out, file, "You have won!");
  }

  @Test
  void queryLoseFindsMovesThatLose() throws Exception {
    String file = game("rooms.nfg");
    String out = play("query lose\n", file);
    assertTrue(out.contains("Losing is possible:\n"), out);
    assertMovesEnd(out, file, "You have lost!");
  }

  @Test
  void queryWinOnAnUnreachableWinIsImpossible() throws Exception {
    String out = play("query win\n", game("trap.nfg"));
    assertTrue(out.contains("Winning is impossible.\n"), out);
    // No "ERROR" may appear anywhere in the output, including text passed on from the model
    // checker.
    assertFalse(out.contains("ERROR"), out);
  }

  @Test
  void queriesAnswerGamesWhoseFragmentsAllHaveActions() throws Exception {
    String out = play("query lose\n", game("trap.nfg"));
    // trap.nfg has exactly one losing move, "let go".
    assertEquals(List.of("let go"), moves(out), out);
    freshRun();
    // idle.nfg has mutexes: the token model
    String file = game("idle.nfg");
    out = play("query lose\n", file);
    assertFalse(out.contains("ERROR"), out);
    assertMovesEnd(out, file, "You have lost!");
  }

  @Test
  void queryWinWithMutexesUsesTheTokenModel() throws Exception {
    String file = game("locks.nfg");
    String out = play("query win\n", file);
    assertTrue(out.contains("Winning is possible:\n"), out);
    assertMovesEnd(out, file, "You have won!");
  }

  @Test
  void queryWinWithPcUsesTheProgramCounterModel() throws Exception {
    String file = game("idle.nfg");
    String out = play("query win\n", file, "-pc");
    // Only the -pc run is expected to print "max transitions: ".
    assertTrue(out.contains("max transitions: "), out);
    assertTrue(out.contains("Winning is possible:\n"), out);
    assertMovesEnd(out, file, "You have won!", "-pc");
  }

  @Test
  void outputNuSMVFindsTheWinningMovesOfALoadedGame() throws Exception {
    String file = game("rooms.nfg");
    HashMap labelToPlace = new HashMap();
    HashSet transitions = new HashSet();
    HashSet axiom = new HashSet();
    HashSet wins = new HashSet();
    HashSet loses = new HashSet();
    // The game is loaded by hand as Main would load it: lexer and parser over the file text, then
    // GraphBuilder fills the maps and sets given here.
    Parser parser = new Parser(new Lexer(new PushbackReader(new StringReader(Files.readString(Path.of(file))), 5000)));
    parser.parse().apply(new GraphBuilder(labelToPlace, transitions, axiom, wins, loses, new HashSet(), new HashSet()));
    // Each axiom place is filled before the model is written; the moves found are then replayed
    // from a normal start of the game.
    for (Object place : axiom) {
      ((Place) place).fill();
    }
    String out = run("", () -> Main.outputNuSMV(labelToPlace, transitions, axiom, wins, loses, file, true));
    // startsWith requires that outputNuSMV prints nothing before its answer.
    assertTrue(out.startsWith("Winning is possible:\n"), out);
    assertMovesEnd(out, file, "You have won!");
  }
}
