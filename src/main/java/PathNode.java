/**
 * Search node: tile, costs with f = g + h, and parent link.
 */
public final class PathNode {
	public int fCost;
	public int gCost;
	public int hCost;
	public int x;
	public int y;
	public PathNode parent;
}
