// Stands for an OpenStack cloud (Keystone projects, Nova servers, Cinder volumes, snapshots, group
// snapshots, volume transfers and Neutron security groups). Volume data lives in files under a root folder; attaching a
// volume exposes its file as the device path.
package stubs.openstack;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.address.AddressResponse;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.address.AddressesResponse;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.securitygroup.SecurityGroupRecord;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.server.ServerResponse;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.type.StatusType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.UUID;

import org.openstack4j.model.storage.block.Volume;
import org.openstack4j.model.storage.block.VolumeSnapshot;
import org.openstack4j.model.storage.block.VolumeTransfer;
import org.openstack4j.openstack.storage.block.domain.CinderVolume;
import org.openstack4j.openstack.storage.block.domain.CinderVolumeSnapshot;
import org.openstack4j.openstack.storage.block.domain.CinderVolumeTransfer;

public class InMemoryCloud {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /** A project; its id is also the guid the engine knows it by. */
    public record Project(String id, String name) {
    }

    public static final class Server {
        public final String id;
        public final String name;
        public final String projectId;
        public StatusType status = StatusType.ACTIVE;
        public final Map<String, List<AddressResponse>> addresses = new LinkedHashMap<>();
        public final List<String> volumeIds = new ArrayList<>();
        public final List<String> tags = new ArrayList<>();
        public final Map<String, String> metadata = new HashMap<>();
        /** The hypervisor the server runs on. */
        public String host;
        public String keyPairName;
        /** Names of the security groups the server is in. */
        public final List<String> securityGroupNames = new ArrayList<>();

        Server(String id, String name, String projectId) {
            this.id = id;
            this.name = name;
            this.projectId = projectId;
        }
    }

    public static final class CloudVolume {
        public final String id;
        public final String name;
        public String projectId;
        public final boolean multiattach;
        public final Path file;
        public final List<String> serverIds = new ArrayList<>();
        public String sourceSnapshotId;

        CloudVolume(String id, String name, String projectId, boolean multiattach, Path file) {
            this.id = id;
            this.name = name;
            this.projectId = projectId;
            this.multiattach = multiattach;
            this.file = file;
        }
    }

    /** groupSnapshotId is null for a per-disk snapshot; tag names the instance snapshot it belongs to. */
    public record CloudSnapshot(String id, String volumeId, String tag, String groupSnapshotId, Path file) {
    }

    record Transfer(String id, String authKey, String volumeId) {
    }

    private final Path root;
    private final Map<String, Project> projects = new LinkedHashMap<>();
    private final Map<String, Server> servers = new LinkedHashMap<>();
    private final Map<String, CloudVolume> volumes = new LinkedHashMap<>();
    private final Map<String, CloudSnapshot> snapshots = new LinkedHashMap<>();
    private final Map<String, Transfer> transfers = new HashMap<>();
    private final List<SecurityGroupRecord> securityGroups = new ArrayList<>();
    private String novaMicroversion;
    private final List<String> hypervisorHosts = new ArrayList<>();

    public InMemoryCloud(Path root) {
        this.root = root;
    }

    public Path root() {
        return root;
    }

    /** The microversion Nova reports in its header; null when the header is missing. */
    public synchronized void setNovaMicroversion(String novaMicroversion) {
        this.novaMicroversion = novaMicroversion;
    }

    public synchronized Optional<String> novaMicroversion() {
        return Optional.ofNullable(novaMicroversion);
    }

    public synchronized Project addProject(String name) {
        Project project = new Project(UUID.randomUUID().toString(), name);
        projects.put(project.id(), project);
        return project;
    }

    public synchronized Project project(String id) {
        return require(projects, id, "project");
    }

    public synchronized Server addServer(String name, String projectId) {
        project(projectId);
        Server server = new Server(UUID.randomUUID().toString(), name, projectId);
        servers.put(server.id, server);
        return server;
    }

    /** A security group in a project; names are unique only within a project. */
    public synchronized SecurityGroupRecord addSecurityGroup(String name, String projectId) {
        project(projectId);
        SecurityGroupRecord group = new SecurityGroupRecord(UUID.randomUUID().toString(), name, projectId);
        securityGroups.add(group);
        return group;
    }

    public synchronized List<SecurityGroupRecord> securityGroups() {
        return List.copyOf(securityGroups);
    }

    public synchronized void addAddress(String serverId, String network, String ip, String mac) {
        server(serverId).addresses.computeIfAbsent(network, n -> new ArrayList<>()).add(new AddressResponse(ip, mac));
    }

    public synchronized Server server(String id) {
        return require(servers, id, "server");
    }

    public synchronized boolean serverExists(String id) {
        return servers.containsKey(id);
    }

    public synchronized List<Server> servers() {
        return List.copyOf(servers.values());
    }

    public synchronized ServerResponse serverResponse(String id) {
        Server server = server(id);
        return new ServerResponse(server.id, server.name, server.status,
                server.addresses.isEmpty() ? null : new AddressesResponse(Map.copyOf(server.addresses)));
    }

