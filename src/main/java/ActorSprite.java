/*
 * Models every moving thing in play (the player's ship, enemies, player shots, enemy shots and
 * items) as one class told apart by kind. Positions are kept in hundredths of a pixel, and draw
 * divides them by 100. update branches on kind: enemies move, shoot and die through updateEnemy,
 * shots scan GameBase.enemies for a hit, enemy shots fly toward where the ship stood when they
 * were fired, and items call take on contact. All of this reads and writes GameBase statics, so
 * GameBase.ship and the actor arrays must exist before any enemy shot is built or any actor is
 * updated. State 1 is a live actor, 4 a ship in play, 5 a new ship or a bombed enemy, 6 a burst
 * and 0 a finished actor.
 */
import javax.microedition.lcdui.Graphics;

public class ActorSprite {
   static final byte ENEMY = 1;
   static final byte SHOT = 2;
   static final byte ENEMY_SHOT = 3;
   static final byte ITEM = 4;
   // per enemy type 0-13; 11-13 are the bosses
   static final int[] enemyHealth = new int[]{2, 2, 3, 3, 4, 4, 5, 5, 8, 6, 6, 60, 80, 100};
   static final int[] enemyValues = new int[]{100, 100, 150, 150, 200, 200, 250, 250, 400, 300, 300, 5000, 8000, 10000};
   static final int[] enemySpeeds = new int[]{200, 250, 200, 250, 300, 200, 250, 300, 150, 300, 350, 150, 150, 150};
   byte kind;
   byte type;
   int x;
   int y;
   int dx;
   int dy;
   byte state;
   int health;
   int flashTimer;
   byte hurtTimer;
   int speedBonus;
   int animFrame;
   byte shotType;

   /**
    * Builds the player's ship from pixel coordinates. It also resets bombs to 3 and fireInterval
    * to 4, so each new ship drops the power-ups of the one before. A non-zero flashTimer makes
    * hurtShip refuse, so the ship starts protected.
    */
   public ActorSprite(int px, int py) {
      this.x = px * 100;
      this.y = py * 100;
      this.type = 100;
      this.state = 5;
      this.health = 30;
      this.flashTimer = 40;
      this.speedBonus = 100;
      GameBase.bombs = 3;
      GameBase.fireInterval = 4;
   }

   /**
    * x and y are already in hundredths of a pixel. Player shots move right by speed and every
    * other kind moves left.
    */
   public ActorSprite(byte kind, byte type, int x, int y, int speed) {
      this.kind = kind;
      this.type = type;
      this.x = x;
      this.y = y;
      this.state = 1;
      this.dx = kind == SHOT?speed:-speed;
      // only a boss moves up and down
      this.dy = speed;
      if(kind == ENEMY) {
         this.health = enemyHealth[type];
      } else if(kind == ENEMY_SHOT) {
         int ax = GameBase.ship.x - x;
         int ay = GameBase.ship.y - y;
         // Squaring in double avoids int overflow, and the +1 keeps the divisor above zero when
         // the shot starts on the ship. For example, with the ship 3000 to the left and 4000 up at
         // speed 250: length 5001, dx -149 and dy -199, since integer division truncates.
         int length = (int)Math.sqrt((double)ax * ax + (double)ay * ay) + 1;
         this.dx = speed * ax / length;
         this.dy = speed * ay / length;
      }

   }

   void update() {
      switch(this.kind) {
      case ENEMY:
         this.updateEnemy();
         return;
      case SHOT:
         this.x += this.dx;
         // 18600 is also the x at which spawnEnemy places new enemies.
         if(this.x > 18600) {
            this.state = 0;
            return;
         }

         for(int i = 0; i < GameBase.enemies.length; ++i) {
            ActorSprite enemy = GameBase.enemies[i];
            // Only the first enemy hit takes damage. Bosses use a 16-pixel box and other enemies a
            // 9-pixel box.
            if(enemy != null && (enemy.state == 1 || enemy.state == 5) && this.touches(enemy, enemy.type >= 11?16:9)) {
               // A shot of type t below 13 deals t + 1, so shotType 0 deals 1, shotType 2 deals 3,
               // and type 13 deals 1.
               enemy.health -= this.type < 13?this.type + 1:1;
               enemy.flashTimer = 4;
               this.state = 0;
               return;
            }
         }

         return;
      case ENEMY_SHOT:
         this.x += this.dx;
         this.y += this.dy;
         // hurtShip runs only on contact. When it returns false because the ship is protected, the
         // shot flies on.
         if(this.touches(GameBase.ship, 8) && hurtShip(3) || this.x < -1000 || this.x > 18600 || this.y < -1000 || this.y > 21800) {
            this.state = 0;
         }

         return;
      case ITEM:
         this.x += this.dx;
         // Only a ship in state 4 can pick items up.
         if(GameBase.ship.state == 4 && this.touches(GameBase.ship, 12)) {
            this.take();
         } else if(this.x < -1000) {
            this.state = 0;
         }
      }

   }

