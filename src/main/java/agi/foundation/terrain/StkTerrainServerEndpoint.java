package agi.foundation.terrain;

import agi.foundation.DataUnavailableException;
import agi.foundation.Localization;
import agi.foundation.StkComponentsTerrainReaders;

import java.net.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Locates the terrain server that {@link StkTerrainServer}'s constructors without a URL use, and
 * builds the query that reports the customer and the library version to it. Both come from system
 * properties: {@code agi.foundation.terrain.endpoint.<service name>} holds the base URL of a
 * service, and {@code agi.foundation.terrain.customerId} the customer ID (empty when unset).
 */
final class StkTerrainServerEndpoint
{
    private StkTerrainServerEndpoint()
    {
    }

    /**
     * Gets the base URL of the named terrain service.
     * @throws DataUnavailableException When no URL is configured for the service.
     */
    static String locateEndpoint(Proxy proxy, String serviceName)
    {
        String property = EndpointPropertyPrefix + serviceName;
        String endpoint = System.getProperty(property);
        if (endpoint == null || endpoint.isEmpty())
        {
            throw new DataUnavailableException(Localization.getStkTerrainServerEndpointNotConfigured(property));
        }
        return endpoint;
    }

    /**
     * Gets the URL-encoded query parameters that report the customer ID and the library version.
     */
    static String getCustomerQueryParameters()
    {
        return "customerID=" + encode(System.getProperty(CustomerIdProperty, "")) + "&version="
                + encode(StkComponentsTerrainReaders.Version);
    }

    private static String encode(String value)
    {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    static final String EndpointPropertyPrefix = "agi.foundation.terrain.endpoint.";
    static final String CustomerIdProperty = "agi.foundation.terrain.customerId";
}
