/*
 * Creates the canvas and its frame thread on the first startApp, shows the canvas on each later
 * call, and stops the frame loop in destroyApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
   StageScreen screen;

   protected void startApp() {
      // The guard keeps a later startApp from starting a second frame thread.
      if(this.screen == null) {
         this.screen = new StageScreen(this);
         // running is set before the thread starts, so the loop does not exit at once.
         GameBase.running = true;
         new Thread(this.screen).start();
      }

      Display.getDisplay(this).setCurrent(this.screen);
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
      GameBase.running = false;
   }
}
