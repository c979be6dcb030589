/**
 * Places an enemy on a circle around the origin and drives it with a data-driven state machine. It
 * keeps its position both as polar radius/cachedAngle and as Cartesian cachedX/cachedY, and every
 * mover rebuilds the other form: updatePosition after polar changes, updatePolar after Cartesian
 * ones. The constructor picks a per-type row, puts the enemy at a random distance and angle, and
 * calls init, which loads stats from Game tables and ends in reset. Each think() call first looks
 * up the transition rules for the current state and may switch state through setState. It then
 * runs that state's per-frame behaviour using the shared heading tilt, height and timers.
 */
final class Enemy
{
  /**
   * Indexed by type in the constructor: types 0..9 take their own entry and any other type takes
   * entry 0, so type 3 gives typeIndex 1.
   */
  private static final int TYPE_STRIDES[] = {
    0, 16, 2, 1, 15,
    3, 17, 9, 18, 4
  };
  /**
   * Parallel to TYPE_STRIDES: type 3 gives moveSpeed 17, and an unknown type gives 14.
   */
  private static final int SPEED_OVERRIDES[] = {
    14, 15, 16, 17, 18,
    20, 19, 21, 23, 22
  };

  private int state;
  int type;
  private int seedIndex;
  int moveSpeed;
  int maxHealth;
  private int typeIndex;
  int cachedX;
  int cachedY;
  int radius;
  int cachedAngle;
  int height;
  private int followBoost;
  int turnSpeed;
  int followLimit;
  int looking;
  int attackRadius;
  private boolean hasTarget;
  private int wanderSpeed;
  private int maxSpeed;
  private int fightType;
  private int mobChance;
  private int tilt;
  private int currentTilt;
  int stalkingRange;
  private boolean locked;
  boolean moving;
  boolean fleeing;
  boolean stunned;
  boolean cyclic;
  boolean alive;
  private int blinkRate;
  private int attackRate;
  private int attackDuration;
  private int totalSteps;
  private int chaseTimer;
  int glowDelay;
  private int minSteps;
  private int maxSteps;
  int maxCharges;
  int chargeSpeed;
  int initCount;
  int tile;
  private int blinkTimer;
  private int relocateTimer;
  private int flyCount;
  private int bouncingDistance;
  private int heightList;
  private int stalkingTimer;

  Enemy(int type, int seedOffset, boolean nearTrigger)
  {
    this.type = type;
    seedIndex = seedOffset;
    hasTarget = nearTrigger;
    switch (type) {
    	case 0:
    		typeIndex = TYPE_STRIDES[0];
    	    moveSpeed = SPEED_OVERRIDES[0];
    		break;
    	case 1:
    		typeIndex = TYPE_STRIDES[1];
    	    moveSpeed = SPEED_OVERRIDES[1];
    		break;
    	case 2:
    		typeIndex = TYPE_STRIDES[2];
    	    moveSpeed = SPEED_OVERRIDES[2];
    		break;
    	case 3:
    		typeIndex = TYPE_STRIDES[3];
    	    moveSpeed = SPEED_OVERRIDES[3];
    		break;
    	case 4:
    		typeIndex = TYPE_STRIDES[4];
    	    moveSpeed = SPEED_OVERRIDES[4];
    		break;
    	case 5:
    		typeIndex = TYPE_STRIDES[5];
    	    moveSpeed = SPEED_OVERRIDES[5];
    		break;
    	case 6:
    		typeIndex = TYPE_STRIDES[6];
    	    moveSpeed = SPEED_OVERRIDES[6];
    		break;
    	case 7:
    		typeIndex = TYPE_STRIDES[7];
    	    moveSpeed = SPEED_OVERRIDES[7];
    		break;
    	case 8:
    		typeIndex = TYPE_STRIDES[8];
    	    moveSpeed = SPEED_OVERRIDES[8];
    		break;
    	case 9:
    		typeIndex = TYPE_STRIDES[9];
    	    moveSpeed = SPEED_OVERRIDES[9];
    		break;
    	default:
    	    typeIndex = TYPE_STRIDES[0];
    	    moveSpeed = SPEED_OVERRIDES[0];
    		break;
    }
    // Spawn distance is 5000 plus a random offset, bounded by Game.maxSpawnDistance when
    // nearTrigger is set and by 40000 otherwise.
    int minDist = 5000;
    int stepCount;
    if (hasTarget)
    {
      stepCount = minDist + Game.nextRandom(Game.maxSpawnDistance - minDist);
    }
    else
    {
      stepCount = minDist + Game.nextRandom(40000 - minDist);
    }
    // setPolar already calls updatePosition, so the next line recomputes the same cachedX/cachedY.
    setPolar(stepCount, Game.nextRandom(360));
    updatePosition();
    init();
  }

