package unnamed;

/**
 * One sim on the map: the leader (slot 0) or one of the other 10 sim slots. Its world state lives
 * in GameWorld's parallel arrays under its global id: objectX/objectY hold the position in
 * 16.16 tiles, projectedX/projectedY the projected position. The sim walks routes found by
 * GameWorld.findPath, reserves stand slots at its target through markOccupied/clearOccupied, has
 * its script run by GameWorld.scriptPlayers[slot] (ticked once a frame by GameWorld.updateFrame) and
 * shows its animations with an Appearance drawn over the layered frames GameWorld keeps for its
 * appearance slot (getTileCache).
 *
 * Animations are the 28 entries of GameWorld's appearance table (getItemFrame): the first id is
 * the front view (facings 0 and 1), the second the back view (facings 2 and 3, front is used when
 * it is 0). Facings 1 and 2 point to the left of the screen and are drawn mirrored. A sim shows,
 * in order of precedence, its action animation (setAction), its walk animation while walking, or
 * its base animation (setAnimation, 0 is standing).
 *
 * State codes tested by checkState(mask), bit n of mask allowing state n: 0 idle, 1 walking,
 * 2 running an action it chose itself, 3 playing an action animation, 4 running a script action,
 * 5 held as another sim's target, 6 in the stocks.
 */
final class Sim
{
    /** Per slot snap offsets in pixels from projectedX/projectedY, used for cursor snapping. */
    public static byte[] offsetX = new byte[11];
    public static byte[] offsetY = new byte[11];
    /** Per slot milliseconds the sim has stood idle, reset whenever it does something. */
    public static int[] timers = new int[11];
    /** Per slot frames left before the sim starts walking; counts up to 0. */
    public static int[] delays = new int[11];

    private static final int ANIM_STAND = 0;
    private static final int ANIM_WALK = 1;
    private static final int ANIM_STOCKS = 13;
    /** Number of animations in GameWorld's appearance table. */
    private static final int ANIM_COUNT = 28;
    /** Walking speed in 16.16 tiles per millisecond at speed 1 (a tile in about 0.4 s). */
    private static final int WALK_RATE = 164;
    private static final int MODE_CANCELLED = 0;
    private static final int MODE_HELD = 2;
    private static final int STATE_IDLE = 0;
    private static final int STATE_WALKING = 1;
    private static final int STATE_AUTONOMOUS = 2;
    private static final int STATE_ACTION = 3;
    private static final int STATE_SCRIPT = 4;
    private static final int STATE_HELD = 5;
    private static final int STATE_STOCKS = 6;

    /** Sim slot 0..10, also the index of its ScriptPlayer. */
    private final byte slot;
    /** Global id, the index into GameWorld's per-object arrays. */
    private short id;
    /** 0 is +x, 1 is +y, 2 is -x and 3 is -y. */
    public byte facing;
    /** Appearance slot (0..2) of GameWorld's layered frame cache. */
    private final byte appSlot;
    /** The Appearance shown, and every one made so far, at anim * 2 + (back view ? 1 : 0). */
    private Appearance look;
    private final Appearance[] looks = new Appearance[ANIM_COUNT * 2];
    private int lookAnim = -1;
    private boolean lookBack;

    private int baseAnim;
    private int action = -1;
    private int phase;

    /** Route as absolute tile x/y byte pairs; pathPos is the byte index of the node walked to. */
    private byte[] path = new byte[460];
    private int pathLen;
    private int pathPos;
    private boolean walking;
    /** Tiles still to walk after the current node, or -1 for the whole route. */
    private int stepsLeft = -1;
    private int goalOri = -1;
    private int speed = 1;

    private short targetId = -1;
    private byte targetSlot = -1;

    private int mode = -1;
    private boolean recruited;
    private boolean needsCheck = true;
    private short specialState = -1;
    /** Set while the running action was picked by applyFlags rather than ordered. */
    private boolean autonomous;

