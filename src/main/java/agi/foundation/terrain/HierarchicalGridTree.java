/*
 * Holds a single root node and the partition extent it covers, passing that extent down on every
 * call because nodes keep no extent of their own. Each node stores up to 16 items, then sends
 * further items into four quadrant children. An item whose box spans several quadrants is
 * therefore stored in each of them.
 */
package agi.foundation.terrain;

import agi.foundation.TypeLiteral;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.Predicate;
import agi.foundation.compatibility.annotations.Internal;

import javax.annotation.Nonnull;

/** Maintains a tree of hierarchical grid-tree nodes.
 *
 */
@Deprecated
@Internal
public class HierarchicalGridTree<T> {

  @Nonnull
  private HierarchicalGridTreeNode<T> m_root;

  @Nonnull
  private PartitionExtent m_extent;

  private final TypeLiteral<T> typeLiteralT;

  public HierarchicalGridTree(TypeLiteral<T> typeLiteralT, @Nonnull PartitionExtent extent) {
    this.typeLiteralT = typeLiteralT;
    if (extent == null) {
      throw new ArgumentNullException("extent");
    }

    m_extent = extent;
    m_root = new HierarchicalGridTreeNode<T>(typeLiteralT);
  }

  /**
   * value is a one-element output array: on success it holds the first item accepted by match,
   * with a node searched before its children, and on failure it holds the type's default.
   */
  @SuppressWarnings("SameParameterValue")
  public final boolean tryGetValue(double longitude, double latitude, @Nonnull Predicate<T> match, @Nonnull T[] value) {
    if (match == null) {
      throw new ArgumentNullException("match");
    }

    return m_root.tryGetValue(m_extent, longitude, latitude, match, value);
  }

  /**
   * The item is stored in every node whose extent intersects boundingBox, so a box lying wholly
   * outside the tree's extent adds nothing.
   */
  public final void add(@Nonnull PartitionExtent boundingBox, T value) {
    if (boundingBox == null) {
      throw new ArgumentNullException("boundingBox");
    }

    m_root.add(m_extent, boundingBox, value);
  }
}
