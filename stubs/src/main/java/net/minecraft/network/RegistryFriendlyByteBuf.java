// Stand-in for the game's RegistryFriendlyByteBuf: a growable packet buffer with the game's field encodings.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * Unlike the game's class, it is a plain growable byte array rather than a Netty buffer, and it
 * carries no registry access.
 */
public class RegistryFriendlyByteBuf {
    private byte[] data;
    private int readerIndex;
    private int writerIndex;

    /**
     * An empty buffer to write into.
     */
    public RegistryFriendlyByteBuf() {
        this.data = new byte[256];
    }

    /**
     * A buffer to read the given bytes from.
     */
    public RegistryFriendlyByteBuf(byte[] bytes) {
        this.data = bytes;
        this.writerIndex = bytes.length;
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    public byte[] toByteArray() {
        return Arrays.copyOfRange(data, readerIndex, writerIndex);
    }

    /**
     * Seven bits a byte, low bits first, the high bit set on every byte but the last; at most 5 bytes.
     */
    public RegistryFriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int i = 0; i < 5; i++) {
            byte b = readByte();
            value |= (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        // The game signals this with Netty's CorruptedFrameException instead.
        throw new IllegalStateException("VarInt longer than five bytes");
    }

    public RegistryFriendlyByteBuf writeBoolean(boolean value) {
        writeByte(value ? 1 : 0);
        return this;
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    /**
     * The UTF-8 bytes after their VarInt count; refused when the string has more than maxLength
     * characters or its bytes more than three times that.
     */
    public RegistryFriendlyByteBuf writeUtf(String value, int maxLength) {
        if (value.length() > maxLength) {
            // The game's buffer throws Netty's EncoderException for both limits here, not
            // IllegalArgumentException.
            throw new IllegalArgumentException("string of " + value.length() + " characters over the limit " + maxLength);
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) {
            throw new IllegalArgumentException("string of " + bytes.length + " bytes over the limit " + maxLength * 3);
        }
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public String readUtf(int maxLength) {
        int length = readVarInt();
        if (length > maxLength * 3) {
            // On reading, the game throws Netty's DecoderException for these checks, including the
            // byte-array ones.
            throw new IllegalStateException("string of " + length + " bytes over the limit " + maxLength * 3);
        }
        if (length < 0) {
            throw new IllegalStateException("negative string length " + length);
        }
        String value = new String(readBytes(length), StandardCharsets.UTF_8);
        if (value.length() > maxLength) {
            throw new IllegalStateException("string of " + value.length() + " characters over the limit " + maxLength);
        }
        return value;
    }

    public RegistryFriendlyByteBuf writeUUID(UUID id) {
        writeLong(id.getMostSignificantBits());
        writeLong(id.getLeastSignificantBits());
        return this;
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

    public RegistryFriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public byte[] readByteArray(int maxLength) {
        int length = readVarInt();
        if (length > maxLength) {
            throw new IllegalStateException("byte array of " + length + " bytes over the limit " + maxLength);
        }
        if (length < 0) {
            throw new IllegalStateException("negative byte array length " + length);
        }
        return readBytes(length);
    }

    private void writeLong(long value) {
        for (int shift = 56; shift >= 0; shift -= 8) {
            writeByte((int) (value >>> shift));
        }
    }

    private long readLong() {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = value << 8 | (readByte() & 0xFF);
        }
        return value;
    }

    private void writeByte(int value) {
        ensureWritable(1);
        data[writerIndex++] = (byte) value;
    }

    private void writeBytes(byte[] bytes) {
        ensureWritable(bytes.length);
        System.arraycopy(bytes, 0, data, writerIndex, bytes.length);
        writerIndex += bytes.length;
    }

    private byte readByte() {
        checkReadable(1);
        return data[readerIndex++];
    }

    private byte[] readBytes(int length) {
        checkReadable(length);
        byte[] out = Arrays.copyOfRange(data, readerIndex, readerIndex + length);
        readerIndex += length;
        return out;
    }

    private void ensureWritable(int length) {
        if (writerIndex + length > data.length) {
            data = Arrays.copyOf(data, Math.max(writerIndex + length, data.length * 2));
        }
    }

    private void checkReadable(int length) {
        if (length > readableBytes()) {
            throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + length(" + length + ") exceeds writerIndex(" + writerIndex + ")");
        }
    }
}
