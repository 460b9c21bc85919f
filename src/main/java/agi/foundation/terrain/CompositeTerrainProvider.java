/*
 * Combines an ordered list of terrain providers into one provider that is itself a List of them.
 * Height and partial queries walk the list in order and return the first result that is not NaN or
 * undefined, so earlier providers take priority where extents overlap. Preload and unload requests
 * go to every provider. Adding goes through checkProviderProperties, which rejects duplicates and
 * mismatched shape or frame and widens the bounding extent. Removals and replacements rebuild the
 * extent from the remaining providers.
 */
package agi.foundation.terrain;

import agi.foundation.ComponentLibrary;
import agi.foundation.Localization;
import agi.foundation.compatibility.ArgumentException;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.ObjectHelper;
import agi.foundation.coordinates.CartographicExtent;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.annotation.Nonnull;

public final class CompositeTerrainProvider extends TerrainProvider implements List<TerrainProvider>
{
	@Nonnull
	private final ArrayList<TerrainProvider> m_providers;

	@SuppressWarnings("PMD.ConstructorCallsOverridableMethod")
	public CompositeTerrainProvider()
	{
		// The license check comes first, so an unlicensed caller fails before any state is set up.
		ComponentLibrary.getTerrainReaders().validateLicense();

		m_providers = new ArrayList<TerrainProvider>();
		// Heights are relative to the shape, and the two unit factors of 1 let values from member
		// providers pass through without conversion.
		this.setHeightReference(HeightReference.SHAPE);
		this.setRadiansToNative(1.0);
		this.setNativeToMeters(1.0);
	}

	@Override
	public double getHeight(final double longitude, final double latitude)
	{
		for (TerrainProvider provider : m_providers)
		{
			// Each answer is taken relative to the shape, matching the composite's height
			// reference. NaN marks a point this provider cannot answer, so the search moves on to
			// the next provider.
			double h = provider.getHeightRelativeToShape(longitude, latitude);
			if (!Double.isNaN(h))
			{
				return h;
			}
		}

		// Also reached when the list is empty.
		return Double.NaN;
	}

	public final double getHeight(final double longitude, final double latitude,
								  final RasterTerrainInterpolator interpolator)
	{
		for (TerrainProvider provider : m_providers)
		{
			// Only raster providers accept an interpolator; any other provider falls back to its
			// own height query.
			RasterTerrainProvider rasterProvider = provider instanceof RasterTerrainProvider ?
												   (RasterTerrainProvider) provider : null;
			if (rasterProvider != null)
			{
				double h = rasterProvider.getHeightRelativeToShape(longitude, latitude, interpolator);
				if (!Double.isNaN(h))
				{
					return h;
				}
			}
			else
			{
				double h = provider.getHeightRelativeToShape(longitude, latitude);
				if (!Double.isNaN(h))
				{
					return h;
				}
			}
		}

		return Double.NaN;
	}

	public double getHeightNativeUnits(final double longitude, final double latitude)
	{
		// With both unit factors set to 1, native units need no conversion, so these overloads
		// simply delegate.
		return this.getHeight(longitude, latitude);
	}

	public final double getHeightNativeUnits(final double longitude, final double latitude,
											 final RasterTerrainInterpolator interpolator)
	{
		return this.getHeight(longitude, latitude, interpolator);
	}

	@Override
	public void preloadExtent(final CartographicExtent extent)
	{
		for (TerrainProvider provider : m_providers)
		{
			provider.preloadExtent(extent);
		}
	}

	@Override
	public void unloadExtent(final CartographicExtent extent)
	{
		for (TerrainProvider provider : m_providers)
		{
			provider.unloadExtent(extent);
		}
	}

	@Nonnull
	@Override
	public FirstPartialsOfHeight getFirstPartials(final double longitude, final double latitude)
	{
		for (TerrainProvider provider : m_providers)
		{
			FirstPartialsOfHeight firstPartials = provider.getFirstPartials(longitude, latitude);
			// Uses the same first-defined-wins order as getHeight, with the undefined marker in
			// place of NaN.
			if (!firstPartials.getIsUndefined())
			{
				return firstPartials;
			}
		}

		return FirstPartialsOfHeight.getUndefined();
	}

