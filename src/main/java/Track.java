/**
 * Path through a TileMap, held as an array of waypoints indexed by the ownerId and targetId of its
 * cells, each paired with a distance value read from the map at that point. Construction builds
 * the nodes, optionally jitters them at random, then computes distances, so the distances reflect
 * the jittered positions. nodeAt returns the first non-null node whose distance lies beyond a
 * query distance plus a small look-ahead, wrapping to node 0 when none does.
 */
public final class Track
{
	private Vec2[] nodes = null;
	private float[] distances = null;
	private TileMap grid = null;

	public Track(TileMap level)
	{
		this(level, false);
	}

	public Track(TileMap level, boolean clean)
	{
		this.grid = level;
		buildNodes(clean);
	}

	private void buildNodes(boolean clean)
	{
		try
		{
			GridCell tile = null;
			// Node count comes from the map's pathIndex; indices that no cell claims stay null.
			this.nodes = new Vec2[this.grid.pathIndex];
			for (int col = 0; col < this.grid.width; col++)
				for (int row = 0; row < this.grid.height; row++)
					if (((tile = this.grid.getTile(col, row)) != null) && (tile.ownerId >= 0))
					{
						// A cell's target node gets the same edge point as its owner node.
						this.nodes[tile.ownerId] = new Vec2();
						this.grid.getEdgePoint(col, row, this.nodes[tile.ownerId]);
						if (tile.targetId >= 0)
						{
							this.nodes[tile.targetId] = new Vec2();
							this.grid.getEdgePoint(col, row, this.nodes[tile.targetId]);
						}
					}

			if (!clean)
				for (int i = 0; i < this.nodes.length; i++)
					jitter(i);

			computeDistances();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

	private void computeDistances()
	{
		// Null nodes take the previous distance plus 1e-6, which keeps them in order. The later
		// pass replaces a drop with the mean of its neighbours, so 1, 3, 2, 5 becomes 1, 3, 4, 5,
		// while a drop at the last node only gains 1.
		this.distances = new float[this.nodes.length];
		for (int i = 0; i < this.nodes.length; i++)
			if (this.nodes[i] == null)
				this.distances[i] = ((i > 0 ? this.distances[(i - 1)] : 0.0F) + 0.000001F);
			else
				this.distances[i] = this.grid.getDistanceAt(this.nodes[i].getX(), this.nodes[i].getY(), true);

		// smooth out distances that go backwards
		for (int i = 0; i < this.nodes.length; i++)
			if ((i > 0) && (this.distances[i] < this.distances[(i - 1)]))
				if (i < this.nodes.length - 1)
					this.distances[i] = ((this.distances[(i - 1)] + this.distances[(i + 1)]) / 2.0F);
				else
					this.distances[i] = (this.distances[i] + 1.0F);
	}

	private void setNodePosition(int index, float x, float y)
	{
		this.nodes[index].set(x, y);
	}

	public final Vec2 nodeAt(float distance, int difficulty)
	{
		float overlap = 0.025F;
		if (difficulty == 0)
			overlap = 0.012F;
		else if (difficulty == 1)
			overlap = 0.018F;
		else if (difficulty == 2)
			overlap = 0.02F;

		// first node lying beyond the given distance plus a look-ahead, wrapping around
		int i = 0;
		// The look-ahead is overlap * 42 / node count, so with 42 nodes at difficulty 0 it is
		// 0.012.
		while ((i < this.nodes.length) && ((this.distances[i] < distance + overlap * 42.0F / this.nodes.length) || (this.nodes[i] == null)))
			i++;

		// The loop ends past the array only at i equal to the length, so the wrap always yields
		// node 0.
		if (i >= this.nodes.length)
			i -= this.nodes.length;

		return this.nodes[i];
	}

	public final Vec2 nodeAt(float distance)
	{
		float overlap = 0.025F;
		int i = 0;
		while ((i < this.nodes.length) && ((this.distances[i] < distance + overlap * 42.0F / this.nodes.length) || (this.nodes[i] == null)))
			i++;

		if (i >= this.nodes.length)
			i -= this.nodes.length;

		return this.nodes[i];
	}

	private void jitter(int index)
	{
		if (this.nodes[index] == null)
			return;

		float MAX_JITTER = 0.07F;

		if (Settings.getDifficulty() == 0)
			MAX_JITTER = 0.1F;

		// Each axis moves by its own offset in (-MAX_JITTER, MAX_JITTER] times 14: up to 0.98, or
		// 1.4 at difficulty 0.
		setNodePosition(index, this.nodes[index].getX() + (MAX_JITTER - KORa.rand.nextFloat() * MAX_JITTER * 2.0F) * 14.0F, this.nodes[index].getY() + (MAX_JITTER - KORa.rand.nextFloat() * MAX_JITTER * 2.0F) * 14.0F);
	}
}
