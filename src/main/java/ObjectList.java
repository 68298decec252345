/*
 * Builds one ModelHolder per line of the /lists/ol resource, each pointing at /objects/<line>. A
 * holder is loaded with the shared TextureCache only when getObject first asks for it.
 */
import java.io.IOException;
import java.io.InputStream;

public final class ObjectList {
	
	private ModelHolder[] objects = null;
	private TextureCache resources = null;
	private int count = 0;
	
	public ObjectList(TextureCache resources) {
		objects = new ModelHolder[50];
		this.resources = resources;
		loadList();
	}
	
	private void loadList() {
		objects[0] = null;
		int loadCount = 0;
		
		count = 0;
		try {
			InputStream listStream = getClass().getResourceAsStream("/lists/ol");
			String listFile = "";
			int lastChar = 0;
			// Reading stops at end of stream or at a zero byte, and text after the last newline
			// creates no entry.
			while ((lastChar = listStream.read()) > 0) {
				char nextChar = (char)lastChar;
				if (nextChar != '\n') listFile += nextChar;
				else {
					ModelHolder nextObject = new ModelHolder("/objects/" + listFile);
					objects[loadCount] = nextObject;
					listFile = "";
					++loadCount;
					++count;
				}
			}
			
			listStream.close();
		} catch (IOException e) { }
	}
	
	public final ModelHolder getObject(int objectId) {
		if (!objects[objectId].loaded) objects[objectId].load(resources);
		return objects[objectId];
	}
	
	public final void release() {
		// Only the count entries that loadList filled are unloaded.
		for (int i = 0; i < count; ++i) {
			objects[i].unload();
			objects[i] = null;
		}
		
		objects = null;
		resources = null;
	}
	
}
