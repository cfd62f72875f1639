/*
 * Tests the worker and connection manager inside the application's Spring context against the
 * example server. The tests cover certificate trust on a secure session, refusal of bad mode and
 * policy pairs, pooling and idle closing of connections, and a write the server refuses.
 * opcua.maxIdle is 2, so idle closing can be seen within seconds.
 */
package cn.talnezo.flowopcuaclient.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.talnezo.flowopcuaclient.ExampleServerTest;
import cn.talnezo.flowopcuaclient.model.OpcuaClientConfig;
import cn.talnezo.sdk.flow.FlowApp;

import com.alibaba.fastjson.JSON;

import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Map;

import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.security.TrustListManager;
import org.eclipse.milo.opcua.stack.core.util.CertificateUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.util.ReflectionTestUtils;

/** The program's own context, with the flow app that reads standard input left out. */
@SpringBootTest(properties = {"opcua.replaceURL=true", "opcua.maxIdle=2"})
@ExtendWith(OutputCaptureExtension.class)
class OpcuaWorkerTest extends ExampleServerTest {

    // A Mockito mock takes the FlowApp bean's place, so its start does nothing.
    @MockBean
    private FlowApp app;
    @Autowired
    private OpcuaWorker worker;
    @Autowired
    private UaConnectionManager manager;

    @Test
    void secureSessionWithUserOpensOnceTheServerTrustsTheClientCertificate() throws Exception {
        // Emptying the trust list makes the client's certificate unknown to the server, whether
        // the certificate was just made or read back from cert/.
        TrustListManager trustList = server.getServer().getConfig().getTrustListManager();
        trustList.setTrustedCertificates(Collections.emptyList());
        String request = request("Sign&Encrypt", "Basic256Sha256", "user", "Int32", "number", "7");

        // The refused attempt leaves the client certificate in the server's rejected list, which
        // the loop below then reads.
        Exception refused = assertThrows(Exception.class, () -> worker.handleFlow("p3", request));
        assertThat(refused.getMessage()).contains("Bad_SecurityChecksFailed");

        // Each rejected certificate is moved to the trusted list, removed from the rejected list
        // by its thumbprint, as an operator approving the client would do.
        for (X509Certificate rejected : trustList.getRejectedCertificates()) {
            trustList.addTrustedCertificate(rejected);
            trustList.removeRejectedCertificate(CertificateUtil.thumbprint(rejected));
        }
        worker.handleFlow("p3", request);
        assertEquals(7, value("Int32"));
        // After a restart the certificate is read back from cert/, so the server still trusts it.
        X509Certificate reloaded = new KeyStoreLoader().load(Paths.get("cert").toAbsolutePath()).getClientCertificate();
        assertThat(trustList.getTrustedCertificates()).contains(reloaded);
    }

    @Test
    void connectRefusesAnUnknownModeAndAModeAndPolicyTheServerDoesNotOffer() {
        // "Encrypt" is not a security mode name, and the worker's message is compared exactly.
        String unknownMode = request("Encrypt", "None", null, "Int32", "number", "1");
        Exception mode = assertThrows(Exception.class, () -> worker.handleFlow("p3", unknownMode));
        assertEquals("opcUa不存在此SecurityMode:Encrypt", mode.getMessage());

        // Sign with Basic128Rsa15 is a pair the example server does not offer.
        String notOffered = request("Sign", "Basic128Rsa15", null, "Int32", "number", "1");
        Exception endpoint = assertThrows(Exception.class, () -> worker.handleFlow("p3", notOffered));
        assertEquals("无相应节点", endpoint.getMessage());

        // The private pool map is read by reflection. Neither failed config may have left an
        // entry, so a later request with the same settings tries to connect again.
        Map<?, ?> pool = (Map<?, ?>) ReflectionTestUtils.getField(manager, "connections");
        assertFalse(pool.containsKey(JSON.parseObject(unknownMode, OpcuaClientConfig.class).connectionKey()));
        assertFalse(pool.containsKey(JSON.parseObject(notOffered, OpcuaClientConfig.class).connectionKey()));
    }

    // The context is discarded afterwards because teardown below closes the manager's connections.
    @Test
    @DirtiesContext
    void connectionsArePooledClosedWhenIdleAndOnTeardown(CapturedOutput output) throws Exception {
        // The two configs differ only in user name, so their connection keys differ.
        OpcuaClientConfig anonymous = JSON.parseObject(request("None", "None", null, "Int32", "number", "1"), OpcuaClientConfig.class);
        OpcuaClientConfig user = JSON.parseObject(request("None", "None", "user", "Int32", "number", "1"), OpcuaClientConfig.class);

        FlowUaService first = manager.getConnection(anonymous);
        assertSame(first, manager.getConnection(anonymous));
        assertTrue(first.isConnected());
        // An idle above 30 s keeps this one open past opcua.maxIdle; a later smaller one does not lower it.
        user.setIdle(31);
        FlowUaService other = manager.getConnection(user);
        assertNotSame(first, other);
        user.setIdle(1);
        // Only the idle update matters here, so the returned connection is not kept.
        manager.getConnection(user);

        // Three seconds is past the 2-second maxIdle but within the 31 seconds set for the user
        // connection.
        Thread.sleep(3000);
        assertFalse(first.isConnected());
        assertTrue(other.isConnected());
        assertThat(output.getOut()).contains("连接空闲时间超过设置的上限")
                .contains("更换endpointURL").contains("serverCertificate=ByteString{bytes=[...]}, securityMode=None");

        // After the idle close, asking for the same key gives a new, connected instance rather
        // than the closed one.
        FlowUaService again = manager.getConnection(anonymous);
        assertNotSame(first, again);
        assertTrue(again.isConnected());

        // Teardown closes every pooled connection, including one opened after the idle close.
        worker.teardown();
        assertFalse(again.isConnected());
        assertFalse(other.isConnected());
    }

    @Test
    void aWriteTheServerRefusesIsTriedTwiceThenFails(CapturedOutput output) {
        // The text "abc" sent as a string into the Int32 node makes the server answer
        // Bad_TypeMismatch.
        String textIntoInt32 = request("None", "None", null, "Int32", "string", "abc");
        Exception refused = assertThrows(Exception.class, () -> worker.handleFlow("p4", textIntoInt32));
        assertThat(refused.getMessage()).startsWith("写入失败: statusCode=" + StatusCodes.Bad_TypeMismatch);
        // The per-node failure line must be printed exactly once and must carry entry=1.
        assertThat(output.getOut()).containsOnlyOnce("写入失败:node=").contains("entry=1");
    }
}
