package agi.foundation.terrain;

import agi.foundation.TypeLiteral;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.Predicate;
import agi.foundation.compatibility.TypeHelper;
import agi.foundation.compatibility.annotations.Internal;

import javax.annotation.Nonnull;

/** A hierarchical gridtree node, which is a hierarchical dictionary searchable by latitude and longitude.
 *
 */
@Deprecated
@Internal
public class HierarchicalGridTreeNode<T> {

  /**
   * A node holds up to 16 items before further items go to its four children.
   */
  private static final int MaxNodeCapacity = 16;

  private T[] m_storage;

  private HierarchicalGridTreeNode<T> m_southWestNode;
  private HierarchicalGridTreeNode<T> m_northWestNode;
  private HierarchicalGridTreeNode<T> m_southEastNode;
  private HierarchicalGridTreeNode<T> m_northEastNode;

  private int m_count;

  private final TypeLiteral<T> typeLiteralT;

  @Deprecated
  @Internal
  public HierarchicalGridTreeNode(TypeLiteral<T> typeLiteralT) {
    this.typeLiteralT = typeLiteralT;
    @SuppressWarnings("unchecked") T[] array = (T[]) new Object[MaxNodeCapacity];
    m_storage = array;

    m_southWestNode = null;
    m_northWestNode = null;
    m_southEastNode = null;
    m_northEastNode = null;

    m_count = 0;
  }

  @Deprecated
  @Internal
  public final boolean tryGetValue(@Nonnull PartitionExtent thisExtent, double longitude, double latitude, @Nonnull Predicate<T> match, @Nonnull T[] value) {
    if (thisExtent == null) {
      throw new ArgumentNullException("thisExtent");
    }
    if (match == null) {
      throw new ArgumentNullException("match");
    }

    // If this subtree does not even contain the point of interest, there is no reason to continue.
    if (!thisExtent.isPointInside(longitude, latitude)) {
      value[0] = TypeHelper.defaultValue(typeLiteralT);
      return false;
    }

    // See if the items in this node are a match
    for (int i = 0; i < m_count; ++i) {
      T item = m_storage[i];
      if (match.invoke(item)) {
        value[0] = item;
        return true;
      }
    }
    // Reset before searching the children so that a false result leaves the default in value[0].
    value[0] = TypeHelper.defaultValue(typeLiteralT);

    // Keep looking in the children, if possible.
    if (m_southWestNode == null) {
      return false;
    }

    return m_southWestNode.tryGetValue(thisExtent.getSouthWest(), longitude, latitude, match, value) ||
    m_northWestNode.tryGetValue(thisExtent.getNorthWest(), longitude, latitude, match, value) ||
    m_southEastNode.tryGetValue(thisExtent.getSouthEast(), longitude, latitude, match, value) ||
    m_northEastNode.tryGetValue(thisExtent.getNorthEast(), longitude, latitude, match, value);
  }

  @Deprecated
  @Internal
  public final void add(
    @Nonnull PartitionExtent thisExtent,
    @Nonnull PartitionExtent boundingBox,
    T value) {
    if (thisExtent == null) {
      throw new ArgumentNullException("thisExtent");
    }
    if (boundingBox == null) {
      throw new ArgumentNullException("boundingBox");
    }

    // If this extent does not intersect the bounding box, then it should not be added here or in any of the children.
    if (!thisExtent.intersects(boundingBox)) {
      return;
    }

    // Items already stored stay here when the node fills. Later items go to every child whose
    // quadrant intersects the box, so one item may be stored in several children.
    if (m_count != MaxNodeCapacity) {
      // There is still room in this node, so add the item here.
      m_storage[m_count++] = value;
    } else {
      // There is no more room here, so add it to the children.
      if (m_southWestNode == null) {
        m_southWestNode = new HierarchicalGridTreeNode<T>(typeLiteralT);
        m_northWestNode = new HierarchicalGridTreeNode<T>(typeLiteralT);
        m_southEastNode = new HierarchicalGridTreeNode<T>(typeLiteralT);
        m_northEastNode = new HierarchicalGridTreeNode<T>(typeLiteralT);
      }

      m_southWestNode.add(thisExtent.getSouthWest(), boundingBox, value);
      m_northWestNode.add(thisExtent.getNorthWest(), boundingBox, value);
      m_southEastNode.add(thisExtent.getSouthEast(), boundingBox, value);
      m_northEastNode.add(thisExtent.getNorthEast(), boundingBox, value);
    }
  }
}
