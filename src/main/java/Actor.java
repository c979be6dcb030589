/**
 * Models one roaming agent whose tuning comes from rows of GameEngine table 16, chosen by a group
 * derived from its type and by its variant. The constructor picks the group and frame, places the
 * agent at a random polar spot, and runs init(), which rolls ranges, speeds and timers from the
 * tables. Each update() first applies the table-driven state transition rules and then performs
 * the current state's movement or timing. Position is kept both as polar (distance, angle) and
 * cartesian (posX, posY): updatePosition and updatePolar must be called after changing one form so
 * the other stays in step. setState runs exit actions for the old state before entry actions for
 * the new one.
 */
final class Actor {
    /**
     * Current state id: setupTimers loads it from table column 5, and update() uses it both to
     * find transition rules and to choose per-tick behaviour.
     */
    private int state;
    int type;
    private int variant;
    int frameId;
    /**
     * Taken from table column 6 for this group and variant, and returned by getImageIndex.
     */
    int anchorX;
    private int group;
    int posX;
    int posY;
    int distance;
    int angle;
    /**
     * Treated as a height: compared with GameEngine.playerZ, moved toward it in state 3 and back
     * toward homeX in state 4.
     */
    int targetX;
    private int moveSpeed;
    int minRange;
    int maxRange;
    int rangeLimit;
    int rangeStep;
    private boolean isPlayerSide;
    private int chaseSpeed;
    private int turnRate;
    private int maxTurn;
    private int homeX;
    private int facing;
    private int turnAccum;
    private int waitTimeMin;
    private int attackDuration;
    private int stunDuration;
    private int waitTimeBase;
    private int waitTimeExtra;
    int patrolRange;
    private int searchMin;
    private int searchMax;
    /**
     * Step added to turnAccum on each waiting tick of state 6; its sign flips whenever searchTimer
     * runs out.
     */
    int direction;
    private boolean active;
    boolean retreating;
    boolean attacking;
    boolean visible;
    boolean waiting;
    boolean searching;
    private int stateTimer;
    private int attackTimer;
    private int stunTimer;
    private int waitTimer;
    private int searchTimer;
    private int idleTimer;
    int cooldown;
    int recoverTime;
    int tableOther;
    int tableOther2;

    // ---- lifecycle
    Actor(int type, int variant, boolean isPlayerSide) {
        this.type = type;
        this.variant = variant;
        this.isPlayerSide = isPlayerSide;
        // Types outside 0..7 fall back to the same group and frame as type 0.
        switch (this.type) {
            case 0:
                this.group = 0;
                this.frameId = 11;
                break;
            case 1:
                this.group = 15;
                this.frameId = 12;
                break;
            case 2:
                this.group = 2;
                this.frameId = 13;
                break;
            case 3:
                this.group = 1;
                this.frameId = 14;
                break;
            case 4:
                this.group = 14;
                this.frameId = 15;
                break;
            case 5:
                this.group = 3;
                this.frameId = 17;
                break;
            case 6:
                this.group = 16;
                this.frameId = 16;
                break;
            case 7:
                this.group = 8;
                this.frameId = 18;
                break;
            default:
                this.group = 0;
                this.frameId = 11;
                break;
        }
        // Player-side actors draw from spawnRange - 5000 and others from 35000; adding 5000 below
        // keeps the distance 5000 above the draw.
        int rand = this.isPlayerSide
                ? GameEngine.randomInt(GameEngine.spawnRange - 5000)
                : GameEngine.randomInt(35000);
        this.setPolar(rand + 5000, GameEngine.randomInt(360));
        this.updatePosition();
        // init reads its table rows through group, so it has to run after the switch above has set
        // it.
        this.init();
    }

