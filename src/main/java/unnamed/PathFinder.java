package unnamed;

import java.util.Vector;

/**
 * This class provides static methods for finding a path between two cells using the A* algorithm.
 * We also implement a path caching system to improve the efficiency of our algorithm.
 */
public class PathFinder
{
    //grid dimensions
    private static short gridWidth = 0, gridHeight = 0;
    //the cells of the grid, indexed [y][x]; null where no path can lead
    private static LinkedCell[][] tileGrid = null;
    //list of cached paths
    private static Vector pathCache = new Vector();
    /**
     * -1 means no grid has been built yet; findPath rebuilds whenever this differs from the map's
     * stage id.
     */
    public static int cachedVersion = -1;
    
    //private ctor, this class only has static methods.
    private PathFinder()
    {
    }

    /**
     * Makes a cell for every unblocked tile, then keeps only the cells reachable from the player's
     * tile, so searches and inBounds ignore unreachable areas. All cached paths are dropped
     * because they hold cells of the old grid.
     */
    public static void rebuildGrid()
    {
        gridWidth = (short) GameMap.getInstance().mapWidth2;
        gridHeight = (short) GameMap.getInstance().mapHeight2;
        cachedVersion = GameMap.getInstance().getStageId();
        pathCache.removeAllElements();

        tileGrid = new LinkedCell[gridHeight][gridWidth];

        for (int y = 0; y < gridHeight; y++)
        {
            for (int x = 0; x < gridWidth; x++)
            {
                if (isTileValid(x, y))
                {
                    tileGrid[y][x] = new LinkedCell(x, y);
                }
            }
        }

        // If the fill throws, the grid keeps every unblocked cell, because it is only replaced
        // after the fill returns.
        try
        {
            //keep only the cells reachable from the player's position
            LinkedCell tempcell = null;
            Vector v = floodFill(GameState.player.tileX, GameState.player.tileY);
            int size = v.size();
            tileGrid = new LinkedCell[gridHeight][gridWidth];

            for (int j = 0; j < size; j++)
            {
                tempcell = (LinkedCell) v.elementAt(j);
                tileGrid[tempcell.y][tempcell.x] = tempcell;
            }
            v.removeAllElements();
            v = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Collects every cell connected to (x, y) through neighbors and returns the closed list. The
     * start tile must have a cell.
     */
    public static Vector floodFill(int x, int y)
    {
        int size = 0, i = 0;
        LinkedCell openItem = null, cell = null;
        Vector connected = null;

        SortedItemList openList = new SortedItemList();
        SortedItemList closedList = new SortedItemList();

        //mark the start cell as the opened cell.
        openList.insertSorted(tileGrid[y][x]);

        //continue while the opened list contains items.
        while (!openList.isEmpty())
        {
            //get the next opened cell.
            openItem = openList.removeLast();
            //insert this cell in the closed list.
            closedList.insertSorted(openItem);

            //get the connected cells of this cell.
            connected = neighbors(openItem);
            size = connected.size();
            for (i = 0; i < size; i++)
            {
                cell = (LinkedCell) connected.elementAt(i);

                //if the cell is already in the opened list or the
                //closed list, simpley skip it.
                if (!openList.contains(cell) && !closedList.contains(cell))
                {
                    openList.insertSorted(cell);
                }
            }
        }
        connected = null;

        return closedList;
    }
    
    /**
 * Finds a path between two cells of the grid. The grid is rebuilt first if
 * the map has changed.
 * 
 *  If a cached path runs through both cells, the part between them is
 *  returned. Otherwise the path is calculated with the A* algorithm, stored
 *  in the cache (replacing a cached path if the cache is full) and a copy
 *  of it is returned.
 *  
 * @return the path found, or null if the destination is not a reachable cell or no path was found.
 */
    public static Vector findPath(int scell, int scellY, int ecellX, int ecellY)
    {
        // Rebuilds on first use and on stage change. Only the end cell is checked, so the start
        // must be a reachable cell of the grid.
        if ((cachedVersion == -1 || cachedVersion != GameMap.getInstance()
                .getStageId()))
        {
            rebuildGrid();
        }
        if (!inBounds(ecellX, ecellY))
        {
            return null;
        }
        
        
        //try to find a path between the source and dest cells that
        //within an existing path.
        Vector temppath = findCachedPath(tileGrid[scellY][scell], tileGrid[ecellY][ecellX]), path;
        
        //check if a path was found (i.e. it exists in the cache)
        if (temppath == null)
        {
            //calculate a path between the two cells.
            temppath = aStarSearch(tileGrid[scellY][scell], tileGrid[ecellY][ecellX]);
            //check if a path was found.
            if (temppath != null)
            {
                //drop the cached paths this one covers, then cache it
                if (!cachePath(temppath))
                {
                    //if there is still room, just add the path
                    if (pathCache.size() < 8)
                    {
                        pathCache.addElement(temppath);
                    }
                    //otherwise a cached path has to be replaced
                    else
                    {
                        evictPath(temppath);
                    }
                }
                //and finally, return a copy of the path
                path = copyPath(temppath);
                temppath = null;

                return path;
            }
            else
            {
                return null;
            }
        }
        else
        {
            // A cache hit is already a new vector from findCachedPath, and a miss returns a copy,
            // so callers can change the list without touching the cache. The cells themselves are
            // shared.
            return temppath;
        }
    }

/**
 * Looks for a cached path that contains both the source and the destination
 * cell.
 *
 *  If such a path exists and the source cell precedes the destination cell,
 *  the cells between them are copied in order; otherwise they are copied in
 *  reverse order.
 *
 * @param start - the starting cell.
 * @param dest - the ending cell.
 * @return a portion of an existing path, or null if no cached path contains both cells.
 */
    private static Vector findCachedPath(LinkedCell start, LinkedCell dest)
    {
        //the path being examined
        Vector tempPath = null;
        //the positions (in the path being examined) of the source and dest cells.
        int i = -1, j = -1;
        //iterate through all of the paths in the cache
        int pathSize = pathCache.size();
        // Takes the first cached path holding both cells. E.g. cached [A, B, C, D] with start D
        // and dest B gives [D, C, B]; both ends are included, and start == dest gives one cell.
        for (int x = 0; x < pathSize; x++)
        {

            tempPath = (Vector) pathCache.elementAt(x);
            //retrieve the position of the dest cell in the current path
            j = tempPath.indexOf(dest);
            if (j != -1)
            {
                //retrieve the position of the source cell in the current path
                i = tempPath.indexOf(start);
                if (i != -1)
                {
                    Vector path = new Vector();

                    //if the source cell preceeds (i.e. comes first in the path) the dest cell
                    if (i < j)
                    {
                        //copy the elements between the source and dest cells (in order) into path
                        for (int k = i; k <= j; k++)
                        {
                            path.addElement(tempPath.elementAt(k));
                        }
                    }
                    //otherwise the dest cell preceeds the source cell
                    else
                    {
                        //copy the elements between the source and dest cells (in reverse order) into path
                        for (int k = i; k >= j; k--)
                        {
                            path.addElement(tempPath.elementAt(k));
                        }
                    }
                    return path;
                }
            }
        }
        return null;
    }

/**
 * Removes the cached paths that are shorter than the given path and whose
 * first and last cells both lie on it. If any were removed, the given path
 * is added to the cache.
 *  
 * @param subPath the full path.
 * @return always false.
 */
    private static boolean cachePath(Vector subPath)
    {
        //whether any cached path was removed
        boolean deleteChosenPaths = false;
        Vector tempPath = null;

        int subPathSize = subPath.size();
        int pathSize = pathCache.size();

        try
        {
            //iterate through all of the current paths
            int i = 0;
            while (i < pathSize)
            {
                //get the path in the cache
                tempPath = (Vector) pathCache.elementAt(i);
                // A cached path is dropped only if it is strictly shorter and both of its ends lie
                // on the new path; its middle cells are not checked.
                if (subPathSize > tempPath.size()
                        && subPath.contains(tempPath.elementAt(0))
                        && subPath.contains(tempPath.elementAt(tempPath.size() - 1)))
                {
                    pathSize--;
                    deleteChosenPaths = true;
                    pathCache.removeElementAt(i);
                    // No increment after a removal, since the next path has shifted into index i.
                    continue;
                }
                i++;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }

        if (deleteChosenPaths)
        {
            pathCache.addElement(subPath);
        }

        return false;
    }

/**
 * Replaces a cached path with the given one: the last cached path that is
 * shorter than the first cached path, or the first one if there is none.
 *  
 * @param longPath the path to cache.
 */
    private static void evictPath(Vector longPath)
    {
        //i - index of the path to replace
        byte i = 0;
        int longestValue = ((Vector) pathCache.elementAt(i)).size();

        // Needs 8 cached paths. Every path is compared with the first one's size, which is never
        // updated, so the last shorter path wins: sizes 9, 4, 6, 12, 9, 9, 9, 9 pick index 2.
        for (byte j = 1; j < 8; j++)
        {
            Vector tempPath = (Vector) pathCache.elementAt(j);
            if (tempPath.size() < longestValue)
            {
                i = (byte) j;
            }
        }

        pathCache.removeElementAt(i);
        pathCache.addElement(longPath);
    }

/**
 * Searches a path from origin to goal with the A* algorithm.
 * 
 * The cost of a cell is its movement cost from the origin (10 per straight
 * step, 14 per diagonal step); the heuristic is the manhattan distance to
 * the goal. Each cell keeps its parent in next, so the path is built by
 * following the parents back from the goal.
 *
 * @return the path or null if none found
 */
    private static Vector aStarSearch(LinkedCell origin, LinkedCell goal)
    {
        int size = 0, i = 0, cost = 0;
        LinkedCell openCell = null, neighbourCell = null;
        Vector neighbours = null, path = null;
        //opened and closed lists of cells
        SortedItemList opened = new SortedItemList();
        SortedItemList closed = new SortedItemList();

        //set the origin parent cell to null always
        origin.next = null;
        // offsetX holds a cell's cost from the origin and offsetY its heuristic. Clearing next
        // makes buildPath stop at the origin.
        origin.setOffsetY(heuristic(origin, goal));

        //add the origin cell to the opened list
        opened.insertSorted(origin);
        //continue until goal cell is found or no cells are in the opened list.
        while (!opened.isEmpty())
        {
            openCell = opened.removeLast();
            //if the openCell is the finish cell, goal is
            //found and no further processing is required
            if (openCell.isSame(goal))
            {
                path = buildPath(openCell);
                break;
            }
            //add the openCell to the closed list.
            closed.insertSorted(openCell);
            //get all the openCell neighbour cells
            neighbours = neighbors(openCell);

            //process all the neighbour cells of the openCell.
            size = neighbours.size();
            for (i = 0; i < size; i++)
            {
                //get the neighbour cell.
                neighbourCell = (LinkedCell) neighbours.elementAt(i);
                //get the movement cost from the origin cell to this neighbour cell
                cost = movementCost(openCell, neighbourCell);
                //if the cell is already in the closed list
                if (closed.contains(neighbourCell))
                {
                    // A closed cell reached more cheaply is reopened, so its parent and cost can
                    // still improve.
                    if (cost < neighbourCell.offsetX)
                    {
                        //a cheaper way was found: take openCell as the new parent
                        neighbourCell.next = openCell;
                        neighbourCell.offsetX = cost;
                        //move the cell back from the closed list to the opened list
                        closed.removeElement(neighbourCell);
                        opened.insertSorted(neighbourCell);
                    }
                }
                else // cell is not in the closed list
                {
                    // check if the current position is already in the opened list.
                    if (opened.contains(neighbourCell))
                    {
                        if (cost < neighbourCell.offsetX)
                        {
                            //a cheaper way was found: take openCell as the new parent
                            neighbourCell.next = openCell;
                            neighbourCell.offsetX = cost;
                            //resort vector
                            opened.resort(neighbourCell);
                        }
                    }
                    else
                    {
                        // if current position not in opened list, mark the
                        // current cell as the parent of
                        // the current position and store the path cost for it.
                        // calculate it's cost as well and insert into the opened list
                        neighbourCell.setOffset(cost, heuristic(neighbourCell, goal));
                        neighbourCell.next = openCell;
                        // we add it into the opened list.
                        opened.insertSorted(neighbourCell);
                        neighbourCell = null;
                    }
                }
            }
        }
        //release the lists.
        opened.removeAllElements();
        opened = null;
        closed.removeAllElements();
        closed = null;
        if (neighbours != null)
        {
            neighbours.removeAllElements();
            neighbours = null;
        }

        return path;
    }

/**
 * Calculates the movement cost of reaching an adjacent cell: the cost of the
 * origin cell plus 14 for a diagonal step or 10 for a straight step.
 * 
 * @param origin  - the source cell
 * @param dest  - the destination cell (adjacent to the source)
 * @return the movement cost value.
 */
    private static int movementCost(LinkedCell origin, LinkedCell dest)
    {
        // E.g. an origin cost of 20 gives 34 for a diagonal step and 30 for a straight one.
        return origin.offsetX + (((origin.x != dest.x) && (origin.y != dest.y)) ? 14 : 10);
    }

/**
 * Calculates the simple manhattan heuristic value between the origin and goal cells.
 * 
 * @param origin the start cell.
 * @param end the end cell.
 * @return the calculated heuristic value.
 */
    private static int heuristic(LinkedCell origin, LinkedCell end)
    {
        // Counts 1 per cell while steps cost 10 or 14, so it never exceeds the real remaining
        // cost.
        return Math.abs(origin.x - end.x) + Math.abs(origin.y - end.y);
    }

/**
 * Builds the path to the finish cell by getting all the parent cells of the goal and reversing the order of the list.
 * 
 * @return the built path.
 */
    private static Vector buildPath(LinkedCell cell)
    {
        LinkedCell tempcell = cell;
        Vector path = new Vector();

        // Inserting at the front turns the goal-to-origin parent chain into origin-to-goal order.
        while (tempcell != null)
        {
            //each time build the child list with the parents
            path.insertElementAt(tempcell, 0);
            tempcell = ((LinkedCell) tempcell).next;
        }

        return path;
    }

/**
 * Finds all the neighbours of the specified cell.
 *
 * @param cell to get neighbours of.
 * @return list of neighbouring cells.
 */
    public static Vector neighbors(LinkedCell cell)
    {
        int x = cell.x, y = cell.y;
        Vector temp = new Vector();

        // The flags record which straight neighbours have cells. A diagonal is taken only when
        // both straight cells beside it exist, so a path never cuts the corner of a blocked or
        // unreachable tile.
        boolean isUpBound = false, isDownBound = false, isLeftBound = false, isRightBound = false;

        //check the vertical and horizontal neighbour cells
        if (inBounds(x, y - 1))
        {
            isUpBound = true;
            temp.addElement(tileGrid[y - 1][x]);
        }
        if (inBounds(x, y + 1))
        {
            isDownBound = true;
            temp.addElement(tileGrid[y + 1][x]);
        }
        if (inBounds(x - 1, y))
        {
            isLeftBound = true;
            temp.addElement(tileGrid[y][x - 1]);
        }
        if (inBounds(x + 1, y))
        {
            isRightBound = true;
            temp.addElement(tileGrid[y][x + 1]);
        }

        //check the diagonal neighbours, only when both adjacent straight neighbours exist
        if (isUpBound && isLeftBound && inBounds(x - 1, y - 1))
        {
            temp.addElement(tileGrid[y - 1][x - 1]);
        }
        if (isUpBound && isRightBound && inBounds(x + 1, y - 1))
        {
            temp.addElement(tileGrid[y - 1][x + 1]);
        }
        if (isDownBound && isLeftBound && inBounds(x - 1, y + 1))
        {
            temp.addElement(tileGrid[y + 1][x - 1]);
        }
        if (isDownBound && isRightBound && inBounds(x + 1, y + 1))
        {
            temp.addElement(tileGrid[y + 1][x + 1]);
        }

        return temp;
    }

/**
 * Returns whether or not the tile at a specified x, y index is "valid" (i.e. not an obstacle).
 * 
 * @param x - x index of the tile.
 * @param y - y index of the tile.
 * @return whether or not the tile is valid.
 */
    private static boolean isTileValid(int x, int y)
    {
        // Used while building, before the grid exists; inBounds takes over once it does.
        return x >= 0 && y >= 0 && x < gridWidth && y < gridHeight && !GameMap.getInstance().isBlocked(x, y);
    }

/**
 * Returns whether or not a tile is within the bounds of the grid and has a cell.
 * 
 * @param x - x index of the tile.
 * @param y - y index of the tile.
 * @return whether or not the tile is valid.
 */
    private static boolean inBounds(int x, int y)
    {
        // After rebuildGrid, a null cell means a blocked or unreachable tile.
        return x >= 0 && y >= 0 && x < gridWidth && y < gridHeight && tileGrid[y][x] != null;
    }

/**
 * Returns a direct copy of the entire path provided.
 * 
 * @param source - the path to be copied.
 * @return the copied path.
 */
    private static Vector copyPath(Vector source)
    {
        Vector path = new Vector(source.size());

        for (int i = 0, size = source.size(); i < size; i++)
        {
            path.addElement(source.elementAt(i));
        }
        return path;
    }
}
