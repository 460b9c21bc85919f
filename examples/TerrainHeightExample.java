import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.terrain.EarthGravityModel96MeanSeaLevel;
import agi.foundation.terrain.GTOPO30Terrain;
import agi.foundation.terrain.TerrainProvider;

/**
 * A caller of the terrain readers: hands the Earth its mean sea level from an EGM96 file, opens a
 * GTOPO30 file and asks for a height. Arguments: the EGM96 file and the GTOPO30 header file.
 */
public class TerrainHeightExample
{
    public static void main(String[] args)
    {
        String geoidFile = args.length > 0 ? args[0] : "WW15MGH.DAC";
        String terrainFile = args.length > 1 ? args[1] : "W100N40.HDR";
        try
        {
            CentralBodiesFacet.getFromContext().getEarth().setMeanSeaLevel(new EarthGravityModel96MeanSeaLevel(geoidFile));
            TerrainProvider terrain = new GTOPO30Terrain(terrainFile);
            double height = terrain.getHeight(Math.toRadians(-105.0), Math.toRadians(39.7));
            System.out.println("Height: " + height + " m");
        }
        catch (SecurityException e)
        {
            System.out.println("Refused: " + e.getMessage());
        }
    }
}
