// Stand-in network: one TCP link between the client and the server, length-framed packets read on a thread of its own.
package standin.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Sends and reads frames of an int length then a VarInt kind over one socket, a reader thread
 * handing them to a listener, with no compression or encryption; unlike the game, which caps
 * custom payloads at 32767 bytes to the server and 1 MiB to the client, any frame here may reach 2
 * MiB in either direction.
 */
public final class Connection {
    /**
     * Packet kinds, the first VarInt of every frame.
     */
    public static final int HELLO = 0, CHANNELS = 1, JOINED = 2, ADD_PLAYER = 3, REMOVE_PLAYER = 4, PAYLOAD = 5, BYE = 6;
    private static final int MAX_FRAME = 2 * 1024 * 1024;

    private final Socket socket;
    private final DataOutputStream out;
    private final Map<String, StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload>> incoming;
    private final Map<String, StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload>> outgoing;
    private final AtomicBoolean closed = new AtomicBoolean();
    private volatile Set<String> remoteChannels = Set.of();
    private volatile String closeReason = "connection lost";

    public Connection(Socket socket, boolean client) throws IOException {
        this.socket = socket;
        this.socket.setTcpNoDelay(true);
        this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        this.incoming = client ? Payloads.TO_CLIENT : Payloads.TO_SERVER;
        this.outgoing = client ? Payloads.TO_SERVER : Payloads.TO_CLIENT;
    }

    /**
     * Reads frames until the link ends; CHANNELS is kept here, payloads are decoded by the
     * registered codecs, everything else goes to the listener.
     */
    public void start(String threadName, Listener listener) {
        Thread reader = new Thread(() -> {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
                while (true) {
                    int length = in.readInt();
                    if (length < 0 || length > MAX_FRAME) {
                        throw new IOException("bad frame length " + length);
                    }
                    byte[] frame = new byte[length];
                    in.readFully(frame);
                    RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(frame);
                    int kind = buf.readVarInt();
                    if (kind == BYE) {
                        String reason = buf.readUtf(256);
                        if (closed.compareAndSet(false, true)) {
                            closeReason = reason;
                        }
                        break;
                    } else if (kind == CHANNELS) {
                        remoteChannels = readIds(buf);
                    } else if (kind == PAYLOAD) {
                        String id = buf.readUtf(32767);
                        StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload> codec = incoming.get(id);
                        if (codec == null) {
                            continue; // nobody here registered this payload: it is dropped
                        }
                        CustomPacketPayload payload = codec.decode(buf);
                        if (buf.readableBytes() > 0) {
                            throw new IOException("payload " + id + " was larger than expected, " + buf.readableBytes() + " bytes left");
                        }
                        listener.payload(id, payload);
                    } else {
                        listener.packet(kind, buf);
                    }
                }
            } catch (EOFException e) {
                close("connection closed");
            } catch (IOException | RuntimeException e) {
                close(closed.get() ? closeReason : "connection error: " + e.getMessage());
            }
            closeSocket();
            listener.closed(closeReason);
        }, threadName);
        reader.setDaemon(true);
        reader.start();
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return remoteChannels.contains(type.id().toString());
    }

    public void sendChannels(Collection<String> ids) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf().writeVarInt(CHANNELS).writeVarInt(ids.size());
        for (String id : ids) {
            buf.writeUtf(id, 32767);
        }
        send(buf);
    }

    /**
     * Encodes with the codec registered for this direction; a payload its codec refuses throws here.
     */
    public void sendPayload(CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf().writeVarInt(PAYLOAD).writeUtf(payload.type().id().toString(), 32767);
        Payloads.encode(outgoing, buf, payload);
        send(buf);
    }

    public synchronized void send(RegistryFriendlyByteBuf buf) {
        if (closed.get()) {
            return;
        }
        byte[] frame = buf.toByteArray();
        try {
            out.writeInt(frame.length);
            out.write(frame);
            out.flush();
        } catch (IOException e) {
            close("connection error: " + e.getMessage());
        }
    }

    public boolean isClosed() {
        return closed.get();
    }

    /**
     * Tells the other side the reason and closes the socket, once; the reader thread then ends and
     * tells its listener the reason.
     */
    public void close(String reason) {
        if (closed.compareAndSet(false, true)) {
            closeReason = reason;
            // The reason is a plain string cut to 256 characters, where the game sends its
            // disconnect reason as a text component.
            byte[] frame = new RegistryFriendlyByteBuf().writeVarInt(BYE).writeUtf(reason.length() > 256 ? reason.substring(0, 256) : reason, 256).toByteArray();
            synchronized (this) {
                try {
                    out.writeInt(frame.length);
                    out.write(frame);
                    out.flush();
                } catch (IOException ignored) {
                    // the other side is gone already
                }
            }
            closeSocket();
        }
    }

    private void closeSocket() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private static Set<String> readIds(RegistryFriendlyByteBuf buf) {
        int count = buf.readVarInt();
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = buf.readUtf(32767);
        }
        return Set.of(ids);
    }

    public interface Listener {
        void packet(int kind, RegistryFriendlyByteBuf buf);

        void payload(String id, CustomPacketPayload payload);

        void closed(String reason);
    }
}
