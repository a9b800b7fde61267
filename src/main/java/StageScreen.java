/*
 * Drives the game's screens from one paint callback: paint picks a draw routine by the current
 * state, and each routine both draws and moves the state machine on through gotoState or setState.
 * During play, drawGameFrame runs input, bullet and enemy updates, ship logic and item updates,
 * then draws the layers, all on the static actor arrays and counters inherited from GameBase.
 * Waves come from LevelData: resetStage builds waveData and waveTable, loadWave primes one wave's
 * spawn timers, and updateEnemies spends them and moves to the next wave once the field is clear.
 * The order is loading steps, then initGame, then the stage intro (which raises level and calls
 * resetStage), then play, then the score screen, and then the next intro or the win screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprites and images are loaded in stages: the shared set during the loading screen, per-level
 * sprites in loadStageSprites, and the per-ship set in loadPlayerSprites.
 */
public final class StageScreen extends GameBase {
   boolean showTitle = true;
   /**
    * Frames to wait after a wave is loaded before any of its entries start counting down; it is
    * taken from entry 0 of the wave.
    */
   short delayFrames = 0;
   /**
    * Index into waveData of the wave in progress; it equals waveData.length once the last wave has
    * been cleared.
    */
   byte waveIndex = 0;
   Sprite playerSprite;
   Sprite superSprite;
   Sprite hurtSprite;
   /**
    * Indexed by enemy type. Slots 0 to 8 are filled during loading, and slots 9 to 13 are refilled
    * per level.
    */
   Sprite[] enemySprites = new Sprite[14];
   /**
    * Indexed by bullet type for both player and enemy bullets, so each type in play needs its slot
    * loaded for the current level and ship.
    */
   Sprite[] bulletSprites = new Sprite[15];
   Sprite[] itemSprites = new Sprite[8];
   Sprite burstSprite;
   Sprite bigBurstSprite;
   Sprite playerBurstSprite;
   Sprite bombSprite;
   Sprite hurtEffectSprite;
   Sprite bulletHurtSprite;
   Sprite runningFeetSprite;
   Sprite handSprite;
   Sprite footSprite;
   Sprite winSprite;
   Sprite selectSprite;
   Sprite captionSprite;
   Image hpFrameImage;
   Image lifeImage;
   Image haveBombImage;
   Image selectBgImage;
   Image selectImage02;
   /**
    * One row per background layer holding x offset, y position and scroll step in pixels per
    * frame; x starts at 0 and moves left by the step.
    */
   int[][] bgScrollOffsets = new int[3][3];
   boolean spawning = true;
   // per wave entry: [0] countdown, [1] spawn interval, [2] spawned so far
   byte[][] waveTable = null;
   /**
    * Enemies spawned so far in the current wave, across all entries, compared against totalSpawn
    * to end spawning.
    */
   byte spawnedCount = 0;
   byte totalSpawn = 0;
   /**
    * Length of the current wave's data; entry 0 holds the delay, so spawn entries run from 1 to
    * entryCount - 1.
    */
   byte entryCount = 0;
   /**
    * Extra downward pixels for the sinking type-12 death effect, grown in drawEffect and reset to
    * 0 when that effect ends.
    */
   int bossOffset = 0;
   /**
    * Frames left after the last wave is cleared before the ship flies off; resetStage sets it to
    * 15 for each stage.
    */
   byte timeLeft = 30;
   /**
    * Four x, y pixel points for the bomb bursts, filled by initFormation when a bomb starts.
    */
   int[][] formationPoints = new int[4][2];

   public StageScreen(GameMIDlet midlet) {
      super(midlet);
   }

   /**
    * paint is the per-frame tick: each draw routine also runs that state's logic, and states 8 and
    * 10 draw nothing of their own.
    */
   public final void paint(Graphics graphics) {
      try {
         graphics.setClip(0, 0, 176, 208);
         graphics.setFont(font);
         switch(currentState()) {
         case 2:
            drawLoading(graphics);
            return;
         case 3:
            drawSplash(graphics);
            return;
         case 4:
            drawMenu(graphics);
            return;
         case 5:
            drawGameFrame(graphics);
            return;
         case 6:
            drawPlaying(graphics);
            return;
         case 7:
            drawStageIntro(graphics);
            return;
         case 8:
            exitGame();
            return;
         case 9:
            drawWarning(graphics);
            return;
         case 10:
         default:
            break;
         case 11:
            drawHelp(graphics);
            return;
         case 12:
            drawWin(graphics);
            return;
         case 13:
            drawAbout(graphics);
            return;
         case 14:
            drawResult(graphics);
            return;
         case 15:
            drawNewRecord(graphics);
            return;
         case 16:
            drawGameOver(graphics);
            return;
         case 17:
            drawQuitConfirm(graphics);
            return;
         case 18:
            drawSelect(graphics);
            return;
         case 19:
            drawScore(graphics);
            return;
         case 20:
            // Waits on the backdrop until a key arrives while ready is set, then picks the next
            // screen.
            graphics.drawImage(bgImages[1], 0, 0, 0);
            if(ready != 0 && actionPressed != 0) {
               stageImage = null;
               // Levels below lastLevel go back through the stage screen; otherwise the win screen
               // follows.
               if(level < LevelData.lastLevel) {
                  gotoState((byte)7);
                  return;
               }

               gotoState((byte)12);
               return;
            }

            return;
         case 21:
            drawReady(graphics);
         }

      } catch (Exception e) {
      } finally {
         // Clearing actionPressed after every paint means a key press counts for one frame only,
         // including on paths that return early.
         actionPressed = 0;
      }
   }

