package agi.foundation.terrain;

/**
 * Computes heights and their partial derivatives from terrain data.
 * @param <T> The type of the terrain data.
 */
public abstract class TerrainInterpolator<T>
{
    public abstract double interpolateHeight(T data, double longitude, double latitude);

    public abstract FirstPartialsOfHeight interpolateFirstPartials(T data, double longitude, double latitude);

    public abstract SecondPartialsOfHeight interpolateSecondPartials(T data, double longitude, double latitude);
}