    /**
     * Creates the sim of slot at global id, facing dir, and loads the frames of appearance slot
     * app.
     */
    public Sim(int slot, short id, byte dir, byte app)
    {
        this.slot = (byte) slot;
        this.appSlot = app;
        GameWorld.rebuildTileCache(app);
        GameWorld.loadSlot(app);
        place(id, dir);
    }

    /** Zeroes the per slot timers and delays and sets the default snap offsets. */
    public static void resetAll()
    {
        for (int k = 0; k < 11; k++)
        {
            timers[k] = 0;
            delays[k] = 0;
            offsetX[k] = 0;
            offsetY[k] = -20;
        }
    }

    /** Moves the sim to global id with facing dir, at the position already stored for that id. */
    public void place(short id, byte dir)
    {
        this.id = id;
        stopWalking();
        facing = (byte) (dir & 3);
        refreshScreenPos();
        refreshLook();
    }

    /** Drops route, target, action, animations and modes; the appearance slot is kept. */
    public void reset()
    {
        stopWalking();
        setTarget(-1, 0);
        action = -1;
        phase = 0;
        baseAnim = ANIM_STAND;
        mode = -1;
        speed = 1;
        specialState = -1;
        autonomous = false;
        needsCheck = true;
        timers[slot] = 0;
        refreshLook();
    }

    /** Frees the target reservation, the appearance and the appearance slot's frames. */
    public void release()
    {
        setTarget(-1, 0);
        stopWalking();
        for (int k = looks.length; --k >= 0;)
            if (looks[k] != null)
            {
                looks[k].release();
                looks[k] = null;
            }
        look = null;
        lookAnim = -1;
        GameWorld.freeSlot(appSlot);
    }

    // ---- walking ----

    /**
     * Finds a route from the sim's tile (the next tile when walking) to (x, y) and starts walking
     * it; ori is the facing taken on arrival, negative keeps the last step's. Returns the number
     * of route nodes, 0 when already there, or -1 when no route exists.
     */
    public int routeTo(byte x, byte y, byte ori)
    {
        int sx;
        int sy;
        if (walking)
        {
            sx = path[pathPos];
            sy = path[pathPos + 1];
        } else
        {
            sx = GameWorld.objectX[id] >> 16;
            sy = GameWorld.objectY[id] >> 16;
        }
        if (!walking && sx == x && sy == y)
        {
            if (ori >= 0)
                setOrientation(ori);
            return 0;
        }
        int len = GameWorld.findPath(sx, sy, x, y, facing, false);
        if (len < 0)
            return -1;
        if (len > path.length)
            path = new byte[len];
        byte[] found = GameWorld.pathBuffer;
        for (int k = 0; k < len; k += 2)
        {
            path[k] = (byte) (found[k] + GameWorld.layerOriginX);
            path[k + 1] = (byte) (found[k + 1] + GameWorld.layerOriginY);
        }
        pathLen = len;
        pathPos = 0;
        stepsLeft = -1;
        goalOri = ori;
        walking = true;
        timers[slot] = 0;
        refreshLook();
        return len >> 1;
    }

    /** Puts the sim straight on tile (x, y) with facing ori (negative keeps it), without walking. */
    public void moveTo(byte x, byte y, byte ori)
    {
        stopWalking();
        GameWorld.objectX[id] = x << 16;
        GameWorld.objectY[id] = y << 16;
        refreshScreenPos();
        if (ori >= 0)
            setOrientation(ori);
        else
            refreshLook();
    }

    /** Walking speed multiplier; 1 is normal. */
    public void setSpeed(int speed)
    {
        this.speed = speed;
    }

    /**
     * Limits the running walk to steps more tiles after the tile being entered; 0 stops on that
     * tile. No effect when not walking.
     */
    public void setStep(int steps)
    {
        if (walking)
        {
            stepsLeft = steps;
            goalOri = -1;
        }
    }

    public boolean isMoving()
    {
        return walking;
    }

    private void stopWalking()
    {
        walking = false;
        pathLen = 0;
        pathPos = 0;
        stepsLeft = -1;
        goalOri = -1;
    }

