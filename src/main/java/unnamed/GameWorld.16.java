/*
 * Holds the game's global state in static fields and drives per-frame pacing, a packed resource
 * store and a save-state serialiser. Resource lookups go from a name's CRC-16 or a numeric id,
 * through the index that initFileTable reads from /head.bfc into parallel arrays, to a single
 * shared stream over a numbered container resource. The index and CRC table must be built, and
 * instance set, before openFile or presentFrame run. streamPosition and currentFileId describe
 * where that shared stream sits, so every read helper advances streamPosition to let openFile skip
 * forward instead of reopening. saveState packs most of the fields here into one little-endian
 * byte array.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameWorld extends GameCanvas implements Runnable {
   /**
    * Shared canvas used for flushing graphics and as the class anchor when opening container
    * resources; it must be set before presentFrame or openFile run.
    */
   private static GameWorld instance;
   public static int frameCounter = 0;
   private static int tickState;
   private static byte currentSlot = -1;
   private static short bonusCount;
   private static short currentStage2;
   private static int indexStride;
   private static short[] shortBuffer;
   private static byte lastMode;
   private static byte[] byteBuffer;
   private static byte bonusCount2;
   private static byte mapHeight;
   private static short[] keyCodeMap = {79, 80, 81, 82, 83, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 119, 120, 121, 87, 88, 89,
         90, 91, -1, -1, -1};
   private static boolean optionEnabled = true;
   private static boolean firstRun = true;
   public static byte difficulty;
   private static short[] enemyPositions = new short[8];
   private static byte[] levelData = new byte[10];
   private static byte[] paletteData = new byte[6];
   private static short[] tileIds = new short[22];
   private static short[] itemPositions = new short[3];
   private static byte[] levelScript;
   private static boolean[] doorStates;
   private static int mapWidth;
   private static short currentKeyMask = 34;
   private static boolean[] flagsArray = new boolean[1];
   private static int completedMask;
   private static int activeGroup = -1;
   private static int lastQuest = -1;
   private static int activeSlot;
   public static int cameraX2;
   public static byte[] keyBuffer = new byte[16];
   private static short checksum;
   private static int gameTicks;
   public static int lives;
   private static byte[] animData;
   private static byte[] frameData;
   private static int[] animFrames2;
   private static int[] animOffsets;
   private static boolean[] collisionFlags;
   private static int flagCount;
   public static boolean[] visibleFlags;
   public static short[] cellPositions;
   public static byte dirDown;
   public static byte dirFlagH;
   public static byte activeIndex;
   /**
    * Time at which the previous frame finished pacing, measured after any sleep so the next
    * frame's budget starts from there.
    */
   private static long lastFrameTime2;
   private static long frameStartTime;
   private static boolean active;
   private static DataInputStream inputStream;
   /**
    * Size in bytes of the file most recently opened by openFile; initFileTable also leaves it
    * holding the last index entry's size.
    */
   private static int dataSize;
   private static boolean audioReady;
   /**
    * Byte offset of the shared stream within the currently open container, kept in step by every
    * read helper.
    */
   private static int streamPosition;
   /**
    * Container number of the open stream, or -1 when none is open, so openFile never reuses a
    * closed stream.
    */
   private static int currentFileId;
   /**
    * fileIds, fileVersions, fileOffsets, fileHostIds and fileSizes are parallel arrays with one
    * slot per index entry, all of length fileCount.
    */
   private static short[] fileIds;
   private static byte[] fileVersions;
   private static int[] fileOffsets;
   private static byte[] fileHostIds;
   private static int[] fileSizes;
   private static int fileCount;
   /**
    * Must be set before initFileTable, since every table entry is derived from it.
    */
   private static int crcPolynomial;
   /**
    * Needs 256 slots, one per byte value; initFileTable fills it and crc16 reads it.
    */
   private static int[] crcTable2;
   /**
    * Record name that saveState passes with the packed bytes.
    */
   private static String recordName;

   // Runs one frame and keeps the frame time at no less than 40 ms.
   private static void presentFrame() {
      Engine.tick();
      flushPendingLayers();
      drawFrame();
      instance.flushGraphics();
      frameStartTime = System.currentTimeMillis();
      // If the frame took 25 ms, this sleeps the remaining 15 ms; a frame of 40 ms or longer is
      // not delayed.
      if (frameStartTime - lastFrameTime2 < 40L) {
         sleep(40L - (frameStartTime - lastFrameTime2));
      }

      // Read again after sleeping so the next frame's measurement excludes the pause just taken.
      lastFrameTime2 = System.currentTimeMillis();
   }

   /**
    * Any exception from the sleep, including interruption, is swallowed, so the wait may end
    * early.
    */
   public static void sleep(long millis) {
      try {
         Thread.sleep(millis);
      } catch (Exception e) {
      }

   }

   public static void collectGarbage() {
      // Free memory is sampled before the collection request so later readings can be compared
      // against it.
      long freeBefore = Runtime.getRuntime().freeMemory();
      System.gc();
      int attempt = 0;

      // Yields up to ten times, returning as soon as free memory reads below the earlier sample;
      // otherwise it simply returns after the tenth yield.
      while(attempt < 10) {
         Thread.yield();
         if (Runtime.getRuntime().freeMemory() < freeBefore) {
            return;
         }

         ++attempt;
      }

   }

   private static boolean isActive() {
      return active;
   }

   private static void drawHudRow(int level) {
      if (level > 0) {
         // Duration grows linearly with level: level 1 gives 125 and level 2 gives 205; level zero
         // or below starts nothing.
         int duration = 45 + level * 80;
         // Feedback starts only while the game is active and Feedback reports itself enabled.
         if (active) {
            if (Feedback.isEnabled()) {
               Engine.feedback.start(duration);
            }
         }

      }
   }

   /**
    * Linear scan of the index; a missing id is logged and reported as -1, which openFile treats as
    * failure.
    */
   private static int findFileIndex(short fileId) {
      int index = 0;

      while(true) {
         if (index >= fileCount) {
            logFormatted(1, "PMCanvas.PMFile_fileNumber(): WARNING! Unable to find file [{0}] in the bfc. Check /res/bfc.log to make sure the file is in the build.", fileId);
            return -1;
         }

         if (fileIds[index] == fileId) {
            return index;
         }

         ++index;
      }
   }

   // Builds the CRC-16 lookup table and reads the file index from /head.bfc.
   private static void initFileTable() {
      // No container is open yet and the tracked position starts at zero, so the first openFile
      // always takes the reopen path.
      currentFileId = -1;
      streamPosition = 0;

      for(int entry = 0; entry < 256; ++entry) {
         int crc = 0;
         // Each table entry is computed MSB-first: the byte sits in the top half of a 16-bit value
         // and is shifted out one bit per round.
         int bits = entry << 8;

         for(int bit = 0; bit < 8; ++bit) {
            int next;
            // When the top bit of the running CRC XOR the data bit is set, the shifted value is
            // XORed with the polynomial.
            if (((crc ^ bits) & 0x8000) != 0) {
               next = crc << 1 ^ crcPolynomial;
            } else {
               next = crc << 1;
            }

            bits <<= 1;
            // Masking keeps the value to 16 bits after each left shift.
            crc = next & 0xffff;
         }

         crcTable2[entry] = crc;
      }

      try {
         // The path is absolute, so the class used to fetch it does not change which resource is
         // read.
         inputStream = new DataInputStream("/head.bfc".getClass().getResourceAsStream("/head.bfc"));
         int count = inputStream.readUnsignedShort();
         // fileCount is set before any entry is read, so a header that ends early leaves the
         // remaining entries zero-filled and the exception is only logged.
         fileCount = count;
         fileIds = new short[count];
         fileVersions = new byte[count];
         fileOffsets = new int[count];
         fileHostIds = new byte[count];
         fileSizes = new int[count];

         // Each entry: id (u16), version (u8), offset (u24), container number (u8), size (u24).
         for(int i = 0; i < count; ++i) {
            // Ids are read unsigned but stored as short, so values above 32767 become negative;
            // crc16 and callers pass shorts, so comparisons stay consistent.
            fileIds[i] = (short)inputStream.readUnsignedShort();
            fileVersions[i] = inputStream.readByte();
            int high = inputStream.readUnsignedByte();
            // Offsets and sizes are 24-bit big-endian, so each can reach at most 16,777,215 bytes.
            fileOffsets[i] = high << 16 | inputStream.readUnsignedByte() << 8 | inputStream.readUnsignedByte();
            fileHostIds[i] = (byte)inputStream.readUnsignedByte();
            high = inputStream.readUnsignedByte();
            fileSizes[i] = dataSize = high << 16 | inputStream.readUnsignedByte() << 8 | inputStream.readUnsignedByte();
         }
      } catch (Exception e) {
         System.out.println("PMCanvas.PMFile_cacheFile(): Exception!");
      }

   }

   /**
    * Computes the CRC-16 used as a file id, starting from 0xFFFF and feeding each char as two
    * bytes, high byte first, through the table.
    */
   private static short crc16(String name) {
      int crc = 65535;
      int i = 0;

      while(i < name.length()) {
         char ch = name.charAt(i);
         byte high = (byte)(ch >> 8);
         // The high byte is folded in first, producing an intermediate 16-bit value.
         int partial = (crcTable2[(high ^ crc >> 8) & 0xff] ^ crc << 8) & 0xffff;
         // The low byte of the char is then folded into that intermediate value to give the CRC
         // for this character.
         crc = (crcTable2[((byte)ch ^ partial >> 8) & 0xff] ^ partial << 8) & 0xffff;
         ++i;
      }

      // Cast to short to match the type of fileIds, which findFileIndex compares against.
      return (short)crc;
   }

   /**
    * Tries the packed store first using the name's CRC as id; only when that lookup fails is the
    * plain resource "/" + name read instead.
    */
   public static byte[] loadResource(String name) {
      byte[] data = loadFileBytes(crc16(name));
      if (data == null) {
         data = readStreamFully(name, null, null, null);
      }

      return data;
   }

   // Reads a plain resource, doubling the buffer until the stream ends.
   private static byte[] readStreamFully(String name, byte[] buffer, InputStream stream, DataInputStream dataStream) {
      // The first call opens the resource; recursive calls pass the open streams along so reading
      // continues where it left off.
      if (dataStream == null || stream == null) {
         stream = name.getClass().getResourceAsStream(new StringBuffer("/").append(name).toString());
         dataStream = new DataInputStream(stream);
      }

      int filled;
      byte[] grown;
      if (buffer == null) {
         filled = 0;
         grown = new byte[2048];
      } else {
         filled = buffer.length;
         // Each recursion doubles capacity and copies what was already read; a 5000-byte resource
         // goes 2048, 4096, then 8192 before the read ends.
         grown = new byte[buffer.length << 1];
         System.arraycopy(buffer, 0, grown, 0, buffer.length);
      }

      try {
         // Fills the buffer completely one byte at a time; a full buffer means more data may
         // follow, so it recurses with a larger one.
         for(; filled < grown.length; ++filled) {
            grown[filled] = dataStream.readByte();
         }

         return readStreamFully(name, grown, stream, dataStream);
      } catch (Exception e) {
         // Any read exception, including the end of the stream, ends reading; the result is
         // trimmed to exactly the bytes read and the stream is closed.
         byte[] result = new byte[filled];

         for(int i = 0; i < filled; ++i) {
            result[i] = grown[i];
         }

         try {
            dataStream.close();
         } catch (Exception closeError) {
         }

         return result;
      }
   }

   /**
    * Reads the whole file as one array of dataSize bytes, or returns null when the id is not in
    * the index or the container cannot be opened.
    */
   public static byte[] loadFileBytes(short fileId) {
      if (!openFile(fileId)) {
         System.out.println(new StringBuffer("PMCanvas.PMFile_fileToByteArray(): WARNING! Unable to find file: ").append(fileId).append(" in the bfc. Check /res/bfc.log to make sure the file is in the build.").toString());
         return null;
      } else {
         // dataSize was just set by openFile for this file, so the array matches the file's
         // recorded size.
         byte[] data = new byte[dataSize];
         readBytes(data, 0, dataSize);
         return data;
      }
   }

   private static short[] loadFileShorts(short fileId) {
      if (!openFile(fileId)) {
         System.out.println("PMCanvas.PMFile_fileToShortArray(): WARNING! Unable to find file in the bfc. Check /res/bfc.log to make sure the file is in the build.");
         return null;
      } else {
         // Values are read big-endian, and an odd trailing byte is ignored: a 7-byte file yields 3
         // shorts.
         int count = dataSize / 2;
         short[] data = new short[count];

         for(int i = 0; i < data.length; ++i) {
            data[i] = readShort();
         }

         return data;
      }
   }

   // Positions the stream at the start of the file, skipping forward in the open container when possible.
   private static boolean openFile(short fileId) {
      // When audioReady is set, a frame is rendered before any file access.
      if (audioReady) {
         renderFrame();
      }

      int index;
      if ((index = findFileIndex(fileId)) == -1) {
         return false;
      } else {
         dataSize = fileSizes[index];
         // Reuse is possible only when the same container is open and the target has not been
         // passed, since the stream can only move forward; at position 1000 with a target of 1500
         // it skips 500, but a target of 800 forces a reopen.
         if (currentFileId == fileHostIds[index] && streamPosition <= fileOffsets[index]) {
            int remaining = fileOffsets[index] - streamPosition;
            // The tracked position is moved to the target before skipping, so it assumes the skip
            // completes.
            streamPosition += remaining;

            try {
               // skip may move fewer bytes than asked, so it repeats until the whole gap is
               // covered.
               for(; remaining > 0; remaining = (int)((long)remaining - inputStream.skip((long)remaining))) {
               }

               return true;
            } catch (Exception e) {
               return true;
            }
         } else {
            try {
               // The previous container is closed and marked as none before a different one is
               // opened.
               if (inputStream != null) {
                  try {
                     inputStream.close();
                     currentFileId = -1;
                  } catch (Exception e) {
                  }

                  inputStream = null;
               }

               // Containers are named by their number, so container 3 is read from /3.bfc.
               inputStream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer("/").append(fileHostIds[index]).append(".bfc").toString()));
               // A fresh stream is moved straight to the file's offset, after which the tracked
               // state describes this container.
               inputStream.skip((long)fileOffsets[index]);
               currentFileId = fileHostIds[index];
               streamPosition = fileOffsets[index];
               return true;
            } catch (Exception e) {
               System.out.println("PMCanvas.PMFile_openFile(): ERROR! Exception caught.");
               return false;
            }
         }
      }
   }

   /**
    * streamPosition is advanced by the full length before reading, so openFile's later skip
    * arithmetic assumes the whole read succeeded; on an exception null is returned.
    */
   private static byte[] readBytes(byte[] buffer, int offset, int length) {
      streamPosition += length;
      int read = 0;

      try {
         while(length > 0) {
            // read may return fewer bytes than requested, so it loops until the requested length
            // has been consumed.
            read = inputStream.read(buffer, offset, length);
            length -= read;
            offset += read;
         }

         return buffer;
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Reads a big-endian short and advances the tracked position by two; any exception yields -1.
    */
   private static short readShort() {
      streamPosition += 2;

      try {
         return inputStream.readShort();
      } catch (Exception e) {
         return -1;
      }
   }

   /**
    * Returns 0 to 255 on success, so -1 reliably marks a failed read here.
    */
   private static int readUnsignedByte() {
      ++streamPosition;

      try {
         return inputStream.readUnsignedByte();
      } catch (Exception e) {
         return -1;
      }
   }

   private static byte readByte() {
      ++streamPosition;

      try {
         return inputStream.readByte();
      } catch (Exception e) {
         return -1;
      }
   }

   /**
    * Reads a big-endian int and advances the tracked position by four; any exception yields -1.
    */
   private static int readInt() {
      streamPosition += 4;

      try {
         return inputStream.readInt();
      } catch (Exception e) {
         return -1;
      }
   }

   // Serialises the game state little-endian: a 48-byte header, then each array as a 4-byte length followed by its items.
   private static void saveState() {
      // 104 covers the 44 fixed header bytes plus a 4-byte length for each of the 15 arrays; each
      // array's items are then added, with shorts counted as two bytes and ints as four.
      int length = 104;
      if (levelData != null) {
         length = 104 + levelData.length;
      }

      if (paletteData != null) {
         length += paletteData.length;
      }

      if (animData != null) {
         length += animData.length;
      }

      if (frameData != null) {
         length += frameData.length;
      }

      if (levelScript != null) {
         length += levelScript.length;
      }

      if (flagsArray != null) {
         length += flagsArray.length;
      }

      if (collisionFlags != null) {
         length += collisionFlags.length;
      }

      if (visibleFlags != null) {
         length += visibleFlags.length;
      }

      if (doorStates != null) {
         length += doorStates.length;
      }

      if (enemyPositions != null) {
         // With the initial eight entries, enemyPositions adds 16 bytes.
         length += enemyPositions.length << 1;
      }

      if (itemPositions != null) {
         length += itemPositions.length << 1;
      }

      if (tileIds != null) {
         length += tileIds.length << 1;
      }

      if (animFrames2 != null) {
         length += animFrames2.length << 2;
      }

      if (animOffsets != null) {
         length += animOffsets.length << 2;
      }

      if (ItemDef.states != null) {
         length += ItemDef.states.length << 2;
      }

      // The array is sized exactly from the sum above, so each array written below must keep the
      // same length it had when the sum was taken.
      byte[] data = new byte[length];
      int pos = 0;
      // Each header step advances pos by one alongside its fixed index, so pos is 44 when the
      // first array's length is written.
      pos = pos + 1;
      // Ints are stored in four bytes, least significant first.
      data[0] = (byte)lives;
      pos = pos + 1;
      data[1] = (byte)(lives >> 8);
      pos = pos + 1;
      data[2] = (byte)(lives >> 16);
      pos = pos + 1;
      data[3] = (byte)(lives >>> 24);
      pos = pos + 1;
      data[4] = (byte)flagCount;
      pos = pos + 1;
      data[5] = (byte)(flagCount >> 8);
      pos = pos + 1;
      data[6] = (byte)(flagCount >> 16);
      pos = pos + 1;
      data[7] = (byte)(flagCount >>> 24);
      pos = pos + 1;
      data[8] = (byte)gameTicks;
      pos = pos + 1;
      data[9] = (byte)(gameTicks >> 8);
      pos = pos + 1;
      data[10] = (byte)(gameTicks >> 16);
      pos = pos + 1;
      data[11] = (byte)(gameTicks >>> 24);
      pos = pos + 1;
      data[12] = (byte)activeGroup;
      pos = pos + 1;
      data[13] = (byte)(activeGroup >> 8);
      pos = pos + 1;
      data[14] = (byte)(activeGroup >> 16);
      pos = pos + 1;
      data[15] = (byte)(activeGroup >>> 24);
      pos = pos + 1;
      data[16] = (byte)lastQuest;
      pos = pos + 1;
      data[17] = (byte)(lastQuest >> 8);
      pos = pos + 1;
      data[18] = (byte)(lastQuest >> 16);
      pos = pos + 1;
      data[19] = (byte)(lastQuest >>> 24);
      pos = pos + 1;
      data[20] = (byte)activeSlot;
      pos = pos + 1;
      data[21] = (byte)(activeSlot >> 8);
      pos = pos + 1;
      data[22] = (byte)(activeSlot >> 16);
      pos = pos + 1;
      data[23] = (byte)(activeSlot >>> 24);
      pos = pos + 1;
      data[24] = (byte)completedMask;
      pos = pos + 1;
      data[25] = (byte)(completedMask >> 8);
      pos = pos + 1;
      data[26] = (byte)(completedMask >> 16);
      pos = pos + 1;
      data[27] = (byte)(completedMask >>> 24);
      pos = pos + 1;
      data[28] = (byte)mapWidth;
      pos = pos + 1;
      data[29] = (byte)(mapWidth >> 8);
      pos = pos + 1;
      data[30] = (byte)(mapWidth >> 16);
      pos = pos + 1;
      data[31] = (byte)(mapWidth >>> 24);
      pos = pos + 1;
      // currentKeyMask and checksum are shorts and take only two bytes each.
      data[32] = (byte)currentKeyMask;
      pos = pos + 1;
      data[33] = (byte)(currentKeyMask >> 8);
      pos = pos + 1;
      data[34] = (byte)checksum;
      pos = pos + 1;
      data[35] = (byte)(checksum >> 8);
      pos = pos + 1;
      // These five byte fields are copied as-is into single bytes.
      data[36] = currentSlot;
      pos = pos + 1;
      data[37] = dirDown;
      pos = pos + 1;
      data[38] = dirFlagH;
      pos = pos + 1;
      data[39] = activeIndex;
      pos = pos + 1;
      data[40] = difficulty;
      pos = pos + 1;
      // Booleans are stored as one byte, 1 for true and 0 for false.
      data[41] = (byte)(active ? 1 : 0);
      pos = pos + 1;
      data[42] = (byte)(optionEnabled ? 1 : 0);
      pos = pos + 1;
      data[43] = (byte)(firstRun ? 1 : 0);
      // A null array is recorded with a length of zero and no items, so a reader cannot tell null
      // from empty.
      if (levelData == null) {
         length = 0;
      } else {
         length = levelData.length;
      }

      pos = pos + 1;
      data[44] = (byte)length;
      pos = pos + 1;
      data[45] = (byte)(length >> 8);
      pos = pos + 1;
      data[46] = (byte)(length >> 16);
      pos = pos + 1;
      data[47] = (byte)(length >>> 24);

      int i;
      // From here on pos advances with every byte, so each array follows directly after its own
      // length field.
      for(i = 0; i < length; data[pos++] = levelData[i++]) {
      }

      if (paletteData == null) {
         length = 0;
      } else {
         length = paletteData.length;
      }

      data[pos++] = (byte)length;
      data[pos++] = (byte)(length >> 8);
      data[pos++] = (byte)(length >> 16);
      data[pos++] = (byte)(length >>> 24);

      for(i = 0; i < length; data[pos++] = paletteData[i++]) {
      }

      if (animData == null) {
         length = 0;
      } else {
         length = animData.length;
      }

      data[pos++] = (byte)length;
      data[pos++] = (byte)(length >> 8);
      data[pos++] = (byte)(length >> 16);
      data[pos++] = (byte)(length >>> 24);

      for(i = 0; i < length; data[pos++] = animData[i++]) {
      }

      if (frameData == null) {
         length = 0;
      } else {
         length = frameData.length;
      }

      data[pos++] = (byte)length;
      data[pos++] = (byte)(length >> 8);
      data[pos++] = (byte)(length >> 16);
      data[pos++] = (byte)(length >>> 24);

      for(i = 0; i < length; data[pos++] = frameData[i++]) {
      }

      if (levelScript == null) {
         length = 0;
      } else {
         length = levelScript.length;
      }

      data[pos++] = (byte)length;
      data[pos++] = (byte)(length >> 8);
      data[pos++] = (byte)(length >> 16);
      data[pos++] = (byte)(length >>> 24);

      for(i = 0; i < length; data[pos++] = levelScript[i++]) {
      }

      if (flagsArray == null) {
         length = 0;
      } else {
         length = flagsArray.length;
      }

      data[pos++] = (byte)length;
      data[pos++] = (byte)(length >> 8);
      data[pos++] = (byte)(length >> 16);
      data[pos++] = (byte)(length >>> 24);

      // Boolean arrays use one byte per element, holding 1 or 0.
      for(i = 0; i < length; data[pos++] = (byte)(flagsArray[i++] ? 1 : 0)) {
      }

      if (collisionFlags == null) {
         length = 0;
      } else {
         length = collisionFlags.length;
      }

      data[pos++] = (byte)length;
      data[pos++] = (byte)(length >> 8);
      data[pos++] = (byte)(length >> 16);
      data[pos++] = (byte)(length >>> 24);

      for(i = 0; i < length; data[pos++] = (byte)(collisionFlags[i++] ? 1 : 0)) {
      }

      if (visibleFlags == null) {
         length = 0;
      } else {
         length = visibleFlags.length;
      }

      data[pos++] = (byte)length;
      data[pos++] = (byte)(length >> 8);
      data[pos++] = (byte)(length >> 16);
      data[pos++] = (byte)(length >>> 24);

      for(i = 0; i < length; data[pos++] = (byte)(visibleFlags[i++] ? 1 : 0)) {
      }

      if (doorStates == null) {
         length = 0;
      } else {
         length = doorStates.length;
      }

      data[pos++] = (byte)length;
      data[pos++] = (byte)(length >> 8);
      data[pos++] = (byte)(length >> 16);
      data[pos++] = (byte)(length >>> 24);

      for(i = 0; i < length; data[pos++] = (byte)(doorStates[i++] ? 1 : 0)) {
      }

      if (enemyPositions == null) {
         length = 0;
      } else {
         length = enemyPositions.length;
      }

      data[pos++] = (byte)length;
      data[pos++] = (byte)(length >> 8);
      data[pos++] = (byte)(length >> 16);
      data[pos++] = (byte)(length >>> 24);

      // Short arrays are written two bytes per element, low byte first.
      for(i = 0; i < length; ++i) {
         data[pos++] = (byte)enemyPositions[i];
         data[pos++] = (byte)(enemyPositions[i] >> 8);
      }

      if (itemPositions == null) {
         length = 0;
      } else {
         length = itemPositions.length;
      }

      data[pos++] = (byte)length;
      data[pos++] = (byte)(length >> 8);
      data[pos++] = (byte)(length >> 16);
      data[pos++] = (byte)(length >>> 24);

      for(i = 0; i < length; ++i) {
         data[pos++] = (byte)itemPositions[i];
         data[pos++] = (byte)(itemPositions[i] >> 8);
      }

      if (tileIds == null) {
         length = 0;
      } else {
         length = tileIds.length;
      }

      data[pos++] = (byte)length;
      data[pos++] = (byte)(length >> 8);
      data[pos++] = (byte)(length >> 16);
      data[pos++] = (byte)(length >>> 24);

      for(i = 0; i < length; ++i) {
         data[pos++] = (byte)tileIds[i];
         data[pos++] = (byte)(tileIds[i] >> 8);
      }

      if (animFrames2 == null) {
         length = 0;
      } else {
         length = animFrames2.length;
      }

      data[pos++] = (byte)length;
      data[pos++] = (byte)(length >> 8);
      data[pos++] = (byte)(length >> 16);
      data[pos++] = (byte)(length >>> 24);

      for(i = 0; i < length; ++i) {
         data[pos++] = (byte)animFrames2[i];
         data[pos++] = (byte)(animFrames2[i] >> 8);
         data[pos++] = (byte)(animFrames2[i] >> 16);
         data[pos++] = (byte)(animFrames2[i] >>> 24);
      }

      if (animOffsets == null) {
         length = 0;
      } else {
         length = animOffsets.length;
      }

      data[pos++] = (byte)length;
      data[pos++] = (byte)(length >> 8);
      data[pos++] = (byte)(length >> 16);
      data[pos++] = (byte)(length >>> 24);

      for(i = 0; i < length; ++i) {
         data[pos++] = (byte)animOffsets[i];
         data[pos++] = (byte)(animOffsets[i] >> 8);
         data[pos++] = (byte)(animOffsets[i] >> 16);
         data[pos++] = (byte)(animOffsets[i] >>> 24);
      }

      if (ItemDef.states == null) {
         length = 0;
      } else {
         length = ItemDef.states.length;
      }

      data[pos++] = (byte)length;
      data[pos++] = (byte)(length >> 8);
      data[pos++] = (byte)(length >> 16);
      data[pos++] = (byte)(length >>> 24);

      for(i = 0; i < length; ++i) {
         data[pos++] = (byte)ItemDef.states[i];
         data[pos++] = (byte)(ItemDef.states[i] >> 8);
         data[pos++] = (byte)(ItemDef.states[i] >> 16);
         data[pos++] = (byte)(ItemDef.states[i] >>> 24);
      }

      // The fully packed buffer is handed over under recordName in one call.
      saveRecord(data, recordName);
   }
}
