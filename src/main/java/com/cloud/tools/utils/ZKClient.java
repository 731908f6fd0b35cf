/*
 * Wraps a few ZooKeeper operations: opening a session, creating, deleting and updating persistent
 * nodes, and an exclusive lock held as an ephemeral node. Each node operation closes the passed
 * session when it finishes, so every call needs a fresh handle from connect. Releasing a lock with
 * deteleNode also ends that session.
 */
package com.cloud.tools.utils;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

public class ZKClient {

    public static ZKClient zKUtil = null;

    public static ZKClient getInstance() {
        if (zKUtil == null) {
            zKUtil = new ZKClient();
        }
        return zKUtil;
    }

    public ZooKeeper connect(String host, int sessionTime) throws IOException, KeeperException, InterruptedException {
        // The constructor returns before the session is established. This default watcher prints
        // for every event it receives, not only the connection.
        ZooKeeper zooKeeper = new ZooKeeper(host, sessionTime, new Watcher() {
            public void process(WatchedEvent event) {
                System.out.println("===链接成功===");
            }
        });
        return zooKeeper;
    }

    public void createNode(ZooKeeper zooKeeper, String path, byte[] data) throws KeeperException, InterruptedException {
        zooKeeper.create(path, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        zooKeeper.close();
    }

    public void deteleNode(ZooKeeper zooKeeper, String path) throws InterruptedException, KeeperException {
        // Version -1 matches any version, so the delete is unconditional.
        zooKeeper.delete(path, -1);
        zooKeeper.close();
    }

    public void updeteNode(ZooKeeper zooKeeper, String path, byte[] data) throws KeeperException, InterruptedException {
        // The child watch set here goes to the default watcher, but the session closes right after
        // setData.
        zooKeeper.getChildren(path, true);
        zooKeeper.setData(path, data, -1);
        zooKeeper.close();
    }

    /**
     * 在 path 上加锁：创建临时节点，已被其他会话持有时等待节点删除后重试
     * 释放锁用 deteleNode，会话关闭也会释放
     */
    public void lock(ZooKeeper zooKeeper, String path) throws KeeperException, InterruptedException {
        while (true) {
            try {
                zooKeeper.create(path, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
                return;
            } catch (KeeperException.NodeExistsException ex) {
                final CountDownLatch latch = new CountDownLatch(1);
                // If the node is already gone, the loop retries at once. Otherwise it waits for
                // the node's next change and retries, and it may lose to another waiter and wait
                // again.
                if (zooKeeper.exists(path, new Watcher() {
                    public void process(WatchedEvent event) {
                        latch.countDown();
                    }
                }) != null) {
                    latch.await();
                }
            }
        }
    }

    public static void main(String args[]) throws IOException, KeeperException, InterruptedException {
        // Uses a 100000 ms session timeout and reads the root node once.
        ZooKeeper zooKeeper = getInstance().connect(SystemProperties.getInstance().getPropertie("zookeeper.url"), 100000);
        zooKeeper.exists("/", false);
        zooKeeper.close();
    }
}
