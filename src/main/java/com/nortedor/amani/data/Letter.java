/*
 * Models one entry of a pack as five strings: three required (u, l, name) and two optional (word,
 * icon) that default to null. It is serialized with kotlinx.serialization. Deserialization reads
 * elements in any order, sets one bit per element in a mask and hands the mask to the constructor.
 * The constructor throws if any required bit is clear and nulls any optional field whose bit is
 * clear. On output, writeSelf always writes the three required strings and writes word and icon
 * when they are non-null or when output.w(desc) returns true. Equality, hashing and toString cover
 * all five fields.
 */
package com.nortedor.amani.data;

import util.StringBuilders;
import serializers.PrimitiveDescriptor;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.NullableSerializer;
import kotlinx.serialization.internal.PluginExceptionsKt;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.PluginHelperInterfacesKt;
import kotlinx.serialization.internal.StringSerializer;

public final class Letter {

  public static final Letter.Companion Companion = new Letter.Companion();
  private final String icon;
  private final String l;
  private final String name;
  private final String u;
  private final String word;

  /**
   * Bits 1, 2 and 4 mark u, l and name, while bits 8 and 16 mark word and icon. For example, seen
   * = 15 passes the required check (15 & 7 = 7), keeps word, and sets icon to null even if an icon
   * argument was passed.
   */
  public Letter(int seen, String u, String l, String name, String word, String icon) {
    // u, l and name are required; word and icon are optional
    if ((seen & 7) != 7) {
      PluginExceptionsKt.throwMissingFieldException(seen, 7, $serializer.INSTANCE.getDescriptor());
      throw null;
    }

    this.u = u;
    this.l = l;
    this.name = name;
    // An optional field whose bit is clear ignores its argument and stays null.
    if ((seen & 8) == 0) {
      this.word = null;
    } else {
      this.word = word;
    }

    if ((seen & 16) == 0) {
      this.icon = null;
    } else {
      this.icon = icon;
    }

  }

  public static final void writeSelf(Letter letter, CompositeEncoder output, SerialDescriptor desc) {
    output.encodeStringElement(desc, 0, letter.u);
    output.encodeStringElement(desc, 1, letter.l);
    output.encodeStringElement(desc, 2, letter.name);
    // Indices 3 and 4 are written only when output.w(desc) is true or the field is non-null. A
    // null optional element can therefore be left out, and reading it back leaves its bit clear,
    // so it returns as null.
    if (output.w(desc) || letter.word != null) {
      output.r(desc, 3, letter.word);
    }

    if (output.w(desc) || letter.icon != null) {
      output.r(desc, 4, letter.icon);
    }

  }

  public final String getIcon() {
    return this.icon;
  }

  /**
   * getLower and getUpper return l and u exactly as stored; no case conversion happens here.
   */
  public final String getLower() {
    return this.l;
  }

  public final String getName() {
    return this.name;
  }

  public final String getUpper() {
    return this.u;
  }

  public final String getWord() {
    return this.word;
  }

  public final String toString() {
    // Builds the text in field order, and a null word is appended as the text null. The icon and
    // the closing parenthesis are added by StringBuilders.appendAndBuild.
    StringBuilder builder = new StringBuilder().append("Letter(u=").append(this.u).append(", l=").append(this.l).append(", name=").append(this.name).append(", word=").append(this.word).append(", icon=");
    return StringBuilders.appendAndBuild(builder, this.icon, ")");
  }

