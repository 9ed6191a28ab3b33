/*
 * Runs the browser's login against servers set in the server.0 and server.1 system properties and
 * checks each slot's result in BrowserCore.slotStates. The tests run in name order and share
 * state. a_ starts the proxy and the emulator, and later tests exit and restart the emulator with
 * other servers. They also reuse whatever URL an earlier test left in server.0. slowServers points
 * both properties at a server that waits, records each request path and then passes the request to
 * a ProxyServer.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {

    static final String LOGIN_STOPPED = BrowserCore.getString(72);

    /**
     * Sets the servers, then starts the emulator the first time or exits and restarts it. It
     * returns once the first page has a title. A null server1 clears server.1, so slot 1 has no
     * server.
     */
    static void login(String server0, String server1) throws Exception {
        System.setProperty("server.0", server0);
        if (server1 == null) System.clearProperty("server.1");
        else System.setProperty("server.1", server1);
        if (BrowserCore.canvas == null) {
            Emulator.start();
        } else {
            Emulator.press("Exit");
            Emulator.restart();
        }
        Emulator.waitFor("login and first page", () -> BrowserCore.canvas.controller.title.length() > 0);
    }

    @Test
    public void a_bothSlotsLogInAndKeepTheTFile() throws Exception {
        Emulator.startProxy("Web|http://127.0.0.1/?q=%s");
        login(System.getProperty("server.0"), System.getProperty("server.1"));
        // Both slots end in state 1, and search entry 0 carries the name "Web" given to
        // startProxy.
        assertArrayEquals(new int[] {1, 1}, BrowserCore.slotStates);
        assertTrue(BrowserCore.serverTest);
        assertEquals("Web", BrowserCore.getSearchValue(0, 1));
        assertEquals(2, BrowserCore.phase);
        assertEquals(0, BrowserCore.activeMask);
        Emulator.waitForPage("Home");
        assertNull(BrowserCore.canvas.status);
    }

    @Test
    public void b_nextStartTestsTheServerAndASlotWithoutServerFails() throws Exception {
        slowServers(0);
        String proxy = System.getProperty("server.0");
        login(proxy, "http://127.0.0.1:1/");
        // The first path recorded is 0/server:test, the request that ProxyServer answers with the
        // string server:test instead of the engine list.
        assertEquals("0/server:test", paths.get(0));
        assertArrayEquals(new int[] {1, 2}, BrowserCore.slotStates);
        login(proxy, null);
        // With server.1 cleared, slot 1 still shows the state 2 from the previous start.
        assertArrayEquals(new int[] {1, 2}, BrowserCore.slotStates);
    }

    @Test
    public void c_slotOfALoginThatDiedIsSkipped() throws Exception {
        String proxy = System.getProperty("server.0");
        // Saves phase 1 and active mask 2 as if a login had died midway. The next login must then
        // leave slot 1 in state 5.
        BrowserCore.phase = 1;
        BrowserCore.activeMask = 2;
        Storage.saveState();
        login(proxy, proxy);
        assertArrayEquals(new int[] {1, 5}, BrowserCore.slotStates);
    }

    @Test
    public void d_wrongDigestEndsTheReply() throws Exception {
        String proxy = System.getProperty("server.0");
        // Answers every request with a framed server:test reply whose last digest byte is flipped.
        // The six zero bytes are the type byte 0 and the five padding bytes that
        // ProxyServer.handle writes. Then 0, 11 is the writeUTF length of the 11-character
        // "server:test".
        String broken = Emulator.server(exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] reply;
            try {
                reply = ProxyServer.frame(new byte[] {0, 0, 0, 0, 0, 0, 0, 11, 's', 'e', 'r', 'v', 'e', 'r', ':', 't', 'e', 's', 't'});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            reply[reply.length - 1] ^= 1;
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        login(proxy, broken);
        // Slot 0, on the working proxy, still logs in, while slot 1 must not reach state 1.
        assertEquals(1, BrowserCore.slotStates[0]);
        assertNotEquals(1, BrowserCore.slotStates[1]);
    }

    /**
     * A Vector is synchronized, and the server's handler threads add to it while the test thread
     * reads it.
     */
    static final java.util.List<String> paths = new java.util.Vector<>();

    /** Points both servers at a page server that answers after delay ms, and keeps the request paths. */
    static void slowServers(int delay) throws Exception {
        ProxyServer proxy = new ProxyServer(new String[0]);
        String slow = Emulator.server(exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            // The body opens with the writeUTF path that ProxyServer.handle reads first.
            // setStreams then supplies the whole body again, so the proxy can parse it from the
            // start.
            paths.add(new java.io.DataInputStream(new java.io.ByteArrayInputStream(body)).readUTF());
            exchange.setStreams(new java.io.ByteArrayInputStream(body), null);
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
            }
            proxy.handle(exchange);
        });
        System.setProperty("server.0", slow);
        System.setProperty("server.1", slow);
    }

    @Test
    public void e_stopEndsTheLoginAfterTheCurrentSlot() throws Exception {
        // The 5000 ms delay keeps slot 0's request open long enough to press Stop while it is
        // pending.
        slowServers(5000);
        Emulator.press("Exit");
        BrowserCore.slotStates = new int[2];
        Emulator.restart();
        Emulator.waitFor("slot 0 logging in", () -> BrowserCore.slotPending[0]);
        Emulator.press("Stop");
        Emulator.waitFor("login stopped", () -> LOGIN_STOPPED.equals(BrowserCore.canvas.status));
        // Stop must end the login after slot 0: phase 3, slot 0 in state 1 and slot 1 left at 0.
        assertEquals(3, BrowserCore.phase);
        assertArrayEquals(new int[] {1, 0}, BrowserCore.slotStates);
    }

    @Test
    public void f_exitDuringLoginSavesStateWithoutTheCurrentSlot() throws Exception {
        slowServers(5000);
        Emulator.press("Exit");
        Emulator.restart();
        Emulator.waitFor("slot 0 logging in", () -> BrowserCore.slotPending[0]);
        Emulator.press("Exit");
        Emulator.waitFor("exit", () -> BrowserCore.needsInit);
        // Reads store "s": its first byte must be 1, and bit 0 of the following int must be clear.
        java.io.DataInputStream state = new java.io.DataInputStream(new java.io.ByteArrayInputStream(Storage.readStore("s")));
        assertEquals(1, state.readByte());
        assertEquals(0, state.readInt() & 1);
    }
}
