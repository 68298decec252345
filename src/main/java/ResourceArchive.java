/*
 * Opens named resources packed into one indexed archive split into numbered chunk files. The index
 * is read once, on the first open call; each later open finds the entry by name, opens the chunk
 * that holds it and skips to the entry's start, returning that stream for the caller to read and
 * close. Names containing .lvl bypass the archive and load straight from the class path.
 */
import java.io.IOException;
import java.io.InputStream;

public final class ResourceArchive {
    private int blockSize = 0;
    /**
     * Created on first use by open and shared afterwards.
     */
    public static ResourceArchive instance = null;
    private String dataName = null;
    private String[] entryNames = null;
    private int[] entryOffsets = null;
    private InputStream currentStream = null;

    public ResourceArchive() {
    }

    // Reads the index: entry count, block size, then a name and offset for each entry
    private ResourceArchive(String dataName) {
        this.dataName = dataName;
        try {
            InputStream inputStream = this.getClass().getResourceAsStream(dataName);
            short numEntries = StreamReader.readShort(inputStream);
            this.blockSize = StreamReader.readInt(inputStream);

            this.entryNames = new String[numEntries];
            this.entryOffsets = new int[numEntries];

            for (int i = 0; i < numEntries; i++) {
                this.entryNames[i] = StreamReader.readString(inputStream);
                this.entryOffsets[i] = StreamReader.readInt(inputStream);
            }

            inputStream.close();
        } catch (IOException e) {
        }
    }

    // Entry data lives in numbered chunk files of blockSize bytes each
    private InputStream openChunk(String name) {
        for (int i = 0; i < this.entryNames.length; i++) {
            // Requested names carry a leading slash that the stored names lack.
            if (name.compareTo("/" + this.entryNames[i]) == 0) {
                // Example: offset 70000 with blockSize 32768 is chunk 2 at 70000 - 65536 = 4464,
                // read from data.2.
                int chunkIndex = this.entryOffsets[i] / this.blockSize;
                int relOffset = this.entryOffsets[i] - chunkIndex * this.blockSize;
                try {
                    this.currentStream = this.getClass().getResourceAsStream(this.dataName + "." + chunkIndex);
                    this.currentStream.skip(relOffset);
                    return this.currentStream;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        // Unknown names return null, as do chunks that fail to open.
        return null;
    }

    public static InputStream open(String name) {
        if (name.indexOf(".lvl") >= 0) {
            return ResourceArchive.class.getResourceAsStream(name);
        }
        if (instance == null) {
            instance = new ResourceArchive("data");
        }

        return instance.openChunk(name);
    }
}