  /**
   * Checks fields in order u, l, name, word, icon. Intrinsics.areEqual treats two nulls as equal,
   * so two letters that both lack a word still match.
   */
  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    } else if (!(other instanceof Letter)) {
      return false;
    } else {
      Letter letter = (Letter)other;
      if (!Intrinsics.areEqual(this.u, letter.u)) {
        return false;
      } else if (!Intrinsics.areEqual(this.l, letter.l)) {
        return false;
      } else if (!Intrinsics.areEqual(this.name, letter.name)) {
        return false;
      } else if (!Intrinsics.areEqual(this.word, letter.word)) {
        return false;
      } else {
        return Intrinsics.areEqual(this.icon, letter.icon);
      }
    }
  }

  public final int hashCode() {
    int upperHash = this.u.hashCode();
    int lowerHash = this.l.hashCode();
    int nameHash = this.name.hashCode();
    // The optional local is reused for word and then icon, and a null field contributes 0, so
    // letters that equals calls equal also share a hash.
    String optional = this.word;
    int iconHash = 0;
    int wordHash;
    if (optional == null) {
      wordHash = 0;
    } else {
      wordHash = optional.hashCode();
    }

    optional = this.icon;
    if (optional != null) {
      iconHash = optional.hashCode();
    }

    // With field hashes hu, hl, hn, hw and hi the result is (((hu*31+hl)*31+hn)*31+hw)*31+hi, and
    // int overflow wraps silently.
    return (((upperHash * 31 + lowerHash) * 31 + nameHash) * 31 + wordHash) * 31 + iconHash;
  }

  @Deprecated
  public static final class $serializer implements GeneratedSerializer {

    public static final int $stable = 0;
    public static final Letter.$serializer INSTANCE;
    private static final PluginGeneratedSerialDescriptor descriptor;

    static {
      INSTANCE = new Letter.$serializer();
      // Five elements; word and icon are added with true, marking them optional, so their absence
      // is not a missing-field error.
      PluginGeneratedSerialDescriptor generated = new PluginGeneratedSerialDescriptor("com.nortedor.amani.data.Letter", INSTANCE, 5);
      generated.addElement("u", false);
      generated.addElement("l", false);
      generated.addElement("name", false);
      generated.addElement("word", true);
      generated.addElement("icon", true);
      descriptor = generated;
    }

    private $serializer() {}

    /**
     * Returns serializers in element order: the shared StringSerializer for the three required
     * strings, then a separate NullableSerializer each for word and icon.
     */
    public KSerializer[] childSerializers() {
      PrimitiveDescriptor stringDescriptor = StringSerializer.b;
      stringDescriptor.getClass();
      NullableSerializer wordSerializer = new NullableSerializer();
      stringDescriptor.getClass();
      NullableSerializer iconSerializer = new NullableSerializer();
      StringSerializer stringSerializer = StringSerializer.INSTANCE;
      return new KSerializer[]{stringSerializer, stringSerializer, stringSerializer, wordSerializer, iconSerializer};
    }
      public Letter deserialize(Decoder decoder) {
          Intrinsics.checkNotNullParameter(decoder, "decoder");
          SerialDescriptor desc = descriptor;
          CompositeDecoder input = decoder.beginStructure(desc);
          int seen = 0;
          String u = null;
          String l = null;
          String name = null;
          String word = null;
          String icon = null;
          boolean reading = true;

          // Same loop shape as the pack reader: -1 stops, indices 0 to 4 set bits 1, 2, 4, 8 and
          // 16, and any other index throws UnknownFieldException.
          while (reading) {
              int index = input.decodeElementIndex(desc);
              switch(index) {
                  case -1:
                      reading = false;
                      break;
                  case 0:
                      u = input.decodeStringElement(desc, 0);
                      seen |= 1;
                      break;
                  case 1:
                      l = input.decodeStringElement(desc, 1);
                      seen |= 2;
                      break;
                  case 2:
                      name = input.decodeStringElement(desc, 2);
                      seen |= 4;
                      break;
                  case 3:
                      // input.g receives the current word as its last argument, and its result is
                      // cast to String.
                      word = (String)input.g(desc, 3, word);
                      seen |= 8;
                      break;
                  case 4:
                      icon = (String)input.g(desc, 4, icon);
                      seen |= 16;
                      break;
                  default:
                      throw new UnknownFieldException(index);
              }
          }

          // The structure is closed before construction, so a missing required element is reported
          // by the constructor only after reading finishes.
          input.endStructure(desc);
          return new Letter(seen, u, l, name, word, icon);
      }

    public SerialDescriptor getDescriptor() {
      return descriptor;
    }

    public void serialize(Encoder encoder, Letter value) {
      Intrinsics.checkNotNullParameter(encoder, "encoder");
      Intrinsics.checkNotNullParameter(value, "value");
      SerialDescriptor desc = descriptor;
      CompositeEncoder output = encoder.beginStructure(desc);
      // writeSelf performs the required writes and the conditional writes of word and icon.
      Letter.writeSelf(value, output, desc);
      output.endStructure(desc);
    }

    @Override
    public void serialize(Encoder encoder, Object value) {
      // Bridge for the untyped interface method; a value that is not a Letter fails the cast with
      // ClassCastException.
      serialize(encoder, (Letter)value);
    }

    public KSerializer[] typeParametersSerializers() {
      return PluginHelperInterfacesKt.EMPTY_SERIALIZER_ARRAY;
    }
  }

  public static final class Companion {

    public final KSerializer serializer() {
      // Returns the one $serializer instance created in that class's static initializer.
      return Letter.$serializer.INSTANCE;
    }
  }
}
