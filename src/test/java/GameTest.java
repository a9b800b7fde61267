import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import org.junit.After;
import org.junit.Before;
import org.microemu.app.Headless;

/** Starts the real GameMIDlet in MicroEmulator's Headless and drives it through the canvas's key callbacks. */
public abstract class GameTest {
   static final int UP = -1;
   static final int DOWN = -2;
   static final int RIGHT = -4;
   static final int FIRE = -5;
   static final int SOFT_LEFT = -6;
   static final int SOFT_RIGHT = -7;
   static final int KEY_9 = 57;
   GameMIDlet midlet;
   StageScreen screen;

   @Before
   public void start() {
      // the game's fields are static and outlive a MIDlet in this JVM
      GameBase.midlet = null;
      GameBase.menuIndex = 1;
      GameBase.resumable = 0;
      GameBase.loadDone = false;
      Headless.main(new String[]{"--appclassloader", "system", "GameMIDlet"});
      waitFor("the MIDlet", () -> GameBase.midlet != null && GameBase.midlet.screen != null);
      this.midlet = GameBase.midlet;
      this.screen = this.midlet.screen;
   }

   @After
   public void stop() throws InterruptedException {
      GameBase.running = false;
      Thread.sleep(300);
   }

   static void waitFor(String what, BooleanSupplier condition) {
      long end = System.currentTimeMillis() + 20000;
      while(!condition.getAsBoolean()) {
         assertTrue("waiting for " + what, System.currentTimeMillis() < end);
         try {
            Thread.sleep(10);
         } catch (InterruptedException e) {
            throw new RuntimeException(e);
         }
      }
   }

   static void waitState(int state) {
      waitFor("state " + state, () -> GameBase.state == state);
   }

   void press(int keyCode) {
      this.screen.keyPressed(keyCode);
      this.screen.keyReleased(keyCode);
   }

   /** Runs between two frames, on the thread that paints them. */
   void run(Runnable change) {
      boolean[] done = new boolean[1];
      Display.getDisplay(this.midlet).callSerially(() -> {
         change.run();
         done[0] = true;
      });
      waitFor("the change", () -> done[0]);
   }

   /** From the start to a new game's first level, the ship under the player's control. */
   void play() {
      press(FIRE);
      waitState(4);
      press(FIRE);
      waitState(18);
      press(FIRE);
      waitFor("the stage intro", () -> GameBase.state == 7 && GameBase.stateTimer < 40);
      run(() -> GameBase.stateTimer = 1);
      waitFor("the ship", () -> GameBase.state == 5 && GameBase.ship.state == 4);
   }
}
