package agi.foundation.terrain;

import agi.foundation.ComponentLibrary;
import agi.foundation.TypeLiteral;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.Predicate;
import agi.foundation.coordinates.CartographicExtent;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * Contains metadata about which tiles are available in a quantized mesh tileset, allowing tile availability to be quickly ascertained without downloading.
 */
public class QuantizedMeshTilesetMetadata
{
    /**
     * Initializes a new instance.
     * @param bounds The geographic extent of the tileset.
     * @param minimumZoom The minimum level available in the tileset.
     * @param maximumZoom The maximum level available in the tileset.
     * @param availableTiles Contains a list of lists, where the outer list is indexed by level and each inner list contains a list of {@code QuantizedMeshTileRange}s.
     */
    public QuantizedMeshTilesetMetadata(@Nonnull CartographicExtent bounds, int minimumZoom, int maximumZoom, @Nonnull ArrayList<ArrayList<QuantizedMeshTileRange>> availableTiles)
    {
        if (bounds == null)
        {
            throw new ArgumentNullException("bounds");
        }
        if (availableTiles == null)
        {
            throw new ArgumentNullException("availableTiles");
        }

        // The license is checked before any field is stored.
        ComponentLibrary.getTerrainReaders().validateLicense();

        m_bounds = bounds;
        m_minimumZoom = minimumZoom;
        m_maximumZoom = maximumZoom;
        m_availableTiles = availableTiles;
        // There is one slot per entry of availableTiles, indexed by level, whatever minimumZoom
        // and maximumZoom say.
        m_tileRanges = new HierarchicalGridTree[m_availableTiles.size()];
        for (int level = 0; level < m_availableTiles.size(); ++level)
        {
            // The bounds start at 0, not at the first range, so the tree extent always includes
            // tile (0, 0). For ranges (5, 5, 9, 9) and (12, 3, 14, 4), the root is (0, 0, 14, 9).
            int minX = 0;
            int minY = 0;
            int maxX = 0;
            int maxY = 0;
            ArrayList<QuantizedMeshTileRange> tileRanges = m_availableTiles.get(level);
            // Only levels with more than seven ranges get a tree. Levels with seven or fewer keep
            // a null slot and are scanned linearly in isTileAvailable.
            if (tileRanges.size() > 7)
            {
                for (QuantizedMeshTileRange tileRange : tileRanges)
                {
                    minX = Math.min(minX, tileRange.getStartX());
                    minY = Math.min(minY, tileRange.getStartY());
                    maxX = Math.max(maxX, tileRange.getEndX());
                    maxY = Math.max(maxY, tileRange.getEndY());
                }

                HierarchicalGridTree<QuantizedMeshTileRange> tree = new HierarchicalGridTree<QuantizedMeshTileRange>(new TypeLiteral<QuantizedMeshTileRange>(){}, new PartitionExtent(minX, minY, maxX, maxY));
                for (QuantizedMeshTileRange tileRange : tileRanges)
                {
                    // Each range is indexed under its own extent, so a lookup only has to test the
                    // ranges stored near the point.
                    tree.add(new PartitionExtent(tileRange.getStartX(), tileRange.getStartY(), tileRange.getEndX(), tileRange.getEndY()), tileRange);
                }

                m_tileRanges[level] = tree;
            }
            else
            {
                m_tileRanges[level] = null;
            }
        }

    }

    /**
     * Checks whether the tile at a given level and position is available. Tiles outside the range from the minimum to the maximum zoom level are not available.
     * @param level The level of the tile to check for availability.
     * @param x The easterly tile number of the tile to check for availability.
     * @param y The northerly tile number of the tile to check for availability.
     * @return true if the tile is available, or false if it is not available.
     */
    public final boolean isTileAvailable(int level, final int x, final int y)
    {
        // Levels outside the minimum to maximum zoom are never available, even if availableTiles
        // has ranges for them, and neither are levels that availableTiles has no entry for.
        if (level > m_maximumZoom || level < m_minimumZoom || level >= m_tileRanges.length)
        {
            return false;
        }

        HierarchicalGridTree<QuantizedMeshTileRange> tree = m_tileRanges[level];
        if (tree != null)
        {
            QuantizedMeshTileRange[] inRange = {null};
            // The predicate rechecks containment, so a hit counts only when the point lies inside
            // a stored range. Only the returned boolean is used here.
            return tree.tryGetValue(x, y, new Predicate<QuantizedMeshTileRange>()
            {
                @Override
                public boolean invoke(QuantizedMeshTileRange range)
                {
                    return range.contains(x, y);
                }
            }, inRange);
        }
        else
        {
            // A null slot means a short list. An empty list returns false.
            ArrayList<QuantizedMeshTileRange> tileRanges = m_availableTiles.get(level);
            for (QuantizedMeshTileRange range : tileRanges)
            {
                if (range.contains(x, y))
                {
                    return true;
                }
            }

            return false;
        }
    }

    /**Gets the bounds of this tileset. */
    @Nonnull
    public final CartographicExtent getBounds()
    {
        return m_bounds;
    }

    /**Gets the minimum zoom level available in this tileset. */
    public final int getMinimumZoom()
    {
        return m_minimumZoom;
    }

    /**Gets the maximum zoom level available in this tileset. */
    public final int getMaximumZoom()
    {
        return m_maximumZoom;
    }

    /**Gets a list containing the tile ranges that are available in each level. */
    @Nonnull
    public final ArrayList<ArrayList<QuantizedMeshTileRange>> getAvailableTiles()
    {
        // This is the same list passed to the constructor. Trees were built from it at
        // construction, so later edits show up only for levels without a tree.
        return m_availableTiles;
    }

    @Nonnull
    private final CartographicExtent m_bounds;
    private final int m_minimumZoom;
    private final int m_maximumZoom;
    @Nonnull
    private final ArrayList<ArrayList<QuantizedMeshTileRange>> m_availableTiles;
    @Nonnull
    private final HierarchicalGridTree<QuantizedMeshTileRange>[] m_tileRanges;
}