    public synchronized CloudVolume addVolume(String name, String projectId, byte[] data, boolean multiattach) {
        project(projectId);
        String id = UUID.randomUUID().toString();
        CloudVolume volume = new CloudVolume(id, name, projectId, multiattach, root.resolve("volume-" + id));
        write(volume.file, data);
        volumes.put(id, volume);
        return volume;
    }

    /** A compute host that booted servers are placed on. */
    public synchronized void addHypervisor(String host) {
        hypervisorHosts.add(host);
    }

    /** An empty (sparse) volume of the given size. */
    public synchronized CloudVolume addEmptyVolume(String name, String projectId, long size) {
        CloudVolume volume = addVolume(name, projectId, new byte[0], false);
        try (var file = new java.io.RandomAccessFile(volume.file.toFile(), "rw")) {
            file.setLength(size);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return volume;
    }

    /**
     * Boots a server from volumes, in the boot volume's project, on the hypervisor running the
     * fewest servers.
     */
    public synchronized Server bootFromVolumes(String name, List<String> volumeIds) {
        // The server takes the first volume's project, whereas in Nova a server belongs to the
        // project of the request that boots it.
        Server server = addServer(name, volume(volumeIds.get(0)).projectId);
        server.host = hypervisorHosts.stream()
                .min(java.util.Comparator.comparingLong(h -> servers.values().stream().filter(s -> h.equals(s.host)).count()))
                .orElse(null);
        volumeIds.forEach(volumeId -> attach(server.id, volumeId));
        return server;
    }

    public synchronized CloudVolume volume(String id) {
        return require(volumes, id, "volume");
    }

    public synchronized boolean volumeExists(String id) {
        return volumes.containsKey(id);
    }

    public synchronized List<CloudVolume> volumes() {
        return List.copyOf(volumes.values());
    }

    /** Overwrites bytes of a volume at an offset, as a guest writing to its disk would. */
    public synchronized void writeVolume(String volumeId, long offset, byte[] data) {
        try (var channel = java.nio.channels.FileChannel.open(volume(volumeId).file, java.nio.file.StandardOpenOption.WRITE)) {
            channel.write(java.nio.ByteBuffer.wrap(data), offset);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Attaches a volume to a server; the device path is the volume's file. A volume already attached
     * elsewhere needs the multiattach flag, and it must be in the server's project.
     */
    public synchronized String attach(String serverId, String volumeId) {
        Server server = server(serverId);
        CloudVolume volume = volume(volumeId);
        if (!volume.projectId.equals(server.projectId)) {
            throw new IllegalStateException("Volume " + volumeId + " is not in the project of server " + serverId);
        }
        if (volume.serverIds.contains(serverId)) {
            throw new IllegalStateException("Volume " + volumeId + " is already attached to " + serverId);
        }
        if (!volume.serverIds.isEmpty() && !volume.multiattach) {
            throw new IllegalStateException("Volume " + volumeId + " is in use");
        }
        volume.serverIds.add(serverId);
        server.volumeIds.add(volumeId);
        return volume.file.toString();
    }

    public synchronized void detach(String serverId, String volumeId) {
        boolean onVolume = volume(volumeId).serverIds.remove(serverId);
        boolean onServer = server(serverId).volumeIds.remove(volumeId);
        if (!onVolume || !onServer) {
            throw new IllegalStateException("Volume " + volumeId + " is not attached to " + serverId);
        }
    }

    /** Detaches the volume from every server and deletes it with its data. */
    public synchronized void deleteVolume(String volumeId) {
        CloudVolume volume = volume(volumeId);
        // Unlike Cinder, which refuses to delete a volume that is still attached, this first drops
        // every attachment of the volume and only then checks for snapshots.
        for (String serverId : List.copyOf(volume.serverIds)) {
            detach(serverId, volumeId);
        }
        if (snapshots.values().stream().anyMatch(s -> s.volumeId().equals(volumeId))) {
            throw new IllegalStateException("Volume " + volumeId + " still has snapshots");
        }
        volumes.remove(volumeId);
        delete(volume.file);
    }

    public synchronized CloudSnapshot snapshot(String volumeId, String tag, String groupSnapshotId) {
        CloudVolume volume = volume(volumeId);
        String id = UUID.randomUUID().toString();
        CloudSnapshot snapshot = new CloudSnapshot(id, volumeId, tag, groupSnapshotId, root.resolve("snapshot-" + id));
        copy(volume.file, snapshot.file());
        snapshots.put(id, snapshot);
        return snapshot;
    }

    public synchronized List<CloudSnapshot> snapshots() {
        return List.copyOf(snapshots.values());
    }

    public synchronized CloudSnapshot snapshotById(String id) {
        return require(snapshots, id, "snapshot");
    }

    /**
     * Where two snapshots of one volume differ, in chunks of the given size merged when adjacent
     * ({offset, length}, in offset order); a chunk the older snapshot does not reach counts as changed.
     */
    public synchronized List<long[]> changedRanges(String fromSnapshotId, String toSnapshotId, int chunkSize) {
        CloudSnapshot from = snapshotById(fromSnapshotId);
        CloudSnapshot to = snapshotById(toSnapshotId);
        if (!from.volumeId().equals(to.volumeId())) {
            throw new IllegalArgumentException("Snapshots " + fromSnapshotId + " and " + toSnapshotId + " are of different volumes");
        }
        try {
            byte[] before = Files.readAllBytes(from.file());
            byte[] after = Files.readAllBytes(to.file());
            List<long[]> ranges = new ArrayList<>();
            for (int start = 0; start < after.length; start += chunkSize) {
                int end = Math.min(start + chunkSize, after.length);
                if (end <= before.length && java.util.Arrays.equals(before, start, end, after, start, end)) {
                    continue;
                }
                long[] last = ranges.isEmpty() ? null : ranges.get(ranges.size() - 1);
                if (last != null && last[0] + last[1] == start) {
                    last[1] += end - start;
                } else {
                    ranges.add(new long[]{start, end - start});
                }
            }
            return ranges;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public synchronized void deleteSnapshot(String snapshotId) {
        if (volumes.values().stream().anyMatch(v -> snapshotId.equals(v.sourceSnapshotId))) {
            throw new IllegalStateException("Snapshot " + snapshotId + " has dependent volumes");
        }
        delete(require(snapshots, snapshotId, "snapshot").file());
        snapshots.remove(snapshotId);
    }

    public synchronized CloudVolume volumeFromSnapshot(String snapshotId, String projectId) {
        CloudSnapshot snapshot = snapshotById(snapshotId);
        CloudVolume source = volume(snapshot.volumeId());
        CloudVolume volume = addVolume("from-" + snapshotId, projectId, new byte[0], source.multiattach);
        copy(snapshot.file(), volume.file);
        volume.sourceSnapshotId = snapshotId;
        return volume;
    }

    /** Offers a volume for transfer out of its project; the auth key is needed to accept it. */
    public synchronized Transfer createTransfer(String volumeId, String fromProjectId) {
        // Only the project is checked here; Cinder also requires the volume to be available, so it
        // would not offer an attached volume for transfer.
        if (!volume(volumeId).projectId.equals(fromProjectId)) {
            throw new IllegalStateException("Volume " + volumeId + " is not in project " + fromProjectId);
        }
        Transfer transfer = new Transfer(UUID.randomUUID().toString(), UUID.randomUUID().toString(), volumeId);
        transfers.put(transfer.id(), transfer);
        return transfer;
    }

    public synchronized void acceptTransfer(String transferId, String authKey, String toProjectId) {
        Transfer transfer = require(transfers, transferId, "transfer");
        if (!transfer.authKey().equals(authKey)) {
            throw new IllegalStateException("Wrong auth key for transfer " + transferId);
        }
        project(toProjectId);
        volume(transfer.volumeId()).projectId = toProjectId;
        transfers.remove(transferId);
    }

    Volume toModel(CloudVolume volume) {
        Map<String, Object> json = new HashMap<>();
        json.put("id", volume.id);
        json.put("name", volume.name);
        // Cinder holds a volume's size as a whole number of GiB; here it is derived from the file
        // length, rounded up with a minimum of 1, so a 1,500,000,000-byte file reports 2 and an
        // empty file reports 1.
        json.put("size", (int) Math.max(1, (size(volume.file) + (1L << 30) - 1) >> 30));
        json.put("multiattach", volume.multiattach);
        // Status follows attachment at once and takes only these two values, while Cinder moves a
        // volume through states such as creating, attaching and detaching.
        json.put("status", volume.serverIds.isEmpty() ? "available" : "in-use");
        json.put("snapshot_id", volume.sourceSnapshotId);
        json.put("os-vol-tenant-attr:tenant_id", volume.projectId);
        return model(json, CinderVolume.class);
    }

    VolumeSnapshot toModel(CloudSnapshot snapshot) {
        // The snapshot file is copied synchronously, so it always reports available; Cinder
        // creates a snapshot asynchronously, starting in the creating status.
        return model(Map.of("id", snapshot.id(), "volume_id", snapshot.volumeId(),
                "name", snapshot.tag() == null ? snapshot.id() : snapshot.tag(), "status", "available"), CinderVolumeSnapshot.class);
    }

    VolumeTransfer toModel(Transfer transfer) {
        return model(Map.of("id", transfer.id(), "auth_key", transfer.authKey(),
                "volume_id", transfer.volumeId()), CinderVolumeTransfer.class);
    }

    static <T> T model(Map<String, ?> json, Class<T> type) {
        return MAPPER.convertValue(json, type);
    }

    public static long size(Path file) {
        try {
            return Files.size(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static <T> T require(Map<String, T> map, String id, String kind) {
        T value = map.get(id);
        if (value == null) {
            throw new NoSuchElementException("No " + kind + " " + id);
        }
        return value;
    }

    private static void write(Path file, byte[] data) {
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void copy(Path from, Path to) {
        try {
            Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void delete(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