    // ---- core methods
    final void init() {
        this.facing = GameEngine.randomInt(360);
        this.anchorX = GameEngine.tableValue(16, this.group, this.variant, 6);
        // The same roll is used for every ranged value below, so minRange, maxRange, rangeLimit
        // and homeX all sit at the same fraction of their spans.
        int rand = GameEngine.randomInt(100);
        // Each range is rolled between its low and high table entries with the same roll.
        int rangeRow = GameEngine.tableValue(16, this.group, this.variant, 0);
        int low = GameEngine.tableValue(16, 9, rangeRow, 1);
        int high;
        // The high bound comes from the earlier column; if high < low, the field keeps its
        // previous value, which is 0 on the first init.
        if ((high = GameEngine.tableValue(16, 9, rangeRow, 0)) >= low) {
            // Example: low 100, high 300, rand 25 gives 100 + 25 * 200 / 100 = 150.
            this.minRange = low + rand * (high - low) / 100;
        }
        low = GameEngine.tableValue(16, 9, rangeRow, 6);
        if ((high = GameEngine.tableValue(16, 9, rangeRow, 5)) >= low) {
            this.maxRange = low + rand * (high - low) / 100;
        }
        low = GameEngine.tableValue(16, 9, rangeRow, 3);
        if ((high = GameEngine.tableValue(16, 9, rangeRow, 2)) >= low) {
            this.rangeLimit = low + rand * (high - low) / 100;
        }
        this.rangeStep = GameEngine.tableValue(16, 9, rangeRow, 4);
        int heightRow = GameEngine.tableValue(16, this.group, this.variant, 1);
        low = GameEngine.tableValue(16, 10, heightRow, 1);
        if ((high = GameEngine.tableValue(16, 10, heightRow, 0)) >= low) {
            this.homeX = low + rand * (high - low) / 100;
        }
        // Starting at homeX lets condition 8 in update() hold once any stun has ended.
        this.targetX = this.homeX;
        int moveRow = GameEngine.tableValue(16, this.group, this.variant, 3);
        this.moveSpeed = GameEngine.tableValue(16, 12, moveRow, 4);
        int moveSpeedY = GameEngine.tableValue(16, 12, moveRow, 3);
        this.turnRate = GameEngine.tableValue(16, 12, moveRow, 2);
        GameEngine.tableValue(16, 12, moveRow, 1);
        this.maxTurn = GameEngine.tableValue(16, 12, moveRow, 0);
        this.direction = GameEngine.tableValue(16, 12, moveRow, 1);
        // Passes the sum of squares of moveSpeedY and turnRate to GameEngine.sqrt; the result is
        // used as the step length in states 3 and 4.
        this.chaseSpeed = GameEngine.sqrt(moveSpeedY * moveSpeedY + this.turnRate * this.turnRate);
        int timeRow = GameEngine.tableValue(16, this.group, this.variant, 4);
        // Table durations are scaled by 15/1000 with integer division: 2000 becomes 30, and
        // anything below 67 becomes 0.
        this.attackDuration = GameEngine.tableValue(16, 13, timeRow, 0) * 15 / 1000;
        this.stunDuration = GameEngine.tableValue(16, 13, timeRow, 5) * 15 / 1000;
        this.waitTimeMin = GameEngine.tableValue(16, 13, timeRow, 7) * 15 / 1000;
        this.waitTimeBase = GameEngine.tableValue(16, 13, timeRow, 3) * 15 / 1000;
        this.waitTimeExtra = GameEngine.tableValue(16, 13, timeRow, 4) * 15 / 1000;
        this.patrolRange = GameEngine.tableValue(16, 13, timeRow, 6) * 15 / 1000;
        this.searchMin = GameEngine.tableValue(16, 13, timeRow, 2) * 15 / 1000;
        this.searchMax = GameEngine.tableValue(16, 13, timeRow, 1) * 15 / 1000;
        int miscRow = GameEngine.tableValue(16, this.group, this.variant, 2);
        this.cooldown = GameEngine.tableValue(16, 11, miscRow, 1);
        this.recoverTime = GameEngine.tableValue(16, 11, miscRow, 2);
        this.tableOther = GameEngine.tableValue(16, 11, miscRow, 4);
        GameEngine.tableValue(16, 11, miscRow, 0);
        this.tableOther2 = GameEngine.tableValue(16, 11, miscRow, 3);
        // resetTimer reads waitTimeMin, so it must come after the table reads above.
        this.resetTimer();
        this.setupTimers();
    }

    final void setupTimers() {
        // Only the state and the flags are reset here; the timer fields keep their values.
        this.state = GameEngine.tableValue(16, this.group, this.variant, 5);
        this.searching = true;
        this.active = false;
        this.retreating = false;
        this.attacking = false;
        this.waiting = false;
    }

    final int getImageIndex() {
        return this.anchorX;
    }

    final int getTargetX() {
        return this.targetX;
    }

    final int getAngle() {
        return this.angle;
    }

    final int getPosX() {
        return this.posX;
    }

    private void resetTimer() {
        // stateTimer sets the re-roll interval for the wandering in state 2.
        this.stateTimer = this.waitTimeMin;
    }

