package co.com.cydemex.cache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the Redis protocol (RESP) over one socket. A bulk string comes back as byte[], a
 * missing value as null, an integer as Long, an array as a List; an error reply throws IOException.
 */
public class Redis {
    private final DataInputStream in;
    private final OutputStream out;

    public Redis(Socket socket) throws IOException {
        this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        this.out = new BufferedOutputStream(socket.getOutputStream());
    }

    public synchronized Object call(String... args) throws IOException {
        write(args);
        out.flush();
        return check(reply());
    }

    public Pipeline pipeline() {
        return new Pipeline();
    }

    /**
     * Commands queued by call and sent together by read, which returns one reply for each.
     */
    public class Pipeline {
        private final List<String[]> commands = new ArrayList<>();

        public Pipeline call(String... args) {
            commands.add(args);
            return this;
        }

        public List<Object> read() throws IOException {
            synchronized (Redis.this) {
                for (String[] command : commands) {
                    write(command);
                }
                out.flush();
                // Every reply is read before an error is thrown, so the connection stays in step.
                List<Object> replies = new ArrayList<>();
                for (int i = 0; i < commands.size(); i++) {
                    replies.add(reply());
                }
                for (Object reply : replies) {
                    check(reply);
                }
                return replies;
            }
        }
    }

    private void write(String[] args) throws IOException {
        out.write(("*" + args.length + "\r\n").getBytes(StandardCharsets.UTF_8));
        for (String arg : args) {
            byte[] bytes = arg.getBytes(StandardCharsets.UTF_8);
            out.write(("$" + bytes.length + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Object check(Object reply) throws IOException {
        if (reply instanceof IOException) {
            throw (IOException) reply;
        }
        return reply;
    }

    /**
     * Reads one whole reply; an error reply is returned as an IOException, not thrown.
     */
    private Object reply() throws IOException {
        int type = in.read();
        String line = line();
        switch (type) {
            case '+':
                return line;
            case '-':
                return new IOException(line);
            case ':':
                return Long.parseLong(line);
            case '$': {
                int length = Integer.parseInt(line);
                if (length < 0) {
                    return null;
                }
                byte[] bytes = new byte[length];
                in.readFully(bytes);
                line();
                return bytes;
            }
            case '*': {
                int count = Integer.parseInt(line);
                if (count < 0) {
                    return null;
                }
                List<Object> items = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    items.add(reply());
                }
                return items;
            }
            default:
                throw new IOException("Unknown Redis reply type: " + (char) type);
        }
    }

    private String line() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\r') {
            if (b < 0) {
                throw new EOFException("Redis closed the connection");
            }
            bytes.write(b);
        }
        in.read();
        return bytes.toString(StandardCharsets.UTF_8);
    }
}
