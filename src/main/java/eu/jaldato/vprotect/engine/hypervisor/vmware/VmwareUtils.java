package eu.jaldato.vprotect.engine.hypervisor.vmware;

import eu.jaldato.vprotect.engine.api.domain.Hypervisor;
import eu.jaldato.vprotect.engine.api.domain.Task;
import eu.jaldato.vprotect.engine.hypervisor.vmware.connection.Connection;
import eu.jaldato.vprotect.engine.hypervisor.vmware.http.HttpFilesUpload;
import eu.jaldato.vprotect.engine.task.domain.RestoredBackupFile;

import java.net.URI;
import java.util.Set;

public final class VmwareUtils {
    private VmwareUtils() {
    }

    /**
     * An upload of the files into the VM's folder on the datastore of the hypervisor's vCenter. The
     * hypervisor's host is a host name (reached over https) or a base URL with its scheme. The
     * datacenter path is already resolved, so the resource fetcher is not consulted.
     */
    public static HttpFilesUpload createHttpFilesUpload(Set<RestoredBackupFile> files, String vmName, String datastoreName,
                                                        String dataCenterPath, Connection connection,
                                                        boolean generateUuidForVm, Task task, Hypervisor hypervisor,
                                                        VmwareResourceFetcher resourceFetcher) {
        return new HttpFilesUpload(files, vmName, datastoreName, dataCenterPath, connection, generateUuidForVm,
                task.getGuid(), baseUri(hypervisor.getHost()));
    }

    private static URI baseUri(String host) {
        String root = host.contains("://") ? host : "https://" + host;
        return URI.create(root.endsWith("/") ? root : root + "/");
    }
}