  /**
   * One roll r is shared by every interpolation below, so an enemy that rolls high for turnSpeed
   * is equally high for followLimit, looking and followBoost. With j=10, k=30 and r=50 the result
   * is 10+50*20/100=20. When k<j the field keeps its previous value, which is 0 on a new object.
   */
  final void init()
  {
    tilt = Game.nextRandom(360);
    maxHealth = Game.readIntValue(14, typeIndex, seedIndex, 6);
    int r = Game.nextRandom(100);
    int f = Game.readIntValue(14, typeIndex, seedIndex, 0);
    int j = Game.readIntValue(14, 10, f, 1);
    int k = Game.readIntValue(14, 10, f, 0);
    if (k >= j)
    {
      turnSpeed = j + r * (k - j) / 100;
    }
    j = Game.readIntValue(14, 10, f, 6);
    k = Game.readIntValue(14, 10, f, 5);
    if (k >= j)
    {
      followLimit = j + r * (k - j) / 100;
    }
    j = Game.readIntValue(14, 10, f, 3);
    k = Game.readIntValue(14, 10, f, 2);
    if (k >= j)
    {
      looking = j + r * (k - j) / 100;
    }
    attackRadius = Game.readIntValue(14, 10, f, 4);
    f = Game.readIntValue(14, typeIndex, seedIndex, 1);
    j = Game.readIntValue(14, 11, f, 1);
    k = Game.readIntValue(14, 11, f, 0);
    if (k >= j)
    {
      followBoost = j + r * (k - j) / 100;
    }
    // height starts at followBoost, the rest height that state 4 eases back toward and that
    // condition 8 tests.
    height = followBoost;
    f = Game.readIntValue(14, typeIndex, seedIndex, 3);
    wanderSpeed = Game.readIntValue(14, 13, f, 4);
    j = Game.readIntValue(14, 13, f, 3);
    fightType = Game.readIntValue(14, 13, f, 2);
    Game.readIntValue(14, 13, f, 1);
    mobChance = Game.readIntValue(14, 13, f, 0);
    stalkingRange = Game.readIntValue(14, 13, f, 1);
    // maxSpeed is the length of the vector (j, fightType), for example j=3 and fightType=4 give 5.
    maxSpeed = Game.integerSqrt(j * j + fightType * fightType);
    // Durations are stored in milliseconds and converted to frames at 15 fps
    f = Game.readIntValue(14, typeIndex, seedIndex, 4);
    // Integer math truncates, so 2000 ms gives 30 frames and anything under 67 ms gives 0.
    attackRate = Game.readIntValue(14, 14, f, 0) * 15 / 1000;
    attackDuration = Game.readIntValue(14, 14, f, 5) * 15 / 1000;
    blinkRate = Game.readIntValue(14, 14, f, 7) * 15 / 1000;
    totalSteps = Game.readIntValue(14, 14, f, 3) * 15 / 1000;
    chaseTimer = Game.readIntValue(14, 14, f, 4) * 15 / 1000;
    glowDelay = Game.readIntValue(14, 14, f, 6) * 15 / 1000;
    minSteps = Game.readIntValue(14, 14, f, 2) * 15 / 1000;
    maxSteps = Game.readIntValue(14, 14, f, 1) * 15 / 1000;
    f = Game.readIntValue(14, typeIndex, seedIndex, 2);
    maxCharges = Game.readIntValue(14, 12, f, 1);
    chargeSpeed = Game.readIntValue(14, 12, f, 2);
    initCount = Game.readIntValue(14, 12, f, 4);
    Game.readIntValue(14, 12, f, 0);
    tile = Game.readIntValue(14, 12, f, 3);
    // Must follow the blinkRate assignment above, because resetCooldown copies blinkRate into
    // blinkTimer.
    resetCooldown();
    reset();
  }

