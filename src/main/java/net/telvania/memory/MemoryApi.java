/*
 * Answers IPv4 lookups against a binary database file that is memory-mapped whole. create maps the
 * file, then buildHead reads the fixed header and the NUL-separated schema names, then createIndex
 * walks the fixed-size records into an in-memory list. This order is required because each step
 * reads fields set by the one before. query turns the address into a number, binary-searches the
 * list for a description offset, and decodes the length-prefixed UTF-8 text there into an IpBM
 * keyed by schema name.
 */
package net.telvania.memory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.telvania.dbo.IpBM;
import net.telvania.util.IPUtil;

public class MemoryApi {
    // 数据库类型所在的字节数
    private final int DB_TYPE_LEN = 1;
    // 时间戳所在的字节数
    private final int TIMESTAMP_LEN = 8;
    // IP总数所在的字节数
    private final int IP_COUNT_LEN = 8;
    // 模式字节长度的字节数
    private final int SCHEMA_LEN_LEN = 2;

    /**
     * 1 + 8 + 8 + 2 gives a 19-byte header, so the schema bytes start at offset 19.
     */
    private final int HEAD_LEN = DB_TYPE_LEN + TIMESTAMP_LEN + IP_COUNT_LEN + SCHEMA_LEN_LEN;

    /**
     * Each record holds 4 IP bytes followed by an 8-byte absolute offset of its description.
     */
    private final int IP_INFO_LEN = 12;
    /**
     * A description starts with a 2-byte length, followed by that many UTF-8 bytes.
     */
    private final int IP_DESC_LEN = 2;

    private final String SEPERATOR = "\0";

    /**
     * Every read uses an absolute index, so the buffer's position and limit are never relied on.
     */
    private MappedByteBuffer buff = null;

    private int dbType;
    private Date genDate;
    private Long ipCount;
    private Short schemaLen;
    private String[] schema;
    /**
     * Holds one entry per record in file order; search only works if the entries are in ascending
     * ip order.
     */
    private List<Index> indexs = new ArrayList<>();


    private boolean loadFile(File file) {
        System.out.println("加载文件");
        long current = new Date().getTime();
        RandomAccessFile fis = null;
        try {
            fis = new RandomAccessFile(file, "r");
        } catch (FileNotFoundException e) {
            System.out.println("文件不存在！");
            return false;
        }
        FileChannel channel = fis.getChannel();
        try {
            long size = channel.size();
            System.out.println(size);
            // The mapping covers the whole file, and later offsets are cast to int, so the file
            // must fit in Integer.MAX_VALUE bytes, as map also requires.
            buff = channel.map(FileChannel.MapMode.READ_ONLY, 0, size);
        } catch (IOException e) {
            System.out.println("读取出错");
            try {
                channel.close();
                fis.close();
            } catch (IOException e2) {
                System.out.println("关闭出错");
                return false;
            }
            return false;
        }
        // Closing the channel and the file does not unmap the region, so buff stays readable
        // afterwards.
        try {
            channel.close();
            fis.close();
        } catch (IOException e2) {
            System.out.println("关闭出错");
            return false;
        }
        System.out.println("耗时" + (new Date().getTime() - current));
        return true;
    }

