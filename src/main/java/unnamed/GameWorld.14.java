/*
 * Runs the game's minigames (forge, stealing, horse keeping, brewing and combat) inside a canvas
 * that holds its world and camera state in static fields, and provides 16.16 fixed-point math and
 * a 48-bit pseudo-random generator. initMinigame records the minigame id, resets that minigame's
 * progress counter, sets actor animations, may shift the camera, and then marks a minigame as
 * running. endMinigame undoes this and can run the matching finish handler before clearing
 * currentMinigame. All state is static, so every caller shares one minigame at a time.
 */
package unnamed;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameWorld extends GameCanvas implements Runnable
{
    
    public static int frameCounter = 0;
    
    private static             short    cameraTarget;
    private static             short    savedCameraTarget;
    private static             boolean  focusSaved;
    private static             int      cameraY;
    private static             int      cameraOffset;
    private static             short[]  cellBuffer;
    private static             int      bufferCount;
    public static              byte     modeFlag;
    public static              byte     subModeFlag;
    
    /**
     * Trigger tables are indexed [triggerRow][triggerColumn][i]; for a given i, triggerTypes holds
     * the kind and triggerParams holds its values, with element 0 compared to a minigame id.
     */
    private static             boolean[][][] triggerEnabled;
    private static             byte[][][] triggerTypes;
    private static             short[][][][] triggerParams;
    
    /**
     * A value of -1 means no trigger cell is selected, which skips the trigger scan in
     * initMinigame.
     */
    private static             int      triggerRow            = -1;
    private static             int      triggerColumn;
    public static              int      globalValue;
    
    public static byte[] keyBuffer = new byte[16];
    
    private static             boolean  minigameInProgress;
    private static             byte     dialogModeIndex;
    public static              byte     layerIndex;
    public static              int      objectCount;
    public static              short[]  cellPositions;
    public static              int      worldValue;
    public static              byte     gameMode;
    public static              Actor[]  actors;
    public static              byte     loadStage;
    private static             boolean  minigameDone;
    private static             int      brewingProgress;
    private static             int      combatOpponent;
    private static             int      combatProgress;
    private static             int      stepCounter;
    private static             int      horseProgress;
    private static             byte     stealTargetDirection;
    private static             int      stealTarget;
    private static             int      stealProgress;
    private static             short    minigameParam;
    public static              int      currentMinigame;
    
    private static             long     randomSeed;
    
    private static boolean hasPendingRequest;
    
    private static int pendingX;
    
    private static int pendingY;
    
    /**
     * The finish handlers call endMinigame(false) only when isPlayer is false; endMinigame(false)
     * never calls them back, so they cannot recurse.
     */
    private static void finishBrewing(boolean isPlayer) {
        if (!isPlayer) endMinigame(false);
    }
    
    private static void finishCombat(boolean isPlayer) {
        if (!isPlayer) endMinigame(false);
    }
    
    private static void finishForge(boolean isPlayer) {
        if (!isPlayer) endMinigame(false);
        // stepCounter is cleared on every forge finish, whichever way it was called.
        stepCounter = 0;
    }
    
    private static void finishHorseKeeping(boolean isPlayer) {
        if (!isPlayer) endMinigame(false);
    }
    
    private static void finishStealing(boolean isPlayer) {
        if (!isPlayer) endMinigame(false);
    }
    
    /**
     * Every id from 0 to 4 sets scrollLimit to 204 and positions the camera by the player's cell;
     * any other id takes the else branch and points the camera at target.
     */
    public static void initMinigame(int minigame, int param, int target) {
        logMessage(0, "Minigame_init() < start >");
        currentMinigame = minigame;
        minigameParam = (short) param;
        
        int scrollLimit = -1;
        // Scans the current trigger set for a matching minigame trigger; the result is not used
        if (triggerRow != -1 && triggerColumn != -1) {
            int length = triggerEnabled[triggerRow][triggerColumn].length;
            for (int i = 0; i < length
                    && (!triggerEnabled[triggerRow][triggerColumn][i]
                        || triggerTypes[triggerRow][triggerColumn][i] != 1
                        || triggerParams[triggerRow][triggerColumn][i][0] != minigame); i++) {
            }
        }
        
        switch (minigame) {
            case 0:
                logMessage(0, "MGForge_init() < start >");
                actors[0].setAnimation(9);
                scrollLimit = 204;
                break;
            case 1:
                logMessage(0, "MGStealing_init() < start >");
                stealProgress = 0;
                stealTarget = (byte) (target - objectCount);
                // The starting direction is stored before the turn below, which maps d to (d + 2)
                // & 3, so 0 and 2 swap and 3 becomes 1.
                stealTargetDirection = actors[stealTarget].direction;
                actors[0].setAnimation(27);
                // Turn the target to face the opposite way
                actors[stealTarget].setDirection((byte) (stealTargetDirection + 2 & 3));
                scrollLimit = 204;
                break;
            case 2:
                logMessage(0, "MGHorseKeeping_init() < start >");
                horseProgress = 0;
                scrollLimit = 204;
                break;
            case 3:
                logMessage(0, "MGBrewing_init() < start >");
                actors[0].setAnimation(3);
                brewingProgress = 0;
                scrollLimit = 204;
                break;
            case 4:
                logMessage(0, "MGCombat_init() < start >");
                combatProgress = 0;
                combatOpponent = toLocalId(target);
                actors[combatOpponent].setAnimation(8);
                actors[0].setAnimation(7);
                scrollLimit = 204;
                break;
            default:
                break;
        }
        
        if (scrollLimit != -1) {
            cameraTarget = cellOfActor(0);
            // cameraY is 16.16 fixed point, so >> 16 gives whole units; with a cell position of
            // 300 and a camera at 50, distance is 270, which is 66 past the limit, and
            // cameraOffset becomes 66 << 16.
            int distance = cellPositions[cameraTarget] - (cameraY >> 16) + 20;
            if (distance - scrollLimit > 0) {
                cameraOffset = (distance - scrollLimit) << 16;
            }
        } else {
            if (!focusSaved) {
                savedCameraTarget = cameraTarget;
                focusSaved = false;
            }
            cameraTarget = (short) target;
        }
        
        minigameDone = false;
        minigameInProgress = true;
        dialogModeIndex = 1;
        setMode((byte) 2);
        
        logFormatted(0, "Minigame_init() < end >, time = {0}", 0);
    }
    
    /**
     * Clears cameraOffset and cameraTarget and marks no minigame as running before any handler
     * runs; handlers run only when runHandlers is true.
     */
    private static void endMinigame(boolean runHandlers) {
        restoreState(true, true);
        cameraOffset = 0;
        cameraTarget = (short) -1;
        resetTurn();
        minigameInProgress = false;
        if (runHandlers) {
            switch (currentMinigame) {
                case 0:
                    finishForge(true);
                    break;
                case 1:
                    finishStealing(true);
                    break;
                case 2:
                    finishHorseKeeping(true);
                    break;
                case 3:
                    finishBrewing(true);
                    break;
                case 4:
                    finishCombat(true);
                    break;
                default:
                    break;
            }
        }

        // Cleared after the switch because the switch reads currentMinigame to pick the handler.
        currentMinigame = -1;
    }
    
    // 16.16 fixed-point multiplication
    public static final int fixedMul(int value, int factor) {
        // The product is formed in a long so the 32-bit inputs cannot overflow before the shift;
        // 0x18000 (1.5) times 0x20000 (2.0) gives 0x30000 (3.0).
        return (int) (((long) value * factor) >> 16);
    }
    
    // 16.16 fixed-point division
    public static final int fixedDiv(int dividend, int divisor) {
        // A zero divisor gives Integer.MAX_VALUE whatever the dividend's sign, instead of throwing
        // ArithmeticException.
        if (divisor == 0) {
            return Integer.MAX_VALUE;
        }

        // The dividend is widened and shifted first to keep the fraction, so 1.0 / 2.0 is (65536
        // << 16) / 131072 = 32768, which is 0.5; a quotient outside int range is cut to its low 32
        // bits.
        long result = ((long) dividend << 16) / (long) divisor;
        return (int) result;
    }
    
    // 48-bit linear congruential generator, top 8 bits
    public static final int nextRandom() {
        // The seed update is kept to 48 bits by the mask, so the shift of 40 leaves values from 0
        // to 255.
        return (int) ((randomSeed = (randomSeed * 25214903917L + 11) & 0xFFFFFFFFFFFFL) >>> 40);
    }
    
    // 48-bit linear congruential generator, top 16 bits
    private static int nextRandomBits() {
        // It shares randomSeed with nextRandom, so calls to either method advance the same
        // sequence.
        return (int) ((randomSeed = (randomSeed * 25214903917L + 11) & 0xFFFFFFFFFFFFL) >>> 32);
    }
    
    /**
     * Stores both coordinates before raising hasPendingRequest, so the flag is only set after
     * pendingX and pendingY hold the new values.
     */
    private static void setPending(int x, int y) {
        pendingX = x;
        pendingY = y;
        hasPendingRequest = true;
    }
}
