/*
 * Splits text, read line by line, into an ordered list of segments tagged as line comment, block
 * comment, string or other code, each with begin and end positions and its text. parse carries one
 * open segment from line to line and hands each line to the handler for that segment's type.
 * handleOther finds whichever of string opener, line-comment marker or block-comment opener comes
 * first, closes the open segment there and passes the rest of the line on. The string and
 * block-comment handlers call handleOther again on whatever follows their closer. Subclasses set
 * the delimiter fields; the string patterns must be set before parse runs, while a null comment
 * marker just disables that kind of comment.
 */
package tech.ixsalix.tool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 代码分析器，用于解析结构文本，包括多行注释、单行注释、字符串
 */
public abstract class Parser {

    /**
     * 类型
     */
    public enum Type {

        /**
         * 行注释
         */
        SINGLE_LINE_COMMENT,

        /**
         * 块注释
         */
        MULTI_LINE_COMMENT,

        /**
         * 字符串
         */
        STRING,

        /**
         * 其他
         */
        OTHER
    }

    /**
     * 解析的内容
     */
    public static class ParsedContent implements Serializable {

        /**
         * 开始行号
         */
        private int beginRow = 1;

        /**
         * 开始列号，包含
         */
        private int beginColumn = 0;

        /**
         * 结束行号
         */
        private int endRow = 0;

        /**
         * 结束列号，不包含
         */
        private int endColumn = 0;

        /**
         * 内容类型
         * @see Type
         */
        private Type type = Type.OTHER;

        /**
         * 字符串的开始字符，如'"'
         */
        private String stringBegin = null;

        /**
         * 内容
         */
        private StringBuilder contentBuilder = new StringBuilder();

        /**
         * Defaults describe an OTHER segment starting at row 1, column 0, which is the segment
         * parse opens before reading the first line.
         */
        public ParsedContent() {}

        public ParsedContent(int beginRow, int beginColumn, Type type) {
            setBeginRow(beginRow);
            setBeginColumn(beginColumn);
            setType(type);
        }

        public int getBeginRow() {
            return beginRow;
        }

        public void setBeginRow(int beginRow) {
            // Rows count from 1, matching the rowNum that parse increments before handing each
            // line on; columns and end rows only need to be non-negative.
            if (beginRow < 1) {
                throw new IllegalArgumentException("beginRow < 1: " + beginRow);
            }
            this.beginRow = beginRow;
        }

        public int getBeginColumn() {
            return beginColumn;
        }

        public void setBeginColumn(int beginColumn) {
            if (beginColumn < 0) {
                throw new IllegalArgumentException("beginColumn < 0: " + beginColumn);
            }
            this.beginColumn = beginColumn;
        }

        public int getEndRow() {
            return endRow;
        }

        public void setEndRow(int endRow) {
            if (endRow < 0) {
                throw new IllegalArgumentException("endRow < 0: " + endRow);
            }
            this.endRow = endRow;
        }

        public int getEndColumn() {
            return endColumn;
        }

        public void setEndColumn(int endColumn) {
            if (endColumn < 0) {
                throw new IllegalArgumentException("endColumn < 0: " + endColumn);
            }
            this.endColumn = endColumn;
        }

        /**
         * Appends rather than replaces, so callers pass only the text between what the segment
         * already holds and the end position; parse passes an empty string when input runs out.
         */
        public void setEnd(int endRow, int endColumn, String toAppend) {
            setEndRow(endRow);
            setEndColumn(endColumn);
            append(toAppend);
        }

        public Type getType() {
            return type;
        }

        public void setType(Type type) {
            if (type == null) {
                throw new IllegalArgumentException("type is null");
            }
            this.type = type;
        }

        public String getStringBegin() {
            return stringBegin;
        }

        public void setStringBegin(String stringBegin) {
            // Holds the exact text the opening regex matched, which handleString substitutes for
            // the $BEGIN placeholder in the closing regex.
            this.stringBegin = stringBegin;
        }

        /**
         * Text accumulates across lines; handlers put a newline before each later row, so the
         * content keeps the original line breaks.
         */
        public void append(String toAppend) {
            contentBuilder.append(toAppend);
        }

        public String getContent() {
            return contentBuilder.toString();
        }
    }

    /**
     * 行注释的开始字符串
     */
    private String singleLineCommentBegin;

    protected String getSingleLineCommentBegin() {
        return singleLineCommentBegin;
    }

    protected void setSingleLineCommentBegin(String singleLineCommentBegin) {
        this.singleLineCommentBegin = singleLineCommentBegin;
    }

    /**
     * 多行注释的开始字符串
     */
    private String multiLineCommentBegin;

    protected String getMultiLineCommentBegin() {
        return multiLineCommentBegin;
    }

