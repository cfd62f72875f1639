package cn.talnezo.sdk.flow;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stand-in for the flow SDK's app (the SDK can't be had), made a bean by the auto-configuration
 * list in META-INF/spring.factories. Flow requests come from standard input, one a line: the
 * project id, a space and the request JSON. Each line's answer is printed as "OK result" or
 * "ERROR message".
 */
public class FlowApp {

    public void start(FlowHandlerInf handler) throws Exception {
        handler.setup();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().isEmpty())
                continue;
            String[] request = line.trim().split(" ", 2);
            try {
                Map<String, Object> result = handler.handleFlow(request[0], request.length > 1 ? request[1] : "");
                System.out.println("OK " + result);
            } catch (Exception e) {
                System.out.println("ERROR " + e.getMessage());
            }
        }
        handler.teardown();
    }
}
