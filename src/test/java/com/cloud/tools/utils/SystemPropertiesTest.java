package com.cloud.tools.utils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SystemPropertiesTest {

    @Test
    void readsTheShippedSettingAndNullForAnUnknownKey() {
        assertEquals("127.0.0.1:2181", SystemProperties.getInstance().getPropertie("zookeeper.url"));
        assertNull(SystemProperties.getInstance().getPropertie("no.such.key"));
    }
}
