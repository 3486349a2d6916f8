/*
 * A stand-in for a network receipt printer, not a printer: it lets the library's network connector
 * and the example run on this machine. Run as: java stubs/NetworkPrinter.java PORT [STATUS]
 *
 * It listens on 127.0.0.1 PORT, serves one connection at a time, prints each chunk that it receives
 * in hex, and answers the status request (DLE STX DLE ETX) with DLE STX s1 s2 s3 s4 DLE ETX, the
 * four status characters taken from STATUS (default R000: waiting, paper normal, no error, 0).
 */

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class NetworkPrinter {
    private static final int DLE = 0x10, STX = 0x02, ETX = 0x03;
    private static final int STATUS_REQUEST = DLE << 24 | STX << 16 | DLE << 8 | ETX;

    public static void main(String[] args) throws IOException {
        final int port = Integer.parseInt(args[0]);
        final byte[] status = (args.length > 1 ? args[1] : "R000").getBytes(StandardCharsets.US_ASCII);
        final byte[] reply = {DLE, STX, status[0], status[1], status[2], status[3], DLE, ETX};

        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("Network printer stand-in on 127.0.0.1:" + port);
            for (;;) {
                try (Socket socket = server.accept()) {
                    System.out.println("Connected: " + socket.getRemoteSocketAddress());
                    serve(socket.getInputStream(), socket.getOutputStream(), reply);
                } catch (IOException e) {
                    System.out.println("Connection error: " + e.getMessage());
                }
                System.out.println("Disconnected");
            }
        }
    }

    private static void serve(InputStream in, OutputStream out, byte[] reply) throws IOException {
        final byte[] buffer = new byte[4096];
        int last4 = 0;
        int n;
        while ((n = in.read(buffer)) >= 0) {
            final StringBuilder hex = new StringBuilder();
            for (int i = 0; i < n; i++) {
                hex.append(String.format("%02X ", buffer[i] & 0xff));
                last4 = last4 << 8 | (buffer[i] & 0xff);
                if (last4 == STATUS_REQUEST) {
                    // The same reply goes out for every request in the run, fixed once from the
                    // command line, whereas a real printer reports its state at that moment.
                    out.write(reply);
                    out.flush();
                }
            }
            System.out.println("<< " + hex + "(" + n + ")");
        }
    }
}
