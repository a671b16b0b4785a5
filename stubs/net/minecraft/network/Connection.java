/*
 * Stand-in for Minecraft's Connection, and either side's packet listener and payload context.
 * One line a message: "hello <name> <payload ids>", "chat <text>" or "payload <id> <base64 of
 * its codec's bytes>".
 */
package net.minecraft.network;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.*;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.function.Consumer;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.extensions.ICommonPacketListener;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class Connection extends SimpleChannelInboundHandler<String> implements ICommonPacketListener, IPayloadContext {
    private static final NioEventLoopGroup NETWORK = new NioEventLoopGroup();

    private Channel channel;
    public Player player;
    public Collection<String> channels = PayloadRegistrar.REGISTERED.keySet();
    /**
     * Gets each line on the network thread, and null once the channel closes.
     */
    public Consumer<String> lines = line -> {
    };

    /**
     * Ignores flow, memoryEnabled and monitor and adds three unnamed handlers for UTF-8 lines of
     * up to 4096 bytes, where Minecraft adds named, length-prefixed packet handlers chosen by
     * flow.
     */
    public static void configureSerialization(ChannelPipeline pipeline, PacketFlow flow,
            boolean memoryEnabled, BandwidthDebugMonitor monitor) {
        pipeline.addLast(new LineBasedFrameDecoder(4096), new StringDecoder(StandardCharsets.UTF_8),
            new StringEncoder(StandardCharsets.UTF_8));
    }

    /**
     * useEpoll is ignored and every connection uses NIO on one shared event loop group, whereas
     * Minecraft uses epoll when asked and available.
     */
    public static ChannelFuture connect(InetSocketAddress address, boolean useEpoll, Connection connection) {
        return new Bootstrap().group(NETWORK).channel(NioSocketChannel.class)
            .handler(connection.initializer(PacketFlow.CLIENTBOUND)).connect(address);
    }

    public static void listen(int port, Consumer<Connection> accepted) throws InterruptedException {
        new ServerBootstrap().group(NETWORK).channel(NioServerSocketChannel.class)
            .childHandler(new ChannelInitializer<>() {
                protected void initChannel(Channel channel) {
                    var connection = new Connection();
                    accepted.accept(connection);
                    channel.pipeline().addLast(connection.initializer(PacketFlow.SERVERBOUND));
                }
            }).bind(port).sync();
    }

    private ChannelInitializer<Channel> initializer(PacketFlow flow) {
        return new ChannelInitializer<>() {
            protected void initChannel(Channel channel) {
                Connection.this.channel = channel;
                configureSerialization(channel.pipeline(), flow, false, null);
                channel.pipeline().addLast(Connection.this);
            }
        };
    }

    protected void channelRead0(ChannelHandlerContext context, String line) {
        lines.accept(line);
    }

    public void channelInactive(ChannelHandlerContext context) {
        lines.accept(null);
    }

    public Connection getConnection() {
        return this;
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return channels.contains(type.id().toString());
    }

    public SocketAddress getRemoteAddress() {
        return channel.remoteAddress();
    }

    public void send(String line) {
        channel.writeAndFlush(line + "\n");
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void send(CustomPacketPayload payload) {
        var buffer = new RegistryFriendlyByteBuf();
        ((PayloadRegistrar.Registered) PayloadRegistrar.REGISTERED.get(payload.type().id().toString()))
            .codec().encode(buffer, payload);
        send("payload " + payload.type().id() + " " + Base64.getEncoder().encodeToString(ByteBufUtil.getBytes(buffer)));
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void receive(String[] words) {
        var registered = words.length == 3 && words[0].equals("payload")
            ? (PayloadRegistrar.Registered) PayloadRegistrar.REGISTERED.get(words[1]) : null;
        if (registered != null) {
            var buffer = new RegistryFriendlyByteBuf().writeBytes(Base64.getDecoder().decode(words[2]));
            registered.handler().handle((CustomPacketPayload) registered.codec().decode(buffer), this);
        }
    }

    public ICommonPacketListener listener() {
        return this;
    }

    public Player player() {
        return player;
    }

    public void reply(CustomPacketPayload payload) {
        send(payload);
    }
}