  /**
   * The starting state comes from the data row, and all behaviour flags except stunned are
   * cleared.
   */
  final void reset()
  {
    state = Game.readIntValue(14, typeIndex, seedIndex, 5);
    locked = false;
    alive = true;
    moving = false;
    fleeing = false;
    cyclic = false;
  }

  final int getHealth()
  {
    return maxHealth;
  }

  final int getHeight()
  {
    return height;
  }

  final int getAngle()
  {
    return cachedAngle;
  }

  final int getPosX()
  {
    return cachedX;
  }

  private void resetCooldown()
  {
    blinkTimer = blinkRate;
  }

  final void setPolar(int r, int a1)
  {
    radius = r;
    cachedAngle = a1;
    updatePosition();
  }

  /**
   * Only a true value changes behaviour: it enters state 6 with the swing already running. A false
   * value just clears locked.
   */
  final void setAlert(boolean v)
  {
    locked = v;
    if (locked)
    {
      setState(6);
      cyclic = true;
    }
  }

  final void setActive(boolean v)
  {
    alive = v;
  }

  final void setFrozen(boolean v)
  {
    stunned = v;
  }

  // Trigonometry results are fixed-point with a 14-bit fraction
  final void updatePosition()
  {
    // With the 14-bit fraction, radius 10000 at angle 0 gives 10000*16384>>14 = 10000.
    // radius*16384 stays inside int range only while radius is below 131072.
    cachedX = radius * Game.cosDeg(cachedAngle) >> 14;
    cachedY = radius * Game.sinDeg(cachedAngle) >> 14;
  }

  private void updatePolar()
  {
    // Rebuilds the polar form after a Cartesian move, so cachedAngle and radius follow the new
    // position.
    cachedAngle = Game.atan2Deg(cachedX, cachedY);
    radius = Game.integerSqrt(cachedX * cachedX + cachedY * cachedY);
  }

  private void move(int dist)
  {
    // Steps along the heading tilt rather than cachedAngle, so the enemy can cross the circle in
    // any direction.
    int x1 = dist * Game.cosDeg(tilt) >> 14;
    int y1 = dist * Game.sinDeg(tilt) >> 14;
    cachedX += x1;
    cachedY += y1;
    updatePolar();
  }

  /**
   * Normalises to 0..359 even for negative sums: 350+20 gives 10, and 10-90 gives -80, which
   * becomes 280.
   */
  private static int addAngles(int a, int b)
  {
    int r = a + b;
    r = r % 360;
    if (r < 0)
    {
      r += 360;
    }
    return r;
  }

  /**
   * First runs the exit step of the old state: leaving 4 clears flyCount and stunned, and leaving
   * 5 clears fleeing. It then runs the entry step of the new one.
   */
  private void setState(int id)
  {
    switch (state)
    {
      case 4:
      {
        flyCount = 0;
        stunned = false;
        break;
      }
      case 5:
      {
        fleeing = false;
        break;
      }
      default:
        break;
    }
    state = id;
    switch (state)
    {
      case 2:
        resetCooldown();
        return;
      case 3:
        return;
      case 4:
        flyCount = attackDuration;
        return;
      case 5:
      {
        relocateTimer = attackRate;
        // Entering state 5 moves the enemy straight onto the player's current position at
        // bottomMargin height.
        height = Game.bottomMargin;
        Game.refreshScreen();
        int x = Game.playerX;
        int y = Game.playerY;
        cachedX = x;
        cachedY = y;
        updatePolar();
        return;
      }
      case 6:
        currentTilt = 0;
        pickStepDelay();
        pickIdleTimer();
        return;
      case 9:
        // State 9 moves the enemy to the origin.
        setPolar(0, 0);
        break;
      default:
        break;
    }
  }

