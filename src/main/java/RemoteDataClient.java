/*
 * Talks to the configured server over HTTP POST and parses its binary replies. fetchBytesWithBody
 * downloads a whole response, reports each stage through Mainframe.loadingProgress with a redraw,
 * and can pass the result through ArithmeticCodec.decode. parseList expects an OK status string, a
 * signed count byte and that many pairs of id byte and string, and stores them in ids and names.
 * fetchDetail, getName and loadSettingsFor then index into those arrays, and loadSettingsFor reads
 * and applies a fixed-order settings record.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class RemoteDataClient {

    private String listUrl = Settings.serverUrl + "?a=b";

    /**
     * Built from listUrl, so a detail request carries both parameters; for example, id 7 gives
     * serverUrl?a=b&p=7.
     */
    private String detailUrl = listUrl + "&p=";
    
    private String searchUrl = Settings.serverUrl + "?a=s&s=";
    
    private int[] ids = null;
    
    private String[] names = null;
    
    public final String[] fetchList() {
        return parseList(listUrl);
    }
    
    public final String[] fetchDetail(int index) {
        // index refers to the most recently parsed list, and parsing the detail reply replaces ids
        // and names in turn.
        String url = detailUrl + ids[index];
        return parseList(url);
    }
    
    private String[] parseList(String url) {
        byte[] resultBuffer = RemoteDataClient.fetchBytes(url, true);
        
        if (resultBuffer == null) {
            return null;
        }
        
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(resultBuffer));
            String status = Settings.readString(dis);
            
            if (status.compareTo("OK") != 0) {
                return null;
            }
            
            // The count and the ids are signed bytes, so a count above 127 reads as negative and
            // the reply is rejected.
            int count = dis.readByte();
            if (count < 0) {
                return null;
            }
            // The arrays are replaced before the entries are read, so a failure midway returns
            // null and leaves the new arrays partly filled.
            ids = new int[count];
            names = new String[count];
            
            for (int i = 0; i < count; i++) {
                int id = dis.readByte();
                ids[i] = id;
                String cname = Settings.readString(dis);
                names[i] = cname;
            }
        }
        catch (IOException e) {
            return null;
        }
        
        return names;
    }

    public final String getName(int index) {
        return this.names[index];
    }

    public static byte[] fetchBytes(String url, boolean arithmetic) {
        return fetchBytesWithBody(url, arithmetic, null);
    }

    public static byte[] fetchBytesWithBody(String url, boolean arithmetic, byte requestBody[]) {
        HttpConnection connection = null;
        InputStream iStream = null;
        
        try {
            Mainframe.loadingProgress = 1;
            Mainframe.renderStatic();
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod(HttpConnection.POST);
    
            Mainframe.loadingProgress = 2;
            Mainframe.renderStatic();
            
            if (requestBody != null) {
                OutputStream os = connection.openOutputStream();
                os.write(requestBody);
                os.close();
            }
            
            Mainframe.loadingProgress = 3;
            Mainframe.renderStatic();
            iStream = connection.openInputStream();
            int ch = 0;
            int size = 0;
            byte rbuffer[] = new byte[4096];
            
            do {
                // Doubles the buffer whenever fewer than 128 bytes are free, so each 128-byte read
                // fits; for example, at size 3970 only 126 bytes remain, so the buffer grows to
                // 8192 first.
                if (rbuffer.length - size < 128) {
                    byte grown[] = new byte[rbuffer.length * 2];
                    System.arraycopy(rbuffer, 0, grown, 0, size);
                    rbuffer = grown;
                }
                ch = iStream.read(rbuffer, size, 128);
                if (ch > 0) {
                    size += ch;
                }
            } while (ch > 0);
            
            iStream.close();
            connection.close();
            Mainframe.loadingProgress = 0;
            
            if (size <= 0) {
                // An empty reply, or one containing Error, gives an empty array; null is returned
                // only when an exception occurs.
                return new byte[0];
            }
            
            String text = new String(rbuffer, 0, size);
            
            if (text.indexOf("Error") >= 0) {
                return new byte[0];
            }
            
            if (!arithmetic) {
                // Only the bytes read, not the rest of the grown buffer.
                byte data[] = new byte[size];
                System.arraycopy(rbuffer, 0, data, 0, size);
                return data;
            }
            
            rbuffer = ArithmeticCodec.decode(rbuffer);
            return rbuffer;
            
        }catch (Exception e) {
            Mainframe.loadingProgress = 0;
            e.printStackTrace();
            // Resets progress here too, so a failed download does not leave the loading display at
            // its last stage.
            return null;
        }
    }

    public final boolean loadSettingsFor(int idx) {
        // Sends the id from the last parsed list, not the index itself.
        String url = searchUrl + ids[idx];
        byte[] resultBuffer = RemoteDataClient.fetchBytes(url, true);
        
        if (resultBuffer == null) {
            return false;
        }
        
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(resultBuffer));
            String status = Settings.readString(dis);
            
            if (status.compareTo("OK") != 0) {
                return false;
            }
            
            readSettings(dis);
            // Queued only after the whole record has been read and applied without an exception.
            SceneOverlay.enqueue(32);
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }
    
    /**
     * Reads one byte per setting in this fixed order, which must match the reply's layout; a
     * nonzero flag byte means true.
     */
    public static void readSettings(DataInputStream dis) throws IOException {
        Settings.setDifficulty(dis.readByte());
        Settings.setLapCount(dis.readByte());
        Settings.setCarCount(dis.readByte());
        // The value is stored inverted: a byte of 0 gives 2 slots, and a byte of 1 gives 1.
        Settings.setSlots(2 - dis.readByte());
        Settings.setTrackIndex(dis.readByte());
        
        Settings.setSoundEnabled(dis.readByte() != 0);
        Settings.setMusicOn(dis.readByte() != 0);
        Settings.setVibrate(dis.readByte() != 0);
        Settings.gcDisabled = dis.readByte() != 0;
        
        Settings.setCameraMode(dis.readByte());
        Settings.setBonus(dis.readByte());
        Settings.setSkin(dis.readByte());
        // Always read, so later fields stay aligned, but used as the level only when the mode is
        // 1.
        byte traffic = dis.readByte();
        if (Settings.getMode() == 1) {
            Settings.setLevel(traffic);
        }
        Settings.setTutorial(dis.readByte() != 0);
        Settings.showHints = dis.readByte() != 0;
        Settings.setLanguage(dis.readByte());
        Settings.brightness = dis.readByte();
        Settings.hapticFeedback = dis.readByte() != 0;
        Settings.applySettings();
    }
}
