/*
 * Uploads every restored file by HTTP PUT into the datastore folder named vmName, then registers
 * the VM from the vmx file through Connection.registerVm. run picks the vmx before any upload,
 * sends the files over one HttpClient, each with the session cookie, and stops at the first
 * refused or failed upload; files already sent stay on the datastore and no VM is registered.
 * getRegisteredVMRef returns null until run has finished registering.
 */
package eu.jaldato.vprotect.engine.hypervisor.vmware.http;

import com.vmware.vim25.ManagedObjectReference;

import eu.jaldato.vprotect.engine.api.enums.BackupFileFormat;
import eu.jaldato.vprotect.engine.exception.ExternalAPIException;
import eu.jaldato.vprotect.engine.hypervisor.vmware.connection.Connection;
import eu.jaldato.vprotect.engine.task.domain.RestoredBackupFile;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Uploads a VM's config files into the folder named after the VM on a datastore, through the
 * datastore's HTTP file access (PUT /folder/path?dcPath=..&dsName=..), then registers the VM from
 * its vmx file.
 */
public class HttpFilesUpload implements Runnable {
    private static final Logger log = LogManager.getLogger(HttpFilesUpload.class);
    /**
     * If several files match these formats, which one becomes the vmx depends on the iteration
     * order of the files set.
     */
    private static final Set<BackupFileFormat> VMX_FORMATS =
            Set.of(BackupFileFormat.VM_META_VMWARE, BackupFileFormat.VM_META_VMWARE_INC);
    /**
     * vmx keys that carry the VM's identity; without them vCenter and the VM get new ones.
     */
    private static final Set<String> IDENTITY_KEYS = Set.of("uuid.bios", "vc.uuid");

    /**
     * Each file is stored under its local file name, so two files with the same name go to the
     * same URL.
     */
    private final Set<RestoredBackupFile> files;
    private final String vmName;
    private final String datastoreName;
    private final String dataCenterPath;
    private final Connection connection;
    private final boolean generateUuidForVm;
    private final String taskGuid;
    private final URI baseUri;
    /**
     * Null until run has registered the VM.
     */
    private ManagedObjectReference registeredVMRef;

    public HttpFilesUpload(Set<RestoredBackupFile> files, String vmName, String datastoreName, String dataCenterPath,
                           Connection connection, boolean generateUuidForVm, String taskGuid, URI baseUri) {
        this.files = files;
        this.vmName = vmName;
        this.datastoreName = datastoreName;
        this.dataCenterPath = dataCenterPath;
        this.connection = connection;
        this.generateUuidForVm = generateUuidForVm;
        this.taskGuid = taskGuid;
        this.baseUri = baseUri;
    }

    /**
     * Fails with ExternalAPIException, before any upload, when no file is a vmx file, and when an
     * upload is refused. With generateUuidForVm the vmx goes up without its identity keys.
     */
    @Override
    public void run() {
        // Chosen before uploading so that a missing vmx fails with nothing written to the
        // datastore.
        RestoredBackupFile vmx = files.stream()
                .filter(file -> VMX_FORMATS.contains(file.getBackupFile().getFormat()))
                .findFirst()
                .orElseThrow(() -> new ExternalAPIException("Missing vmx file"));
        HttpClient client = HttpClient.newHttpClient();
        for (RestoredBackupFile file : files) {
            // Stripping applies only to the very instance picked as vmx (reference equality), and
            // only when generateUuidForVm is set.
            upload(client, file, generateUuidForVm && file == vmx);
        }
        // Matches the upload folder: datastore "ds1", VM "web" and file "web.vmx" give "[ds1]
        // web/web.vmx".
        String vmxPath = "[" + datastoreName + "] " + vmName + "/" + fileName(vmx);
        // Reached only after every upload returned 200 or 201.
        registeredVMRef = connection.registerVm(dataCenterPath, vmxPath, vmName);
        log.info("Task {}: registered VM {} from {}", taskGuid, registeredVMRef.getVal(), vmxPath);
    }

    public ManagedObjectReference getRegisteredVMRef() {
        return registeredVMRef;
    }

    private void upload(HttpClient client, RestoredBackupFile file, boolean withoutIdentity) {
        String name = fileName(file);
        // For VM "my vm", file "web.vmx", datacenter "dc1" and datastore "ds1" this resolves
        // "folder/my%20vm/web.vmx?dcPath=dc1&dsName=ds1"; a "/" inside dcPath is sent as %2F.
        URI uri = baseUri.resolve("folder/" + encode(vmName) + "/" + encode(name)
                + "?dcPath=" + encode(dataCenterPath) + "&dsName=" + encode(datastoreName));
        try {
            Path source = Path.of(file.getRestoredPath());
            // The stripped vmx is built in memory as text; every other file is streamed from disk
            // as it is.
            HttpRequest.BodyPublisher body = withoutIdentity
                    ? HttpRequest.BodyPublishers.ofString(withoutIdentityKeys(source), StandardCharsets.UTF_8)
                    : HttpRequest.BodyPublishers.ofFile(source);
            HttpRequest request = HttpRequest.newBuilder(uri)
                    .header("Cookie", connection.getSessionCookie())
                    .header("Content-Type", "application/octet-stream")
                    .PUT(body)
                    .build();
            // The response body is thrown away; only the status code decides success.
            int status = client.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
            // Any other status, 204 included, fails the whole run.
            if (status != 200 && status != 201) {
                throw new ExternalAPIException("Upload of " + name + " failed with HTTP status " + status);
            }
            log.info("Task {}: uploaded {} to [{}] {}", taskGuid, name, datastoreName, vmName);
        } catch (IOException e) {
            throw new ExternalAPIException("Upload of " + name + " failed", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which the catch cleared, so callers can still see it.
            Thread.currentThread().interrupt();
            throw new ExternalAPIException("Upload of " + name + " interrupted", e);
        }
    }

    private static String withoutIdentityKeys(Path vmx) throws IOException {
        try (var lines = Files.lines(vmx, StandardCharsets.UTF_8)) {
            // The key is the text before the first "=", trimmed and lower-cased: ` UUID.BIOS =
            // "x"` is dropped, and a line without "=" is kept unless the whole line equals a key.
            // Lines are rejoined with "\n" plus a final "\n", so CRLF endings become LF and an
            // empty file yields "\n".
            return lines.filter(line -> !IDENTITY_KEYS.contains(line.split("=", 2)[0].trim().toLowerCase()))
                    .collect(Collectors.joining("\n", "", "\n"));
        }
    }

    private static String fileName(RestoredBackupFile file) {
        // The datastore name is the last element of the local restored path.
        return Path.of(file.getRestoredPath()).getFileName().toString();
    }

    private static String encode(String value) {
        // URLEncoder writes a space as "+", which in a path does not mean a space; a literal "+"
        // is already %2B, so only spaces change: "my vm" becomes "my%20vm".
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
