/*
 * Interpolates terrain height and its slopes inside a quantized triangle mesh tile. Each public
 * method first calls findTriangle. It maps longitude and latitude onto the tile's quantized u,v
 * grid, asks the tile's quad tree for candidate triangles, and returns barycentric weights plus
 * the three vertex indices of the triangle that holds the point. Height is the weighted quantized
 * height mapped linearly onto the tile's minimum-to-maximum range; first partials differentiate
 * those weights, and second partials are zero. When no triangle holds the point, the methods
 * return NaN or the undefined partials instead of throwing.
 */
package agi.foundation.terrain;

import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class BarycentricTerrainInterpolator extends TerrainInterpolator<QuantizedMeshTerrainTile>
{
	@Override
	@SuppressWarnings("checkstyle:executablestatementcount")
	public double interpolateHeight(final QuantizedMeshTerrainTile data, final double longitude, final double latitude)
	{
		if (data == null)
		{
			throw new ArgumentNullException("data");
		}

		// Find the triangle containing (longitude, latitude).
		FindTriangleResults findTriangle = findTriangle(data, longitude, latitude);
		// A point that no triangle accepts yields NaN rather than an exception, so callers must
		// check the result.
		if (findTriangle == null)
		{
			return Double.NaN;
		}

		// The weights sum to one, so the weighted sum stays on the same quantized scale as the
		// stored heights; dividing by the maximum coordinate position turns it into a fraction t
		// of the height range.
		int[] vertexHeights = data.getHValues();

		// Compute the barycentric location and height at the desired position.
		double t = (findTriangle.L1 * vertexHeights[(int)findTriangle.VertexIndex1] +
					findTriangle.L2 * vertexHeights[(int)findTriangle.VertexIndex2] +
					findTriangle.L3 * vertexHeights[(int)findTriangle.VertexIndex3]) / data.getMaxCoordinatePosition();
		// Maps t linearly from the minimum to the maximum height: for t = 0.5 with a minimum of
		// 100 and a maximum of 300, the result is 0.5 * 100 + 0.5 * 300 = 200.
		return (1.0 - t) * data.getMinimumHeight() + t * data.getMaximumHeight();
	}


	@Nonnull
	@Override
	@SuppressWarnings("checkstyle:executablestatementcount")
	public FirstPartialsOfHeight interpolateFirstPartials(final QuantizedMeshTerrainTile data, final double longitude,
																  final double latitude)
	{
		if (data == null)
		{
			throw new ArgumentNullException("data");
		}

		// Find the triangle containing (longitude, latitude).
		FindTriangleResults findTriangle = findTriangle(data, longitude, latitude);
		if (findTriangle == null)
		{
			return FirstPartialsOfHeight.getUndefined();
		}

		// Vertex u and v are quantized integer coordinates on the same scale findTriangle uses for
		// the query point.
		int u1 = data.getUValues()[(int)findTriangle.VertexIndex1];
		int u2 = data.getUValues()[(int)findTriangle.VertexIndex2];
		int u3 = data.getUValues()[(int)findTriangle.VertexIndex3];

		int v1 = data.getVValues()[(int)findTriangle.VertexIndex1];
		int v2 = data.getVValues()[(int)findTriangle.VertexIndex2];
		int v3 = data.getVValues()[(int)findTriangle.VertexIndex3];

		// This is the same determinant findTriangle uses for the weights. The six quotients below
		// are the derivatives of l1, l2 and l3 with respect to u and to v, found by
		// differentiating findTriangle's formulas; since l3 = 1 - l1 - l2, each triple sums to
		// zero.
		double denominator = (v2 - v3) * (u1 - u3) + (u3 - u2) * (v1 - v3);

		double dtdu1 = (v2 - v3) / denominator;
		double dtdu2 = (v3 - v1) / denominator;
		double dtdu3 = (v1 - v2) / denominator;
		double dtdv1 = (u3 - u2) / denominator;
		double dtdv2 = (u1 - u3) / denominator;
		double dtdv3 = (u2 - u1) / denominator;

		// These partial derivatives are taken with respect to u and v, so they are scaled
		// by the height range and divided by the extent's width and length.
		int[] vertexHeights = data.getHValues();
		double dudx = dtdu1 * vertexHeights[(int) findTriangle.VertexIndex1] +
					  dtdu2 * vertexHeights[(int) findTriangle.VertexIndex2] +
					  dtdu3 * vertexHeights[(int) findTriangle.VertexIndex3];
		// Height is minimum + (H / M) * range and u is (longitude - west) / width * M, where H is
		// the quantized height and M the maximum coordinate position. The chain rule therefore
		// cancels M and leaves dH/du * range / width.
		dudx *= data.getMaximumHeight() - data.getMinimumHeight();
		dudx /= data.getBoundingExtent().getWidth();

		double dvdy = dtdv1 * vertexHeights[(int) findTriangle.VertexIndex1] +
					  dtdv2 * vertexHeights[(int) findTriangle.VertexIndex2] +
					  dtdv3 * vertexHeights[(int) findTriangle.VertexIndex3];
		dvdy *= data.getMaximumHeight() - data.getMinimumHeight();
		// Latitude uses the extent's length the same way longitude uses its width.
		dvdy /= data.getBoundingExtent().getLength();

		return new FirstPartialsOfHeight(dudx, dvdy);
	}

	@Nonnull
	@Override
	public SecondPartialsOfHeight interpolateSecondPartials(final QuantizedMeshTerrainTile data,
																	final double longitude, final double latitude)
	{
		if (data == null)
		{
			throw new ArgumentNullException("data");
		}

		// Find the triangle containing (longitude, latitude).
		FindTriangleResults findTriangle = findTriangle(data, longitude, latitude);
		if (findTriangle == null)
		{
			return SecondPartialsOfHeight.getUndefined();
		}

		// Heights are linear within a triangle, so all second partial derivatives are zero.
		return SecondPartialsOfHeight.getZero();
	}

	/**
	 * Finds the triangle in the mesh that contains the specified longitude and latitude, and computes the barycentric
	 * coordinates of the specified location in that triangle.  The candidate triangles are looked up in the mesh's
	 * quad tree.
	 * @param mesh The mesh.
	 * @param longitude The longitude.
	 * @param latitude The latitude.
	 * @return The result, or {@code null} if no triangle contains the location.
	 */
	@SuppressWarnings({"checkstyle:hiddenfield", "checkstyle:overloadmethodsdeclarationorder", "checkstyle:localvariablename", "checkstyle:executablestatementcount"})
	@Nullable
	private static FindTriangleResults findTriangle(@Nonnull final QuantizedMeshTerrainTile mesh, double longitude,
															double latitude)
	{
		// Quantizes the query point onto the tile's u,v grid: the west edge gives 0, the east edge
		// gives the maximum coordinate position, and a quarter of the width across gives a quarter
		// of that maximum. Points outside the extent are not clamped.
		final double[] u = new double[]{longitude - mesh.getBoundingExtent().getWestLongitude()};
		u[0] /= mesh.getBoundingExtent().getWidth();
		u[0] *= mesh.getMaxCoordinatePosition();

		final double[] v = new double[]{latitude - mesh.getBoundingExtent().getSouthLatitude()};
		v[0] /= mesh.getBoundingExtent().getLength();
		v[0] *= mesh.getMaxCoordinatePosition();

		// One-element arrays let the anonymous predicate write its per-triangle results back,
		// because a captured local must be effectively final. After the search they hold the
		// values from the last triangle the predicate tested.
		final double[] l1 = new double[]{0.0};
		final double[] l2 = new double[]{0.0};
		final double[] l3 = new double[]{0.0};
		final long[] vertexIndex1 = new long[]{0L};
		final long[] vertexIndex2 = new long[]{0L};
		final long[] vertexIndex3 = new long[]{0L};

		final Integer[] triangleIndex = new Integer[]{0};
		// The values left in the arrays are returned as the accepted triangle's, so this relies on
		// the quad tree stopping at the first candidate for which the predicate returns true.
		boolean found = mesh.getQuadTree().tryGetValue(u[0], v[0], new Predicate<Integer>()
		{
			@Override
			public boolean invoke(final Integer item)
			{
				// Triangles are stored as three consecutive vertex indices, so triangle k uses
				// entries 3k, 3k+1 and 3k+2 of the index array.
				int subIndex = item * 3;
				boolean requires32BitIndices = mesh.getRequires32BitIndices();

				// The flag decides whether the 32-bit or the 16-bit index array is read; the same
				// choice applies to all three vertices.
				vertexIndex1[0] = requires32BitIndices ? mesh.getIndices32()[subIndex + 0]
													   : mesh.getIndices16()[subIndex + 0];

				vertexIndex2[0] = requires32BitIndices ? mesh.getIndices32()[subIndex + 1]
													   : mesh.getIndices16()[subIndex + 1];

				vertexIndex3[0] = requires32BitIndices ? mesh.getIndices32()[subIndex + 2]
													   : mesh.getIndices16()[subIndex + 2];

				int u1 = mesh.getUValues()[(int) vertexIndex1[0]];
				int u2 = mesh.getUValues()[(int) vertexIndex2[0]];
				int u3 = mesh.getUValues()[(int) vertexIndex3[0]];

				int v1 = mesh.getVValues()[(int) vertexIndex1[0]];
				int v2 = mesh.getVValues()[(int) vertexIndex2[0]];
				int v3 = mesh.getVValues()[(int) vertexIndex3[0]];

				int den1 = v2 - v3;
				int den2 = u1 - u3;
				int den3 = u3 - u2;
				int den4 = v1 - v3;

				double udiff = u[0] - u3;
				double vdiff = v[0] - v3;

				// The determinant is zero only for collinear vertices.
				double denominator = den1 * den2 + den3 * den4;
				// This is the barycentric solution relative to vertex 3. At vertex 3 itself udiff
				// and vdiff are 0, so l1 = l2 = 0 and l3 = 1.
				l1[0] = (den1 * udiff + den3 * vdiff) / denominator;
				l2[0] = (den2 * vdiff - den4 * udiff) / denominator;
				l3[0] = 1.0 - l1[0] - l2[0];

				// The slightly negative tolerance accepts points on an edge or vertex whose
				// weights round to a tiny negative value, so such points are not reported as
				// outside every triangle. A point on a shared edge can satisfy more than one
				// triangle.
				final double epsilon = -1e-7;
				return l1[0] >= epsilon && l2[0] >= epsilon && l3[0] >= epsilon;
			}
		}, triangleIndex);

		// When no candidate is accepted, the arrays may still hold a rejected triangle's values,
		// so null is returned instead of them.
		if (found)
		{
			return new FindTriangleResults(l1[0], l2[0], l3[0], vertexIndex1[0], vertexIndex2[0], vertexIndex3[0]);
		}

		return null;
	}

	/**
	 * Immutable result of findTriangle: three barycentric weights that sum to one, and the
	 * matching vertex indices into the tile's u, v and height arrays.
	 */
	@SuppressWarnings({"checkstyle:visibilitymodifier", "PMD.AvoidFieldNameMatchingTypeName", "PMD.LinguisticNaming"})
	private static final class FindTriangleResults
	{
		public final double L1;
		public final double L2;
		public final double L3;
		// Stored as long; callers cast them to int when indexing the vertex arrays.
		public final long VertexIndex1;
		public final long VertexIndex2;
		public final long VertexIndex3;

		@SuppressWarnings({"hiding", "PMD.ConstructorCallsOverridableMethod"})
		public FindTriangleResults(final double l1, final double l2, final double l3, final long vertexIndex1,
										   final long vertexIndex2, final long vertexIndex3)
		{
			this.L1 = l1;
			this.L2 = l2;
			this.L3 = l3;
			this.VertexIndex1 = vertexIndex1;
			this.VertexIndex2 = vertexIndex2;
			this.VertexIndex3 = vertexIndex3;
		}
	}
}
