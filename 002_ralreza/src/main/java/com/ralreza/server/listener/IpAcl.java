/*
 * Decides whether an IPv4 address may connect, using either a shared allow-all or deny-all
 * instance or a list of address ranges that are treated as either allowed or denied. The static
 * factories return a shared instance for null or empty input; otherwise a constructor parses
 * comma-separated or array entries written as single addresses, hyphenated ranges or CIDR blocks.
 * Parsing turns each entry into inclusive low/high pairs of signed 32-bit ints, splitting any
 * range that crosses the sign boundary so that plain signed comparison works. ipAllowed scans
 * these pairs and returns the configured sense on a hit and its opposite on a miss, and nothing
 * changes an instance after construction.
 */
package com.ralreza.server.listener;

import com.ralreza.server.ValidationException;
import com.ralreza.util.IpUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个IP指定表的不可变代表。这个类解释了允许/拒绝样式的地址过滤ACL的信息。
 */
public final class IpAcl
{
    /**
     * Keys passed only to the private key constructor to pick which shared special instance is
     * built.
     */
    private static final int ALLOW_ALL_KEY = 0;
    private static final int DENY_ALL_KEY = 1;
    
    /** 
     * 一个特殊的例子IpAcl允许
     * 所有ip地址都无条件允许访问。
     */
    public static final IpAcl ALLOW_ALL = new IpAcl(ALLOW_ALL_KEY);
    
    /** 
     * 一个特殊的实例IpAcl,拒绝
     * 所有的ip地址都无条件地拒绝访问
     */
    public static final IpAcl DENY_ALL = new IpAcl(DENY_ALL_KEY);
    
    /** IP ACL如果一个实体没有显式指定一个，就会使用这个ACL */
    public static final IpAcl DEFAULT_IP_ACL = ALLOW_ALL;
    
    /** 如果一个实体没有指定，则使用这个IP ACL范围 */
    public static final String[] DEFAULT_IP_RANGES = new String[0];
    
    /** 允许/拒绝标记，表示允许ranges的含义*/
    public static final boolean   SENSE_ALLOW = false;
    
    /** 允许/拒绝标记，表示拒绝范围的含义*/
    public static final boolean   SENSE_DENY = true;
    
    // Static final indices of the low and high values in each entry of the _ranges array
    private static final int LOW = 0;
    /**
     * Column indices into each two-element row of _ranges.
     */
    private static final int HIGH = 1;
    
    /**
     * Each row is an inclusive [low, high] pair of signed ints with low <= high as signed values,
     * an invariant kept by addRangeToList; only the parsing constructors set it, so it stays null
     * in the two special instances.
     */
    private int[][] _ranges;
    private boolean _rangeMeansAllow = true;
    /**
     * Always the negation of _rangeMeansAllow once a parsing constructor has run; ipAllowed
     * returns it when no range matches.
     */
    private boolean _rangeMeansDeny;
    /**
     * At most one of these two flags is set, and only in the special instances; when either is
     * set, ipAllowed returns before touching _ranges.
     */
    private boolean _allowAll;
    private boolean _denyAll;


    /**
     * 私有构造函数用于创建特殊IpAcl实例
     *
     * @param key  key指定哪个特殊实例要创建:
     *                  {@link #ALLOW_ALL_KEY} or {@link #DENY_ALL_KEY}.
     */
    private IpAcl(int key)
    {
        switch (key)
        {
        case ALLOW_ALL_KEY:
            _allowAll = true;
            break;
        // Any key other than ALLOW_ALL_KEY falls through to the deny case, so an unknown key
        // yields a deny-all instance.
        default:
            // 未使用断开器。
        case DENY_ALL_KEY:
            _denyAll = true;
            break;
        }
    }

    /**
     * 构造函数基于单个ipAcl逗号分隔字符串。
     *
     * @param ips              包含多个ip/范围的单个字符串，可能含可选的前导/尾随空格。
     * @param rangeMeansDeny  {@link #SENSE_ALLOW} or {@link #SENSE_DENY}，表示范围含义。
     */
    private IpAcl(String ips, boolean rangeMeansDeny) throws ValidationException
    {
        // Parsing runs before the sense flags are assigned, so a ValidationException leaves no
        // half-built instance behind.
        parse(ips);
        _rangeMeansDeny = rangeMeansDeny;
        _rangeMeansAllow = ! rangeMeansDeny;
    }

