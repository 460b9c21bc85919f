/*
 * Downloads a tileset's layer.json, parses it whole, and turns its bounds, zoom range, per-level
 * tile ranges and version into a metadata object; createFromUri is the only way in, since the
 * constructor is private. A missing response stream and I/O failures both surface as
 * DataUnavailableException. Bounds entries, levels and ranges of the wrong JSON type are rejected
 * with InvalidDataException by the three private helpers, which check each value before converting
 * it.
 */
package agi.foundation.terrain;

import agi.foundation.DataUnavailableException;
import agi.foundation.Localization;
import agi.foundation.SimpleJsonParser;
import agi.foundation.Trig;
import agi.foundation.compatibility.DisposeHelper;
import agi.foundation.compatibility.InvalidDataException;
import agi.foundation.compatibility.WebRequest;
import agi.foundation.compatibility.WebResponse;
import agi.foundation.coordinates.CartographicExtent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The metadata of a terrain server tileset, read from its {@code layer.json}.
 */
@SuppressWarnings("deprecation")
public class StkTerrainServerTilesetMetadata extends QuantizedMeshTilesetMetadata
{
    private StkTerrainServerTilesetMetadata(@Nonnull CartographicExtent bounds, int minimumZoom, int maximumZoom,
            @Nonnull ArrayList<ArrayList<QuantizedMeshTileRange>> availableTiles, @Nullable String version)
    {
        super(bounds, minimumZoom, maximumZoom, availableTiles);
        m_version = version;
    }

    /**
     * Downloads and reads the {@code layer.json} of a tileset.
     * @param uri The URL of the {@code layer.json}.
     * @param proxy The proxy to send the request through, or null for none.
     * @return The metadata of the tileset.
     */
    @Nonnull
    public static StkTerrainServerTilesetMetadata createFromUri(@Nonnull String uri, @Nullable Proxy proxy)
    {
        WebRequest request = WebRequest.create(uri);
        // The proxy is set on the request only when one is given.
        if (proxy != null)
        {
            request.setProxy(proxy);
        }

        SimpleJsonParser.JsonObject json;
        try
        {
            WebResponse response = request.getResponse();
            try
            {
                InputStream stream = response.getResponseStream();
                // A response with no body stream is reported the same way as a failed download.
                if (stream == null)
                {
                    throw new DataUnavailableException(Localization.getStkTerrainServerTileDownloadFailed());
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
                // The body is decoded as UTF-8 and parsed completely before the response is
                // disposed.
                json = new SimpleJsonParser(reader, Localization.getStkTerrainServerInvalidMetadata()).parse();
            }
            finally
            {
                // Disposed in finally, so the response is released whether parsing succeeds or
                // throws.
                DisposeHelper.dispose(response);
            }
        }
        catch (UncheckedIOException ex)
        {
            // I/O failures from the request or the read are rethrown as DataUnavailableException,
            // keeping the original as the cause.
            throw new DataUnavailableException(Localization.getStkTerrainServerTileDownloadFailed(), ex);
        }

        // Bounds are west, south, east and north in degrees; absent, the tileset covers the globe.
        CartographicExtent bounds = new CartographicExtent(-Math.PI, -Math.PI / 2, Math.PI, Math.PI / 2);
        ArrayList<Object> degrees = json.getArray("bounds");
        if (degrees != null)
        {
            // Each edge is checked and converted on its own; [-180, -90, 180, 90] gives the same
            // whole-globe extent as the default.
            bounds = new CartographicExtent(radians(degrees, 0), radians(degrees, 1), radians(degrees, 2), radians(degrees, 3));
        }

        ArrayList<ArrayList<QuantizedMeshTileRange>> availableTiles = new ArrayList<ArrayList<QuantizedMeshTileRange>>();
        ArrayList<Object> available = json.getArray("available");
        if (available != null)
        {
            // Each entry of available is one zoom level, an array of range objects; its position
            // in the list becomes its position in availableTiles.
            for (Object level : available)
            {
                ArrayList<QuantizedMeshTileRange> ranges = new ArrayList<QuantizedMeshTileRange>();
                for (Object range : asArray(level))
                {
                    // Each range object is wrapped with the invalid-metadata message, and its four
                    // corner indices are read as integers.
                    SimpleJsonParser.JsonObject tiles = new SimpleJsonParser.JsonObject(asObject(range), Localization.getStkTerrainServerInvalidMetadata());
                    ranges.add(new QuantizedMeshTileRange(tiles.getInteger("startX"), tiles.getInteger("startY"),
                        tiles.getInteger("endX"), tiles.getInteger("endY")));
                }
                availableTiles.add(ranges);
            }
        }

        int minimumZoom = json.getInteger("minzoom");
        int maximumZoom = json.getInteger("maxzoom");
        // Levels that the file lists no availability for have no tiles.
        while (availableTiles.size() <= maximumZoom)
        {
            // Two listed levels and maxzoom 5 make this run four times, giving entries for levels
            // 0 through 5; a list that already reaches maxzoom is left as it is.
            availableTiles.add(new ArrayList<QuantizedMeshTileRange>());
        }

        // The version is stored as getString returns it; the field allows null.
        return new StkTerrainServerTilesetMetadata(bounds, minimumZoom, maximumZoom, availableTiles, json.getString("version"));
    }

    /**
     * Gets the version of the tileset, which tile requests carry.
     */
    @Nullable
    public final String getVersion()
    {
        return m_version;
    }

    private static double radians(ArrayList<Object> degrees, int index)
    {
        // Every call repeats the length check, and an entry that is not a Double is rejected
        // however the parser typed it.
        if (degrees.size() != 4 || !(degrees.get(index) instanceof Double))
        {
            throw new InvalidDataException(Localization.getStkTerrainServerInvalidMetadata());
        }
        // Degrees become radians here, so 90 becomes about 1.5708.
        return Trig.degreesToRadians((Double) degrees.get(index));
    }

    private static ArrayList<?> asArray(Object value)
    {
        // Rejects anything but a list, such as a level given as a single object.
        if (!(value instanceof ArrayList<?>))
        {
            throw new InvalidDataException(Localization.getStkTerrainServerInvalidMetadata());
        }
        return (ArrayList<?>) value;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asObject(Object value)
    {
        if (!(value instanceof Map<?, ?>))
        {
            throw new InvalidDataException(Localization.getStkTerrainServerInvalidMetadata());
        }
        // The cast is unchecked: only the Map type is tested, not the types of its keys or values.
        return (Map<String, Object>) value;
    }

    @Nullable
    private final String m_version;
}
