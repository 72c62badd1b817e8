/*
 * Runs the Java, SQL and a caller-defined parser over short texts through parse, which wraps each
 * text in a Scanner, then checks each returned piece's type, text and begin and end positions with
 * assertPiece. Rows count from 1 and columns from 0, and each piece ends where the next begins.
 * The cases cover splitting, comment filtering, whitespace folding, precedence of the earliest
 * opener, escapes, pieces across rows, unclosed tokens and empty input.
 */
package tech.ixsalix.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Scanner;

import org.junit.Test;

import tech.ixsalix.tool.Parser.ParsedContent;
import tech.ixsalix.tool.Parser.Type;

public class ParserTest {

    /**
     * A caller's own syntax: strings in " or ', each closed by its own quote, and no comments.
     */
    private static class QuoteParser extends Parser {
        QuoteParser() {
            setStringBeginRegex("[\"']");
            // As the quote test below expects, $BEGIN makes the end match whatever the opener
            // matched, so a ' inside a "-string does not close it.
            setStringEndRegex("$BEGIN");
        }
    }

    private static List<ParsedContent> parse(Parser parser, String text) {
        return parser.parse(new Scanner(text));
    }

    private static void assertPiece(ParsedContent piece, Type type, int beginRow, int beginColumn,
            int endRow, int endColumn, String content) {
        assertEquals(type, piece.getType());
        assertEquals(content, piece.getContent());
        // Joining all four numbers into one string makes a failure show the whole span at once.
        assertEquals(beginRow + ":" + beginColumn + " " + endRow + ":" + endColumn,
                piece.getBeginRow() + ":" + piece.getBeginColumn() + " " + piece.getEndRow() + ":" + piece.getEndColumn());
    }

    @Test
    public void splitsJava() {
        List<ParsedContent> pieces = parse(JavaParser.getInstance(), "int a = \"x\"; // c\n/* b\n */ a++;");
        assertEquals(7, pieces.size());
        assertPiece(pieces.get(0), Type.OTHER, 1, 0, 1, 8, "int a = ");
        assertPiece(pieces.get(1), Type.STRING, 1, 8, 1, 11, "\"x\"");
        assertPiece(pieces.get(2), Type.OTHER, 1, 11, 1, 13, "; ");
        assertPiece(pieces.get(3), Type.SINGLE_LINE_COMMENT, 1, 13, 1, 17, "// c");
        // The line comment stops before the newline, so the newline forms its own OTHER piece
        // running from 1:17 to 2:0.
        assertPiece(pieces.get(4), Type.OTHER, 1, 17, 2, 0, "\n");
        assertPiece(pieces.get(5), Type.MULTI_LINE_COMMENT, 2, 0, 3, 3, "/* b\n */");
        assertPiece(pieces.get(6), Type.OTHER, 3, 3, 3, 8, " a++;");
    }

    @Test
    public void splitsSql() {
        List<ParsedContent> pieces = parse(SQLParser.getInstance(), "select 'a' /* b */ -- c");
        assertEquals(6, pieces.size());
        assertPiece(pieces.get(0), Type.OTHER, 1, 0, 1, 7, "select ");
        assertPiece(pieces.get(1), Type.STRING, 1, 7, 1, 10, "'a'");
        assertPiece(pieces.get(3), Type.MULTI_LINE_COMMENT, 1, 11, 1, 18, "/* b */");
        assertPiece(pieces.get(5), Type.SINGLE_LINE_COMMENT, 1, 19, 1, 23, "-- c");
    }

    @Test
    public void filterOutCommentKeepsCodeAndStringsOnly() {
        List<ParsedContent> pieces = parse(JavaParser.getInstance(), "a /* b */ \"c\" // d");
        List<ParsedContent> filtered = Parser.filterOutComment(pieces);
        assertEquals(6, pieces.size());
        assertEquals(4, filtered.size());
        for (ParsedContent piece : filtered) {
            assertTrue(piece.getType() == Type.OTHER || piece.getType() == Type.STRING);
        }
    }

    @Test
    public void trimOtherFoldsWhiteSpaceOfCodeOnly() {
        List<ParsedContent> pieces = parse(SQLParser.getInstance(), "\t select  ' x '\n  from t  ");
        List<ParsedContent> trimmed = Parser.trimOther(pieces);
        // "\t select  " folds to " select ", so each run of whitespace becomes one space.
        assertEquals(" select ", trimmed.get(0).getContent());
        // String pieces pass through as the same object, so ' x ' keeps its inner spaces.
        assertSame(pieces.get(1), trimmed.get(1));
        // The folded piece keeps its source span: after the 10-character code piece and the
        // 5-character string, it starts at 1:15 and its row-2 text "  from t  " ends at column 10.
        assertPiece(trimmed.get(2), Type.OTHER, 1, 15, 2, 10, " from t ");
        // The source piece is unchanged, so trimOther returns new pieces and does not edit them in
        // place.
        assertEquals("\t select  ", pieces.get(0).getContent());
    }