    /**
     * 构造函数基于ip字符串数组。
     *
     * @param ipsArray         数组字符串，每个字符串可能含增加前导或尾随空格。
     * @param rangeMeansDeny  {@link #SENSE_ALLOW} or {@link #SENSE_DENY}，表示范围含义。
     */
    private IpAcl(String[] ipsArray, boolean rangeMeansDeny) throws ValidationException
    {
        parse(ipsArray);
        _rangeMeansDeny = rangeMeansDeny;
        _rangeMeansAllow = ! rangeMeansDeny;
    }


    /**
     * 获取一个IpAcl基于单个ipAcl逗号分隔字符串。
     * 如果ips的值为null或空，则返回无条件允许所有的IpAcl：拒绝含义下空列表不拒绝任何地址，
     * 允许含义下则使用默认的IpAcl。
     *
     * @param ips              包含多个ip/范围的单个字符串 可能包含可选的前导/尾随空格。
     * @param rangeMeansDeny  {@link #SENSE_ALLOW} or {@link #SENSE_DENY}，表示ip范围含义。
     */
    public static IpAcl getIpAcl(String ips, boolean rangeMeansDeny) throws ValidationException
    {
        // The private constructors are reached only with non-empty input, so their own empty
        // checks act only as a fallback.
        if (StringUtils.isEmpty(ips))
        {
            return getIpAcl(rangeMeansDeny);
        }

        return new IpAcl(ips, rangeMeansDeny);
    }

    private static IpAcl getIpAcl(boolean rangeMeansDeny)
    {
        // An empty list yields a shared instance that admits every address: in deny sense it blocks
        // nothing, and in allow sense no list was given, so the default applies.
        return (rangeMeansDeny ? ALLOW_ALL : DEFAULT_IP_ACL);
    }


    /**
     * 获取基于ip字符串数组IpAcl。如果数组本身为空还是为空，则返回无条件允许所有的IpAcl：
     * 拒绝含义下空列表不拒绝任何地址，允许含义下则使用默认的IpAcl。
     *
     * @param ipsArray         数组字符串，每个字符串可能含增加前导或者尾随的前导空格。
     * @param rangeMeansDeny  {@link #SENSE_ALLOW} or {@link #SENSE_DENY}，表示范围的含义。
     */
    public static IpAcl getIpAcl(String[] ipsArray, boolean rangeMeansDeny) throws ValidationException
    {
        // An array whose elements are all blank is not caught here and goes on to parsing.
        if (ipsArray == null || ipsArray.length == 0)
        {
            return getIpAcl(rangeMeansDeny);
        }

        return new IpAcl(ipsArray, rangeMeansDeny);
    }

    /**
     * 将字符串变成数组
     */
    public static String[] getIpRangesArray(String ip)
    {
        // The platform line separator is used as a regex pattern; each piece is trimmed, and the
        // result suits the array form of getIpAcl.
        String[] ipRangesArr = ip.split(System.getProperty("line.separator"));
        for (int i = 0; i < ipRangesArr.length; i++)
        {
            String s = ipRangesArr[i];
            ipRangesArr[i] = s.trim();
        }
        return ipRangesArr;
    }

    private void parse(String ipAddressLine) throws ValidationException
    {
        // 如果这是一个空列表，则没有要解析的行
        if (StringUtils.isEmpty(ipAddressLine))
        {
            _ranges = new int[0][];
            return;
        }

        // 按逗号拆分成若干行。
        String[] lines = ipAddressLine.split(",");

        // 为每个解析起始和停止地址的拿一些行。删除任何前导或尾随空白。
        parse(lines);
    }


