/*
 * A security group as listed: its external id, its name and the external id of its owning project.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.securitygroup;

public record SecurityGroupRecord(String externalId, String name, String projectExternalId) {
}