    protected void setMultiLineCommentBegin(String multiLineCommentBegin) {
        this.multiLineCommentBegin = multiLineCommentBegin;
    }

    /**
     * 多行注释的结束字符串
     */
    private String multiLineCommentEnd;

    protected String getMultiLineCommentEnd() {
        return multiLineCommentEnd;
    }

    protected void setMultiLineCommentEnd(String multiLineCommentEnd) {
        this.multiLineCommentEnd = multiLineCommentEnd;
    }

    /**
     * 字符串的开始字符的正则表达式，如"、'
     */
    private String stringBeginRegex;

    protected String getStringBeginRegex() {
        return stringBeginRegex;
    }

    protected void setStringBeginRegex(String stringBeginRegex) {
        this.stringBeginRegex = stringBeginRegex;
    }

    /**
     * 字符串结束字符的正则表达式，如"、'
     * 其中的"$BEGIN"会被替换为该字符串的开始字符
     */
    private String stringEndRegex;

    protected String getStringEndRegex() {
        return stringEndRegex;
    }

    protected void setStringEndRegex(String stringEndRegex) {
        this.stringEndRegex = stringEndRegex;
    }

    /**
     * 从指定的内容中解析
     * @param scanner 内容的扫描器
     * @return 解析的结果，集合内的元素按位置顺序排列
     * @see ParsedContent
     */
    public List<ParsedContent> parse(Scanner scanner) {

        List<ParsedContent> result = new LinkedList<>();
        // Incremented before each line is handled, so rows are numbered from 1.
        int rowNum = 0;
        ParsedContent currentContent = new ParsedContent();

        while (scanner.hasNextLine()) {
            rowNum++;
            String row = scanner.nextLine();

            // Only OTHER, STRING and MULTI_LINE_COMMENT are ever returned as the open segment; a
            // line comment is closed inside beginSingleLineComment on its own row, so the default
            // branch is not reached.
            switch (currentContent.getType()) {
            case OTHER:
                currentContent = handleOther(result, row, rowNum, currentContent);
                break;
            case STRING:
                currentContent = handleString(result, row, rowNum, currentContent);
                break;
            case MULTI_LINE_COMMENT:
                currentContent = handleMultiLineComment(result, row, rowNum, currentContent);
                break;
            default:
                break;
            }

            // After the last line the open segment, of any type, is closed at that line's end and
            // kept, so an unterminated string or block comment still appears. With no input lines
            // the loop never runs and the list stays empty.
            if (!scanner.hasNextLine()) {
                currentContent.setEnd(rowNum, row.length(), "");
                result.add(currentContent);
            }
        }
        // Drops zero-length segments, which arise when a token starts exactly where the previous
        // one ended. For "int a; // x" the result is OTHER 1:0 to 1:7, the comment 1:7 to 1:11 and
        // a trailing OTHER opened and closed at 1:11; only that last one is removed.
        Iterator<ParsedContent> iterator = result.iterator();
        while (iterator.hasNext()) {
            ParsedContent parsedContent = iterator.next();
            if (parsedContent.getBeginRow() >= parsedContent.getEndRow()
                    && parsedContent.getBeginColumn() >= parsedContent.getEndColumn()) {
                iterator.remove();
            }
        }
        return result;
    }

