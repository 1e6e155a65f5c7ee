/*
 * Holds a profile (identity, age, look, school settings, langs and mods) in final fields, with
 * field-by-field equality and a kotlinx.serialization serializer. ProfileSerializer.deserialize
 * reads elements by index into locals, sets one bit per element in a mask, and passes that mask to
 * the mask constructor. That constructor insists on id, name and age and fills every other missing
 * field with a default. Serialization goes through writeSelf, which writes the three required
 * fields and skips others equal to those same defaults unless output.w(descriptor) is true.
 * getSchools and yearFor turn the stored codes into School values and years.
 */
package com.nortedor.amani.core;

import E2.B_2;
import E2.D_2;
import E2.M_2;
import E2.Y_2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;

// `systems`, when non-empty, lists the profile's school systems; otherwise
// the single `system` is used.
public final class Profile {
    public static final Companion Companion = new Companion();

    /**
     * Indexed like the descriptor's eleven elements; only slots 7 to 10 (systems, years, langs,
     * mods) hold serializers. The nulls at 0 to 6 are the string and int fields, which deserialize
     * and writeSelf read and write directly, and childSerializers() returns a full array with
     * those slots filled.
     */
    private static final KSerializer[] $childSerializers = new KSerializer[]{null, null, null, null, null, null, null, new E2.c_2(Y_2.a), new D_2(B_2.a), new E2.c_2(Y_2.a), new E2.c_2(Y_2.a)};

    private final String id;
    private final String name;
    private final int age;
    private final String avatar;
    private final String colour;
    /**
     * system and year form the single-system pair, used when systems is empty and as the second
     * choice in yearFor.
     */
    private final String system;
    private final int year;
    private final List<String> systems;
    /**
     * Keyed by School code; an entry here takes priority over system and year in yearFor.
     */
    private final Map<String, Integer> years;
    private final List<String> langs;
    private final List<String> mods;

    /**
     * No argument is checked; hashCode dereferences every reference field and getSchools calls
     * systems.isEmpty(), so a null id, name, avatar, colour, system or collection makes them throw
     * NullPointerException.
     */
    public Profile(String id, String name, int age, String avatar, String colour, String system, int year, List<String> systems, Map<String, Integer> years, List<String> langs, List<String> mods) {
        this.id = id;
        this.name = name;
        this.age = age;
        this.avatar = avatar;
        this.colour = colour;
        this.system = system;
        this.year = year;
        this.systems = systems;
        this.years = years;
        this.langs = langs;
        this.mods = mods;
    }

    // Used by the serializer; seenMask has a bit set for every field that was read.
    public Profile(int seenMask, String id, String name, int age, String avatar, String colour, String system, int year, List systems, Map years, List langs, List mods) {
        // Bits 1, 2 and 4 are id, name and age, the only elements without defaults. For example a
        // mask of 0x0B (id, name, avatar) gives 0x0B & 7 = 3, not 7, so M_2.e is reached, and if
        // it returns, throw null raises a NullPointerException, so no partial Profile is built.
        if (7 != (seenMask & 7)) {
            M_2.e(seenMask, 7, ProfileSerializer.INSTANCE.getDescriptor());
            throw null;
        }
        this.id = id;
        this.name = name;
        this.age = age;
        // Each optional field takes its default only when its bit is clear, and the defaults are
        // the values writeSelf compares against, so a field skipped on writing comes back
        // unchanged. For example a payload without year leaves 0x40 unset and year becomes 1, not
        // the 0 that deserialize's local started with.
        if ((seenMask & 8) == 0) {
            this.avatar = "girl";
        } else {
            this.avatar = avatar;
        }
        if ((seenMask & 0x10) == 0) {
            this.colour = "#FF8FA3";
        } else {
            this.colour = colour;
        }
        if ((seenMask & 0x20) == 0) {
            this.system = "nl";
        } else {
            this.system = system;
        }
        if ((seenMask & 0x40) == 0) {
            this.year = 1;
        } else {
            this.year = year;
        }
        if ((seenMask & 0x80) == 0) {
            // Missing list fields take V1.u_2.a and a missing years takes V1.v_2.a, the same
            // values the default-mask constructor uses and writeSelf checks against.
            this.systems = V1.u_2.a;
        } else {
            this.systems = systems;
        }
        if ((seenMask & 0x100) == 0) {
            this.years = V1.v_2.a;
        } else {
            this.years = years;
        }
        if ((seenMask & 0x200) == 0) {
            this.langs = V1.u_2.a;
        } else {
            this.langs = langs;
        }
        if ((seenMask & 0x400) == 0) {
            this.mods = V1.u_2.a;
        } else {
            this.mods = mods;
        }
    }

