/*
 * Holds the game's shared state as statics and runs the frame loop, key input, the menu and the
 * text screens for the canvas subclass. Key callbacks gather presses into keysNew. Each frame of
 * about 80 ms, run moves them into keysHit, sets actionPressed if any arrived, and repaints
 * synchronously. The draw methods shown advance their own timers and react to keys while they
 * paint. setState also clears the keys, so the press that changes screens is not seen again by the
 * next screen; gotoState keeps them. Actors live in fixed-size arrays filled through addActor,
 * with counts kept beside them.
 */
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameBase extends Canvas implements Runnable {
   static GameMIDlet midlet;
   static Font font;
   static boolean running;
   static int frameCount;
   static byte state;
   /**
    * Countdown in frames used by the splash, warning and new-record screens.
    */
   static int stateTimer;
   // 1 while the canvas is on screen
   static byte ready;
   static byte actionPressed;
   // 1 when a game was left with a soft key and the menu can resume it
   static byte resumable;
   static byte menuIndex = 1;
   // bit k stands for game key k; keysNew collects the presses until the next frame takes them
   static int keysDown;
   static int keysHit;
   static int keysNew;
   static byte panelIndex;
   /**
    * It has a single entry, so panelIndex must stay 0.
    */
   static final int[] panelColours = new int[]{14282657};
   // menu line i (LevelData.text(i)) leads to this state
   static final byte[] menuTargets = new byte[]{21, 18, 14, 11, 13, 8};
   /**
    * Kept in descending order by the insertion in drawNewRecord.
    */
   static int[] highScores = new int[5];
   static Sprite[] rankIcons = new Sprite[3];
   static Sprite superIcon;
   static Image[] bgImages = new Image[3];
   static Image stageImage;
   static boolean initialized;
   static boolean loadDone;
   static short loadTimer;
   static boolean player1;
   static boolean paused;
   static int scoreTimer;
   static byte level;
   static int score;
   static byte lives;
   static int stageTicks;
   static boolean bossFlag;
   static ActorSprite ship;
   /**
    * When an array is full, addActor refuses any new actor for it.
    */
   static ActorSprite[] enemies = new ActorSprite[30];
   static ActorSprite[] bullets = new ActorSprite[30];
   static ActorSprite[] enemyBullets = new ActorSprite[60];
   static ActorSprite[] items = new ActorSprite[10];
   static byte enemyCount;
   static byte bulletCount;
   static byte enemyBulletCount;
   static byte itemCount;
   static byte[][][] waveData;
   static byte bombs;
   static byte bombTimer;
   static byte fireInterval;
   static byte fireDelay;
   static byte invulnTimer;
   static byte waitTimer;
   static int hpTrail;
   static int moveSpeed = 300;
   static byte speedLevel;
   // frames between two spawns of enemy type i within a wave entry
   static final byte[] spawnDelays = new byte[]{12, 12, 14, 14, 16, 16, 18, 18, 24, 16, 20, 0, 0, 0};
   static final Random random = new Random();

   GameBase(GameMIDlet midlet) {
      GameBase.midlet = midlet;
      this.setFullScreenMode(true);
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      state = 3;
      stateTimer = 40;
   }

   public void run() {
      while(running) {
         ++frameCount;
         // The swap is locked against keyPressed, so a press landing between reading and clearing
         // keysNew is not lost.
         synchronized(this) {
            keysHit = keysNew;
            keysNew = 0;
         }

         if(keysHit != 0) {
            actionPressed = 1;
         }

         this.repaint();
         // serviceRepaints waits for the paint to finish, so each frame paints once before the
         // sleep.
         this.serviceRepaints();

         try {
            Thread.sleep(80L);
         } catch (InterruptedException e) {
         }
      }

   }

   protected void showNotify() {
      ready = 1;
      if(state == 6) {
         // Leaving play by hiding (state 6) leads to state 21 on return, the resume prompt in the
         // tests. gotoState keeps the keys.
         gotoState((byte)21);
      }

   }

   protected void hideNotify() {
      ready = 0;
      // No key release arrives while hidden, so the held keys are dropped too.
      if(state == 5) {
         setState((byte)6);
      }

   }

   protected void keyPressed(int keyCode) {
      int bit = this.keyBit(keyCode);
      synchronized(this) {
         keysDown |= bit;
         keysNew |= bit;
      }

   }

   protected void keyReleased(int keyCode) {
      // Not locked; it only clears the held bit, while the press stays recorded in keysNew for the
      // next frame.
      keysDown &= ~this.keyBit(keyCode);
   }

   /**
    * Digit keys map to bits 0 to 9 (for example, code 57, key 9, gives bit 9), arrows to 10 to 13,
    * fire to 14, star to 15, pound to 16, and soft key codes -6 and -7 to 17 and 18. Any other key
    * yields 0 and has no effect.
    */
   private int keyBit(int keyCode) {
      int key;
      if(keyCode >= 48 && keyCode <= 57) {
         key = keyCode - 48;
      } else if(keyCode == 42) {
         key = 15;
      } else if(keyCode == 35) {
         key = 16;
      } else if(keyCode == -6) {
         key = 17;
      } else if(keyCode == -7) {
         key = 18;
      } else {
         switch(this.getGameAction(keyCode)) {
         case LEFT:
            key = 10;
            break;
         case UP:
            key = 11;
            break;
         case RIGHT:
            key = 12;
            break;
         case DOWN:
            key = 13;
            break;
         case FIRE:
            key = 14;
            break;
         default:
            return 0;
         }
      }

      return 1 << key;
   }

   // A key that went down this frame counts as down even when it was already released.
   static boolean keyDown(byte key) {
      return ((keysDown | keysHit) & 1 << key) != 0;
   }

   /**
    * True only for keys pressed since the previous frame.
    */
   static boolean keyHit(byte key) {
      return (keysHit & 1 << key) != 0;
   }

   static byte currentState() {
      return state;
   }

   static void setState(byte newState) {
      state = newState;
      keysDown = 0;
      keysHit = 0;
   }

   static void gotoState(byte newState) {
      state = newState;
   }

   static Image loadImage(String path) {
      try {
         return Image.createImage(path);
      } catch (IOException e) {
         // Callers get null when the image can't be read.
         return null;
      }
   }

   static void drawPanel(Graphics graphics, boolean framed, byte index) {
      graphics.setColor(panelColours[index]);
      graphics.fillRect(0, 0, 176, 208);
      if(framed) {
         graphics.setColor(19362);
         graphics.drawRect(2, 2, 171, 203);
      }

   }

   static void tickMenu() {
      byte first = (byte)(resumable == 1?0:1);
      if(menuIndex < first) {
         menuIndex = first;
      }

      if(keyHit((byte)11)) {
         menuIndex = (byte)(menuIndex == first?5:menuIndex - 1);
      } else if(keyHit((byte)13)) {
         menuIndex = (byte)(menuIndex == 5?first:menuIndex + 1);
      }

   }

   void drawSplash(Graphics graphics) {
      drawPanel(graphics, true, panelIndex);
      graphics.setColor(0);
      graphics.drawString(LevelData.text(9), 88, 90, 17);
      // Leaves after 40 frames or on any key.
      if(--stateTimer <= 0 || actionPressed != 0) {
         setState((byte)4);
      }

   }

   void drawMenu(Graphics graphics) {
      tickMenu();
      drawPanel(graphics, true, panelIndex);

      for(int i = resumable == 1?0:1; i < 6; ++i) {
         graphics.setColor(i == menuIndex?16711680:0);
         graphics.drawString(LevelData.text(i), 88, 28 + i * 28, 17);
      }

      if(keyHit((byte)14) || keyHit((byte)17)) {
         // Fire or the left soft key opens the chosen line's target state.
         setState(menuTargets[menuIndex]);
      }

   }

   void exitGame() {
      // Clearing running first lets the frame loop end before the MIDlet is destroyed.
      running = false;
      midlet.destroyApp(true);
      midlet.notifyDestroyed();
   }

   void drawWarning(Graphics graphics) {
      // The play frame under it is not repainted; only the colour of the text changes.
      graphics.setColor(frameCount / 2 % 2 == 0?16711680:16776960);
      graphics.drawString(LevelData.text(12), 88, 90, 17);
      // The timer is reset to 40 before play resumes. gotoState keeps the held keys steering the
      // ship.
      if(--stateTimer <= 0) {
         stateTimer = 40;
         gotoState((byte)5);
      }

   }

   void drawHelp(Graphics graphics) {
      drawTextScreen(graphics, 3, 6, 8);
   }

   void drawAbout(Graphics graphics) {
      drawTextScreen(graphics, 4, 9, 10);
   }

   private static void drawTextScreen(Graphics graphics, int title, int first, int last) {
      drawPanel(graphics, true, panelIndex);
      graphics.setColor(16711680);
      graphics.drawString(LevelData.text(title), 88, 20, 17);
      graphics.setColor(0);

      for(int i = first; i <= last; ++i) {
         graphics.drawString(LevelData.text(i), 88, 60 + (i - first) * 28, 17);
      }

      if(actionPressed != 0) {
         setState((byte)4);
      }

   }

   void drawResult(Graphics graphics) {
      // The icons load once, on the first visit.
      if(rankIcons[0] == null) {
         rankIcons[0] = new Sprite("/top1.png", 1, 11, 11);
         rankIcons[1] = new Sprite("/top2.png", 1, 11, 10);
         rankIcons[2] = new Sprite("/top3.png", 1, 12, 11);
      }

      drawPanel(graphics, true, panelIndex);
      graphics.setColor(16711680);
      graphics.drawString(LevelData.text(2), 88, 20, 17);
      graphics.setColor(0);

      int i;
      for(i = 0; i < 5; ++i) {
         graphics.drawString((i + 1) + ".  " + highScores[i], 56, 56 + i * 28, 20);
      }

      // The icons narrow the clip, so they come after the text.
      for(i = 0; i < 3; ++i) {
         rankIcons[i].draw(graphics, 40, 64 + i * 28);
      }

      if(actionPressed != 0) {
         setState((byte)4);
         // Leaving the ranking drops any game that could be resumed.
         resumable = 0;
      }

   }

   void drawNewRecord(Graphics graphics) {
      // The insertion runs only on the frame when stateTimer is still 40. With {500, 300, 200,
      // 100, 0} and a score of 250, 100 and 200 shift down and 250 lands in slot 2, giving {500,
      // 300, 250, 200, 100}.
      if(stateTimer == 40) {
         int i;
         for(i = 4; i > 0 && highScores[i - 1] < score; --i) {
            highScores[i] = highScores[i - 1];
         }

         highScores[i] = score;
      }

      drawPanel(graphics, true, panelIndex);
      graphics.setColor(16711680);
      graphics.drawString(LevelData.text(14), 88, 60, 17);
      graphics.drawString("" + score, 88, 100, 17);
      // Keys are ignored until the countdown ends. After that, a key leads to state 14.
      if(stateTimer > 0) {
         --stateTimer;
      } else if(actionPressed != 0) {
         setState((byte)14);
      }

   }

   void drawReady(Graphics graphics) {
      drawPanel(graphics, false, panelIndex);
      graphics.setColor(0);
      graphics.drawString(LevelData.text(13), 88, 90, 17);
      if(actionPressed != 0) {
         setState((byte)5);
      }

   }

   static void prepareStage() {
      // File numbers are level + 1. A missing file leaves a null image.
      bgImages[0] = loadImage("/bg" + (level + 1) + ".png");
      bgImages[1] = loadImage("/scene" + (level + 1) + ".png");
   }

   static byte spawnDelay(byte type) {
      return spawnDelays[type];
   }

   static void spawnEnemy(byte type, byte arg) {
      // An enemy enters at x 18600 and y (40 + arg) * 100, so arg 50 puts it at pixel row 90.
      if(addActor(enemies, new ActorSprite(ActorSprite.ENEMY, type, 18600, (40 + arg) * 100, ActorSprite.enemySpeeds[type]))) {
         ++enemyCount;
      }

      // A boss sets bossFlag and switches to state 9 without clearing the keys.
      if(type >= 11) {
         bossFlag = true;
         gotoState((byte)9);
      }

   }

   // Puts the actor into the first free slot; false when the array is full.
   static boolean addActor(ActorSprite[] actors, ActorSprite actor) {
      for(int i = 0; i < actors.length; ++i) {
         if(actors[i] == null) {
            actors[i] = actor;
            return true;
         }
      }

      return false;
   }

   static int pickInRange(int a, int b) {
      // Returns a value from a up to b - 1. b must exceed a, since b == a divides by zero.
      return a + Math.abs(random.nextInt()) % (b - a);
   }

   static void setSpriteState(ActorSprite actor, byte newState) {
      actor.state = newState;
      // Resetting animFrame starts the new state's count at zero.
      actor.animFrame = 0;
   }

   void collectItems() {
      // Takes every live item wherever it is, without touching the ship.
      for(int i = 0; i < items.length; ++i) {
         if(items[i] != null && items[i].state == 1) {
            items[i].take();
         }
      }

   }
}