    final void setPolar(int distance, int angle) {
        this.distance = distance;
        this.angle = angle;
        this.updatePosition();
    }

    final void setActive(boolean active) {
        this.active = active;
        // Activating enters state 6, which clears turnAccum and picks fresh wait and search times.
        // Deactivating only clears the flag and leaves the state unchanged.
        if (this.active) {
            this.setState(6);
            this.waiting = true;
        }
    }

    final void setSearching(boolean searching) {
        this.searching = searching;
    }

    final void setVisible(boolean visible) {
        this.visible = visible;
    }

    final void updatePosition() {
        // Results of cosAngle and sinAngle are treated as fractions of 16384. For example,
        // distance 10000 with a cosine of 16384 gives posX 10000.
        this.posX = this.distance * GameEngine.cosAngle(this.angle) >> 14;
        this.posY = this.distance * GameEngine.sinAngle(this.angle) >> 14;
    }

    private void updatePolar() {
        // Recomputes the polar form from posX and posY after a cartesian move.
        this.angle = GameEngine.atan2(this.posX, this.posY);
        this.distance = GameEngine.hypot(this.posX, this.posY);
    }

    private void advance(int t) {
        // Steps t units along facing, then refreshes distance and angle so both position forms
        // agree.
        int dx = t * GameEngine.cosAngle(this.facing) >> 14;
        int dy = t * GameEngine.sinAngle(this.facing) >> 14;
        this.posX += dx;
        this.posY += dy;
        this.updatePolar();
    }

    private static int normalizeAngle(int angle, int offset) {
        int result;
        // Java's % keeps the sign of the dividend, so negative sums are wrapped. For example, 30 +
        // (-90) = -60 becomes 300.
        if ((result = (angle + offset) % 360) < 0) {
            result += 360;
        }
        return result;
    }

    private void setState(int newState) {
        // Exit actions for the old state. These still run when newState equals the current state,
        // as do the entry actions below.
        switch (this.state) {
            case 4:
                this.stunTimer = 0;
                this.visible = false;
                break;
            case 5:
                this.attacking = false;
                break;
        }
        this.state = newState;
        switch (this.state) {
            case 2:
                this.resetTimer();
                break;
            case 3:
                break;
            case 4:
                this.stunTimer = this.stunDuration;
                break;
            case 5:
                this.attackTimer = this.attackDuration;
                // Entering state 5 snaps the actor onto the player's x, y and height.
                this.targetX = GameEngine.playerZ;
                GameEngine.updatePlayerPos();
                this.posX = GameEngine.playerX;
                this.posY = GameEngine.playerY;
                this.updatePolar();
                break;
            case 6:
                // Clearing turnAccum drops any partial sweep left over from an earlier stay in
                // state 6.
                this.turnAccum = 0;
                this.pickWaitTime();
                this.pickSearchTime();
                break;
            case 9:
                // Puts the actor at the origin.
                this.setPolar(0, 0);
                break;
        }
    }

