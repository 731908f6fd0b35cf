/*
 * Runs ZKClient against an in-process ZooKeeper server that lives for the whole class on a free
 * loopback port, with data under a static temporary directory. The tests create, update and delete
 * nodes, and check the KeeperException subtypes for duplicate and missing nodes. They show that
 * lock blocks a second session until the holder's node is gone. The last test runs main against a
 * server on the shipped zookeeper.url port.
 */
package com.cloud.tools.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZKClientTest {

    @TempDir
    static File dir;
    static ServerCnxnFactory factory;
    static String host;
    final ZKClient client = ZKClient.getInstance();

    static ServerCnxnFactory startServer(File data, int port) throws Exception {
        // The server allows 60 connections per client, uses one directory for both snapshots and
        // logs, and ticks every 2000 ms.
        ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 60);
        factory.startup(new ZooKeeperServer(data, data, 2000));
        return factory;
    }

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the OS choose a free port, which getLocalPort reads back.
        factory = startServer(new File(dir, "zk"), 0);
        host = "127.0.0.1:" + factory.getLocalPort();
    }

    @AfterAll
    static void stop() {
        factory.shutdown();
    }

    ZooKeeper connect() throws Exception {
        return client.connect(host, 10000);
    }

    @Test
    void createUpdateAndDeleteNode() throws Exception {
        // A separate session reads back each change, while every ZKClient call gets a new
        // connection.
        ZooKeeper reader = connect();
        client.createNode(connect(), "/node", "a".getBytes());
        assertArrayEquals("a".getBytes(), reader.getData("/node", false, null));
        client.updeteNode(connect(), "/node", "b".getBytes());
        assertArrayEquals("b".getBytes(), reader.getData("/node", false, null));
        client.deteleNode(connect(), "/node");
        assertNull(reader.exists("/node", false));
        reader.close();
    }

    @Test
    void existingOrMissingNodeGivesKeeperException() throws Exception {
        client.createNode(connect(), "/twice", new byte[0]);
        assertThrows(KeeperException.NodeExistsException.class, () -> client.createNode(connect(), "/twice", new byte[0]));
        assertThrows(KeeperException.NoNodeException.class, () -> client.deteleNode(connect(), "/missing"));
    }

    @Test
    void lockWaitsUntilTheHolderLetsGo() throws Exception {
        ZooKeeper first = connect();
        final ZooKeeper second = connect();
        client.lock(first, "/lock");
        Thread waiting = new Thread(() -> {
            try {
                client.lock(second, "/lock");
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        waiting.start();
        // If the thread is still alive after 500 ms, the second lock call is blocked while first
        // holds /lock.
        waiting.join(500);
        assertTrue(waiting.isAlive());
        // Deleting first's node frees the lock. The waiter must then return within 10 s and own
        // /lock as an ephemeral node of its session.
        client.deteleNode(first, "/lock");
        waiting.join(10000);
        assertFalse(waiting.isAlive());
        assertEquals(second.getSessionId(), second.exists("/lock", false).getEphemeralOwner());
        second.close();
    }

    @Test
    void mainConnectsToTheShippedAddress() throws Exception {
        String url = SystemProperties.getInstance().getPropertie("zookeeper.url");
        ServerCnxnFactory shipped = startServer(new File(dir, "main"), Integer.parseInt(url.substring(url.indexOf(':') + 1)));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured as UTF-8 so the Chinese success message can be matched. The finally
        // block restores System.out and stops the server even if main throws.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            ZKClient.main(new String[0]);
        } finally {
            System.setOut(out);
            shipped.shutdown();
        }
        assertTrue(printed.toString("UTF-8").contains("===链接成功==="));
    }
}
