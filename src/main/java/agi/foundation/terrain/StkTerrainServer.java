package agi.foundation.terrain;

import agi.foundation.DataUnavailableException;
import agi.foundation.Localization;
import agi.foundation.compatibility.ArgumentException;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.DecompressionMethods;
import agi.foundation.compatibility.DisposeHelper;
import agi.foundation.compatibility.HttpWebRequest;
import agi.foundation.compatibility.StringComparison;
import agi.foundation.compatibility.StringHelper;
import agi.foundation.compatibility.WebRequest;
import agi.foundation.compatibility.WebResponse;
import agi.foundation.coordinates.CartographicExtent;

import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.Proxy;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents an STK Terrain Server or Cesium Ion Asset Server.
 * An STK Terrain Server is a web terrain service which provides terrain at tiled granularity in the {@link agi.foundation.terrain.QuantizedMeshTerrainTile} format.
 *
 * This class is specifically for STK Terrain Server and Cesium Ion Asset Server. You must use a different class, such as the
 * {@link agi.foundation.terrain.GenericQuantizedMeshTerrainProvider}, to connect to other services which provide terrain in the
 * {@link agi.foundation.terrain.QuantizedMeshTerrainTile} format.
 *
 * The requests for the terrain data consists of their requirement of reporting Customer ID and STK version, which is populated automatically.
 * If the application runs behind a firewall, proxy information must be correctly populated using the appropriate constructor.
 */
public class StkTerrainServer extends QuantizedMeshTerrainProvider {

    @Nonnull
    private final StkTerrainServerTilesetMetadata m_metadata;
    @Nonnull
    private final String m_baseUri;
    private final String m_tilesetName;
    private final Proxy m_proxy;
    private final boolean m_reportCustomerID;

    //region Constructors

    /**
     * Initializes a new instance of the {@link agi.foundation.terrain.StkTerrainServer} class using the default cache.
     */
    public StkTerrainServer() {
        // A null proxy leaves the request proxy unset in getMesh.
        this(null);
    }

    /**
     * Initializes a new instance of the {@link agi.foundation.terrain.StkTerrainServer} class.
     *
     * @param proxy
     *     The proxy for the web request responsible for retrieving the resources.
     */
    public StkTerrainServer(@Nullable Proxy proxy) {
        this(proxy, TerrainCacheGroup.getDefault());
    }

    /**
     * Initializes a new instance of the {@link agi.foundation.terrain.StkTerrainServer} class.
     *
     * @param proxy
     *     The proxy for the web request responsible for retrieving the resources.
     *
     * @param cacheGroup
     *     The cacheGroup to which the new provider should belong. <see cref="TerrainCacheGroup.Default"/> may be used.
     */
    public StkTerrainServer(@Nullable Proxy proxy, @Nonnull TerrainCacheGroup cacheGroup) {
        // Only this path passes true for reporting the customer ID. It locates the endpoint, uses
        // the "world" tileset, and appends customer query parameters to both the metadata URL and
        // the tile URLs. Every constructor that takes a caller-supplied base URL passes false.
        this(StkTerrainServerEndpoint.locateEndpoint(proxy, "components"), "world", cacheGroup, proxy, true); //NON-NLS-1$ //NON-NLS-2$
    }

    /**
     * Initializes a new instance of the {@link agi.foundation.terrain.StkTerrainServer} class using the default cache.
     *
     * @param baseUri
     *     The base URL of the STK Terrain Server or Cesium Ion Asset Server, such as
     *     https://terrain.example or https://assets.cesium.com/1
     *
     * @param tilesetName
     *     The name of the configured tileset at the {@code baseUri} to use.
     *     For STK Terrain Server, use world or bing.
     *     For Cesium Ion Asset Server, use the asset ID, such as 1 (Cesium World Terrain).
     */
    public StkTerrainServer(@Nonnull String baseUri, @Nonnull String tilesetName) {
        this(baseUri, tilesetName, TerrainCacheGroup.getDefault(), null, false);
    }

