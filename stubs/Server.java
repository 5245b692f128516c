/*
 * A stand-in for the user-interface server, which cannot be had here. It composes one screen,
 * answers image lookups (opcode 9) with image chunks (opcode 21) cut from an image it draws,
 * answers glyph requests (opcode 36) with glyph pages (opcode 15) drawn from a desktop font, and
 * prints every other request. Answers wait in a queue that the example drains, as a network
 * would deliver them.
 */

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

public final class Server {
    static final int SCREEN_ID = 1;
    static final int IMAGE_ID = 1000;
    static final int CHUNK = 14000;

    private final ArrayDeque<byte[]> queue = new ArrayDeque<>();
    private final Font font = new Font(Font.SANS_SERIF, Font.BOLD, 14);
    private final byte[] image;

    public Server() throws IOException {
        image = drawImage(120, 60);
    }

    /** The next message for the client, its first byte the opcode, or null when none waits. */
    public byte[] poll() {
        return queue.poll();
    }

    /** Queues the first messages: a glyph page holding the space, then the screen. */
    public void start() throws IOException {
        queue.add(glyphPage(0, ' '));
        queue.add(screen());
    }

    /** Takes a request; its first byte is the opcode the client's connection put there. */
    public void receive(byte[] request) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
        int opCode = in.readUnsignedByte();
        if (opCode == 9) {
            int id = in.readInt();
            int chunk = in.readInt();
            if (id == IMAGE_ID) {
                chunk(chunk);
                chunk(chunk + 1);
                return;
            }
        } else if (opCode == 36) {
            int page = in.readInt();
            queue.add(glyphPage(page, (char) in.readInt()));
            return;
        }
        System.out.println("server: request " + opCode + " left unanswered");
    }

    private void chunk(int chunk) throws IOException {
        int from = chunk * CHUNK;
        if (from >= image.length) {
            return;
        }
        int length = Math.min(CHUNK, image.length - from);
        Message message = new Message(21);
        message.writeInt(IMAGE_ID);
        message.writeInt(chunk);
        message.writeInt(image.length);
        message.writeInt(length);
        message.writeByte(0);
        message.write(image, from, length);
        queue.add(message.bytes());
    }

    /** A page holding one glyph: width, height, then a byte a pixel, 1 for ink. */
    private byte[] glyphPage(int page, char c) throws IOException {
        FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY).createGraphics().getFontMetrics(font);
        int width = Math.max(1, metrics.charWidth(c));
        int height = metrics.getAscent() + metrics.getDescent() + 6;
        BufferedImage glyph = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = glyph.createGraphics();
        g.setFont(font);
        g.setColor(Color.WHITE);
        g.drawString(String.valueOf(c), 0, metrics.getAscent() + 4);

        Message message = new Message(15);
        message.writeByte(page);
        message.writeShort(1);
        message.writeShort(c);
        message.writeShort(2 + width * height);
        message.writeByte(width);
        message.writeByte(height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                message.writeByte(glyph.getRaster().getSample(x, y, 0) > 127 ? 1 : 0);
            }
        }
        return message.bytes();
    }

    /**
     * A 240x200 screen with a background gradient (colours 2 to 3, focused or not), a title, the image and three
     * buttons: border style 1, style 2 while focused. The third has the shortcut key '3'.
     */
    private byte[] screen() throws IOException {
        Message message = new Message(11);
        message.writeInt(SCREEN_ID);
        message.writeByte(0);
        message.writeBoolean(false);
        message.writeInt(8);
        message.writeByte(0);
        box(message, 0, 0, 240, 200, 4 | 8);
        message.writeByte(2);
        message.writeByte(3);
        message.writeByte(3);
        message.writeByte(2);
        message.writeShort(0);
        message.writeShort(10);
        message.writeShort(1);
        message.writeByte(0);
        message.writeShort(5);

        message.writeByte(1);
        box(message, 0, 0, 240, 28, 0);
        message.writeShort(0);
        text(message, "  Example screen", 0);

        message.writeByte(3);
        box(message, 60, 30, 120, 60, 16);
        message.writeInt(IMAGE_ID);
        message.writeShort(0);

        String[] labels = {" Open", " Save", " Quit (key 3)"};
        for (int k = 0; k < 3; k++) {
            message.writeByte(1);
            box(message, 20, 100 + 32 * k, 200, 28, 1 | 2 | 128);
            message.writeByte(2);
            message.writeByte(1);
            message.writeShort(k + 1);
            text(message, labels[k], k == 2 ? '3' : 0);
        }
        return message.bytes();
    }

    private static void box(Message message, int x, int y, int width, int height, int flags) throws IOException {
        message.writeShort(x);
        message.writeShort(y);
        message.writeShort(width);
        message.writeShort(height);
        message.writeShort(flags);
    }

    /** A text's fields: the string, font page 0, colour 1 and the key. */
    private static void text(Message message, String text, int key) throws IOException {
        byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
        message.writeShort(utf8.length);
        message.write(utf8);
        message.writeByte(0);
        message.writeByte(1);
        message.writeShort(key);
    }

    /**
     * Image data: RGB rows, the run-length alpha stream, then the trailer (alpha length, width,
     * height, origin). The picture is a disc shaded from red to blue; outside it alpha is 0.
     */
    private static byte[] drawImage(int width, int height) throws IOException {
        ByteArrayOutputStream alpha = new ByteArrayOutputStream();
        Message message = new Message(-1);
        int runAlpha = -1;
        int run = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int dx = x - width / 2;
                int dy = (y - height / 2) * 2;
                message.writeByte(255 * x / width);
                message.writeByte(80);
                message.writeByte(255 - 255 * y / height);
                int a = dx * dx + dy * dy < (height - 2) * (height - 2) ? 252 : 0;
                if (a != runAlpha || run == 255) {
                    if (run > 0) {
                        alpha.write(0x40 | runAlpha >> 2);
                        alpha.write(run);
                    }
                    runAlpha = a;
                    run = 0;
                }
                run++;
            }
        }
        alpha.write(0x40 | runAlpha >> 2);
        alpha.write(run);
        message.write(alpha.toByteArray());
        message.writeShort(alpha.size());
        message.writeInt(width);
        message.writeInt(height);
        message.writeInt(0);
        message.writeInt(0);
        return message.bytes();
    }

    /** A big-endian message that starts with its opcode, or with nothing for an opcode of -1. */
    private static final class Message extends DataOutputStream {
        Message(int opCode) throws IOException {
            super(new ByteArrayOutputStream());
            if (opCode >= 0) {
                writeByte(opCode);
            }
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }
}
