// Stand-in for the ascp transfer program, which can't be had here. It treats the remote host as
// this machine: it copies the listed files on this machine, no faster than the target rate, and
// reports on the management port in the manager's text messages. It never connects to --host or a
// proxy and checks no credentials. It also plays the peer: it reports the same transfer to the
// manager at 127.0.0.1:33101 (the default server port), where one listens. Run by stubs/ascp.

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Ascp {
    static final int PEER_PORT = 33101;
    static final int NO_SUCH_FILE = 4, CANCELLED = 28, UNAUTHORIZED = 34;

    /** One management connection: the manager that started this program, or the peer's. */
    static class Manager {
        final Socket socket;
        final OutputStream out;
        final String userStr;
        final boolean peer;
        String queryResponse;

        Manager(int port, String userStr, boolean peer) throws IOException {
            socket = new Socket("127.0.0.1", port);
            out = socket.getOutputStream();
            this.userStr = userStr;
            this.peer = peer;
        }

        synchronized void send(String type, Object... fields) {
            StringBuilder sb = new StringBuilder(fasp1 ? "FASPMGR 1\n" : "FASPMGR 2\n");
            sb.append("Type: ").append(type).append('\n');
            sb.append("Cookie: ").append(cookie).append('\n');
            sb.append("SessionId: ").append(sessionId).append('\n');
            sb.append("UserStr: ").append(userStr).append('\n');
            if (peer) {
                sb.append("Operation: Transfer\n");
            }
            for (int i = 0; i < fields.length; i += 2) {
                sb.append(fields[i]).append(": ").append(fields[i + 1]).append('\n');
            }
            try {
                out.write(sb.append('\n').toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                // the manager went away; the transfer goes on
            }
        }

        /** Reads the manager's messages until it closes the connection. */
        void read() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                Map<String, String> message = new HashMap<>();
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    int colon = line.indexOf(':');
                    if (line.trim().isEmpty()) {
                        handle(message);
                        message = new HashMap<>();
                    } else if (colon > 0) {
                        message.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                    }
                }
            } catch (IOException e) {
                // closed
            }
            if (!peer) {
                cancelled = true;
            }
        }

        void handle(Map<String, String> message) {
            String type = message.getOrDefault("Type", "");
            if (type.equals("CANCEL")) {
                cancelled = true;
            } else if (type.equals("RATE")) {
                rateKbps = Long.parseLong(message.getOrDefault("Rate", "" + rateKbps));
                minRateKbps = Long.parseLong(message.getOrDefault("MinRate", "" + minRateKbps));
                send("NOTIFICATION", "Rate", rateKbps, "MinRate", minRateKbps);
            } else if (type.equals("QUERYRSP")) {
                synchronized (this) {
                    queryResponse = message.getOrDefault("QueryResponse", "");
                    notifyAll();
                }
            }
        }

        synchronized String awaitQueryResponse(long timeoutMs) throws InterruptedException {
            long end = System.currentTimeMillis() + timeoutMs;
            while (queryResponse == null && System.currentTimeMillis() < end) {
                wait(end - System.currentTimeMillis());
            }
            return queryResponse;
        }
    }

    static boolean fasp1, send = true, createPath, preCalculate;
    static String cookie = "", sessionId = UUID.randomUUID().toString(), userStr = "", host = "", user = "";
    static volatile long rateKbps = 10000, minRateKbps = 0;
    static volatile boolean cancelled;
    static final List<Manager> managers = new ArrayList<>();
    static long started = System.nanoTime(), bytesDone;
    static int attempted, failed, errorCode;
    static String errorDescription = "";

    public static void main(String[] args) throws Exception {
        int mgmtPort = -1;
        String pairList = null, fileList = null;
        for (int i = 0; i < args.length - 1; i++) {
            String a = args[i];
            if (a.equals("-S")) {
                fasp1 = true;
                i++;
            } else if (a.equals("-f") || a.equals("-i") || a.equals("-L") || a.equals("-R") || a.equals("-c") || a.equals("--tags64")) {
                // Each of these options' values is skipped and never used here, unlike ascp, which
                // reads -i as the private key file for its SSH login, -L as its local log
                // directory and -c as its encryption cipher.
                i++;
            } else if (a.startsWith("-M")) {
                mgmtPort = Integer.parseInt(a.substring(2));
            } else if (a.startsWith("-u")) {
                userStr = a.substring(2);
            } else if (a.startsWith("-l") && !a.endsWith("p")) {
                rateKbps = Long.parseLong(a.substring(2));
            } else if (a.startsWith("-m") && !a.endsWith("p")) {
                minRateKbps = Long.parseLong(a.substring(2));
            } else if (a.equals("-d")) {
                createPath = true;
            } else if (a.startsWith("-o")) {
                preCalculate = a.contains("PreCalculateJobSize=yes");
            } else if (a.startsWith("--mode=")) {
                send = a.equals("--mode=send");
            } else if (a.startsWith("--host=")) {
                host = a.substring(7);
            } else if (a.startsWith("--user=")) {
                user = a.substring(7);
            } else if (a.startsWith("--file-pair-list=")) {
                pairList = a.substring(17);
            } else if (a.startsWith("--file-list=")) {
                fileList = a.substring(12);
            }
        }
        String root = args[args.length - 1];
        cookie = System.getenv().getOrDefault("SOLRAFEN_SCP_COOKIE", "");
        String token = System.getenv().getOrDefault("SOLRAFEN_SCP_TOKEN", "");

        connect(mgmtPort, userStr, false);
        Manager peer = connect(PEER_PORT, "", true);

        // source and destination of each listed item
        List<String[]> items = new ArrayList<>();
        List<String> lines = Files.readAllLines(Paths.get(pairList != null ? pairList : fileList), StandardCharsets.UTF_8);
        for (int i = 0; i < lines.size(); i += pairList != null ? 2 : 1) {
            String destination = pairList != null ? join(root, lines.get(i + 1)) : root;
            items.add(new String[] { lines.get(i), destination });
        }

        sendAll("INIT");
        if (peer != null && !token.isEmpty()) {
            peer.send("QUERY", "Query", "AUTHORIZATION", "Token", token);
            if ("Denied".equals(peer.awaitQueryResponse(5000))) {
                end(UNAUTHORIZED, "Authorization denied");
            }
        }
        List<String> sources = items.stream().map(item -> item[0]).collect(Collectors.toList());
        List<Object> session = new ArrayList<>(List.of("Source", String.join("\t", sources),
                "Destination", root, "Host", host, "User", user));
        if (preCalculate) {
            long files = 0, bytes = 0;
            for (String source : sources) {
                for (Path file : regularFiles(Paths.get(source))) {
                    files++;
                    bytes += Files.size(file);
                }
            }
            session.addAll(List.of("PreTransferFiles", files, "PreTransferBytes", bytes));
        }
        for (Manager m : managers) {
            List<Object> fields = new ArrayList<>(session);
            fields.addAll(List.of("Direction", m.peer == send ? "Receive" : "Send"));
            m.send("SESSION", fields.toArray());
        }
        sendAll("NOTIFICATION", "Rate", rateKbps, "MinRate", minRateKbps);

        for (String[] item : items) {
            transferItem(Paths.get(item[0]), item[1]);
        }
        if (failed > 0) {
            end(errorCode, errorDescription);
        }
        sendAll("DONE", "TransferBytes", bytesDone, "FileBytes", bytesDone, "TransfersAttempted", attempted,
                "TransfersPassed", attempted - failed, "TransfersFailed", failed, "Elapsedusec", elapsedUsec());
        System.exit(0);
    }

    static Manager connect(int port, String userStr, boolean peer) {
        try {
            Manager m = new Manager(port, userStr, peer);
            managers.add(m);
            Thread reader = new Thread(m::read);
            reader.setDaemon(true);
            reader.start();
            return m;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /** Sends to the peer's manager first, so that the receiving side hears of an end first. */
    static void sendAll(String type, Object... fields) {
        for (int i = managers.size() - 1; i >= 0; i--) {
            managers.get(i).send(type, fields);
        }
    }

    static void end(int code, String description) {
        sendAll("ERROR", "Code", code, "Description", description, "TransferBytes", bytesDone, "FileBytes", bytesDone,
                "Elapsedusec", elapsedUsec());
        System.exit(code);
    }

    static String join(String root, String path) {
        return root.endsWith("/") || path.startsWith("/") ? root.replaceAll("/+$", "") + "/" + path.replaceAll("^/+", "") : root + "/" + path;
    }

    static long elapsedUsec() {
        return (System.nanoTime() - started) / 1000;
    }

    static List<Path> regularFiles(Path source) throws IOException {
        if (!Files.isDirectory(source)) {
            return Files.isRegularFile(source) ? List.of(source) : List.of();
        }
        try (Stream<Path> walk = Files.walk(source)) {
            return walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    /** Copies a file, or a directory with its tree, to its destination. */
    static void transferItem(Path source, String destination) throws IOException {
        Path target = Paths.get(destination);
        boolean intoDirectory = destination.endsWith("/") || Files.isDirectory(target);
        Path directory = intoDirectory ? target : target.toAbsolutePath().getParent();
        if (intoDirectory) {
            target = target.resolve(source.getFileName() == null ? "" : source.getFileName().toString());
        }
        if (!Files.exists(source)) {
            fileError(source, target, NO_SUCH_FILE, "No such file or directory: " + source);
            return;
        }
        if (!Files.isDirectory(directory)) {
            if (!createPath) {
                fileError(source, target, NO_SUCH_FILE, "No such directory: " + directory);
                return;
            }
            Files.createDirectories(directory);
        }
        for (Path file : regularFiles(source)) {
            Path fileTarget = target.resolve(source.relativize(file).toString());
            Files.createDirectories(fileTarget.toAbsolutePath().getParent());
            copy(file, fileTarget);
        }
    }

    static void fileError(Path source, Path target, int code, String description) {
        attempted++;
        failed++;
        errorCode = code;
        errorDescription = description;
        for (Manager m : managers) {
            m.send("FILEERROR", "File", m.peer == send ? target : source, "Code", code, "Description", description);
        }
    }

    /** Copies one file no faster than the target rate, with STATS at its start and as it goes. */
    static void copy(Path source, Path target) throws IOException {
        attempted++;
        long size = Files.size(source), written = 0, lastStats = 0;
        try (InputStream in = Files.newInputStream(source); OutputStream out = Files.newOutputStream(target)) {
            byte[] buffer = new byte[1 << 20];
            while (true) {
                if (written == 0 || System.nanoTime() - lastStats > 250_000_000L) {
                    stats(source, target, size, written);
                    lastStats = System.nanoTime();
                }
                if (cancelled) {
                    end(CANCELLED, "Canceled by user");
                }
                long rate = rateKbps;
                int chunk = (int) Math.max(1024, Math.min(buffer.length, rate * 1000 / 8 / 10));
                int n = in.read(buffer, 0, chunk);
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                written += n;
                bytesDone += n;
                if (rate > 0) {
                    try {
                        Thread.sleep(n * 8L / rate);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
        for (Manager m : managers) {
            m.send("STOP", "File", m.peer == send ? target : source, "Size", size, "Written", written,
                    "TransferBytes", bytesDone, "FileBytes", bytesDone, "Elapsedusec", elapsedUsec());
        }
    }

    static void stats(Path source, Path target, long size, long written) {
        for (Manager m : managers) {
            // StartByte is always 0 here because each file is copied from its first byte, unlike
            // ascp, which can resume a partly written file when asked with -k.
            m.send("STATS", "File", m.peer == send ? target : source, "Size", size, "Written", written, "StartByte", 0,
                    "TransferBytes", bytesDone, "FileBytes", bytesDone, "Rate", rateKbps, "Elapsedusec", elapsedUsec());
        }
    }
}
