/*
 * Sound effects through the MMAPI (javax.microedition.media) that the handset provides.
 *
 * Sounds live in numbered slots. load(slot, name, type) reads the sound file's bytes with
 * GameWorld.loadResource(name): the file whose id is GameWorld.crc16(name) in the packed store,
 * or, when that id is missing, the plain JAR resource "/" + name. The names the game uses are
 * "ui_toggle" (slot 0), "sfx_win_minigame" (1), "sfx_lose_minigame" (2) and
 * "sfx_quest_complete" (3).
 *
 * Data format: each sound file is one complete media file, stored as is, with no header of ours:
 *   type 1 (TYPE_WAV)  - a RIFF WAVE file (PCM), played as "audio/x-wav";
 *   type 0 (TYPE_MIDI) - a Standard MIDI File ("MThd ..."), played as "audio/midi".
 * The game loads all of its effects as type 1, so the data generator should write WAV files.
 *
 * play only queues a request; process, called once per frame, starts it, so at most one sound
 * starts per frame and only one plays at a time (many handsets can run only one player).
 * Every failure to create, prepare or start a player is caught and ignored: the game then simply
 * stays silent.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Static sound manager: slots of sound data with lazily created players, a master volume and the
 * on/off setting.
 */
public final class Sound {

    /** Type code for a Standard MIDI File. */
    public static final int TYPE_MIDI = 0;
    /** Type code for a RIFF WAVE file. */
    public static final int TYPE_WAV = 1;

    /** Full volume, the top of the MMAPI VolumeControl scale. */
    public static final int MAX_VOLUME = 100;

    /**
     * Whether sound is on. The start-up question sets it and the options screen toggles it; while
     * it is false play accepts nothing.
     */
    public static boolean enabled = true;

    /** Raw file bytes per slot, kept so that a released player can be built again. */
    private static byte[][] data = new byte[0][];
    /** Type code per slot (TYPE_MIDI or TYPE_WAV). */
    private static int[] types = new int[0];
    /** Player per slot, created on first use; null while not created or after releaseAll. */
    private static Player[] players = new Player[0];

    /** Master volume, 0 to MAX_VOLUME, applied to every player. */
    private static int volume = MAX_VOLUME;
    /** Slot whose player was started last, or -1. */
    private static int current = -1;
    /** Slot queued by play and started by process, or -1. */
    private static int pendingSlot = -1;
    /** Loop count for the queued slot. */
    private static int pendingLoops = 1;

    private Sound() {}

    /**
     * Makes room for count slots. Slots already loaded keep their data and players; the tables
     * never shrink.
     */
    public static void prepare(int count) {
        if (count <= data.length) {
            return;
        }
        byte[][] newData = new byte[count][];
        int[] newTypes = new int[count];
        Player[] newPlayers = new Player[count];
        System.arraycopy(data, 0, newData, 0, data.length);
        System.arraycopy(types, 0, newTypes, 0, types.length);
        System.arraycopy(players, 0, newPlayers, 0, players.length);
        data = newData;
        types = newTypes;
        players = newPlayers;
    }

    /**
     * Reads the sound file called name into slot, with type TYPE_WAV or TYPE_MIDI. Any old player
     * of the slot is closed. Returns false when the file is missing or empty.
     */
    public static boolean load(int slot, String name, int type) {
        if (slot < 0) {
            return false;
        }
        prepare(slot + 1);
        closePlayer(slot);
        byte[] bytes = null;
        try {
            bytes = GameWorld.loadResource(name);
        } catch (Exception e) {
        }
        if (bytes != null && bytes.length == 0) {
            bytes = null;
        }
        data[slot] = bytes;
        types[slot] = type;
        return bytes != null;
    }

    /**
     * Queues slot to be played loops times (-1 loops forever) on the next process call,
     * replacing any earlier queued request. Returns false, queueing nothing, when sound is off,
     * the volume is 0 or the slot holds no data.
     */
    public static boolean play(int slot, int loops) {
        if (!enabled || volume <= 0 || slot < 0 || slot >= data.length || data[slot] == null) {
            return false;
        }
        pendingSlot = slot;
        pendingLoops = loops == 0 ? 1 : loops;
        return true;
    }

    /**
     * Called once per frame: starts the queued sound, stopping the one playing before it.
     */
    public static void process() {
        int slot = pendingSlot;
        if (slot < 0) {
            return;
        }
        pendingSlot = -1;
        if (!enabled || slot >= data.length || data[slot] == null) {
            return;
        }
        pause();
        try {
            Player player = players[slot];
            if (player == null || player.getState() == Player.CLOSED) {
                player = Manager.createPlayer(new ByteArrayInputStream(data[slot]), mimeType(types[slot]));
                player.realize();
                player.prefetch();
                players[slot] = player;
            }
            player.setLoopCount(pendingLoops);
            applyVolume(player);
            // A player that ended earlier is rewound; one that was never played is already at 0.
            // Some handsets cannot seek; they restart from the start on their own.
            try {
                player.setMediaTime(0L);
            } catch (Throwable t) {
            }
            player.start();
            current = slot;
        } catch (Throwable t) {
            // Devices without support for the format or with no free player stay silent.
            closePlayer(slot);
        }
    }

    /** Drops the queued request without playing it. */
    public static void flush() {
        pendingSlot = -1;
    }

    /** Stops the sound started last; its player is kept for the next play. */
    public static void pause() {
        if (current >= 0 && current < players.length && players[current] != null) {
            try {
                players[current].stop();
            } catch (Throwable t) {
            }
        }
        current = -1;
    }

    /** Stops the sound started last and drops the queued one. */
    public static void stop() {
        flush();
        pause();
    }

    /** Stops every player and drops the queued request. */
    public static void stopAll() {
        flush();
        for (int i = 0; i < players.length; ++i) {
            if (players[i] != null) {
                try {
                    players[i].stop();
                } catch (Throwable t) {
                }
            }
        }
        current = -1;
    }

    /**
     * Closes every player, freeing the device's audio resources; the sound data stays loaded, so
     * a later play builds the player again.
     */
    public static void releaseAll() {
        for (int i = 0; i < players.length; ++i) {
            closePlayer(i);
        }
        current = -1;
    }

    /** Sets the master volume, clamped to 0 to MAX_VOLUME, and applies it to the players. */
    public static void setVolume(int level) {
        volume = level < 0 ? 0 : (level > MAX_VOLUME ? MAX_VOLUME : level);
        apply();
    }

    /** Returns the master volume, 0 to MAX_VOLUME. */
    public static int getVolume() {
        return volume;
    }

    /**
     * Brings the players in line with the settings: with sound off everything stops, otherwise
     * every player gets the master volume.
     */
    public static void apply() {
        if (!enabled) {
            stopAll();
        }
        for (int i = 0; i < players.length; ++i) {
            if (players[i] != null) {
                applyVolume(players[i]);
            }
        }
    }

    private static void applyVolume(Player player) {
        try {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
        } catch (Throwable t) {
        }
    }

    private static void closePlayer(int slot) {
        if (slot < players.length && players[slot] != null) {
            try {
                players[slot].close();
            } catch (Throwable t) {
            }
            players[slot] = null;
        }
        if (current == slot) {
            current = -1;
        }
    }

    private static String mimeType(int type) {
        return type == TYPE_MIDI ? "audio/midi" : "audio/x-wav";
    }
}