    private void buildHead() {
        // Fixed offsets 0, 1, 9 and 17 follow the header lengths declared above.
        this.dbType = buff.get(0);
        this.genDate = new Date(buff.getLong(1));
        this.ipCount = buff.getLong(9);
        this.schemaLen = buff.getShort(17);
        // The schema bytes follow the header directly; split without a limit drops trailing empty
        // names.
        byte[] sb = new byte[schemaLen];
        for (int i = 0; i < schemaLen; i++) {
            sb[i] = buff.get(HEAD_LEN + i);
        }
        try {
            String schemaStr = new String(sb, "UTF-8");
            this.schema = schemaStr.split(SEPERATOR);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void printHead() {
        System.out.println("模式：" + this.dbType);
        System.out.println("生成时间：" + this.genDate);
        System.out.println("记录总数：" + this.ipCount);
        System.out.println("数据模式字节数总数：" + this.schemaLen);
        StringBuffer buffer = new StringBuffer();
        buffer.append("[");
        for (int i = 0; i < schema.length; i++) {
            buffer.append("'");
            buffer.append(schema[i]);
            buffer.append("'");
            if (i < schema.length - 1) {
                buffer.append(",");
            }
        }
        buffer.append("]");
        System.out.println("数据模式：" + buffer);
    }

    private void createIndex() {
        System.out.println("创建索引");
        long current = new Date().getTime();
        // For example, with schemaLen 30, record 2 starts at 19 + 30 + 2 * 12 = 73, with its IP
        // bytes at 73 to 76 and its description offset at 77.
        for (long i = 0; i < ipCount; i++) {
            Index index = new Index();
            index.index = i;
            byte[] sb = new byte[4];
            int offset = (int) (HEAD_LEN + schemaLen + i * IP_INFO_LEN);
            for (int j = 0; j < 4; j++) {
                sb[j] = buff.get(offset + j);
            }
            index.ip = IPUtil.ipBytes2Long(sb);
            // getLong reads big-endian, the buffer's default byte order.
            index.descLoc = buff.getLong(offset + 4);
            indexs.add(index);
        }
        System.out.println("耗时" + (new Date().getTime() - current));
    }

    private IpBM readIpInfo(int loc) {
        // loc comes from a record's description offset; the text itself begins 2 bytes later.
        int descLength = buff.getShort(loc);
        byte[] sb = new byte[descLength];
        for (int i = 0; i < descLength; i++) {
            sb[i] = buff.get(loc + IP_DESC_LEN + i);
        }
        String descStr = null;
        try {
            descStr = new String(sb, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (descStr != null) {
            IpBM ibm = new IpBM();
            // Limit -1 keeps trailing empty fields, so every schema name gets a value.
            String[] res = descStr.split(SEPERATOR, -1);
            for (int i = 0; i < schema.length; i++) {
                ibm.setValue(schema[i], res[i]);
            }
            return ibm;
        } else {
            return null;
        }
    }

    // 二分查找 IP 对应记录的描述位置，未精确命中时取区间上界的记录
    private long search(long ip, int beginIndex, int endIndex) {
        // With two adjacent entries left, an exact match wins; otherwise the lower entry is
        // returned only when it already exceeds ip, which covers queries below the first entry,
        // and otherwise the upper one. Example: with ips 10, 20, 30, a query for 25 sees 20 < 25
        // at mid 1, so range 1..2 returns the entry for 30.
        if (endIndex - beginIndex == 1) {
            if (indexs.get(beginIndex).ip == ip) {
                return indexs.get(beginIndex).descLoc;
            } else if (indexs.get(endIndex).ip == ip) {
                return indexs.get(endIndex).descLoc;
            } else if (indexs.get(beginIndex).ip > ip) {
                return indexs.get(beginIndex).descLoc;
            } else {
                return indexs.get(endIndex).descLoc;
            }
        } else {
            int index = beginIndex + (endIndex - beginIndex) / 2;
            if (indexs.get(index).ip == ip) {
                return indexs.get(index).descLoc;
            } else if (indexs.get(index).ip > ip) {
                return search(ip, beginIndex, index);
            } else {
                return search(ip, index, endIndex);
            }
        }
    }

    /**
     * Only resets position and limit; the mapping stays in place, and absolute reads keep working.
     */
    public void clear() {
        buff.clear();
    }

    public IpBM query(String ipStr) {
        // The search covers indices 0 through ipCount - 1 of the index list.
        long loc = search(IPUtil.ipStr2Long(ipStr), 0, (int) (ipCount - 1));
        IpBM ipBM = readIpInfo((int) loc);
        // The address is converted again so the result carries the queried IP as a number.
        ipBM.setIp(IPUtil.ipStr2Long(ipStr));
        return ipBM;
    }

    private MemoryApi() {
    }

    /**
     * 创建内存数据库读取API
     *
     * @param path 文件绝对路径
     * @return API 实例，文件不存在或加载失败时为 null
     */
    public static MemoryApi create(String path) {
        File file = new File(path);
        if (file.exists()) {
            MemoryApi api = new MemoryApi();
            if (!api.loadFile(file)) {
                return null;
            }
            api.buildHead();
            api.createIndex();
            return api;
        } else {
            System.out.println("文件不存在！");
            return null;
        }
    }
}
