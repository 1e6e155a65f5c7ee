/*
 * Holds a pair of ints, s and d, with value equality and a kotlinx.serialization serializer,
 * visible only within its package. ShakySerializer.deserialize reads elements 0 and 1 in any
 * order, marks each with bit 1 or 2, and passes the mask to the mask constructor, which needs both
 * bits; serialize writes both through writeSelf.
 */
package com.nortedor.amani.core;

import E2.B_2;
import E2.M_2;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;

final class Shaky {
    public static final Companion Companion = new Companion();
    private final int s;
    private final int d;

    public Shaky(int s, int d) {
        this.s = s;
        this.d = d;
    }

    // Used by the serializer; seenMask has a bit set for every field that was read.
    public Shaky(int seenMask, int s, int d) {
        // Neither field has a default; for example input holding only s gives seen 1, and 1 & 3 =
        // 1, not 3, so M_2.e is reached and throw null stops construction if it returns.
        if (3 != (seenMask & 3)) {
            M_2.e(seenMask, 3, ShakySerializer.INSTANCE.getDescriptor());
            throw null;
        }
        this.s = s;
        this.d = d;
    }

    /**
     * Both elements are always written, index 0 before 1, with no check that skips default values.
     */
    public static final void writeSelf(Shaky shaky, G2.v_2 output, SerialDescriptor descriptor) {
        output.q(0, shaky.s, descriptor);
        output.q(1, shaky.d, descriptor);
    }

    public final int getD() {
        return this.d;
    }

    public final int getS() {
        return this.s;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Shaky)) return false;
        final Shaky that = (Shaky) other;
        return this.s == that.s && this.d == that.d;
    }

    @Override
    public final int hashCode() {
        // Integer.hashCode returns the int itself, so s = 1, d = 2 hashes to 1 * 31 + 2 = 33;
        // field order matters, since s = 2, d = 1 gives 63.
        return Integer.hashCode(this.s) * 31 + Integer.hashCode(this.d);
    }

    @Override
    public final String toString() {
        return new StringBuilder().append("Shaky(s=").append(this.s).append(", d=").append(this.d).append(")").toString();
    }

    @U1.c_2
    public static final class ShakySerializer implements E2.w_2 {
        public static final ShakySerializer INSTANCE = new ShakySerializer();
        private static final PluginGeneratedSerialDescriptor descriptor;

        private ShakySerializer() {
        }

        @Override
        public KSerializer[] childSerializers() {
            return new KSerializer[]{B_2.a, B_2.a};
        }

        @Override
        public Shaky deserialize(Decoder decoder) {
            SerialDescriptor serialdescriptor = getDescriptor();
            D2.a_2 input = decoder.a(serialdescriptor);
            boolean reading = true;
            int seen = 0;
            int s = 0;
            int d = 0;
            while (reading) {
                // -1 ends the loop; index 1 reads d and continues, index 0 falls through to read
                // s, and any other index throws B2.c_2. A repeated index keeps the last value
                // read.
                int index = input.t(serialdescriptor);
                if (index == -1) {
                    reading = false;
                    continue;
                }
                if (index != 0) {
                    if (index == 1) {
                        d = input.o(serialdescriptor, 1);
                        seen |= 2;
                        continue;
                    }
                    throw new B2.c_2(index);
                }
                s = input.o(serialdescriptor, 0);
                seen |= 1;
            }
            input.y(serialdescriptor);
            return new Shaky(seen, s, d);
        }

        public void serialize(Encoder encoder, Shaky value) {
            SerialDescriptor serialdescriptor = getDescriptor();
            G2.v_2 output = encoder.a(serialdescriptor);
            Shaky.writeSelf(value, output, serialdescriptor);
            output.v(serialdescriptor);
        }

        @Override
        public void serialize(Encoder encoder, Object value) {
            serialize(encoder, (Shaky) value);
        }

        @Override
        public KSerializer[] typeParametersSerializers() {
            return M_2.b;
        }

        @Override
        public SerialDescriptor getDescriptor() {
            return descriptor;
        }
        static {
            // INSTANCE is created by its field initializer before this block runs, so descriptor
            // is still null during that constructor; both elements carry false, matching the two
            // bits the mask constructor requires.
            PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("com.nortedor.amani.core.Shaky", ShakySerializer.INSTANCE, 2);
            pluginGeneratedSerialDescriptor.m("s", false);
            pluginGeneratedSerialDescriptor.m("d", false);
            descriptor = pluginGeneratedSerialDescriptor;
        }
    }

    public static final class Companion {
        public final KSerializer serializer() {
            return Shaky.ShakySerializer.INSTANCE;
        }
    }
}
