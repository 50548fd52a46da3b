/*
 * Declares what the export flow needs from storage: a way to create a fresh instance backup
 * aggregate, and a way to list the Glance images linked to an existing backup.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.export.application;

import eu.jaldato.vprotect.architecture.ddd.annotation.Repository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.InstanceBackup;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.image.domain.ImageGlance;

import java.util.List;

@Repository
public interface InstanceBackupRepository {

    InstanceBackup create();

    List<ImageGlance> listImagesByInstance(InstanceBackup instanceBackup);
}