    /**
     * Initializes a new instance of the {@link agi.foundation.terrain.StkTerrainServer} class using the default cache.
     *
     * @param baseUri
     *     The base URL of the STK Terrain Server or Cesium Ion Asset Server, such as
     *     https://terrain.example or https://assets.cesium.com/1
     *
     * @param tilesetName
     *     The name of the configured tileset at the {@code baseUri} to use.
     *     For STK Terrain Server, use world or bing.
     *     For Cesium Ion Asset Server, use the asset ID, such as 1 (Cesium World Terrain).
     *
     * @param proxy
     *     The proxy for the web request responsible for retrieving the resources.
     */
    public StkTerrainServer(@Nonnull String baseUri, @Nonnull String tilesetName, @Nullable Proxy proxy) {
        this(baseUri, tilesetName, TerrainCacheGroup.getDefault(), proxy, false);
    }

    /**
     * Initializes a new instance of the {@link agi.foundation.terrain.StkTerrainServer} class using the default cache.
     *
     * @param baseUri
     *     The base URL of the STK Terrain Server or Cesium Ion Asset Server, such as
     *     https://terrain.example or https://assets.cesium.com/1
     *
     * @param tilesetName
     *     The name of the configured tileset at the {@code baseUri} to use.
     *     For STK Terrain Server, use world or bing.
     *     For Cesium Ion Asset Server, use the asset ID, such as 1 (Cesium World Terrain).
     *
     * @param zoomLevel
     *     The requested zoom level to appear.
     */
    public StkTerrainServer(@Nonnull String baseUri, @Nonnull String tilesetName, int zoomLevel) {
        this(baseUri, tilesetName, zoomLevel, TerrainCacheGroup.getDefault());
    }

    /**
     * Initializes a new instance of the {@link agi.foundation.terrain.StkTerrainServer} class using the default cache.
     *
     * @param baseUri
     *     The base URL of the STK Terrain Server or Cesium Ion Asset Server, such as
     *     https://terrain.example or https://assets.cesium.com/1
     *
     * @param tilesetName
     *     The name of the configured tileset at the {@code baseUri} to use.
     *
     * @param zoomLevel
     *     The requested zoom level to appear.
     *
     * @param proxy
     *     The proxy for the web request responsible for retrieving the resources.
     */
    public StkTerrainServer(@Nonnull String baseUri, @Nonnull String tilesetName, int zoomLevel, @Nullable Proxy proxy) {
        this(baseUri, tilesetName, zoomLevel, TerrainCacheGroup.getDefault(), proxy);
    }

    /**
     * Initializes a new instance of the {@link agi.foundation.terrain.StkTerrainServer} class.
     *
     * @param baseUri
     *     The base URL of the STK Terrain Server or Cesium Ion Asset Server, such as
     *     https://terrain.example or https://assets.cesium.com/1
     *
     * @param tilesetName
     *     The name of the configured tileset at the {@code baseUri} to use.
     *     For STK Terrain Server, use world or bing.
     *     For Cesium Ion Asset Server, use the asset ID, such as 1 (Cesium World Terrain).
     *
     * @param cacheGroup
     *     The cacheGroup to which the new provider should belong. <see cref="TerrainCacheGroup.Default"/> may be used.
     */
    public StkTerrainServer(@Nonnull String baseUri, @Nonnull String tilesetName, @Nonnull TerrainCacheGroup cacheGroup) {
        this(baseUri, tilesetName, cacheGroup, null);
    }

    /**
     * Initializes a new instance of the {@link agi.foundation.terrain.StkTerrainServer} class.
     *
     * @param baseUri
     *     The base URL of the STK Terrain Server or Cesium Ion Asset Server, such as
     *     https://terrain.example or https://assets.cesium.com/1
     *
     * @param tilesetName
     *     The name of the configured tileset at the {@code baseUri} to use.
     *     For STK Terrain Server, use world or bing.
     *     For Cesium Ion Asset Server, use the asset ID, such as 1 (Cesium World Terrain).
     *
     * @param cacheGroup
     *     The cacheGroup to which the new provider should belong. <see cref="TerrainCacheGroup.Default"/> may be used.
     *
     * @param proxy
     *     The proxy for the web request responsible for retrieving the resources.
     */
    public StkTerrainServer(@Nonnull String baseUri, @Nonnull String tilesetName, @Nonnull TerrainCacheGroup cacheGroup, @Nullable Proxy proxy) {
        this(baseUri, tilesetName, cacheGroup, proxy, false);
    }