	@Nonnull
	@Override
	public SecondPartialsOfHeight getSecondPartials(final double longitude, final double latitude)
	{
		for (TerrainProvider provider : m_providers)
		{
			SecondPartialsOfHeight secondPartials = provider.getSecondPartials(longitude, latitude);
			if (!secondPartials.getIsUndefined())
			{
				return secondPartials;
			}
		}

		return SecondPartialsOfHeight.getUndefined();
	}

	/**
	 * Shared validation for both add overloads and set. The first provider defines the composite's
	 * shape, shape-fixed frame and extent. Each later provider must share the shape and frame by
	 * reference, not merely by value, and can only widen the extent. The native extent is kept
	 * equal to the extent because radians-to-native is 1.
	 */
	private void checkProviderProperties(@Nonnull final TerrainProvider item)
	{
		if (item == null)
		{
			throw new ArgumentNullException("item");
		}

		// Duplicates throw. Because the old provider is still in the list when set calls this, set
		// cannot put back the provider already stored at that index.
		if (m_providers.contains(item))
		{
			throw new ArgumentException(Localization.getTerrainProviderAlreadyExistsInComposite(), "item");
		}

		if (m_providers.size() > 0)
		{
			if (!ObjectHelper.referenceEquals(item.getShape(), this.getShape())
					|| !ObjectHelper.referenceEquals(item.getShapeFixedFrame(), this.getShapeFixedFrame()))
			{
				throw new ArgumentException(Localization.getCompositeTerrainProviderProvidersMustHaveSameProperties(),
											"item");
			}
			else
			{
				this.setBoundingExtent(this.getBoundingExtent().union(item.getBoundingExtent()));
			}
		}
		else
		{
			this.setShape(item.getShape());
			this.setShapeFixedFrame(item.getShapeFixedFrame());
			this.setBoundingExtent(item.getBoundingExtent());
		}

		this.setBoundingExtentNativeUnits(this.getBoundingExtent());
	}

	/**
	 * The extent is rebuilt from scratch because a union cannot shrink when a provider leaves; an
	 * empty list gets a zero extent. Shape and frame are left unchanged, and the next first
	 * provider overwrites them.
	 */
	private void recomputeBoundingExtent()
	{
		if (m_providers.size() == 0)
		{
			this.setBoundingExtent(new CartographicExtent(0.0, 0.0, 0.0, 0.0));
		}
		else
		{
			CartographicExtent ext = m_providers.get(0).getBoundingExtent();
			for (int i = 1; i < m_providers.size(); i++)
			{
				ext = ext.union(m_providers.get(i).getBoundingExtent());
			}
			this.setBoundingExtent(ext);
		}

		this.setBoundingExtentNativeUnits(this.getBoundingExtent());
	}

	@Override
	public double getMinimumSampleSpacing()
	{
		// MAX_VALUE marks that nothing has been seen yet. With no providers the result is 0.0;
		// otherwise it is the smallest spacing among them.
		double minimumSpacing = Double.MAX_VALUE;
		for (TerrainProvider item : m_providers)
		{
			if (minimumSpacing > item.getMinimumSampleSpacing())
			{
				minimumSpacing = item.getMinimumSampleSpacing();
			}
		}
		if (minimumSpacing != Double.MAX_VALUE)
		{
			return minimumSpacing;
		}

		return 0.0;
	}


	public final int indexOf(final Object item)
	{
		// Casting an argument that is not a provider throws ClassCastException rather than
		// returning -1.
		TerrainProvider tp = (TerrainProvider) item;
		return m_providers.indexOf(tp);
	}

	public final void add(final int index, @Nonnull final TerrainProvider item)
	{
		// No recompute is needed afterwards, because the check already unioned the new provider's
		// extent.
		this.checkProviderProperties(item);

		m_providers.add(index, item);
	}

	public final TerrainProvider remove(final int index)
	{
		// The element is read first, so an invalid index throws before anything changes.
		TerrainProvider returnValue = this.get(index);
		m_providers.remove(index);
		this.recomputeBoundingExtent();
		return returnValue;
	}