  final void think()
  {
    // Find the row for the current state and switch to the first rule whose conditions all hold
    int stateTable = Game.readIntAt(14, 8, Game.readIntValue(14, typeIndex, seedIndex, 7), 0);
    int rows = Game.getChildCount(14, stateTable);
    for (int r0 = 0; r0 < rows; r0++)
    {
      int tmp = Game.readFieldInt(14, stateTable, r0, 0);
      if (tmp == state)
      {
        int ruleTable = Game.readFieldInt(14, stateTable, r0, 1);
        ruleTable = Game.readIntAt(14, 7, ruleTable, 0);
        int nrules = Game.getChildCount(14, ruleTable);
        // Stays -1 when no rule matches, and then the state is left unchanged.
        int next_state = -1;
        for (int i1 = 0; i1 < nrules; i1++)
        {
          int rule = Game.readFieldInt(14, ruleTable, i1, 1);
          int rule2 = Game.readIntAt(14, 6, rule, 0);
          int rows3 = Game.getChildCount(14, rule2);
          boolean flag = true;
          // The conditions of a rule are ANDed and the loop stops at the first false one. A rule
          // with no conditions keeps flag true and always fires, so rule order decides priority.
          for (int r1 = 0; r1 < rows3; r1++)
          {
            int condEntry = Game.readFieldInt(14, rule2, r1, 0);
            int cn = Game.readIntValue(14, 5, condEntry, 0);
            // These two columns are read but their values are not used.
            Game.readIntValue(14, 5, condEntry, 1);
            Game.readIntValue(14, 5, condEntry, 2);
            switch (cn)
            {
              case 0:
                flag = canSeeTarget();
                break;
              case 1:
                flag = !isNear(8000, 1000);
                break;
              case 2:
                flag = stunned;
                break;
              case 3:
                flag = fleeing;
                break;
              case 4:
                flag = !fleeing;
                break;
              case 5:
                flag = locked;
                break;
              case 6:
                flag = !locked && !moving;
                break;
              case 7:
                flag = moving;
                break;
              case 8:
                flag = flyCount <= 0 && height == followBoost;
                break;
              default:
                flag = false;
                break;
            }
            if (!flag)
            {
              break;
            }
          }
          if (flag)
          {
            next_state = Game.readFieldInt(14, ruleTable, i1, 0);
            break;
          }
        }
        if (next_state != -1)
        {
          setState(next_state);
        }
        break;
      }
    }
    switch (state)
    {
      case 2:
      {
        // The post-decrement fires the turn when the timer was already 0 or below, then reloads it
        // from blinkRate.
        if (blinkTimer-- <= 0)
        {
          int r = Game.nextRandom(100);
          if (radius >= 40000)
          {
            // Beyond radius 40000 the enemy heads back toward the origin. Near-trigger enemies
            // within 5000 head outward along their own angle. Otherwise 75 rolls out of 100 turn
            // by a random amount between -90 and 89 degrees.
            tilt = addAngles(cachedAngle, 180);
          }
          else if (hasTarget && radius <= 5000)
          {
            tilt = cachedAngle;
          }
          else if (r < 75)
          {
            int offset2 = Game.nextRandom(180);
            offset2 -= 90;
            tilt = addAngles(tilt, offset2);
          }
          resetCooldown();
        }
        move(wanderSpeed);
        return;
      }
      case 3:
      {
        Game.refreshScreen();
        int dx = Game.playerX - cachedX;
        int dy = Game.playerY - cachedY;
        int dist1 = Game.integerSqrt(dx * dx + dy * dy);
        // The chase runs in three dimensions: tilt is the ground bearing and ang2 is the elevation
        // from the ground distance and the vertical gap to bottomMargin. maxSpeed is then split
        // into ground and vertical parts.
        int dy2 = Game.bottomMargin - height;
        tilt = Game.atan2Deg(dx, dy);
        int ang2 = Game.atan2Deg(dist1, dy2);
        int xs2 = maxSpeed * Game.cosDeg(ang2) >> 14;
        int ys2 = maxSpeed * Game.sinDeg(ang2) >> 14;
        // Both parts are clamped so a single frame never overshoots the player horizontally or
        // vertically.
        int ds2 = Math.min(xs2, dist1);
        if (ys2 > 0)
        {
          ys2 = Math.min(ys2, dy2);
        }
        else if (ys2 < 0)
        {
          ys2 = Math.max(ys2, dy2);
        }
        height += ys2;
        move(ds2);
        // A catch needs both the horizontal gap and the height gap within 50. It happens once,
        // clearing alive and setting fleeing.
        if (alive && isNear(50, 50))
        {
          alive = false;
          fleeing = true;
        }
        return;
      }
      case 4:
      {
        flyCount--;
        // Height moves toward followBoost by at most fightType per frame while the enemy flies at
        // maxSpeed along tilt.
        int diff = followBoost - height;
        if (diff > 0)
        {
          height += Math.min(diff, fightType);
        }
        else if (diff < 0)
        {
          height += Math.max(diff, -fightType);
        }
        move(maxSpeed);
        return;
      }
      case 5:
      {
        relocateTimer--;
        if (relocateTimer <= 0)
        {
          fleeing = false;
          return;
        }
        break;
      }
      case 6:
      {
        // State 6 alternates swing phases (cyclic) and pauses. Each pause lasts from half of
        // chaseTimer up, and ends with chaseTimer grown by 2. Each swing phase lasts about half to
        // all of totalSteps frames, and totalSteps shrinks by 2 per phase down to 10.
        height = Game.bottomMargin;
        if (cyclic)
        {
          bouncingDistance--;
          if (bouncingDistance <= 0)
          {
            cyclic = false;
            stalkingTimer = (chaseTimer >> 1) + Game.nextRandom(chaseTimer >> 1);
            if (totalSteps > 10)
            {
              totalSteps -= 2;
              totalSteps = Math.max(totalSteps, 10);
            }
          }
        }
        else
        {
          stalkingTimer--;
          if (stalkingTimer <= 0)
          {
            cyclic = true;
            pickStepDelay();
            chaseTimer += 2;
          }
        }
        if (cyclic)
        {
          Game.nextRandom(100);
          // When the idle timer runs out, the swing direction reverses and a new timer is drawn.
          if (heightList-- <= 0)
          {
            stalkingRange = -stalkingRange;
            pickIdleTimer();
          }
          // The angle is held between 50 and 130 degrees: a swing that would push further past a
          // limit is skipped for this frame.
          if ((cachedAngle <= 50 && stalkingRange < 0) || (cachedAngle >= 130 && stalkingRange > 0))
          {
            break;
          }
          // Accumulate the swing and apply it in whole degrees
          currentTilt += stalkingRange;
          // For example, a currentTilt of 20 adds 1 degree and carries 5 into the next frame.
          cachedAngle += currentTilt / 15;
          currentTilt = currentTilt % 15;
          updatePosition();
        }
        break;
      }
      default:
        break;
    }
  }

