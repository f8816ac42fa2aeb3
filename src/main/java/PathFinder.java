/**
 * Grid A* search over a byte map with four-way moves and unit step cost. findPath converts pixel
 * points to tiles and repeatedly takes the open node with the lowest f. expandNode scores each
 * walkable neighbour through relaxNeighbor, then moves the node to the closed list. Reaching the
 * goal tile rebuilds the route from parent links. The open and closed lists persist across calls
 * and are emptied only by setMap.
 */
public final class PathFinder {
	/**
	 * Only grid cells equal to this value, always 0 here, are walkable.
	 */
	private byte		passableValue;
	private int			mapWidth;
	private int			mapHeight;
	/**
	 * Indexed grid[x][y], with x below mapWidth and y below mapHeight.
	 */
	private byte[][]	grid;
	private int			targetX;
	private int			targetY;
	public ObjectList	closedList;
	public ObjectList	openList;
	public ObjectList	pathList;

	public PathFinder() {
		this.closedList = new ObjectList();
		this.openList = new ObjectList();
		this.pathList = new ObjectList();
		this.passableValue = 0;
		this.mapWidth = 0;
		this.mapHeight = 0;
	}

	public final void setMap(byte[][] grid, int width, int height) {
		this.grid = grid;
		this.mapWidth = width;
		this.mapHeight = height;
		this.closedList.clear();
		this.openList.clear();
	}

	/**
	 * Arguments are pixels, y before x. Returns up to 50 tile steps {x, y} from after the start to
	 * the goal (the first 50 of a longer path), with unused rows left at {0, 0}. Returns null when
	 * the open list runs dry.
	 */
	public final int[][] findPath(int startY, int startX, int endY, int endX) {
		final PathNode start = new PathNode();
		start.y = toTileY(startY);
		start.x = toTileX(startX);
		this.targetX = toTileX(endX);
		this.targetY = toTileY(endY);
		final int[][] path = new int[50][2];
		start.gCost = 0;
		start.hCost = heuristic(start.x, start.y);
		start.fCost = start.gCost + start.hCost;
		// The start tile enters the open list without a walkability check.
		this.openList.add(start);
		PathNode current;
		while ((current = pollLowestF()) != null) {
			if (current.x == toTileX(endX) && current.y == toTileY(endY)) {
				// walk back from the goal to the node after the start
				this.pathList.add(current);
				// If the start is already the goal, its parent is null and the result holds the
				// start tile in row 0.
				for (PathNode node = current; node.parent != null && (node = node.parent) != start;) {
					this.pathList.add(node);
				}
				int index = 0;
				// pathList runs goal-first, so reading it backwards gives start-to-goal order.
				for (int i = this.pathList.size - 1; i >= 0 && index < path.length; i--) {
					final PathNode pathNode = (PathNode) this.pathList.get(i);
					path[index][0] = pathNode.x;
					path[index][1] = pathNode.y;
					++index;
				}
				this.pathList.clear();
				return path;
			}
			this.expandNode(current);
		}
		return null;
	}

	private void expandNode(final PathNode current) {
		int x;
		int y;
		if (this.isWalkable(x = current.x - 1, y = current.y)) {
			this.relaxNeighbor(current, x, y);
		}
		if (this.isWalkable(x = current.x + 1, y = current.y)) {
			this.relaxNeighbor(current, x, y);
		}
		if (this.isWalkable(x = current.x, y = current.y - 1)) {
			this.relaxNeighbor(current, x, y);
		}
		if (this.isWalkable(x = current.x, y = current.y + 1)) {
			this.relaxNeighbor(current, x, y);
		}
		// The node is closed only after its neighbours are scored; after that, the first open
		// entry at its tile is removed.
		this.closedList.add(current);
		for (int i = 0; i < this.openList.size; ++i) {
			if (((PathNode) this.openList.get(i)).x == current.x && ((PathNode) this.openList.get(i)).y == current.y) {
				this.openList.removeAt(i);
				return;
			}
		}
	}

	private void relaxNeighbor(final PathNode current, final int x, final int y) {
		PathNode currentNode = null;
		// Every move costs 1, so gCost counts steps from the start.
		final int newCost = current.gCost + 1;
		if (!this.isClosed(x, y)) {
			if ((currentNode = this.findOpenNode(x, y)) != null) {
				// An open entry is re-parented only on a strictly cheaper route: with
				// current.gCost 3, an entry at gCost 5 drops to 4 and its fCost to 4 plus hCost.
				if (currentNode.gCost <= newCost) {
					return;
				}
				currentNode.parent = current;
				currentNode.gCost = newCost;
				currentNode.fCost = newCost + currentNode.hCost;
			} else {
				currentNode = new PathNode();
				currentNode.parent = current;
				currentNode.gCost = newCost;
				currentNode.hCost = this.heuristic(x, y);
				currentNode.fCost = currentNode.gCost + currentNode.hCost;
				currentNode.x = x;
				currentNode.y = y;
				this.openList.add(currentNode);
			}
		}
	}

	private PathNode findOpenNode(final int x, final int y) {
		for (int i = 0; i < this.openList.size; ++i) {
			if (((PathNode) this.openList.get(i)).x == x && ((PathNode) this.openList.get(i)).y == y) {
				return (PathNode) this.openList.get(i);
			}
		}
		return null;
	}

	private boolean isClosed(final int x, final int y) {
		for (int i = 0; i < this.closedList.size; ++i) {
			if (((PathNode) this.closedList.get(i)).x == x && ((PathNode) this.closedList.get(i)).y == y) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Scans without removing; on equal fCost the earlier list entry wins because the test is
	 * strict.
	 */
	private PathNode pollLowestF() {
		PathNode currentNode = null;
		int lowest = 1234567;
		for (int i = 0; i < this.openList.size; ++i) {
			if (((PathNode) this.openList.get(i)).fCost < lowest) {
				lowest = ((PathNode) this.openList.get(i)).fCost;
				currentNode = (PathNode) this.openList.get(i);
			}
		}
		return currentNode;
	}

	/**
	 * Manhattan distance to the goal tile, which never overestimates with four-way unit steps.
	 */
	private int heuristic(final int x, final int y) {
		return Math.abs(this.targetX - x) + Math.abs(this.targetY - y);
	}

	/**
	 * Integer division, so with a divisor of 16, pixel 40 lands in tile 2.
	 */
	private static int toTileX(final int pixelX) {
		return pixelX / GameCanvas.tileFlagsB[0];
	}

	private static int toTileY(final int pixelY) {
		return pixelY / GameCanvas.tileFlagsA[0];
	}

	/**
	 * Out-of-range tiles count as blocked, so the map edge needs no border cells.
	 */
	private boolean isWalkable(final int i, final int j) {
		if (j < 0 || j >= this.mapHeight) {
			return false;
		}
		if (i < 0 || i >= this.mapWidth) {
			return false;
		}
		if (this.grid[i][j] == this.passableValue) {
			return true;
		}
		return false;
	}
}
