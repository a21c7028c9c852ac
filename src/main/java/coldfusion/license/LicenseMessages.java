package coldfusion.license;

/**
 * Names the licensing messages' bundle, LicenseMessages.properties beside this class.
 */
public class LicenseMessages {
}
