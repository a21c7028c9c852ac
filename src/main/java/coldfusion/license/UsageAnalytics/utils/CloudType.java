package coldfusion.license.UsageAnalytics.utils;

/**
 * The clouds CloudMetadata probes. Each constant keeps its own name, since getCloudUuid reads
 * getCloudTypeName() back with valueOf.
 */
public enum CloudType {
    AWS,
    GoogleCloud,
    AZURE
}
