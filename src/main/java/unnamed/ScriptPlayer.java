/*
 * Interprets opcode scripts, stored as short arrays, for one sim or object, running a batch of
 * opcodes on each tick. startAction, setCurrentAction and op 11 pick the code array: the shared
 * GameWorld.actionData, a builtin script, or this player's own codeBuffer built from a walk script
 * and a generated prologue. tick then moves pc through that array until an opcode yields, starts a
 * wait or ends the action. Waits live in fields that tick polls against GameWorld on each call,
 * and an eight-entry call stack lets op 55 run another action body and resume the caller. When the
 * code runs out and nothing is pending, finishAction reports the action to GameWorld and returns
 * the player to idle; the static globalCounters are shared by every player.
 */
package unnamed;

/**
 * Runs the bytecode scripts of one sim or object.
 */
public final class ScriptPlayer
{
    /**
     * Byte id given to the constructor. Ops index GameWorld.sims with it, with ids from 11 falling
     * back to sim 0 in ops 14 and 76. The sim's position is read at objectCount + mID, and only
     * ids 0 and 12 can give money or skip on the money test.
     */
    private byte mID;
    /**
     * Action this player reports as running, -1 when idle. It can differ from the code being run:
     * a walk started by startAction keeps the requested action here, and ops 11 and 55 switch code
     * without changing it, so finishAction always reports the requested action.
     */
    private short currentAction;
    /**
     * Array being interpreted. It may be the shared GameWorld.actionData, a shared builtin script,
     * or codeBuffer. Only codeBuffer belongs to this player, so startAction writes generated ops
     * into codeBuffer and never into the other two.
     */
    private short[] code;
    /**
     * Exclusive end index into code, not a count from pc. For actionData it is offset + 3 + body
     * length, so pc and codeLength are both absolute indices into the shared array.
     */
    private short codeLength;
    /**
     * Local id of the action's target from GameWorld.toLocalId, or -1. resolveArgs reads it for
     * operands 32 and 33, ops 22, 60 and 71 use it, and op 28 overwrites it.
     */
    public short actionTarget;
    /**
     * Tile x, tile y and orientation the sim should stand at for the action. Op 14 routes there
     * and ops 51 and 72 read the orientation.
     */
    public byte[] targetPos;
    /**
     * Absolute index of the next opcode in code.
     */
    private int pc;
    /**
     * True while any of the four waits below is pending. Ops 16, 18, 44, 45 and 2 stop the tick
     * after setting it, while op 17 sets it and keeps running.
     */
    private boolean waiting;
    /**
     * Clock value in milliseconds that a timed wait must pass; 0 means no timed wait is pending.
     */
    private int waitUntil;
    // Script-local counters, addressed as 1000..1007 in operands
    private int[] counters;
    /**
     * Counters shared by every ScriptPlayer. Ops 7, 8, 9 and 10 address them with a plain index
     * 0..7, while a value operand of 1000..1007 in those ops reads globalCounters[value - 1000].
     * The two operand kinds therefore use different numbering.
     */
    public static int[] globalCounters = new int[8];
    /**
     * Milliseconds added by tick since the last resetFlags. Timed waits compare against it, and op
     * 55 saves it on a call and restores it on return.
     */
    private int clock;
    /**
     * Sim whose busy state op 16 waits on, or -1 when there is no such wait.
     */
    private byte waitSimId;
    /**
     * Sim whose appearance ops 17 and 18 wait on to go idle, or -1 when there is no such wait.
     */
    private byte waitAppearanceSimId;
    /**
     * Set by op 45; cleared by tick once GameWorld.isCameraMoving returns false.
     */
    private boolean waitCamera;
    /**
     * Last value stored by op 13, which tries to avoid drawing it again. Starts at 0 as an int
     * field.
     */
    private int lastRandom;
    /**
     * 32-slot array owned by this player. It holds a copy of the walk script, the appended
     * prologue and the op 11 that starts the requested action.
     */
    private short[] codeBuffer;
    /**
     * Actions that isIdleState counts as idle; -1 is the no-action value.
     */
    private static short[] idleActions;
    /**
     * Actions for which isFreeState reports false.
     */
    private static short[] busyActions;
    /**
     * Holds the same values as busyActions but is a separate array, so writes to it do not change
     * what isFreeState returns.
     */
    public static short[] publicBusyActions;
    // Action run when each level starts, indexed like GameWorld.levelResourceIds
    public static short[] levelScriptIds = { 156, 157, 158 };
    /**
     * Output of resolveArgs: raw id, object slot and sim id. Each call overwrites all three, so
     * ops with two operands copy what they need from the first call before resolving the second.
     */
    private short[] resolvedArgs;
    /**
     * Set by setCancelPending(true) or by op 81 running in another player. Op 80 tests it, and
     * tick clears the action when the flag is still set at the finish. resetFlags clears it, and
     * that includes ops 11 and 55.
     */
    private boolean cancelled;
    /**
     * Number of callers saved by op 55. startAction and reset set it back to 0, which drops any
     * saved callers.
     */
    private byte stackDepth;
    /**
     * Saved code arrays of the op 55 call stack. It has eight entries, is allocated on the first
     * call and is reused afterwards.
     */
    private short[][] savedCodes;
    /**
     * Saved end indices matching savedCodes.
     */
    private short[] savedCodeLengths;
    /**
     * Resume pc for each caller, pointing just past its op 55.
     */
    private int[] savedPcs;
    /**
     * Caller clock values, restored on return because the callee's resetFlags zeroed the clock.
     */
    private int[] savedClocks;
    /**
     * Action saved by beginHold. Op 76 either restarts it or gives up, and sets it to -1 in both
     * cases.
     */
    private short savedAction;
    /**
     * Target saved by beginHold as a local id. Op 76 passes it through resolveArgs.
     */
    private short savedActionTarget;
    /**
     * Checks left for op 76, set to 8 by beginHold.
     */
    private byte holdRetries;

    /**
     * Fills the action tables read by isIdleState and isFreeState, and the public copy of the busy
     * table.
     */
    static
    {
        idleActions = new short[] { -1, 24 };
        busyActions = new short[] { 128, 126, 127 };
        publicBusyActions = new short[] { 128, 126, 127 };
    }

    /**
     * Allocates the per-player buffers and then calls reset, so a new player is idle with no code
     * and no target.
     */
    public ScriptPlayer(int id)
    {
        GameWorld.log(6, "ScriptPlayer {0} has been created", id);
        mID = (byte) id;
        // reset does not touch actionTarget, so it is set to no target here.
        actionTarget = -1;
        targetPos = new byte[3];
        codeBuffer = new short[32];
        counters = new int[8];
        resolvedArgs = new short[3];
        reset();
    }

    /**
     * Starts an action for this sim. A target of -1 means no target. Any negative action picks a
     * script from GameWorld.builtinScripts: -3 is entry 0 and -4 is entry 1. A non-negative action runs its
     * body in GameWorld.actionData.
     */
    public final void startAction(short action, short target, byte x, byte y, byte ori)
    {
        // Clears waits, clock and the cancel flag, and drops any call stack, before the new code
        // is chosen.
        resetFlags();
        this.stackDepth = 0;
        // Stored before action may be replaced by the walk script below, so the requested action
        // is the one finishAction later reports.
        this.currentAction = action;
        // Target ids at or above objectCount are sims. Their sim id feeds the prologue, which
        // turns the target sim to face back.
        final boolean targetIsSim = target >= GameWorld.objectCount;
        // Used only for sim targets. For objects it stays -1, and emitWalkPrologue ignores it
        // because targetIsSim is false.
        final short targetSimId = targetIsSim ? (short) GameWorld.toSlot(target) : (short) -1;
        if (target != -1)
        {
            // The sim run by this player, taken from GameWorld.sims at mID.
            final Sim sim = GameWorld.sims[this.mID];
            // Sims sit after the objects in objectX and objectY, so this player's position is at
            // objectCount + mID.
            final int selfIndex = GameWorld.objectCount + this.mID;
            // The action's target flag is passed to setTarget, findDirection and computeUnitMove
            // below.
            final byte targetFlag = GameWorld.getTargetFlag(action);
            sim.setTarget(target, targetFlag);
            // Reuses a slot already held after setTarget; a negative value means no slot is held
            // yet.
            int slot = sim.getTargetSlot();
            if (slot < 0)
            {
                // Positions are 16.16 fixed point, so >> 16 gives the whole tile. findDirection
                // picks a slot next to the target as seen from this sim's tile.
                slot = GameWorld.findDirection(target, GameWorld.objectX[selfIndex] >> 16, GameWorld.objectY[selfIndex] >> 16, false, targetFlag);
                // The slot is reserved only when one was found and the target allows it. Otherwise
                // the unreserved slot still goes to computeUnitMove.
                if (slot != GameWorld.noDirection && GameWorld.markOccupied(target, slot))
                {
                    sim.setTargetSlot(target, slot);
                }
            }
            final byte[] posBuffer = GameWorld.standPos;
            // On success computeUnitMove writes x, y and orientation into the shared standPos
            // buffer. On failure the caller's x, y and ori stay as passed.
            if (GameWorld.computeUnitMove(target, slot, posBuffer, targetFlag))
            {
                x = posBuffer[0];
                y = posBuffer[1];
                ori = posBuffer[2];
            }
            // Not standing on the target position yet: walk there first
            if (action != -3 && ((GameWorld.objectX[selfIndex] >> 16) - x != 0 || (GameWorld.objectY[selfIndex] >> 16) - y != 0)) {
                // Example: action 20 is requested while the sim stands two tiles away. action
                // becomes -3 but currentAction stays 20, so the walk script runs first and the
                // appended op 11 then starts 20.
                action = -3;
            }
        }
        // A non-negative action here means either that no target was given or that the sim already
        // stands on the target tile.
        if (action >= 0) {
            if (target != -1)
            {
                // With a target, the prologue runs first and op 11 then jumps into the action body
                // in actionData. That jump keeps currentAction and actionTarget.
                final short[] buffer = this.codeBuffer;
                int pos = emitWalkPrologue(buffer, 0, targetIsSim, targetSimId);
                buffer[pos++] = 11;
                buffer[pos++] = this.currentAction;
                this.code = buffer;
                this.codeLength = (short) pos;
                this.pc = 0;
            }
            else {
                // Without a target the body runs straight from the shared actionData. Each record
                // starts with a 3-slot header whose third slot is the body length. For example,
                // offset 40 with length 12 gives pc 43 and codeLength 55.
                this.code = GameWorld.actionData;
                final short offset = GameWorld.actionOffsets[action];
                this.codeLength = (short) (offset + 3 + GameWorld.actionData[offset + 2]);
                this.pc = offset + 3;
            }
        }
        else {
            final short[] script = GameWorld.builtinScripts[-(action + 3)];
            int pos = 0;
            int length = script.length;
            short[] newCode;
            if (action == -3)
            {
                // The walk script is copied into codeBuffer so that the prologue can be appended
                // without writing into the shared builtin array.
                newCode = this.codeBuffer;
                while (pos < length)
                {
                    newCode[pos] = script[pos];
                    ++pos;
                }
            }
            else {
                // Any other builtin, here only -4, runs in place and gets nothing appended.
                newCode = script;
            }
            // Append the prologue and a start of the requested action after the walk script
            if (this.currentAction != action && action == -3)
            {
                // Taken only when a walk replaced the requested action. A direct request for -3
                // runs the bare walk script and then finishes.
                final int start = pos;
                pos = emitWalkPrologue(newCode, pos, targetIsSim, targetSimId);
                newCode[pos++] = 11;
                newCode[pos++] = this.currentAction;
                // length grows by the slots just written. A 4-slot object prologue plus the 2-slot
                // op 11 adds 6; a sim target that is not stocked adds 12.
                length += pos - start;
            }
            this.code = newCode;
            this.codeLength = (short) length;
            this.pc = 0;
        }
        this.actionTarget = GameWorld.toLocalId(target);
        this.targetPos[0] = x;
        this.targetPos[1] = y;
        this.targetPos[2] = ori;
    }

