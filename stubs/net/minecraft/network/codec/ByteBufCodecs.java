/*
 * Stand-in for Minecraft's ByteBufCodecs; a string's length in bytes comes first, up to the maximum.
 */
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.nio.charset.StandardCharsets;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);

    /**
     * Here maxBytes caps UTF-8 bytes behind an int prefix; Minecraft's limit counts characters,
     * and its prefix is a VarInt.
     */
    static StreamCodec<ByteBuf, String> stringUtf8(int maxBytes) {
        return StreamCodec.of((buffer, value) -> {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            if (bytes.length > maxBytes) {
                throw new EncoderException("String over " + maxBytes + " bytes");
            }
            buffer.writeInt(bytes.length).writeBytes(bytes);
        }, buffer -> {
            int length = buffer.readInt();
            if (length < 0 || length > maxBytes) {
                throw new DecoderException("String over " + maxBytes + " bytes");
            }
            return buffer.readCharSequence(length, StandardCharsets.UTF_8).toString();
        });
    }
}
