package states.auth;

import com.marcp.directauth.DirectAuth;
import com.marcp.directauth.commands.LoginCommand;
import com.marcp.directauth.commands.RegisterCommand;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.WeakHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.ICommonPacketListener;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@Mod(LauncherAuth.ID)
public final class LauncherAuth {
    public static final String ID = "states_launcher_auth";
    private static final int MAX_BYTES = 512;
    private static final long NANOS_PER_SECOND = 1_000_000_000L;

    private final WeakHashMap<ServerPlayer, Long> awaiting = new WeakHashMap<>();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public LauncherAuth(IEventBus modBus) {
        modBus.addListener(this::register);

        if (FMLEnvironment.dist == Dist.DEDICATED_SERVER) {
            LoginCommand.register(dispatcher);
            RegisterCommand.register(dispatcher);
            NeoForge.EVENT_BUS.addListener(this::joined);
            NeoForge.EVENT_BUS.addListener(this::left);
            NeoForge.EVENT_BUS.addListener(this::tick);
        } else if (FMLEnvironment.dist == Dist.CLIENT) {
            ClientSignIn.register();
            ClientAuthReceipt.register();
        }
    }

    private void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1").optional();
        registrar.playToClient(
            Request.TYPE,
            StreamCodec.unit(new Request()),
            (payload, context) -> requestOnClient(payload, context)
        );
        registrar.playToServer(
            Credentials.TYPE,
            Credentials.CODEC,
            (credentials, context) -> authenticate(credentials, context)
        );
    }

    private static void requestOnClient(Request request, IPayloadContext context) {
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ClientSignIn.requested(request, context);
        }
    }

    private void joined(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ICommonPacketListener listener = player.connection;
            if (listener.hasChannel(Request.TYPE) && encrypted(listener)) {
                int delay = Math.max(1, DirectAuth.getConfig().registrationDelay);
                awaiting.put(player, System.nanoTime() + delay * NANOS_PER_SECOND);
            }
        }
    }

    private void left(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            awaiting.remove(player);
        }
    }

    private void tick(ServerTickEvent.Post event) {
        if (awaiting.isEmpty()) {
            return;
        }

        long now = System.nanoTime();
        for (var entry : awaiting.entrySet()) {
            Long deadline = entry.getValue();
            if (deadline != null && now - deadline >= 0) {
                entry.setValue(null);
                ServerPlayer player = entry.getKey();
                if (!DirectAuth.getLoginManager().isAuthenticated(player)) {
                    PacketDistributor.sendToPlayer(player, new Request());
                }
            }
        }
    }

    private static boolean encrypted(ICommonPacketListener listener) {
        return listener.getConnection() instanceof TunnelConnection tunnel
            && tunnel.states$encrypted();
    }

    private void authenticate(Credentials payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)
            || !encrypted(context.listener())) {
            return;
        }
        // Only accept credentials once the request has been sent to this player.
        if (!awaiting.containsKey(player) || awaiting.get(player) != null) {
            return;
        }

        awaiting.remove(player);
        String password = payload.password();
        if (password.isEmpty() || password.indexOf('\u0000') >= 0) {
            return;
        }

        try {
            String command = payload.register() ? "register placeholder" : "login placeholder";
            ParseResults<CommandSourceStack> parsed =
                dispatcher.parse(command, player.createCommandSourceStack());
            parsed.getContext().withArgument("password", new ParsedArgument<>(0, 0, password));
            dispatcher.execute(parsed);
        } catch (CommandSyntaxException exception) {
            player.sendSystemMessage(Component.literal(
                "Не удалось передать пароль DirectAuth. Повтори вход."
            ));
        }
    }

    public record Request() implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath(ID, "request")
        );

        @Override
        public Type<Request> type() {
            return TYPE;
        }
    }

    public record Credentials(boolean register, String password) implements CustomPacketPayload {
        public static final Type<Credentials> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath(ID, "credentials")
        );
        public static final StreamCodec<RegistryFriendlyByteBuf, Credentials> CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL,
            Credentials::register,
            ByteBufCodecs.stringUtf8(MAX_BYTES),
            Credentials::password,
            Credentials::new
        );

        @Override
        public Type<Credentials> type() {
            return TYPE;
        }
    }
}