   /**
    * The score screen runs only when level > 0; scoreTimer starts at 50 when play enters it, so it
    * moves on after 50 frames unless a key ends it sooner.
    */
   private void drawScore(Graphics graphics) {
      if(level > 0) {
         graphics.setColor(14282657);
         graphics.fillRect(0, 0, 176, 208);
         drawPanel(graphics, true, panelIndex);
         this.winSprite.draw(graphics, 48, 104);
         graphics.setClip(0, 0, 176, 208);
         graphics.setColor(0);
         graphics.drawString("\u76ee\u524d\u5f97\u5206", 88, 44, 17);
         // frameCount / 2 % 2 changes every two frames, so frames 0 and 1 use the first colour and
         // frames 2 and 3 the second, making the score blink.
         if(frameCount / 2 % 2 == 0) {
            graphics.setColor(16777215);
         } else {
            graphics.setColor(16711680);
         }

         graphics.drawString("" + score, 88, 94, 20);
         if(frameCount / 2 % 2 == 0) {
            graphics.setColor(16711680);
            graphics.drawString("\u6309\u4efb\u610f\u952e\u8df3\u8fc7", 88, 164, 17);
         }

         --scoreTimer;
         if(scoreTimer == 0 || ready != 0 && actionPressed != 0) {
            gotoState((byte)20);
            return;
         }

      }
   }

   /**
    * Each image is loaded on first use and kept until a choice is made.
    */
   private void drawSelect(Graphics graphics) {
      drawPanel(graphics, true, panelIndex);
      if(this.selectSprite == null) {
         this.selectSprite = new Sprite("/imgSelect1.png", 4, 28, 22);
      }

      if(this.selectBgImage == null) {
         this.selectBgImage = loadImage("/xuank.png");
      }

      if(this.captionSprite == null) {
         this.captionSprite = new Sprite("/zi.png", 2, 30, 7);
      }

      if(this.selectImage02 == null) {
         this.selectImage02 = loadImage("/imgSelect02.png");
      }

      if(this.showTitle) {
         graphics.drawImage(this.selectBgImage, 7, 19, 20);
         graphics.drawImage(this.selectImage02, 103, 68, 20);
         this.selectSprite.draw(graphics, 40, 88);
         this.captionSprite.drawFrame(1, graphics, 42, 27);
      }

      // Key 18 returns to the menu with nothing to resume.
      if(keyDown((byte)18)) {
         setState((byte)4);
         resumable = 0;
      }

      if(this.showTitle) {
         // Key 14 or 17 picks the first ship, which loadPlayerSprites reads, starts loading, and
         // drops the menu images so they can be reclaimed.
         if(keyDown((byte)14) || keyDown((byte)17)) {
            player1 = true;
            setState((byte)2);
            this.selectSprite = null;
            this.selectBgImage = null;
            this.captionSprite = null;
            this.selectImage02 = null;
            this.showTitle = true;
         }

      }
   }

   /**
    * Runs one loadSprites step per frame, with loadTimer as the step number; step 12 sets
    * loadDone, so on the next frame the game is initialised and the stage intro begins with a
    * 40-frame timer.
    */
   private void drawLoading(Graphics graphics) {
      if(loadDone) {
         loadTimer = 0;
         this.initGame();
         stateTimer = 40;
         gotoState((byte)7);
      } else {
         // The post-increment passes the old value, so step 0 runs on the first frame and
         // loadTimer is already 1 when the bar is drawn.
         this.loadSprites(loadTimer++);
         drawPanel(graphics, false, panelIndex);
         graphics.setColor(7809);
         if(frameCount / 2 % 2 == 0) {
            graphics.drawString("\u8bf7\u7a0d\u5019.", 44, 80, 20);
         } else {
            graphics.drawString("\u8bf7\u7a0d\u5019...", 44, 80, 20);
         }

         graphics.setColor(19362);
         // Bar width is min(loadTimer, 10) * 10 pixels: after step 3 loadTimer is 4, so the bar is
         // 40 px, and from loadTimer 10 on it stays at 100 px while the empty steps 8 to 11 pass.
         graphics.fillRect(38, 100, (loadTimer > 10?10:loadTimer) * 10, 5);
      }
   }

   private void drawPlaying(Graphics graphics) {
      this.drawBackground(graphics);
   }

   private void drawQuitConfirm(Graphics graphics) {
      // Key 17 leaves to the menu with resumable 1, and key 18 resumes play.
      if(keyDown((byte)17)) {
         setState((byte)4);
         resumable = 1;
      } else if(keyDown((byte)18)) {
         setState((byte)5);
      }

      // The quit prompt is drawn after the key checks, so it still shows on the frame a key
      // changes state.
      tickMenu();
      graphics.setColor(0);
      graphics.fillRect(0, 89, 176, 30);
      graphics.setColor(16777215);
      graphics.fillRect(0, 183, 176, 1);
      graphics.setColor(12303291);
      graphics.fillRect(0, 184, 176, 24);
      graphics.setColor(65280);
      if(frameCount % 2 == 0) {
         graphics.drawString("\u662f\u5426\u9000\u51fa\uff1f", 88, 97, 17);
      }

      graphics.setColor(0);
      // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, which puts the two labels in the bottom
      // corners over the grey strip.
      graphics.drawString("\u9000\u51fa", 0, 204, 36);
      graphics.drawString("\u7ee7\u7eed", 176, 204, 40);
   }