    final void update() {
        // Table column 7 selects this actor's list of transition rows.
        int p0 = GameEngine.tableValue(16, this.group, this.variant, 7);
        // Transition rules of this actor: (state, rule group) pairs.
        int transResultPtr = GameEngine.tableRef(16, 7, p0, 0);
        int transCount = GameEngine.tableLength(16, transResultPtr);
        for (int i = 0; i < transCount; ++i) {
            // Only the first row whose state matches is used; the break after this block ends the
            // scan, whether or not a rule matched.
            if (GameEngine.tableEntry(16, transResultPtr, i, 0) == this.state) {
                int nextState = GameEngine.tableEntry(16, transResultPtr, i, 1);
                int condGroupPtr = GameEngine.tableRef(16, 6, nextState, 0);
                int condGroupCount = GameEngine.tableLength(16, condGroupPtr);
                int matchedState = -1;
                // The first rule whose conditions all hold gives the new state.
                for (int j = 0; j < condGroupCount; ++j) {
                    boolean allPass = true;
                    // In each rule, column 1 points at a condition list and column 0 holds the
                    // resulting state.
                    int condListPtr = GameEngine.tableEntry(16, condGroupPtr, j, 1);
                    int listPtr = GameEngine.tableRef(16, 5, condListPtr, 0);
                    int listCount = GameEngine.tableLength(16, listPtr);
                    // All conditions must hold. An empty list leaves allPass true, so such a rule
                    // always matches.
                    for (int k = 0; k < listCount; ++k) {
                        int condEntryId = GameEngine.tableEntry(16, listPtr, k, 0);
                        int condType = GameEngine.tableValue(16, 4, condEntryId, 0);
                        GameEngine.tableValue(16, 4, condEntryId, 1);
                        GameEngine.tableValue(16, 4, condEntryId, 2);
                        boolean condOk = false;
                        switch (condType) {
                            case 0:
                                condOk = this.canSeePlayer();
                                break;
                            case 1:
                                condOk = !this.isNearPlayer(8000, 1000);
                                break;
                            case 2:
                                condOk = this.visible;
                                break;
                            case 3:
                                condOk = this.attacking;
                                break;
                            case 4:
                                condOk = !this.attacking;
                                break;
                            case 5:
                                condOk = this.active;
                                break;
                            case 6:
                                condOk = !this.active && !this.retreating;
                                break;
                            case 7:
                                condOk = this.retreating;
                                break;
                            case 8:
                                condOk = this.stunTimer <= 0 && this.targetX == this.homeX;
                                break;
                            // Unknown condition types fail, which rejects the rule.
                            default:
                                condOk = false;
                                break;
                        }
                        if (!condOk) {
                            allPass = false;
                            break;
                        }
                    }
                    if (allPass) {
                        matchedState = GameEngine.tableEntry(16, condGroupPtr, j, 0);
                        break;
                    }
                }
                // If no rule matches, setState is not called, so no exit or entry actions run.
                if (matchedState != -1) {
                    this.setState(matchedState);
                }
                break;
            }
        }

        switch (this.state) {
            case 2:
                // The post-decrement means that with stateTimer 3 the checks see 3, 2, 1 and 0, so
                // the re-roll happens on the fourth tick.
                if (this.stateTimer-- <= 0) {
                    int rand = GameEngine.randomInt(100);
                    if (this.distance >= 40000) {
                        // angle points from the origin to the actor, so adding 180 turns it back
                        // toward the origin once it is 40000 or more away.
                        this.facing = normalizeAngle(this.angle, 180);
                    } else if (this.isPlayerSide && this.distance <= 5000) {
                        // Player-side actors within 5000 of the origin face straight outward.
                        this.facing = this.angle;
                    } else if (rand < 75) {
                        // Otherwise, on a roll below 75, facing turns by randomInt(180) - 90; on
                        // higher rolls it is kept.
                        this.facing = normalizeAngle(this.facing, GameEngine.randomInt(180) - 90);
                    }
                    this.resetTimer();
                }
                // The actor moves every tick in this state, not only when the timer fires.
                this.advance(this.moveSpeed);
                break;
            case 3:
                GameEngine.updatePlayerPos();
                int diffX = GameEngine.playerX - this.posX;
                int diffY = GameEngine.playerY - this.posY;
                int magnitude = GameEngine.sqrt(diffX * diffX + diffY * diffY);

                int targetDiffZ = GameEngine.playerZ - this.targetX;
                this.facing = GameEngine.atan2(diffX, diffY);
                // Splits chaseSpeed between a horizontal step (temp3) and a height step (temp4),
                // using the angle between horizontal distance and height gap.
                int climbAngle = GameEngine.atan2(magnitude, targetDiffZ);
                int temp3 = this.chaseSpeed * GameEngine.cosAngle(climbAngle) >> 14;
                int temp4 = this.chaseSpeed * GameEngine.sinAngle(climbAngle) >> 14;
                // Both steps are capped at the remaining gap so the actor does not overshoot the
                // player in either axis.
                int backedX = Math.min(temp3, magnitude);
                if (temp4 > 0) {
                    temp4 = Math.min(temp4, targetDiffZ);
                } else if (temp4 < 0) {
                    temp4 = Math.max(temp4, targetDiffZ);
                }
                this.targetX += temp4;
                this.advance(backedX);
                // Within 50 horizontally and under 50 in height while searching, it switches to
                // attacking, which condition 3 can then pick up.
                if (this.searching && this.isNearPlayer(50, 50)) {
                    this.searching = false;
                    this.attacking = true;
                }
                break;
            case 4:
                this.stunTimer--;
                int diffZ;
                // Height moves toward homeX by at most turnRate per tick. For example, homeX 500,
                // targetX 620 and turnRate 50 give 620 - 50 = 570.
                if ((diffZ = homeX - targetX) > 0) {
                    this.targetX += Math.min(diffZ, turnRate);
                } else if (diffZ < 0) {
                    this.targetX += Math.max(diffZ, -turnRate);
                }
                // The horizontal drift keeps the last facing at chaseSpeed.
                this.advance(chaseSpeed);
                break;
            case 5:
                // Clearing attacking here lets condition 4 fire on a later update.
                if (--this.attackTimer <= 0) {
                    this.attacking = false;
                }
                break;
            case 6:
                this.targetX = GameEngine.playerZ;
                if (this.waiting) {
                    this.waitTimer--;
                    if (this.waitTimer <= 0) {
                        this.waiting = false;
                        // Idle length is half of waitTimeExtra plus a random share of the other
                        // half.
                        this.idleTimer = (this.waitTimeExtra >> 1) + GameEngine.randomInt(this.waitTimeExtra >> 1);
                        // Each wait that ends shortens waitTimeBase by 2, with a floor of 10: 15
                        // becomes 13, then 11, then 10.
                        if (this.waitTimeBase > 10) {
                            this.waitTimeBase -= 2;
                            this.waitTimeBase = Math.max(this.waitTimeBase, 10);
                        }
                    }
                } else {
                    this.idleTimer--;
                    if (this.idleTimer <= 0) {
                        this.waiting = true;
                        this.pickWaitTime();
                        // Each idle that ends lengthens later idles by 2.
                        this.waitTimeExtra += 2;
                    }
                }
                if (this.waiting) {
                    // the drawn value is not used
                    GameEngine.randomInt(100);
                }

                if (this.waiting) {
                    if (this.searchTimer-- <= 0) {
                        this.direction = -this.direction;
                        this.pickSearchTime();
                    }
                    // The sweep stops at 50 when moving down and at 130 when moving up. While
                    // stopped, turnAccum and the position are left unchanged.
                    if ((this.angle <= 50 && this.direction < 0) || (this.angle >= 130 && this.direction > 0)) {
                        break;
                    }
                    this.turnAccum += this.direction;
                    // turnAccum keeps the remainder, so direction 7 gives 7 and 14 on the first
                    // two ticks, then 21 adds 1 to angle and leaves 6. The average is 7/15 of a
                    // unit per tick.
                    this.angle += this.turnAccum / 15;
                    this.turnAccum %= 15;
                    this.updatePosition();
                }
                break;
        }
    }

