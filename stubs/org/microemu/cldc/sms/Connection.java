/*
 * Stand-in for MicroEmulator's SMS connection, whose newMessage returns null. Connector.open of
 * "sms://NUMBER:5000" gives a MessageConnection whose text messages, on send, are appended to the
 * file named by -Dsms.outbox (else printed). An address without a number throws IOException.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        String number = name.substring(name.indexOf("//") + 2);
        if (number.indexOf(':') >= 0) number = number.substring(0, number.indexOf(':'));
        if (number.length() == 0) throw new IOException("No number in " + name);
        address = "sms://" + number;
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    /**
     * The type is ignored and a text message always comes back, unlike JSR-120, which rejects an
     * unknown type with IllegalArgumentException.
     */
    public Message newMessage(String type, String to) {
        final String[] fields = {to, null};
        return new TextMessage() {
            public String getAddress() {
                return fields[0];
            }

            public void setAddress(String a) {
                fields[0] = a;
            }

            public Date getTimestamp() {
                return null;
            }

            public String getPayloadText() {
                return fields[1];
            }

            public void setPayloadText(String text) {
                fields[1] = text;
            }
        };
    }

    public void send(Message message) throws IOException {
        String line = message.getAddress().substring("sms://".length()) + "\t" + ((TextMessage) message).getPayloadText() + "\n";
        String outbox = System.getProperty("sms.outbox");
        if (outbox == null) {
            System.out.print("SMS to " + line);
            return;
        }
        FileOutputStream out = new FileOutputStream(outbox, true);
        out.write(line.getBytes("UTF-8"));
        out.close();
    }

    /**
     * Fixed at one, unlike JSR-120, which counts the segments the payload needs.
     */
    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("Receiving is not supported");
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }
}
