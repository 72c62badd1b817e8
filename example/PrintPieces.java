import java.util.List;
import java.util.Scanner;

import tech.ixsalix.tool.JavaParser;
import tech.ixsalix.tool.Parser;
import tech.ixsalix.tool.SQLParser;

/**
 * Prints the pieces of standard input, parsed as SQL when the argument is "sql" and as Java
 * otherwise, then the code and strings without comments, their edges folded.
 */
public class PrintPieces {
    public static void main(String[] args) {
        // Any argument other than "sql", or none, selects the Java syntax.
        Parser parser = args.length > 0 && args[0].equals("sql") ? SQLParser.getInstance() : JavaParser.getInstance();
        List<Parser.ParsedContent> pieces = parser.parse(new Scanner(System.in, "UTF-8"));
        for (Parser.ParsedContent piece : pieces) {
            // Newlines print as \n so each piece stays on one output line.
            System.out.printf("%d:%d %d:%d %s %s%n", piece.getBeginRow(), piece.getBeginColumn(),
                    piece.getEndRow(), piece.getEndColumn(), piece.getType(),
                    piece.getContent().replace("\n", "\\n"));
        }
        StringBuilder code = new StringBuilder();
        // Comments are removed before folding, so only code and strings are joined.
        for (Parser.ParsedContent piece : Parser.trimOther(Parser.filterOutComment(pieces))) {
            code.append(piece.getContent());
        }
        System.out.println(code);
    }
}
