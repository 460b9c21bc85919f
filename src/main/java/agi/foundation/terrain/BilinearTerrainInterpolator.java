/*
 * Bilinear interpolation of height and its partial derivatives over a regular grid of terrain
 * posts. Each method asks the posts for the four indices surrounding the point and converts the
 * west and south indices back to longitude and latitude. It then measures the fractional offsets p
 * and q across the cell in units of the provider's post spacing and reads the four corner heights.
 * Height blends the corners with weights built from products of p and q; the partials
 * differentiate that blend.
 */
package agi.foundation.terrain;

import agi.foundation.compatibility.ArgumentNullException;

import javax.annotation.Nonnull;

public class BilinearTerrainInterpolator extends RasterTerrainInterpolator
{
	@Override
	@SuppressWarnings("checkstyle:executablestatementcount")
	public double interpolateHeight(final TerrainPosts data, final double longitude, final double latitude)
	{
		if (data == null)
		{
			throw new ArgumentNullException("data");
		}

		int[] rawWest = new int[]{0};
		int[] rawSouth = new int[]{0};
		int[] rawEast = new int[]{0};
		int[] rawNorth = new int[]{0};
		// The post queries return their results through one-element arrays, which are unpacked
		// right after each call.
		data.getFourSurroundingPosts(longitude, latitude, rawWest, rawSouth, rawEast, rawNorth);
		int north = rawNorth[0];
		int east = rawEast[0];
		int south = rawSouth[0];
		int west = rawWest[0];

		double westPosition = data.indexToLongitude(west);
		double southPosition = data.indexToLatitude(south);

		// p and q are the fractions of the cell crossed eastward and northward: a point a quarter
		// of the spacing east of the west post gives p = 0.25.
		double p = (longitude - westPosition) / data.getTerrainProvider().getDeltaLongitudeNativeUnits();
		double q = (latitude - southPosition) / data.getTerrainProvider().getDeltaLatitudeNativeUnits();

		// Clamping limits the blend to the cell's corners, so a point outside the cell takes the
		// value at the nearest edge instead of extrapolating.
		p = p < 0.0 ? 0.0 : p;
		q = q < 0.0 ? 0.0 : q;
		p = p > 1.0 ? 1.0 : p;
		q = q > 1.0 ? 1.0 : q;

		double interpolationCoefficient = p * q;

		double[] rawHeightNE = new double[]{0.0};
		double[] rawHeightNW = new double[]{0.0};
		double[] rawHeightSE = new double[]{0.0};
		double[] rawHeightSW = new double[]{0.0};
		// The outputs are passed in the order SW, SE, NE, NW, not the order in which the arrays
		// are declared above.
		data.getFourPostHeights(west, south, east, north, rawHeightSW, rawHeightSE, rawHeightNE, rawHeightNW);
		double heightNE = rawHeightNE[0];
		double heightNW = rawHeightNW[0];
		double heightSE = rawHeightSE[0];
		double heightSW = rawHeightSW[0];

		double seInfluence = p - interpolationCoefficient;
		double nwInfluence = q - interpolationCoefficient;

		// This is the expanded form of (1-p)(1-q)SW + p(1-q)SE + (1-p)q NW + pq NE. For p = 0.25
		// and q = 0.5 the weights are 0.375, 0.125, 0.375 and 0.125, summing to one.
		return (1.0 - p - q + interpolationCoefficient) * heightSW + seInfluence * heightSE + nwInfluence * heightNW +
			   interpolationCoefficient * heightNE;
	}

