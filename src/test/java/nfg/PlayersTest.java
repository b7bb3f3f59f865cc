/*
 * Drives Player, BatchPlayer and BatchRecPlayer directly rather than through typed input.
 * Player.main and reset take an iterator of actions and an optional list that receives each action
 * issued, and return true in these tests only when the run wins. The batch players load a game
 * with main(path) and then take one action per applyAction call, with unapplyLastAction stepping
 * back one action. Results are read from their fields won, lost, error, nulleffect, cmdsIssued and
 * issued, and printed output is captured through MainTest.run only where load errors are checked.
 */
package nfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Player, BatchPlayer and BatchRecPlayer as a program that replays action lists uses them.
 */
class PlayersTest {

  /**
   * Paths.get on a resource URI needs the resources to be plain files on disk; a resource inside a
   * jar has a URI whose file system is not open, and the call throws.
   */
  static String game(String name) throws Exception {
    return Paths.get(PlayersTest.class.getResource(name).toURI()).toString();
  }

  @Test
  void playerWinsWithAnActionListAndRecordsIt() throws Exception {
    Player player = new Player();
    LinkedList<String> issued = new LinkedList<>();
    List<String> actions = List.of("look around", "pull lever", "go out");
    // Each action Player issues is added to the list passed in, so after three actions it equals
    // the list played.
    assertTrue(player.main(new String[] {game("rooms.nfg")}, actions.iterator(), issued));
    assertTrue(player.won);
    assertEquals(actions, issued);
    assertEquals(3, player.cmdsIssued);
  }

  @Test
  void playerStopsAtAnActionThatIsNotEnabled() throws Exception {
    Player player = new Player();
    LinkedList<String> issued = new LinkedList<>();
    // "go up" is not enabled after "go down" and "go out", so the run stops there with error set
    // and main returns false.
    assertFalse(player.main(new String[] {game("rooms.nfg")}, List.of("go down", "go out", "go up").iterator(), issued));
    assertTrue(player.error);
    // The refused action is not recorded; only the two that fired are.
    assertEquals(List.of("go down", "go out"), issued);
  }

  @Test
  void playerResetReplaysFromTheStart() throws Exception {
    Player player = new Player();
    String[] args = {game("rooms.nfg")};
    // A null list is accepted when the issued actions are not wanted.
    assertTrue(player.main(args, List.of("pull lever", "go out").iterator(), null));
    LinkedList<String> issued = new LinkedList<>();
    // reset starts again from the game's start: the earlier win is cleared, and cmdsIssued counts
    // only the two new actions.
    assertFalse(player.reset(args, List.of("go down", "jump into the pit").iterator(), issued));
    assertTrue(player.lost);
    assertFalse(player.won || player.error);
    assertEquals(List.of("go down", "jump into the pit"), issued);
    assertEquals(2, player.cmdsIssued);
  }