    /**
     * 处理OTHER类型的部分
     * 识别出来的注释和字符串按位置顺序加入result中，其他内容添加到currentContent中
     * @param result 已识别的内容
     * @param row 本行的内容
     * @param rowNum 本行的行号，1开始
     * @param currentContent 当前内容
     * @return 解析后的待读取内容
     */
    private ParsedContent handleOther(List<ParsedContent> result, String row, int rowNum, ParsedContent currentContent) {

        Pattern stringBeginPattern = Pattern.compile(stringBeginRegex);
        // A segment opened on this row starts partway through it, so the search starts at its
        // column; one carried over from an earlier row searches the whole line.
        int beginColumn = rowNum == currentContent.getBeginRow() ? currentContent.getBeginColumn() : 0;
        int singleLineCommentIndex = singleLineCommentBegin == null ? -1 : row.indexOf(singleLineCommentBegin, beginColumn);
        int multiLineCommentIndex = multiLineCommentBegin == null ? -1 : row.indexOf(multiLineCommentBegin, beginColumn);
        Matcher stringBeginMatcher = stringBeginPattern.matcher(row);
        // Whichever of string, line comment and block comment starts first wins, and the nested
        // comparisons settle each order. With a block opener at 1, line marker at 3 and quote at
        // 5, the quote is after the line marker, and that marker is after the block opener, so the
        // block comment begins.
        if (stringBeginMatcher.find(beginColumn)) {
            // 遇到字符串
            int stringIndex = stringBeginMatcher.start();
            if (singleLineCommentIndex >= 0 && stringIndex > singleLineCommentIndex) {
                // 字符串位于单行注释之后
                if (multiLineCommentIndex >= 0 && singleLineCommentIndex > multiLineCommentIndex) {
                    // 单行注释位于块注释之后
                    return beginMultiLineComment(result, row, rowNum, currentContent, multiLineCommentIndex);
                } else {
                    // 单行注释在块注释之前
                    return beginSingleLineComment(result, row, rowNum, currentContent, singleLineCommentIndex);
                }
            } else {
                // 字符串不位于单行注释之后
                if (multiLineCommentIndex >= 0 && stringIndex > multiLineCommentIndex) {
                    // 字符串位于块注释之后
                    return beginMultiLineComment(result, row, rowNum, currentContent, multiLineCommentIndex);
                } else {
                    // 字符串在块注释之前
                    String toAppend = rowNum == currentContent.getBeginRow() ?
                            row.substring(currentContent.getBeginColumn(), stringIndex) :
                            '\n' + row.substring(0, stringIndex);
                    // The text before the opener closes the current segment; a segment carried
                    // from an earlier row gets a newline in front, since its content so far ended
                    // on that row.
                    currentContent.setEnd(rowNum, stringIndex, toAppend);
                    result.add(currentContent);
                    // The string starts at the opener's column and keeps the matched opener so
                    // handleString can build the matching end pattern and close it on this row or
                    // leave it open.
                    ParsedContent newContent = new ParsedContent(rowNum, stringIndex, Type.STRING);
                    newContent.setStringBegin(stringBeginMatcher.group());
                    return handleString(result, row, rowNum, newContent);
                }
            }
        } else {
            // 没有字符串
            if (singleLineCommentIndex >= 0) {
                // 找到单行注释
                if (multiLineCommentIndex >= 0 && singleLineCommentIndex > multiLineCommentIndex) {
                    // 单行注释位于块注释之后
                    return beginMultiLineComment(result, row, rowNum, currentContent, multiLineCommentIndex);
                } else {
                    // 单行注释在块注释之前
                    return beginSingleLineComment(result, row, rowNum, currentContent, singleLineCommentIndex);
                }
            } else {
                // 单行注释也没找到
                if (multiLineCommentIndex >= 0) {
                    // 找到块注释
                    return beginMultiLineComment(result, row, rowNum, currentContent, multiLineCommentIndex);
                } else {
                    // 什么都没找到
                    currentContent.append(rowNum == currentContent.getBeginRow() ? row.substring(beginColumn) : '\n' + row);
                    // The whole line belongs to the open OTHER segment, which stays open for the
                    // next row.
                    return currentContent;
                }
            }
        }
    }

    /**
     * Closes the current segment at the marker, records the comment up to the row end, and opens a
     * new OTHER at the row end; on the next row it receives a newline and then that line, so code
     * after a line comment begins with a line break.
     */
    private ParsedContent beginSingleLineComment(List<ParsedContent> result, String row, int rowNum, ParsedContent currentContent, int singleLineCommentIndex) {
        String toAppend = rowNum == currentContent.getBeginRow() ?
                row.substring(currentContent.getBeginColumn(), singleLineCommentIndex) :
                '\n' + row.substring(0, singleLineCommentIndex);
        currentContent.setEnd(rowNum, singleLineCommentIndex, toAppend);
        result.add(currentContent);
        ParsedContent newContent = new ParsedContent(rowNum, singleLineCommentIndex, Type.SINGLE_LINE_COMMENT);
        newContent.setEnd(rowNum, row.length(), row.substring(singleLineCommentIndex));
        result.add(newContent);
        return new ParsedContent(rowNum, row.length(), Type.OTHER);
    }

    /**
     * Closes the current segment before the block opener and lets handleMultiLineComment look for
     * the closer on the same row.
     */
    private ParsedContent beginMultiLineComment(List<ParsedContent> result, String row, int rowNum, ParsedContent currentContent, int multiLineCommentIndex) {
        String toAppend = rowNum == currentContent.getBeginRow() ?
                row.substring(currentContent.getBeginColumn(), multiLineCommentIndex) :
                '\n' + row.substring(0, multiLineCommentIndex);
        currentContent.setEnd(rowNum, multiLineCommentIndex, toAppend);
        result.add(currentContent);
        return handleMultiLineComment(result, row, rowNum, new ParsedContent(rowNum, multiLineCommentIndex, Type.MULTI_LINE_COMMENT));
    }

