/*
 * Tests NTPManager.getTime against a one-shot SNTP server on loopback whose clock runs an hour
 * ahead, and against a port where nothing listens. With an answer, getTime reports SERVER and the
 * model's diff is 3600 s; with no answer it reports LOCAL and the diff stays unchanged. Both tests
 * repoint host and port on the shared NTPManager instance, so state left by one test is visible to
 * the other.
 */
package com.Renrivo.android.NTPLibrary;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class NTPManagerTest {

    private static final long SERVER_AHEAD_S = 3600;

    /** A local SNTP server whose clock is an hour ahead; it answers one request. */
    private static Thread respondOnce(DatagramSocket server) {
        Thread thread = new Thread(() -> {
            try {
                DatagramPacket request = new DatagramPacket(new byte[48], 48);
                server.receive(request);
                byte[] answer = new byte[48];
                answer[0] = 0x24; // LI 0, version 4, mode 4 (server)
                // Byte 1 is the stratum, and 1 marks a primary server; in SNTP, 0 would be a
                // kiss-o'-death reply.
                answer[1] = 1;
                // The request's transmit timestamp (bytes 40 to 47) becomes the reply's originate
                // timestamp (bytes 24 to 31), as SNTP replies require.
                System.arraycopy(request.getData(), 40, answer, 24, 8);
                long now = System.currentTimeMillis() + SERVER_AHEAD_S * 1000;
                // The receive (32) and transmit (40) timestamps are both the shifted clock, so the
                // server seems to answer instantly; on loopback the round trip is near zero, and
                // the offset comes out as 3600 s.
                NTPManager.writeTimestamp(answer, 32, now);
                NTPManager.writeTimestamp(answer, 40, now);
                server.send(new DatagramPacket(answer, 48, request.getSocketAddress()));
            } catch (Exception e) {
                // This only ends the responder thread; the test then sees whatever result the
                // client side reached.
                throw new IllegalStateException(e);
            }
        });
        thread.start();
        return thread;
    }

    @Test
    public void theServersTimeGivesTheClocksDiffInSeconds() throws Exception {
        // Port 0 lets the system pick a free port, and try-with-resources closes the socket when
        // the test ends.
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // The responder starts first, so it is already blocking in receive when the request
            // arrives.
            Thread responder = respondOnce(server);
            NTPManager ntp = NTPManager.getInstance();
            ntp.setHost(InetAddress.getLoopbackAddress().getHostAddress());
            ntp.setPort(server.getLocalPort());

            assertEquals(NTPManager.NTPSTATE.SERVER, ntp.getTime());
            assertEquals(SERVER_AHEAD_S, ntp.getModel().getDiff());
            responder.join(5000);
        }
    }

    @Test
    public void withoutAnAnswerTheDeviceClockStaysAndTheDiffIsKept() throws Exception {
        NTPManager ntp = NTPManager.getInstance();
        int closedPort;
        // Binding a free port and closing it at once leaves a port with, very likely, no listener,
        // so the request goes unanswered.
        try (DatagramSocket unused = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            closedPort = unused.getLocalPort();
        }
        // The diff is read before the call because the shared instance may still hold the one from
        // the other test.
        long diffBefore = ntp.getModel().getDiff();
        ntp.setHost(InetAddress.getLoopbackAddress().getHostAddress());
        ntp.setPort(closedPort);

        assertEquals(NTPManager.NTPSTATE.LOCAL, ntp.getTime());
        assertEquals(diffBefore, ntp.getModel().getDiff());
    }
}