    @Test
    public void callerSyntaxClosesStringsWithTheirOwnQuote() {
        List<ParsedContent> pieces = parse(new QuoteParser(), "\"it's\" + 'say \"hi\"'");
        assertEquals(3, pieces.size());
        assertPiece(pieces.get(0), Type.STRING, 1, 0, 1, 6, "\"it's\"");
        assertPiece(pieces.get(1), Type.OTHER, 1, 6, 1, 9, " + ");
        assertPiece(pieces.get(2), Type.STRING, 1, 9, 1, 19, "'say \"hi\"'");
    }

    @Test
    public void firstTokenOnRowWins() {
        List<ParsedContent> pieces = parse(JavaParser.getInstance(), "\"//\" // \"x\" /*\n/* \"x\" // */ \"/*\"");
        assertPiece(pieces.get(0), Type.STRING, 1, 0, 1, 4, "\"//\"");
        assertPiece(pieces.get(2), Type.SINGLE_LINE_COMMENT, 1, 5, 1, 14, "// \"x\" /*");
        assertPiece(pieces.get(4), Type.MULTI_LINE_COMMENT, 2, 0, 2, 12, "/* \"x\" // */");
        assertPiece(pieces.get(6), Type.STRING, 2, 13, 2, 17, "\"/*\"");
        assertEquals(7, pieces.size());
    }

    @Test
    public void blockCommentOpenerDoesNotCloseIt() {
        List<ParsedContent> pieces = parse(SQLParser.getInstance(), "/*/ a */b");
        assertPiece(pieces.get(0), Type.MULTI_LINE_COMMENT, 1, 0, 1, 8, "/*/ a */");
        assertPiece(pieces.get(1), Type.OTHER, 1, 8, 1, 9, "b");
    }

    @Test
    public void javaBackslashesBeforeQuote() {
        // The texts are "a\"b", "\\" and "": an escaped quote stays inside the string, and two
        // backslashes cancel, so the next quote closes it.
        List<ParsedContent> pieces = parse(JavaParser.getInstance(), "\"a\\\"b\" \"\\\\\" \"\"");
        assertPiece(pieces.get(0), Type.STRING, 1, 0, 1, 6, "\"a\\\"b\"");
        assertPiece(pieces.get(2), Type.STRING, 1, 7, 1, 11, "\"\\\\\"");
        assertPiece(pieces.get(4), Type.STRING, 1, 12, 1, 14, "\"\"");
    }

    @Test
    public void sqlDoubledQuotesAndStringsAcrossRows() {
        // A leading '' is an empty string, while '' inside a string is a literal quote, and a
        // string may span a row break and end at 2:6.
        List<ParsedContent> pieces = parse(SQLParser.getInstance(), "'' 'it''s' 'a\n''b'''");
        assertPiece(pieces.get(0), Type.STRING, 1, 0, 1, 2, "''");
        assertPiece(pieces.get(2), Type.STRING, 1, 3, 1, 10, "'it''s'");
        assertPiece(pieces.get(4), Type.STRING, 1, 11, 2, 6, "'a\n''b'''");
        assertEquals(5, pieces.size());
    }

    @Test
    public void unclosedTokenAtEndIsReturned() {
        // An unclosed string or block comment runs to the end of input and is still returned.
        List<ParsedContent> string = parse(JavaParser.getInstance(), "a \"b");
        assertPiece(string.get(1), Type.STRING, 1, 2, 1, 4, "\"b");
        List<ParsedContent> comment = parse(SQLParser.getInstance(), "/* a\nb");
        assertPiece(comment.get(0), Type.MULTI_LINE_COMMENT, 1, 0, 2, 1, "/* a\nb");
        assertEquals(1, comment.size());
    }

    @Test
    public void emptyPiecesDroppedRowBreakKept() {
        // Touching tokens produce no empty OTHER piece between them.
        List<ParsedContent> pieces = parse(JavaParser.getInstance(), "// a\n/* b */");
        assertEquals(3, pieces.size());
        assertPiece(pieces.get(0), Type.SINGLE_LINE_COMMENT, 1, 0, 1, 4, "// a");
        assertPiece(pieces.get(1), Type.OTHER, 1, 4, 2, 0, "\n");
        assertPiece(pieces.get(2), Type.MULTI_LINE_COMMENT, 2, 0, 2, 7, "/* b */");
        // Empty input yields an empty list.
        assertTrue(parse(SQLParser.getInstance(), "").isEmpty());
    }
}
