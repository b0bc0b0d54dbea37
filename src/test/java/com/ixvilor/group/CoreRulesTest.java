/*
 * Writes one home-list answer into InfoLoader's file cache and reads it back, to show when the
 * cache is served: on the day it was written, or at any age when the caller passes the offline
 * flag.
 */
package com.ixvilor.group;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ixvilor.group.mine.parser.XML2Index;
import com.ixvilor.group.mine.utils.InfoLoader;

/** Issue 2: the home list's file cache, which the home screen falls back on when page 1 fails. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Test
    public void homeListCacheHoldsOnlyOnTheDayWrittenUnlessOffline() throws Exception {
        String url = "http://mps.groupbuy.example/mps/cate?sid=1&id=0&cc=010&pt=all&ffst=0&mnt=15&st=1&hp=1&hs=1";
        String xml = "<products><result>0</result><cuttotal>2</cuttotal>"
                + "<product><pid>1</pid><title>甲</title><flag>0</flag><lat></lat><lon></lon></product>"
                + "<product><pid>2</pid><title>乙</title><flag>1</flag><lat></lat><lon></lon></product></products>";
        assertTrue(InfoLoader.saveIndexXmlToFile(url, xml.getBytes("UTF-8"), 58));
        XML2Index today = InfoLoader.loadCachString(url, new XML2Index(), false);
        assertEquals(2, today.getSize());
        assertEquals(2, today.getCuttotal());
        // the key is the query from "cc" on, so another host finds the same file
        assertNotNull(InfoLoader.loadCachString(url.replace("mps.groupbuy", "search"), new XML2Index(), false));

        // The file name is the MD5 of the URL from "cc" onward, so the test can find the file and
        // backdate it by 2 × 24 × 3600 × 1000 = 172,800,000 ms, which is two days.
        File file = new File(IxvilorApp.app.ManzuoxmlRoot, IxvilorApp.md5(url.substring(url.indexOf("cc")).getBytes()));
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L));
        // A file from before today is refused unless the offline flag is true; a URL with no "cc"
        // finds no file even offline.
        assertNull(InfoLoader.loadCachString(url, new XML2Index(), false));
        assertEquals(2, InfoLoader.loadCachString(url, new XML2Index(), true).getSize());
        assertNull(InfoLoader.loadCachString("http://mps.groupbuy.example/mps/nocity", new XML2Index(), true));
    }
}