  final boolean canSeeTarget()
  {
    int r = 2500;
    int h = 1000;
    // Enemies whose tile equals Game.bonusPoints detect from 8000 away with 1500 height tolerance,
    // instead of 2500 and 1000.
    if (tile == Game.bonusPoints)
    {
      r = 8000;
      h = 1500;
    }
    return Game.getScoreValue() == -1 && alive && isNear(r, h);
  }

  /**
   * True only when the player is within range on the ground and the height gap to bottomMargin is
   * strictly below heightRange.
   */
  final boolean isNear(int range, int heightRange)
  {
    if (isWithin(range))
    {
      int h = Math.abs(height - Game.bottomMargin);
      if (Game.bottomMargin >= 0 && h < heightRange)
      {
        return true;
      }
    }
    return false;
  }

  final boolean isWithin(int range)
  {
    Game.refreshScreen();
    int dx = Math.abs(Game.playerX - cachedX);
    int dy = Math.abs(Game.playerY - cachedY);
    // The per-axis checks reject far targets before the square root is taken. A negative
    // bottomMargin makes every proximity test false.
    return Game.bottomMargin >= 0 && dx < range && dy < range
        && Game.integerSqrt(dx * dx + dy * dy) <= range;
  }

  final boolean isWandering()
  {
    return cyclic;
  }

  final boolean isFleeing()
  {
    return fleeing;
  }

  private void pickStepDelay()
  {
    // Draws a swing length of half to about all of totalSteps, for example 10 plus a random part
    // of 10 when totalSteps is 20.
    bouncingDistance = (totalSteps >> 1) + Game.nextRandom(totalSteps >> 1);
  }

  private void pickIdleTimer()
  {
    // The idle timer falls between minSteps and about maxSteps frames.
    heightList = minSteps + Game.nextRandom(maxSteps - minSteps);
  }
}
