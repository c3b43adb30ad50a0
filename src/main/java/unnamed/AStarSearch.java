/*
 * Finds a grid route with A*, moving in eight directions at cost 1 per step into any cell whose
 * tile from Settings is in allowedTiles, with twice the Manhattan distance to the goal as the
 * estimate. Nodes live in nodeMap keyed by packed position. The open list is a binary min-heap of
 * those keys that reads fCost back through nodeMap, so a node must be stored before it is pushed.
 * setMapSize must run first, since a width or height of 0 rejects every neighbour. All state is
 * static, so one search must finish before the next starts.
 */
package unnamed;

import java.util.Hashtable;

public final class AStarSearch {
	
	/**
	 * Scratch buffers holding the route from its end back to the start; 96 slots fit the 95 steps
	 * the walk-back allows plus the final cell.
	 */
	private static short[] pathX = new short[96];
	private static short[] pathY = new short[96];

	private static short pathLength;

	public static Hashtable nodeMap = new Hashtable(96);
	private static boolean expansionCapped = false;
	
	public static void setMapSize(int width, int height) {
		mapWidth = width;
		mapHeight = height;
	}
	
	private static byte openMark = 1;
	private static byte closedMark = 2;

	private static short hCost = 0;
	private static int currentKey = 0;

	private static short curX = 0;
	private static short curY = 0;
	
	private static int neighborKey = 0;
	private static short nextX = 0;
	private static short nextY = 0;

	private static int goalKey = 0;
	private static short tentativeG = 0;
	private static short expandCount = 0;	 
	private static boolean goalReached = false;
	private static byte[][] neighborOffsets = new byte[][] {
			{0, -1}, {1, 0}, {0, 1}, {-1, 0},
			{1, -1}, {1, 1}, {-1, 1}, {-1, -1}
	};	
	
	private static int mapWidth = 0;
	private static int mapHeight = 0;

	public static int findPath(int startX, int startY, int goalX, int goalY, short[] pathXOut, short[] pathYOut, int[] allowedTiles) {
		// Returns 1 with the start as the whole path.
		if (startX == goalX && startY == goalY) {
			pathXOut[0] = (short)startX;
			pathYOut[0] = (short)startY;
			return 1;
		}

		goalReached = false;
		expansionCapped = false;
		expandCount = 0;

		// Bumping both marks by 2 makes states from earlier searches count as unvisited without
		// resetting nodes. When the byte wraps, the marks start again at 1 and 2, because a new
		// node's state 0 must not count as closed.
		openMark = (byte)(openMark + 2);	
		closedMark = (byte)(closedMark + 2);
		if (closedMark == 0) {
			openMark = 1;
			closedMark = 2;
		}
		heapSize = 0;

		// Node keys pack a position as (y << 16) + x
		currentKey = (startY << 16) + startX;
		goalKey = (goalY << 16) + goalX;

		nodeMap.clear();

		Node node = new Node();
		node.gCost = 0;
		node.fCost = 2;
		node.parentX = (short)startX;
		node.parentY = (short)startY;
		node.state = openMark;
		nodeMap.put(new Integer(currentKey), node);
		heapPush(currentKey);

		while (heapSize > 0 && !expansionCapped) {
			// The key splits back into x in the low 16 bits and y in the high bits; for example,
			// key 196613 gives x 5 and y 3.
			curX = (short)(currentKey = heapPop());
			curY = (short)(currentKey >> 16);

			node = (Node)nodeMap.get(new Integer(currentKey));

			// A node can sit in the heap several times after its cost improves; later copies are
			// skipped once the first has been expanded.
			if (node.state == closedMark)
				continue;

			if (currentKey == goalKey) {
				node.state = closedMark;
				goalReached = true;
				break;
			}

			// Stops after 97 expansions; with at most eight pushes each plus the start, the heap
			// needs at most 777 of its 1024 slots.
			if (expandCount > 96) {
				expansionCapped = true;
				break;
			}

			for (int dir = 0; dir < 8; dir++) {
				nextX = (short)(curX + neighborOffsets[dir][0]);
				nextY = (short)(curY + neighborOffsets[dir][1]);

				neighborKey = (nextY << 16) + nextX;
				// Cells outside the bounds from setMapSize are skipped before any node is created
				// for them.
				if (nextX >= mapWidth || nextY >= mapHeight || nextX < 0 || nextY < 0)
					continue;

				Integer neighborNodeKey = new Integer(neighborKey);
				Node neighbor;

				if (!nodeMap.containsKey(neighborNodeKey)) {
					neighbor = new Node();
					nodeMap.put(neighborNodeKey, neighbor);
				} else {
					neighbor = (Node)nodeMap.get(neighborNodeKey);
				}

				if (neighbor.state == closedMark)
					continue;

				int cost = stepCost(nextX, nextY, allowedTiles);
				if (cost == -1)
					continue;

				// Closed neighbours were already skipped, so an open node is only updated when the
				// new cost is lower.
				boolean isInOpenList = neighbor.state == openMark || neighbor.state == closedMark;
				tentativeG = (short)(node.gCost + cost);

				if (!isInOpenList || neighbor.gCost > tentativeG) {
					neighbor.parentX = curX;
					neighbor.parentY = curY;
					neighbor.gCost = tentativeG;

					// A neighbour at (2,2) with the goal at (5,6) gets hCost 2*(3+4) = 14.
					hCost = (short)(2 * (Math.abs(nextX - goalX) + Math.abs(nextY - goalY)));
					neighbor.fCost = (short)(tentativeG + hCost);

					heapPush(neighborKey);
					neighbor.state = openMark;
				}
			}

			expandCount++;
			node.state = closedMark;
		}

		pathLength = 0;
		// If the cap stopped the search, the route leads instead to the open node with the lowest
		// fCost; an emptied heap without the goal returns 0.
		if (goalReached || heapSize > 0) {
			int i = 0;
			short currentPathX = (short)goalX;
			int currentPathY = (short)goalY;

			if (!goalReached) {
				currentPathX = (short)(currentKey = heapPop());
				currentPathY = currentKey >> 16;
			}

			Integer pathNodeKey = new Integer((currentPathY << 16) + currentPathX);
			Node pathNode = (Node)nodeMap.get(pathNodeKey);

			// Only the start node is its own parent, so the walk stops there; a route cut at 95
			// steps does not begin at the start.
			while (currentPathX != pathNode.parentX || currentPathY != pathNode.parentY) {
				if (pathLength >= 95)
					break;

				pathX[pathLength] = currentPathX;
				pathY[pathLength] = (short)currentPathY;
				pathLength++;

				currentPathX = pathNode.parentX;
				currentPathY = pathNode.parentY;
				pathNodeKey = new Integer((currentPathY << 16) + currentPathX);
				pathNode = (Node)nodeMap.get(pathNodeKey);
			}

			pathX[pathLength] = currentPathX;
			pathY[pathLength] = (short)currentPathY;
			pathLength++;

			// Copies the path out in reverse, so it runs from the start.
			for (i = 0; i < pathLength; i++) {
				pathXOut[i] = pathX[pathLength - i - 1];
				pathYOut[i] = pathY[pathLength - i - 1];
			}

			return pathLength;
		}
		return 0;
	}

