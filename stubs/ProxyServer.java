/*
 * Stand-in for the page server the browser logs in to and loads every page through. It answers the
 * login requests, serves a home page with an address form and one search form per search engine,
 * fetches other addresses through java.net.URL (http: and file:) and turns their HTML into the
 * browser's page records, or an image into an image reply.
 *
 * Start: java -cp ... ProxyServer PORT ["NAME|URL with %s|ICON FILE" ...]
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class ProxyServer implements HttpHandler {

    private static final Pattern TOKEN = Pattern.compile("<!--.*?-->|<[!?][^>]*>|<(/?)([a-zA-Z][a-zA-Z0-9]*)([^>]*)>|[^<]+|<", Pattern.DOTALL);
    private static final Pattern ATTRIBUTE = Pattern.compile("([a-zA-Z-]+)(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+)))?");
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    /** Each search engine: its name, its URL with %s for the query, and its icon file (or null). */
    private final String[][] engines;

    public ProxyServer(String[] engines) {
        this.engines = new String[engines.length][];
        for (int i = 0; i < engines.length; i++) this.engines[i] = (engines[i] + "||").split("\\|", -1);
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), java.util.Arrays.copyOfRange(args, 1, args.length));
        System.out.println("ProxyServer listening on http://127.0.0.1:" + args[0] + "/");
    }

    /** Serves on 127.0.0.1:port (0 takes a free port) until stopped. */
    public static HttpServer start(int port, String... engines) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new ProxyServer(engines));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        byte[] reply;
        try {
            DataInputStream in = new DataInputStream(exchange.getRequestBody());
            String path = in.readUTF();
            in.readInt();
            in.readInt();
            boolean post = in.readBoolean();
            String query = in.readUTF();
            String uploadName = null;
            byte[] upload = null;
            try {
                uploadName = in.readUTF();
                upload = new byte[in.readInt()];
                in.readFully(upload);
            } catch (EOFException e) {
                uploadName = null;
            }
            if (path.equals("0/server:t0") || path.equals("0/server:test")) {
                out.writeByte(0);
                out.write(new byte[5]);
                if (path.endsWith("test")) {
                    out.writeUTF("server:test");
                } else {
                    byte[] tfile = tfile();
                    out.writeShort(tfile.length);
                    out.write(tfile);
                }
            } else if (path.startsWith("1/")) {
                page(path.substring(2), query, post, uploadName, upload, out);
            } else {
                throw new IOException("Unknown request " + path);
            }
            reply = frame(body.toByteArray());
        } catch (Exception e) {
            body.reset();
            out.writeByte(2);
            out.writeUTF(e.toString());
            reply = body.toByteArray();
        }
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream os = exchange.getResponseBody();
        os.write(reply);
        os.close();
    }

    /** The opening record, then data in DATA records, each followed by its SHA-256. */
    static byte[] frame(byte[] data) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(3);
        out.write(MessageDigest.getInstance("SHA-256").digest());
        for (int off = 0, sequence = 0; off < data.length; off += 2048, sequence++) {
            int len = Math.min(2048, data.length - off);
            ByteArrayOutputStream record = new ByteArrayOutputStream();
            DataOutputStream header = new DataOutputStream(record);
            header.writeInt(sequence);
            header.writeByte(4);
            header.writeShort(len);
            record.write(data, off, len);
            byte[] checked = record.toByteArray();
            out.write(checked, 4, checked.length - 4);
            out.write(MessageDigest.getInstance("SHA-256").digest(checked));
        }
        return bytes.toByteArray();
    }

    private byte[] tfile() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(engines.length);
        for (String[] engine : engines) {
            byte[] icon = engine[2].isEmpty() ? new byte[0] : Files.readAllBytes(Paths.get(engine[2]));
            out.writeUTF(engine[0]);
            out.writeShort(icon.length);
            out.write(icon);
        }
        return bytes.toByteArray();
    }

    private static String parameter(String query, String name) throws IOException {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
        }
        return "";
    }

    private void page(String address, String query, boolean post, String uploadName, byte[] upload, DataOutputStream out) throws Exception {
        if (address.isEmpty()) {
            StringBuilder home = new StringBuilder("<title>Home</title><form action=\"goto:///\"><input name=\"u\"><input type=\"submit\" value=\"Go\"></form>");
            for (int i = 0; i < engines.length; i++) {
                home.append("<form action=\"search:///").append(i).append("\"><input name=\"q\"><input type=\"submit\" value=\"")
                        .append(engines[i][0]).append("\"></form>");
            }
            records(home.toString(), null, out);
            return;
        }
        if (address.startsWith("goto:///") || address.startsWith("search:///")) {
            int mark = address.indexOf('?');
            if (mark >= 0) {
                query = address.substring(mark + 1);
                address = address.substring(0, mark);
            }
            if (address.startsWith("goto:///")) {
                address = parameter(query, "u");
                if (address.indexOf("://") < 0 && !address.startsWith("file:")) address = "http://" + address;
            } else {
                String[] engine = engines[Integer.parseInt(address.substring("search:///".length()))];
                address = engine[1].replace("%s", URLEncoder.encode(parameter(query, "q"), "UTF-8"));
            }
            query = "";
            post = false;
        }
        post |= upload != null;
        URLConnection connection = new URL(post || query.isEmpty() ? address : address + (address.indexOf('?') < 0 ? "?" : "&") + query).openConnection();
        if (post && connection instanceof HttpURLConnection) {
            connection.setDoOutput(true);
            if (upload != null) {
                String boundary = "----browser" + System.nanoTime();
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                ByteArrayOutputStream form = new ByteArrayOutputStream();
                for (String pair : query.split("&")) {
                    if (pair.isEmpty()) continue;
                    String name = URLDecoder.decode(pair.substring(0, pair.indexOf('=')), "UTF-8");
                    form.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
                            + URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8") + "\r\n").getBytes("UTF-8"));
                }
                form.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + uploadName
                        + "\"; filename=\"picture.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
                form.write(upload);
                form.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
                connection.getOutputStream().write(form.toByteArray());
            } else {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.getOutputStream().write(query.getBytes("UTF-8"));
            }
        }
        byte[] content = connection.getInputStream().readAllBytes();
        String type = connection.getContentType() == null ? "text/html" : connection.getContentType();
        if (type.startsWith("image/")) {
            out.writeByte(2);
            out.write(new byte[5]);
            out.writeInt(content.length);
            out.write(content);
            return;
        }
        Matcher charset = Pattern.compile("charset=([\\w-]+)").matcher(type);
        String text = new String(content, charset.find() ? charset.group(1) : "UTF-8");
        records(type.contains("html") ? text : "<p>" + text.replace("&", "&amp;").replace("<", "&lt;"), connection.getURL().toString(), out);
    }

    /** Writes the page reply of html: the header with its title, then its records. */
    static void records(String html, String base, DataOutputStream reply) throws IOException {
        Matcher titleMatch = TITLE.matcher(html);
        String title = titleMatch.find() ? text(titleMatch.group(1)).trim() : "";
        reply.writeByte(1);
        reply.write(new byte[35]);
        reply.writeUTF(title);
        Records page = new Records(base, title.isEmpty());
        Matcher token = TOKEN.matcher(html);
        String skipUntil = null;
        while (token.find()) {
            String tag = token.group(2) == null ? null : token.group(2).toLowerCase();
            boolean closing = "/".equals(token.group(1));
            if (skipUntil != null) {
                // The next <option> or </select> ends an option that has no end tag.
                boolean optionEnds = skipUntil.equals("option") && (closing ? "select" : "option").equals(tag);
                if (closing && skipUntil.equals(tag) || optionEnds) skipUntil = null;
                else if (skipUntil.equals("textarea") || skipUntil.equals("option")) page.text.append(token.group());
                if (skipUntil == null) page.endElement(optionEnds ? "option" : tag);
                if (!optionEnds) continue;
            }
            if (tag == null) {
                page.text.append(token.group());
                continue;
            }
            java.util.Map<String, String> attributes = new java.util.HashMap<>();
            Matcher attribute = ATTRIBUTE.matcher(token.group(3));
            while (attribute.find()) {
                String value = attribute.group(2) != null ? attribute.group(2) : attribute.group(3) != null ? attribute.group(3) : attribute.group(4);
                attributes.put(attribute.group(1).toLowerCase(), value == null ? "" : text(value));
            }
            if (closing) page.endElement(tag);
            else if (page.startElement(tag, attributes)) skipUntil = tag;
        }
        page.flush();
        byte[] records = page.bytes.toByteArray();
        if (records.length > 32768) {
            reply.writeByte(0x32);
            reply.writeInt(records.length);
            Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
            byte[] rest = new byte[records.length + 2];
            System.arraycopy(records, 0, rest, 0, records.length);
            rest[records.length] = 0x51;
            deflater.setInput(rest);
            deflater.finish();
            byte[] buffer = new byte[4096];
            while (!deflater.finished()) reply.write(buffer, 0, deflater.deflate(buffer));
        } else {
            reply.write(records);
            reply.writeByte(0x51);
        }
    }

    /** Decodes the character references of HTML text. */
    static String text(String html) {
        Matcher entity = Pattern.compile("&(#x?[0-9a-fA-F]+|amp|lt|gt|quot|apos|nbsp);").matcher(html);
        StringBuffer out = new StringBuffer();
        while (entity.find()) {
            String name = entity.group(1);
            int c = name.startsWith("#x") ? Integer.parseInt(name.substring(2), 16) : name.startsWith("#") ? Integer.parseInt(name.substring(1))
                    : "&<>\"' ".charAt(java.util.Arrays.asList("amp", "lt", "gt", "quot", "apos", "nbsp").indexOf(name));
            entity.appendReplacement(out, Matcher.quoteReplacement(new String(Character.toChars(c))));
        }
        entity.appendTail(out);
        return out.toString();
    }

    /** The page records of one HTML page, written as its elements arrive. */
    private static final class Records {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        final StringBuilder text = new StringBuilder();
        final String base;
        final boolean noTitle;
        int bold, styleWritten;
        String link, action, selectName;
        boolean multiple;
        List<String[]> options = new ArrayList<>();
        String[] option, textarea;

        Records(String base, boolean noTitle) {
            this.base = base;
            this.noTitle = noTitle;
        }

        String resolve(String href) {
            try {
                return new URL(new URL(base), href).toString();
            } catch (Exception e) {
                return href;
            }
        }

        /** Writes the text gathered so far as a text record in the current style and link. */
        void flush() throws IOException {
            String s = text(text.toString()).replaceAll("\\s+", " ").trim();
            text.setLength(0);
            if (s.isEmpty()) return;
            int flags = bold > 0 ? 2 : 0;
            if (flags != styleWritten) {
                out.writeByte(0x53);
                out.writeByte(flags);
                out.writeInt(0);
                out.writeByte(0);
                styleWritten = flags;
            }
            if (link != null) {
                out.writeByte(0x4C);
                out.writeUTF(link);
            }
            for (int i = 0; i < s.length(); i += 512) {
                out.writeByte(0x54);
                out.writeUTF(s.substring(i, Math.min(s.length(), i + 512)));
            }
        }

        /** Returns true for an element whose content is gathered until its end tag. */
        boolean startElement(String tag, java.util.Map<String, String> a) throws IOException {
            String name = a.getOrDefault("name", ""), value = a.getOrDefault("value", "");
            switch (tag) {
            case "title": case "script": case "style":
                return true;
            case "b": case "strong": case "h1": case "h2": case "h3": case "h4": case "h5": case "h6":
                flush();
                bold++;
                return false;
            case "a":
                flush();
                link = a.containsKey("href") ? resolve(a.get("href")) : null;
                return false;
            case "img":
                flush();
                out.writeByte(0x4C);
                out.writeUTF(resolve(a.getOrDefault("src", "")));
                out.writeByte(0x54);
                out.writeUTF("[" + (a.getOrDefault("alt", "").isEmpty() ? "image" : a.get("alt")) + "]");
                return false;
            case "meta":
                if ("refresh".equalsIgnoreCase(a.get("http-equiv"))) {
                    out.writeByte(0x52);
                    out.writeInt(Integer.parseInt(a.getOrDefault("content", "0").split("[;,]")[0].trim()));
                }
                return false;
            case "form":
                flush();
                out.writeByte(0x46);
                out.writeUTF(resolve(a.getOrDefault("action", "")));
                out.writeByte("post".equalsIgnoreCase(a.get("method")) ? 1 : 0);
                out.writeUTF("");
                return false;
            case "input":
                flush();
                String type = a.getOrDefault("type", "text").toLowerCase();
                if (type.equals("reset") || type.equals("button")) {
                    return false;
                } else if (type.equals("checkbox") || type.equals("radio")) {
                    out.writeByte(type.equals("checkbox") ? 0x63 : 0x72);
                    if (noTitle) out.writeShort(0);
                    out.writeUTF(name);
                    out.writeUTF(a.containsKey("value") ? value : "on");
                    out.writeByte(a.containsKey("checked") ? 1 : 0);
                    return false;
                } else if (type.equals("file")) {
                    out.writeByte(0x55);
                    out.writeUTF(name);
                    return false;
                } else if (type.matches("password|hidden|submit|image")) {
                    out.writeByte(type.equals("password") ? 0x70 : type.equals("hidden") ? 0x68 : 0x62);
                } else {
                    out.writeByte(0x78);
                    // TextField constraints: ANY, EMAILADDR, NUMERIC, PHONENUMBER, URL; other types ANY.
                    out.writeByte(Math.max(0, java.util.Arrays.asList("text", "email", "number", "tel", "url").indexOf(type)));
                }
                out.writeUTF(name);
                out.writeUTF(value);
                return false;
            case "textarea":
                flush();
                textarea = new String[] {name};
                return true;
            case "select":
                flush();
                selectName = name;
                multiple = a.containsKey("multiple");
                options.clear();
                return false;
            case "option":
                text.setLength(0);
                option = new String[] {a.get("value"), a.containsKey("selected") ? "1" : ""};
                return true;
            case "p": case "br": case "div": case "li": case "tr":
                flush();
                return false;
            }
            return false;
        }

        void endElement(String tag) throws IOException {
            switch (tag) {
            case "b": case "strong": case "h1": case "h2": case "h3": case "h4": case "h5": case "h6":
                flush();
                bold = Math.max(0, bold - 1);
                break;
            case "a":
                flush();
                link = null;
                break;
            case "textarea":
                out.writeByte(0x61);
                out.writeUTF(textarea[0]);
                out.writeUTF(text(text.toString()));
                text.setLength(0);
                break;
            case "option":
                String label = text(text.toString()).replaceAll("\\s+", " ").trim();
                text.setLength(0);
                options.add(new String[] {label, option[0] == null ? label : option[0], option[1]});
                break;
            case "select":
                // A single select with no option marked selected shows and sends its first option.
                if (!multiple && !options.isEmpty() && options.stream().allMatch(o -> o[2].isEmpty())) options.get(0)[2] = "1";
                out.writeByte(0x73);
                out.writeUTF(selectName);
                out.writeByte(multiple ? 1 : 0);
                out.writeShort(options.size());
                for (String[] o : options) {
                    out.writeByte(0x6F);
                    out.writeUTF(o[0]);
                    out.writeUTF(o[1]);
                    out.writeByte(o[2].isEmpty() ? 0 : 1);
                }
                break;
            case "p": case "div": case "li": case "tr": case "title":
                flush();
                break;
            }
        }
    }
}
