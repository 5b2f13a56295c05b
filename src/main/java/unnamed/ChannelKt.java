/*
 * Builds a channel from a capacity code and an overflow policy, choosing between BufferedChannel
 * and ConflatedBufferedChannel. Nested labelled blocks act as a jump table. Each special capacity
 * (-2, -1, 0, Integer.MAX_VALUE) either builds a channel and leaves through the outer label, or
 * breaks to a labelled block whose trailing code builds the channel for that case. Channel$default
 * fills in defaults from a bit mask and then delegates to the factory.
 */
package unnamed;

public abstract class ChannelKt {
    public static final <E> Channel<E> Channel(int n, final BufferOverflow onBufferOverflow, final OnCancellation<E> onCancellation) {
        Object channel = null;
        done: {
            unlimited: {
                rendezvousOverflow: {
                    rendezvous: {
                        bufferedOverflow: {
                            conflatedOverflow: {
                                // Case map traced through the labels: -2 with SUSPEND gives a
                                // buffered channel sized by Channel.i.a(), otherwise a one-slot
                                // ConflatedBufferedChannel with the given policy; -1 with SUSPEND
                                // gives a one-slot DROP_OLDEST channel, otherwise an exception; 0
                                // with SUSPEND gives BufferedChannel(0), otherwise a one-slot
                                // ConflatedBufferedChannel; Integer.MAX_VALUE gives
                                // BufferedChannel(Integer.MAX_VALUE) whatever the policy.
                                if (n != -2) {
                                    if (n != -1) {
                                        if (n != 0) {
                                            if (n != Integer.MAX_VALUE) {
                                                // Any other capacity, for example 16, becomes
                                                // BufferedChannel(16) under SUSPEND or
                                                // ConflatedBufferedChannel(16, policy) otherwise.
                                                if (onBufferOverflow == BufferOverflow.SUSPEND) {
                                                    channel = new BufferedChannel(n, onCancellation);
                                                    break done;
                                                }
                                                channel = new ConflatedBufferedChannel(n, onBufferOverflow, onCancellation);
                                                break done;
                                            }
                                            break unlimited;
                                        }
                                        else {
                                            if (onBufferOverflow == BufferOverflow.SUSPEND) {
                                                break rendezvous;
                                            }
                                            break rendezvousOverflow;
                                        }
                                    }
                                    else {
                                        if (onBufferOverflow == BufferOverflow.SUSPEND) {
                                            channel = new ConflatedBufferedChannel(1, BufferOverflow.DROP_OLDEST, onCancellation);
                                            break done;
                                        }
                                        break conflatedOverflow;
                                    }
                                }
                                else {
                                    if (onBufferOverflow == BufferOverflow.SUSPEND) {
                                        channel = new BufferedChannel(Channel.i.a(), onCancellation);
                                        break done;
                                    }
                                    break bufferedOverflow;
                                }
                            }
                            // Reached only by breaking out of conflatedOverflow, that is capacity
                            // -1 with a policy other than SUSPEND.
                            throw new IllegalArgumentException("CONFLATED capacity cannot be used with non-default onBufferOverflow");
                        }
                        channel = new ConflatedBufferedChannel(1, onBufferOverflow, onCancellation);
                        break done;
                    }
                    channel = new BufferedChannel(0, onCancellation);
                    break done;
                }
                channel = new ConflatedBufferedChannel(1, onBufferOverflow, onCancellation);
                break done;
            }
            channel = new BufferedChannel(Integer.MAX_VALUE, onCancellation);
        }
        return (Channel<E>) channel;
    }

    // Each set bit of mask replaces the matching argument with its default value
    public static Channel Channel$default(int n, BufferOverflow onBufferOverflow, OnCancellation onCancellation, int mask, Object marker) {
        // Example: mask 3 replaces both n and the policy, so the call becomes Channel(0, SUSPEND,
        // onCancellation) and yields BufferedChannel(0); mask 0 passes every argument through
        // unchanged.
        return Channel((mask & 1) != 0 ? 0 : n, (mask & 2) != 0 ? BufferOverflow.SUSPEND : onBufferOverflow, (mask & 4) != 0 ? null : onCancellation);
    }
}
