package tech.ixsalix.tool;

/**
 * 用于解析Java代码的分析器，可以识别多种注释和字符串
 */
public class JavaParser extends Parser {
    private static final JavaParser instance = new JavaParser();

    public static JavaParser getInstance() {
        return instance;
    }

    private JavaParser() {
        super();
        setMultiLineCommentBegin("/*");
        setMultiLineCommentEnd("*/");
        setSingleLineCommentBegin("//");
        setStringBeginRegex("\"");
        // A quote closes the string only after an even number of backslashes, so an escaped quote
        // stays inside.
        setStringEndRegex("(^|[^\\\\])(\\\\\\\\)*\"");
    }
}
