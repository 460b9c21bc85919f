package agi.foundation.terrain;

import agi.foundation.ComponentLibrary;
import agi.foundation.FloatingPointComparison;
import agi.foundation.Localization;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.celestial.EarthCentralBody;
import agi.foundation.celestial.WorldGeodeticSystem1984;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.ArrayHelper;
import agi.foundation.compatibility.CultureInfoHelper;
import agi.foundation.compatibility.DirectoryHelper;
import agi.foundation.compatibility.DisposeHelper;
import agi.foundation.compatibility.EncodingHelper;
import agi.foundation.compatibility.FileAccess;
import agi.foundation.compatibility.FileHelper;
import agi.foundation.compatibility.FileMode;
import agi.foundation.compatibility.FileStream;
import agi.foundation.compatibility.IntHelper;
import agi.foundation.compatibility.InvalidDataException;
import agi.foundation.compatibility.PathHelper;
import agi.foundation.compatibility.PrimitiveHelper;
import agi.foundation.compatibility.UncheckedFileNotFoundException;
import agi.foundation.coordinates.CartographicExtent;
import agi.foundation.infrastructure.FileStreamFactory;

import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class NgaDigitalTerrainElevationData extends TerrainProvider
{
  public NgaDigitalTerrainElevationData(@Nonnull String path)
  {
    this(createFileStreamFactory(path), TerrainCacheGroup.getDefault());
  }

  public NgaDigitalTerrainElevationData(@Nonnull String path, @Nonnull TerrainCacheGroup cacheGroup)
  {
    this(createFileStreamFactory(path), cacheGroup);
  }

  public NgaDigitalTerrainElevationData(@Nonnull FileStreamFactory fileStreamFactory)
  {
    this(fileStreamFactory, TerrainCacheGroup.getDefault());
  }

  public NgaDigitalTerrainElevationData(@Nonnull FileStreamFactory fileStreamFactory, @Nonnull TerrainCacheGroup cacheGroup)
  {
    if (fileStreamFactory == null)
    {
      throw new ArgumentNullException("fileStreamFactory");
    }
    if (cacheGroup == null)
    {
      throw new ArgumentNullException("cacheGroup");
    }

    // This check will throw an exception if you have no access to any terrain samplers yet are attempting to use this sampler.
    ComponentLibrary.getTerrainReaders().validateLicense();

    m_cacheGroup = cacheGroup;

    // Setup ProviderData
    EarthCentralBody earth = CentralBodiesFacet.getFromContext().getEarth();

    setShape(WorldGeodeticSystem1984.getShape());
    setShapeFixedFrame(earth.getFixedFrame());
    setHeightReference(HeightReference.REFERENCE_SURFACE);

    // Native units are degrees; this factor is 180/pi.
    setRadiansToNative(57.29577951308232); // Degrees
    setReferenceSurface(earth.getMeanSeaLevel());

    // Heights are relative to mean sea level, so a central body without one cannot be used.
    if (getReferenceSurface() == null)
    {
      throw new IllegalStateException(Localization.getMeanSeaLevelNotDefined());
    }

    // Only the first RecordLength bytes are read; ensureRead fills the whole buffer before the
    // bounds are parsed from it.
    byte[] bytes = new byte[RecordLength];

    FileStream fileStream = fileStreamFactory.openFileStream();
    try
    {
      // Cell files are looked up under a "dted" directory beside the file that supplied the
      // header.
      m_dtedDirectory = PathHelper.combine(PathHelper.getDirectoryName(fileStream.getName()), "dted");
      TerrainStreamHelper.ensureRead(fileStream, bytes);
    }
    finally
    {
      DisposeHelper.dispose(fileStream);
    }

    // The header starts with four fixed-width fields: a hemisphere letter, then 2 latitude digits
    // or 3 longitude digits. For example "S10N12E020E025" gives south -10, north 12, west 20, east
    // 25.
    m_south = getLatitude(bytes, FirstLatitude);
    m_north = getLatitude(bytes, SecondLatitude);
    m_west = getLongitude(bytes, FirstLongitude);
    m_east = getLongitude(bytes, SecondLongitude);

    // One cell per whole degree, indexed [longitude - m_west][latitude - m_south]; for example
    // west -100 and east -98 give two columns. The header must have east >= west and north >=
    // south, or the array creation throws NegativeArraySizeException.
    m_cells = new NgaDigitalTerrainElevationDataCell[m_east - m_west][m_north - m_south];
    // A true flag means a load was tried, even if it found no file, so that empty slot is not
    // searched again.
    m_cellLoadAttempted = new boolean[m_east - m_west][m_north - m_south];

    setBoundingExtentNativeUnits(new CartographicExtent(m_west, m_south, m_east, m_north, 180.0));
    // West and south are rounded with the greater-or-equal variant, east and north with the
    // less-or-equal one. This keeps the radian extent from reaching past the degree bounds.
    setBoundingExtent(new CartographicExtent(
      FloatingPointComparison.divideRoundTripIsGreaterOrEqual(m_west, getRadiansToNative()),
      FloatingPointComparison.divideRoundTripIsGreaterOrEqual(m_south, getRadiansToNative()),
      FloatingPointComparison.divideRoundTripIsLessOrEqual(m_east, getRadiansToNative()),
      FloatingPointComparison.divideRoundTripIsLessOrEqual(m_north, getRadiansToNative())));
  }

  @Nonnull
  public final TerrainCacheGroup getCacheGroup()
  {
    return m_cacheGroup;
  }

  @Nonnull
  private static FileStreamFactory createFileStreamFactory(@Nonnull String dmedFileName)
  {
    if (dmedFileName == null)
    {
      throw new ArgumentNullException("dmedFileName");
    }

    return new FileStreamFactory(dmedFileName, FileMode.OPEN, FileAccess.READ);
  }

  private static int getLongitude(@Nonnull byte[] bytes, int offset)
  {
    String hemisphere = getString(bytes, offset, HemisphereLength);
    int longitude = getInt(bytes, offset + HemisphereLength, LongitudeLength);

    // Any hemisphere letter other than "E" or "W" makes the header invalid.
    switch (hemisphere)
    {
      case "E":
        return longitude;
      case "W":
        return -longitude;
    }
    throw new InvalidDataException(Localization.getDmedInvalidFormat());
  }

  private static int getLatitude(@Nonnull byte[] bytes, int offset)
  {
    String hemisphere = getString(bytes, offset, HemisphereLength);
    int latitude = getInt(bytes, offset + HemisphereLength, LatitudeLength);

    // Any hemisphere letter other than "N" or "S" makes the header invalid.
    switch (hemisphere)
    {
      case "N":
        return latitude;
      case "S":
        return -latitude;
    }
    throw new InvalidDataException(Localization.getDmedInvalidFormat());
  }

  @Nonnull
  private static String getString(@Nonnull byte[] bytes, int offset, int length)
  {
    return EncodingHelper.getString(StandardCharsets.US_ASCII, bytes, offset, length);
  }

  private static int getInt(@Nonnull byte[] bytes, int offset, int length)
  {
    // Parsed with the invariant culture, so the result does not depend on the machine's locale.
    return IntHelper.parse(getString(bytes, offset, length), CultureInfoHelper.getInvariantCulture());
  }

  @Override
  public double getHeight(double longitude, double latitude)
  {
    // Radians are converted to degrees, and the native height is scaled to meters.
    return getHeightNativeUnits(longitude * getRadiansToNative(), latitude * getRadiansToNative()) * getNativeToMeters();
  }

  public double getHeightNativeUnits(double longitude, double latitude)
  {
    // Locate the DTED file and read the height.
    NgaDigitalTerrainElevationDataCell cell = getCell(longitude, latitude);
    if (cell == null)
    {
      // No DTED has been loaded for the specified position.
      // Return undefined.
      return Double.NaN;
    }

    // Cells take positions in arc seconds; for example 30.5 degrees becomes 109800.
    return cell.getHeightNativeUnits(longitude * 3600D, latitude * 3600D);
  }

  private final NgaDigitalTerrainElevationDataCell getCell(double longitude, double latitude)
  {
    // The cast truncates; for example m_west -100 and longitude -98.3 give 1.7 and index 1. A
    // longitude exactly on m_east gives an index equal to the length and returns null.
    int longitudeIndex = (int)(longitude - m_west);
    if (longitudeIndex < 0 || longitudeIndex >= ArrayHelper.getLength(m_cells, 0))
    {
      // Outside the DTED set's window of influence.
      // Do not assume that we don't have DTED available for this position, but do return undefined since we don't have access.
      // Don't update our cached value to avoid taking a lock since we're not reading/modifying the cache.
      return null;
    }

    int latitudeIndex = (int)(latitude - m_south);
    if (latitudeIndex < 0 || latitudeIndex >= ArrayHelper.getLength(m_cells, 1))
    {
      // Outside the DTED set's window of influence.
      // Do not assume that we don't have DTED available for this position, but do return undefined since we don't have access.
      // Don't update our cached value to avoid taking a lock since we're not reading/modifying the cache.
      return null;
    }

    // Always check the cache first.  If we find a cached value and it's marked as attempted, return the cached value
    // without taking a lock.
    NgaDigitalTerrainElevationDataCell cell;
    // Once the flag is set the slot never changes, because nothing is removed from the cache, so
    // it can be read without the lock.
    if (m_cellLoadAttempted[longitudeIndex][latitudeIndex])
    {
      return m_cells[longitudeIndex][latitudeIndex];
    }

    // Not cached.  Try to load the file.  This needs to be done with a lock.
    // It is also expected that we will actually be storing the result in the 
    // cache at the end of this locked section (even if the value is null), so the cache access is included...
    // Note, that we never remove anything from the cache, so this should not be a problem...
    synchronized (m_cellsLockObject)
    {
      // Recheck if it's been loaded now that we have the lock. 
      // We don't know if the cache will hit until we check.  It may have been attempted on another thread
      // while we were waiting on the lock. However, it's possible that we will come in here and find that
      // we're the first thread to try to load this file, in which case we'll still need to load it...
      cell = m_cells[longitudeIndex][latitudeIndex];

      // A null here means either no load yet or a load on another thread that found nothing; in
      // both cases the load is tried again under the lock.
      if (cell == null)
      {
        // The cache was still null after taking the lock and we should therefore load the file.
        cell = loadCell(longitudeIndex, latitudeIndex);
        // Store the cell before setting the flag; the flag is what lets later calls skip the lock.
        m_cells[longitudeIndex][latitudeIndex] = cell;
        m_cellLoadAttempted[longitudeIndex][latitudeIndex] = true;
      }
    }

    return cell;
  }

  /**
   * Preloads elevation data into memory cache for the given extent.
   *
   * @param extent The extent over which to load elevation.
   */
  @Override
  public void preloadExtent(CartographicExtent extent)
  {
    if (extent == null)
    {
      throw new ArgumentNullException("extent");
    }
    int[] longitudeMinRef = new int[]{ 0 };
    int[] latitudeMinRef = new int[]{ 0 };
    int[] longitudeMaxRef = new int[]{ 0 };
    int[] latitudeMaxRef = new int[]{ 0 };
    getCellIndexExtent(extent, longitudeMinRef, latitudeMinRef, longitudeMaxRef, latitudeMaxRef);
    int longitudeMin = longitudeMinRef[0];
    int latitudeMin = latitudeMinRef[0];
    int longitudeMax = longitudeMaxRef[0];
    int latitudeMax = latitudeMaxRef[0];

    // getCellIndexExtent sets all four outputs to -1 together, so checking one is enough.
    if (longitudeMin == -1) // Extent is outside of this dataset.
    {
      return;
    }

    for (int longitudeIndex = longitudeMin; longitudeIndex <= longitudeMax; longitudeIndex++)
    {
      for (int latitudeIndex = latitudeMin; latitudeIndex <= latitudeMax; latitudeIndex++)
      {
        NgaDigitalTerrainElevationDataCell cell;
        if (m_cellLoadAttempted[longitudeIndex][latitudeIndex])
        {
          cell = m_cells[longitudeIndex][latitudeIndex];
        }
        else
        {
          // The result is cached even when null, so later lookups skip the directory search.
          synchronized (m_cellsLockObject)
          {
            cell = loadCell(longitudeIndex, latitudeIndex);
            m_cells[longitudeIndex][latitudeIndex] = cell;
            m_cellLoadAttempted[longitudeIndex][latitudeIndex] = true;
          }
        }

        if (cell != null)
        {
          cell.preloadExtent(extent);
        }
      }
    }
  }

  /**
   * Unloads elevation data from the memory cache for the given extent.
   *
   * @param extent The extent over which to unload elevation.
   */
  @Override
  public void unloadExtent(CartographicExtent extent)
  {
    if (extent == null)
    {
      throw new ArgumentNullException("extent");
    }

    int[] longitudeMinRef = new int[]{ 0 };
    int[] latitudeMinRef = new int[]{ 0 };
    int[] longitudeMaxRef = new int[]{ 0 };
    int[] latitudeMaxRef = new int[]{ 0 };
    getCellIndexExtent(extent, longitudeMinRef, latitudeMinRef, longitudeMaxRef, latitudeMaxRef);
    int longitudeMin = longitudeMinRef[0];
    int latitudeMin = latitudeMinRef[0];
    int longitudeMax = longitudeMaxRef[0];
    int latitudeMax = latitudeMaxRef[0];

    if (longitudeMin == -1) // Extent is outside of this dataset.
    {
      return;
    }

    for (int longitudeIndex = longitudeMin; longitudeIndex <= longitudeMax; longitudeIndex++)
    {
      for (int latitudeIndex = latitudeMin; latitudeIndex <= latitudeMax; latitudeIndex++)
      {
        // Only cells that are already loaded are unloaded; this never triggers a file load.
        NgaDigitalTerrainElevationDataCell cell = m_cells[longitudeIndex][latitudeIndex];
        if (cell != null)
        {
          cell.unloadExtent(extent);
        }
      }
    }
  }

  private final void getCellIndexExtent(@Nonnull CartographicExtent extent, @Nonnull int[] longitudeMin, @Nonnull int[] latitudeMin, @Nonnull int[] longitudeMax, @Nonnull int[] latitudeMax)
  {
    // The extent arrives in radians and is converted to degrees to match m_west, m_east, m_south
    // and m_north.
    extent = new CartographicExtent(extent.getWestLongitude() * getRadiansToNative(), extent.getSouthLatitude() * getRadiansToNative(), extent.getEastLongitude() * getRadiansToNative(), extent.getNorthLatitude() * getRadiansToNative());

    // An extent that only touches an edge still counts as overlapping.
    if (extent.getEastLongitude() < m_west
      || extent.getWestLongitude() > m_east
      || extent.getNorthLatitude() < m_south
      || extent.getSouthLatitude() > m_north)
    {
      longitudeMin[0] = -1;
      latitudeMin[0] = -1;
      longitudeMax[0] = -1;
      latitudeMax[0] = -1;
      return;
    }

    // Indices are truncated and then clamped to [0, length - 1]. For example, with m_west -100 and
    // two columns, an extent from -100.5 to -97.5 gives 0 and 2, and 2 is clamped to 1.
    longitudeMin[0] = (int)(extent.getWestLongitude() - m_west);
    latitudeMin[0] = (int)(extent.getSouthLatitude() - m_south);
    longitudeMax[0] = (int)(extent.getEastLongitude() - m_west);
    latitudeMax[0] = (int)(extent.getNorthLatitude() - m_south);

    if (longitudeMin[0] < 0)
    {
      longitudeMin[0] = 0;
    }
    else if (longitudeMin[0] >= ArrayHelper.getLength(m_cells, 0))
    {
      longitudeMin[0] = ArrayHelper.getLength(m_cells, 0) - 1;
    }

    if (latitudeMin[0] < 0)
    {
      latitudeMin[0] = 0;
    }
    else if (latitudeMin[0] >= ArrayHelper.getLength(m_cells, 1))
    {
      latitudeMin[0] = ArrayHelper.getLength(m_cells, 1) - 1;
    }

    if (longitudeMax[0] < 0)
    {
      longitudeMax[0] = 0;
    }
    else if (longitudeMax[0] >= ArrayHelper.getLength(m_cells, 0))
    {
      longitudeMax[0] = ArrayHelper.getLength(m_cells, 0) - 1;
    }

    if (latitudeMax[0] < 0)
    {
      latitudeMax[0] = 0;
    }
    else if (latitudeMax[0] >= ArrayHelper.getLength(m_cells, 1))
    {
      latitudeMax[0] = ArrayHelper.getLength(m_cells, 1) - 1;
    }
  }

  /**
   * Tries to load the terrain file for the cell at the given longitude and latitude indices.
   */
  private final NgaDigitalTerrainElevationDataCell loadCell(int longitudeIndex, int latitudeIndex)
  {
    int longitude = m_west + longitudeIndex;
    int latitude = m_south + latitudeIndex;

    // Directory names are a lowercase hemisphere letter plus a zero-padded absolute degree. For
    // example longitude -98 and latitude 32 give "w098" and "n32.dt?".
    int eastWest = 'e';

    if (longitude < 0)
    {
      eastWest = 'w';
      longitude = -longitude;
    }

    int northSouth = 'n';
    if (latitude < 0)
    {
      northSouth = 's';
      latitude = -latitude;
    }

    NgaDigitalTerrainElevationDataCell cell = null;
    String longitudeDirectory = PathHelper.combine(m_dtedDirectory, ((char)eastWest) + IntHelper.toString(longitude, "000", CultureInfoHelper.getInvariantCulture()));

    if (DirectoryHelper.exists(longitudeDirectory))
    {
      String latitudeFileName = ((char)northSouth) + IntHelper.toString(latitude, "00", CultureInfoHelper.getInvariantCulture());
      // The "?" wildcard matches any single-character extension after ".dt"; only the first match
      // is used.
      String[] files = DirectoryHelper.getFiles(longitudeDirectory, latitudeFileName + ".dt?");

      if (files.length > 0)
      {
        // The listing already holds the directory, so its path is used as it stands.
        String filePath = files[0];
        if (FileHelper.exists(filePath))
        {
          try
          {
            cell = new NgaDigitalTerrainElevationDataCell(filePath, m_cacheGroup);
          }
          catch (UncheckedFileNotFoundException e)
          {
            // Do nothing.  Leave cell null.  This dataset just doesn't contain data that matches
            // the request.
          }
        }
      }
    }

    return cell;
  }

  /**
   * Returns an estimate of the minimum sample spacing, based on the first terrain file found
   * by this terrain provider.
   *
   * @return An estimate of the minimum sample spacing of this terrain, or zero
   * if no spacing is available.
   */
  @Override
  public double getMinimumSampleSpacing()
  {
    // If the minimum sample spacing is not yet known, find out the sample spacing by loading
    // the first existing file and getting its sample spacing.
    double minimumSampleSpacing;
    // This shares the cell lock, so the search never runs at the same time as a cell load.
    synchronized (m_cellsLockObject)
    {
      // A null result is stored as null, so the search is repeated on the next call until a file
      // is found.
      if (m_minimumSampleSpacing == null)
      {
        m_minimumSampleSpacing = findMinimumSpacing();
      }

      // If the minimum sample spacing is known, return its value.  Otherwise, return an unknown value
      // which is represented by a spacing of zero.
      minimumSampleSpacing = PrimitiveHelper.getValueOrDefault(m_minimumSampleSpacing, 0D);
    }

    return minimumSampleSpacing;
  }

  /**
   * Gets the first partial derivatives of the model's surface at a given longitude and
   * latitude.
   *
   * @param longitude The longitude, in radians.
   * @param latitude  The latitude, in radians.
   * @return First partials derivative of the surface at given longitude and latitude.
   */
  @Override
  @Nonnull
  public FirstPartialsOfHeight getFirstPartials(double longitude, double latitude)
  {
    // The cell is found using degrees, but the cell receives the original radian values.
    NgaDigitalTerrainElevationDataCell cell = getCell(longitude * getRadiansToNative(), latitude * getRadiansToNative());

    if (cell == null)
    {
      // The cell with requested point does not exist.
      // Return unknown partials.
      return FirstPartialsOfHeight.getUndefined();
    }

    return cell.getFirstPartials(longitude, latitude);
  }

  /**
   * Uses the first matching file in directory enumeration order, not the cell with the finest
   * spacing; the caller must hold m_cellsLockObject.
   */
  @Nullable
  private final Double findMinimumSpacing()
  {
    //
    // This method is called within a lock.
    //
    String firstCellName = null;
    if (DirectoryHelper.exists(m_dtedDirectory))
    {
      for (String longitudeDirectory : DirectoryHelper.getDirectories(m_dtedDirectory))
      {
        if (DirectoryHelper.exists(longitudeDirectory))
        {
          for (String file : DirectoryHelper.getFiles(longitudeDirectory, "*.dt?"))
          {
            if (FileHelper.exists(file))
            {
              firstCellName = file;
              break;
            }
          }
        }

        if (firstCellName != null)
        {
          break;
        }
      }
    }

    // If we found a file, use it to find the minimum spacing.
    if (firstCellName != null && FileHelper.exists(firstCellName))
    {
      try
      {
        NgaDigitalTerrainElevationDataCell cell = new NgaDigitalTerrainElevationDataCell(firstCellName, m_cacheGroup);
        // The smaller of the two sample spacings is taken as the estimate.
        return Math.min(cell.getDeltaLatitude(), cell.getDeltaLongitude());
      }
      catch (UncheckedFileNotFoundException e)
      {
        // The file could not be opened, so the spacing is unknown; return null.
      }
    }

    return null;
  }

  /**
   * Gets the second partial derivatives of the model's surface at a given longitude and
   * latitude.
   *
   * @param longitude The longitude, in radians.
   * @param latitude  The latitude, in radians.
   * @return Second partials derivative of the surface at given longitude and latitude.
   */
  @Override
  @Nonnull
  public SecondPartialsOfHeight getSecondPartials(double longitude, double latitude)
  {
    // The cell is found using degrees, but the cell receives the original radian values.
    NgaDigitalTerrainElevationDataCell cell = getCell(longitude * getRadiansToNative(), latitude * getRadiansToNative());

    if (cell == null)
    {
      // The cell with requested point does not exist.
      // Return unknown partials.
      return SecondPartialsOfHeight.getUndefined();
    }

    return cell.getSecondPartials(longitude, latitude);
  }

  /**
   * The header offsets below are byte positions within this record.
   */
  private static final int RecordLength = 394;
  private static final int FirstLatitude = 0;
  private static final int SecondLatitude = 3;
  private static final int FirstLongitude = 6;
  private static final int SecondLongitude = 10;

  private static final int HemisphereLength = 1;
  private static final int LongitudeLength = 3;
  private static final int LatitudeLength = 2;

  @Nonnull
  private final TerrainCacheGroup m_cacheGroup;
  @Nonnull
  private final String m_dtedDirectory;

  private final int m_west;
  private final int m_east;
  private final int m_south;
  private final int m_north;
  @Nonnull
  private final NgaDigitalTerrainElevationDataCell[][] m_cells;
  @Nonnull
  private final boolean[][] m_cellLoadAttempted;

  @Nonnull
  private final Object m_cellsLockObject = new Object();
  @Nullable
  private Double m_minimumSampleSpacing = null;
}