	public final TerrainProvider set(final int index, final TerrainProvider item)
	{
		TerrainProvider returnValue = this.get(index);
		this.checkProviderProperties(item);
		m_providers.set(index, item);
		this.recomputeBoundingExtent();
		return returnValue;
	}

	public final TerrainProvider get(final int index)
	{
		return m_providers.get(index);
	}

	/**
	 * Because the check throws on a duplicate, a normal return always reports true.
	 */
	public final boolean add(@Nonnull final TerrainProvider item)
	{
		int oldSize = this.size();
		this.checkProviderProperties(item);
		m_providers.add(item);
		return oldSize != this.size();
	}

	public final void clear()
	{
		// Recomputing on an empty list resets the extent to zero.
		m_providers.clear();
		this.recomputeBoundingExtent();
	}

	public final boolean contains(final Object item)
	{
		TerrainProvider tp = (TerrainProvider) item;
		return m_providers.contains(tp);
	}

	public final int size()
	{
		return m_providers.size();
	}

	public final boolean remove(final Object item)
	{
		TerrainProvider tp = (TerrainProvider) item;
		// The extent is rebuilt even when nothing was removed.
		boolean returnValue = m_providers.remove(tp);
		this.recomputeBoundingExtent();
		return returnValue;
	}

	public final Iterator<TerrainProvider> iterator()
	{
		// Iterates in priority order, the same order the queries use.
		return m_providers.iterator();
	}

	public final boolean isEmpty()
	{
		return this.size() == 0;
	}

	public final boolean addAll(final Collection<? extends TerrainProvider> c)
	{
		boolean change = false;
		for (TerrainProvider item : c)
		{
			// Items are added one by one. If one is rejected, the exception stops the loop and the
			// items added before it stay in the list.
			if (this.add(item))
			{
				change = true;
			}
		}
		return change;
	}

	public final boolean addAll(final int index, final Collection<? extends TerrainProvider> c)
	{
		int currentIndex = index;
		boolean change = false;
		for (TerrainProvider item : c)
		{
			// Consecutive indices keep the collection's order: inserting A and B at index 2 puts A
			// at 2 and B at 3.
			this.add(currentIndex++, item);
			change = true;
		}
		return change;
	}

	public final boolean containsAll(final Collection<?> c)
	{
		for (Object item : c)
		{
			if (!this.contains(item))
			{
				return false;
			}
		}
		return true;
	}

	public final Object[] toArray()
	{
		Object[] returnArray = new Object[this.size()];

		int index = 0;
		Iterator<TerrainProvider> enumerator = this.iterator();
		while (enumerator.hasNext())
		{
			returnArray[index] = enumerator.next();
			index++;
		}
		return returnArray;
	}

	@SuppressWarnings({"unchecked"})
	public final <T> T[] toArray(final T[] array)
	{
		int length = this.size();

		Object[] returnArray = array;
		if (array.length < length)
		{
			// When the given array is too short, a new one of the same component type is created;
			// otherwise the given array is filled from index 0.
			returnArray = (T[]) Array.newInstance(array.getClass().getComponentType(), length);
		}

		int index = 0;
		Iterator<TerrainProvider> enumerator = this.iterator();
		while (enumerator.hasNext())
		{
			returnArray[index] = enumerator.next();
			index++;
		}

		return (T[]) returnArray;
	}

	/**
	 * Reverse search, list iterators, sublists and bulk removal all throw. Removal can instead go
	 * item by item through remove(Object), which rebuilds the extent each time.
	 */
	public final int lastIndexOf(final Object item)
	{
		throw new UnsupportedOperationException("Method not implemented.");
	}

	public final ListIterator<TerrainProvider> listIterator()
	{
		throw new UnsupportedOperationException("Method not implemented.");
	}

	public final ListIterator<TerrainProvider> listIterator(final int index)
	{
		throw new UnsupportedOperationException("Method not implemented.");
	}

	public final List<TerrainProvider> subList(final int fromIndex, final int toIndex)
	{
		throw new UnsupportedOperationException("Method not implemented.");
	}

	public final boolean removeAll(final Collection<?> c)
	{
		throw new UnsupportedOperationException("Method not implemented.");
	}

	public final boolean retainAll(final Collection<?> c)
	{
		throw new UnsupportedOperationException("Method not implemented.");
	}
}
