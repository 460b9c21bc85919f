package agi.foundation.terrain;

import agi.foundation.compatibility.ArgumentNullException;

import javax.annotation.Nonnull;

/**
 * Represents an interpolator which returns the height value of the nearest bounding post.
 */
public class NearestNeighborTerrainInterpolator extends RasterTerrainInterpolator {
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
    data.getFourSurroundingPosts(longitude, latitude, west, south, east, north);

    int chosenEast = east[0];
    int chosenWest = west[0];
    double westLongitude = data.indexToLongitude(chosenWest);
    double eastLongitude = data.indexToLongitude(chosenEast);
    // Keeps the west post only when the point is strictly closer to it. An exact midpoint goes
    // east.
    if (longitude - westLongitude < eastLongitude - longitude) {
      chosenEast = chosenWest;
    }

    int chosenSouth = south[0];
    int chosenNorth = north[0];
    double southLatitude = data.indexToLatitude(chosenSouth);
    double northLatitude = data.indexToLatitude(chosenNorth);
    // Same rule for latitude: strictly closer to the south post picks it, and a midpoint goes
    // north.
    if (latitude - southLatitude < northLatitude - latitude) {
      chosenNorth = chosenSouth;
    }

    // chosenEast and chosenNorth hold the selected indices, whichever side won.
    return data.getPostHeight(chosenEast, chosenNorth);
  }

  @Nonnull
  @Override
  public FirstPartialsOfHeight interpolateFirstPartials(TerrainPosts data, double longitude, double latitude) {
    // The height is constant within each nearest-post region, so the partials are reported as
    // zero.
    return FirstPartialsOfHeight.getZero();
  }

  @Nonnull
  @Override
  public SecondPartialsOfHeight interpolateSecondPartials(TerrainPosts data, double longitude, double latitude) {
    return SecondPartialsOfHeight.getZero();
  }
}
