package cn.talnezo.flowopcuaclient.utils;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription;

/**
 * Static helpers for rebuilding and printing Milo EndpointDescription values.
 */
public class UAUtil {
    public static EndpointDescription replaceURL(EndpointDescription e, String url) {
        // Copies every field but the endpoint URL, so security mode, policy and tokens stay as the
        // server advertised them.
        return new EndpointDescription(url, e.getServer(), e.getServerCertificate(), e.getSecurityMode(),
                e.getSecurityPolicyUri(), e.getUserIdentityTokens(), e.getTransportProfileUri(), e.getSecurityLevel());
    }
    // Replaces the server certificate bytes in the endpoint's string form with "[...]".
    public static String describeEndpoint(EndpointDescription e) {
        List<String> strings = new LinkedList<>(Arrays.asList(e.toString().split("=")));
        int i = 0;
        while (strings.size() > i && !strings.get(i).contains("ByteString")) {
            i++;
        }
        // Without a certificate piece after a "ByteString" piece the string is left as it is.
        if (i + 1 < strings.size()) {
            strings.remove(i + 1);
            // The replacement text restores the securityMode key that the removed piece ended with.
            strings.add(i + 1, "[...]}, securityMode");
        }
        return String.join("=", strings);
    }
}
