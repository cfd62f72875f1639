/*
 * Unit tests of TypeConvert's two static steps, run without a server. parseValueStr turns a tag's
 * text into a Java value according to its data type. num2Variant casts a number into an OPC UA
 * Variant of the node's backing class.
 */
package cn.talnezo.flowopcuaclient.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.talnezo.flowopcuaclient.model.TagTuple;

import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;
import org.junit.jupiter.api.Test;

class TypeConvertTest {

    /**
     * Only the data type and value are set; namespace and identifier stay null, so parseValueStr
     * must not need them.
     */
    private static Object parse(String dataType, String valueString) throws Exception {
        TagTuple tag = new TagTuple();
        tag.setDataType(dataType);
        tag.setValueString(valueString);
        return TypeConvert.parseValueStr(tag);
    }

    @Test
    void parseValueStrFollowsTheTagsDataType() throws Exception {
        // Date text is returned unchanged as a string. "String" with a capital is accepted, and
        // "TRUE" gives true.
        assertEquals("2026-12-12 08:00:00", parse("date", "2026-12-12 08:00:00"));
        assertEquals("text", parse("String", "text"));
        assertEquals(true, parse("boolean", "TRUE"));
        // Whole-number text gives a Long and decimal text gives a Double. That is why 12L and 1.5
        // are expected.
        assertEquals(12L, parse("number", "12"));
        assertEquals(1.5, parse("number", "1.5"));
        IllegalArgumentException unknown = assertThrows(IllegalArgumentException.class, () -> parse("int", "1"));
        assertEquals("tag-无效数据类型:int", unknown.getMessage());
    }

    @Test
    void num2VariantCastsToTheNodesBackingClass() {
        // Casting to Integer drops the fraction, so 3.7 becomes 3 rather than 4, while Float keeps
        // 3.7f.
        assertEquals(new Variant(3), TypeConvert.num2Variant(3.7, Integer.class));
        assertEquals(new Variant(3.7f), TypeConvert.num2Variant(3.7, Float.class));
        assertEquals(new Variant(3L), TypeConvert.num2Variant(3, Long.class));
        assertEquals(new Variant(3.0), TypeConvert.num2Variant(3, Double.class));
        assertEquals(new Variant((short) 3), TypeConvert.num2Variant(3, Short.class));
        assertEquals(new Variant((byte) 3), TypeConvert.num2Variant(3, Byte.class));
        // Boolean is true for any nonzero number. 0.5 gives true, so the value is not rounded
        // first.
        assertEquals(new Variant(true), TypeConvert.num2Variant(0.5, Boolean.class));
        assertEquals(new Variant(false), TypeConvert.num2Variant(0, Boolean.class));
        // Unsigned targets take values past the signed range of the same width. 200 exceeds byte's
        // 127, and 3.0E9 exceeds int's 2147483647, yet both convert.
        assertEquals(new Variant(Unsigned.ubyte(200)), TypeConvert.num2Variant(200, UByte.class));
        assertEquals(new Variant(Unsigned.ushort(65000)), TypeConvert.num2Variant(65000, UShort.class));
        assertEquals(new Variant(Unsigned.uint(3000000000L)), TypeConvert.num2Variant(3.0E9, UInteger.class));
        assertEquals(new Variant(Unsigned.ulong(5000000000L)), TypeConvert.num2Variant(5.0E9, ULong.class));
        // A non-numeric target class such as String is refused.
        assertThrows(IllegalArgumentException.class, () -> TypeConvert.num2Variant(1, String.class));
    }
}