    /** Moves along the route by dt milliseconds; returns true when the position changed. */
    private boolean walk(int dt)
    {
        int budget = WALK_RATE * speed * dt;
        int x = GameWorld.objectX[id];
        int y = GameWorld.objectY[id];
        boolean moved = false;
        while (walking && budget > 0)
        {
            int nx = path[pathPos] << 16;
            int ny = path[pathPos + 1] << 16;
            int dx = nx - x;
            int dy = ny - y;
            int dist = Math.abs(dx) + Math.abs(dy);
            if (dist > 0)
            {
                byte dir = GameWorld.directionOf(x, y, nx, ny);
                if (dir != facing)
                {
                    facing = dir;
                    refreshLook();
                }
                if (dist > budget)
                {
                    // Steps go along one axis at a time, the longer first.
                    if (Math.abs(dx) >= Math.abs(dy))
                    {
                        int s = Math.min(budget, Math.abs(dx));
                        x += dx < 0 ? -s : s;
                        budget -= s;
                    }
                    if (budget > 0 && dy != 0)
                    {
                        int s = Math.min(budget, Math.abs(dy));
                        y += dy < 0 ? -s : s;
                        budget -= s;
                    }
                    moved = true;
                    break;
                }
                budget -= dist;
                x = nx;
                y = ny;
                moved = true;
            }
            // Node reached.
            pathPos += 2;
            if (stepsLeft == 0 || pathPos >= pathLen)
            {
                int ori = goalOri;
                stopWalking();
                if (ori >= 0)
                    facing = (byte) (ori & 3);
                refreshLook();
            } else if (stepsLeft > 0)
            {
                stepsLeft--;
            }
        }
        if (moved)
        {
            GameWorld.objectX[id] = x;
            GameWorld.objectY[id] = y;
            refreshScreenPos();
        }
        return moved;
    }

    /** Projects the position into projectedX/projectedY and reports the move to GameWorld. */
    private void refreshScreenPos()
    {
        GameWorld.projectToScreen(GameWorld.objectX[id], GameWorld.objectY[id]);
        GameWorld.projectedX[id] = GameWorld.projectResultX;
        GameWorld.projectedY[id] = GameWorld.projectResultY;
        GameWorld.positionFlags |= 1;
    }

    // ---- targets ----

    /**
     * Makes target (a global id, -1 for none) the sim's target and tries to reserve its stand
     * slot nearest to the sim; targetFlag selects two-tile steps around a sim target when odd. Any
     * earlier reservation is freed. Returns true when a slot is reserved.
     */
    public boolean setTarget(int target, int targetFlag)
    {
        if (target == targetId && target >= 0 && targetSlot >= 0)
            return true;
        if (targetId >= 0 && targetSlot >= 0)
            GameWorld.clearOccupied(targetId, targetSlot);
        targetId = (short) target;
        targetSlot = -1;
        if (target < 0)
            return false;
        int s = GameWorld.findDirection(target, GameWorld.objectX[id] >> 16, GameWorld.objectY[id] >> 16, true, targetFlag);
        if (s != GameWorld.noDirection && GameWorld.markOccupied(target, s))
        {
            targetSlot = (byte) s;
            return true;
        }
        return false;
    }

    /** Takes target with a slot the caller has already reserved. */
    public void setTargetSlot(int target, int slot)
    {
        if (targetId >= 0 && targetSlot >= 0 && (targetId != target || targetSlot != slot))
            GameWorld.clearOccupied(targetId, targetSlot);
        targetId = (short) target;
        targetSlot = (byte) slot;
    }

    /** The reserved stand slot at the target, or -1. */
    public byte getTargetSlot()
    {
        return targetSlot;
    }

    /** Global id of the target the sim is heading to, or -1. */
    public short nextTargetId()
    {
        return targetId;
    }

    // ---- facing and animation ----

    public void setOrientation(int dir)
    {
        facing = (byte) (dir & 3);
        refreshLook();
    }

