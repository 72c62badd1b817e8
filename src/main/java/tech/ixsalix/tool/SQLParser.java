package tech.ixsalix.tool;

/**
 * 用于解析SQL的分析器，可以识别多种注释和字符串
 */
public class SQLParser extends Parser {
    private static final SQLParser instance = new SQLParser();

    public static SQLParser getInstance() {
        return instance;
    }

    private SQLParser() {
        super();
        setMultiLineCommentBegin("/*");
        setMultiLineCommentEnd("*/");
        setSingleLineCommentBegin("--");
        setStringBeginRegex("'");
        // A doubled quote is an escape, so only a single quote not followed by another closes the
        // string.
        setStringEndRegex("(^|[^'])('')*'(?!')");
    }
}