    private ParsedContent handleMultiLineComment(List<ParsedContent> result, String row, int rowNum, ParsedContent currentContent) {

        if (rowNum == currentContent.getBeginRow()) {
            int index = row.indexOf(multiLineCommentEnd, currentContent.getBeginColumn() + multiLineCommentBegin.length());
            if (index >= 0) {
                // End columns are exclusive: a closer found at index 5 ends the comment at 7.
                int endIndex = index + multiLineCommentEnd.length();
                currentContent.setEnd(rowNum, endIndex, row.substring(currentContent.getBeginColumn(), endIndex));
                result.add(currentContent);
                // The rest of the row after the closer is parsed recursively as a new OTHER
                // segment, so one row can hold any number of comments and strings.
                return handleOther(result, row, rowNum, new ParsedContent(rowNum, endIndex, Type.OTHER));
            } else {
                // No closer on this row: the comment stays the open segment and the next row
                // continues it.
                currentContent.append(row.substring(currentContent.getBeginColumn()));
            }
        } else {
            // On later rows the closer may sit anywhere, so the whole line is searched and a
            // newline is put in front to keep line breaks.
            int index = row.indexOf(multiLineCommentEnd);
            if (index >= 0) {
                int endIndex = index + multiLineCommentEnd.length();
                currentContent.setEnd(rowNum, endIndex, '\n' + row.substring(0, endIndex));
                result.add(currentContent);
                return handleOther(result, row, rowNum, new ParsedContent(rowNum, endIndex, Type.OTHER));
            } else {
                currentContent.append('\n' + row);
            }
        }
        return currentContent;
    }

    private ParsedContent handleString(List<ParsedContent> result, String row, int rowNum, ParsedContent currentContent) {
        // $BEGIN is replaced literally with the matched opener, letting an end pattern refer to
        // the quote that opened the string; the Java and SQL patterns here contain no placeholder.
        Pattern stringEndPattern = Pattern.compile(stringEndRegex.replace("$BEGIN", currentContent.getStringBegin()));

        if (rowNum == currentContent.getBeginRow()) {
            // Matching starts one character past the opener, so a one-character quote is not taken
            // as its own closer and ^ means the spot right after it. With `s = "ab";` the opener
            // is at 4, the match in `ab";` ends at 3, and 4 + 3 + 1 gives the exclusive end 8.
            Matcher matcher = stringEndPattern.matcher(row.substring(currentContent.getBeginColumn() + 1));
            if (matcher.find()) {
                int endIndex = currentContent.getBeginColumn() + matcher.end() + 1;
                currentContent.setEnd(rowNum, endIndex, row.substring(currentContent.getBeginColumn(), endIndex));
                result.add(currentContent);
                return handleOther(result, row, rowNum, new ParsedContent(rowNum, endIndex, Type.OTHER));
            } else {
                currentContent.append(row.substring(currentContent.getBeginColumn()));
            }
        } else {
            // A continued string is matched from the row start, where ^ lets a quote in column 0
            // close it.
            Matcher matcher = stringEndPattern.matcher(row);
            if (matcher.find()) {
                int endIndex = matcher.end();
                currentContent.setEnd(rowNum, endIndex, '\n' + row.substring(0, endIndex));
                result.add(currentContent);
                return handleOther(result, row, rowNum, new ParsedContent(rowNum, endIndex, Type.OTHER));
            } else {
                // No close on this row: the whole line joins the string after a newline, and the
                // string remains the open segment.
                currentContent.append('\n' + row);
            }
        }
        return currentContent;
    }

    /**
     * 过滤掉所有注释内容
     * @return 新的集合，不包含Type为MULTI_LINE_COMMENT、SINGLE_LINE_COMMENT的parsedContent
     */
    public static List<ParsedContent> filterOutComment(List<ParsedContent> src) {
        // Keeps the same ParsedContent objects in the same order; strings and OTHER segments pass
        // through unchanged.
        List<ParsedContent> result = new LinkedList<>();
        for (ParsedContent item : src) {
            if (!Type.MULTI_LINE_COMMENT.equals(item.getType()) &&
                    !Type.SINGLE_LINE_COMMENT.equals(item.getType())) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * 将OTHER两侧的空白用空格替换
     * @return 新的集合
     */
    public static List<ParsedContent> trimOther(List<ParsedContent> src) {

        List<ParsedContent> result = new ArrayList<>(src.size());

        // OTHER segments are rebuilt with the same positions so the source list's items are not
        // altered; all other items are shared with the source list.
        for (ParsedContent item : src) {
            if (Type.OTHER.equals(item.getType())) {
                ParsedContent dest = new ParsedContent(item.getBeginRow(), item.getBeginColumn(), Type.OTHER);
                // Each leading and trailing whitespace run, newlines included, becomes one space,
                // so "\n  x = 1\n" turns into " x = 1 "; all-whitespace content becomes a single
                // space, and an empty segment stays empty.
                dest.setEnd(item.getEndRow(), item.getEndColumn(),
                        item.getContent().replaceFirst("^\\s+", " ").replaceFirst("\\s+$", " "));
                result.add(dest);
            } else {
                result.add(item);
            }
        }
        return result;
    }
}