    /**
     * Initializes a new instance of the {@link agi.foundation.terrain.StkTerrainServer} class.
     *
     * @param baseUri
     *     The base URL of the STK Terrain Server or Cesium Ion Asset Server, such as
     *     https://terrain.example or https://assets.cesium.com/1
     *
     * @param tilesetName
     *     The name of the configured tileset at the {@code baseUri} to use.
     *     For STK Terrain Server, use world or bing.
     *     For Cesium Ion Asset Server, use the asset ID, such as 1 (Cesium World Terrain).
     *
     * @param zoomLevel
     *     The requested zoom level to appear.
     *
     * @param cacheGroup
     *     The cacheGroup to which the new provider should belong. <see cref="TerrainCacheGroup.Default"/> may be used.
     */
    public StkTerrainServer(@Nonnull String baseUri, @Nonnull String tilesetName, int zoomLevel, @Nonnull TerrainCacheGroup cacheGroup) {
        this(baseUri, tilesetName, zoomLevel, cacheGroup, null);
    }

    /**
     * Initializes a new instance of the {@link agi.foundation.terrain.StkTerrainServer} class.
     *
     * @param baseUri
     *     The base URL of the STK Terrain Server or Cesium Ion Asset Server, such as
     *     https://terrain.example or https://assets.cesium.com/1
     *
     * @param tilesetName
     *     The name of the configured tileset at the {@code baseUri} to use.
     *     For STK Terrain Server, use world or bing.
     *     For Cesium Ion Asset Server, use the asset ID, such as 1 (Cesium World Terrain).
     *
     * @param zoomLevel
     *     The requested zoom level to appear.
     *
     * @param cacheGroup
     *     The cacheGroup to which the new provider should belong. <see cref="TerrainCacheGroup.Default"/> may be used.
     *
     * @param proxy
     *     The proxy for the web request responsible for retrieving the resources.
     */
    public StkTerrainServer(@Nonnull String baseUri, @Nonnull String tilesetName, int zoomLevel, @Nonnull TerrainCacheGroup cacheGroup, @Nullable Proxy proxy) {
        // Java requires the delegating call to come first, so the metadata request in that
        // constructor happens before a negative zoom level is rejected with ArgumentException.
        this(baseUri, tilesetName, cacheGroup, proxy, false);
        if (zoomLevel < 0) {
            throw new ArgumentException(Localization.getZoomLevelCannotBeNegative(), "zoomLevel"); //NON-NLS-1$
        }

        setZoomLevel(zoomLevel);
    }

    //endregion

    private StkTerrainServer(@Nonnull String baseUri, @Nonnull String tilesetName, @Nonnull TerrainCacheGroup cacheGroup, @Nullable Proxy proxy,
            boolean reportCustomerID) {
        // The metadata is built inside the super call because nothing may run before it. The null
        // checks on tilesetName and baseUri therefore happen inside createMetadata and
        // normalizeBaseUri, before the metadata is requested.
        super(createMetadata(baseUri, tilesetName, proxy, reportCustomerID), cacheGroup);

        if (cacheGroup == null) {
            throw new ArgumentNullException("cacheGroup");
        }

        // The cast relies on getMetadata returning the object built by createMetadata, which comes
        // from StkTerrainServerTilesetMetadata.createFromUri.
        m_metadata = (StkTerrainServerTilesetMetadata) getMetadata();
        // Normalized again here because the stored value is used to build every tile URL in
        // getMesh.
        m_baseUri = normalizeBaseUri(baseUri);
        m_tilesetName = tilesetName;
        m_proxy = proxy;
        m_reportCustomerID = reportCustomerID;
    }

