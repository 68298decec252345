/*
 * Holds the game's options, progress and registration state as static fields, stores them in a
 * record store, loads level backgrounds and checks a registration key with a server. saveData and
 * loadData write and read one ArithmeticCodec-encoded record, field by field in the same fixed
 * order, so the two lists must change together. verifyKey builds a request from the key and userId
 * and parses the reply. On success it stores the returned code reversed, and isKeyValid later
 * accepts the key only when it matches that code read back. The rotation field sets both the
 * reported screen rotation and which table of valueTable is read.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.m3g.Texture2D;

public abstract class Settings {
    public static int frame = 0;
    public static int textureFilter = Texture2D.FILTER_NEAREST;
    /**
     * Copied once when the class initialises, so later changes to textureFilter leave it as it
     * was.
     */
    public static int defaultValue = textureFilter;
    public static boolean perspectiveCorrection = true;
    public static int rate = 2;
    public static boolean vibrate = false;
    public static int mode = 2;
    public static int speed = 2;
    public static boolean soundEnabled = true;

    /**
     * Second index into valueTable and so must stay within 0 to 4; saved and restored, and moved
     * to 4 by setLevelValue.
     */
    private static int phase = 3;
    /**
     * Three tables of five rows of five values, chosen by getTableIndex, then phase, then the
     * caller's index. setLevelValue and loadData keep row 4 the same in all three tables, and
     * saveData stores only table 0's copy.
     */
    private static int[][][] valueTable = {{{42, 48, 54, 51, 49}, {49, 50, 35, 57, 42}, {2, 5, 6, 1, 35},
            {Integer.MAX_VALUE, 5, 6, 1, 35}, {Integer.MAX_VALUE, 5, 6, 1, 35}},
            {{49, 52, 48, 35, 51}, {51, 54, 42, 48, 49}, {1, 6, 2, 5, 35}, {Integer.MAX_VALUE, 6, 2, 5, 35},
            {Integer.MAX_VALUE, 6, 2, 5, 35}},
            {{51, 50, 55, 42, 35}, {35, 48, 49, 52, 51}, {5, 2, 1, 6, 35}, {Integer.MAX_VALUE, 2, 1, 6, 35},
            {Integer.MAX_VALUE, 2, 1, 6, 35}}};

    /**
     * Indexed by loadLevel's argument; an index outside 0 to 4 makes loadLevel change nothing but
     * currentLevel.
     */
    public static final String[] backgroundFiles = {
        "/back/clear.bck", "/back/rain.bck", "/back/snow.bck", "/back/desert.bck", "/back/sunset.bck"
    };

    /**
     * Defaults that loadLevel replaces; scaleX and scaleY come from the file as thousandths.
     */
    public static String backgroundImage = "/images/bc.png";
    public static int colorA = 6450503;
    public static int colorB = 12177643;
    public static int colorC = 8293731;
    public static int variant = 0;
    public static float scaleX = 1.0F;
    public static float scaleY = 1.0F;

    // Game progression and state
    public static byte language = 0;
    public static int level = 2;
    public static int world = 0;
    public static int hits = 2;
    public static boolean debugMode = false;
    public static int count = 1;
    public static boolean alphaBlend = false;
    private static boolean checking = false;
    public static boolean fullscreen = true;
    public static int rotation = 0;
    private static int bonus = 0;
    private static int lives = 1;
    private static int coins = 0;

    public static String serverUrl = "http://game-server.example/k.php";
    /**
     * Built once from serverUrl when the class initialises, so assigning serverUrl later does not
     * change where verifyKey sends requests.
     */
    public static final String checkUrl = serverUrl + "?a=a";

    public static int score = 0;
    public static String playerName = "";
    public static String playerId = "";
    public static int difficulty = 2;
    private static boolean serverChecked = false;

    // Key verification state
    private static boolean keyValid = false;
    private static String key = "";
    /**
     * Kept reversed: setStoredCode reverses its argument and getDecodedCode reverses it back.
     */
    private static String storedCode = "";
    private static String decodedCode = "";
    /**
     * Set only from a rejection reply in parseResponse.
     */
    public static int errorCode = 0;
    /**
     * Stays -1 until loadLevel runs, and is set even if the background then fails to load.
     */
    public static int currentLevel = -1;

    public static boolean registered = false;
    public static int soundLevel = 0;
    private static int extraValue = 0;
    public static boolean expired = false;
    /**
     * -1 means unassigned; the first saveData or buildRequest replaces it with
     * KORa.rand.nextInt(Integer.MAX_VALUE).
     */
    public static int userId = -1;
    public static boolean gcDisabled = false;
    public static boolean musicOn = true;
    public static boolean showHints = true;
    public static boolean hapticFeedback = false;
    public static int brightness = 0;
    public static int assistLevel = 0;
    public static int detailLevel = 1;
    public static boolean highDetail = false;
    public static boolean packedModels = false;
    public static boolean depthTestEnabled = true;
    public static int defaultColorCombiner = 0;
    public static int renderHints = 0;
    public static int maxDepth = 8;
    public static int renderPass = 0;
    public static boolean emulateImmediate = false;
    /** 2 = MIDI only: this phone plays MIDI and WAV, not the AMR effects. */
    public static int soundMode = 2;
    private static int steerMode = 0;
    private static int textSpeed = 1;
    private static int ballSpeed = 1;
    private static int steerSense = 1;
    private static int brakeSense = 1;
    private static int boostLevel = 1;
    private static int vibration = 2;
    private static boolean vibrateOn = true;
    private static boolean sfxOn = true;
    private static int modeC = 1;
    private static int cameraMode = 0;
    private static int optionSetting = 0;
    private static boolean tutorialDone = false;
    private static boolean introDone = false;
    private static boolean profileSaved = false;
    private static int lapCount = 3;
    private static int carCount = 4;
    private static int slots = 0;
    private static int trackIndex = 0;
    private static int skin = 0;
    private static boolean tutorial = true;

    public static void setLevelValue(int index, int alienIndex) {
        // On the first call while phase is below 4, row 4 of every table is filled from the active
        // row, and only then does phase switch to 4; switching first would make getTableValue read
        // row 4 into itself. Example: with phase 3 and rotation 0, table 1 row 3 is copied into
        // row 4 of tables 0, 1 and 2.
        if (getPhase() < 4) {
            for (int i = 0; i < 5; i++) {
                valueTable[0][4][i] = getTableValue(i);
                valueTable[1][4][i] = getTableValue(i);
                valueTable[2][4][i] = getTableValue(i);
            }
            setPhase(4);
        }
        // All three tables get the value, so row 4 reads the same whatever the rotation.
        valueTable[0][4][index] = alienIndex;
        valueTable[1][4][index] = alienIndex;
        valueTable[2][4][index] = alienIndex;
    }

    public static boolean loadSettings(Class callerClass) {
        try {
            // Reads the resource named settings next to callerClass and hands it to
            // RemoteDataClient.readSettings; any exception during that yields false.
            java.io.InputStream in = callerClass.getResourceAsStream("settings");
            java.io.DataInputStream dis = new java.io.DataInputStream(in);
            RemoteDataClient.readSettings(dis);
            dis.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isRegistered() {
        return registered;
    }

    public static boolean isChecking() {
        return checking;
    }

    public static void setChecking(boolean value) {
        checking = value;
    }

    public static void register() {
        // Saved at once so the flag survives a restart.
        registered = true;
        saveData();
    }

    public static int getDifficulty() {
        return difficulty;
    }

    public static void setDifficulty(int diff) {
        difficulty = diff;
    }

    public static int getSoundLevel() {
        return soundLevel;
    }

    public static void setSoundLevel(int level) {
        soundLevel = level;
    }

    public static String getKey() {
        return key;
    }

    public static String getDecodedCode() {
        decodedCode = "";
        // Rebuilt on every call by reading storedCode backwards, so a stored CBA gives ABC.
        for (int i = 0; i < storedCode.length(); i++) {
            decodedCode += storedCode.charAt(storedCode.length() - i - 1);
        }
        return decodedCode;
    }

    public static void setKey(String k) {
        key = k;
    }

    public static void setStoredCode(String code) {
        storedCode = "";
        // Reverses the code as it stores it, so ABC is kept as CBA.
        for (int i = 0; i < code.length(); i++) {
            storedCode += code.charAt(code.length() - i - 1);
        }
    }

    public static void loadData() {
        javax.microedition.rms.RecordStore rs = null;
        java.io.DataInputStream din = null;
        
        try {
            // Opens the store without creating it, so on a first run this throws
            // RecordStoreException.
            rs = javax.microedition.rms.RecordStore.openRecordStore("KORa_1.0.0", false, 0, false);
            byte[] encodedData = rs.getRecord(1);
            // saveData encodes the record with ArithmeticCodec, so it must be decoded before any
            // field is read.
            byte[] data = ArithmeticCodec.decode(encodedData);
            
            java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(data);
            din = new java.io.DataInputStream(bais);
            
            // Fields are read in exactly the order saveData writes them. An IOException, such as
            // end of stream on a shorter record, stops reading and is ignored, so fields read so
            // far keep their new values and the rest stay unchanged.
            setLevel(din.readInt());
            setWorld(din.readInt());
            setHits(din.readInt());
            setMode(din.readInt());
            setSpeed(din.readInt());
            setVibrate(din.readBoolean());
            setPerspectiveCorrection(din.readBoolean());
            setRate(din.readInt());
            setCount(din.readInt());
            setSoundEnabled(din.readBoolean());
            setPhase(din.readInt());
            // This slot holds the degrees, or 0, that saveData wrote from getRotation; the
            // rotation byte read further down overwrites it, so that byte decides the final value.
            setRotation(din.readInt());
            setBonus(din.readInt());
            setKey(din.readUTF());
            setCoins(din.readInt());
            setLives(din.readInt());
            setScore(din.readInt());
            setPlayerName(din.readUTF());
            setPlayerId(din.readUTF());
            // Difficulty and sound level travel as single bytes, so only values from -128 to 127
            // come back unchanged.
            setDifficulty(din.readByte());
            alphaBlend = din.readBoolean();
            checking = din.readBoolean();
            setKeyValid(din.readBoolean());
            setServerChecked(din.readBoolean());
            storedCode = din.readUTF();
            // These are the flags saveData wrote from isActive and hasValidKey; they are read and
            // dropped to keep the stream aligned, since both are derived from expired and the key
            // fields.
            din.readBoolean();
            din.readBoolean();
            registered = din.readBoolean();
            setSoundLevel(din.readByte());
            fullscreen = din.readBoolean();
            rotation = din.readByte();
            expired = din.readBoolean();
            
            // Only table 0's row 4 is stored; copying it into tables 1 and 2 restores the equality
            // that setLevelValue keeps.
            for (int i = 0; i < 5; i++) {
                valueTable[0][4][i] = din.readInt();
                valueTable[1][4][i] = valueTable[0][4][i];
                valueTable[2][4][i] = valueTable[0][4][i];
            }
            
            debugMode = din.readBoolean();
            userId = din.readInt();
            steerMode = din.readInt();
            textSpeed = din.readInt();
            ballSpeed = din.readInt();
            steerSense = din.readInt();
            brakeSense = din.readInt();
            boostLevel = din.readInt();
            vibration = din.readInt();
            vibrateOn = din.readBoolean();
            musicOn = din.readBoolean();
            sfxOn = din.readBoolean();
            detailLevel = din.readInt();
            modeC = din.readInt();
            cameraMode = din.readInt();
            optionSetting = din.readInt();
            tutorialDone = din.readBoolean();
            introDone = din.readBoolean();
        } catch (javax.microedition.rms.RecordStoreException e) {
            // A missing store is created by saving the current values, so the next load finds
            // record 1.
            saveData();
        } catch (java.io.IOException e) {
        } finally {
            try {
                // The store is closed before the stream; din is still null when the failure came
                // before it was built.
                if (rs != null) {
                    rs.closeRecordStore();
                }
                if (din != null) {
                    din.close();
                }
            } catch (javax.microedition.rms.RecordStoreNotOpenException ex) {
                ex.printStackTrace();
            } catch (javax.microedition.rms.RecordStoreException ex) {
                ex.printStackTrace();
            } catch (java.io.IOException | NullPointerException ex) {
                ex.printStackTrace();
            }
        }
    }

    public static void saveData() {
        javax.microedition.rms.RecordStore rs = null;
        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream dout = new java.io.DataOutputStream(baos);
        byte[] finalData = null;

        try {
            // Creates the store if needed, so on a first run this call makes the record that
            // loadData expects.
            rs = javax.microedition.rms.RecordStore.openRecordStore("KORa_1.0.0", true, 0, false);
            // Write order must match loadData read for read. Fields added at the end of both lists
            // stay at their defaults when an older, shorter record hits end of stream.
            dout.writeInt(getLevel());
            dout.writeInt(getWorld());
            dout.writeInt(getHits());
            dout.writeInt(getMode());
            dout.writeInt(getSpeed());
            dout.writeBoolean(getVibrate());
            dout.writeBoolean(getPerspectiveCorrection());
            dout.writeInt(getRate());
            dout.writeInt(getCount());
            dout.writeBoolean(getSoundEnabled());
            dout.writeInt(getPhase());
            // getRotation gives degrees, and 0 unless GameScreen3.gameState is 24; loadData
            // replaces this value with the raw rotation byte written below.
            dout.writeInt(getRotation());
            dout.writeInt(getBonus());
            dout.writeUTF(getKey());
            dout.writeInt(getCoins());
            dout.writeInt(getLives());
            dout.writeInt(getScore());
            dout.writeUTF(getPlayerName());
            dout.writeUTF(getPlayerId());
            dout.writeByte(getDifficulty());
            dout.writeBoolean(alphaBlend);
            dout.writeBoolean(checking);
            dout.writeBoolean(isKeyValid());
            dout.writeBoolean(isServerChecked());
            dout.writeUTF(storedCode);
            // Written only to fill their slots in the layout; loadData reads and drops them.
            dout.writeBoolean(isActive());
            dout.writeBoolean(hasValidKey());
            dout.writeBoolean(registered);
            dout.writeByte(getSoundLevel());
            dout.writeBoolean(fullscreen);
            // The raw rotation index, not degrees, is what loadData finally restores.
            dout.writeByte(rotation);
            dout.writeBoolean(expired);
            // Table 0's row 4 stands for all three tables, which setLevelValue keeps equal.
            for (int i = 0; i < 5; i++) {
                dout.writeInt(valueTable[0][4][i]);
            }
            dout.writeBoolean(debugMode);

            // The id is chosen on the first save and stored with the record, so it stays the same
            // across sessions afterwards.
            if (userId == -1) {
                userId = KORa.rand.nextInt(Integer.MAX_VALUE);
            }

            dout.writeInt(userId);
            dout.writeInt(steerMode);
            dout.writeInt(textSpeed);
            dout.writeInt(ballSpeed);
            dout.writeInt(steerSense);
            dout.writeInt(brakeSense);
            dout.writeInt(boostLevel);
            dout.writeInt(vibration);
            dout.writeBoolean(vibrateOn);
            dout.writeBoolean(musicOn);
            dout.writeBoolean(sfxOn);
            dout.writeInt(detailLevel);
            dout.writeInt(modeC);
            dout.writeInt(cameraMode);
            dout.writeInt(optionSetting);
            dout.writeBoolean(tutorialDone);
            dout.writeBoolean(introDone);

            // The whole block is encoded as one byte array and kept as record 1.
            finalData = ArithmeticCodec.encode(baos.toByteArray());

            try {
                // setRecord replaces record 1 when it exists; in a new store the first addRecord
                // gets id 1, because MIDP numbers records from 1.
                rs.setRecord(1, finalData, 0, finalData.length);
            } catch (javax.microedition.rms.InvalidRecordIDException e) {
                // record 1 does not exist yet, so add it
                rs.addRecord(finalData, 0, finalData.length);
            } catch (javax.microedition.rms.RecordStoreException e) {
            }

        } catch (javax.microedition.rms.RecordStoreException e) {
        } catch (java.io.IOException e) {
        } finally {
            try {
                // If openRecordStore failed, rs is null and the resulting NullPointerException is
                // caught below.
                rs.closeRecordStore();
                dout.close();
            } catch (javax.microedition.rms.RecordStoreNotOpenException ex) {
                ex.printStackTrace();
            } catch (javax.microedition.rms.RecordStoreException ex) {
                ex.printStackTrace();
            } catch (java.io.IOException | NullPointerException ex) {
                ex.printStackTrace();
            }
        }
    }

    public static void setPlayerName(String name) {
        playerName = name;
    }

    public static void setPlayerId(String id) {
        playerId = id;
    }

    public static String getPlayerName() {
        return playerName;
    }

    public static String getPlayerId() {
        return playerId;
    }

    public static void setScore(int s) {
        score = s;
    }

    public static int getScore() {
        return score;
    }

    public static void setLanguage(byte lang) {
        language = lang;
    }

    public static byte getLanguage() {
        return language;
    }

    public static void setLevel(int lvl) {
        level = lvl;
    }

    public static int getLevel() {
        return level;
    }

    public static void setWorld(int w) {
        world = w;
    }

    public static int getWorld() {
        return world;
    }

    public static void setHits(int h) {
        hits = h;
    }

    public static int getHits() {
        return hits;
    }

    public static void setSpeed(int spd) {
        speed = spd;
    }

    public static int getSpeed() {
        return speed;
    }

    public static void setMode(int m) {
        mode = m;
    }

    public static int getMode() {
        return mode;
    }

    public static void setVibrate(boolean v) {
        vibrate = v;
    }

    public static boolean getVibrate() {
        return vibrate;
    }

    public static void setPerspectiveCorrection(boolean val) {
        perspectiveCorrection = val;
    }

    public static boolean getPerspectiveCorrection() {
        return perspectiveCorrection;
    }

    public static void setSoundEnabled(boolean en) {
        soundEnabled = en;
    }

    public static boolean getSoundEnabled() {
        return soundEnabled;
    }

    public static void setRate(int r) {
        rate = r;
    }

    public static int getRate() {
        return rate;
    }

    public static void setCount(int c) {
        count = c;
    }

    public static int getCount() {
        return count;
    }

    public static void setPhase(int p) {
        phase = p;
    }

    public static int getPhase() {
        return phase;
    }

    public static int getOrientation() {
        // Reports the stored rotation only while GameScreen3.gameState is 24; in every other state
        // rotation reads as 0, and so do getRotation and getRotationDegrees.
        if (GameScreen3.gameState == 24) {
            return rotation;
        }
        return 0;
    }

    public static int getRotation() {
        return getRotationDegrees();
    }

    public static int getRotationDegrees() {
        return getOrientation() * 90;
    }

    /**
     * Ignores the game state: rotation 3 gives 270 here even where getRotationDegrees gives 0.
     */
    public static int getRawRotationDegrees() {
        return rotation * 90;
    }

    public static void setRotation(int r) {
        rotation = r;
    }

    /**
     * Maps orientation 0, 1, 2 to rotation 3, 0, 1, the inverse of getTableIndex, so after
     * setOrientation(n) getTableIndex returns n; any other value leaves rotation unchanged.
     */
    public static void setOrientation(int orientation) {
        int rot;
        if (orientation == 0) {
            rot = 3;
        } else if (orientation == 1) {
            rot = 0;
        } else if (orientation == 2) {
            rot = 1;
        } else {
            return;
        }
        rotation = rot;
    }

    /**
     * Rotation 3, 0 and 1 select tables 0, 1 and 2; any other rotation, such as 2, falls back to
     * table 1.
     */
    public static int getTableIndex() {
        if (rotation == 3) {
            return 0;
        } else if (rotation == 0) {
            return 1;
        } else if (rotation == 1) {
            return 2;
        }
        return 1;
    }

    public static int getTableValue(int index) {
        // Reads from the active table at the current phase; index must be 0 to 4.
        return valueTable[getTableIndex()][getPhase()][index];
    }

    public static int getBonus() {
        return bonus;
    }

    public static void setBonus(int b) {
        bonus = b;
    }

    public static int getCoins() {
        return coins;
    }

    public static void setCoins(int c) {
        coins = c;
    }

    public static int getLives() {
        return lives;
    }

    public static void setLives(int l) {
        lives = l;
    }

    // Loads the background description with the given index
    public static void loadLevel(int level) {
        try {
            // Set before anything is read, so it holds the requested index even if loading then
            // fails.
            currentLevel = level;
            // Any failure, including an index outside backgroundFiles, is swallowed; fields read
            // before it keep their new values and the rest stay as they were.
            java.io.InputStream input = ResourceArchive.open(
                    backgroundFiles[level]);
            // The file begins with the image name without its /images/ prefix, followed by an int
            // that is skipped.
            backgroundImage = "/images/" + StreamReader.readString(input);
            StreamReader.readInt(input);
            colorA = StreamReader.readInt(input);
            // The file stores colorC before colorB.
            colorC = StreamReader.readInt(input);
            colorB = StreamReader.readInt(input);
            variant = StreamReader.readUnsignedByteOrMinus(input);
            // Scales are stored in thousandths, so 1500 becomes 1.5.
            scaleX = (float) StreamReader.readInt(input) / 1000.0F;
            scaleY = (float) StreamReader.readInt(input) / 1000.0F;
            input.close();
        } catch (Exception e) {
        }
    }

    public static void setKeyValid(boolean val) {
        keyValid = val;
    }

    public static void setServerChecked(boolean val) {
        serverChecked = val;
    }

    public static boolean isKeyValid() {
        // All three must hold: the flag set by an accepted reply, a non-empty key, and the key
        // equal to storedCode read back. With CBA stored, only the key ABC passes.
        if (keyValid && getKey().length() > 0 && getKey().compareTo(getDecodedCode()) == 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isServerChecked() {
        return serverChecked;
    }

    private static byte[] buildRequest(String key) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(baos);
        byte[] data = null;
        try {
            // Request layout: the byte 'o', the key as length-prefixed modified UTF-8, then
            // userId, all ArithmeticCodec-encoded; null is returned if writing fails.
            dout.writeByte('o');
            dout.writeUTF(key);

            // Assigns userId here too, so a request sent before any save still carries an id; only
            // a later saveData stores it.
            if (userId == -1) {
                userId = KORa.rand.nextInt(Integer.MAX_VALUE);
            }

            dout.writeInt(userId);

            data = ArithmeticCodec.encode(baos.toByteArray());
        } catch (IOException e) {
        }
        return data;
    }

    public static String readString(DataInputStream din) throws IOException {
        // The length byte is treated as unsigned: -56 becomes (-56 + 256) % 256 = 200, while 100
        // stays 100. The bytes become a String in the platform default encoding.
        int len = din.readByte();
        len = (len + 256) % 256;
        byte[] strData = new byte[len];
        din.read(strData);
        String s = new String(strData);
        return s;
    }

    private static boolean parseResponse(byte[] data) throws IOException {
        byte[] decodedData = ArithmeticCodec.decode(data);
        ByteArrayInputStream bais = null;
        DataInputStream din = null;
        bais = new ByteArrayInputStream(decodedData);
        din = new DataInputStream(bais);

        // The reply must begin with the string OK; anything else enqueues overlay 14 and fails.
        String response = readString(din);
        if (response.compareTo("OK") != 0) {
            SceneOverlay.enqueue(14);
            return false;
        }
        // Status byte 22 carries an int, kept in errorCode, and enqueues overlay 18. Only 25 goes
        // on, and any other value fails with overlay 14.
        byte result = din.readByte();
        if (result == 22) {
            errorCode = din.readInt();
            SceneOverlay.enqueue(18);
            return false;
        } else if (result != 25) {
            SceneOverlay.enqueue(14);
            return false;
        }
        // One int is skipped before the code string. The keyValid set here is provisional:
        // verifyKey still compares the code with the key and clears the flag on a mismatch.
        din.readInt();
        setKeyValid(true);
        setStoredCode(readString(din));
        return true;
    }

    public static boolean verifyKey(String key) {
        // Posts the request to checkUrl; a null reply and an empty reply enqueue separate overlay
        // messages, 15 and 16.
        byte[] data = RemoteDataClient.fetchBytesWithBody(checkUrl, false, buildRequest(key));
        if (data == null) {
            SceneOverlay.enqueue(15);
            return false;
        }
        if (data.length == 0) {
            SceneOverlay.enqueue(16);
            return false;
        }
        try {
            if (!parseResponse(data)) {
                return false;
            }
            // The key must be stored before the check, because isKeyValid compares getKey with the
            // decoded code; on a mismatch the key stays set but keyValid is cleared.
            setKey(key);
            if (!isKeyValid()) {
                SceneOverlay.enqueue(14);
                setKeyValid(false);
                return false;
            }
            // Here a fully accepted key shows the overlay and is saved together with keyValid and
            // the stored code.
            SceneOverlay.setVisible(true);
            SceneOverlay.enqueue(17);
            saveData();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isActive() {
        // Returns the opposite of expired.
        if (expired == false) {
            return true;
        }
        return false;
    }

    public static boolean hasValidKey() {
        return isKeyValid();
    }

    public static float getStepSize() {
        return 1.0F / 10.0F;
    }

    public static float getFontSize() {
        // Speed 1 gives 33 × 0.7, about 23.1; speed 3 gives 33 × 1.3, about 42.9; any other speed
        // keeps 33.
        float baseSize = 33.0F;
        if (speed == 1) {
            baseSize *= 0.7F;
        }
        if (speed == 3) {
            baseSize *= 1.3F;
        }
        return baseSize;
    }

    public static int getExtraValue() {
        return extraValue;
    }

    public static void setExtraValue(int value) {
        extraValue = value;
    }

    public static int getSteerMode() {
        return steerMode;
    }

    public static void setSteerMode(int value) {
        steerMode = value;
    }

    public static int getTextSpeed() {
        return textSpeed;
    }

    public static void setTextSpeed(int value) {
        textSpeed = value;
    }

    public static int getBallSpeed() {
        return ballSpeed;
    }

    public static void setBallSpeed(int value) {
        ballSpeed = value;
    }

    public static int getSteerSense() {
        return steerSense;
    }

    public static void setSteerSense(int value) {
        steerSense = value;
    }

    public static int getBrakeSense() {
        return brakeSense;
    }

    public static void setBrakeSense(int value) {
        brakeSense = value;
    }

    public static int getBoostLevel() {
        return boostLevel;
    }

    public static void setBoostLevel(int value) {
        boostLevel = value;
    }

    public static int getVibration() {
        return vibration;
    }

    public static void setVibration(int value) {
        vibration = value;
    }

    public static int getModeC() {
        return modeC;
    }

    public static void setModeC(int value) {
        modeC = value;
    }

    public static int getCameraMode() {
        return cameraMode;
    }

    public static void setCameraMode(int value) {
        cameraMode = value;
    }

    public static int getOptionSetting() {
        return optionSetting;
    }

    public static void setOptionSetting(int value) {
        optionSetting = value;
    }

    public static boolean isVibrateOn() {
        return vibrateOn;
    }

    public static void setVibrateOn(boolean value) {
        vibrateOn = value;
    }

    public static boolean isSfxOn() {
        return sfxOn;
    }

    public static void setSfxOn(boolean value) {
        sfxOn = value;
    }

    public static void setLapCount(int value) {
        lapCount = value;
    }

    public static void setCarCount(int value) {
        carCount = value;
    }

    public static void setSlots(int value) {
        slots = value;
    }

    public static void setTrackIndex(int value) {
        trackIndex = value;
    }

    public static void setSkin(int value) {
        skin = value;
    }

    public static void setTutorial(boolean value) {
        tutorial = value;
    }

    public static void setMusicOn(boolean value) {
        musicOn = value;
    }

    public static boolean isTutorialDone() {
        return tutorialDone;
    }

    public static boolean isIntroDone() {
        return introDone;
    }

    public static boolean isProfileSaved() {
        return profileSaved;
    }

    public static int getDetailLevel() {
        return detailLevel;
    }

    public static int getModelLevel() {
        // This getter and the others down to isMultiplayerEnabled return constants, except
        // getEffectsQuality, which returns modeC, and getSoundMode, which returns soundMode.
        return 1;
    }

    public static boolean isShadowsOn() {
        return true;
    }

    public static boolean isLowDetail() {
        return false;
    }

    public static boolean getModelFlag() {
        return false;
    }

    public static boolean getModelOption() {
        return false;
    }

    public static int getModelVariant() {
        return 0;
    }

    public static boolean limitFrameStep() {
        return false;
    }

    public static boolean isAlphaSupported() {
        return true;
    }

    public static boolean isImageCacheEnabled() {
        return true;
    }

    public static int getTextureQuality() {
        return 1;
    }

    public static int getEffectsQuality() {
        return modeC;
    }

    public static int getSoundMode() {
        return soundMode;
    }

    public static int getSoundBackend() {
        return 1;
    }

    public static int getHandlingMode() {
        return 0;
    }

    public static boolean isOnlineEnabled() {
        return true;
    }

    public static boolean isMultiplayerEnabled() {
        return true;
    }

    public static void markTutorialShown() {
        // Saved at once so the flag survives a restart; markIntroShown does the same for
        // introDone.
        tutorialDone = true;
        saveData();
    }

    public static void markIntroShown() {
        introDone = true;
        saveData();
    }

    public static void applySettings() {
        // Passes the stored language to GameUtil.loadUi; setLanguage alone does not call it.
        GameUtil.loadUi(getLanguage());
    }
}