    public static final KSerializer[] getChildSerializers() {
        return $childSerializers;
    }

    // Copy that keeps id, system, year and mods of the given profile.
    public static Profile copy(Profile profile, String name, int age, String avatar, String colour, List systems, LinkedHashMap years, List langs) {
        String id = profile.id;
        String system = profile.system;
        int year = profile.year;
        List<String> mods = profile.mods;
        return new Profile(id, name, age, avatar, colour, system, year, systems, years, langs, mods);
    }

    // Fields still holding their default are only written when the format asks for defaults.
    public static final void writeSelf(Profile profile, G2.v_2 output, SerialDescriptor descriptor) {
        KSerializer[] serializers = $childSerializers;
        output.u(descriptor, 0, profile.id);
        output.u(descriptor, 1, profile.name);
        output.q(2, profile.age, descriptor);
        if (output.w(descriptor) || !Intrinsics.areEqual(profile.avatar, "girl")) {
            output.u(descriptor, 3, profile.avatar);
        }
        if (output.w(descriptor) || !Intrinsics.areEqual(profile.colour, "#FF8FA3")) {
            output.u(descriptor, 4, profile.colour);
        }
        if (output.w(descriptor) || !Intrinsics.areEqual(profile.system, "nl")) {
            output.u(descriptor, 5, profile.system);
        }
        if (output.w(descriptor) || profile.year != 1) {
            output.q(6, profile.year, descriptor);
        }
        // Comparison is by equals, not identity, so any list equal to V1.u_2.a is skipped too; the
        // four collection fields are written through serializers[7] to serializers[10].
        if (output.w(descriptor) || !Intrinsics.areEqual(profile.systems, V1.u_2.a)) {
            output.t(descriptor, 7, serializers[7], profile.systems);
        }
        if (output.w(descriptor) || !Intrinsics.areEqual(profile.years, V1.v_2.a)) {
            output.t(descriptor, 8, serializers[8], profile.years);
        }
        if (output.w(descriptor) || !Intrinsics.areEqual(profile.langs, V1.u_2.a)) {
            output.t(descriptor, 9, serializers[9], profile.langs);
        }
        if (output.w(descriptor) || !Intrinsics.areEqual(profile.mods, V1.u_2.a)) {
            output.t(descriptor, 10, serializers[10], profile.mods);
        }
    }

    public final int getAge() {
        return this.age;
    }

    public final String getAvatar() {
        return this.avatar;
    }

    /** "little" below age 7, "big" from age 7 on. */
    public final String getAgeGroup() {
        // Only age is read, so 0 or a negative age also gives "little".
        return this.age >= 7 ? "big" : "little";
    }

    public final String getColour() {
        return this.colour;
    }

    public final String getId() {
        return this.id;
    }

    /** Activity languages for this profile. */
    public final List getLangs() {
        return this.langs;
    }

    /** Curriculum modules for this profile. */
    public final List getMods() {
        return this.mods;
    }

    public final String getName() {
        return this.name;
    }

    /**
     * Resolved list of active [School]s for this profile. Falls back to the
     * single [system] when [systems] is empty, and to NL when no code matches.
     */
    public final List getSchools() {
        // Codes come from systems when it has any, otherwise from a.a_2.T(system); each is
        // resolved on its own and the results keep that order.
        final List<String> systems = this.systems;
        final List src = systems.isEmpty() ? a.a_2.T(this.system) : systems;
        final ArrayList schools = new ArrayList<>();
        // A code with no matching School is dropped without error, and a code listed twice adds
        // the same School twice.
        for (String code : (List<String>) src) {
            b2.a_2 entries = School.entries;
            C2.f_2 iterator = new C2.f_2(5, entries);
            Object match;
            // Linear scan over School.entries that stops at the first entry whose code equals this
            // one, leaving match null when the iterator runs out.
            do {
                if (!iterator.hasNext()) {
                    match = null;
                    break;
                }
                match = iterator.next();
            } while (!Intrinsics.areEqual(((School) match).code, code));
            final School it = (School) match;
            if (it != null) schools.add(it);
        }
        // When nothing resolved, for example systems empty and system set to a code no School has,
        // the result is a.a_2.T(School.NL) instead of an empty list.
        return schools.isEmpty() ? a.a_2.T(School.NL) : schools;
    }