    /**
     * Writes the ops that turn this sim to the target orientation and, for a sim
     * target, wait for its appearance to go idle and turn it to face back.
     */
    private static int emitWalkPrologue(short[] out, int pos, boolean targetIsSim, short targetSimId)
    {
        // Op 51 on operand 30 (this player) with orientation 4 turns this sim to targetPos's
        // orientation. The trailing 0 is op 0, which yields until the next tick so the turn shows
        // before anything else runs.
        out[pos++] = 51;
        out[pos++] = 30;
        out[pos++] = 4;
        out[pos++] = 0;
        // For a sim target, up to six more slots follow. The prologue is 4 slots for objects, 10
        // for sims and 7 when the target is the stocked sim.
        if (targetIsSim)
        {
            // The sim put in the stocks is not waited for. Otherwise op 18 waits for the target's
            // appearance to go idle, and the 0 after it is another yield.
            if (targetSimId != GameWorld.stockedSimId) {
                out[pos++] = 18;
                out[pos++] = targetSimId;
                out[pos++] = 0;
            }
            // Op 51 with orientation 5 turns the target sim to the opposite of targetPos's
            // orientation, so the two sims face each other.
            out[pos++] = 51;
            out[pos++] = targetSimId;
            out[pos++] = 5;
        }
        // Returns the next free index in out; the caller appends op 11 there.
        return pos;
    }

    /**
     * Used by op 12. It passes mode -1 to GameWorld.setUnitMode for that sim and leaves this
     * player's own script alone.
     */
    public static void resetSim(short simId)
    {
        GameWorld.setUnitMode(simId, -1);
    }

    /**
     * When idle, makes the action the new current action and returns false. When busy, returns
     * true and keeps currentAction, but setCurrentAction still resets waits and the cancel flag
     * and, for a non-negative action, points code and pc at that action's body. The target is
     * cleared in both cases.
     */
    public final boolean tryStartAction(final int action)
    {
        final boolean idle = this.currentAction == -1;
        this.setCurrentAction(action, !idle, false);
        return !idle;
    }

    /**
     * Switches straight to the action body and makes it the current action, clearing the target.
     * No walk or prologue runs, unlike startAction.
     */
    public final void replaceAction(int actionID)
    {
        this.setCurrentAction(actionID, false, false);
    }

    /**
     * Shared by tryStartAction, replaceAction, op 11 and op 55. A non-negative action loads its
     * body from actionData the same way startAction does. A negative one leaves code as it is and
     * only restarts it at pc 0. Waits, clock and the cancel flag are reset in every case, but the
     * call stack is not.
     */
    private void setCurrentAction(int action, boolean preserveAction, boolean preserveTarget)
    {
        if (!preserveAction) {
            this.currentAction = (short) action;
        }
        this.resetFlags();
        if (action >= 0)
        {
            this.code = GameWorld.actionData;
            final short offset = GameWorld.actionOffsets[action];
            this.codeLength = (short) (offset + 3 + GameWorld.actionData[offset + 2]);
            this.pc = offset + 3;
        }
        else {
            this.pc = 0;
        }
        if (!preserveTarget) {
            this.actionTarget = -1;
        }
    }

    /**
     * True only marks the script as cancelled, leaving it to run until op 80 checks the flag or it
     * ends. False stops it at once without finishing, so finishAction does not notify.
     */
    public final void setCancelPending(final boolean cancel)
    {
        if (cancel) {
            this.cancelled = true;
        }
        else {
            this.clearAction();
        }
    }

    /**
     * Leaves pc and codeLength both at 0 with no wait pending, so tick skips this player. code and
     * the call stack stay as they are.
     */
    private void clearAction()
    {
        this.currentAction = -1;
        this.pc = (this.codeLength = 0);
        this.waiting = false;
    }

    /**
     * Saves the running action and target, then runs builtin entry 1 (action -4) with no target.
     * Op 76 reads the saved values and uses the eight retries to restart the saved action or give
     * up.
     */
    public final void beginHold()
    {
        this.savedAction = this.currentAction;
        this.savedActionTarget = this.actionTarget;
        this.holdRetries = 8;
        this.startAction((short) -4, (short) -1, (byte) 0, (byte) 0, (byte) (-1));
    }

    public final short getCurrentAction()
    {
        return this.currentAction;
    }

    /**
     * Returns the player to idle with no code and an empty call stack. actionTarget and the hold
     * fields are not touched.
     */
    public final void reset()
    {
        this.currentAction = -1;
        this.code = null;
        this.pc = (this.codeLength = 0);
        this.codeBuffer[0] = -1;
        this.stackDepth = 0;
        this.resetFlags();
    }

    /**
     * Called whenever new code starts, so timed waits measure from clock 0 and no wait from the
     * previous code survives.
     */
    private void resetFlags()
    {
        this.clock = 0;
        this.cancelled = false;
        this.waitCamera = false;
        this.waiting = false;
        this.waitUntil = 0;
        this.waitSimId = -1;
        this.waitAppearanceSimId = -1;
    }

    public final void clearActionTarget()
    {
        this.actionTarget = -1;
    }

