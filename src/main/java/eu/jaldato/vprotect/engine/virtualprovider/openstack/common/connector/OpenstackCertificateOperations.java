package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector;

/**
 * The cloud's TLS certificates, handed in by the caller.
 */
public interface OpenstackCertificateOperations {
}