    /**
     * The grade/class year the child is at within [school]. Preferred
     * source is [years]; then the [system]/[year] pair when the schools match;
     * finally the school's own guess from the age.
     */
    public final int yearFor(School school) {
        // The lookup key is school.code. For example with years {X: 3}, a school with code X gets
        // 3 even if system is X and year is 5; with years empty, system X and year 5 it gets 5;
        // any other school falls to defaultYear(age).
        final Integer stored = this.years.get(school.code);
        if (stored != null) return stored;
        return Intrinsics.areEqual(school.code, this.system) ? this.year : school.defaultYear(this.age);
    }

    @Override
    public final String toString() {
        return new StringBuilder()
                .append("Profile(id=").append(this.id)
                .append(", name=").append(this.name)
                .append(", age=").append(this.age)
                .append(", avatar=").append(this.avatar)
                .append(", colour=").append(this.colour)
                .append(", system=").append(this.system)
                .append(", year=").append(this.year)
                .append(", systems=").append(this.systems)
                .append(", years=").append(this.years)
                .append(", langs=").append(this.langs)
                .append(", mods=").append(this.mods).append(")").toString();
    }

    @Override
    public final int hashCode() {
        // Combines the same eleven fields that equals compares, multiplying by 31 at each step
        // with int overflow wrapping, so equal profiles always hash the same.
        return (((((((((this.id.hashCode() * 31 + this.name.hashCode()) * 31 + Integer.hashCode(this.age)) * 31 + this.avatar.hashCode()) * 31 + this.colour.hashCode()) * 31 + this.system.hashCode()) * 31 + Integer.hashCode(this.year)) * 31 + this.systems.hashCode()) * 31 + this.years.hashCode()) * 31 + this.langs.hashCode()) * 31 + this.mods.hashCode();
    }

