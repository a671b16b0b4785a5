/*
 * Adds optional TLS in front of a Netty pipeline, using a certificate and private key read from
 * config/states-launcher-auth. The context is built once when the class loads. If either PEM file
 * is absent or cannot be loaded, the context is null and install does nothing, so connections stay
 * plaintext. Otherwise, the installed handler looks at the first incoming byte. A TLS handshake
 * record starts TLS, and any other byte removes the handler so traffic passes through unchanged.
 */
package states.auth;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.ssl.OptionalSslHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.net.ssl.SSLException;

import org.slf4j.LoggerFactory;

public final class TlsTransport {
    private static final Path DIRECTORY = Path.of("config", "states-launcher-auth");
    private static final SslContext CONTEXT = loadContext();

    private TlsTransport() {
    }

    private static SslContext loadContext() {
        var certificate = DIRECTORY.resolve("certificate.pem");
        var key = DIRECTORY.resolve("private-key.pem");
        // Missing files are a silent opt-out, and only a failed build is logged.
        if (!Files.isRegularFile(certificate) || !Files.isRegularFile(key)) {
            return null;
        }

        try {
            // Only TLS 1.3 and TLS 1.2 are offered to clients.
            return SslContextBuilder.forServer(certificate.toFile(), key.toFile())
                .protocols("TLSv1.3", "TLSv1.2")
                .build();
        } catch (SSLException | IllegalArgumentException exception) {
            LoggerFactory.getLogger("StatesLauncherAuth")
                .error("Cannot open launcher TLS identity", exception);
            return null;
        }
    }

    public static void install(ChannelPipeline pipeline) {
        if (CONTEXT == null) {
            return;
        }

        // addFirst places the handler ahead of every other handler, so it sees the raw bytes
        // first.
        pipeline.addFirst("states-launcher-tls", new OptionalSslHandler(CONTEXT) {
            @Override
            protected void decode(
                ChannelHandlerContext context,
                ByteBuf input,
                List<Object> output
            ) throws Exception {
                // 0x16 is the TLS handshake record type. Any other first byte is treated as plain
                // game traffic, while an empty buffer is left to the superclass.
                if (input.isReadable()
                    && input.getUnsignedByte(input.readerIndex()) != 0x16) {
                    // Once removed, later traffic on this channel skips the check entirely.
                    context.pipeline().remove(this);
                    return;
                }
                super.decode(context, input, output);
            }

            @Override
            protected SslHandler newSslHandler(ChannelHandlerContext context, SslContext sslContext) {
                var handler = super.newSslHandler(context, sslContext);
                // A handshake that does not finish within 10 seconds fails.
                handler.setHandshakeTimeoutMillis(10_000L);
                return handler;
            }
        });
    }
}
