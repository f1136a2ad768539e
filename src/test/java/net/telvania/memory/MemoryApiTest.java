/*
 * Tests MemoryApi against the sample data file. create gives an instance for an existing file and
 * null for a missing one. query maps a dotted address to the four schema fields, and printHead
 * writes the record count and schema to standard output. Each record check goes through
 * assertRecord, which compares the fields by position.
 */
package net.telvania.memory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.telvania.dbo.IpBM;

class MemoryApiTest {
    /**
     * A relative path, so it resolves against the working directory the tests run in.
     */
    static final String SAMPLE = "stubs/sample.dat";

    /**
     * fields must hold at least four values in schema order; the field name is the failure
     * message, so a mismatch shows which column differed.
     */
    private static void assertRecord(IpBM ibm, String... fields) {
        String[] names = {"国家", "省份", "城市", "运营商"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(fields[i], ibm.getValue(names[i]), names[i]);
        }
    }

    @Test
    void createLoadsSampleAndGivesNullForMissingPath() {
        assertNotNull(MemoryApi.create(SAMPLE));
        assertNull(MemoryApi.create("stubs/missing.dat"));
    }

    @Test
    void createLoadsReadOnlyFile(@TempDir Path dir) throws Exception {
        // Works on a copy so the read-only and immutable flags never touch the shared sample.
        File copy = Files.copy(new File(SAMPLE).toPath(), dir.resolve("sample.dat")).toFile();
        copy.setReadOnly();
        // root may still write a read-only file, but not an immutable one
        boolean immutable = copy.canWrite()
                && new ProcessBuilder("chattr", "+i", copy.getPath()).start().waitFor() == 0;
        try {
            // Skips instead of failing when neither step made the file unwritable.
            assumeFalse(copy.canWrite(), "the file stays writable for this user");
            MemoryApi api = MemoryApi.create(copy.getPath());
            assertRecord(api.query("8.8.8.8"), "美国", "加利福尼亚", "山景城", "谷歌");
        } finally {
            // Clears the flag so TempDir cleanup can delete the copy.
            if (immutable) {
                new ProcessBuilder("chattr", "-i", copy.getPath()).start().waitFor();
            }
        }
    }

    @Test
    void queryFindsRecordOfAddress() {
        MemoryApi api = MemoryApi.create(SAMPLE);
        // exact hit
        IpBM ibm = api.query("8.8.8.8");
        assertRecord(ibm, "美国", "加利福尼亚", "山景城", "谷歌");
        assertEquals(134744072L, ibm.getIp());
        // between two records: the upper one
        assertRecord(api.query("111.205.62.34"), "中国", "北京", "北京", "联通");
        // below the first, above the last
        assertRecord(api.query("0.0.0.1"), "丹麦", "首都大区", "哥本哈根", "丹麦电信");
        assertRecord(api.query("230.0.0.1"), "中国", "江苏", "南京", "联通");
        // first octet above 127
        assertRecord(api.query("183.91.70.32"), "中国", "广东", "深圳", "电信");
    }

    @Test
    void queryGivesEmptyTrailingFields() {
        // The empty city and carrier come back as empty strings, not null.
        assertRecord(MemoryApi.create(SAMPLE).query("127.0.0.1"), "本机地址", "本机地址", "", "");
    }

    @Test
    void printHeadPrintsCountAndSchema() throws Exception {
        MemoryApi api = MemoryApi.create(SAMPLE);
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Captures the output as UTF-8 so the Chinese text compares the same under any default
        // charset.
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            api.printHead();
        } finally {
            // Restoring in finally keeps later tests from writing into this buffer if printHead
            // throws.
            System.setOut(out);
        }
        String printed = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        assertTrue(printed.contains("记录总数：11"), printed);
        assertTrue(printed.contains("数据模式：['国家','省份','城市','运营商']"), printed);
    }
}
