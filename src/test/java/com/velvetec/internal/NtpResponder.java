/*
 * Answers SNTP requests for the tests. The constructor binds the socket and, when answering,
 * starts a thread that receives each request into one 48-byte buffer, rewrites it as a reply and
 * sends it back. close ends that loop by closing the socket, which makes receive throw.
 */
package com.velvetec.internal;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * An SNTP server on 127.0.0.1:123 whose clock is a known amount ahead, or one that never answers,
 * or one whose replies do not echo the request's transmit time.
 */
public final class NtpResponder implements AutoCloseable {
    private final DatagramSocket socket;
    private Thread thread;
    private final boolean echoes;

    public NtpResponder(long aheadMillis, boolean answers) throws IOException {
        this(aheadMillis, answers, true);
    }

    public NtpResponder(long aheadMillis, boolean answers, boolean echoes) throws IOException {
        this.echoes = echoes;
        // Bound before the thread starts, so requests sent right after construction are queued;
        // binding throws while another responder still holds the port.
        socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 123));
        if (answers) {
            thread = new Thread(() -> answer(aheadMillis));
            thread.start();
        }
    }

    private void answer(long aheadMillis) {
        // Requests longer than 48 bytes are cut to that length; the reply is always the full
        // buffer.
        byte[] buffer = new byte[48];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                // One instant serves as both receive and transmit time, so the server takes no
                // time to answer.
                long now = System.currentTimeMillis() + aheadMillis;
                // Server mode, version 3; the originate time is the request's transmit time.
                buffer[0] = 0x1C;
                if (echoes) {
                    // Bytes 40 to 47 hold the request's transmit time and bytes 24 to 31 the
                    // reply's originate time; without echoing, the reply keeps the request's own
                    // bytes at 24.
                    System.arraycopy(buffer, 40, buffer, 24, 8);
                }
                writeTimeStamp(buffer, 32, now);
                // Offset 32 is the receive time and offset 40 the transmit time.
                writeTimeStamp(buffer, 40, now);
                socket.send(new DatagramPacket(buffer, buffer.length, packet.getSocketAddress()));
            }
        } catch (IOException closed) {
            // close() ends the responder.
        }
    }

    private static void writeTimeStamp(byte[] buffer, int offset, long millis) {
        // Converts Unix seconds to NTP seconds, which count from an earlier epoch.
        long seconds = millis / 1000 + 2208988800L;
        // Milliseconds become a 32-bit binary fraction: 500 ms gives 500 * 2^32 / 1000 =
        // 0x80000000.
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            // Written big-endian; the byte casts keep only the low 32 bits of each value.
            buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
            buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }

    @Override
    public void close() throws InterruptedException {
        socket.close();
        // The port is free once the answering thread has left its receive.
        if (thread != null) {
            thread.join();
        }
    }
}
