// Stands in for a vCenter server: datastore file access over HTTP on the loopback address (port
// chosen at start), the datacenter of each datastore, and VM registration from an uploaded vmx file.
package stubs.vmware;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vmware.vim25.ManagedObjectReference;

import eu.jaldato.vprotect.engine.hypervisor.vmware.VmwareResourceFetcher;
import eu.jaldato.vprotect.engine.hypervisor.vmware.connection.Connection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class VcenterStandIn implements Connection, VmwareResourceFetcher, AutoCloseable {
    private final HttpServer server;
    private final String sessionCookie = "vmware_soap_session=" + UUID.randomUUID();
    private final Map<String, String> dataCenterByDatastore = new ConcurrentHashMap<>();
    /** File contents by datastore path, "[datastore] folder/file". */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> vmxByVm = new ConcurrentHashMap<>();
    private final AtomicInteger vmCounter = new AtomicInteger();

    public VcenterStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/folder/", this::handleUpload);
        server.start();
    }

    /** The base URL to set as the hypervisor's host. */
    public String getHost() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    public void addDatastore(String dataCenterPath, String datastoreName) {
        dataCenterByDatastore.put(datastoreName, dataCenterPath);
    }

    public byte[] getFile(String datastorePath) {
        return files.get(datastorePath);
    }

    public String getRegisteredVmx(ManagedObjectReference vm) {
        return vmxByVm.get(vm.getVal());
    }

    @Override
    public String fetchDataCenterPathByDataStoreName(String dataStoreName) {
        String dataCenter = dataCenterByDatastore.get(dataStoreName);
        if (dataCenter == null) {
            throw new IllegalArgumentException("No datastore " + dataStoreName);
        }
        return dataCenter;
    }

    @Override
    public String getSessionCookie() {
        return sessionCookie;
    }

    @Override
    public ManagedObjectReference registerVm(String dataCenterPath, String vmxDatastorePath, String vmName) {
        // vmName is ignored and the vmx content is never read, while vCenter builds the registered
        // VM from that file.
        String datastore = vmxDatastorePath.substring(1, vmxDatastorePath.indexOf(']'));
        if (!dataCenterPath.equals(dataCenterByDatastore.get(datastore)) || !files.containsKey(vmxDatastorePath)) {
            throw new IllegalArgumentException("File " + vmxDatastorePath + " not found in " + dataCenterPath);
        }
        ManagedObjectReference vm = new ManagedObjectReference();
        vm.setType("VirtualMachine");
        vm.setVal("vm-" + vmCounter.incrementAndGet());
        vmxByVm.put(vm.getVal(), vmxDatastorePath);
        return vm;
    }

    private void handleUpload(HttpExchange exchange) throws IOException {
        try (exchange) {
            // Only PUT is served here; vCenter's /folder/ file access also answers GET and DELETE,
            // which get 405 in this stub.
            if (!"PUT".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            // The whole Cookie header must equal the session cookie, so a header that also carries
            // other cookies gets 401 here, where vCenter picks its session cookie out of the
            // header.
            if (!sessionCookie.equals(exchange.getRequestHeaders().getFirst("Cookie"))) {
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], decode(keyValue[1]));
            }
            String datastore = query.get("dsName");
            if (datastore == null || !dataCenterByDatastore.getOrDefault(datastore, "").equals(query.get("dcPath"))) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String path = decode(exchange.getRequestURI().getRawPath().substring("/folder/".length()));
            files.put("[" + datastore + "] " + path, exchange.getRequestBody().readAllBytes());
            exchange.sendResponseHeaders(201, -1);
        }
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
