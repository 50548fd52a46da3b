/*
 * Kinds of hypervisor manager: OpenStack or vCenter, the type of HypervisorManager.
 */
package eu.jaldato.vprotect.engine.api.enums;

public enum HypervisorManagerType {
    OPENSTACK,
    VCENTER
}