   /**
    * The full-screen image is drawn only on the first frame, when stateTimer is still 40;
    * stateTimer then counts down to 0 before a key is accepted.
    */
   private void drawGameOver(Graphics graphics) {
      if(stateTimer == 40) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 176, 208);
         graphics.drawImage(loadImage("/gameover.png"), 38, 40, 20);
      }

      if(stateTimer > 0) {
         --stateTimer;
      }

      // A score above highScores[4] goes to the new-record screen, otherwise to the menu;
      // stateTimer is reset to 40 for the next timed screen.
      if(stateTimer == 0 && actionPressed != 0) {
         level = 0;
         if(score > highScores[4]) {
            setState((byte)15);
         } else {
            setState((byte)4);
         }

         resumable = 0;
         stateTimer = 40;
      } else if(stateTimer == 1) {
         graphics.setColor(16711680);
         graphics.drawString(LevelData.text(11), 88, 190, 17);
      }

   }

   /**
    * On the first frame level still holds the previous stage, so level + 1 names the image of the
    * stage about to start; initGame sets level to firstLevel - 1, so with firstLevel 1 the first
    * intro loads /stage1.png.
    */
   private void drawStageIntro(Graphics graphics) {
      if(stateTimer == 40) {
         prepareStage();
         graphics.setColor(14282657);
         graphics.fillRect(0, 0, 176, 208);
         stageImage = loadImage("/stage" + (level + 1) + ".png");
         graphics.drawImage(stageImage, 88, 104, 3);
         stageImage = null;
      }

      if(stateTimer == 0) {
         // level is raised before resetStage, because resetStage, initBgScroll and
         // loadStageSprites all read the new value.
         if(ready != 0) {
            ++level;
            this.resetStage();
            gotoState((byte)5);
            stateTimer = 40;
         }
      } else {
         --stateTimer;
      }

   }

   /**
    * Same countdown and exit rules as the game-over screen, with the win image.
    */
   private void drawWin(Graphics graphics) {
      if(stateTimer == 40) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 176, 208);
         graphics.drawImage(loadImage("/win.png"), 38, 20, 20);
      }

      if(stateTimer > 0) {
         --stateTimer;
      }

      if(stateTimer == 0 && actionPressed != 0) {
         level = 0;
         if(score > highScores[4]) {
            setState((byte)15);
         } else {
            setState((byte)4);
         }

         resumable = 0;
         stateTimer = 40;
      } else if(stateTimer == 1) {
         graphics.setColor(16711680);
         graphics.drawString(LevelData.text(11), 88, 190, 17);
      }

   }

   private void initGame() {
      initialized = true;
      ship = new ActorSprite(-20, 90);
      lives = 3;
      score = 0;
      stageTicks = 0;
      // One below firstLevel, because the stage intro adds one before the first stage starts.
      level = (byte)(LevelData.firstLevel - 1);
   }

   /**
    * Clears the actor arrays and sets their counts to 0 together; the update and draw loops stop
    * once they have seen count live entries, so the counts must match the non-null slots.
    */
   private void resetStage() {
      ship.flashTimer = 40;
      // Positions are in hundredths of a pixel, so the ship starts at (-20, 90) px in state 5 and
      // flies in at 500 per frame: -2000 + 17 * 500 = 6500 is the first value past 6000, so
      // control is handed over after 17 frames.
      ship.x = -2000;
      ship.y = 9000;
      bossFlag = false;
      itemCount = 0;
      enemyCount = 0;
      enemyBulletCount = 0;
      bulletCount = 0;
      waveIndex = 0;
      timeLeft = 15;
      ship.state = 5;
      bombTimer = 0;

      int i;
      for(i = 0; i < enemies.length; ++i) {
         enemies[i] = null;
      }

      for(i = 0; i < enemyBullets.length; ++i) {
         enemyBullets[i] = null;
      }

      for(i = 0; i < bullets.length; ++i) {
         bullets[i] = null;
      }

      for(i = 0; i < items.length; ++i) {
         items[i] = null;
      }

      waveData = LevelData.buildWaves(level);
      byte maxLength = 0;

      // waveTable needs as many rows as the longest wave so that any wave loaded later can index
      // rows 1 to entryCount - 1.
      for(i = 0; i < waveData.length; ++i) {
         if(waveData[i].length > maxLength) {
            maxLength = (byte)waveData[i].length;
         }
      }

      // Row 0 is never used, since entry 0 of each wave holds the start delay and not a spawn
      // entry.
      this.waveTable = new byte[maxLength][3];
      // The wave table must exist before loadWave writes to it, and the background rows need the
      // new level.
      this.loadWave(waveIndex);
      this.initBgScroll();
      this.loadStageSprites();
      this.loadPlayerSprites();
   }

   /**
    * The per-level slots are cleared first so the previous level's sprites are released. A level
    * without a case here leaves all of them null.
    */
   private void loadStageSprites() {
      this.enemySprites[9] = null;
      this.enemySprites[10] = null;
      this.enemySprites[11] = null;
      this.enemySprites[12] = null;
      this.enemySprites[13] = null;
      this.runningFeetSprite = null;
      this.handSprite = null;
      this.footSprite = null;
      this.bulletSprites[11] = null;
      this.bulletSprites[12] = null;
      this.bulletSprites[14] = null;
      switch(level) {
      case 1:
         // The foot, hand and running-feet sprites belong to enemy type 11 and are used by
         // drawEnemies, drawEffect and drawHitEffect.
         this.enemySprites[9] = new Sprite("/enemy9.png", 2, 12, 10);
         this.enemySprites[11] = new Sprite("/enemy11.png", 2, 29, 24);
         this.runningFeetSprite = new Sprite("/lp.png", 2, 8, 8);
         this.footSprite = new Sprite("/foot.png", 2, 7, 10);
         this.handSprite = new Sprite("/hand.png", 2, 12, 10);
         return;
      case 2:
         this.enemySprites[12] = new Sprite("/enemy12.png", 2, 34, 43);
         this.bulletSprites[11] = new Sprite("/12zd0.png", 1, 3, 3);
         this.bulletSprites[12] = new Sprite("/12zd1.png", 1, 3, 3);
         return;
      case 3:
         this.enemySprites[10] = new Sprite("/enemy10.png", 2, 9, 11);
         this.enemySprites[13] = new Sprite("/enemy13.png", 2, 33, 26);
         this.bulletSprites[14] = new Sprite("/13zd.png", 2, 11, 10);
      default:
      }
   }

   /**
    * Only one ship's set is loaded: bullet slots 0 to 2 for the first ship, or slot 13 for the
    * other, so each ship's bullet types must stay within its own slots.
    */
   private void loadPlayerSprites() {
      this.bulletSprites[0] = null;
      this.bulletSprites[1] = null;
      this.bulletSprites[2] = null;
      this.bulletSprites[13] = null;
      this.playerSprite = null;
      this.superSprite = null;
      this.hurtSprite = null;
      this.playerBurstSprite = null;
      this.lifeImage = null;
      this.winSprite = null;
      if(player1) {
         this.playerSprite = new Sprite("/zj1.png", 2, 20, 17);
         this.superSprite = new Sprite("/superzj1.png", 2, 20, 17);
         this.hurtSprite = new Sprite("/hurtp1.png", 2, 20, 17);
         this.playerBurstSprite = new Sprite("/p1burst.png", 2, 20, 21);
         this.winSprite = new Sprite("/1win.png", 2, 18, 13);
         this.bulletSprites[0] = new Sprite("/pf1.png", 4, 7, 7);
         this.bulletSprites[1] = new Sprite("/pf2.png", 2, 13, 13);
         this.bulletSprites[2] = new Sprite("/pf3.png", 2, 24, 17);
         this.lifeImage = loadImage("/life1.png");
      } else {
         this.playerSprite = new Sprite("/zj2.png", 2, 15, 13);
         this.superSprite = new Sprite("/superzj2.png", 2, 15, 13);
         this.hurtSprite = new Sprite("/hurtp2.png", 2, 15, 13);
         this.playerBurstSprite = new Sprite("/p2burst.png", 2, 15, 13);
         this.winSprite = new Sprite("/2win.png", 2, 15, 15);
         this.bulletSprites[13] = new Sprite("/zd1.png", 4, 8, 7);
         this.lifeImage = loadImage("/life2.png");
      }

   }

   /**
    * Requires level >= 1, since row level - 1 of levelTable is read; columns 1 to 6 give y and
    * scroll step for layers 0, 1 and 2 in turn.
    */
   private void initBgScroll() {
      this.bgScrollOffsets[0][0] = 0;
      this.bgScrollOffsets[0][1] = LevelData.levelTable[level - 1][1];
      this.bgScrollOffsets[0][2] = LevelData.levelTable[level - 1][2];
      this.bgScrollOffsets[1][0] = 0;
      this.bgScrollOffsets[1][1] = LevelData.levelTable[level - 1][3];
      this.bgScrollOffsets[1][2] = LevelData.levelTable[level - 1][4];
      this.bgScrollOffsets[2][0] = 0;
      this.bgScrollOffsets[2][1] = LevelData.levelTable[level - 1][5];
      this.bgScrollOffsets[2][2] = LevelData.levelTable[level - 1][6];
   }

   /**
    * Each spawn entry i has: [0] enemy type, [1] how many to spawn, [2] an extra value passed to
    * spawnEnemy, and an optional [3] giving a start countdown in tens of frames.
    */
   private void loadWave(byte wave) {
      this.spawning = true;
      this.spawnedCount = 0;
      this.entryCount = (byte)waveData[wave].length;
      this.totalSpawn = 0;

      int i;
      for(i = 1; i < this.entryCount; ++i) {
         // totalSpawn is a byte, so the compound += narrows each sum; for example counts of 3 and
         // 2 give 5, while a total above 127 would wrap.
         this.totalSpawn += waveData[wave][i][1];
      }

      this.delayFrames = waveData[wave][0][0];

      for(i = 1; i < this.entryCount; ++i) {
         if(waveData[wave][i].length == 4) {
            // An optional fourth value holds back an entry by ten frames per unit, for example 2
            // gives 20 frames. The cast to byte wraps results above 127.
            this.waveTable[i][0] = (byte)(waveData[wave][i][3] * 10);
         } else {
            this.waveTable[i][0] = 0;
         }

         // The interval is derived from the enemy type, so every entry of a given type spawns at
         // the same rate.
         this.waveTable[i][1] = spawnDelay(waveData[wave][i][0]);
         this.waveTable[i][2] = 0;
      }

   }

   /**
    * Step 12 is the only one that sets loadDone; steps 8 to 11 load nothing and only move the
    * progress bar on. Step 7 runs into the empty cases, which just return.
    */
   private void loadSprites(int step) {
      switch(step) {
      case 0:
         bombSprite = new Sprite("/dabao.png", 3, 24, 24);
         hpFrameImage = loadImage("/hpframe.png");
         haveBombImage = loadImage("/havebomb.png");
         return;
      case 1:
         enemySprites[0] = new Sprite("/enemy0.png", 1, 15, 13);
         enemySprites[1] = new Sprite("/enemy1.png", 1, 12, 15);
         enemySprites[2] = new Sprite("/enemy2.png", 1, 14, 12);
         enemySprites[3] = new Sprite("/enemy3.png", 1, 17, 12);
         enemySprites[4] = new Sprite("/enemy4.png", 1, 19, 12);
         return;
      case 2:
         enemySprites[5] = new Sprite("/enemy5.png", 1, 14, 15);
         enemySprites[6] = new Sprite("/enemy6.png", 1, 13, 13);
         enemySprites[7] = new Sprite("/enemy7.png", 1, 14, 12);
         enemySprites[8] = new Sprite("/enemy8.png", 1, 15, 24);
         return;
      case 3:
         bulletSprites[3] = new Sprite("/epf1.png", 3, 15, 15);
         bulletSprites[4] = new Sprite("/epf2.png", 2, 9, 9);
         return;
      case 4:
         bulletSprites[5] = new Sprite("/xg.png", 4, 6, 6);
         bulletSprites[6] = new Sprite("/dy.png", 2, 5, 7);
         bulletSprites[7] = new Sprite("/sy.png", 2, 7, 8);
         bulletSprites[8] = new Sprite("/ws.png", 1, 4, 3);
         bulletSprites[9] = new Sprite("/wb.png", 1, 5, 4);
         bulletSprites[10] = new Sprite("/pd.png", 2, 6, 7);
         return;
      case 5:
         itemSprites[0] = new Sprite("/addhp.png", 1, 14, 8);
         itemSprites[1] = new Sprite("/addbomb.png", 1, 11, 9);
         itemSprites[2] = new Sprite("/addfire.png", 1, 7, 7);
         itemSprites[3] = new Sprite("/addbigscore.png", 1, 7, 8);
         itemSprites[4] = new Sprite("/addsmallscore.png", 1, 4, 4);
         return;
      case 6:
         itemSprites[5] = new Sprite("/addbigfire.png", 1, 14, 11);
         itemSprites[6] = new Sprite("/addsmallfire.png", 1, 14, 11);
         itemSprites[7] = new Sprite("/addsuper.png", 1, 14, 11);
         rankIcons[0] = new Sprite("/top1.png", 1, 11, 11);
         rankIcons[1] = new Sprite("/top2.png", 1, 11, 10);
         rankIcons[2] = new Sprite("/top3.png", 1, 12, 11);
         return;
      case 7:
         superIcon = new Sprite("/super.png", 2, 28, 28);
         burstSprite = new Sprite("/burst.png", 3, 20, 21);
         bigBurstSprite = new Sprite("/bburst.png", 4, 35, 35);
         hurtEffectSprite = new Sprite("/hurt.png", 3, 15, 15);
         bulletHurtSprite = new Sprite("/b1hurt.png", 2, 33, 21);
      case 8:
      case 9:
      case 10:
      case 11:
      default:
         return;
      case 12:
         loadDone = true;
      }
   }

   /**
    * When handleInput or updateGame changes state, the frame ends without drawing, so nothing is
    * drawn with a stale state.
    */
   private void drawGameFrame(Graphics graphics) {
      if(!this.handleInput()) {
         if(paused) {
            this.collectItems();
         }

         // Bullets are moved before enemies, and enemies before the ship logic.
         updateBullets();
         this.updateEnemies();
         if(this.updateGame()) {
            return;
         }

         // Drawing runs back to front so the HUD always ends up on top.
         updateItems();
         this.drawBackground(graphics);
         this.drawItems(graphics);
         this.drawEnemies(graphics);
         this.drawPlayer(graphics);
         this.drawBulletsLayer(graphics);
         this.drawHud(graphics);
      }
   }

   /**
    * Returns true only when the screen is left: key 17 goes to the menu with play resumable, and
    * key 18 goes to the quit prompt.
    */
   private boolean handleInput() {
      if(actionPressed == 0) {
         return false;
      } else {
         boolean leave = false;
         if(keyHit((byte)17)) {
            setState((byte)4);
            resumable = 1;
            leave = true;
         } else if(keyHit((byte)18)) {
            setState((byte)17);
            leave = true;
         } else if(ship.state == 4 && keyHit((byte)9) && bombTimer == 0 && bombs > 0) {
            bombTimer = 10;
            this.initFormation();
            --bombs;
         }

         return leave;
      }
   }

   /**
    * Fills two burst points in an upper band and two in a lower band for drawPlayer; the centre
    * burst at (88, 100) is fixed.
    */
   private void initFormation() {
      this.formationPoints[0][0] = pickInRange(30, 46);
      this.formationPoints[0][1] = pickInRange(50, 70);
      this.formationPoints[1][0] = pickInRange(110, 46);
      this.formationPoints[1][1] = pickInRange(50, 70);
      this.formationPoints[2][0] = pickInRange(30, 46);
      this.formationPoints[2][1] = pickInRange(140, 170);
      this.formationPoints[3][0] = pickInRange(110, 46);
      this.formationPoints[3][1] = pickInRange(140, 170);
   }

   /**
    * Returns true when the state has changed to game over or the score screen, so the caller skips
    * drawing.
    */
   private boolean updateGame() {
      boolean leave = false;
      if(fireDelay > 0) {
         --fireDelay;
      }

      if(ship.flashTimer > 0) {
         --ship.flashTimer;
      }

      if(ship.hurtTimer > 0) {
         --ship.hurtTimer;
      }

      if(invulnTimer > 0) {
         --invulnTimer;
      }

      switch(ship.state) {
      // State 0 waits waitTimer frames, then takes a life; at 0 lives the game is over, otherwise
      // a fresh ship starts at the entry position.
      case 0:
         --waitTimer;
         if(waitTimer == 0) {
            --lives;
            if(lives == 0) {
               gotoState((byte)16);
               resumable = 0;
               leave = true;
            } else {
               ship = new ActorSprite(-20, 90);
               stageTicks = 0;
            }
         }
         break;
      case 4:
         if(keyDown((byte)11)) {
            // Limits are in hundredths, so the ship stays roughly between 40 and 178 px vertically
            // and between 20 and 156 px across. The test happens before the move, so one step can
            // pass a limit, for example 4100 minus a 300 step gives 3800.
            if(ship.y > 4000) {
               // Up wins over down and left over right, since each pair is an if/else. The speed
               // bonus applies only while speedLevel is 0.
               ship.y -= moveSpeed + (speedLevel == 0?ship.speedBonus:0);
            }
         } else if(keyDown((byte)13) && ship.y < 17800) {
            ship.y += moveSpeed + (speedLevel == 0?ship.speedBonus:0);
         }

         if(keyDown((byte)10)) {
            if(ship.x > 2000) {
               ship.x -= moveSpeed + (speedLevel == 0?ship.speedBonus:0);
            }
         } else if(keyDown((byte)12) && ship.x < 15600) {
            ship.x += moveSpeed + (speedLevel == 0?ship.speedBonus:0);
         }

         // Fires by itself each time fireDelay runs out, reloading it from fireInterval, as long
         // as speedLevel is below 5.
         if(speedLevel < 5 && fireDelay <= 0) {
            ship.fire();
            fireDelay = fireInterval;
         }

         if(bombTimer > 0) {
            clearBullets();
         }
         break;
      case 5:
         if(bombTimer > 0) {
            --bombTimer;
         }

         if(bossFlag) {
            bossFlag = false;
         }

         // State 5 moves the ship right by 5 px per frame: at the start of a stage it takes over
         // once x passes 6000, and after the last wave (timeLeft 0) the stage ends once x passes
         // 19600, past the 176 px screen.
         ship.x += 500;
         if(timeLeft == 0) {
            if(ship.x > 19600) {
               gotoState((byte)19);
               scoreTimer = 50;
               leave = true;
            }
         } else if(ship.x > 6000) {
            ship.state = 4;
         }
      }

      return leave;
   }

   /**
    * Removes items whose state is 0 and stops scanning once itemCount live items are counted; with
    * itemCount 0 it stops after the first slot.
    */
   private static void updateItems() {
      byte alive = 0;

      for(int i = 0; i < items.length; ++i) {
         if(items[i] != null) {
            items[i].update();
            if(items[i].state == 0) {
               items[i] = null;
               --itemCount;
            } else {
               ++alive;
            }
         }

         if(alive >= itemCount) {
            break;
         }
      }

   }

   private void updateEnemies() {
      byte alive = 0;

      int i;
      for(i = 0; i < enemies.length; ++i) {
         if(enemies[i] != null) {
            enemies[i].update();
            if(enemies[i].state == 0) {
               enemies[i] = null;
               --enemyCount;
               // The next wave is loaded only when the last enemy is removed and the current wave
               // has finished spawning.
               if(enemyCount == 0 && !this.spawning) {
                  ++this.waveIndex;
                  if(this.waveIndex < waveData.length) {
                     this.loadWave(this.waveIndex);
                  }
               }
            } else {
               ++alive;
            }
         }

         if(alive >= enemyCount) {
            break;
         }
      }

      if(this.spawning) {
         // Each entry spawns when its countdown is 0 and then reloads it. For example, an interval
         // of 5 and a count of 3 spawns on frames 0, 6 and 12, one frame more than the interval
         // apart.
         if(this.delayFrames == 0) {
            for(i = 1; i < this.entryCount; ++i) {
               if(this.waveTable[i][0] == 0) {
                  if(this.waveTable[i][2] < waveData[this.waveIndex][i][1]) {
                     this.waveTable[i][0] = this.waveTable[i][1];
                     ++this.waveTable[i][2];
                     ++this.spawnedCount;
                     spawnEnemy(waveData[this.waveIndex][i][0], waveData[this.waveIndex][i][2]);
                  }
               } else {
                  --this.waveTable[i][0];
               }
            }

            // Spawning ends once every entry's count is used up, which lets the wave advance when
            // the field clears.
            if(this.spawnedCount >= this.totalSpawn) {
               this.spawning = false;
            }
         } else {
            --this.delayFrames;
         }
      }

      // Reached only after the last wave has been loaded and cleared. Spawning is false by then,
      // so the spawn block above never indexes waveData with this out-of-range waveIndex.
      // timeLeft then counts frames down before the ship is sent into state 5 to fly off screen.
      if(this.waveIndex == waveData.length) {
         if(this.timeLeft == 0) {
            if(ship.state == 4) {
               ship.state = 5;
            }
         } else {
            --this.timeLeft;
         }
      }

   }

   /**
    * Runs the same compacting scan as updateItems, first over player bullets and then over enemy
    * bullets, each with its own counter.
    */
   private static void updateBullets() {
      byte alive = 0;

      int i;
      for(i = 0; i < bullets.length; ++i) {
         if(bullets[i] != null) {
            bullets[i].update();
            if(bullets[i].state == 0) {
               bullets[i] = null;
               --bulletCount;
            } else {
               ++alive;
            }
         }

         if(alive >= bulletCount) {
            break;
         }
      }

      alive = 0;

      for(i = 0; i < enemyBullets.length; ++i) {
         if(enemyBullets[i] != null) {
            enemyBullets[i].update();
            if(enemyBullets[i].state == 0) {
               enemyBullets[i] = null;
               --enemyBulletCount;
            } else {
               ++alive;
            }
         }

         if(alive >= enemyBulletCount) {
            break;
         }
      }

   }

   private void drawBackground(Graphics graphics) {
      this.drawBgLayer(graphics, 0);
   }

   /**
    * Layers with a step of 0 are drawn in place. Others move left by the step each frame and reset
    * to 0 after a full image width.
    */
   private void drawBgLayer(Graphics graphics, int layer) {
      if(bgImages[layer] != null) {
         if(this.bgScrollOffsets[layer][2] == 0) {
            graphics.drawImage(bgImages[layer], this.bgScrollOffsets[layer][0], this.bgScrollOffsets[layer][1], 20);
         } else {
            this.bgScrollOffsets[layer][0] -= this.bgScrollOffsets[layer][2];
            if(this.bgScrollOffsets[layer][0] <= -bgImages[layer].getWidth()) {
               this.bgScrollOffsets[layer][0] = 0;
            }

            graphics.drawImage(bgImages[layer], this.bgScrollOffsets[layer][0], this.bgScrollOffsets[layer][1], 20);
            // draw a second copy to fill the gap while the layer wraps around
            if(this.bgScrollOffsets[layer][0] < 176 - bgImages[layer].getWidth()) {
               graphics.drawImage(bgImages[layer], this.bgScrollOffsets[layer][0] + bgImages[layer].getWidth(), this.bgScrollOffsets[layer][1], 20);
               return;
            }

         }
      }
   }

   private void drawEnemies(Graphics graphics) {
      byte drawn = 0;

      // actor positions are kept in hundredths of a pixel
      for(int i = 0; i < enemies.length; ++i) {
         if(enemies[i] != null) {
            // Enemies in state 6 are playing a death effect and are drawn by drawEffect instead of
            // their sprite.
            if(enemies[i].state == 6) {
               this.drawEffect(graphics, enemies[i]);
            } else {
               int handPhase;
               switch(enemies[i].type) {
               case 11:
                  if(enemies[i].flashTimer <= 0) {
                     this.footSprite.draw(graphics, enemies[i].x / 100 - 13, enemies[i].y / 100 + 12);
                     this.footSprite.draw(graphics, enemies[i].x / 100 + 10, enemies[i].y / 100 + 12);
                     enemies[i].draw(graphics, this.enemySprites[enemies[i].type]);
                     // frameCount % 8 gives the hand phase: phases 0 to 3 move the left hand out 3
                     // px per frame (offsets -20 to -29), phases 4 to 7 do the same for the right
                     // hand (+13 to +22), and frameCount % 2 bobs both hands by 3 px.
                     if((handPhase = frameCount % 8) < 4) {
                        this.handSprite.drawFrame(0, graphics, enemies[i].x / 100 - 20 - handPhase * 3, enemies[i].y / 100 - 5 + frameCount % 2 * 3);
                     } else {
                        this.handSprite.drawFrame(1, graphics, enemies[i].x / 100 + 13 + (handPhase - 4) * 3, enemies[i].y / 100 - 5 + frameCount % 2 * 3);
                     }
                  }
                  break;
               default:
                  enemies[i].draw(graphics, this.enemySprites[enemies[i].type]);
               }

               // While a type-11 enemy flashes, its body is skipped above, and drawHitEffect is
               // called twice, so its flashTimer drops by two per frame.
               if(enemies[i].flashTimer > 0) {
                  this.drawHitEffect(graphics, enemies[i]);
                  if(enemies[i].type == 11) {
                     this.drawHitEffect(graphics, enemies[i]);
                     if((handPhase = frameCount % 8) < 4) {
                        this.handSprite.drawFrame(0, graphics, enemies[i].x / 100 - 20 - handPhase * 3, enemies[i].y / 100 - 5 + frameCount % 2 * 3);
                     } else {
                        this.handSprite.drawFrame(1, graphics, enemies[i].x / 100 + 13 + (handPhase - 4) * 3, enemies[i].y / 100 - 5 + frameCount % 2 * 3);
                     }
                  }
               }
            }

            // Effects count as drawn too, because they still hold a slot that is included in
            // enemyCount.
            ++drawn;
         }

         if(drawn >= enemyCount) {
            break;
         }
      }

   }

   private void drawPlayer(Graphics graphics) {
      // A running bomb draws five bursts, the four formation points plus the centre, cycling
      // bombTimer % 3 through three frames.
      if(bombTimer > 0) {
         int i;
         for(i = 0; i < this.formationPoints.length; ++i) {
            bombSprite.drawFrame(bombTimer % 3, graphics, this.formationPoints[i][0], this.formationPoints[i][1]);
         }

         bombSprite.drawFrame(bombTimer % 3, graphics, 88, 100);
      }

      if(ship.state != 0) {
         // A ship in state 0 is not drawn. A hurt ship shows hurtSprite, which takes priority over
         // flashing. A flashing ship alternates playerSprite on even frames and superSprite on odd
         // ones.
         if(ship.hurtTimer == 0 && ship.flashTimer == 0) {
            if(ship.state == 6) {
               this.drawEffect(graphics, ship);
            } else {
               ship.draw(graphics, this.playerSprite);
            }

         } else {
            if(ship.hurtTimer == 0 && ship.flashTimer != 0) {
               if(ship.flashTimer % 2 == 0) {
                  ship.draw(graphics, this.playerSprite);
                  return;
               }

               ship.draw(graphics, this.superSprite);
            } else {
               ship.draw(graphics, this.hurtSprite);
            }

         }
      }
   }

   /**
    * The sprite is looked up by each bullet's type in the shared bulletSprites table.
    */
   private void drawBulletsLayer(Graphics graphics) {
      byte drawn = 0;

      int i;
      for(i = 0; i < bullets.length; ++i) {
         if(bullets[i] != null) {
            bullets[i].draw(graphics, this.bulletSprites[bullets[i].type]);
            ++drawn;
         }

         if(drawn >= bulletCount) {
            break;
         }
      }

      drawn = 0;

      for(i = 0; i < enemyBullets.length; ++i) {
         if(enemyBullets[i] != null) {
            enemyBullets[i].draw(graphics, this.bulletSprites[enemyBullets[i].type]);
            ++drawn;
         }

         if(drawn >= enemyBulletCount) {
            break;
         }
      }

   }

   private void drawItems(Graphics graphics) {
      byte drawn = 0;

      for(int i = 0; i < items.length; ++i) {
         if(items[i] != null) {
            items[i].draw(graphics, this.itemSprites[items[i].type]);
            ++drawn;
         }

         if(drawn >= itemCount) {
            break;
         }
      }

   }

   /**
    * The health bar is ship.health * 2 px wide in three 3 px stripes. While hpTrail is wider, a
    * dark red strip shows the health just lost and shrinks by 1 px per frame; for example, health
    * 20 gives 40 px, and a trail of 50 leaves a 10 px strip.
    */
   private void drawHud(Graphics graphics) {
      int barWidth = ship.health * 2;
      graphics.setClip(0, 0, 176, 208);
      graphics.setColor(967936);
      graphics.fillRect(103, 10, barWidth, 3);
      graphics.setColor(65365);
      graphics.fillRect(103, 13, barWidth, 3);
      graphics.setColor(11972);
      graphics.fillRect(103, 16, barWidth, 3);
      if(hpTrail > barWidth) {
         graphics.setColor(179, 6, 26);
         graphics.fillRect(103 + barWidth, 10, hpTrail - barWidth, 3);
         graphics.setColor(132, 8, 10);
         graphics.fillRect(103 + barWidth, 13, hpTrail - barWidth, 3);
         graphics.setColor(95, 0, 0);
         graphics.fillRect(103 + barWidth, 16, hpTrail - barWidth, 3);
         --hpTrail;
      }

      graphics.drawImage(this.hpFrameImage, 96, 7, 20);

      // Shows lives - 1 icons, so the ship in play is not counted.
      for(int i = 0; i < lives - 1; ++i) {
         graphics.drawImage(this.lifeImage, 3 + i * 18, 5, 20);
      }

      graphics.setColor(16777215);
      // Anchor 24 is TOP|RIGHT, so the score's right edge sits at x 171.
      graphics.drawString("" + score, 171, 22, 24);

      // The check comes after drawing, so at most six bomb icons are shown (i from 0 to 5)
      // whatever the stock.
      for(int i = 0; i < bombs; ++i) {
         graphics.drawImage(this.haveBombImage, 5 + i * 18, 205, 36);
         if(i >= 5) {
            break;
         }
      }

   }

   /**
    * Each call draws one frame of a death effect and advances animFrame. Setting state to 0 marks
    * the actor for removal on the next update.
    */
   private void drawEffect(Graphics graphics, ActorSprite actor) {
      int position;
      switch(actor.type) {
      case 11:
         position = 0;
         // Type 11 stands burning for 30 frames, then its feet run right 3 px per frame. position
         // stays 0 during the standing phase, so it cannot end early. At x 100 px the feet start
         // at 90 and reach 190 at animFrame 64.
         if(actor.animFrame < 30) {
            this.footSprite.draw(graphics, actor.x / 100 - 13, actor.y / 100 + 12);
            this.footSprite.draw(graphics, actor.x / 100 + 10, actor.y / 100 + 12);
            this.bulletHurtSprite.draw(graphics, actor.x / 100, actor.y / 100);
            this.drawFormation(graphics, new int[][]{{-9, 2}, {10, -4}}, actor.animFrame, actor.x / 100, actor.y / 100);
         } else {
            position = actor.x / 100 - 13 + 3 * (actor.animFrame - 29);
            this.runningFeetSprite.drawFrame(actor.animFrame % 2, graphics, position, actor.y / 100 + 12);
            this.runningFeetSprite.drawFrame(actor.animFrame % 2, graphics, position + 23, actor.y / 100 + 11);
         }

         ++actor.animFrame;
         if(position >= 190) {
            actor.state = 0;
            return;
         }
         break;
      case 12:
         // The type-12 body sinks 5 px every other frame and is removed after at least 50 frames,
         // once its top passes 208 plus half the sprite height. bossOffset is one shared field, so
         // only one such effect can be sinking at a time.
         position = actor.y / 100 + this.bossOffset;
         if(frameCount % 2 == 0) {
            this.bossOffset += 5;
         }

         this.enemySprites[actor.type].draw(graphics, actor.x / 100, position);
         this.drawFormation(graphics, new int[][]{{-12, 12}, {-15, -9}, {13, 11}, {14, -10}}, actor.animFrame, actor.x / 100, position);
         ++actor.animFrame;
         if(actor.animFrame >= 50 && position >= 208 + this.enemySprites[actor.type].height / 2) {
            actor.state = 0;
            this.bossOffset = 0;
            return;
         }
         break;
      case 13:
         actor.draw(graphics, this.enemySprites[actor.type]);
         this.drawFormation(graphics, new int[][]{{-12, 12}, {-15, -9}, {13, 11}, {14, -10}}, actor.animFrame, actor.x / 100, actor.y / 100);
         ++actor.animFrame;
         if(actor.animFrame >= 50) {
            actor.state = 0;
            return;
         }
         break;
      case 100:
         this.playerBurstSprite.drawFrame(actor.animFrame, graphics, actor.x / 100, actor.y / 100);
         ++actor.animFrame;
         // Player and default bursts end after one pass through the sprite's frames.
         if(actor.animFrame == this.playerBurstSprite.frameCount) {
            actor.state = 0;
            return;
         }
         break;
      default:
         this.burstSprite.drawFrame(actor.animFrame, graphics, actor.x / 100, actor.y / 100);
         ++actor.animFrame;
         if(actor.animFrame == this.burstSprite.frameCount) {
            actor.state = 0;
            return;
         }
      }

   }

   /**
    * Adding i to the frame puts each burst one frame apart, so they do not flash in step.
    */
   private void drawFormation(Graphics graphics, int[][] offsets, int frame, int x, int y) {
      for(int i = 0; i < offsets.length; ++i) {
         this.bigBurstSprite.drawFrame((frame + i) % 5, graphics, x + offsets[i][0], y + offsets[i][1]);
      }

   }

   private void drawHitEffect(Graphics graphics, ActorSprite actor) {
      switch(actor.type) {
      case 11:
         this.footSprite.draw(graphics, actor.x / 100 - 13, actor.y / 100 + 25);
         this.footSprite.draw(graphics, actor.x / 100 + 10, actor.y / 100 + 25);
         this.bulletHurtSprite.draw(graphics, actor.x / 100, actor.y / 100);
         break;
      default:
         // The frame is 4 - flashTimer, so a flashTimer of 4 shows frame 0 and 3 shows frame 1.
         this.hurtEffectSprite.drawFrame(4 - actor.flashTimer, graphics, actor.x / 100, actor.y / 100);
      }

      --actor.flashTimer;
   }

   /**
    * Each call takes one frame off the bomb, moves enemies in state 1 to state 5, and removes
    * every enemy bullet. enemyBulletCount is zeroed at the end so it matches the emptied array.
    */
   private static void clearBullets() {
      --bombTimer;
      byte counted = 0;

      int i;
      for(i = 0; i < enemies.length; ++i) {
         if(enemies[i] != null) {
            if(enemies[i].state == 1) {
               setSpriteState(enemies[i], (byte)5);
            }

            ++counted;
         }

         if(counted >= enemyCount) {
            break;
         }
      }

      counted = 0;

      for(i = 0; i < enemyBullets.length; ++i) {
         if(enemyBullets[i] != null) {
            enemyBullets[i] = null;
            ++counted;
         }

         if(counted >= enemyBulletCount) {
            break;
         }
      }

      enemyBulletCount = 0;
   }
}
