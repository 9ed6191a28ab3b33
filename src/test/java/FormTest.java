/*
 * Loads FORM from a local site through the proxy, fills each control found by its kind and name,
 * submits, and checks what the site received. The site records every request except the form
 * itself into received, so the last entry is the latest submission. start() creates the site,
 * proxy and Browser only on its first call; later calls just reload the form, so both tests share
 * one running Browser.
 */
import static org.junit.Assert.*;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class FormTest {

    /**
     * The second form reuses the radio name r, which lets the tests check that radio groups are
     * kept per form.
     */
    static final String FORM = "<title>Form</title><form action=\"/submit\"><input name=\"text\"><input type=\"tel\" name=\"phone\">"
            + "<input type=\"password\" name=\"pw\"><textarea name=\"area\">Old</textarea><input type=\"hidden\" name=\"hid\" value=\"keep me\">"
            + "<input type=\"checkbox\" name=\"c1\" value=\"yes\"><input type=\"checkbox\" name=\"c2\" value=\"no\" checked>"
            + "<input type=\"radio\" name=\"r\" value=\"a\" checked><input type=\"radio\" name=\"r\" value=\"b\">"
            + "<select name=\"s1\"><option value=\"1\">One</option><option value=\"2\" selected>Two</option></select>"
            + "<select name=\"s2\" multiple><option>x</option><option selected>y</option><option>z</option></select>"
            + "<input type=\"search\" name=\"q\"><input type=\"reset\"><input type=\"button\" value=\"B\">"
            + "<select name=\"s3\"><option>A<option value=\"b\">B</select><p>After</p><select name=\"s4\"><option>u<option>v</select><input name=\"empty\"><input type=\"submit\" name=\"go\" value=\"Send\"><input type=\"submit\" name=\"other\" value=\"No\"></form>"
            + "<form action=\"/post\" method=\"post\"><input type=\"radio\" name=\"r\" value=\"c\"><input type=\"submit\" name=\"p\" value=\"Post\"></form>";

    static final List<String> received = new ArrayList<>();

    static int at(String name, int kind) {
        return Emulator.find(null, kind, name);
    }

    static void type(String name, int kind, String text) throws Exception {
        BrowserCore.canvas.controller.activate(at(name, kind));
        ((TextBox) Emulator.current(TextBox.class)).setString(text);
        Emulator.press("OK");
    }

    static void choose(String name, int... indexes) throws Exception {
        BrowserCore.canvas.controller.activate(at(name, 0x73));
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) Emulator.current(javax.microedition.lcdui.List.class);
        // Every option is cleared first, so the result depends only on the indexes given.
        for (int i = 0; i < list.size(); i++) list.setSelectedIndex(i, false);
        for (int i : indexes) list.setSelectedIndex(i, true);
        Emulator.press("OK");
    }

    @Test
    public void fillAndSubmitForm() throws Exception {
        start();
        Controller page = BrowserCore.canvas.controller;

        type("text", 0x78, "hello world");
        type("phone", 0x78, "+1 (555) 0100 ext");
        type("pw", 0x70, "s3cret!");
        type("area", 0x61, "new text");
        page.activate(at("c1", 0x63));
        page.activate(at("c2", 0x63));
        // The radio after the first r, value b, replaces a as the checked one.
        page.activate(at("r", 0x72) + 1);
        choose("s1", 0);
        choose("s2", 0, 2);
        type("q", 0x78, "find");
        choose("s3", 1);
        // Only one item lies between q and the After paragraph, so the reset and plain button
        // inputs add no page item here.
        assertEquals(at("q", 0x78) + 2, Emulator.find("After", 0, ""));
        page.activate(at("go", 0x62));
        Emulator.waitForPage("Thanks");

        String[] sent = received.get(received.size() - 1).split(" ", 3);
        assertEquals("GET /submit", sent[0] + " " + sent[1]);
        List<String> pairs = new ArrayList<>();
        for (String pair : sent[2].split("&")) pairs.add(URLDecoder.decode(pair, "UTF-8"));
        // The phone box drops "ext" but keeps the space before it. c1 is now checked and c2
        // unchecked, so only c1 is sent. s3's second option sends its value b, and s4 sends its
        // first option u because nothing is selected. The empty field is still sent, and only the
        // activated submit, go, is included.
        assertEquals(Arrays.asList("text=hello world", "phone=+1 (555) 0100 ", "pw=s3cret!", "area=new text", "hid=keep me",
                "c1=yes", "r=b", "s1=1", "s2=x", "s2=z", "q=find", "s3=b", "s4=u", "empty=", "go=Send"), pairs);
    }

    @Test
    public void radioGroupsStayInTheirFormAndPostFormsPost() throws Exception {
        start();
        Controller page = BrowserCore.canvas.controller;
        // The second form's radio and submit are the last two items on the page.
        int second = page.items.size() - 2;
        page.activate(second);
        assertTrue(((FormItem) page.items.elementAt(second)).checked);
        // Checking c in the second form leaves the first form's checked r alone.
        assertTrue(((FormItem) page.items.elementAt(at("r", 0x72))).checked);
        page.activate(second + 1);
        Emulator.waitForPage("Thanks");
        assertEquals("POST /post r=c&p=Post", received.get(received.size() - 1));
        // An x after other characters is dropped from a phone number, while the SENSITIVE flag
        // keeps the text as given.
        assertEquals("+1 (55) 9", new PhoneNumberBox("", "+1 (55) x9", 20, TextField.PHONENUMBER, null).getString());
        assertEquals("+1 x", new PhoneNumberBox("", "+1 x", 20, TextField.PHONENUMBER | TextField.SENSITIVE, null).getString());
    }

    static String target;

    static void start() throws Exception {
        if (target != null) {
            BrowserCore.canvas.controller.request(target + "form", null, false, null, null);
            Emulator.waitForPage("Form");
            return;
        }
        target = Emulator.site((exchange, bytes) -> {
            String path = exchange.getRequestURI().getPath(), body = new String(bytes, "UTF-8");
            // For a GET the raw query is recorded; for a POST the body is recorded.
            if (!path.equals("/form")) received.add(exchange.getRequestMethod() + " " + path + " " + (body.isEmpty() ? exchange.getRequestURI().getRawQuery() : body));
            return path.equals("/form") ? FORM : "<title>Thanks</title>";
        });
        Emulator.startProxy();
        Emulator.start();
        Emulator.waitForPage("Home");
        // target is now set, so this call only loads the form.
        start();
    }
}
