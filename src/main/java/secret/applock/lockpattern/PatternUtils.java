/*
 * Builds random unlock patterns on a 3x3 grid and converts patterns between cell lists, a compact
 * string and a SHA-1 hex digest. Cells are numbered row * 3 + column, so indices 0..8 run left to
 * right, top to bottom, and generatePattern, encodePattern and decodePattern all rely on that
 * numbering. encodePattern writes one byte per cell and decodePattern reverses it. hashPattern
 * hashes the encoded string, so a stored hash can be compared with the hash of a newly drawn
 * pattern without keeping the pattern itself.
 */
package secret.applock.lockpattern;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import com.google.common.collect.Lists;
import random.RandomInts;

/**
 * Holds only static helpers; being abstract keeps it from being instantiated.
 */
public abstract class PatternUtils {
    
    /**
     * Generate a random pattern with size `size`.
     *
     * @param size The size of generated pattern, must be in [1, 9].
     * @return The random generated pattern.
     */
    public static ArrayList generatePattern(int size) {
        // Grows the pattern one cell at a time. From the last cell it searches square rings of
        // growing radius, checks the four sides of each ring in the order
        // RandomInts.randomOrder(4) yields, and takes the first cell not yet used. Sizes above 9
        // are rejected because the grid has only nine cells and no cell is ever repeated.
        if(size <= 0 || size > 9)

            throw new IndexOutOfBoundsException("`size` must be in range [1, `LockPatternView.MATRIX_SIZE`]");
        // The random pattern contains the pattern `identifiers` of all the generated pattern cells.
        List<Integer> randomPattern = Lists.newArrayList();
        // The latest random generated pattern cell.
        int patternCell = RandomInts.nextInt(9);
        // Add the first pattern cell to the list.
        randomPattern.add(patternCell);
        // Generate enough pattern cells.
        while (randomPattern.size() < size)
        {
            // The column and row number of current pattern cell in pattern matrix.
            // From left to right, {0, 1, 2} -> {0, 1, 2}; From top to bottom, {0, 1, 2} -> {0, 1, 2}.
            int column = patternCell % 3;
            // Example: cell 5 gives column 2 and row 1.
            int row = patternCell / 3;

            // The latest random generated pattern cell.
            int randomCell = -1;
            // The enough range to search for the next random pattern cell.
            int range = Math.max(Math.max(column, 3 - column),
                                 Math.max(row, 3 - row));
            // Expand the search range from one to `range`, then search a cell to connect the pattern cell.
            for (int i = 1; i <= range; ++i)
            {
                // The top, bottom, left and right boundary of the search range.
                var top = row - i;
                // Ring i spans rows top..bottom and columns left..right. With cell 5 and i = 1
                // that is rows 0..2 and columns 1..3, so any side lying outside the 0..2 grid is
                // skipped or clamped below. For cell 5 the ring loop's bound is max(2, 1, 1, 2) =
                // 2.
                var bottom = row + i;
                var left = column - i;
                var right = column + i;
                // Expand and search the range step by step, one direction after another.
                for (int direction : RandomInts.randomOrder(4))
                {
                    // Arrow cases never fall through. A plain break inside a case leaves the
                    // switch, which is how a side beyond the grid is skipped. The break inside
                    // each cell loop stops only that loop.
                    switch (direction)
                    {
                        case 0-> {/* VERTICAL Direction (^) */
                            // Skip if top is out of boundary.
                            if (top < 0)
                                break;
                            // Search a avaliable cell in segment [left, right].
                            {
                                // The column bounds are clamped to 0 and 3, the edges of the grid;
                                // with left = 1 and right = 3 the call receives 1 and 3.
                                var xRange = RandomInts.randomRange(Math.max(0, left), Math.min(3, right + 1));
                                for (int x : xRange)
                                {
                                    // Row top, column x; for example top = 0 and x = 2 gives cell
                                    // 2.
                                    int cell = top * 3 + x;
                                    // Found a valid cell or search next cell.
                                    if (randomPattern.contains(cell) == false)
                                    {
                                        // The first unused cell on this side wins. Taken cells
                                        // reset randomCell to -1, so a miss on this side is not
                                        // mistaken for a hit.
                                        randomCell = cell;
                                        break;
                                    }
                                    else
                                        randomCell = -1;
                                }
                            }
                        }
                        case 1-> {/* HORIZONTAL Direction (>) */
                            // Skip if right is out of boundary.
                            if (right >= 3)
                                break;
                            // Search a avaliable cell in segment [top + 1, bottom + 1).
                            {
                                // This side starts at top + 1, so the corner cell in row top is
                                // left to the upward side.
                                var yRange = RandomInts.randomRange(Math.max(0, top + 1), Math.min(3, bottom + 1));
                                for (var y : yRange)
                                {
                                    // One cell of column right per row y; y = 2 and right = 1
                                    // gives cell 7.
                                    int cell = y * 3 + right;
                                    // Found a valid cell or search next cell.
                                    if (randomPattern.contains(cell) == false)
                                    {
                                        randomCell = cell;
                                        break;
                                    }
                                    else
                                        randomCell = -1;
                                }
                            }
                        }
                        case 2-> {/* VERTICAL Direction (V) */
                            // Skip if bottom is out of boundary.
                            if (bottom >= 3)
                                break;
                            // Search a avaliable cell in segment [left, right).
                            {
                                var xRange = RandomInts.randomRange(Math.max(0, left), Math.min(3, right));
                                for (int x : xRange)
                                {
                                    // Cells in row bottom; with bottom = 2 and x = 0 this is cell
                                    // 6.
                                    int cell = bottom * 3 + x;
                                    // Found a valid cell or search next cell.
                                    if (randomPattern.contains(cell) == false)
                                    {
                                        randomCell = cell;
                                        break;
                                    }
                                    else
                                        randomCell = -1;
                                }
                            }
                        }
                        case 3-> {/* HORIZONTAL Direction (<) */
                            // Skip if left is out of boundary.
                            if (left < 0)
                                break;
                            // Search a avaliable cell in segment (top, bottom).
                            {
                                var yRange = RandomInts.randomRange(Math.max(0, top + 1), Math.min(3, bottom));
                                for (var y : yRange)
                                {
                                    // Cells in column left; y = 1 and left = 0 gives cell 3.
                                    int cell = y * 3 + left;
                                    // Found a valid cell or search next cell.
                                    if (randomPattern.contains(cell) == false)
                                    {
                                        randomCell = cell;
                                        break;
                                    }
                                    else
                                        randomCell = -1;
                                }
                            }
                        }
                        // DIAGONAL Direction (not implement)
                    }
                    // Stop at the first direction that has a free cell.
                    if (randomCell >= 0)
                        break;
                }
                // Found a valid cell.
                if (randomCell >= 0)
                    break;
            }
            // The chosen cell becomes the centre of the next ring search, so consecutive cells
            // stay close together on the grid.
            patternCell = randomCell;
            randomPattern.add(patternCell);
        }
        // Create the random pattern.
        var pattern = Lists.newArrayList();
        // Indices become LockPatternView.Cell objects only after generation, because the loop
        // works on plain integers for its contains checks.
        for (var identifier : randomPattern)
            pattern.add(LockPatternView.Cell.fromIndex(identifier));
        return pattern;
    }
    /**
     * Hash the specified pattern.
     *
     * @param pattern List of {@link LockPatternView.Cell}s.
     * @return The SHA-1 hash of the pattern as a lowercase hex string, or an empty string on failure.
     */
    public static String hashPattern(List pattern) {
        // SHA-1 is looked up by name and the encoded string is turned into UTF-8 bytes. Either
        // checked exception makes the method return an empty string instead of throwing.
        try
        {
            final MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(encodePattern(pattern).getBytes("UTF-8"));
            byte[] digest = md.digest();
            // Signum 1 reads the digest as a non-negative number, so no minus sign can appear in
            // the hex output.
            BigInteger bigInt = new BigInteger(1, digest);
            // The width is digest.length * 2, which for the 20-byte SHA-1 digest gives %040x. This
            // restores leading zero digits that BigInteger drops. The null locale means no
            // locale-specific formatting is applied.
            return String.format(null,"%0" + (digest.length << 1) + "x",new Object[]{bigInt}).toLowerCase();
            
            
        }
        catch (NoSuchAlgorithmException | UnsupportedEncodingException e)
        {
            return "";
        }
    }
    /**
     * Stores each cell as one byte, row * 3 + column, so a pattern of top-left, centre and
     * bottom-right becomes bytes 0, 4, 8. A null list yields an empty string.
     */
    public static  String encodePattern(List pattern) {
        if (pattern == null)
            return "";
        final int patternSize = pattern.size();
        byte[] bytes = new byte[patternSize];
        for (int i = 0; i < patternSize; i++)
        {
            LockPatternView.Cell cell = (LockPatternView.Cell)pattern.get(i);
            bytes[i] = (byte)(cell.row * 3 + cell.column);
        }
        try
        {
            // Values 0..8 are single-byte UTF-8 characters, so the string holds exactly one char
            // per cell and turns back into the same bytes.
            return new String(bytes, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            return "";
        }
    }
    /**
     * Reverses encodePattern: each byte b becomes the cell at row b / 3 and column b % 3, so byte
     * 7 gives row 2, column 1.
     */
    public static List decodePattern(String pattern) {
        final var cells = Lists.newArrayList();
        try
        {
            byte[] bytes = pattern.getBytes("UTF-8");
            for (byte b : bytes)
                cells.add(LockPatternView.Cell.at(b/3,b%3));
            
        }
        catch (UnsupportedEncodingException e)
        {
        }
        // getBytes is the only call that can throw, so on an unsupported encoding the list comes
        // back empty.
        return cells;
    }
}
