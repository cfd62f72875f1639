/*
 * Static helpers that turn the string settings and tag values of a request into Milo types. The
 * two string2 methods map names to a security mode or policy and throw for anything else.
 * parseValueStr turns a tag's value string into a String, Boolean, Long or Double according to its
 * declared data type. obj2Variant wraps values as they are, and num2Variant casts a number to the
 * Java class backing a node's data type.
 */
package cn.talnezo.flowopcuaclient.service;

import cn.talnezo.flowopcuaclient.model.TagTuple;

import java.math.BigDecimal;

import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;

public class TypeConvert {
    /**
     * Names are case-sensitive, and the sign-and-encrypt mode is written "Sign&Encrypt". A null
     * name throws NullPointerException from the string switch.
     */
    public static MessageSecurityMode string2SecurityMode(String modeStr) throws Exception {
        switch (modeStr) {
            case "Invalid":
                return MessageSecurityMode.Invalid;
            case "None":
                return MessageSecurityMode.None;
            case "Sign":
                return MessageSecurityMode.Sign;
            case "Sign&Encrypt":
                return MessageSecurityMode.SignAndEncrypt;
                default:
                    throw new Exception("opcUa不存在此SecurityMode:" + modeStr);
        }
    }

    /**
     * Only these four policy names are accepted; the exception for any other name does not include
     * the input.
     */
    public static SecurityPolicy string2SecurityPolicy(String policyStr) throws Exception {
        switch (policyStr) {
            case "None":
                return SecurityPolicy.None;
            case "Basic256":
                return SecurityPolicy.Basic256;
            case "Basic128Rsa15":
                return SecurityPolicy.Basic128Rsa15;
            case "Basic256Sha256":
                return SecurityPolicy.Basic256Sha256;
            default:
                throw new Exception("opcUa不存在此SecurityPolicy");
        }
    }

    /**
     * FlowUaService calls this only for non-numbers, which parseValueStr produces as String or
     * Boolean.
     */
    public static Variant obj2Variant(Object obj) throws Exception {
        if (obj instanceof Integer)
            return new Variant(obj);
        if (obj instanceof Number)
            return new Variant(obj);
        if (obj instanceof Boolean)
            return new Variant(obj);
        if (obj instanceof String)
            return new Variant(obj);
        if (obj instanceof BigDecimal)
            return new Variant(((BigDecimal) obj).doubleValue());
        throw new Exception("写入数据类型转换失败:value=" + obj.toString() + ",class=" + obj.getClass());
    }

    /**
     * "date" is sent as a plain string. A number containing "." parses as Double, otherwise as
     * Long.
     */
    public static Object parseValueStr(TagTuple tag) throws Exception {
        // Matching ignores case, so "Number" and "NUMBER" both reach the number case. For example,
        // "3.0" becomes Double 3.0 and "3" becomes Long 3, while "1e3" fails in Long.parseLong.
        switch (tag.getDataType().toLowerCase()) {
            case "date":
            case "string":
                return tag.getValueString();
            case "boolean":
                // Any text other than "true" in some letter case gives false, with no error.
                return Boolean.parseBoolean(tag.getValueString());
            case "number":
                if (tag.getValueString().contains("."))
                    return Double.parseDouble(tag.getValueString());
                else
                    return Long.parseLong(tag.getValueString());
            default:
                throw new IllegalArgumentException("tag-无效数据类型:" + tag.getDataType());
        }
    }

    /**
     * Casts to the node's backing class; nonzero means true for Boolean. UInt32 and UInt64 go
     * through longValue, so values beyond int range are kept.
     */
    public static Variant num2Variant(Number num, Class<?> clazz) throws IllegalArgumentException {
        // Narrowing casts wrap silently: a Long 300 sent to a Byte node becomes 44, and a Double
        // 2.9 sent to an Integer node becomes 2.
        if (clazz == Integer.class)
            return new Variant(num.intValue());
        else if (clazz == Float.class)
            return new Variant(num.floatValue());
        else if (clazz == Long.class)
            return new Variant(num.longValue());
        else if (clazz == Double.class)
            return new Variant(num.doubleValue());
        else if (clazz == Short.class)
            return new Variant(num.shortValue());
        else if (clazz == Byte.class)
            return new Variant(num.byteValue());
        else if (clazz == Boolean.class)
            return new Variant(num.doubleValue() != 0);
        else if (clazz == UByte.class)
            return new Variant(UByte.valueOf(num.intValue()));
        else if (clazz == UShort.class)
            return new Variant(UShort.valueOf(num.intValue()));
        else if (clazz == UInteger.class)
            return new Variant(UInteger.valueOf(num.longValue()));
        else if (clazz == ULong.class)
            return new Variant(ULong.valueOf(num.longValue()));
        // Reached for any backing class not listed above, for example a number written to a node
        // backed by String.
        throw new IllegalArgumentException("不能处理类型" + clazz.getName());
    }
}