    // Bits 0x08 to 0x40 of defaultsMask replace avatar, colour, system and year with their defaults.
    public Profile(String id, String name, int age, String avatar, String colour, String system, int year, int defaultsMask) {
        this(id, name, age,
                (defaultsMask & 8) != 0 ? "girl" : avatar,
                (defaultsMask & 0x10) != 0 ? "#FF8FA3" : colour,
                (defaultsMask & 0x20) != 0 ? "nl" : system,
                (defaultsMask & 0x40) != 0 ? 1 : year,
                V1.u_2.a, V1.v_2.a, V1.u_2.a, V1.u_2.a);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Profile)) return false;
        final Profile that = (Profile) other;
        // Lists compare by element and order, so systems ["a","b"] and ["b","a"] make profiles
        // unequal, while years compares as a map and ignores entry order.
        return Intrinsics.areEqual(this.id, that.id) && Intrinsics.areEqual(this.name, that.name) && this.age == that.age && Intrinsics.areEqual(this.avatar, that.avatar) && Intrinsics.areEqual(this.colour, that.colour) && Intrinsics.areEqual(this.system, that.system) && this.year == that.year && Intrinsics.areEqual(this.systems, that.systems) && Intrinsics.areEqual(this.years, that.years) && Intrinsics.areEqual(this.langs, that.langs) && Intrinsics.areEqual(this.mods, that.mods);
    }

    @U1.c_2
    public static final class ProfileSerializer implements E2.w_2 {
        public static final ProfileSerializer INSTANCE = new ProfileSerializer();
        private static final PluginGeneratedSerialDescriptor descriptor;

        static {
            PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("com.nortedor.amani.core.Profile", INSTANCE, 11);
            // The flag is false for id, name and age, exactly the fields the mask constructor
            // requires, and true for the eight that fall back to defaults.
            pluginGeneratedSerialDescriptor.m("id", false);
            pluginGeneratedSerialDescriptor.m("name", false);
            pluginGeneratedSerialDescriptor.m("age", false);
            pluginGeneratedSerialDescriptor.m("avatar", true);
            pluginGeneratedSerialDescriptor.m("colour", true);
            pluginGeneratedSerialDescriptor.m("system", true);
            pluginGeneratedSerialDescriptor.m("year", true);
            pluginGeneratedSerialDescriptor.m("systems", true);
            pluginGeneratedSerialDescriptor.m("years", true);
            pluginGeneratedSerialDescriptor.m("langs", true);
            pluginGeneratedSerialDescriptor.m("mods", true);
            descriptor = pluginGeneratedSerialDescriptor;
        }

        private ProfileSerializer() {
        }

        @Override
        public Profile deserialize(Decoder decoder) {
            SerialDescriptor serialdescriptor = getDescriptor();
            // Elements are read in whatever order input.t reports them until it returns -1; an
            // index outside 0 to 10 throws B2.c_2 carrying that index.
            D2.a_2 input = decoder.a(serialdescriptor);
            KSerializer[] serializers = Profile.getChildSerializers();
            String id = null;
            String name = null;
            int age = 0;
            String avatar = null;
            String colour = null;
            String system = null;
            int year = 0;
            List systems = null;
            Map years = null;
            List langs = null;
            List mods = null;
            // Collects which elements arrived; for example a payload with id, name, age and year
            // gives 1 | 2 | 4 | 0x40 = 0x47, so year is kept and the other seven optional fields
            // get defaults.
            int seen = 0;
            boolean reading = true;
            while (reading) {
                int index = input.t(serialdescriptor);
                switch (index) {
                    case -1:
                        reading = false;
                        break;
                    case 0:
                        id = input.m(serialdescriptor, 0);
                        seen |= 1;
                        break;
                    case 1:
                        name = input.m(serialdescriptor, 1);
                        seen |= 2;
                        break;
                    case 2:
                        age = input.o(serialdescriptor, 2);
                        seen |= 4;
                        break;
                    case 3:
                        avatar = input.m(serialdescriptor, 3);
                        seen |= 8;
                        break;
                    case 4:
                        colour = input.m(serialdescriptor, 4);
                        seen |= 0x10;
                        break;
                    case 5:
                        system = input.m(serialdescriptor, 5);
                        seen |= 0x20;
                        break;
                    case 6:
                        year = input.o(serialdescriptor, 6);
                        seen |= 0x40;
                        break;
                    case 7:
                        // The current local is handed to input.j and its result replaces it; for
                        // the string and int elements a repeated index simply keeps the last value
                        // read.
                        systems = (List) input.j(serialdescriptor, 7, serializers[7], systems);
                        seen |= 0x80;
                        break;
                    case 8:
                        years = (Map) input.j(serialdescriptor, 8, serializers[8], years);
                        seen |= 0x100;
                        break;
                    case 9:
                        langs = (List) input.j(serialdescriptor, 9, serializers[9], langs);
                        seen |= 0x200;
                        break;
                    case 10:
                        mods = (List) input.j(serialdescriptor, 10, serializers[10], mods);
                        seen |= 0x400;
                        break;
                    default:
                        throw new B2.c_2(index);
                }
            }
            // The loop has already ended on -1 when input.y runs, and the Profile, with its
            // required-field check, is built only after that.
            input.y(serialdescriptor);
            return new Profile(seen, id, name, age, avatar, colour, system, year, systems, years, langs, mods);
        }

        public void serialize(Encoder encoder, Profile value) {
            SerialDescriptor serialdescriptor = getDescriptor();
            // Every element is written through this one output, and output.v is called only after
            // writeSelf returns.
            G2.v_2 output = encoder.a(serialdescriptor);
            Profile.writeSelf(value, output, serialdescriptor);
            output.v(serialdescriptor);
        }

        @Override
        public void serialize(Encoder encoder, Object value) {
            // Bridge for the untyped override; a value that is not a Profile throws
            // ClassCastException here.
            serialize(encoder, (Profile) value);
        }

        @Override
        public KSerializer[] childSerializers() {
            KSerializer[] serializers = Profile.getChildSerializers();
            // Strings at indices 0, 1, 3, 4 and 5 get Y_2.a, ints at 2 and 6 get B_2.a, and 7 to
            // 10 reuse the collection serializers, so the array lines up with the descriptor's
            // eleven elements.
            return new KSerializer[]{Y_2.a, Y_2.a, B_2.a, Y_2.a, Y_2.a, Y_2.a, B_2.a, serializers[7], serializers[8], serializers[9], serializers[10]};
        }

        @Override
        public SerialDescriptor getDescriptor() {
            return descriptor;
        }

        @Override
        public KSerializer[] typeParametersSerializers() {
            return M_2.b;
        }
    }

    public static final class Companion {
        /**
         * Always returns the same ProfileSerializer.INSTANCE.
         */
        public final KSerializer serializer() {
            return Profile.ProfileSerializer.INSTANCE;
        }
    }
}
