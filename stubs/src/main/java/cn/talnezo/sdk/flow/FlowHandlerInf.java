package cn.talnezo.sdk.flow;

import java.util.Map;

/**
 * Stand-in for the flow SDK's handler interface (the SDK can't be had): what FlowApp calls on the
 * program's handler.
 */
public interface FlowHandlerInf {

    Map<String, Object> handleFlow(String projectId, String jsonString) throws Exception;

    void setup();

    void teardown();
}
