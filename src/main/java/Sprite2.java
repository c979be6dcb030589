/*
 * An animated sprite that keeps a sprite sheet, the current sequence and frame, a position, and a
 * params bit set. The params bits control camera-relative placement, horizontal wrapping,
 * clipping, hiding and automatic release. update() advances the fade, easing, lifetime and frame
 * timers once per tick. paint() turns the world position into a screen position and hands it to
 * paintAt, which draws the frame and then each child in a linked list. frames must be assigned
 * before update or paintAt draw, because both call into it.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite2
{
  int xPos;
  int yPos;
  private int easingInterval;
  int animated;
  int frame;
  int frameTick;
  int transform;
  private int nextSequence;
  int loops;
  private int alpha;
  private int fadeFrom;
  private int fadeTo;
  private int fadeDuration;
  private int fadeTick;
  int params;
  private int blinkDuration;
  int i_layer;
  int boss_hand;
  int ownerIndex;
  private short[] cl_mx;
  private short[] cl_my;
  private boolean drawn;
  SpriteSheet frames;
  private Actor2 oi;
  private byte[] frameData;
  private short[] cl_opt;
  /**
   * Per child slot, column 1 holds the index of the next child, and -1 marks an empty slot or the
   * end of the list starting at children_head.
   */
  private int childList[][] = new int[8][3];
  private Sprite2[] children = new Sprite2[8];
  private int children_head = -1;
  private Sprite2 parent = null;

  public Sprite2()
  {
    clearState();
    resetChildren();
    parent = null;
  }

  /**
   * Drops the sheet, owner and buffers and clears the child list, returning the sprite to an
   * unused state. clearState runs after the params assignment, so params ends at 0.
   */
  final void resetChildList()
  {
    params = 16;
    frames = null;
    cl_mx = null;
    cl_my = null;
    frameData = null;
    animated = -1;
    clearState();
    oi = null;
    cl_opt = null;
    resetChildren();
    parent = null;
  }

  /**
   * Restarts timing only when the sequence really changes, and returns whether it did. Asking for
   * the running sequence leaves it playing and keeps any queued follow-up.
   */
  final boolean setSequence(int index)
  {
    if (index != animated)
    {
      animated = index;
      frame = 0;
      frameTick = 0;
      loops = 0;
      nextSequence = -1;
      return true;
    }
    return false;
  }

  public final int getSequence()
  {
    return animated;
  }

  private void clearState()
  {
    transform = 0;
    params = 0;
    animated = -1;
    nextSequence = -1;
    frame = 0;
    frameTick = 0;
    loops = 0;
    ownerIndex = -1;
    easingInterval = 0;
    alpha = 255;
    fadeTick = 0;
    fadeDuration = 0;
    fadeTo = 0;
    fadeFrom = 0;
  }

  final void setPosition(int x, int y)
  {
    xPos = x;
    yPos = y;
  }

  final boolean setSequenceSpeed(int index, int offset)
  {
    if (index != animated)
    {
      setSequence(index);
      // Assigned after setSequence because setSequence resets nextSequence to -1. The queued
      // sequence starts when the current one finishes in update.
      nextSequence = offset;
      return true;
    }
    nextSequence = offset;
    return false;
  }

  private static void setClip(Graphics g, short clip[])
  {
    g.setClip(clip[0], clip[1], clip[2], clip[3]);
  }

  /**
   * Returns false without drawing when there is no sequence, no sheet, full transparency or bit
   * 0x01000000.
   */
  final boolean paintAt(Graphics g, int posx, int posy)
  {
    boolean canvasInformation = true;
    if (animated == -1)
    {
      canvasInformation = false;
    }
    if (frames == null)
    {
      canvasInformation = false;
    }
    if (alpha == 0)
    {
      canvasInformation = false;
    }
    if ((params & 0x01000000) != 0)
    {
      canvasInformation = false;
    }
    if (!canvasInformation)
    {
      return false;
    }
    frames.setLayer(i_layer);
    drawn = false;
    // With bit 0x40 or 0x80 the current clip is saved and restored after drawing. 0x40 narrows the
    // width by how far the screen-mapped clip moved past the camera-relative edge, never below 0.
    // Bit 0x20 alone clips to the full 240x320 screen.
    if ((params & 0xc0) != 0)
    {
      if (cl_opt == null)
      {
        cl_opt = new short[4];
      }
      // Save the current clip so it can be restored after drawing
      cl_opt[0] = (short) g.getClipX();
      cl_opt[1] = (short) g.getClipY();
      cl_opt[2] = (short) g.getClipWidth();
      cl_opt[3] = (short) g.getClipHeight();
      drawn = true;
      if ((params & 0x40) != 0)
      {
        short clip[] = new short[4];
        clip[0] = (short) Game.toScreenX(cl_opt[0]);
        clip[1] = (short) Game.toScreenY(cl_opt[1]);
        clip[2] = cl_opt[2];
        clip[3] = cl_opt[3];
        if (clip[0] > cl_opt[0] - (Game.targetX - Game.halfWidth) + Game.viewX)
        {
          int i4 = clip[0] - (cl_opt[0] - (Game.targetX - Game.halfWidth) + Game.viewX);
          clip[2] -= i4;
          if (clip[2] < 0)
          {
            clip[2] = 0;
          }
        }
        setClip(g, clip);
      }
      else
      {
        setClip(g, cl_opt);
      }
    }
    else
    {
      if ((params & 0x10) != 0)
      {
      }
      else if ((params & 0x20) != 0)
      {
        g.setClip(0, 0, 240, 320);
      }
    }
    frames.alpha = (short) alpha;
    frames.drawFrame(g, animated, frame, posx, posy, transform);
    if (drawn)
    {
      g.setClip(cl_opt[0], cl_opt[1], cl_opt[2], cl_opt[3]);
    }
    int n = children_head;
    while (n != -1)
    {
      children[n].paint(g);
      n = getChildList(n, 1);
    }
    return true;
  }

  final boolean paint(Graphics g)
  {
    int posx = xPos;
    int posy = yPos;
    if ((params & 3) != 0 && Game.worldWidth != -1 && posx >= 0 && posx < Game.worldWidth)
    {
      // Wrap horizontally so the sprite follows the camera across the looping world
      int camx = -240;
      if (posx < Game.worldWidth >> 1)
      {
        camx = 120;
      }
      int dx_camx = (Game.getCameraX() + camx) / Game.worldWidth;
      // Java division truncates toward zero, so a negative sum is stepped down one more world to
      // act as floor division.
      if (Game.getCameraX() + camx < 0)
      {
        dx_camx--;
      }
      posx += dx_camx * Game.worldWidth;
    }
    // Bit 4 adds the owner actor's offsets, so oi must be set whenever this bit is on.
    if ((params & 4) != 0)
    {
      posx += oi.getOffsetX();
      posy += oi.getOffsetY();
    }
    // Bits 1 and 2 map world coordinates to the screen by subtracting the camera origin and adding
    // the view offset.
    if ((params & 1) != 0)
    {
      posx = posx - (Game.targetX - Game.halfWidth) + Game.viewX;
    }
    if ((params & 2) != 0)
    {
      posy = posy - (Game.targetY - Game.halfHeight) + Game.viewY;
    }
    return paintAt(g, posx, posy);
  }

  final void update()
  {
    if (fadeTick++ < 0)
    {
      int value = 0 + 0 * fadeTick / 0;
      alpha = Game.clampToRange(value, 0, 255);
    }
    if (easingInterval != 0)
    {
      // Each tick moves a fraction of the remaining distance toward 0: xPos 100 with interval 4
      // becomes 75, and the next tick divides by 3.
      xPos += (0 - xPos) / easingInterval;
      yPos += (0 - yPos) / easingInterval;
      easingInterval--;
    }
    // Bit 0x4000 gives the sprite a lifetime: when blinkDuration reaches 0, the slot is released
    // and animation stops for this tick.
    if ((params & 0x4000) != 0)
    {
      if (blinkDuration > 0)
      {
        blinkDuration--;
      }
      if (blinkDuration <= 0)
      {
        Game.releaseSpriteSlot(boss_hand);
        return;
      }
    }
    int delay = (frames.getFrameDelay(animated, frame) * 15 << 8) / 15 >> 8;
    frameTick++;
    if (frameTick < delay)
    {
      return;
    }
    frameTick = 0;
    frame++;
    // At the end of a sequence the queued follow-up wins first. Otherwise bit 0x1000 releases the
    // sprite, bit 0x2000 holds the last frame, and the default loops to frame 0 and counts the
    // loop.
    if (frame >= frames.getFrameCount(animated))
    {
      if (nextSequence >= 0)
      {
        setSequence(nextSequence);
        return;
      }
      if ((params & 0x1000) != 0)
      {
        Game.releaseSpriteSlot(boss_hand);
        return;
      }
      if ((params & 0x2000) != 0)
      {
        frame = frames.getFrameCount(animated) - 1;
        return;
      }
      frame = 0;
      loops++;
    }
  }

  private int getChildList(int item, int idx)
  {
    return childList[item][idx];
  }

  private void resetChildren()
  {
    for (int n = 0; n < 8; n++)
    {
      for (int m = 0; m < 3; m++)
      {
        childList[n][m] = -1;
      }
    }
    for (int p = 0; p < 8; p++)
    {
      children[p] = null;
    }
    children_head = -1;
  }

  final void moveY(int value)
  {
    yPos += value;
  }

  final void addParams(int value)
  {
    params |= value;
  }

  final void removeParams(int value)
  {
    params &= ~value;
  }

  final void setLayer(int n)
  {
    i_layer = n;
  }

  final int getFrame()
  {
    return frame;
  }

  public static int getOX()
  {
    return 0;
  }

  public static int getOY()
  {
    return 0;
  }
}
