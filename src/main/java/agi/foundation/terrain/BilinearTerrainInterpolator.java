package agi.foundation.terrain;

import agi.foundation.compatibility.ArgumentNullException;

import javax.annotation.Nonnull;

/**
 * Bilinear interpolation between the four raster posts surrounding a point.
 */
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

		int east = 0;
		int north = 0;
		int south = 0;
		int west = 0;
		double heightNE = 0.0;
		double heightNW = 0.0;
		double heightSE = 0.0;
		double heightSW = 0.0;

		// One-element arrays act as output parameters for the post lookup.
		int[] rawWest = new int[]{west};
		int[] rawSouth = new int[]{south};
		int[] rawEast = new int[]{east};
		int[] rawNorth = new int[]{north};
		data.getFourSurroundingPosts(longitude, latitude, rawWest, rawSouth, rawEast, rawNorth);
		north = rawNorth[0];
		east = rawEast[0];
		south = rawSouth[0];
		west = rawWest[0];

		double westPosition = data.indexToLongitude(west);
		double southPosition = data.indexToLatitude(south);

		// p and q are the point's fractional position in the cell, measured from the southwest
		// post in units of post spacing.
		double p = (longitude - westPosition) / data.getTerrainProvider().getDeltaLongitudeNativeUnits();
		double q = (latitude - southPosition) / data.getTerrainProvider().getDeltaLatitudeNativeUnits();

		// Clamped to [0, 1] so a point slightly outside the cell, such as past the raster edge,
		// takes the edge value instead of being extrapolated.
		p = p < 0.0 ? 0.0 : p;
		q = q < 0.0 ? 0.0 : q;
		p = p > 1.0 ? 1.0 : p;
		q = q > 1.0 ? 1.0 : q;

		double interpolationCoefficient = p * q;

		double[] rawHeightNE = new double[]{heightNE};
		double[] rawHeightNW = new double[]{heightNW};
		double[] rawHeightSE = new double[]{heightSE};
		double[] rawHeightSW = new double[]{heightSW};
		// The height outputs are passed in SW, SE, NE, NW order.
		data.getFourPostHeights(west, south, east, north, rawHeightSW, rawHeightSE, rawHeightNE, rawHeightNW);
		heightNE = rawHeightNE[0];
		heightNW = rawHeightNW[0];
		heightSE = rawHeightSE[0];
		heightSW = rawHeightSW[0];

		double seInfluence = p - interpolationCoefficient;
		double nwInfluence = q - interpolationCoefficient;

		// Weights are (1-p)(1-q) for SW, p(1-q) for SE, (1-p)q for NW and pq for NE, summing to
		// one. Example: p = 0.25 and q = 0.5 give 0.375, 0.125, 0.375 and 0.125.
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

		int east = 0;
		int north = 0;
		int south = 0;
		int west = 0;
		double heightNE = 0.0;
		double heightNW = 0.0;
		double heightSE = 0.0;
		double heightSW = 0.0;

		int[] rawWest = new int[]{west};
		int[] rawSouth = new int[]{south};
		int[] rawEast = new int[]{east};
		int[] rawNorth = new int[]{north};
		data.getFourSurroundingPosts(longitude, latitude, rawWest, rawSouth, rawEast, rawNorth);
		north = rawNorth[0];
		east = rawEast[0];
		south = rawSouth[0];
		west = rawWest[0];

		double westPosition = data.indexToLongitude(west);
		double southPosition = data.indexToLatitude(south);
		double rasterLongitudeSpacing = data.getTerrainProvider().getDeltaLongitudeNativeUnits();
		double rasterLatitudeSpacing = data.getTerrainProvider().getDeltaLatitudeNativeUnits();

		double p = (longitude - westPosition) / rasterLongitudeSpacing;
		double q = (latitude - southPosition) / rasterLatitudeSpacing;

		double[] rawHeightNE = new double[]{heightNE};
		double[] rawHeightNW = new double[]{heightNW};
		double[] rawHeightSE = new double[]{heightSE};
		double[] rawHeightSW = new double[]{heightSW};
		data.getFourPostHeights(west, south, east, north, rawHeightSW, rawHeightSE, rawHeightNE, rawHeightNW);
		heightNE = rawHeightNE[0];
		heightNW = rawHeightNW[0];
		heightSE = rawHeightSE[0];
		heightSW = rawHeightSW[0];

		// Derivatives of the bilinear surface with respect to p and q, divided by post spacing to
		// give change per native unit. Each is linear in the other coordinate.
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

		int east = 0;
		int north = 0;
		int south = 0;
		int west = 0;
		double heightNE = 0.0;
		double heightNW = 0.0;
		double heightSE = 0.0;
		double heightSW = 0.0;

		int[] rawWest = new int[]{west};
		int[] rawSouth = new int[]{south};
		int[] rawEast = new int[]{east};
		int[] rawNorth = new int[]{north};
		data.getFourSurroundingPosts(longitude, latitude, rawWest, rawSouth, rawEast, rawNorth);
		north = rawNorth[0];
		east = rawEast[0];
		south = rawSouth[0];
		west = rawWest[0];

		double westPosition = data.indexToLongitude(west);
		double southPosition = data.indexToLatitude(south);
		double rasterLongitudeSpacing = data.getTerrainProvider().getDeltaLongitudeNativeUnits();
		double rasterLatitudeSpacing = data.getTerrainProvider().getDeltaLatitudeNativeUnits();

		double p = (longitude - westPosition) / rasterLongitudeSpacing;
		double q = (latitude - southPosition) / rasterLatitudeSpacing;

		double[] rawHeightNE = new double[]{heightNE};
		double[] rawHeightNW = new double[]{heightNW};
		double[] rawHeightSE = new double[]{heightSE};
		double[] rawHeightSW = new double[]{heightSW};
		data.getFourPostHeights(west, south, east, north, rawHeightSW, rawHeightSE, rawHeightNE, rawHeightNW);
		heightNE = rawHeightNE[0];
		heightNW = rawHeightNW[0];
		heightSE = rawHeightSE[0];
		heightSW = rawHeightSW[0];

		// The surface is linear along each axis, so the pure second partials are zero and only the
		// constant cross term remains.
		double d2dudx = 0.0;
		double d2dvdy = 0.0;
		double d2dudy = (heightSW - heightSE - heightNW + heightNE) / (rasterLongitudeSpacing * rasterLatitudeSpacing);
		return new SecondPartialsOfHeight(d2dudx, d2dvdy, d2dudy);
	}
}
