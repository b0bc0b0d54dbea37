package com.ixvilor.group;

import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InfraTest {
    @Test
    public void appName() {
        assertEquals("爱团购", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
