package cn.talnezo.flowopcuaclient;

import java.util.Collections;

import com.alibaba.fastjson.JSONObject;
import org.eclipse.milo.examples.server.ExampleServer;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Runs Milo's example server, the OPC UA server of the tests, once per test class.
 */
public abstract class ExampleServerTest {
    /**
     * Must match the endpoint the example server listens on, or every request in the tests fails
     * to connect.
     */
    protected static final String URL = "opc.tcp://localhost:12686/milo";
    protected static ExampleServer server;

    @BeforeAll
    static void startServer() throws Exception {
        server = new ExampleServer();
        // get() blocks until startup finishes, so no test connects to a server that is not up yet.
        server.startup().get();
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.shutdown().get();
    }

    /** The value now on the server of HelloWorld/ScalarTypes/{name}. */
    protected static Object value(String name) {
        NodeId nodeId = new NodeId(2, "HelloWorld/ScalarTypes/" + name);
        // The Optional's get() throws when no node has this id, rather than returning null.
        UaVariableNode node = (UaVariableNode) server.getServer().getAddressSpaceManager().getManagedNode(nodeId).get();
        // DataValue, then Variant, then the plain Java value, such as Integer or UShort.
        return node.getValue().getValue().getValue();
    }

    /** A flow request that writes one tag of namespace 2, with the user's password when a user is named. */
    protected static String request(String mode, String policy, String user, String name, String dataType, String value) {
        JSONObject tag = new JSONObject();
        tag.put("identifier", "HelloWorld/ScalarTypes/" + name);
        tag.put("dataType", dataType);
        tag.put("valueString", value);
        JSONObject request = new JSONObject();
        request.put("endPointUrl", URL);
        request.put("securityMode", mode);
        request.put("securityPolicy", policy);
        request.put("providerUserName", user);
        // A null user sends a null password too, for an anonymous session.
        request.put("providerPassword", user == null ? null : "password1");
        // The tag has no namespaceIndex, so the write relies on defaultNS for namespace 2.
        request.put("defaultNS", 2);
        request.put("tags", Collections.singletonList(tag));
        return request.toJSONString();
    }
}
