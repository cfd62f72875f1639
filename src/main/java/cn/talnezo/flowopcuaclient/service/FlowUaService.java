/*
 * Wraps one Milo OpcUaClient session to a single OPC UA server and writes tag values through it.
 * connect must run first: it discovers the server's endpoints, picks the one matching the
 * configured security mode and policy, builds the client with the certificate and key pair from
 * KeyStoreLoader, and creates the node type cache. writeValue parses a tag's value string with
 * TypeConvert, casts numbers to the node's built-in data type through that cache, and writes with
 * at most one retry. cleanup closes the session and clears the cache, and the connected flag
 * records which of these two states the object is in.
 */
package cn.talnezo.flowopcuaclient.service;

import cn.talnezo.flowopcuaclient.model.ConnectionSetting;
import cn.talnezo.flowopcuaclient.model.TagTuple;
import cn.talnezo.flowopcuaclient.utils.UAUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.sdk.client.api.config.OpcUaClientConfig;
import org.eclipse.milo.opcua.sdk.client.api.config.OpcUaClientConfigBuilder;
import org.eclipse.milo.opcua.sdk.client.api.identity.AnonymousProvider;
import org.eclipse.milo.opcua.sdk.client.api.identity.UsernameProvider;
import org.eclipse.milo.opcua.stack.client.DiscoveryClient;
import org.eclipse.milo.opcua.stack.core.BuiltinDataType;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;
import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 用于flow的UA连接
 *
 */
public class FlowUaService {
    private static final Logger log = LoggerFactory.getLogger(FlowUaService.class);
    /**
     * Null until connect builds it and again after cleanup; writeValue dereferences it without a
     * check, so it may only be called between the two.
     */
    private OpcUaClient opcUaClient = null;
    private boolean connected = false;
    private ConnectionSetting settings;
    /**
     * Supplies the client certificate and key pair used when connect builds the client.
     */
    private KeyStoreLoader keyStoreLoader;
    /**
     * When true, connect may put the configured endpoint URL into the chosen endpoint description
     * through UAUtil.replaceURL.
     */
    private boolean replaceURL = false;
    // 缓存node数据类型
    private Map<NodeId, Class<?>> dataTypeCache;

    /**
     * Total write attempts per writeValue call, counting the first; writeWithRetry stops once its
     * attempt counter equals this value.
     */
    private static final int MAX_WRITE_RETRY = 2;

    /**
     * Only stores its arguments; no network work happens until connect.
     */
    public FlowUaService(ConnectionSetting config, KeyStoreLoader keyStoreLoader, boolean replaceURL) {
        this.keyStoreLoader = keyStoreLoader;
        this.settings = config;
        this.replaceURL = replaceURL;
    }

    public void connect() throws Exception {
        List<EndpointDescription> endpoints;
        try {
            // Blocks until the server returns its endpoint list; any failure is rethrown as
            // IllegalStateException carrying the cause's message.
            endpoints = DiscoveryClient.getEndpoints(settings.getEndPointUrl()).get();
        } catch (Exception e) {
            throw new IllegalStateException("DiscoveryClient获取OPCUA服务器列表出错:" + e.getMessage());
        }

        if (endpoints == null || endpoints.isEmpty()) {
            throw new IllegalStateException("DiscoveryClient未发现任何OPCUA服务器");
        }

        // Both lookups throw for names TypeConvert does not accept, before any client is built.
        MessageSecurityMode mode = TypeConvert.string2SecurityMode(settings.getSecurityMode());
        SecurityPolicy policy = TypeConvert.string2SecurityPolicy(settings.getSecurityPolicy());

        // Takes the first endpoint whose mode and policy URI both match, e.g. with Sign and
        // Basic256Sha256 an endpoint offering None/None is skipped; no match fails connect with a
        // plain Exception.
        EndpointDescription endpoint = endpoints.stream()
                .filter(e -> e.getSecurityMode().equals(mode))
                .filter(e -> e.getSecurityPolicyUri().equals(policy.getUri()))
                .findFirst().orElseThrow(() -> new Exception("无相应节点"));
        if (endpoint.getEndpointUrl() != settings.getEndPointUrl() && replaceURL) {
            endpoint = UAUtil.replaceURL(endpoint, settings.getEndPointUrl());
            log.info("更换endpointURL:{}", UAUtil.describeEndpoint(endpoint));
        }

        // The application name is copied from the chosen endpoint's server description. The
        // timeouts are in milliseconds: 10 s per request and 30 s to connect.
        OpcUaClientConfigBuilder opcUaClientConfigBuilder = OpcUaClientConfig.builder();
        opcUaClientConfigBuilder.setApplicationName(LocalizedText.english(endpoint.getServer().getApplicationName().getText()));
        opcUaClientConfigBuilder.setApplicationUri("urn:htkj:flow-opcua:client");
        opcUaClientConfigBuilder.setCertificate(keyStoreLoader.getClientCertificate());
        opcUaClientConfigBuilder.setKeyPair(keyStoreLoader.getClientKeyPair());
        opcUaClientConfigBuilder.setEndpoint(endpoint);
        opcUaClientConfigBuilder.setRequestTimeout(Unsigned.uint(10000));
        opcUaClientConfigBuilder.setAcknowledgeTimeout(Unsigned.uint(10000));
        opcUaClientConfigBuilder.setConnectTimeout(Unsigned.uint(30000));
        opcUaClientConfigBuilder.setAcknowledgeTimeout(Unsigned.uint(30000));
        // A username identity is used only when both name and password are non-null and non-empty;
        // a name with an empty password, for example, connects anonymously.
        if (settings.getProviderUserName() != null && settings.getProviderPassword() != null && !"".equals(settings.getProviderUserName()) && !"".equals(settings.getProviderPassword())) {
            opcUaClientConfigBuilder.setIdentityProvider(new UsernameProvider(settings.getProviderUserName(), settings.getProviderPassword()));
        } else {
            opcUaClientConfigBuilder.setIdentityProvider(new AnonymousProvider());
        }
        OpcUaClientConfig config = opcUaClientConfigBuilder.build();
        this.opcUaClient = OpcUaClient.create(config);

        try {
            // On failure the client is disconnected and the exception rethrown; connected stays
            // false and the cache is never created.
            opcUaClient.connect().get();
        } catch (Exception e) {
            log.warn("连接服务器{}失败,msg={}", this.settings.getEndPointUrl(), e.getMessage());
            opcUaClient.disconnect().get();
            throw e;
        }
        // The cache exists only after a successful connect, and correctDataType relies on it.
        this.setConnected(true);
        dataTypeCache = new HashMap<>();
        log.info( "与服务器{}新建连接成功", this.settings.getEndPointUrl());
    }

