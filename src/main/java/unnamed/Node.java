package unnamed;

//Represents a node within the pathfinding system
final class Node {
	/**
	 * parentX and parentY equal the node's own position only for the start node.
	 */
	public short parentX;  //X-coordinate of the parent node
	public short parentY;  //Y-coordinate of the parent node
	public short fCost;    //Total moving cost (g + estimated cost)
	public short gCost;    //Moving cost from the starting node
	public byte state;     //open or closed mark of the current search, other values mean unvisited
}