    @Nonnull
    private static String normalizeBaseUri(@Nonnull String baseUri) {
        if (baseUri == null) {
            throw new ArgumentNullException("baseUri");
        }

        // Only one trailing slash is removed, so a base ending in "/" does not produce "//" before
        // "v1". Example: "{base}/" becomes "{base}", while "{base}//" becomes "{base}/".
        if (StringHelper.endsWith(baseUri, "/", StringComparison.ORDINAL)) {
            baseUri = StringHelper.remove(baseUri, baseUri.length() - 1);
        }

        return baseUri;
    }

    @Nonnull
    private static QuantizedMeshTilesetMetadata createMetadata(@Nonnull String baseUri, @Nonnull String tilesetName, @Nullable Proxy proxy, boolean reportCustomerID) {
        if (tilesetName == null) {
            throw new ArgumentNullException("tilesetName");
        }

        // Example: the tileset "world" gives "{base}/v1/tilesets/world/tiles/layer.json".
        String metadataUri = StringHelper.format("{0}/v1/tilesets/{1}/tiles/layer.json", normalizeBaseUri(baseUri), tilesetName); //NON-NLS-1$

        if (reportCustomerID) {
            // "?" starts the query here because the metadata URL has none yet. getMesh appends
            // with "&" instead, since its URL already carries "v".
            metadataUri += "?" + StkTerrainServerEndpoint.getCustomerQueryParameters(); //NON-NLS-1$
        }

        return StkTerrainServerTilesetMetadata.createFromUri(metadataUri, proxy);
    }

    @Override
    public QuantizedMeshTerrainTile getMesh(int level, int x, int y) {
        // The extent is computed before the download and passed to the tile reader together with
        // the stream.
        CartographicExtent extent = tileCoordinatesToExtent(level, x, y);

        // Example: level 3, x 5 and y 2 give "{base}/v1/tilesets/{tileset}/tiles/3/5/2.terrain?v="
        // followed by the metadata version.
        String url = StringHelper.format("{0}/v1/tilesets/{1}/tiles/{2}/{3}/{4}.terrain?v={5}", m_baseUri, m_tilesetName, level, x, y, //NON-NLS-1$
                m_metadata.getVersion());

        if (m_reportCustomerID) {
            url += "&" + StkTerrainServerEndpoint.getCustomerQueryParameters(); //NON-NLS-1$
        }

        WebRequest request = WebRequest.create(url);
        if (m_proxy != null) {
            request.setProxy(m_proxy);
        }

        // Headers are set only when the request is HTTP; other request kinds are sent without
        // them.
        HttpWebRequest http = request instanceof HttpWebRequest ? (HttpWebRequest) request : null;
        if (http != null) {
            http.setUserAgent("STK Components 2021 r1"); //NON-NLS-1$
            http.setAutomaticDecompression(DecompressionMethods.GZIP);
            // Prefers quantized mesh, accepts octet-stream at weight 0.9 and anything else at
            // 0.01. Gzip responses are decompressed automatically.
            http.setAccept("application/vnd.quantized-mesh,application/octet-stream;q=0.9,*/*;q=0.01"); //NON-NLS-1$
        }

        try {
            WebResponse response = request.getResponse();
            try {
                InputStream stream = response.getResponseStream();
                try {
                    // Thrown inside the try blocks, so the response is still disposed.
                    if (stream == null) {
                        throw new DataUnavailableException(Localization.getStkTerrainServerTileDownloadFailed());
                    }

                    // The tile must be read completely here, because the stream is disposed as
                    // soon as this returns, and before the response is.
                    return QuantizedMeshTerrainTile.readFromStream(extent, stream);
                }
                finally {
                    DisposeHelper.dispose(stream);
                }
            }
            finally {
                DisposeHelper.dispose(response);
            }
        }
        catch (UncheckedIOException ex) {
            throw new DataUnavailableException(Localization.getStkTerrainServerTileDownloadFailed(), ex);
        }
    }

    /**
     * Gets the name of the configured tileset at the base URI to use.
     */
    public final String getTilesetName() {
        return m_tilesetName;
    }
}