    final boolean canSeePlayer() {
        int range1 = 2500;
        int range2 = 1000;
        // Range widens from 2500/1000 to 8000/1500 when tableOther2 equals GameEngine.difficulty.
        if (this.tableOther2 == GameEngine.difficulty) {
            range1 = 8000;
            range2 = 1500;
        }
        int hunt = GameEngine.getHuntTarget();
        // Requires getHuntTarget() to return -1 and the searching flag to be set.
        if (hunt == -1 && this.searching && this.isNearPlayer(range1, range2)) {
            return true;
        }
        return false;
    }

    final boolean isNearPlayer(int range, int heightRange) {
        if (this.isWithin(range)) {
            // Height is compared through targetX, using a strict bound and needing playerZ >= 0.
            int diff = Math.abs(this.targetX - GameEngine.playerZ);
            if (GameEngine.playerZ >= 0 && diff < heightRange) {
                return true;
            }
        }
        return false;
    }

    final boolean isWithin(int range) {
        GameEngine.updatePlayerPos();
        int dx = Math.abs(GameEngine.playerX - this.posX);
        int dy = Math.abs(GameEngine.playerY - this.posY);
        // The per-axis tests are strict but the distance test is not. For range 100, dx 60 and dy
        // 80 pass, but dx 100 and dy 0 fail.
        if (GameEngine.playerZ >= 0 && dx < range && dy < range && GameEngine.sqrt(dx * dx + dy * dy) <= range) {
            return true;
        }
        return false;
    }

    final boolean isWaiting() {
        return this.waiting;
    }

    final boolean isAttacking() {
        return this.attacking;
    }

    private void pickWaitTime() {
        // Example: waitTimeBase 20 gives 10 + randomInt(10).
        this.waitTimer = (this.waitTimeBase >> 1) + GameEngine.randomInt(this.waitTimeBase >> 1);
    }

    private void pickSearchTime() {
        // The search time lies between searchMin and searchMax, depending on randomInt's range.
        this.searchTimer = this.searchMin + GameEngine.randomInt(this.searchMax - this.searchMin);
    }
}
