// Stand-in for IAIK-JCE's iaik.x509.V3Extension: the base of the X.509 v3 extensions that X509Certificate returns.
package iaik.x509;

/**
 * Declares no methods here, unlike IAIK-JCE's V3Extension, which has getObjectID and the critical
 * flag.
 */
public abstract class V3Extension {
}