    /**
     * Does nothing unless connected. The flag is cleared first, so a repeated call returns at
     * once. Disconnect errors are only logged, and the client and cache are released either way.
     */
    public void cleanup() {
        if (isConnected()) {
            setConnected(false);
            try {
                opcUaClient.disconnect().get();
            } catch (Exception e) {
                log.error("failed to disconnect, msg={}, url={}", e.getMessage(), settings.getEndPointUrl());
            }
            opcUaClient = null;
            dataTypeCache.clear();
        }
    }

    /** 写入数值
     */
    public void writeValue(TagTuple tag) throws Exception {
        log.debug("tag to write={}", tag);
        // The namespace index must already be set; OpcuaWorker fills a missing one from the
        // request's default namespace.
        NodeId nodeId = new NodeId(tag.getNamespaceIndex(), tag.getIdentifier());
        Object value = TypeConvert.parseValueStr(tag);

        // Numbers, which parseValueStr yields as Long or Double, are cast to the node's own data
        // type; strings and booleans are wrapped unchanged.
        Variant variant;
        // 矫正输入数据类型
        if (value instanceof Number)
            variant = correctDataType(nodeId, (Number) value);
        else
            variant = TypeConvert.obj2Variant(value);

        // Starts at attempt 1, so one retry at most follows a bad status.
        StatusCode statusCode = writeWithRetry(nodeId, variant, 1);

        // Only the final status is checked; a bad one becomes an exception carrying the status
        // code and the tag.
        if (statusCode.isGood()) {
            log.debug("写入成功:ns={}, identifier={}, 值={}", tag.getNamespaceIndex(), tag.getIdentifier(), variant.getValue());
        } else {
            log.warn("写入失败: 状态码={}, ns={}, identifier={}, 值={}", statusCode.getValue(), tag.getNamespaceIndex(), tag.getIdentifier(), variant.getValue());
            throw new Exception("写入失败: statusCode=" + statusCode.getValue() + ",tagTuple=" + tag);
        }
    }

    /**
     * Counts attempts from 1. With MAX_WRITE_RETRY 2, a bad result on entry 1 is logged and the
     * write is repeated as entry 2, whose status is returned whatever it is. On Bad_TypeMismatch
     * the cached type is removed, but the retry resends the same variant, so the type is only
     * looked up again by a later writeValue.
     */
    private StatusCode writeWithRetry(NodeId nodeId, Variant variant, int entry) throws Exception {
        StatusCode statusCode = opcUaClient.writeValue(nodeId, DataValue.valueOnly(variant)).get();
        if (!statusCode.isGood() && entry != MAX_WRITE_RETRY) {
            log.info("写入失败:node={}, variant={}, entry={}, status={}", nodeId, variant, entry, statusCode.getValue());

            // 类型不匹配时清除缓存的数据类型
            if (statusCode.getValue() == StatusCodes.Bad_TypeMismatch)
                dataTypeCache.remove(nodeId);
            return writeWithRetry(nodeId, variant, entry + 1);
        }
        return statusCode;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }


    /**
     * Reads the node's DataType from the address space once per connection and caches the Java
     * class backing it; later writes to the same node reuse that class. For example, a Long 5
     * written to a node backed by Float is sent as Float 5.0. Nodes with a type that is not
     * built-in are rejected before anything is cached.
     */
    private Variant correctDataType(NodeId nodeId, Number value) throws Exception {
        // 获取写入数据的类型
        if (!dataTypeCache.containsKey(nodeId)) {
            NodeId dataTypeNode = opcUaClient.getAddressSpace().getVariableNode(nodeId).getDataType();
            if (!BuiltinDataType.isBuiltin(dataTypeNode))
                throw new Exception("Node=" + nodeId.toString() +"不是常见类型，无法写入");
            dataTypeCache.put(nodeId, BuiltinDataType.getBackingClass(dataTypeNode));
            log.debug("缓存{}数据类型{}", nodeId, BuiltinDataType.getBackingClass(dataTypeNode).getName());
        }
        return TypeConvert.num2Variant(value, dataTypeCache.get(nodeId));
    }
}
