/**
 * Moves an NPC sprite one pixel per call inside a rectangle, choosing a random direction for each
 * walk and sometimes resting between walks. Each update runs one state: while overridden it only
 * turns the sprite toward the hero, while paused it counts ticks, and otherwise it picks a
 * direction, sets the matching walk sequence, then steps until the walk ends or the hero blocks
 * it. The bounds are shifted by the level's posY or posX, chosen by owner.flipped.
 */
public final class RandomMover {
  NpcLayer owner;
  private int minX;
  private int maxX;
  private int minY;
  private int maxY;
  private boolean directMove;
  private boolean startMove;
  private boolean moving;
  private boolean paused;
  private byte pauseTicks;
  private int direction;
  boolean overridden;

  public RandomMover(boolean directMove, NpcLayer owner, int minX, int maxX, int minY, int maxY)
  {
    this.owner = owner;
    this.directMove = directMove;
    this.minX = minX;
    this.maxX = maxX;
    this.minY = minY;
    this.maxY = maxY;
  }

  public final void update(SpriteAnimation sprite)
  {
    // Hero frames 6, 1, 12 and 17 map to the NPC's rest frames 1, 6, 16 and 11, the same down, up,
    // right and left frames set when a walk stops.
    if (overridden)
    {
      /* 面向玩家 */
      if (owner.game.hero.sprite.getFrame() == 6) sprite.setFrame(1);
      if (owner.game.hero.sprite.getFrame() == 1) sprite.setFrame(6);
      if (owner.game.hero.sprite.getFrame() == 12) sprite.setFrame(16);
      if (owner.game.hero.sprite.getFrame() == 17) sprite.setFrame(11);
      return;
    }

    if (!paused)
    {
      if (!moving)
      {
        // nextInt() % 4 lies between -3 and 3, so its absolute value gives 0 up, 1 down, 2 left
        // and 3 right, matching the translate steps below.
        direction = Math.abs(owner.random.nextInt() % 4);
        int offsetX = 0;
        int offsetY = 0;
        if (owner.flipped) offsetY = owner.game.level.posY;
        else
        {
          offsetX = owner.game.level.posX;
        }
        /* 超出活動範圍則不移動 */
        if ((direction == 0) && (sprite.getY() <= minY + offsetY)
            || (direction == 1) && (sprite.getY() >= maxY + offsetY)
            || (direction == 2) && (sprite.getX() <= minX + offsetX)
            || (direction == 3) && (sprite.getX() >= maxX + offsetX))
          return;
        // A direction leading out of bounds spends the call without moving, and a new one is drawn
        // next call; with posX 40 and minX 10, a left move is refused once x is 50 or less.
        startMove = true;
      }

      if (startMove)
      {
        switch (direction)
        {
          case 0:
            sprite.setSequence(owner.walkUpFrames);
            break;
          case 1:
            sprite.setSequence(owner.walkDownFrames);
            break;
          case 2:
            sprite.setSequence(owner.walkLeftFrames);
            break;
          case 3:
            sprite.setSequence(owner.walkRightFrames);
            break;
          default:
            break;
        }
        moving = true;
        startMove = false;
      }

      if (moving)
      {
        // Unless directMove is set, a step that would hit the hero's sprite is refused and marks
        // the walk blocked.
        boolean blocked = false;

        /* 不檢查碰撞時直接移動，否則碰到玩家即停止 */
        switch (direction)
        {
          case 0:
            if (directMove || !MapScene.hitFromBelow(sprite, owner.game.hero.sprite))
            {
              sprite.nextFrame();
              sprite.translate(0, -1);
              break;
            }
            blocked = true;
            break;
          case 1:
            if (directMove || !MapScene.hitFromAbove(sprite, owner.game.hero.sprite))
            {
              sprite.nextFrame();
              sprite.translate(0, 1);
              break;
            }
            blocked = true;
            break;
          case 2:
            if (directMove || !MapScene.hitFromRight(sprite, owner.game.hero.sprite))
            {
              sprite.nextFrame();
              sprite.translate(-1, 0);
              break;
            }
            blocked = true;
            break;
          case 3:
            if (directMove || !MapScene.hitFromLeft(sprite, owner.game.hero.sprite))
            {
              sprite.nextFrame();
              sprite.translate(1, 0);
              break;
            }
            blocked = true;
            break;
          default:
            break;
        }

        // A walk ends when the sequence index reaches 12 or a step is blocked; half the time the
        // NPC then rests on the idle frame for its direction, and clearing moving makes the next
        // call pick a new direction.
        if (sprite.getSequenceIndex() == 12 || blocked)
        {
          /* 隨機決定是否停下休息 */
          if (Math.abs(owner.random.nextInt() % 2) == 0)
          {
            paused = true;
            switch (direction)
            {
              case 0:
                sprite.setFrame(6);
                break;
              case 1:
                sprite.setFrame(1);
                break;
              case 2:
                sprite.setFrame(11);
                break;
              case 3:
                sprite.setFrame(16);
                break;
              default:
                break;
            }
          }
          moving = false;
        }
      }
      return;
    }

    // A rest lasts 11 calls, until pauseTicks passes 10.
    if (++pauseTicks > 10)
    {
      pauseTicks = 0;
      paused = false;
    }
  }
}
