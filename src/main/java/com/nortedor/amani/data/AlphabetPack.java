/*
 * Holds an immutable pack made of a title, a hint and a list of Letter entries, and lets
 * kotlinx.serialization read and write it. The nested $serializer describes three required
 * elements in a fixed order. serialize opens a structure and delegates to writeSelf. deserialize
 * collects elements in any order, records each one in a bit mask and passes the mask to the
 * constructor, which rejects the result unless all three were present. The Companion hands out the
 * single serializer instance.
 */
package com.nortedor.amani.data;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.ArrayListSerializer;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginExceptionsKt;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.PluginHelperInterfacesKt;
import kotlinx.serialization.internal.StringSerializer;

public final class AlphabetPack {

  /**
   * Indexed by element position; only the letters slot holds a serializer, because
   * childSerializers supplies StringSerializer directly for the two string elements.
   */
  private static final KSerializer[] $childSerializers;
  public static final Companion Companion;
  private final String hint;
  private final List<Letter> letters;
  private final String title;

  static {
    Companion = new AlphabetPack.Companion();
    // Built once here so that writeSelf, childSerializers and deserialize all use the same list
    // serializer for Letter elements.
    $childSerializers = new KSerializer[]{null, null, new ArrayListSerializer(Letter.$serializer.INSTANCE)};
  }

  /**
   * seen is the bit mask from deserialize: bit 1 for title, 2 for hint and 4 for letters. For
   * example, a pack read without a hint arrives with seen = 5, and 5 & 7 = 5 fails the check.
   */
  public AlphabetPack(int seen, String title, String hint, List letters) {
    // all three fields are required
    if ((seen & 7) != 7) {
      PluginExceptionsKt.throwMissingFieldException(seen, 7, AlphabetPack.$serializer.INSTANCE.getDescriptor());
      // throwMissingFieldException throws, so this line is not reached; it only ends the branch.
      throw null;
    }

    this.title = title;
    this.hint = hint;
    this.letters = letters;
  }

  public static final KSerializer[] getChildSerializers() {
    return $childSerializers;
  }

  /**
   * Writes the elements as indices 0, 1 and 2, which must match the addElement order in
   * $serializer, or a reader would put values into the wrong fields.
   */
  public static final void writeSelf(AlphabetPack pack, CompositeEncoder output, SerialDescriptor desc) {
    KSerializer[] serializers = $childSerializers;
    output.encodeStringElement(desc, 0, pack.title);
    output.encodeStringElement(desc, 1, pack.hint);
    output.encodeSerializableElement(desc, 2, serializers[2], pack.letters);
  }

  public final String getHint() {
    return this.hint;
  }

  public final List<Letter> getLetters() {
    return this.letters;
  }

  public final String getTitle() {
    return this.title;
  }

  /**
   * Compares title, then hint, then letters, stopping at the first mismatch; letters use List
   * equality, so both element order and each Letter's equals decide the result.
   */
  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    } else if (!(other instanceof AlphabetPack)) {
      return false;
    } else {
      AlphabetPack pack = (AlphabetPack)other;
      if (!Intrinsics.areEqual(this.title, pack.title)) {
        return false;
      } else if (!Intrinsics.areEqual(this.hint, pack.hint)) {
        return false;
      } else {
        return Intrinsics.areEqual(this.letters, pack.letters);
      }
    }
  }

  public final int hashCode() {
    // Combines the three field hashes with factor 31 in the same field order as equals, so equal
    // packs always hash alike.
    return (this.title.hashCode() * 31 + this.hint.hashCode()) * 31 + this.letters.hashCode();
  }

  public final String toString() {
    return "AlphabetPack(title=" + this.title + ", hint=" + this.hint + ", letters=" + this.letters + ")";
  }

  @Deprecated
  public static final class $serializer implements GeneratedSerializer {

    public static final int $stable = 0;
    public static final AlphabetPack.$serializer INSTANCE;
    private static final PluginGeneratedSerialDescriptor descriptor;


    static {
      INSTANCE = new AlphabetPack.$serializer();
      // The element count of 3 fixes the wire shape, and false on each addElement marks the
      // element as required, matching the 7 mask checked in the constructor.
      PluginGeneratedSerialDescriptor generated = new PluginGeneratedSerialDescriptor("com.nortedor.amani.data.AlphabetPack", INSTANCE, 3);
      generated.addElement("title", false);
      generated.addElement("hint", false);
      generated.addElement("letters", false);
      descriptor = generated;
    }

    private $serializer() {}

    @Override
    public KSerializer[] childSerializers() {
      // Order must match the descriptor: two strings, then the shared list serializer taken from
      // slot 2.
      return new KSerializer[] {StringSerializer.INSTANCE, StringSerializer.INSTANCE, AlphabetPack.getChildSerializers()[2]};
    }

    public AlphabetPack deserialize(Decoder decoder) {
      Intrinsics.checkNotNullParameter(decoder, "decoder");
      SerialDescriptor desc = descriptor;
      CompositeDecoder input = decoder.beginStructure(desc);
      KSerializer[] serializers = AlphabetPack.getChildSerializers();
      boolean reading = true;
      String title = null;
      String hint = null;
      int seen = 0;
      List letters = null;

      // Reads elements in whatever order the decoder reports them; -1 ends the loop, and each
      // known index sets its own bit, so a missing element is caught by the constructor rather
      // than here.
      while (reading) {
        int index = input.decodeElementIndex(desc);
        switch(index) {
          case -1:
            reading = false;
            break;
          case 0:
            title = input.decodeStringElement(desc, 0);
            seen |= 1;
            break;
          case 1:
            hint = input.decodeStringElement(desc, 1);
            seen |= 2;
            break;
          case 2:
            // The current letters value is passed in as the previous value, so a repeated letters
            // element is decoded with the earlier list available.
            letters = (List)input.decodeSerializableElement(desc, 2, serializers[2], letters);
            seen |= 4;
            break;
          default:
            throw new UnknownFieldException(index);
        }
      }

      // The structure is closed before construction, so a missing-field error is raised only after
      // all input has been read.
      input.endStructure(desc);
      return new AlphabetPack(seen, title, hint, letters);
    }

    public SerialDescriptor getDescriptor() {
      return descriptor;
    }

    public void serialize(Encoder encoder, AlphabetPack value) {
      Intrinsics.checkNotNullParameter(encoder, "encoder");
      Intrinsics.checkNotNullParameter(value, "value");
      SerialDescriptor desc = descriptor;
      CompositeEncoder output = encoder.beginStructure(desc);
      // writeSelf does every element write between beginStructure and endStructure.
      AlphabetPack.writeSelf(value, output, desc);
      output.endStructure(desc);
    }

    @Override
    public void serialize(Encoder encoder, Object value) {
      // Bridge for the untyped interface method; a value that is not an AlphabetPack fails the
      // cast with ClassCastException.
      serialize(encoder, (AlphabetPack)value);
    }

    public KSerializer[] typeParametersSerializers() {
      // AlphabetPack has no type parameters, so an empty array is returned.
      return PluginHelperInterfacesKt.EMPTY_SERIALIZER_ARRAY;
    }
  }

  public static final class Companion {

    public final KSerializer serializer() {
      // Returns the one $serializer instance created in that class's static initializer.
      return AlphabetPack.$serializer.INSTANCE;
    }
  }
}