  @Test
  void playersStopFiringWhenNothingIsEnabled() throws Exception {
    String file = game("end.nfg");
    List<String> actions = List.of("light lamp", "go out");
    // All three players run inside one ten-second limit, so any of them that keeps going once
    // nothing is enabled fails the test instead of hanging it.
    assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
      assertTrue(new Player().main(new String[] {file}, actions.iterator(), null));
      BatchPlayer batch = new BatchPlayer();
      BatchRecPlayer rec = new BatchRecPlayer();
      // With && a failed batch.main skips rec.main, but the assertion fails either way.
      assertTrue(batch.main(file) && rec.main(file));
      for (String action : actions) {
        // With true as the second argument, an action that changes no place is marked as an error,
        // as the nulleffect test below shows.
        batch.applyAction(action, true);
        rec.applyAction(action, true);
      }
      assertTrue(batch.won && rec.won);
    });
  }

  @Test
  void batchPlayerAppliesOneActionACallToAWin() throws Exception {
    BatchPlayer player = new BatchPlayer();
    assertTrue(player.main(game("rooms.nfg")));
    player.applyAction("pull lever", true);
    // After "pull lever" the game is neither won nor in error; the win needs the second call.
    assertFalse(player.won || player.error);
    player.applyAction("go out", true);
    assertTrue(player.won);
    assertEquals(List.of("pull lever", "go out"), player.issued);
  }

  @Test
  void batchPlayerUndoesAnActionThatIsNotEnabled() throws Exception {
    BatchPlayer player = new BatchPlayer();
    player.main(game("rooms.nfg"));
    // "go out" is not enabled at the start, so error is set, and the undo clears it and empties
    // issued.
    player.applyAction("go out", false);
    assertTrue(player.error);
    player.unapplyLastAction();
    assertFalse(player.error);
    assertEquals(List.of(), player.issued);
    player.applyAction("go down", false);
    player.applyAction("jump into the pit", false);
    assertTrue(player.lost);
    assertEquals(2, player.cmdsIssued);
  }

  @Test
  void batchPlayerTakesActionsOfTheStateAnUndoRestores() throws Exception {
    BatchPlayer player = new BatchPlayer();
    player.main(game("rooms.nfg"));
    player.applyAction("go down", true);
    // The undo puts back the start state, so "pull lever", which is enabled there, fires without
    // error.
    player.unapplyLastAction();
    player.applyAction("pull lever", true);
    assertFalse(player.error);
    player.applyAction("go out", true);
    assertTrue(player.won);
  }

  @Test
  void batchPlayerUndoRestoresAHeadThatIsAContextAndSkipsAnIgnoredCall() throws Exception {
    BatchPlayer player = new BatchPlayer();
    player.main(game("end.nfg"));
    player.applyAction("light lamp", true);
    player.unapplyLastAction();
    player.applyAction("light lamp", true);
    assertFalse(player.error);
    player.applyAction("go out", true);
    // ignored once won, and so is its undo
    player.applyAction("look", true);
    // The undo of an ignored call leaves "go out" in place: issued still holds two actions and the
    // game stays won.
    player.unapplyLastAction();
    assertTrue(player.won);
    assertEquals(List.of("light lamp", "go out"), player.issued);
    assertEquals(2, player.cmdsIssued);
  }

  @Test
  void batchPlayerFlagsAnActionThatChangesNoPlace() throws Exception {
    BatchPlayer player = new BatchPlayer();
    player.main(game("rooms.nfg"));
    // a blank action with no transition fires nothing
    player.applyAction("", false);
    assertFalse(player.error);
    // With false the same "look" sets neither flag; with true it sets both error and nulleffect.
    player.applyAction("look", false);
    assertFalse(player.error || player.nulleffect);
    player.applyAction("look", true);
    assertTrue(player.error && player.nulleffect);
  }

  @Test
  void batchRecPlayerFlagsAStuckNetAndUndoesIt() throws Exception {
    BatchRecPlayer player = new BatchRecPlayer();
    assertTrue(player.main(game("idle.nfg")));
    assertEquals("hall", player.youRoom());
    // getFilled gives the set of full places, kept here to compare after the undo.
    HashSet<Place> start = player.getFilled();

    // "push button" empties Idle and fills _at_you_button, and nothing fires to refill Idle.
    player.applyAction("push button", true);
    assertTrue(player.error);
    // getPlace finds a place by its label.
    assertTrue(player.getPlace("_at_you_button").isFull());
    assertFalse(player.sameAsFilled(start));

    player.unapplyLastAction();
    assertFalse(player.error);
    assertTrue(player.sameAsFilled(start));
    // The undo restores the filled places exactly, not only as a match by sameAsFilled.
    assertEquals(start, player.getFilled());

    // From the restored start, "go down" and then "dig" lead to a win.
    player.applyAction("go down", true);
    assertFalse(player.error);
    assertEquals("cellar", player.youRoom());
    player.applyAction("dig", true);
    assertTrue(player.won);
  }

  @Test
  void batchRecPlayerNeedsAnIdlePlace() throws Exception {
    String file = game("rooms.nfg");
    // rooms.nfg has no idle place, so BatchRecPlayer prints the exception name alone and main
    // returns false.
    String out = MainTest.run("", () -> assertFalse(new BatchRecPlayer().main(file)));
    assertEquals("MissingIdlenodeException\n", out);
  }

  @Test
  void batchPlayersReportLoadErrors(@TempDir Path dir) throws Exception {
    Path syntax = dir.resolve("syntax.nfg");
    // The ";" is missing after "axiom = a", so this fails in the parser, while the "#" file below
    // fails in the lexer.
    Files.writeString(syntax, "nfg { axiom = a win = b; }\n");
    Path character = dir.resolve("character.nfg");
    Files.writeString(character, "nfg { axiom = a#; }\n");
    String missing = dir.resolve("missing.nfg").toString();
    // Both players must print the same three lines, in the order the files are tried: missing,
    // syntax, character.
    String expected = "File not found: " + missing + "\nParse exception in: " + syntax
        + "\nLexer exception in: " + character + "\n";

    assertEquals(expected, MainTest.run("", () -> {
      assertFalse(new BatchPlayer().main(missing));
      assertFalse(new BatchPlayer().main(syntax.toString()));
      assertFalse(new BatchPlayer().main(character.toString()));
    }));
    assertEquals(expected, MainTest.run("", () -> {
      assertFalse(new BatchRecPlayer().main(missing));
      assertFalse(new BatchRecPlayer().main(syntax.toString()));
      assertFalse(new BatchRecPlayer().main(character.toString()));
    }));
  }
}
