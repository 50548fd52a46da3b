package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra;

/**
 * SCSI rescans on the proxy VM.
 */
public interface OpenstackScsiOperations {
}
