/*
 * Starts the Spring Boot application and, once the context is up, hands the injected OpcuaWorker
 * to the injected FlowApp through its start method.
 */
package cn.talnezo.flowopcuaclient;

import cn.talnezo.flowopcuaclient.service.OpcuaWorker;
import cn.talnezo.sdk.flow.FlowApp;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class FlowOpcuaClientApplication implements CommandLineRunner {

	@Autowired
	private FlowApp app;
	@Autowired
	OpcuaWorker worker;

	public static void main(String[] args) {
		SpringApplication.run(FlowOpcuaClientApplication.class, args);
	}

	@Override
	public void run(String... args) throws Exception {
		// Spring Boot calls run only after the context has started, so both autowired fields are
		// set here.
		app.start(worker);
	}
}
