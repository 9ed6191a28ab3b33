import static org.junit.Assert.*;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class LoginTest {

    @Test
    public void bothSlotsLogIn() throws Exception {
        HttpServer proxy = ProxyServer.start(0, "Web|file:/tmp/site/a.html?q=%s");
        String address = "http://127.0.0.1:" + proxy.getAddress().getPort() + "/";
        System.setProperty("server.0", address);
        System.setProperty("server.1", address);
        Browser browser = Emulator.start();
        Emulator.waitFor("login", () -> BrowserCore.phase == 2);
        assertEquals(1, BrowserCore.slotStates[0]);
        assertEquals(1, BrowserCore.slotStates[1]);
        assertTrue(BrowserCore.serverTest);
        assertNotNull(Emulator.record("r"));
        Emulator.waitFor("home page", () -> BrowserCore.gameCanvas.controller.title.equals("Home"));
        Emulator.paint();
        System.out.println(BrowserCore.gameCanvas.controller.items);
    }
}