    /** Base animation shown when neither walking nor acting; 0 is standing. */
    public void setAnimation(int anim)
    {
        baseAnim = anim;
        refreshLook();
    }

    /** Plays action animation anim once (negative clears it); the sim is not idle meanwhile. */
    public void setAction(int anim)
    {
        action = anim;
        phase = 0;
        refreshLook();
        if (look != null && anim >= 0)
            look.restart();
        timers[slot] = 0;
    }

    /** Phase 1 holds the action animation, repeating it until changed; 0 plays it once. */
    public void setPhase(int phase)
    {
        this.phase = phase;
    }

    /** Plays anim as a stocks action; the stocks animation itself (13) is held. */
    public void setStockState(int anim)
    {
        setAction(anim);
        setPhase(anim == ANIM_STOCKS ? 1 : 0);
    }

    /**
     * Drops whatever the sim does: walk (stopping on the next tile), action animation, target and
     * any self-chosen action, and shows anim as the base animation.
     */
    public void setIdle(int anim)
    {
        setStep(0);
        setTarget(-1, 0);
        action = -1;
        phase = 0;
        baseAnim = anim;
        autonomous = false;
        timers[slot] = 0;
        refreshLook();
    }

    /** Drops an action the sim picked itself (applyFlags); ordered actions are kept. */
    public void clearAction()
    {
        if (!autonomous)
            return;
        autonomous = false;
        GameWorld.scriptPlayers[slot].setCancelPending(false);
        setStep(0);
        setTarget(-1, 0);
        action = -1;
        refreshLook();
    }

    /**
     * Picks a self-chosen action for the need bits in flags: the nearest object offering one of
     * them is used with its linked action. Only an idle sim with needs checking on does this.
     */
    public void applyFlags(int flags)
    {
        if (flags == 0 || !needsCheck || mode == MODE_HELD || isInStocks() || !isIdle()
                || !GameWorld.scriptPlayers[slot].isIdleState())
            return;
        int target = GameWorld.findNearestObject(flags, slot, false);
        if (target < 0)
            return;
        short act = GameWorld.getUnitRange(target, 0);
        if (act < 0)
            return;
        GameWorld.scriptPlayers[slot].startAction(act, (short) target, (byte) (GameWorld.objectX[id] >> 16),
                (byte) (GameWorld.objectY[id] >> 16), (byte) -1);
        autonomous = true;
        timers[slot] = 0;
    }

    /**
     * Picks the animation and view to show and switches to its Appearance when they change. Each
     * sim keeps its own Appearance per animation and view, created on first use, so their frame
     * timing is not shared with other sims.
     */
    private void refreshLook()
    {
        int anim = action >= 0 ? action : walking ? ANIM_WALK : baseAnim;
        if (anim < 0 || anim >= ANIM_COUNT)
            anim = ANIM_STAND;
        boolean back = facing >= 2;
        if (look == null || anim != lookAnim || back != lookBack)
        {
            short[] ids = GameWorld.getItemFrame(anim);
            short front = ids[0];
            short rear = ids[1];
            boolean useRear = back && rear != 0;
            int key = anim << 1 | (useRear ? 1 : 0);
            Appearance next = looks[key];
            if (next == null && (useRear ? rear : front) != 0)
                next = looks[key] = Appearance.create(useRear ? rear : front);
            look = next;
            lookAnim = anim;
            lookBack = back;
            if (look != null)
                look.restart();
        }
        if (look != null)
            look.setFlipped(facing == 1 || facing == 2);
    }

    // ---- modes and flags ----

    /**
     * -1: normal; 0: its order was cancelled (GameWorld.cancelQueued), so its script and action
     * animation end at once; 2: held as the target of another sim's order, so it stops and waits.
     */
    public void setMode(int mode)
    {
        this.mode = mode;
        if (mode == MODE_HELD)
        {
            clearAction();
            setStep(0);
        }
        else if (mode == MODE_CANCELLED)
        {
            GameWorld.scriptPlayers[slot].setCancelPending(false);
            action = -1;
            refreshLook();
        }
    }