	private static int stepCost(int x, int y, int[] allowedTiles) {
		int tile = Settings.getCell(y * Settings.gridCols + x);

		for (int i = 0; i < allowedTiles.length; i++) {
			if (tile == allowedTiles[i]) {
				return 1;
			}
		}

		return -1;
	}

	// Binary min-heap of node keys ordered by fCost, 1-based
	private static int[] openHeap = new int[1024];
	private static int heapSize = 0;

	/**
	 * Sifts the new key up from the end while its fCost is below its parent's; equal costs stay
	 * below the earlier entry.
	 */
	private static void heapPush(int newKey) {
		int pos = ++heapSize;
		Node newNode = (Node)nodeMap.get(new Integer(newKey));

		while (pos != 1) {
			Node parentNode = (Node)nodeMap.get(new Integer(openHeap[pos >> 1]));

			if (newNode.fCost >= parentNode.fCost) {
				break;
			}

			openHeap[pos] = openHeap[pos >> 1];
			pos >>= 1;
		}

		openHeap[pos] = newKey;
	}

	/**
	 * Takes the root, which has the lowest fCost, then sinks the last key from the top toward the
	 * smaller child; the heap must not be empty.
	 */
	private static int heapPop() {
		int topKey = openHeap[1];
		int bottomKey = openHeap[heapSize];
		Node bottomNode = (Node)nodeMap.get(new Integer(bottomKey));

		heapSize--;
		int pos = 1;
		int childPos = 0;

		while (pos << 1 <= heapSize) {
			childPos = pos << 1;
			Node leftNode = (Node)nodeMap.get(new Integer(openHeap[childPos]));
			Node rightNode = (Node)nodeMap.get(new Integer(openHeap[childPos + 1]));	
			Node selectedNode = leftNode;

			// The right child is used only when it exists, that is, when childPos is below
			// heapSize.
			if (childPos < heapSize && leftNode.fCost > rightNode.fCost) {
				selectedNode = rightNode;
				childPos++;
			}

			if (bottomNode.fCost <= selectedNode.fCost) {
				break;
			}

			openHeap[pos] = openHeap[childPos];
			pos = childPos;
		}

		openHeap[pos] = bottomKey;
		return topKey;
	}
}
