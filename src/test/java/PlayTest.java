/*
 * Drives a real game through the canvas's key callbacks and places actors directly into the
 * GameBase arrays. Every change goes through run, so it lands between frames and does not race the
 * frame thread. The tests cover waves, player shots, the bomb, items, damage and death, the boss
 * warning, and moving through the levels.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

public class PlayTest extends GameTest {
   static ActorSprite add(ActorSprite[] actors, byte kind, int type, int x, int y) {
      // Speed 0 gives dx and dy of 0, so the actor stays where it is placed. The caller raises the
      // matching count.
      ActorSprite actor = new ActorSprite(kind, (byte)type, x, y, 0);
      GameBase.addActor(actors, actor);
      return actor;
   }

   @Test
   public void wavesSpawnAndTheNextWaveFollows() {
      play();
      waitFor("the first wave to spawn", () -> GameBase.enemyCount > 0);
      waitFor("the first wave to end spawning", () -> !this.screen.spawning);
      run(() -> {
         // Killing every enemy of the first wave lets the screen move to the next one.
         for(ActorSprite enemy : GameBase.enemies) {
            if(enemy != null) {
               enemy.health = 0;
            }
         }
      });
      waitFor("the second wave", () -> this.screen.waveIndex == 1);
      waitFor("its enemies", () -> GameBase.enemyCount > 0);
   }

   @Test
   public void aShotKillsAnEnemyAndScores() {
      play();
      int score = GameBase.score;
      ActorSprite[] enemy = new ActorSprite[1];
      run(() -> {
         // Enemy type 0 has health 2 and is worth 100. It sits in the ship's row so the ship's
         // shots reach it.
         enemy[0] = add(GameBase.enemies, ActorSprite.ENEMY, 0, 15000, GameBase.ship.y);
         ++GameBase.enemyCount;
      });
      waitFor("the enemy to burst", () -> enemy[0].state == 6 || enemy[0].state == 0);
      assertEquals(score + 100, GameBase.score);
   }

   @Test
   public void theBombHurtsEnemiesAndClearsTheirShots() {
      play();
      ActorSprite[] actors = new ActorSprite[2];
      run(() -> {
         // below the ship's line of fire
         actors[0] = add(GameBase.enemies, ActorSprite.ENEMY, 8, 15000, 16000);
         ++GameBase.enemyCount;
         // The enemy shot is placed far from the ship, so only the bomb can remove it.
         actors[1] = add(GameBase.enemyBullets, ActorSprite.ENEMY_SHOT, 3, 15000, 4000);
         ++GameBase.enemyBulletCount;
      });
      // Key 9 maps to bit 9, and the bomb takes bombs from 3 to 2.
      press(KEY_9);
      waitFor("the bomb", () -> GameBase.bombs == 2);
      // Enemy type 8 has health 8, and the bomb takes 3 on each frame it lasts.
      waitFor("the enemy to burst", () -> actors[0].state == 6 || actors[0].state == 0);
      assertFalse(Arrays.asList(GameBase.enemyBullets).contains(actors[1]));
      waitFor("the bomb to end", () -> GameBase.bombTimer == 0);
      run(() -> GameBase.bombs = 0);
      // With no bombs left, this press must not start a bomb.
      press(KEY_9);
      int frame = GameBase.frameCount;
      waitFor("two frames", () -> GameBase.frameCount > frame + 2);
      assertEquals(0, GameBase.bombTimer);
   }

   @Test
   public void itemsTakeEffectWhenTheShipTouchesThem() {
      play();
      int score = GameBase.score;
      run(() -> {
         GameBase.ship.health = 25;
         GameBase.fireInterval = 2;
         // addfire twice: the interval stops at 1; addsmallfire comes after addbigfire
         for(int type : new int[]{0, 1, 2, 2, 3, 4, 5, 6, 7}) {
            add(GameBase.items, ActorSprite.ITEM, type, GameBase.ship.x, GameBase.ship.y);
            ++GameBase.itemCount;
         }
      });
      // Expected totals: health 25 + 10 capped at 30, bombs 3 + 1, fireInterval 2 then 1, score
      // 500 + 100, and flashTimer 100 counting down.
      waitFor("the items to be taken", () -> GameBase.itemCount == 0);
      ActorSprite ship = GameBase.ship;
      assertEquals(30, ship.health);
      assertEquals(4, GameBase.bombs);
      assertEquals(1, GameBase.fireInterval);
      assertEquals(score + 600, GameBase.score);
      assertEquals(1, ship.shotType);
      assertTrue(ship.flashTimer > 90);
   }

   @Test
   public void theShipIsHurtDiesRespawnsAndTheLastLifeEndsTheGame() {
      play();
      ActorSprite first = GameBase.ship;
      int[] seen = new int[3];
      run(() -> {
         first.flashTimer = 0;
         GameBase.invulnTimer = 0;
         // Expected: the first hit lands, the second is refused, and hpTrail is 2 × 30 = 60 while
         // health is 30 - 3 = 27.
         seen[0] = ActorSprite.hurtShip(3)?1:0;
         // protected for a while after a hit
         seen[1] = ActorSprite.hurtShip(3)?1:0;
         seen[2] = GameBase.hpTrail;
      });
      assertArrayEquals(new int[]{1, 0, 60}, seen);
      assertEquals(27, first.health);
      run(() -> {
         GameBase.invulnTimer = 0;
         // Health 3 and a 3-damage shot on the ship's own spot kill it on the next frame.
         first.health = 3;
         add(GameBase.enemyBullets, ActorSprite.ENEMY_SHOT, 3, first.x, first.y);
         ++GameBase.enemyBulletCount;
      });
      waitFor("the burst", () -> first.state == 6);
      waitFor("the new ship", () -> GameBase.ship != first);
      assertEquals(2, GameBase.lives);
      assertEquals(5, GameBase.ship.state);
      waitFor("control", () -> GameBase.ship.state == 4);
      run(() -> {
         // With one life left, the killing hit must lead to state 16, game over.
         GameBase.lives = 1;
         GameBase.ship.flashTimer = 0;
         GameBase.invulnTimer = 0;
         GameBase.ship.health = 3;
         ActorSprite.hurtShip(3);
      });
      waitState(16);
   }

   @Test
   public void aBossShowsTheWarningAndBurstsAway() {
      play();
      // Boss type 11 has health 60 and starts at pixel row 90.
      run(() -> GameBase.spawnEnemy((byte)11, (byte)50));
      waitState(9);
      ActorSprite boss = Arrays.stream(GameBase.enemies).filter(e -> e != null && e.type == 11).findFirst().get();
      waitState(5);
      assertEquals(40, GameBase.stateTimer);
      run(() -> boss.health = 0);
      waitFor("the boss to go", () -> !Arrays.asList(GameBase.enemies).contains(boss));
      assertEquals(0, boss.state);
   }

   /** Ends the current level's waves at once. */
   void clearLevel() {
      run(() -> {
         Arrays.fill(GameBase.enemies, null);
         GameBase.enemyCount = 0;
         this.screen.spawning = false;
         this.screen.waveIndex = (byte)GameBase.waveData.length;
      });
      waitState(19);
      press(FIRE);
      waitState(20);
      press(FIRE);
   }

   @Test
   public void aClearedStageLeadsToTheNext() {
      play();
      clearLevel();
      waitFor("the next intro", () -> GameBase.state == 7 && GameBase.stateTimer < 40);
      run(() -> GameBase.stateTimer = 1);
      waitFor("the next level", () -> GameBase.state == 5 && GameBase.level == 2);
      assertNotNull(this.screen.enemySprites[12]);
      assertNotNull(GameBase.bgImages[0]);
   }

   @Test
   public void theLastLevelEndsInTheWinScreen() {
      play();
      run(() -> {
         // Starting on the last level makes the cleared stage end the game, and the level is
         // expected to reset to 0.
         GameBase.level = LevelData.lastLevel;
         GameBase.score = 0;
      });
      clearLevel();
      waitState(12);
      waitFor("the prompt", () -> GameBase.stateTimer == 0);
      press(FIRE);
      waitState(4);
      assertEquals(0, GameBase.level);
   }
}