   private void updateEnemy() {
      // a burst (6) runs in StageScreen.drawEffect, which ends it in state 0
      if(this.state != 1 && this.state != 5) {
         return;
      }

      if(this.state == 5) {
         // the bomb hits again on every frame it lasts
         this.health -= 3;
         this.state = 1;
      }

      // pickInRange(0, 4) yields 0 to 3, so one death in four tries to drop one of item types 0 to
      // 7. When the items array is full, nothing is dropped and itemCount is left alone.
      if(this.health <= 0) {
         GameBase.score += enemyValues[this.type];
         GameBase.setSpriteState(this, (byte)6);
         if(GameBase.pickInRange(0, 4) == 0 && GameBase.addActor(GameBase.items, new ActorSprite(ITEM, (byte)GameBase.pickInRange(0, 8), this.x, this.y, 100))) {
            ++GameBase.itemCount;
         }

         return;
      }

      // From x 14000 on, a boss stops moving left and bobs between y 5000 and 16000. The turn
      // comes after the step, so it can overshoot by up to one dy.
      if(this.type >= 11 && this.x <= 14000) {
         this.y += this.dy;
         if(this.y < 5000 || this.y > 16000) {
            this.dy = -this.dy;
         }
      } else {
         this.x += this.dx;
      }

      ActorSprite ship = GameBase.ship;
      // animFrame counts the frames between shots while the enemy lives
      if(++this.animFrame % (this.type >= 11?12:30) == 0 && ship.state == 4 && this.x < 17600) {
         // Boss 12 switches between shot types 11 and 12 every 12 frames: at animFrame 12 it fires
         // type 12, at 24 type 11. Boss 13 fires type 14, and other enemies fire 3 + type % 8, so
         // type 9 fires type 4.
         byte shot = (byte)(this.type == 12?11 + this.animFrame / 12 % 2:(this.type == 13?14:3 + this.type % 8));
         if(GameBase.addActor(GameBase.enemyBullets, new ActorSprite(ENEMY_SHOT, shot, this.x, this.y, 250))) {
            ++GameBase.enemyBulletCount;
         }
      }

      if(this.touches(ship, this.type >= 11?16:9)) {
         // Contact deals 5 on every frame it lasts, unless hurtShip's checks block it.
         hurtShip(5);
      }

      if(this.x < -2000) {
         this.state = 0;
      }

   }

   // Returns false when the ship is not in play or is protected.
   static boolean hurtShip(int damage) {
      ActorSprite ship = GameBase.ship;
      if(ship.state != 4 || ship.flashTimer != 0 || GameBase.invulnTimer != 0) {
         return false;
      }

      // hpTrail keeps the highest value of twice the health before a hit; a full ship at 30 sets
      // it to 60.
      if(GameBase.hpTrail < ship.health * 2) {
         GameBase.hpTrail = ship.health * 2;
      }

      ship.health -= damage;
      ship.hurtTimer = 4;
      // While invulnTimer is non-zero, each further call returns false.
      GameBase.invulnTimer = 10;
      if(ship.health <= 0) {
         ship.health = 0;
         GameBase.setSpriteState(ship, (byte)6);
         GameBase.waitTimer = 20;
      }

      return true;
   }

   /**
    * Applies the effect for item types 0 to 7. Health is capped at 30 and fireInterval stops at 1.
    * Types 5 and 6 overwrite shotType, so whichever is taken last wins.
    */
   void take() {
      ActorSprite ship = GameBase.ship;
      switch(this.type) {
      case 0:
         ship.health = Math.min(ship.health + 10, 30);
         break;
      case 1:
         ++GameBase.bombs;
         break;
      case 2:
         if(GameBase.fireInterval > 1) {
            --GameBase.fireInterval;
         }
         break;
      case 3:
         GameBase.score += 500;
         break;
      case 4:
         GameBase.score += 100;
         break;
      case 5:
         ship.shotType = 2;
         break;
      case 6:
         ship.shotType = 1;
         break;
      case 7:
         ship.flashTimer = 100;
      }

      this.state = 0;
   }

   void draw(Graphics graphics, Sprite sprite) {
      sprite.draw(graphics, this.x / 100, this.y / 100);
   }

   /**
    * A second player fires type 13, which deals 1. The shot starts 10 pixels ahead of the ship.
    */
   void fire() {
      if(GameBase.addActor(GameBase.bullets, new ActorSprite(SHOT, GameBase.player1?this.shotType:13, this.x + 1000, this.y, 800))) {
         ++GameBase.bulletCount;
      }

   }

   /**
    * Box overlap with a strict bound. size is in pixels and is scaled to match the hundredths.
    */
   private boolean touches(ActorSprite other, int size) {
      return Math.abs(this.x - other.x) < size * 100 && Math.abs(this.y - other.y) < size * 100;
   }
}
