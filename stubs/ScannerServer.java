/*
 * Stand-in for the line's barcode scanners (outside hosts) on port 9004: each code typed at this
 * terminal is queued, and each connection the client opens gets the next code, sent as one line.
 * A connection that the client closes before a code is typed takes none.
 * Start: java stubs/ScannerServer.java [port]
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ScannerServer {
    final BlockingQueue<String> codes = new LinkedBlockingQueue<>();
    ServerSocket server;

    public static void main(String[] args) throws IOException {
        ScannerServer scanner = new ScannerServer();
        scanner.start(args.length > 0 ? Integer.parseInt(args[0]) : 9004);
        System.out.println("Scanner stand-in listening on port " + scanner.server.getLocalPort() + "; type a code and Enter");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.isBlank()) {
                scanner.codes.add(line.trim());
                System.out.println("queued " + line.trim() + " (" + scanner.codes.size() + " waiting)");
            }
        }
    }

    public void start(int port) throws IOException {
        server = new ServerSocket(port);
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> serve(s)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.start();
    }

    void serve(Socket s) {
        try (s) {
            s.setSoTimeout(1);
            while (true) {
                String code = codes.poll(200, TimeUnit.MILLISECONDS);
                if (code != null) {
                    OutputStream out = s.getOutputStream();
                    out.write((code + "\r\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    System.out.println("sent " + code + " to " + s.getRemoteSocketAddress());
                    return;
                }
                try {
                    if (s.getInputStream().read() == -1) {
                        return; // client gave up
                    }
                } catch (SocketTimeoutException stillOpen) {
                    // client still waiting
                }
            }
        } catch (IOException | InterruptedException e) {
            System.out.println("scanner connection ended: " + e.getMessage());
        }
    }
}