	@Nonnull
	@Override
	@SuppressWarnings("checkstyle:executablestatementcount")
	public FirstPartialsOfHeight interpolateFirstPartials(final TerrainPosts data, final double longitude,
																  final double latitude)
	{
		if (data == null)
		{
			throw new ArgumentNullException("data");
		}

		int[] rawWest = new int[]{0};
		int[] rawSouth = new int[]{0};
		int[] rawEast = new int[]{0};
		int[] rawNorth = new int[]{0};
		data.getFourSurroundingPosts(longitude, latitude, rawWest, rawSouth, rawEast, rawNorth);
		int north = rawNorth[0];
		int east = rawEast[0];
		int south = rawSouth[0];
		int west = rawWest[0];

		double westPosition = data.indexToLongitude(west);
		double southPosition = data.indexToLatitude(south);
		double rasterLongitudeSpacing = data.getTerrainProvider().getDeltaLongitudeNativeUnits();
		double rasterLatitudeSpacing = data.getTerrainProvider().getDeltaLatitudeNativeUnits();

		// Unlike the height method, p and q are used here without clamping.
		double p = (longitude - westPosition) / rasterLongitudeSpacing;
		double q = (latitude - southPosition) / rasterLatitudeSpacing;

		double[] rawHeightNE = new double[]{0.0};
		double[] rawHeightNW = new double[]{0.0};
		double[] rawHeightSE = new double[]{0.0};
		double[] rawHeightSW = new double[]{0.0};
		data.getFourPostHeights(west, south, east, north, rawHeightSW, rawHeightSE, rawHeightNE, rawHeightNW);
		double heightNE = rawHeightNE[0];
		double heightNW = rawHeightNW[0];
		double heightSE = rawHeightSE[0];
		double heightSW = rawHeightSW[0];

		// These are the derivatives of the bilinear blend with respect to p and q, divided by the
		// spacing to give rates per native unit of longitude and latitude. Along p, the slope is
		// the east-minus-west corner difference weighted by how far north the point lies, and
		// along q the reverse.
		double dudx = ((q - 1.0) * heightSW + (1.0 - q) * heightSE - q * heightNW + q * heightNE) / rasterLongitudeSpacing;
		double dvdy = ((p - 1.0) * heightSW - p * heightSE + (1.0 - p) * heightNW + p * heightNE) / rasterLatitudeSpacing;
		return new FirstPartialsOfHeight(dudx, dvdy);
	}

	@Nonnull
	@Override
	@SuppressWarnings("checkstyle:executablestatementcount")
	public SecondPartialsOfHeight interpolateSecondPartials(final TerrainPosts data, final double longitude,
																	final double latitude)
	{
		if (data == null)
		{
			throw new ArgumentNullException("data");
		}

		int[] rawWest = new int[]{0};
		int[] rawSouth = new int[]{0};
		int[] rawEast = new int[]{0};
		int[] rawNorth = new int[]{0};
		data.getFourSurroundingPosts(longitude, latitude, rawWest, rawSouth, rawEast, rawNorth);
		int north = rawNorth[0];
		int east = rawEast[0];
		int south = rawSouth[0];
		int west = rawWest[0];

		double westPosition = data.indexToLongitude(west);
		double southPosition = data.indexToLatitude(south);
		double rasterLongitudeSpacing = data.getTerrainProvider().getDeltaLongitudeNativeUnits();
		double rasterLatitudeSpacing = data.getTerrainProvider().getDeltaLatitudeNativeUnits();

		double p = (longitude - westPosition) / rasterLongitudeSpacing;
		double q = (latitude - southPosition) / rasterLatitudeSpacing;

		double[] rawHeightNE = new double[]{0.0};
		double[] rawHeightNW = new double[]{0.0};
		double[] rawHeightSE = new double[]{0.0};
		double[] rawHeightSW = new double[]{0.0};
		data.getFourPostHeights(west, south, east, north, rawHeightSW, rawHeightSE, rawHeightNE, rawHeightNW);
		double heightNE = rawHeightNE[0];
		double heightNW = rawHeightNW[0];
		double heightSE = rawHeightSE[0];
		double heightSW = rawHeightSW[0];

		// The blend is linear in p for fixed q and in q for fixed p, so the pure second
		// derivatives are zero. Only the mixed term remains, and it is constant across the cell,
		// independent of p and q.
		double d2dudx = 0.0;
		double d2dvdy = 0.0;
		double d2dudy = (heightSW - heightSE - heightNW + heightNE) / (rasterLongitudeSpacing * rasterLatitudeSpacing);
		return new SecondPartialsOfHeight(d2dudx, d2dvdy, d2dudy);
	}
}
