/*
 * Spring component that serves each flow call. It parses the JSON payload into an
 * OpcuaClientConfig, obtains a cached or new connection for it from UaConnectionManager, and
 * writes the tags one by one. setup does nothing, and teardown shuts the manager down.
 */
package cn.talnezo.flowopcuaclient.service;

import cn.talnezo.flowopcuaclient.model.OpcuaClientConfig;
import cn.talnezo.flowopcuaclient.model.TagTuple;
import cn.talnezo.sdk.flow.FlowHandlerInf;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OpcuaWorker implements FlowHandlerInf {

    private static Logger log = LoggerFactory.getLogger(OpcuaWorker.class);

    @Autowired
    private UaConnectionManager manager;

    @Override
    public Map<String, Object> handleFlow(String projectId, String jsonString) throws Exception {

        OpcuaClientConfig config = JSON.parseObject(jsonString,OpcuaClientConfig.class);

        FlowUaService connection = manager.getConnection(config);

        // Tags without a namespace index take defaultNS. A failing write throws at once, so the
        // tags after it are not written.
        for (TagTuple tag : config.getTags()) {
            if (tag.getNamespaceIndex() == null)
                tag.setNamespaceIndex(config.getDefaultNS());

            connection.writeValue(tag);
        }

        // The call produces no result map.
        return null;
    }

    @Override
    public void setup() {

    }

    @Override
    public void teardown() {
        if (manager != null) {
            log.info("关闭manager={}", manager);
            manager.shutdown();
        }
    }
}