    /**
     * 对于区间数组中的每个字符串，得到对应的low和high整数值。
     *
     * @param lines  字符串格式包括:
     *                      192.168.1.3
     *                      192.168.1.3-5
     *                      127.0.0.1/8                 // CIDR form: base-address/mask-bits
     *
     * @throws ValidationException   如果任何字符串不能解析。
     */
    private void parse(String[] lines) throws ValidationException
    {
        // 将结果放到一个动态长度列表中，因为我们一开始不知道要得到多少结果
        List<Integer[]> builder = new ArrayList<Integer[]>();

        // Entries are examined in order, and the first bad one aborts the whole parse with a
        // ValidationException.
        for (String line : lines)
        {
            if (line.contains( "/"))
            {
                // 这必须是一个CIDR格式表单
                String[] parts = line.split( "/", 2);
                String base = parts[0].trim();
                String bitsStr = parts[1].trim();
                int[] range = parseMaskForm( base, bitsStr);
                addRangeToList( builder, line, range[LOW], range[HIGH]);
            }
            else
            {
                String startStr;
                String stopStr;
                
                String[] parts = line.split("-");
                switch (parts.length)
                {
                    case 0:
                        // 从技术上讲，字符串“-”将生成一个零长度分割
                        // 数组。在这种情况下，忽略这一行。
                        // \todo 决定这是否打印警告?
                        continue;
    
                    case 1:
                        // 这个形式确实有一个没有端点的'-'
                        // 没有-故障，初始解析没有检测到
                        if (line.endsWith("-"))
                        {
                            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("IP_ACL_RANGE_NO_ENDPOINT", line));
                        }
    
                        // 一次孤立的ip地址，没有连字符。
                        startStr = parts[0];
                        stopStr = parts[0];
                        break;
                        
                    case 2:
                        // 显示格式与开始和停止的ip部分
                        startStr = parts[0];
                        stopStr = parts[1];
                        break;
    
                    default:
                        // > 2匹配的“-”，试图表示两个范围
                        // 试着给这一行添加一个特定的错误
                        throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("IP_ACL_TOO_MANY_IPS", line));
                }
    
                // 删除各部分中的任何前导或尾随空格。
                startStr = startStr.trim();
                stopStr = stopStr.trim();
    
                int low = parseSingleIp(startStr, null); // 启动地址必须是全ip格式
                int high = parseSingleIp(stopStr, startStr);
    
                addRangeToList( builder, line, low, high);
            }
        }  // 遍历数组的结束

        // 现在把ArrayList转换为原语数组;首先创建数组
        _ranges = new int[builder.size()][2];

        // 在将元素从列表传递到数组时，需要将它们拆箱:
        for (int index = 0; index < _ranges.length; index++)
        {
            Integer[] range = builder.get( index);
            // Unboxing copies each list entry into the primitive array that ipAllowed scans.
            _ranges[index][LOW] = range[LOW];
            _ranges[index][HIGH] = range[HIGH];
        }
    }


    /**
     * 将新范围追加到列表的末端。如果上边界小于下边界，则范围包含高端跨越的值
     * 低端值，因此我们将其分割为两个具有实际数字边界的范围。
     *
     * @param list
     * @param inputLine
     * @param low
     * @param high
     */
    private void addRangeToList( List<Integer[]> list,
                                 String inputLine,
                                 int low,
                                 int high)
    throws ValidationException
    {
        // Same sign means signed order matches the unsigned address order, so a single pair
        // suffices.
        if ((low >= 0) == (high >= 0))
        {
            // 高和低符号相同，按有符号数直接比较，低大于高则范围颠倒
            if (high < low)
            {
                throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("IP_ACL_INVERTED_RANGE", inputLine));
            }

            // 简单的单范围，把它整理好
            list.add( new Integer[] { low, high});
        }
        else
        {
            // 高和低符号不同：低为负而高为非负时，按无符号地址看范围是颠倒的
            if (low < high)
            {
                throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("IP_ACL_INVERTED_RANGE", inputLine));
            }

            // 范围跨越了有符号整数的边界，分割成2个范围:
            // 一个从low到Integer.MAX，另一个从Integer.MIN到high
            list.add( new Integer[] { low, Integer.MAX_VALUE});
            list.add( new Integer[] { Integer.MIN_VALUE, high});
        }
    }


    /**
     * 解析成单个ip地址。这样做可以允许上下文的存在，因为
     * 地址如10.255还有意义，上下文为10.1.1的行
     *
     * @param stringForm
     * @param context
     */
    private static int parseSingleIp( String stringForm, String context)
    throws ValidationException
    {
        // Split on literal dots, since split takes a regex and a bare "." would match every
        // character.
        String[] parts = stringForm.split("\\.");

        // 如果地址是完全格式化的，只需将其转换
        if (IpUtil.isIpv4WellFormed(stringForm) && parts.length == 4)
        {
            return IpUtil.getIpv4AddressAsInt(stringForm);
        }

        // 少于4个组件时，我们能通过使用上下文来解决吗?
        if (parts.length >= 4)
        {
            // 这个地址有4个或更多的部分
            // 失败
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString( "IP_ACL_INVALID_IP", stringForm));
        }

        // 试着解决上下文的部分组件
        if (context == null)
        {
            // 对于开始地址，没有上下文;
            // 确保字符串格式正确
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("IP_ACL_INVALID_IP", stringForm));
        }

        // The context is the already-trimmed start address, which must have parsed as a full
        // four-part address.
        String[] contextParts = context.split("\\.");

        // 将上下文中的所需部分放在开头，附加提供的部分字符串
        int contextPartsNeeded = 4 - parts.length;
        // Leading octets come from the context: with two given parts, contextPartsNeeded is 2, so
        // "10.1" is written first and ".2.7" follows.
        StringBuilder partialAddress = new StringBuilder( 15);
        for (int i = 0; i < contextPartsNeeded; i++)
        {
            // 不要将.添加到第一个token之前
            if (i > 0)
            {
                partialAddress.append(".");
            }
            partialAddress.append( contextParts[i]);
        }

        // 把所有提供的零件都塞进去
        for (String part : parts)
        {
            // 在字符串中追加一个. 放到构建器上
            partialAddress.append(".").append(part);
        }

        // 现在解析地址
        String fullAddressString = partialAddress.toString();
        // The rebuilt string is checked again, so bad octets in the partial part still fail here.
        if (IpUtil.isIpv4WellFormed( fullAddressString))
        {
            return IpUtil.getIpv4AddressAsInt(fullAddressString);
        }

        // 如果它失败了，我们已经没有办法处理了;抱怨继续前进
        throw new ValidationException(ResourceBundleWrapper.LOGGING.getString( "IP_ACL_INVALID_IP", fullAddressString));
    }


    /**
     * 将掩码式IP地址解析为low和high范围值。
     *
     * @param base
     * @param maskStr
     * @return   返回一个长度为2的数组【低，高】
     */
    private static int[] parseMaskForm(String base, String maskStr) throws ValidationException
    {
        // 只支持ipv4地址
        if (!IpUtil.isIpv4WellFormed(base))
        {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString( "IP_ACL_INVALID_IP", base));
        }

        // 解析掩码，进行基本检查
        int mask;
        try
        {
            // A non-numeric mask maps to -1, so it is reported by the same range check as an
            // out-of-range one.
            mask = Integer.parseInt(maskStr);
        }
        catch (NumberFormatException ignore)
        {
            mask = -1;
        }
        if (mask < 0 || mask > 32)
        {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("IP_ACL_INVALID_MASK", maskStr));
        }

        int ibase = IpUtil.getIpv4AddressAsInt(base);
        int netmask = getMask(mask);

        // AND with the netmask clears the host bits to give the first address; OR with the
        // inverted mask sets them to give the last.
        int low = ibase & netmask;
        int high = ibase | ~netmask;

        return new int[]{low, high};
    }


    /**
     * 基于位的比特位指定公共网段的掩码。如掩码为26的掩码将产生0xffffffc0 netmask
     */
    static int getMask(int maskBits)
    {
        // 计算最右边的0位的数量
        final int shiftBits = 32 - maskBits;

        // 网络掩码是这样构造的:右边有“shiftBits”0位，“maskBits”1位在左边。
        // 返回前强制转换它(因为java没有无符号类型);开头将会是
        // 用'掩码'的1位移位。
        return (int)(0xffffffffL << shiftBits);
    }


    /**
     * 判断是否允许给定的ip地址访问。
     */
    public boolean ipAllowed( String ip)
    {
        // The special instances carry no ranges, so they must be handled before the scan.
        if (_allowAll)
        {
        	return true;  // 如果允许所有或拒绝所有，则立即返回
        }
        else if (_denyAll)
        {
        	return false;
        }

        // 得到ip的整数表示。
        final int address = IpUtil.getIpv4AddressAsInt(ip);

        // All ranges share one sense, so the first hit decides and the order of ranges does not
        // affect the result.
        for (int[] range : _ranges)
        {
            int rangeStart = range[LOW];
            int rangeStop  = range[HIGH];

            // 首先尝试简单的“双等“匹配，如果匹配，则继续生效
            // 直接规则，否则就失败了，这将是每个最一般的情况。
            if (rangeStart ==  address)
            {
                return _rangeMeansAllow;
            }
            // Together with the equality test above, this is an inclusive check rangeStart <=
            // address <= rangeStop in signed order.
            if (rangeStart < address && address <= rangeStop)
            {
                return _rangeMeansAllow;
            }
        }

        // 如果到达这里，则地址不在任何范围内
        return _rangeMeansDeny;
    }
}
