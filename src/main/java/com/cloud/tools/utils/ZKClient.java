package com.cloud.tools.utils;

import java.io.IOException;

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
        zooKeeper.delete(path, -1);
        zooKeeper.close();
    }

    public void updeteNode(ZooKeeper zooKeeper, String path, byte[] data) throws KeeperException, InterruptedException {
        zooKeeper.getChildren(path, true);
        zooKeeper.setData(path, data, -1);
        zooKeeper.close();
    }

    public void lock() {

    }

    public static void main(String args[]) throws IOException, KeeperException, InterruptedException {
        getInstance().connect("10.1.125.81:2181", 100000);
    }
}
