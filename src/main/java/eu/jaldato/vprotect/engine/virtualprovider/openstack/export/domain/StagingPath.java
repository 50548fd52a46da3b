package eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain;

import eu.jaldato.vprotect.architecture.ddd.annotation.ValueObject;

/**
 * The directory a backup's files are written to before they go to the destination.
 */
@ValueObject
public record StagingPath(String directory) {

    public String filePath(String name) {
        return directory + "/" + name;
    }
}
