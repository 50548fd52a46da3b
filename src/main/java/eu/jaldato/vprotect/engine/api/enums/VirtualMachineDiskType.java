/*
 * Disk origins in OpenStack, Cinder or Glance, used to filter a VM's disks.
 */
package eu.jaldato.vprotect.engine.api.enums;

public enum VirtualMachineDiskType {
    OPENSTACK_CINDER,
    OPENSTACK_GLANCE
}