    /**
     * Runs only while code remains or a wait is pending. elapsedMs feeds the clock used by timed
     * waits, even on ticks that only poll waits.
     */
    public final void tick(final int elapsedMs)
    {
        if (this.pc < this.codeLength || this.waiting)
        {
            this.clock += elapsedMs;
            if (this.waiting)
            {
                // The compare is strict: a wait ending at 1700 clears on the first tick where
                // clock exceeds 1700. A waitUntil of 0 means no timed wait, so a zero-length wait
                // set at clock 0 clears at once.
                if (this.waitUntil != 0 && this.waitUntil < this.clock) {
                    this.waitUntil = 0;
                }
                // The sim wait ends once GameWorld reports that sim as no longer busy.
                if (this.waitSimId >= 0 && !GameWorld.isUnitBusy(this.waitSimId)) {
                    this.waitSimId = -1;
                }
                // Appearance waits end once GameWorld.isUnitIdle finds that sim idle.
                if (this.waitAppearanceSimId >= 0 && GameWorld.isUnitIdle(this.waitAppearanceSimId)) {
                    this.waitAppearanceSimId = -1;
                }
                if (this.waitCamera && !GameWorld.isCameraMoving()) {
                    this.waitCamera = false;
                }
                // Each condition clears on its own, and waiting ends only when all four are clear.
                // A sim wait from op 16 and an appearance wait from op 17 must both finish before
                // the script goes on.
                if (this.waitUntil == 0 && this.waitSimId < 0 && this.waitAppearanceSimId < 0 && !this.waitCamera) {
                    this.waiting = false;
                }
            }
            // Runs in the same call that cleared the last wait, so the script resumes without
            // losing a tick.
            if (!this.waiting)
            {
                // An alias for this; every op below acts on the same object.
                ScriptPlayer scriptPlayer = this;
                // Marks that the loop should stop at the end of the code. A return from a call
                // clears it so execution goes on in the caller within the same tick.
                boolean done = true;
                int nextPc;
                // Each pass runs one opcode. Ops that use continue go straight to the next opcode
                // in the same tick; break run stops the tick and makes nextPc the new pc.
                run: while (true)
                {
                    if (scriptPlayer.pc < scriptPlayer.codeLength)
                    {
                        switch (scriptPlayer.code[scriptPlayer.pc])
                        {
                            case 0: {
                                // Yield until the next tick
                                nextPc = scriptPlayer.pc + 1;
                                break run;
                            }
                            // Ends the whole action: 32767 is the largest short, so it is never
                            // below codeLength. Because break run leaves the loop directly,
                            // callers saved by op 55 are not resumed.
                            case 1: {
                                GameWorld.log(6, "Script: Condition Met!");
                                scriptPlayer.waiting = false;
                                nextPc = 32767;
                                break run;
                            }
                            // Layout: 2, duration in 10 ms units. For example, 25 at clock 1200
                            // sets waitUntil to 1450 and stops the tick.
                            case 2: {
                                GameWorld.log(6, "Script: Wait Time {0} ms", scriptPlayer.code[scriptPlayer.pc + 1] * 10);
                                scriptPlayer.waiting = true;
                                scriptPlayer.waitUntil = scriptPlayer.clock + scriptPlayer.code[scriptPlayer.pc + 1] * 10;
                                scriptPlayer.pc += 2;
                                nextPc = scriptPlayer.pc;
                                break run;
                            }
                            // Same effect as op 1: ends the action and does not return to callers.
                            case 3: {
                                GameWorld.log(6, "Script: Script Exit");
                                scriptPlayer.waiting = false;
                                nextPc = 32767;
                                break run;
                            }
                            // Layout: 4, counter 1000..1007, value. A value of 1000 or more reads
                            // that counter, so literals from 1000 up cannot be stored. For
                            // example, 4, 1002, 1000 copies counter 0 into counter 2.
                            case 4: {
                                GameWorld.log(6, "Script: Counter Set");
                                int value = scriptPlayer.code[scriptPlayer.pc + 2];
                                if (value >= 1000) {
                                    value = scriptPlayer.counters[value - 1000];
                                }
                                scriptPlayer.counters[scriptPlayer.code[scriptPlayer.pc + 1] - 1000] = value;
                                scriptPlayer.pc += 3;
                                continue;
                            }
                            // Layout: 5, counter 1000..1007. Adds one to that counter.
                            case 5: {
                                GameWorld.log(6, "Script: Counter Add");
                                scriptPlayer.counters[scriptPlayer.code[scriptPlayer.pc + 1] - 1000]++;
                                scriptPlayer.pc += 2;
                                continue;
                            }
                            // Layout: 6, counter, comparison (see compareValues), value, skip.
                            // When the test fails, skip slots after this 5-slot op are passed
                            // over. For example, 6, 1000, 4, 3, 2 skips two slots unless counter 0
                            // equals 3. The other If ops work the same way with their own sizes.
                            case 6: {
                                GameWorld.log(6, "Script: If Counter");
                                int value = scriptPlayer.code[scriptPlayer.pc + 3];
                                if (value >= 1000) {
                                    value = scriptPlayer.counters[value - 1000];
                                }
                                if (!compareValues(scriptPlayer.counters[scriptPlayer.code[scriptPlayer.pc + 1] - 1000], scriptPlayer.code[scriptPlayer.pc + 2], value)) {
                                    scriptPlayer.pc += scriptPlayer.code[scriptPlayer.pc + 4];
                                }
                                scriptPlayer.pc += 5;
                                continue;
                            }
                            // Layout: 7, index 0..7, value. The target index has no 1000 offset,
                            // but a value from 1000 up reads globalCounters[value - 1000].
                            case 7: {
                                GameWorld.log(6, "Script: Counter global Set");
                                int value = scriptPlayer.code[scriptPlayer.pc + 2];
                                if (value >= 1000) {
                                    value = globalCounters[value - 1000];
                                }
                                globalCounters[scriptPlayer.code[scriptPlayer.pc + 1]] = value;
                                scriptPlayer.pc += 3;
                                continue;
                            }
                            // Layout: 8, index 0..7. Adds one to that global counter.
                            case 8: {
                                GameWorld.log(6, "Script: Counter global Add");
                                globalCounters[scriptPlayer.code[scriptPlayer.pc + 1]]++;
                                scriptPlayer.pc += 2;
                                continue;
                            }
                            // Like op 6 but on globalCounters, with the first operand a plain
                            // index 0..7.
                            case 9: {
                                GameWorld.log(6, "Script: If Global Counter");
                                int value = scriptPlayer.code[scriptPlayer.pc + 3];
                                if (value >= 1000) {
                                    value = globalCounters[value - 1000];
                                }
                                if (!compareValues(globalCounters[scriptPlayer.code[scriptPlayer.pc + 1]], scriptPlayer.code[scriptPlayer.pc + 2], value)) {
                                    scriptPlayer.pc += scriptPlayer.code[scriptPlayer.pc + 4];
                                }
                                scriptPlayer.pc += 5;
                                continue;
                            }
                            // Layout: 10, index. -1 clears all eight global counters; any other
                            // value clears one.
                            case 10: {
                                GameWorld.log(6, "Script: Counter global Reset");
                                if (scriptPlayer.code[scriptPlayer.pc + 1] == -1) {
                                    for (int i = 0; i < globalCounters.length; ++i) {
                                        globalCounters[i] = 0;
                                    }
                                }
                                else {
                                    globalCounters[scriptPlayer.code[scriptPlayer.pc + 1]] = 0;
                                }
                                scriptPlayer.pc += 2;
                                continue;
                            }
                            // Layout: 11, action. This is a jump, not a call: nothing is pushed,
                            // so the current code is not resumed. currentAction and actionTarget
                            // stay, while clock, waits and cancelled are reset by
                            // setCurrentAction.
                            case 11: {
                                GameWorld.log(6, "Script: Script Start {0}, mID {1}", scriptPlayer.code[scriptPlayer.pc + 1], scriptPlayer.mID);
                                short actionID;
                                if ((actionID = scriptPlayer.code[scriptPlayer.pc + 1]) != -1)
                                {
                                    scriptPlayer.setCurrentAction(actionID, true, true);
                                    // setCurrentAction already set pc, so pc is not advanced here.
                                    continue;
                                }
                                scriptPlayer.pc += 2;
                                continue;
                            }
                            // Layout: 12, sim id. The id is taken as a literal rather than through
                            // resolveArgs, and negative ids are stepped over.
                            case 12: {
                                // Reset the action of another sim
                                short simId;
                                if ((simId = scriptPlayer.code[scriptPlayer.pc + 1]) >= 0)
                                {
                                    resetSim(simId);
                                }
                                scriptPlayer.pc += 2;
                                continue;
                            }
                            // Layout: 13, low, high, counter. It takes four slots, added after the
                            // switch.
                            case 13: {
                                GameWorld.log(6, "Script: Generate random number over counter");
                                final short low = scriptPlayer.code[scriptPlayer.pc + 1];
                                final short high = scriptPlayer.code[scriptPlayer.pc + 2];
                                int tries = 4;
                                int random;
                                // Avoid repeating the previous number, within a few tries
                                while ((random = GameWorld.randomRange(low, high)) == scriptPlayer.lastRandom && tries-- > 0) {}
                                // The loop draws up to five times. If every draw matches
                                // lastRandom, the repeated value is kept.
                                scriptPlayer.lastRandom = random;
                                scriptPlayer.counters[scriptPlayer.code[scriptPlayer.pc + 3] - 1000] = random;
                                break;
                            }
                            // Layout: 14. Routes this player's sim (sim 0 for ids from 11) to
                            // targetPos without waiting. A negative routeTo result sets speed 1
                            // and drops the target, and for player 0 also queues message 11, 12.
                            case 14: {
                                GameWorld.log(6, "Script: Walk To Target Pos");
                                final Sim sim;
                                if ((sim = GameWorld.sims[scriptPlayer.mID < 11 ? scriptPlayer.mID : 0]) != null
                                        && sim.routeTo(scriptPlayer.targetPos[0], scriptPlayer.targetPos[1], scriptPlayer.targetPos[2]) < 0)
                                {
                                    sim.setSpeed(1);
                                    sim.setTarget(-1, 0);
                                    if (scriptPlayer.mID == 0) {
                                        GameWorld.queueMessage(0, 11, 12, 0);
                                    }
                                }
                                ++scriptPlayer.pc;
                                continue;
                            }
                            // Layout: 15, sim, value 0/1, skip. It tests isUnitBusy, while op 47
                            // tests isUnitWalking.
                            case 15: {
                                scriptPlayer.resolveArgs(scriptPlayer.code[scriptPlayer.pc + 1]);
                                final short simId = scriptPlayer.resolvedArgs[2];
                                GameWorld.log(6, "Script: If Sim {0} is Walking", simId);
                                if (!compareValues(GameWorld.isUnitBusy(simId) ? 1 : 0, 4, scriptPlayer.code[scriptPlayer.pc + 2])) {
                                    scriptPlayer.pc += scriptPlayer.code[scriptPlayer.pc + 3];
                                }
                                scriptPlayer.pc += 4;
                                continue;
                            }
                            // Layout: 16, sim. Stops the tick. If the operand does not resolve to
                            // a sim, waitSimId is -1 and the wait clears on the next tick.
                            case 16: {
                                scriptPlayer.resolveArgs(scriptPlayer.code[scriptPlayer.pc + 1]);
                                final short simId = scriptPlayer.resolvedArgs[2];
                                GameWorld.log(6, "Script: Wait if Sim {0} Walking", simId);
                                scriptPlayer.waitSimId = (byte) simId;
                                scriptPlayer.waiting = true;
                                scriptPlayer.pc += 2;
                                nextPc = scriptPlayer.pc;
                                break run;
                            }
                            // Layout: 17, sim, appearance, wait flag. With a nonzero flag the wait
                            // is recorded but execution continues; it holds the script only once a
                            // later op stops the tick.
                            case 17: {
                                scriptPlayer.resolveArgs(scriptPlayer.code[scriptPlayer.pc + 1]);
                                final short simId = scriptPlayer.resolvedArgs[2];
                                final short appearance = scriptPlayer.code[scriptPlayer.pc + 2];
                                GameWorld.log(6, "Script: Sim {0} set appearance to {1}", simId, appearance);
                                GameWorld.setUnitAction(simId, appearance);
                                if (scriptPlayer.code[scriptPlayer.pc + 3] != 0)
                                {
                                    scriptPlayer.waitAppearanceSimId = (byte) simId;
                                    scriptPlayer.waiting = true;
                                }
                                scriptPlayer.pc += 4;
                                continue;
                            }
                            // Layout: 18, sim. Stops the tick until GameWorld.isUnitIdle reports
                            // the sim idle.
                            case 18: {
                                scriptPlayer.resolveArgs(scriptPlayer.code[scriptPlayer.pc + 1]);
                                final short simId = scriptPlayer.resolvedArgs[2];
                                GameWorld.log(6, "Script: Waiting Sim {0} appearance to go idle", simId);
                                scriptPlayer.waitAppearanceSimId = (byte) simId;
                                scriptPlayer.waiting = true;
                                scriptPlayer.pc += 2;
                                nextPc = scriptPlayer.pc;
                                break run;
                            }
                            // Layout: 19, sim, motive, amount (literal or counter); four slots.
                            // The amount is shifted left by 8 before addMotive, so 5 passes 1280.
                            case 19: {
                                scriptPlayer.resolveArgs(scriptPlayer.code[scriptPlayer.pc + 1]);
                                final short simId = scriptPlayer.resolvedArgs[2];
                                int amount = scriptPlayer.code[scriptPlayer.pc + 3];
                                if (amount >= 1000) {
                                    amount = scriptPlayer.counters[amount - 1000];
                                }
                                GameWorld.addMotive(simId, scriptPlayer.code[scriptPlayer.pc + 2], amount << 8);
                                GameWorld.log(6, "Script: Adjust motive {0} on sim {1} by amount {2}", scriptPlayer.code[scriptPlayer.pc + 2], simId, amount);
                                break;
                            }
                            // Layout: 20, sim, effect. It passes -1 as the third argument of
                            // addEffect.
                            case 20: {
                                scriptPlayer.resolveArgs(scriptPlayer.code[scriptPlayer.pc + 1]);
                                final short simId = scriptPlayer.resolvedArgs[2];
                                final short effect = scriptPlayer.code[scriptPlayer.pc + 2];
                                GameWorld.log(6, "Script: Sim {0} set appearanceeffect {1}", simId, effect);
                                GameWorld.addEffect(simId, effect, -1);
                                scriptPlayer.pc += 3;
                                continue;
                            }
                            // Layout: 21, sim, effect. It removes the effect through the
                            // two-argument removeEffect.
                            case 21: {
                                scriptPlayer.resolveArgs(scriptPlayer.code[scriptPlayer.pc + 1]);
                                final short simId = scriptPlayer.resolvedArgs[2];
                                final short effect = scriptPlayer.code[scriptPlayer.pc + 2];
                                GameWorld.log(6, "Script: Sim {0} remove appearanceeffect {1}", simId, effect);
                                GameWorld.removeEffect(simId, effect);
                                scriptPlayer.pc += 3;
                                continue;
                            }
                            // Layout: 22. Uses this player's actionTarget and advances one slot
                            // only when triggerSequence returns false.
                            case 22: {
                                GameWorld.log(6, "Script: Accept quest from {0}", scriptPlayer.actionTarget);
                                if (!GameWorld.triggerSequence(scriptPlayer.actionTarget)) {
                                    ++scriptPlayer.pc;
                                }
                                continue;
                            }
                            // Layout: 23, event (literal or counter), flag. Any nonzero flag
                            // enables the slot.
                            case 23: {
                                int event;
                                if ((event = scriptPlayer.code[scriptPlayer.pc + 1]) >= 1000) {
                                    event = scriptPlayer.counters[event - 1000];
                                }
                                GameWorld.log(6, "Script: Quest Modify Event {0} - {1}", event, scriptPlayer.code[scriptPlayer.pc + 2]);
                                GameWorld.setSlotEnabled(event, scriptPlayer.code[scriptPlayer.pc + 2] != 0);
                                scriptPlayer.pc += 3;
                                continue;
                            }
                            // Layout: 24, step (literal or counter). It advances two slots only
                            // when selectChoice returns false.
                            case 24: {
                                int step;
                                if ((step = scriptPlayer.code[scriptPlayer.pc + 1]) >= 1000) {
                                    step = scriptPlayer.counters[step - 1000];
                                }
                                GameWorld.log(6, "Script: Quest complete step {0}", step);
                                if (!GameWorld.selectChoice(step)) {
                                    scriptPlayer.pc += 2;
                                }
                                continue;
                            }
                            // Layout: 25, sim. Recruits the resolved sim id.
                            case 25: {
                                scriptPlayer.resolveArgs(scriptPlayer.code[scriptPlayer.pc + 1]);
                                final short simId = scriptPlayer.resolvedArgs[2];
                                GameWorld.log(6, "Script: Quest Recruit Sim {0}", simId);
                                GameWorld.recruitUnit(simId);
                                scriptPlayer.pc += 2;
                                continue;
                            }
                            // Layout: 26, sim, value 0/1, skip. Tests GameWorld.isUnitRecruited.
                            case 26: {
                                scriptPlayer.resolveArgs(scriptPlayer.code[scriptPlayer.pc + 1]);
                                final short simId = scriptPlayer.resolvedArgs[2];
                                GameWorld.log(6, "Script: Quest If Sim {0} recruited", simId);
                                if (!compareValues(GameWorld.isUnitRecruited(simId) ? 1 : 0, 4, scriptPlayer.code[scriptPlayer.pc + 2])) {
                                    scriptPlayer.pc += scriptPlayer.code[scriptPlayer.pc + 3];
                                }
                                scriptPlayer.pc += 4;
                                continue;
                            }
                            // Layout: 27; one slot.
                            case 27: {
                                GameWorld.log(6, "Script: Quest Party Release All");
                                GameWorld.releaseParty();
                                ++scriptPlayer.pc;
                                continue;
                            }
                            // Layout: 28, sim, target. The sim comes from the first operand's sim
                            // id and the target from the second operand's object slot.
                            case 28: {
                                scriptPlayer.resolveArgs(scriptPlayer.code[scriptPlayer.pc + 1]);
                                final short simId = scriptPlayer.resolvedArgs[2];
                                scriptPlayer.resolveArgs(scriptPlayer.code[scriptPlayer.pc + 2]);
                                final short target = scriptPlayer.resolvedArgs[1];
                                GameWorld.log(6, "Script: Set {0} walk to {1}", simId, target);
                                final Sim sim;
                                if (target >= 0 && (sim = GameWorld.getUnit(simId)) != null)
                                {
                                    sim.setStep(0);
                                    byte targetFlag = 0;
                                    // The action's target flag is used only when this player is a
                                    // recruited sim below 11. Otherwise flag 0 is used.
                                    if (scriptPlayer.mID < 11 && GameWorld.isUnitRecruited(scriptPlayer.mID)) {
                                        targetFlag = GameWorld.getTargetFlag(scriptPlayer.currentAction);
                                    }
                                    // When setTarget returns false, no walk is tried and the op
                                    // just steps over its three slots.
                                    if (sim.setTarget(target, targetFlag))
                                    {
                                        // Try up to four target positions until one can be routed to
                                        int tries = 4;
                                        do
                                        {
                                            final short nextTargetId = sim.nextTargetId();
                                            final byte nextTargetSlot = sim.getTargetSlot();
                                            final byte[] posBuffer = GameWorld.standPos;
                                            // A failed computeUnitMove still uses up one of the
                                            // four tries.
                                            if (GameWorld.computeUnitMove(nextTargetId, nextTargetSlot, posBuffer, targetFlag))
                                            {
                                                // actionTarget and targetPos of this player are
                                                // overwritten for each computed position. This
                                                // happens even when the walking sim is another one
                                                // and even if routing then fails.
                                                final byte posX = posBuffer[0];
                                                final byte posY = posBuffer[1];
                                                final byte posOri = posBuffer[2];
                                                scriptPlayer.actionTarget = GameWorld.toLocalId(nextTargetId);
                                                scriptPlayer.targetPos[0] = posX;
                                                scriptPlayer.targetPos[1] = posY;
                                                scriptPlayer.targetPos[2] = posOri;
                                                // A failed route drops the target and requests it
                                                // again with flag 0, so the next pass reads the
                                                // sim's next target id and slot. Success sets tries
                                                // to 0, which ends the loop.
                                                if (sim.routeTo(posX, posY, posOri) < 0) {
                                                    sim.setTarget(-1, 0);
                                                    sim.setTarget(nextTargetId, 0);
                                                }
                                                else {
                                                    tries = 0;
                                                }
                                            }
                                        } while (--tries > 0);
                                    }
                                }
                                // Takes three slots whether or not a walk started.
                                scriptPlayer.pc += 3;
                                continue;
                            }
                            // Layout: 29, object, object, comparison, limit (literal or counter),
                            // skip; six slots.
                            case 29: {
                                GameWorld.log(6, "Script: If obj {0} to obj {1} distance...", scriptPlayer.code[scriptPlayer.pc + 1], scriptPlayer.code[scriptPlayer.pc + 2]);
                                scriptPlayer.resolveArgs(scriptPlayer.code[scriptPlayer.pc + 1]);
                                final short from = scriptPlayer.resolvedArgs[1];
                                scriptPlayer.resolveArgs(scriptPlayer.code[scriptPlayer.pc + 2]);
                                final short to = scriptPlayer.resolvedArgs[1];
                                // + binds tighter than >>, so the Manhattan distance is summed in
                                // 16.16 fixed point and then cut to whole tiles. For example, dx
                                // 3.0 and dy 2.5 tiles give 5.
                                final int distance = Math.abs(GameWorld.objectX[from] - GameWorld.objectX[to]) + Math.abs(GameWorld.objectY[from] - GameWorld.objectY[to]) >> 16;
                                int limit = scriptPlayer.code[scriptPlayer.pc + 4];
                                if (limit >= 1000) {
                                    limit = scriptPlayer.counters[limit - 1000];
                                }
                                if (!compareValues(distance, scriptPlayer.code[scriptPlayer.pc + 3], limit)) {
                                    scriptPlayer.pc += scriptPlayer.code[scriptPlayer.pc + 5];
                                }
                                scriptPlayer.pc += 6;
                                continue;
                            }
                            // Layout: 30, level. Starts the level, then ends this action the same
                            // way as op 1.
                            case 30: {
                                GameWorld.log(6, "Script: Change from level {0} to level {1}", GameWorld.currentLevel, scriptPlayer.code[scriptPlayer.pc + 1]);
                                GameWorld.startLevel(scriptPlayer.code[scriptPlayer.pc + 1]);
                                scriptPlayer.waiting = false;
                                nextPc = 32767;
                                break run;
                            }
                            // Layout: 31, comparison, level, skip; compares
                            // GameWorld.currentLevel.
                            case 31: {
                                GameWorld.log(6, "Script: If current level {0} is {1}", GameWorld.currentLevel, scriptPlayer.code[scriptPlayer.pc + 2]);
                                if (!compareValues(GameWorld.currentLevel, scriptPlayer.code[scriptPlayer.pc + 1], scriptPlayer.code[scriptPlayer.pc + 2])) {
                                    scriptPlayer.pc += scriptPlayer.code[scriptPlayer.pc + 3];
                                }
                                scriptPlayer.pc += 4;
                                continue;
                            }
                            // Layout: 32, profession, skip. Tests getLookField(0, 4) for equality.
                            case 32: {
                                GameWorld.log(6, "Script: If player profession ({0}) is {1}", GameWorld.getLookField(0, 4), scriptPlayer.code[scriptPlayer.pc + 1]);
                                if (!compareValues(GameWorld.getLookField(0, 4), 4, scriptPlayer.code[scriptPlayer.pc + 1])) {
                                    scriptPlayer.pc += scriptPlayer.code[scriptPlayer.pc + 2];
                                }
                                scriptPlayer.pc += 3;
                                continue;
                            }
                            // Layout: 33, amount. Money changes only for players 0 and 12; other
                            // players step over the op.
                            case 33: {
                                if (scriptPlayer.mID == 0 || scriptPlayer.mID == 12)
                                {
                                    final short amount = scriptPlayer.code[scriptPlayer.pc + 1];
                                    GameWorld.log(6, "Script: Simoleons give {0}", amount);
                                    GameWorld.addMoney(amount);
                                }
                                scriptPlayer.pc += 2;
                                continue;
                            }
                            // Layout: 34, amount, skip. Skips when money is below amount, but only
                            // for players 0 and 12; for other players the following slots always
                            // run.
                            case 34: {
                                final short amount = scriptPlayer.code[scriptPlayer.pc + 1];
                                GameWorld.log(6, "Script: Simoleons, does the player have at least {0}?", amount);
                                if (!compareValues(GameWorld.money, 1, amount) && (scriptPlayer.mID == 0 || scriptPlayer.mID == 12)) {
                                    scriptPlayer.pc += scriptPlayer.code[scriptPlayer.pc + 2];
                                }
                                scriptPlayer.pc += 3;
                                continue;
                            }
                            // Layout: 35, item.
                            case 35: {
                                GameWorld.log(6, "Script: Give Item {0}", scriptPlayer.code[scriptPlayer.pc + 1]);
                                GameWorld.giveItem(scriptPlayer.code[scriptPlayer.pc + 1]);
                                scriptPlayer.pc += 2;
                                continue;
                            }
                            // Layout: 36, item.
                            case 36: {
                                GameWorld.log(6, "Script: Take Item {0}", scriptPlayer.code[scriptPlayer.pc + 1]);
                                GameWorld.takeItem(scriptPlayer.code[scriptPlayer.pc + 1]);
                                scriptPlayer.pc += 2;
                                continue;
                            }
                            // Layout: 37, minigame, target. Passes the target's raw id and object
                            // slot, and minigame 4 also calls computeBounds on that slot.
                            case 37: {
                                final short minigame = scriptPlayer.code[scriptPlayer.pc + 1];
                                scriptPlayer.resolveArgs(scriptPlayer.code[scriptPlayer.pc + 2]);
                                final short raw = scriptPlayer.resolvedArgs[0];
                                final short slot = scriptPlayer.resolvedArgs[1];
                                GameWorld.log(6, "Script: start minigame {0} on Sim/Obj {1}", minigame, slot);
                                GameWorld.initMinigame(minigame, raw, slot);
                                if (minigame == 4) {
                                    GameWorld.computeBounds(slot);
                                }
                                scriptPlayer.pc += 3;
                                continue;
                            }
                            // Layout: 38, header, text. Queues the message box and stops the tick
                            // without waiting; the script resumes on the next tick.
                            case 38: {
                                GameWorld.log(6, "Script: Show MessageBox, H: {0} T: {1}", scriptPlayer.code[scriptPlayer.pc + 1], scriptPlayer.code[scriptPlayer.pc + 2]);
                                GameWorld.queueMessage(0, scriptPlayer.code[scriptPlayer.pc + 1], scriptPlayer.code[scriptPlayer.pc + 2], 0);
                                scriptPlayer.pc += 3;
                                nextPc = scriptPlayer.pc;
                                break run;
                            }
                            // Layout: 39; one slot.
                            case 39: {
                                GameWorld.log(6, "Script: Funnyquote");
                                GameWorld.showAlternateTip();
                                ++scriptPlayer.pc;
                                continue;
                            }
                            // Layout: 40; one slot. Requests state 9 with -1002.
                            case 40: {
                                GameWorld.log(6, "Script: Extreme Makeover Sims Medieval Edition!");
                                GameWorld.requestState(9, -1002);
                                ++scriptPlayer.pc;
                                continue;
                            }
                            // Layout: 41; one slot.
                            case 41: {
                                GameWorld.log(6, "Script: Gameplaytip");
                                GameWorld.showTip();
                                ++scriptPlayer.pc;
                                continue;
                            }
                            // Layout: 42, object, movie. The raw operands are not resolved and go
                            // to the two-argument addEffect.
                            case 42: {
                                GameWorld.log(6, "Script: AlternativeMovieSet, object = {0}, movie = {1}", scriptPlayer.code[scriptPlayer.pc + 1], scriptPlayer.code[scriptPlayer.pc + 2]);
                                GameWorld.addEffect(scriptPlayer.code[scriptPlayer.pc + 1], scriptPlayer.code[scriptPlayer.pc + 2]);
                                scriptPlayer.pc += 3;
                                continue;
                            }
                            // Layout: 43, object; raw operand.
                            case 43: {
                                GameWorld.log(6, "Script: AlternativeMovieRemove, object = {0}", scriptPlayer.code[scriptPlayer.pc + 1]);
                                GameWorld.removeEffect(scriptPlayer.code[scriptPlayer.pc + 1]);
                                scriptPlayer.pc += 2;
                                continue;
                            }
                            // Layout: 44, low, high, in 10 ms units. The drawn value is scaled
                            // like op 2's duration, so a draw of 30 waits 300 ms.
                            case 44: {
                                final int randomTime = GameWorld.randomRange(scriptPlayer.code[scriptPlayer.pc + 1], scriptPlayer.code[scriptPlayer.pc + 2]);
                                GameWorld.log(6, "Script: Wait Time Random {0} ms", randomTime * 10);
                                scriptPlayer.waiting = true;
                                scriptPlayer.waitUntil = scriptPlayer.clock + randomTime * 10;
                                scriptPlayer.pc += 3;
                                nextPc = scriptPlayer.pc;
                                break run;
                            }
                            // Layout: 45. Stops the tick until GameWorld.isCameraMoving turns
                            // false.
                            case 45: {
                                GameWorld.log(6, "Script: Wait Camera");
                                scriptPlayer.waiting = true;
                                scriptPlayer.waitCamera = true;
                                ++scriptPlayer.pc;
                                nextPc = scriptPlayer.pc;
                                break run;
                            }
                            // Layout: 46, target. Unlike op 69, it uses the raw operand rather
                            // than resolveArgs and does not center the camera.
                            case 46: {
                                GameWorld.log(6, "Script: Move Camera");
                                final short cameraTarget;
                                // A negative operand goes to setCameraTarget unchanged. Otherwise it is
                                // first mapped with toGlobalId.
                                if ((cameraTarget = scriptPlayer.code[scriptPlayer.pc + 1]) < 0) {
                                    GameWorld.setCameraTarget(cameraTarget);
                                }
                                else {
                                    GameWorld.setCameraTarget(GameWorld.toGlobalId(cameraTarget));
                                }
                                scriptPlayer.pc += 2;
                                continue;
                            }
                            // Layout: 47, sim, value 0/1, skip. Tests isUnitWalking.
                            case 47: {
                                scriptPlayer.resolveArgs(scriptPlayer.code[scriptPlayer.pc + 1]);
                                final short simId = scriptPlayer.resolvedArgs[2];
                                GameWorld.log(6, "Script: If Sim {0} is Walking", simId);
                                if (!compareValues(GameWorld.isUnitWalking(simId) ? 1 : 0, 4, scriptPlayer.code[scriptPlayer.pc + 2])) {
                                    scriptPlayer.pc += scriptPlayer.code[scriptPlayer.pc + 3];
                                }
                                scriptPlayer.pc += 4;
                                continue;
                            }
                            // Layout: 48, object, value 0/1, skip. True when getSnapTarget equals
                            // the resolved object slot.
                            case 48: {
                                scriptPlayer.resolveArgs(scriptPlayer.code[scriptPlayer.pc + 1]);
                                final short objectSlot = scriptPlayer.resolvedArgs[1];
                                GameWorld.log(6, "Script: If Object {0} selected", objectSlot);
                                if (!compareValues(GameWorld.getSnapTarget() == objectSlot ? 1 : 0, 4, scriptPlayer.code[scriptPlayer.pc + 2])) {
                                    scriptPlayer.pc += scriptPlayer.code[scriptPlayer.pc + 3];
                                }
                                scriptPlayer.pc += 4;
                                continue;
                            }
                            // Layout: 49, flag. Any value above 0 sets both queue flags true; 0 or
                            // less sets both false.
                            case 49: {
                                GameWorld.log(6, "Script: Action Queue Enabled: Now {0}, Prev {1}", scriptPlayer.code[scriptPlayer.pc + 1], (GameWorld.isQueueEnabled() && GameWorld.isQueueReady()) ? 1 : 0);
                                final boolean enabled = scriptPlayer.code[scriptPlayer.pc + 1] > 0;
                                GameWorld.setQueueFlags(enabled, enabled);
                                scriptPlayer.pc += 2;
                                continue;
                            }
                            // Layout: 50, value 0/1, skip. True only when both isQueueEnabled and
                            // isQueueReady hold.
                            case 50: {
                                GameWorld.log(6, "Script: If Action Queue enabled");
                                if (!compareValues((GameWorld.isQueueEnabled() && GameWorld.isQueueReady()) ? 1 : 0, 4, scriptPlayer.code[scriptPlayer.pc + 1])) {
                                    scriptPlayer.pc += scriptPlayer.code[scriptPlayer.pc + 2];
                                }
                                scriptPlayer.pc += 3;
                                continue;
                            }
                            // Layout: 51, sim, orientation (literal or counter). Values below 4
                            // are passed to setOrientation unchanged.
                            case 51: {
                                scriptPlayer.resolveArgs(scriptPlayer.code[scriptPlayer.pc + 1]);
                                final short simId = scriptPlayer.resolvedArgs[2];
                                int orientation = scriptPlayer.code[scriptPlayer.pc + 2];
                                if (orientation >= 1000) {
                                    orientation = scriptPlayer.counters[orientation - 1000];
                                }
                                // 4: the target's orientation, 5: its opposite
                                if (orientation >= 4)
                                {
                                    byte targetOri = scriptPlayer.targetPos[2];
                                    if (orientation == 5) {
                                        targetOri = GameWorld.opposeDirection(targetOri);
                                    }
                                    orientation = targetOri;
                                }
                                GameWorld.log(6, "Script: Sim {0} set orientation to {1}", simId, orientation);
                                // getUnit's result is used without a null check, so the operand
                                // has to name an existing sim.
                                GameWorld.getUnit(simId).setOrientation(orientation);
                                scriptPlayer.pc += 3;
                                continue;
                            }
                            // Layout: 52, sim id. knownSims is indexed from 1, so sim 1 sets entry
                            // 0.
                            case 52: {
                                GameWorld.log(6, "Script: Sim {0} added to list of known Sims", scriptPlayer.code[scriptPlayer.pc + 1]);
                                GameWorld.knownSims[scriptPlayer.code[scriptPlayer.pc + 1] - 1] = true;
                                scriptPlayer.pc += 2;
                                continue;
                            }
                            // Layout: 53, sim id as a literal. Records the sim and the level,
                            // which makes emitWalkPrologue skip waiting on that sim.
                            case 53: {
                                GameWorld.log(6, "Script: Sim {0} put in stocks", scriptPlayer.code[scriptPlayer.pc + 1]);
                                GameWorld.sims[scriptPlayer.code[scriptPlayer.pc + 1]].setStockState(13);
                                GameWorld.stockedSimId = (byte) scriptPlayer.code[scriptPlayer.pc + 1];
                                GameWorld.stockedLevel = GameWorld.currentLevel;
                                scriptPlayer.pc += 2;
                                continue;
                            }
                            // Releases the sim recorded by op 53 whatever the logged operand says,
                            // then clears the record.
                            case 54: {
                                GameWorld.log(6, "Script: Sim {0} released from stocks", scriptPlayer.code[scriptPlayer.pc + 1]);
                                GameWorld.sims[GameWorld.stockedSimId].setStockState(26);
                                GameWorld.stockedSimId = -1;
                                GameWorld.stockedLevel = -1;
                                ++scriptPlayer.pc;
                                continue;
                            }
                            // Layout: 55, action. A call: the caller is pushed with its return pc
                            // past this 2-slot op, then the action's body runs. When the body
                            // ends, tick pops the caller and continues in the same tick. Negative
                            // actions are stepped over.
                            case 55: {
                                GameWorld.log(6, "Script: Script Call {0}, mID {1}", scriptPlayer.code[scriptPlayer.pc + 1], scriptPlayer.mID);
                                short callTarget;
                                if ((callTarget = scriptPlayer.code[scriptPlayer.pc + 1]) >= 0)
                                {
                                    if (scriptPlayer.savedCodes == null)
                                    {
                                        scriptPlayer.stackDepth = 0;
                                        scriptPlayer.savedCodes = new short[8][];
                                        scriptPlayer.savedCodeLengths = new short[8];
                                        scriptPlayer.savedPcs = new int[8];
                                        scriptPlayer.savedClocks = new int[8];
                                    }
                                    // Push the current script; it resumes after this op
                                    scriptPlayer.savedCodes[scriptPlayer.stackDepth] = scriptPlayer.code;
                                    scriptPlayer.savedCodeLengths[scriptPlayer.stackDepth] = scriptPlayer.codeLength;
                                    scriptPlayer.savedPcs[scriptPlayer.stackDepth] = scriptPlayer.pc + 2;
                                    // The callee's setCurrentAction zeroes the clock. Restoring
                                    // this value on return lets the caller's clock carry on from
                                    // where it stood.
                                    scriptPlayer.savedClocks[scriptPlayer.stackDepth] = scriptPlayer.clock;
                                    ++scriptPlayer.stackDepth;
                                    scriptPlayer.setCurrentAction(callTarget, true, true);
                                    continue;
                                }
                                scriptPlayer.pc += 2;
                                continue;
                            }
                            case 56: {
                                // Skip when the two sims are closer than the limit
                                scriptPlayer.resolveArgs(scriptPlayer.code[scriptPlayer.pc + 1]);
                                // Layout: 56, sim, sim, limit, skip. The value tested is
                                // GameWorld.getRankIndex of the two sim ids.
                                final short simId = scriptPlayer.resolvedArgs[2];
                                scriptPlayer.resolveArgs(scriptPlayer.code[scriptPlayer.pc + 2]);
                                if (GameWorld.getRankIndex(simId, scriptPlayer.resolvedArgs[2]) < scriptPlayer.code[scriptPlayer.pc + 3]) {
                                    scriptPlayer.pc += scriptPlayer.code[scriptPlayer.pc + 4];
                                }
                                scriptPlayer.pc += 5;
                                continue;
                            }
                            // Layout: 57, two raw operands passed to addGauge.
                            case 57: {
                                GameWorld.addGauge(scriptPlayer.code[scriptPlayer.pc + 1], scriptPlayer.code[scriptPlayer.pc + 2]);
                                scriptPlayer.pc += 3;
                                continue;
                            }
                            // Layout: 58, amount. Passed to addEnergy with kind 0.
                            case 58: {
                                GameWorld.addEnergy(0, scriptPlayer.code[scriptPlayer.pc + 1]);
                                scriptPlayer.pc += 2;
                                continue;
                            }
                            // Layout: 59, amount. Passed to addEnergy with kind 1.
                            case 59: {
                                GameWorld.addEnergy(1, scriptPlayer.code[scriptPlayer.pc + 1]);
                                scriptPlayer.pc += 2;
                                continue;
                            }
                            // Layout: 60, skip. The skip is taken when there is no target, the
                            // player is not 0, or applyMove returns true; applyMove is called only
                            // for player 0 with a target.
                            case 60: {
                                if (scriptPlayer.actionTarget == -1 || scriptPlayer.mID != 0 || GameWorld.applyMove(scriptPlayer.actionTarget, scriptPlayer.currentAction)) {
                                    scriptPlayer.pc += scriptPlayer.code[scriptPlayer.pc + 1];
                                }
                                scriptPlayer.pc += 2;
                                continue;
                            }
                            // Layout: 61. Requests state 13, then ends the action the same way as
                            // op 1.
                            case 61: {
                                GameWorld.log(6, "Script: Goto Map Selector");
                                GameWorld.requestState(13, 0);
                                scriptPlayer.waiting = false;
                                nextPc = 32767;
                                break run;
                            }
                            // Layout: 62, id, value 0/1, skip. Tests GameWorld.isButtonDown on the
                            // id.
                            case 62: {
                                GameWorld.log(6, "Script: If Level available {0}", scriptPlayer.code[scriptPlayer.pc + 1]);
                                if (!compareValues(GameWorld.isButtonDown(scriptPlayer.code[scriptPlayer.pc + 1]) ? 1 : 0, 4, scriptPlayer.code[scriptPlayer.pc + 2])) {
                                    scriptPlayer.pc += scriptPlayer.code[scriptPlayer.pc + 3];
                                }
                                scriptPlayer.pc += 4;
                                continue;
                            }
                            // Layout: 63, id. Calls unlockItem with two zero arguments.
                            case 63: {
                                GameWorld.log(6, "Script: Show Tutorial, {0}", scriptPlayer.code[scriptPlayer.pc + 1]);
                                GameWorld.unlockItem(scriptPlayer.code[scriptPlayer.pc + 1], 0, 0);
                                scriptPlayer.pc += 2;
                                continue;
                            }
                            // Layout: 64, id, value 0/1, skip. Tests isItemUnlocked.
                            case 64: {
                                GameWorld.log(6, "Script: If Tutorial Shown, {0}", scriptPlayer.code[scriptPlayer.pc + 1]);
                                if (!compareValues((GameWorld.isItemUnlocked(scriptPlayer.code[scriptPlayer.pc + 1]) ? 1 : 0), 4, scriptPlayer.code[scriptPlayer.pc + 2])) {
                                    scriptPlayer.pc += scriptPlayer.code[scriptPlayer.pc + 3];
                                }
                                scriptPlayer.pc += 4;
                                continue;
                            }
                            // Layout: 65, flag. Aim is toggled only when it differs from the flag.
                            // The soft bar is shown while interaction is off and hidden while it
                            // is on.
                            case 65: {
                                final boolean allow = scriptPlayer.code[scriptPlayer.pc + 1] != 0;
                                GameWorld.log(6, "Script: User interaction, {0}", allow ? 1 : 0);
                                if (!GameWorld.isAimEnabled() && allow) {
                                    GameWorld.setAimEnabled(true);
                                }
                                else if (GameWorld.isAimEnabled() && !allow) {
                                    GameWorld.setAimEnabled(false);
                                }
                                GameWorld.setSoftBarVisible(!allow);
                                scriptPlayer.pc += 2;
                                continue;
                            }
                            // Layout: 66, sim, object. Makes a single attempt with flag 0 through
                            // moveTo. Unlike op 28 it leaves actionTarget and targetPos alone and
                            // has no retry.
                            case 66: {
                                scriptPlayer.resolveArgs(scriptPlayer.code[scriptPlayer.pc + 1]);
                                final short simId = scriptPlayer.resolvedArgs[2];
                                scriptPlayer.resolveArgs(scriptPlayer.code[scriptPlayer.pc + 2]);
                                final short target = scriptPlayer.resolvedArgs[1];
                                GameWorld.log(6, "Script: Move To Object {0}", target);
                                final Sim sim;
                                if (target >= 0 && (sim = GameWorld.getUnit(simId)) != null && sim.setTarget(target, 0))
                                {
                                    final short nextTargetId = sim.nextTargetId();
                                    final byte nextTargetSlot = sim.getTargetSlot();
                                    final byte[] posBuffer = GameWorld.standPos;
                                    if (GameWorld.computeUnitMove(nextTargetId, nextTargetSlot, posBuffer, 0))
                                    {
                                        sim.moveTo(posBuffer[0], posBuffer[1], posBuffer[2]);
                                    }
                                }
                                scriptPlayer.pc += 3;
                                continue;
                            }
                            // Layout: 67, sim, degrees. Only 90, 180 and 270 turn the sim; any
                            // other value gives 0 quarter turns and re-applies the current facing.
                            case 67: {
                                scriptPlayer.resolveArgs(scriptPlayer.code[scriptPlayer.pc + 1]);
                                final short simId = scriptPlayer.resolvedArgs[2];
                                GameWorld.log(6, "Script: Sim {0} turn by", simId);
                                final Sim sim = GameWorld.getUnit(simId);
                                int quarterTurns = 0;
                                switch (scriptPlayer.code[scriptPlayer.pc + 2])
                                {
                                    case 90: {
                                        quarterTurns = 1;
                                        break;
                                    }
                                    case 180: {
                                        quarterTurns = 2;
                                        break;
                                    }
                                    case 270: {
                                        quarterTurns = 3;
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                sim.setOrientation(GameWorld.addDirection(sim.facing, quarterTurns));
                                scriptPlayer.pc += 3;
                                continue;
                            }
                            // Layout: 68, object, value 0/1, skip. 1 means isFree returned false.
                            case 68: {
                                scriptPlayer.resolveArgs(scriptPlayer.code[scriptPlayer.pc + 1]);
                                final short objectSlot = scriptPlayer.resolvedArgs[1];
                                GameWorld.log(6, "Script: If Object {0} is occupied", objectSlot);
                                if (!compareValues(!GameWorld.isFree(objectSlot) ? 1 : 0, 4, scriptPlayer.code[scriptPlayer.pc + 2])) {
                                    scriptPlayer.pc += scriptPlayer.code[scriptPlayer.pc + 3];
                                }
                                scriptPlayer.pc += 4;
                                continue;
                            }
                            // Layout: 69, target. Negative targets go to setCameraTarget
                            // unchanged. Others go through resolveArgs, and the camera is then
                            // centered on that slot's fixed-point position.
                            case 69: {
                                final short cameraTarget = scriptPlayer.code[scriptPlayer.pc + 1];
                                GameWorld.log(6, "Script: Set Camera to {0}", cameraTarget);
                                if (cameraTarget < 0)
                                {
                                    GameWorld.setCameraTarget(cameraTarget);
                                }
                                else
                                {
                                    scriptPlayer.resolveArgs(cameraTarget);
                                    final short slot = scriptPlayer.resolvedArgs[1];
                                    GameWorld.setCameraTarget(slot);
                                    GameWorld.centerCamera(GameWorld.objectX[slot], GameWorld.objectY[slot]);
                                }
                                scriptPlayer.pc += 2;
                                continue;
                            }
                            // Layout: 70, sim, target. The first operand supplies both the from
                            // slot and the sim to turn.
                            case 70: {
                                scriptPlayer.resolveArgs(scriptPlayer.code[scriptPlayer.pc + 1]);
                                final short fromSlot = scriptPlayer.resolvedArgs[1];
                                final short simId = scriptPlayer.resolvedArgs[2];
                                scriptPlayer.resolveArgs(scriptPlayer.code[scriptPlayer.pc + 2]);
                                final short toSlot = scriptPlayer.resolvedArgs[1];
                                GameWorld.log(6, "Script: Sim Face To {0}", toSlot);
                                final Sim sim;
                                if (toSlot >= 0 && (sim = GameWorld.getUnit(simId)) != null) {
                                    sim.setOrientation(GameWorld.getAngleBetween(fromSlot, toSlot));
                                }
                                scriptPlayer.pc += 3;
                                continue;
                            }
                            // Layout: 71, counter 1000..1007. Stores actionTarget, which is -1
                            // when there is no target.
                            case 71: {
                                final int counter = scriptPlayer.code[scriptPlayer.pc + 1] - 1000;
                                GameWorld.log(6, "Script: Get action target on counter {0}", counter);
                                scriptPlayer.counters[counter] = scriptPlayer.actionTarget;
                                scriptPlayer.pc += 2;
                                continue;
                            }
                            // Layout: 72, counter 1000..1007. Stores targetPos's orientation.
                            case 72: {
                                final int counter = scriptPlayer.code[scriptPlayer.pc + 1] - 1000;
                                GameWorld.log(6, "Script: Get action target's ori on counter {0}", counter);
                                scriptPlayer.counters[counter] = scriptPlayer.targetPos[2];
                                scriptPlayer.pc += 2;
                                continue;
                            }
                            // Layout: 73, sim, target. Works like op 70 but turns the sim to the
                            // opposite direction.
                            case 73: {
                                scriptPlayer.resolveArgs(scriptPlayer.code[scriptPlayer.pc + 1]);
                                final short fromSlot = scriptPlayer.resolvedArgs[1];
                                final short simId = scriptPlayer.resolvedArgs[2];
                                scriptPlayer.resolveArgs(scriptPlayer.code[scriptPlayer.pc + 2]);
                                final short toSlot = scriptPlayer.resolvedArgs[1];
                                GameWorld.log(6, "Script: Sim Away From {0}", toSlot);
                                final Sim sim;
                                if (toSlot >= 0 && (sim = GameWorld.getUnit(simId)) != null) {
                                    sim.setOrientation(GameWorld.opposeDirection(GameWorld.getAngleBetween(fromSlot, toSlot)));
                                }
                                scriptPlayer.pc += 3;
                                continue;
                            }
                            // Layout: 74, id. Passes this player's getLookField(mID, 0) as the
                            // level.
                            case 74: {
                                GameWorld.setSimLevel(scriptPlayer.code[scriptPlayer.pc + 1], GameWorld.getLookField(scriptPlayer.mID, 0));
                                scriptPlayer.pc += 2;
                                continue;
                            }
                            // Layout: 75, sim, flag. Any value above 0 enables the needs check;
                            // getUnit's result is used unchecked.
                            case 75: {
                                scriptPlayer.resolveArgs(scriptPlayer.code[scriptPlayer.pc + 1]);
                                final short simId = scriptPlayer.resolvedArgs[2];
                                GameWorld.log(6, "Script: Sim {0} CheckNeeds {1}", simId, scriptPlayer.code[scriptPlayer.pc + 2]);
                                GameWorld.getUnit(simId).setNeedsCheck(scriptPlayer.code[scriptPlayer.pc + 2] > 0);
                                scriptPlayer.pc += 3;
                                continue;
                            }
                            // Layout: 76. With the 8 retries set by beginHold, the post-decrement
                            // lets eight executions check and makes the ninth time out.
                            case 76: {
                                GameWorld.log(0, "Script: CheckActionOnHold");
                                boolean stillHeld = true;
                                // Each execution uses up one of the retries set by beginHold.
                                if (scriptPlayer.holdRetries-- > 0)
                                {
                                    // With no saved target nothing is checked, and the op only
                                    // steps forward.
                                    if (scriptPlayer.savedActionTarget != -1)
                                    {
                                        scriptPlayer.resolveArgs(scriptPlayer.savedActionTarget);
                                        final short heldTarget;
                                        // The saved target counts as ready if it can accept this
                                        // sim or is already the sim's next target.
                                        if (GameWorld.canAccept(heldTarget = scriptPlayer.resolvedArgs[1]) || GameWorld.sims[scriptPlayer.mID].nextTargetId() == heldTarget)
                                        {
                                            // startAction replaces code and pc, so the loop
                                            // continues in the restored action without advancing
                                            // here.
                                            scriptPlayer.startAction(scriptPlayer.savedAction, heldTarget, (byte) 0, (byte) 0, (byte) (-1));
                                            scriptPlayer.savedAction = -1;
                                            stillHeld = false;
                                        }
                                    }
                                    if (stillHeld) {
                                        // Still held: execution continues at the next slot of the
                                        // current script.
                                        ++scriptPlayer.pc;
                                    }
                                    continue;
                                }
                                // Hold timed out: give up on the saved action
                                final byte simIndex = (scriptPlayer.mID < 11) ? scriptPlayer.mID : 0;
                                final Sim sim = GameWorld.sims[simIndex];
                                // Player 0, and any id from 11 that maps to sim 0, cancels the
                                // queued target when one resolves. Other sims are just set idle.
                                if (simIndex == 0)
                                {
                                    scriptPlayer.resolveArgs(scriptPlayer.savedActionTarget);
                                    final short heldTarget;
                                    if ((heldTarget = scriptPlayer.resolvedArgs[1]) != -1) {
                                        GameWorld.cancelQueued(heldTarget);
                                    }
                                    else {
                                        sim.setIdle(0);
                                    }
                                }
                                else {
                                    sim.setIdle(0);
                                }
                                // Either way the hold ends and the action finishes the same way as
                                // op 1.
                                scriptPlayer.savedAction = -1;
                                scriptPlayer.waiting = false;
                                nextPc = 32767;
                                break run;
                            }
                            // Layout: 77, object, flag. Any value above 0 makes the object
                            // interactable.
                            case 77: {
                                scriptPlayer.resolveArgs(scriptPlayer.code[scriptPlayer.pc + 1]);
                                final short objectSlot = scriptPlayer.resolvedArgs[1];
                                GameWorld.log(6, "Script: Set Object {0} as interactable {1}", objectSlot, scriptPlayer.code[scriptPlayer.pc + 2]);
                                GameWorld.setUnitFlag(objectSlot, scriptPlayer.code[scriptPlayer.pc + 2] > 0);
                                scriptPlayer.pc += 3;
                                continue;
                            }
                            case 78: {
                                // Compare two resolved sim ids
                                scriptPlayer.resolveArgs(scriptPlayer.code[scriptPlayer.pc + 1]);
                                // Layout: 78, sim, comparison, sim, skip; five slots.
                                final short left = scriptPlayer.resolvedArgs[2];
                                scriptPlayer.resolveArgs(scriptPlayer.code[scriptPlayer.pc + 3]);
                                final short right = scriptPlayer.resolvedArgs[2];
                                if (!compareValues(left, scriptPlayer.code[scriptPlayer.pc + 2], right)) {
                                    scriptPlayer.pc += scriptPlayer.code[scriptPlayer.pc + 4];
                                }
                                scriptPlayer.pc += 5;
                                continue;
                            }
                            // Layout: 79, sim, state. getUnit's result is used unchecked.
                            case 79: {
                                scriptPlayer.resolveArgs(scriptPlayer.code[scriptPlayer.pc + 1]);
                                final short simId = scriptPlayer.resolvedArgs[2];
                                GameWorld.log(6, "Script: Sim {0} set to special state {1}", simId, scriptPlayer.code[scriptPlayer.pc + 2]);
                                GameWorld.getUnit(simId).setSpecialState(scriptPlayer.code[scriptPlayer.pc + 2]);
                                scriptPlayer.pc += 3;
                                continue;
                            }
                            // Layout: 80, value 0/1, skip.
                            case 80: {
                                GameWorld.log(6, "Script: If Script has been cancelled {0}", scriptPlayer.cancelled ? 1 : 0);
                                if (!compareValues(scriptPlayer.cancelled ? 1 : 0, 4, scriptPlayer.code[scriptPlayer.pc + 1])) {
                                    scriptPlayer.pc += scriptPlayer.code[scriptPlayer.pc + 2];
                                }
                                scriptPlayer.pc += 3;
                                continue;
                            }
                            case 81: {
                                // Mark another sim's script as cancelled
                                scriptPlayer.resolveArgs(scriptPlayer.code[scriptPlayer.pc + 1]);
                                final short simId = scriptPlayer.resolvedArgs[2];
                                // Indexed by sim id from GameWorld.scriptPlayers. Only that player's cancelled
                                // flag is set, so its script keeps running until it tests op 80.
                                GameWorld.scriptPlayers[simId].cancelled = true;
                                scriptPlayer.pc += 2;
                                continue;
                            }
                            // Layout: 82, sim, kind, value 0/1, skip. Kinds other than 0 and 1
                            // count as not in the state.
                            case 82: {
                                scriptPlayer.resolveArgs(scriptPlayer.code[scriptPlayer.pc + 1]);
                                final short simId = scriptPlayer.resolvedArgs[2];
                                GameWorld.log(6, "Script: If Sim {0} is in special state", simId);
                                boolean inState = false;
                                switch (scriptPlayer.code[scriptPlayer.pc + 2])
                                {
                                    case 0: {
                                        inState = GameWorld.getUnit(simId).isInSpecialState0();
                                        break;
                                    }
                                    case 1: {
                                        inState = GameWorld.getUnit(simId).isInSpecialState1();
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                if (!compareValues(inState ? 1 : 0, 4, scriptPlayer.code[scriptPlayer.pc + 3])) {
                                    scriptPlayer.pc += scriptPlayer.code[scriptPlayer.pc + 4];
                                }
                                scriptPlayer.pc += 5;
                                continue;
                            }
                            // Layout: 83, minigame, value 0/1, skip. It takes four slots, added
                            // after the switch.
                            case 83: {
                                GameWorld.log(6, "Script: If Minigame {0} is active", scriptPlayer.code[scriptPlayer.pc + 1]);
                                int minigame;
                                // Minigame 5 matches any active minigame. When none is active
                                // (currentMinigame is negative), it is compared as 5.
                                if ((minigame = scriptPlayer.code[scriptPlayer.pc + 1]) == 5 && GameWorld.currentMinigame >= 0) {
                                    minigame = GameWorld.currentMinigame;
                                }
                                if (!compareValues((GameWorld.currentMinigame == minigame) ? 1 : 0, 4, scriptPlayer.code[scriptPlayer.pc + 2])) {
                                    scriptPlayer.pc += scriptPlayer.code[scriptPlayer.pc + 3];
                                }
                                break;
                            }
                            default: {
                                continue;
                            }
                        }
                        // Ops that leave the switch take four slots
                        scriptPlayer.pc += 4;
                        continue;
                    }
                    // End of the current script: return to the calling one, if any
                    if (scriptPlayer.pc >= scriptPlayer.codeLength && !scriptPlayer.waiting)
                    {
                        // Popping restores the code, end, resume pc and clock pushed by op 55,
                        // then the loop runs on in the caller.
                        if (scriptPlayer.stackDepth > 0)
                        {
                            --scriptPlayer.stackDepth;
                            scriptPlayer.code = scriptPlayer.savedCodes[scriptPlayer.stackDepth];
                            scriptPlayer.codeLength = scriptPlayer.savedCodeLengths[scriptPlayer.stackDepth];
                            scriptPlayer.pc = scriptPlayer.savedPcs[scriptPlayer.stackDepth];
                            scriptPlayer.clock = scriptPlayer.savedClocks[scriptPlayer.stackDepth];
                            done = false;
                        }
                        else {
                            done = true;
                        }
                    }
                    if (done) {
                        nextPc = scriptPlayer.pc;
                        break;
                    }
                }
                // Writes back the pc chosen when the loop ended. For break run this is nextPc, for
                // example 32767 to end the action.
                this.pc = nextPc;
                // A pending wait holds off the finish even past the end of the code, until a later
                // tick clears it and reaches this check again.
                if (this.pc >= this.codeLength && !this.waiting)
                {
                    this.finishAction();
                    // When the cancel flag is still set after the finish, clearAction also zeroes
                    // pc, codeLength and waiting.
                    if (this.cancelled) {
                        this.clearAction();
                    }
                }
            }
        }
    }

    /**
     * Reports a finished action only for player 0 with a non-negative action. When bit mask 2 is
     * set for the action, commitMove runs first, then notifyEvent gets actionTarget and the
     * action. Every player then becomes idle with currentAction -1, while actionTarget is kept.
     */
    private void finishAction()
    {
        GameWorld.log(6, "ScriptPlayer mID={0} actionDone() <start>", this.mID);
        if (this.currentAction >= 0 && this.mID == 0)
        {
            if (GameWorld.hasBitMask(this.currentAction, 2)) {
                GameWorld.commitMove();
            }
            GameWorld.notifyEvent(0, this.actionTarget, this.currentAction, 0, 0);
        }
        this.currentAction = -1;
        GameWorld.log(6, "ScriptPlayer mID={0} actionDone() <end>", this.mID);
    }

    /**
     * Compares with op 0: &gt;, 1: &gt;=, 2: &lt;, 3: &lt;=, 4: ==, 5: !=.
     */
    private static boolean compareValues(final int lhs, final int op, final int rhs)
    {
        // Any other op returns false, so an If opcode with an unknown comparison always takes its
        // skip. The flag tests pass 4 (equal) with 0 or 1 as the expected value.
        switch (op)
        {
            case 0: {
                return lhs > rhs;
            }
            case 1: {
                return lhs >= rhs;
            }
            case 2: {
                return lhs < rhs;
            }
            case 3: {
                return lhs <= rhs;
            }
            case 4: {
                return lhs == rhs;
            }
            case 5: {
                return lhs != rhs;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Resolves an operand into raw id, object slot and sim id (resolvedArgs[0..2]).
     */
    private void resolveArgs(int operand) {
        // Operands from 11 to 999 other than 30, 32 and 33 keep these defaults, so all three parts
        // are -1.
        int slot = -1;
        int sim = -1;
        int raw = -1;
        // A counter operand is replaced by the counter's value, which is then classified like any
        // other operand. A counter holding 1002 is not followed again but taken as an object id.
        if (operand >= 1000 && operand < 1008) {
            operand = this.counters[operand - 1000];
        }
        // Any value below 11, negatives included, is a sim id, and its slot lies past the objects.
        // For example, sim 3 with objectCount 40 gives slot 43.
        if (operand < 11) {
            sim = operand;
            raw = operand;
            slot = operand + GameWorld.objectCount;
        } else if (operand < 1000) {
            switch (operand) {
                // 30 names this player.
                case 30: {
                    byte id = this.mID;
                    slot = id + GameWorld.objectCount;
                    sim = id;
                    raw = id;
                    break;
                }

                // 32 treats actionTarget as a sim id.
                case 32: {
                    short target = this.actionTarget;
                    slot = target + GameWorld.objectCount;
                    sim = target;
                    raw = target;
                    break;
                }

                // 33 treats actionTarget as an object id whose low 12 bits are its slot.
                case 33: {
                    short target = this.actionTarget;
                    raw = target;
                    slot = target & 0xFFF;
                    sim = -1;
                    break;
                }

                default:
                    break;
            }
        } else {
            // From 1000 up, an operand is an object id. For example, 4100 gives slot 4100 & 0xFFF
            // = 4.
            raw = operand;
            slot = operand & 0xFFF;
            sim = -1;
        }
        this.resolvedArgs[0] = (short) raw;
        this.resolvedArgs[1] = (short) slot;
        this.resolvedArgs[2] = (short) sim;
    }

    /**
     * True when currentAction is in idleActions. Because -1 is in the table, a player with no
     * action counts as idle.
     */
    public final boolean isIdleState()
    {
        int length = ScriptPlayer.idleActions.length;
        while (--length >= 0) {
            if (ScriptPlayer.idleActions[length] == this.currentAction) {
                return true;
            }
        }
        return false;
    }

    /**
     * False only while currentAction is in busyActions; any other action, including none, counts
     * as free.
     */
    public final boolean isFreeState()
    {
        int length = ScriptPlayer.busyActions.length;
        while (--length >= 0) {
            if (ScriptPlayer.busyActions[length] == this.currentAction) {
                return false;
            }
        }
        return true;
    }
}
