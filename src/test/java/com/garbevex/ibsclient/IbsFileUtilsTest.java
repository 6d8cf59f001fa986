/*
 * Checks that text written with IbsFileUtils.saveText reads back whole through readTextStream.
 */
package com.garbevex.ibsclient;

import static org.junit.Assert.assertEquals;

import com.garbevex.ibsclient.utils.IbsFileUtils;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IbsFileUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void chineseTextLongerThan8KbReadsBackWhole() throws Exception {
        // 3000 copies of a character that takes three bytes in UTF-8 make about 9000 bytes, past
        // 8192.
        String text = new String(new char[3000]).replace('\0', '语');
        File file = tmp.newFile();
        IbsFileUtils.saveText(text, file);
        assertEquals(text, IbsFileUtils.readTextStream(new FileInputStream(file)));
    }
}
