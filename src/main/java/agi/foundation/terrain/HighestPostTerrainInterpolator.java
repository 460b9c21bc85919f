package agi.foundation.terrain;

import agi.foundation.compatibility.ArgumentNullException;

import javax.annotation.Nonnull;

/**
 * Represents an interpolator which returns the highest adjacent post elevation values.
 */
public class HighestPostTerrainInterpolator extends RasterTerrainInterpolator {
  /**
   * Estimates the height at a specified longitude and latitude position.
   *
   * @param data      The specified terrain posts.
   * @param longitude The longitude of interest.
   * @param latitude  The latitude of interest.
   * @return The estimated height at the point specified
   */
  @Override
  public double interpolateHeight(TerrainPosts data, double longitude, double latitude) {
    if (data == null) {
      throw new ArgumentNullException("data");
    }

    int[] west = {0};
    int[] south = {0};
    int[] east = {0};
    int[] north = {0};
    // The arrays act as out parameters receiving the indices of the four posts around the point.
    data.getFourSurroundingPosts(longitude, latitude, west, south, east, north);

    double southWest = data.getPostHeight(west[0], south[0]);
    double southEast = data.getPostHeight(east[0], south[0]);
    double northEast = data.getPostHeight(east[0], north[0]);
    double northWest = data.getPostHeight(west[0], north[0]);

    // Takes the largest of the four corners without blending. Math.max returns NaN if any corner
    // height is NaN.
    return Math.max(Math.max(Math.max(southWest, southEast), northEast), northWest);
  }

  @Nonnull
  @Override
  public FirstPartialsOfHeight interpolateFirstPartials(TerrainPosts data, double longitude, double latitude) {
    // The result is constant between posts, so both sets of partials are reported as zero.
    return FirstPartialsOfHeight.getZero();
  }

  @Nonnull
  @Override
  public SecondPartialsOfHeight interpolateSecondPartials(TerrainPosts data, double longitude, double latitude) {
    return SecondPartialsOfHeight.getZero();
  }
}
