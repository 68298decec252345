/*
 * Caches M3G textures loaded from the resource archive by name, in two parallel arrays searched
 * linearly. On a miss it loads the image, wraps it in a Texture2D with repeat wrapping and the
 * filter from Settings, and appends it. A failed load is cached as null, so that name is not tried
 * again. The overlay path also draws a second image over the base and stores both textures on the
 * given mesh, and it rebuilds them on every call. clear drops the arrays, so the cache must not be
 * queried afterwards.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;

public final class TextureCache
{
	private Texture2D[] textures = null;
	private String[] keys = null;
	/**
	 * Number of filled slots; entries are only appended, so the 50-slot arrays cap the number of
	 * distinct names.
	 */
	private int count = 0;

	public TextureCache()
	{
		this.textures = new Texture2D[50];
		this.keys = new String[50];
		this.count = 0;
	}

	private int indexOf(String key)
	{
		// Linear scan comparing with compareTo; key must not be null.
		for (int i = 0; i < this.count; i++)
			if (key.compareTo(this.keys[i]) == 0)
				return i;

		return -1;
	}

	private Texture2D loadTexture(String name, boolean enableTransparency)
	{
		Texture2D texture = null;
		try
		{
			texture = createTexture(name, Settings.textureFilter, enableTransparency);
		}
		catch (Exception error)
		{
		}

		// The entry is stored even when it is null, so a failing name is cached as missing.
		this.textures[this.count] = texture;
		this.keys[this.count] = name;
		this.count++;

		return texture;
	}

	private Texture2D loadOverlaidTexture(String baseName, boolean enableTransparency, String overlayName, ModelMesh mesh)
	{
		Texture2D texture = null;
		try
		{
			texture = createOverlaidTexture(baseName, Settings.textureFilter, overlayName, mesh);
		}
		catch (Exception error)
		{
		}

		this.textures[this.count] = texture;
		// Cached under the base name only; a later call with the same base but another overlay or
		// mesh builds that mesh's textures and returns this entry.
		this.keys[this.count] = baseName;
		this.count++;

		return texture;
	}

	// Replaces fully transparent pixels with a solid fill colour.
	private static Image fillTransparent(Image source)
	{
		int[] colors = new int[source.getWidth() * source.getHeight()];
		source.getRGB(colors, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
		// Only pixels with zero alpha are replaced; partly transparent ones keep their colour, and
		// the result is built without alpha.
		for (int i = 0; i < colors.length; i++)
			if ((colors[i] & 0xFF000000) == 0)
				colors[i] = Settings.colorC;

		return Image.createRGBImage(colors, source.getWidth(), source.getHeight(), false);
	}

	private Texture2D createTexture(String name, int filter, boolean enableTransparency)
	{
		Texture2D texture = null;
		try
		{
			// With alpha support the image is used as is; otherwise transparent pixels are filled
			// before the RGBA image is built.
			if (enableTransparency)
				texture = new Texture2D(new Image2D(Image2D.RGBA, Settings.isAlphaSupported() ? Image.createImage(ResourceArchive.open(name)) : fillTransparent(Image.createImage(ResourceArchive.open(name)))));
			else
				texture = new Texture2D(new Image2D(Image2D.RGB, Image.createImage(ResourceArchive.open(name))));

			texture.setBlending(Texture2D.FUNC_REPLACE);
			texture.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
			// Only the base level is used, with no mipmaps; the image filter comes from the
			// caller.
			texture.setFiltering(Texture2D.FILTER_BASE_LEVEL, filter);

			// This one texture gets clamped wrapping on its second axis and a raw blending value
			// instead of replace.
			if (name.compareTo("/tex/r.png") == 0)
			{
				texture.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_CLAMP);
				texture.setBlending(224);
			}
		}
		catch (Exception error)
		{
			texture = null;
		}

		return texture;
	}

	// Builds the plain texture and a variant with the overlay drawn on top; both are stored on the mesh.
	private static Texture2D createOverlaidTexture(String baseName, int filter, String overlayName, ModelMesh mesh)
	{
		Texture2D texture = null;
		try
		{
			Image ship = Image.createImage(ResourceArchive.open(baseName));
			Image overlaidShip = Image.createImage(ship.getWidth(), ship.getHeight());
			// The base is first copied into a new mutable image so the overlay can be painted on
			// top without touching the base image.
			overlaidShip.getGraphics().drawImage(ship, 0, 0, 20);
			overlaidShip.getGraphics().drawImage(Image.createImage(ResourceArchive.open(overlayName)), 0, 0, 20);
			texture = new Texture2D(new Image2D(Image2D.RGB, overlaidShip));
			texture.setBlending(Texture2D.FUNC_REPLACE);
			texture.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
			texture.setFiltering(Texture2D.FILTER_BASE_LEVEL, filter);
			mesh.altTexture = texture;
			// The plain texture is the one returned. If the second build throws, altTexture is
			// already set while baseTexture is not.
			texture = new Texture2D(new Image2D(Image2D.RGB, ship));
			texture.setBlending(Texture2D.FUNC_REPLACE);
			texture.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
			texture.setFiltering(Texture2D.FILTER_BASE_LEVEL, filter);
			mesh.baseTexture = texture;
		}
		catch (Exception error)
		{
			error.printStackTrace();
			texture = null;
		}

		return texture;
	}

	public final Texture2D getTexture(String name, boolean enableTransparency)
	{
		int index = indexOf(name);

		if (index != -1)
			return this.textures[index];

		return loadTexture(name, enableTransparency);
	}

	/**
	 * enableTransparency has no effect on this path, and both textures are RGB.
	 */
	public final Texture2D getTexture(String baseName, boolean enableTransparency, String overlayName, ModelMesh mesh)
	{
		int index = indexOf(baseName);

		// The cached entry is the plain base texture; the mesh still gets its own overlaid pair.
		if (index != -1)
		{
			createOverlaidTexture(baseName, Settings.textureFilter, overlayName, mesh);
			return this.textures[index];
		}

		return loadOverlaidTexture(baseName, enableTransparency, overlayName, mesh);
	}

	public final void clear()
	{
		for (int i = 0; i < this.count; i++)
		{
			this.textures[i] = null;
			this.keys[i] = null;
		}

		this.textures = null;
		this.keys = null;
	}
}
