package us.evtalix.metro.model;

import com.googlecode.jcsv.reader.CSVEntryParser;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Entry Parser used with CSVReader for Metro Database when parsing TransitData.zip contents.
 * <p>
 * This just returns ArrayLists of Strings as its entries.
 */
class ArrayListEntryParser implements CSVEntryParser<ArrayList<String>> {

    /**
     * Retrieve (parse) the entry that is received.
     * <p>
     * @param data The data to parse.
     * @return The CSV entry.  For this parser, it will always return an ArrayList.
     */
    @Override
    public ArrayList<String> parseEntry(String... data) {
        // The values are copied because Arrays.asList gives a fixed-size view over the caller's
        // array. The returned list is independent and can be resized.
        return new ArrayList<>(Arrays.asList(data));
    }
}
