/*
 * Holds one actor's size, speed, lifetime, movement animation and timing counters as public
 * fields. The constructor marks it unused with -1 sentinels. configure re-initialises it for a
 * kind: it first clears motion, size and counters, then applies timing specific to that kind.
 */
package app.game.screen;

import app.core.Animation;
import app.core.MathUtil;

public final class ActorConfig {
   public int kind;
   public short width;
   public short height;
   public int speedX;
   public int speedY;
   public int lifetime;
   public Animation movement;
   public int state;
   public int frameCount;
   public int phaseLength;
   public int interval;
   public int tick;
   public int limit;
   public int target;
   public short timer;
   public int delay;
   public int step;
   public int pause;

   public ActorConfig() {
      this.kind = -1;
      this.lifetime = 32767;
      this.state = -1;
      this.limit = -1;
      this.target = -1;
      this.timer = -1;
   }

   /**
    * Kind -1 clears the actor, forcing its animation to null and zeroing its timers. Kinds 0, 1
    * and 3 get fixed timing values, and any other kind keeps only the shared resets.
    */
   public final void configure(int kind, int lifetime, Animation movement) {
      this.kind = kind;
      this.speedX = 0;
      this.speedY = 0;
      this.width = 0;
      this.height = 0;
      this.lifetime = lifetime;
      this.tick = 0;
      this.interval = 0;
      this.step = 0;
      this.pause = 0;
      this.target = -1;
      if (kind == -1) {
         movement = null;
      }

      this.movement = movement;
      switch(kind) {
      case -1:
         this.timer = -1;
         this.delay = 0;
         this.frameCount = 0;
         this.state = -1;
         return;
      case 0:
         this.timer = 3;
         this.delay = 700;
         this.frameCount = 2;
         this.phaseLength = 4;
         this.state = 0;
         this.limit = 100;
         this.target = 300;
         return;
      case 1:
      case 3:
         this.timer = 7;
         this.delay = MathUtil.randomBetween((short)400, (short)800);
         this.frameCount = 2;
         this.phaseLength = 6;
         this.state = 0;
         this.limit = 17;
         // The interval is the delay divided by 30 and then by 3, using integer division: a delay
         // of 600 gives 600 / 30 / 3 = 6.
         this.interval = this.delay / 30 / 3;
         this.target = 100;
      default:
      }
   }
}
