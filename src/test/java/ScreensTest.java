/*
 * Walks the screens by key presses only: the splash into the menu, each menu line and back, soft
 * keys pausing and leaving play, hiding and showing the canvas mid-game, game over through the new
 * record into the ranking, and exit.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ScreensTest extends GameTest {
   @Test
   public void startShowsTheSplashThenTheMenu() {
      assertEquals(3, GameBase.state);
      waitState(4);
   }

   @Test
   public void menuLeadsToEachScreenAndBack() {
      press(FIRE);
      waitState(4);
      // From start, each DOWN moves one line: ranking leads to state 14, help to 11 and about to
      // 13, as menuTargets lists them.
      press(DOWN);
      press(FIRE);
      waitState(14);
      waitFor("the rank icons", () -> GameBase.rankIcons[2] != null);
      press(FIRE);
      waitState(4);
      press(DOWN);
      press(FIRE);
      waitState(11);
      press(FIRE);
      waitState(4);
      press(DOWN);
      press(FIRE);
      waitState(13);
      press(FIRE);
      waitState(4);
      // past exit the cursor wraps to start, the first line while no game is left
      press(DOWN);
      waitFor("exit", () -> GameBase.menuIndex == 5);
      press(DOWN);
      waitFor("start", () -> GameBase.menuIndex == 1);
      press(FIRE);
      waitState(18);
      // The right soft key leaves state 18 back to the menu.
      press(SOFT_RIGHT);
      waitState(4);
   }

   @Test
   public void selectLeadsToPlayWithTheShipUnderControl() {
      play();
      int x = GameBase.ship.x;
      this.screen.keyPressed(RIGHT);
      // Holding RIGHT keeps the ship moving for several frames; 900 is 9 pixels.
      waitFor("the ship to move right", () -> GameBase.ship.x >= x + 900);
      this.screen.keyReleased(RIGHT);
   }

   @Test
   public void softKeysAndHidingInPlay() {
      play();
      // The right soft key toggles play and the pause state 17. The left soft key then leaves to
      // the menu and keeps the game resumable.
      press(SOFT_RIGHT);
      waitState(17);
      press(SOFT_RIGHT);
      waitState(5);
      press(SOFT_RIGHT);
      waitState(17);
      press(SOFT_LEFT);
      waitState(4);
      assertEquals(1, GameBase.resumable);
      // resume stands above start now
      press(UP);
      press(FIRE);
      waitState(21);
      press(FIRE);
      waitState(5);
      // Hiding in play gives state 6, and showing again gives the resume prompt, state 21.
      run(() -> this.screen.hideNotify());
      assertEquals(6, GameBase.state);
      run(() -> this.screen.showNotify());
      assertEquals(21, GameBase.state);
      press(FIRE);
      waitState(5);
   }

   @Test
   public void gameOverLeadsToTheNewRecordAndTheRanking() {
      play();
      // One thousand above the top entry makes the score a new first place.
      int record = GameBase.highScores[0] + 1000;
      // PlayTest reaches game over through the last life; here it starts there
      run(() -> {
         GameBase.score = record;
         GameBase.gotoState((byte)16);
      });
      waitFor("the prompt", () -> GameBase.stateTimer == 0);
      press(FIRE);
      waitState(15);
      waitFor("the record", () -> GameBase.highScores[0] == record);
      waitFor("the prompt", () -> GameBase.stateTimer == 0);
      press(FIRE);
      waitState(14);
      press(FIRE);
      waitState(4);
      assertEquals(0, GameBase.resumable);
   }

   @Test
   public void exitEndsTheMidlet() {
      press(FIRE);
      waitState(4);
      // With no game to resume, up from start wraps to exit.
      press(UP);
      press(FIRE);
      waitFor("the MIDlet to end", () -> !GameBase.running && MIDletBridge.getCurrentMIDlet() != this.midlet);
   }
}
