package states.auth.mixin;

import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.ssl.SslHandler;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import net.minecraft.network.BandwidthDebugMonitor;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import states.auth.TlsTransport;
import states.auth.TunnelConnection;

@Mixin(Connection.class)
public abstract class ConnectionTls implements TunnelConnection {
    /**
     * Null until a channel is attached, so both interface methods check it before use.
     */
    @Shadow private Channel channel;

    @Override
    public boolean states$localTunnel(int port) {
        // A missing authPort property gives -1, which no socket port equals, so the check then
        // fails.
        return this.channel != null && this.channel.remoteAddress() instanceof InetSocketAddress address
                && address.getPort() == port && address.getAddress().isLoopbackAddress();
    }

    @Inject(method = "configureSerialization", at = @At("TAIL"))
    private static void states$addTls(ChannelPipeline pipeline, PacketFlow flow,
            boolean memoryEnabled, BandwidthDebugMonitor monitor, CallbackInfo callback) {
        // Only serverbound pipelines on a dedicated server get TLS, so client and
        // integrated-server pipelines are left as they are.
        if (flow == PacketFlow.SERVERBOUND && FMLEnvironment.dist == Dist.DEDICATED_SERVER) {
            TlsTransport.install(pipeline);
        }
    }

    @Override
    public boolean states$encrypted() {
        SslHandler ssl = this.channel == null ? null : this.channel.pipeline().get(SslHandler.class);
        // A handler whose handshake is still pending or has failed counts as unencrypted.
        return ssl != null && ssl.handshakeFuture().isSuccess();
    }

    @ModifyVariable(method = "connect(Ljava/net/InetSocketAddress;ZLnet/minecraft/network/Connection;)Lio/netty/channel/ChannelFuture;", at = @At("HEAD"), argsOnly = true)
    private static InetSocketAddress states$useLocalTunnel(InetSocketAddress address) {
        if (FMLEnvironment.dist != Dist.CLIENT) return address;
        String host = System.getProperty("states.launcher.authHost", "");
        int target = Integer.getInteger("states.launcher.authTargetPort", -1);
        int port = Integer.getInteger("states.launcher.authPort", -1);
        if (host.isEmpty() || address.getPort() != target || port < 1 || port > 65535) return address;
        try {
            // Addresses are matched by resolved IP, so another hostname for the same IP also
            // matches, and a lookup failure keeps the original address.
            for (InetAddress resolved : InetAddress.getAllByName(host))
                if (resolved.equals(address.getAddress()))
                    return new InetSocketAddress("127.0.0.1", port);
        } catch (UnknownHostException ignored) {
        }
        return address;
    }

    @Inject(method = "getRemoteAddress", at = @At("RETURN"), cancellable = true)
    private void states$showRealServerAddress(CallbackInfoReturnable<SocketAddress> callback) {
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        int port = Integer.getInteger("states.launcher.authPort", -1);
        if (!states$localTunnel(port)) return;
        String host = System.getProperty("states.launcher.authHost", "");
        int target = Integer.getInteger("states.launcher.authTargetPort", -1);
        if (!host.isEmpty() && target > 0 && target <= 65535)
            callback.setReturnValue(new InetSocketAddress(host, target));
    }
}
