/*
 * Runs the whole program end to end. It feeds two request lines through standard input, boots the
 * Spring application, and checks the printed answers. It then reads the written values back from
 * the example server, which stays up for the whole class.
 */
package cn.talnezo.flowopcuaclient;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;

@ExtendWith(OutputCaptureExtension.class)
class FlowOpcuaClientApplicationTest extends ExampleServerTest {

    @Test
    void writesEveryTagOfEachRequestLineAndGoesOnAfterAnError(CapturedOutput output) throws Exception {
        // The first line writes five tags of different types in one session with no security. The
        // second line targets a node the server lacks.
        String lines = "p1 {\"endPointUrl\":\"" + URL + "\",\"securityMode\":\"None\",\"securityPolicy\":\"None\",\"defaultNS\":2,\"tags\":["
                + "{\"identifier\":\"HelloWorld/ScalarTypes/Int32\",\"dataType\":\"number\",\"valueString\":\"-123456\"},"
                + "{\"identifier\":\"HelloWorld/ScalarTypes/Double\",\"dataType\":\"number\",\"valueString\":\"2.5\"},"
                + "{\"identifier\":\"HelloWorld/ScalarTypes/UInt16\",\"dataType\":\"number\",\"valueString\":\"65000\"},"
                + "{\"identifier\":\"HelloWorld/ScalarTypes/Boolean\",\"dataType\":\"boolean\",\"valueString\":\"true\"},"
                + "{\"identifier\":\"HelloWorld/ScalarTypes/String\",\"dataType\":\"string\",\"valueString\":\"hello flow\"}]}\n"
                + "p1 " + request("None", "None", null, "NoSuchNode", "number", "1") + "\n";
        // Standard input is restored in finally, so later tests in the same JVM do not read the
        // used-up byte stream.
        InputStream stdin = System.in;
        System.setIn(new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8)));
        try (ConfigurableApplicationContext context = SpringApplication.run(FlowOpcuaClientApplication.class, "--opcua.replaceURL=true")) {
            // containsSubsequence also checks order. It requires OK for the first line, where
            // handleFlow returned null, then the second line's error, then the closing line. This
            // shows that processing carried on past the error and reached teardown.
            assertThat(output.getOut()).containsSubsequence("OK null", "ERROR status=Bad_NodeIdUnknown", "关闭manager");
        } finally {
            System.setIn(stdin);
        }
        assertEquals(-123456, value("Int32"));
        assertEquals(2.5, value("Double"));
        // UInt16 reads back as Milo's UShort, so it is compared with Unsigned.ushort rather than
        // an int.
        assertEquals(Unsigned.ushort(65000), value("UInt16"));
        assertEquals(true, value("Boolean"));
        assertEquals("hello flow", value("String"));
    }
}
