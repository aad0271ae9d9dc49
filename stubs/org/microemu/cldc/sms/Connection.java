/*
 * Stand-in for the phone's SMS sender: MicroEmulator's jsr-120 "sms://" connection opens to null. This one,
 * first on the class path, takes each text message and records it as "number<TAB>text" on a line of the
 * file the system property "sms.log" names (standard output without it). It receives nothing.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public class Connection implements MessageConnection, org.microemu.cldc.ClosedConnection {

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!name.startsWith("sms://")) {
            throw new IllegalArgumentException(name);
        }
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, final String to) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages: " + type);
        }
        return new TextMessage() {
            private String addr = to, text;
            private Date sent;

            public String getAddress() {
                return addr;
            }

            public void setAddress(String a) {
                addr = a;
            }

            public Date getTimestamp() {
                return sent;
            }

            public String getPayloadText() {
                return text;
            }

            public void setPayloadText(String t) {
                text = t;
            }
        };
    }

    /**
     * Allots 160 characters to every segment, even past the first, whereas concatenated GSM 7-bit
     * messages carry only 153 each.
     */
    public int numberOfSegments(Message message) {
        String text = ((TextMessage) message).getPayloadText();
        return text == null ? 1 : Math.max(1, (text.length() + 159) / 160);
    }

    public Message receive() throws IOException {
        throw new IOException("this stand-in only sends");
    }

    public synchronized void send(Message message) throws IOException {
        if (address == null) {
            throw new IOException("connection closed");
        }
        String to = message.getAddress().substring("sms://".length());
        String line = to + "\t" + ((TextMessage) message).getPayloadText() + "\n";
        String log = System.getProperty("sms.log");
        if (log == null) {
            PrintStream out = System.out;
            out.print("SMS " + line);
            out.flush();
        } else {
            Writer out = new OutputStreamWriter(new FileOutputStream(log, true), "UTF-8");
            try {
                out.write(line);
            } finally {
                out.close();
            }
        }
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        throw new IOException("this stand-in only sends");
    }

    public void close() throws IOException {
        address = null;
    }
}
