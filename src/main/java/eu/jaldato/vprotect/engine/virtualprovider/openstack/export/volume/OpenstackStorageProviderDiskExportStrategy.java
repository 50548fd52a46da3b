package eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume;

import eu.jaldato.vprotect.engine.api.enums.UnderlyingStorageType;
import eu.jaldato.vprotect.engine.datamanager.DiskAttachmentExportStrategy;

/**
 * An export strategy that reads a volume through the storage it lives on.
 */
public interface OpenstackStorageProviderDiskExportStrategy extends DiskAttachmentExportStrategy {
    UnderlyingStorageType underlyingStorageType();
}
