/*
 * Keeps one FlowUaService per connection key and closes connections left unused for too long.
 * getConnection creates and connects a missing entry, stamps the key's last use time and schedules
 * a check on a single background thread. That check drops the connection only if no later use has
 * restamped the key. Each key's idle limit is the largest requested idle value above 30 seconds,
 * or opcua.maxIdle when there is none, and idle closing is off when opcua.maxIdle is zero or less.
 * The certificate store is loaded on first need and shared by every connection.
 */
package cn.talnezo.flowopcuaclient.service;

import cn.talnezo.flowopcuaclient.model.OpcuaClientConfig;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class UaConnectionManager {

    private static final Logger log = LoggerFactory.getLogger(UaConnectionManager.class);
    /**
     * A request's idle value must exceed this to set a key's limit for the first time; idle 20,
     * for example, leaves the default in place.
     */
    private static final int MINIDLE = 30;

    //最大空闲时间默认600s
    @Value("${opcua.maxIdle:600}")
    private int defaultMaxIdle;

    @Value("${opcua.replaceURL:false}")
    private boolean replaceURL;

    // connectionKey -> connection
    private Map<String, FlowUaService> connections = new HashMap<>();
    // connectionKey -> last use time
    private Map<String, Long> lastUseTime = new ConcurrentHashMap<>();
    // connectionKey -> maxIdle
    private Map<String, Integer> maxIdleMap = new ConcurrentHashMap<>();
    //Opc相关证书
    private KeyStoreLoader keyStoreLoader;

    /**
     * A single thread runs every idle check, in the order the checks fall due.
     */
    private ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();

    /**
     * Synchronized on the manager, like the idle checks and shutdown, so the maps change one
     * caller at a time.
     */
    public synchronized FlowUaService getConnection(OpcuaClientConfig config) throws Exception {
        String key = config.connectionKey();
        if (!connections.containsKey(key)) {
            log.debug("尝试创建新连接key={}", key);
            // If connect throws, nothing is stored and the exception reaches the caller, so the
            // next request tries again.
            addConnection(config);
            log.debug("创建了新连接key={}", key);
        }

        updateIdle(key, config.getIdle());

        if (defaultMaxIdle > 0) {
            // Every call schedules its own check. With a 600 s limit, uses at 0 s and 100 s give
            // checks at 600 s and 700 s: the first finds a newer stamp and does nothing, and the
            // second drops the connection if it has not been used since.
            Long ts = System.currentTimeMillis();
            lastUseTime.put(key, ts);

            executorService.schedule(new Runnable() {
                @Override
                public void run() {
                    // 期间无新的使用时才关闭连接
                    synchronized (UaConnectionManager.this) {
                        if (lastUseTime.get(key) == ts) {
                            log.info("连接空闲时间超过设置的上限{}秒,key={}", defaultMaxIdle, key);
                            dropConnection(key);
                        }
                    }
                }
            }, maxIdleOfConnection(key), TimeUnit.SECONDS);
        }

        return connections.get(key);
    }

    private FlowUaService addConnection(OpcuaClientConfig config) throws Exception {
        FlowUaService connection = new FlowUaService(config, getKeyStoreLoader(), replaceURL);
        connection.connect();
        connections.put(config.connectionKey(), connection);
        return connection;
    }

    /**
     * A key's limit only grows: idle 120 then 60 keeps 120, and a later 300 raises it to 300. A
     * null idle leaves the limit unchanged.
     */
    private void updateIdle(String connectionKey, Integer idle) {
        if (idle == null) return;
        if (maxIdleMap.containsKey(connectionKey)) {
            if (maxIdleMap.get(connectionKey) < idle) {
                maxIdleMap.put(connectionKey, idle);
                log.debug("连接[{}]的空闲时间更新为{}s", connectionKey, idle);
            }
        } else
        if (idle > MINIDLE) {
            maxIdleMap.put(connectionKey, idle);
            log.debug("连接[{}]的空闲时间设置为{}s", connectionKey, idle);
        }
    }

    private int maxIdleOfConnection(String key) {
        if (maxIdleMap.containsKey(key))
            return maxIdleMap.get(key);
        else
            return defaultMaxIdle;
    }

    /**
     * Runs on the scheduler thread, under the manager lock like every other use of connections.
     */
    private void dropConnection(String key) {
        // These guards turn a check that fires after an earlier drop or after shutdown into a
        // no-op.
        if (!lastUseTime.containsKey(key))  return;
        if (!connections.containsKey(key)) return;

        log.info("manager删除连接key={}", key);
        connections.get(key).cleanup();
        connections.remove(key);
        lastUseTime.remove(key);
    }

    /**
     * Loaded once and then reused. new File("") resolves to the process working directory, so the
     * store lives in its cert subdirectory. A failure is raised as an Error, which handlers that
     * catch only Exception do not stop.
     */
    private KeyStoreLoader getKeyStoreLoader() throws Exception {
        if (keyStoreLoader != null) return keyStoreLoader;

        try {
            File directory = new File("");
            Path path = Paths.get(directory.getCanonicalPath(), "cert");
            keyStoreLoader = new KeyStoreLoader();
            keyStoreLoader.load(path);
            log.info("CA证书存储路径: {}", path);
        } catch (Exception e) {
            e.printStackTrace();
            log.error("生成证书失败, msg={}", e.getMessage());
            throw new Error("生成证书失败:", e);
        }
        return keyStoreLoader;
    }

    /**
     * After this the scheduler accepts no new checks, so later getConnection calls with idle
     * closing enabled will fail at schedule.
     */
    public synchronized void shutdown() {
        connections.forEach((key, connection) -> {
            connection.cleanup();
        });
        // shutdownNow also discards idle checks that have not started yet.
        executorService.shutdownNow();
        connections.clear();
        lastUseTime.clear();
        maxIdleMap.clear();
    }
}
