/*
 * Holds a set of placed parts read from one archive resource, each with a model id, an offset
 * inside the cell, and scale and color triples. load must run first; it fills parallel arrays
 * indexed by part, activate then loads each part's model through the object list, and renderParts
 * draws every part turned to one of four quarter rotations. unload drops the arrays and the object
 * list, so load has to run again before the other two.
 */
import java.io.InputStream;

public final class PartGroup {
    private int[] ids = null;
    private float[] offsets = null;
    private float[] scales = null;
    private float[] colors = null;
    private int count = 0;
    private String resourceName = "";
    public boolean loaded = false;
    private ObjectList factory = null;

    public PartGroup(String resourceName) {
        this.resourceName = resourceName;
        this.loaded = false;
    }

    public final void load(ObjectList factory) {
        try {
            this.factory = factory;
            InputStream inputStream = ResourceArchive.open(this.resourceName);
            // Layout: one count byte, then ten bytes per part: an id, three offset bytes, three
            // scale bytes and three color bytes.
            this.count = StreamReader.readUnsignedByteOrMinus(inputStream);

            this.ids = new int[this.count];
            this.offsets = new float[this.count * 3];
            this.scales = new float[this.count * 3];
            this.colors = new float[this.count * 3];

            for (int i = 0; i < this.count; i++) {
                this.ids[i] = StreamReader.readUnsignedByteOrMinus(inputStream);

                // An offset byte b becomes (b / 100 - 1) * 7, so 0, 100 and 200 give -7, 0 and 7,
                // the cell's half-width either side of center; the z offset is negated.
                this.offsets[i * 3] = (StreamReader.readUnsignedByteOrMinus(inputStream) / 100.0f - 1.0f) * 7.0f;
                this.offsets[i * 3 + 1] = (StreamReader.readUnsignedByteOrMinus(inputStream) / 100.0f - 1.0f) * 7.0f;
                this.offsets[i * 3 + 2] = (StreamReader.readUnsignedByteOrMinus(inputStream) / 100.0f - 1.0f) * -7.0f;

                // Scale and color bytes are hundredths, so 100 reads as 1.0.
                this.scales[i * 3] = StreamReader.readUnsignedByteOrMinus(inputStream) / 100.0f;
                this.scales[i * 3 + 1] = StreamReader.readUnsignedByteOrMinus(inputStream) / 100.0f;
                this.scales[i * 3 + 2] = StreamReader.readUnsignedByteOrMinus(inputStream) / 100.0f;

                this.colors[i * 3] = StreamReader.readUnsignedByteOrMinus(inputStream) / 100.0f;
                this.colors[i * 3 + 1] = StreamReader.readUnsignedByteOrMinus(inputStream) / 100.0f;
                this.colors[i * 3 + 2] = StreamReader.readUnsignedByteOrMinus(inputStream) / 100.0f;

                factory.getObject(this.ids[i]);
            }
            inputStream.close();
        } catch (Exception e) {
        }

        // Any exception stops reading silently, yet loaded still turns true, leaving whatever
        // count and array entries were reached.
        this.loaded = true;
    }

    public final void activate(TextureCache cache) {
        for (int i = 0; i < this.count; i++) {
            ModelHolder model = this.factory.getObject(this.ids[i]);
            model.loadModel(true);
        }
    }

    /**
     * side picks the quarter turn: the part offset turns with the cell and the model gets a z
     * rotation of 0, 90, 180 or 270, so a part at offset x 7, y 0 lands at (x, y - 7), (x + 7, y),
     * (x, y + 7) and (x - 7, y) for sides 0 to 3. Any other side draws nothing.
     */
    public final void renderParts(Renderer3D renderer, SceneNode node, int side, float x, float y, float z) {
        for (int i = 0; i < this.count; i++) {
            ModelHolder model = null;

            if (side == 0) {
                model = this.factory.getObject(this.ids[i]);
                model.render(renderer, node,
                        x - this.offsets[i * 3 + 1],
                        y - this.offsets[i * 3],
                        z + this.offsets[i * 3 + 2],
                        0f, 0f, 0f);
            } else if (side == 1) {
                model = this.factory.getObject(this.ids[i]);
                model.render(renderer, node,
                        x + this.offsets[i * 3],
                        y - this.offsets[i * 3 + 1],
                        z + this.offsets[i * 3 + 2],
                        0f, 0f, 90f);
            } else if (side == 2) {
                model = this.factory.getObject(this.ids[i]);
                model.render(renderer, node,
                        x + this.offsets[i * 3 + 1],
                        y + this.offsets[i * 3],
                        z + this.offsets[i * 3 + 2],
                        0f, 0f, 180f);
            } else if (side == 3) {
                model = this.factory.getObject(this.ids[i]);
                model.render(renderer, node,
                        x - this.offsets[i * 3],
                        y + this.offsets[i * 3 + 1],
                        z + this.offsets[i * 3 + 2],
                        0f, 0f, 270f);
            }
        }
    }

    public final void unload() {
        this.ids = null;
        this.offsets = null;
        this.scales = null;
        this.colors = null;
        this.factory = null;
    }
}
