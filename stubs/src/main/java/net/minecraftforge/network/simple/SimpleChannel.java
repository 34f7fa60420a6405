// Stand-in for Forge's SimpleChannel: registered messages sent over an in-process loopback (encode, decode, handle).
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.Loopback;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unlike Forge's SimpleChannel, which carries messages over a network connection, this channel
 * encodes each message into a buffer and decodes it again inside the same process. Sending to
 * clients runs the handler only when the target reaches the local client player. Sending to the
 * server runs it only when that player is a ServerPlayer. Otherwise the message is dropped with a
 * warning.
 */
public class SimpleChannel {
    private static final Logger LOGGER = LoggerFactory.getLogger("SimpleChannel");
    private final ResourceLocation name;
    private final String version;
    private final Predicate<String> clientAccepts, serverAccepts;
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();

    /** Stand-in side: made by NetworkRegistry.newSimpleChannel. */
    public SimpleChannel(ResourceLocation name, String version, Predicate<String> clientAccepts, Predicate<String> serverAccepts) {
        this.name = name;
        this.version = version;
        this.clientAccepts = clientAccepts;
        this.serverAccepts = serverAccepts;
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int index, NetworkDirection direction) {
        return new MessageBuilder<>(this, new Message<>(type, index, direction));
    }

    /** Server to client(s): handled by the client when the target includes the player it plays as. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        Object decoded = loopback(message);
        if (target.reaches(Minecraft.m_91087_().f_91074_)) deliver(decoded, NetworkDirection.PLAY_TO_CLIENT, null);
    }

    /** Client to server: the sender is the server player the client plays as. */
    public <M> void sendToServer(M message) {
        Object decoded = loopback(message);
        if (Minecraft.m_91087_().f_91074_ instanceof ServerPlayer sender) {
            deliver(decoded, NetworkDirection.PLAY_TO_SERVER, sender);
        } else {
            LOGGER.warn("No connection to a server: {} dropped", message.getClass().getSimpleName());
        }
    }

    /** Writes the message (index first) into a fresh buffer and reads it back, as the other side would. */
    private Object loopback(Object message) {
        Message<?> msg = byType.get(message.getClass());
        if (msg == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on channel " + name);
        // Forge compares channel versions once, during the connection handshake. Here the check
        // runs on every send, against the channel's own version.
        if (!clientAccepts.test(version) || !serverAccepts.test(version)) {
            throw new IllegalStateException("Channel " + name + " does not accept its own version " + version);
        }
        FriendlyByteBuf out = new FriendlyByteBuf(Unpooled.buffer());
        out.writeInt(msg.index);
        msg.encodeRaw(message, out);
        FriendlyByteBuf in = new FriendlyByteBuf(Unpooled.wrappedBuffer(out.unwrap()));
        Message<?> received = byIndex.get(in.readInt());
        if (received == null) throw new IllegalStateException("Unknown message index on channel " + name);
        return received.decoder.apply(in);
    }

    private void deliver(Object message, NetworkDirection direction, ServerPlayer sender) {
        Message<?> msg = byType.get(message.getClass());
        if (msg.direction != null && msg.direction != direction) {
            LOGGER.warn("{} received on the wrong side ({}), dropped", message.getClass().getSimpleName(), direction);
            return;
        }
        Loopback.deliver(() -> msg.handleRaw(message, new NetworkEvent.Context(direction, sender)));
    }

    private static final class Message<M> {
        final Class<M> type;
        final int index;
        final NetworkDirection direction;
        BiConsumer<M, FriendlyByteBuf> encoder;
        Function<FriendlyByteBuf, M> decoder;
        BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        Message(Class<M> type, int index, NetworkDirection direction) {
            this.type = type;
            this.index = index;
            this.direction = direction;
        }

        void encodeRaw(Object message, FriendlyByteBuf buf) { if (encoder != null) encoder.accept(type.cast(message), buf); }

        void handleRaw(Object message, NetworkEvent.Context ctx) {
            M m = type.cast(message);
            ctx.enqueueWork(() -> consumer.accept(m, () -> ctx));
            ctx.setPacketHandled(true);
        }
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Message<M> message;

        private MessageBuilder(SimpleChannel channel, Message<M> message) {
            this.channel = channel;
            this.message = message;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) { message.encoder = encoder; return this; }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) { message.decoder = decoder; return this; }

        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            message.consumer = consumer;
            return this;
        }

        public void add() {
            if (message.decoder == null || message.consumer == null) {
                throw new IllegalStateException("Message " + message.type.getSimpleName() + " needs a decoder and a consumer");
            }
            Message<?> old = channel.byType.put(message.type, message);
            if (old != null) channel.byIndex.remove(old.index);
            channel.byIndex.put(message.index, message);
        }
    }
}