    /** Marks the sim recruited (kept with the party); see isRecruited. */
    public void setRecruited(boolean recruited)
    {
        this.recruited = recruited;
    }

    /** True while the sim is recruited. */
    public boolean isRecruited()
    {
        return recruited;
    }

    /** Turns need-driven self-chosen actions (applyFlags) on or off. */
    public void setNeedsCheck(boolean check)
    {
        needsCheck = check;
    }

    /** Special state set by scripts; -1 is none. */
    public void setSpecialState(short state)
    {
        specialState = state;
    }

    public boolean isInSpecialState0()
    {
        return specialState == 0;
    }

    public boolean isInSpecialState1()
    {
        return specialState == 1;
    }

    // ---- state queries ----

    /** True when the sim is neither walking nor playing an action animation. */
    public boolean isIdle()
    {
        return action < 0 && !walking;
    }

    /** True while in the stocks; its effects are then drawn higher. */
    public boolean isInStocks()
    {
        return action == ANIM_STOCKS && phase == 1;
    }

    /** True while held as a target, in the stocks, or running a busy script action. */
    public boolean isOccupied()
    {
        return mode == MODE_HELD || isInStocks() || !GameWorld.scriptPlayers[slot].isFreeState();
    }

    /** True when another sim may pick this one: not occupied and without a script action. */
    public boolean isAvailable()
    {
        return !isOccupied() && GameWorld.scriptPlayers[slot].isIdleState();
    }

    /** True when bit n of mask is set for the sim's state code n (see the class comment). */
    public boolean checkState(int mask)
    {
        return (mask >> getState() & 1) != 0;
    }

    private int getState()
    {
        if (isInStocks())
            return STATE_STOCKS;
        if (mode == MODE_HELD)
            return STATE_HELD;
        if (autonomous)
            return STATE_AUTONOMOUS;
        if (action >= 0)
            return STATE_ACTION;
        if (!GameWorld.scriptPlayers[slot].isIdleState())
            return STATE_SCRIPT;
        if (walking)
            return STATE_WALKING;
        return STATE_IDLE;
    }

    // ---- per frame ----

    /**
     * Walks the route and advances the animation by dt milliseconds; for the frames counted in
     * delays after spawning, the sim does not walk. Once neither the walk nor the sim's script
     * (ticked by GameWorld.updateFrame) runs, the action is over: its target reservation goes, and
     * so does a hold on this sim once no other sim reserves a slot around it. A finished action
     * animation is repeated when held (phase 1) and otherwise ends; other animations loop.
     */
    public void animate(int dt)
    {
        if (delays[slot] < 0)
        {
            delays[slot]++;
        } else
        {
            if (walking)
                walk(dt);
            if (!walking && GameWorld.scriptPlayers[slot].isIdleState())
            {
                autonomous = false;
                if (targetId >= 0)
                    setTarget(-1, 0);
            }
            if (mode == MODE_HELD && GameWorld.isFree(id))
                mode = -1;
        }
        if (look == null)
            return;
        look.update(dt);
        if (!look.isFinished())
            return;
        if (action >= 0 && phase != 1)
        {
            action = -1;
            refreshLook();
        } else
        {
            look.restart();
        }
    }

    /** Keeps the idle timer, dt milliseconds at a time, once the spawn delay is over. */
    public void update(int dt)
    {
        if (delays[slot] < 0)
            return;
        if (isIdle() && GameWorld.scriptPlayers[slot].isIdleState())
            timers[slot] += dt;
        else
            timers[slot] = 0;
    }

    /** Draws the sim with its effects at screen position (x, y) and sets its snap offsets. */
    public void draw(int x, int y)
    {
        if (look != null)
            look.draw(x, y, GameWorld.getTileCache(appSlot));
        GameWorld.drawEffects(slot, x, y);
        offsetX[slot] = 0;
        offsetY[slot] = (byte) (isInStocks() ? -25 : -20);
    }
}
