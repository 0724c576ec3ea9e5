/*
 * Part of the stand-in for the market-data server, for tests on this machine only: the real
 * server cannot be had here. The values it serves are held as data in data/securities.csv next to
 * this class.
 */
package com.zentaro.blpapi.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The stand-in's data table: the values of the fields of each security, read from a CSV file
 * with the columns security,field,value (a header line with those names, '#' lines skipped; the
 * value runs to the end of the line, commas included).
 */
public final class DataTable {
    static final String DEFAULT = "data/securities.csv";

    private final Map<String, Map<String, String>> values =
            new HashMap<String, Map<String, String>>();

    /** Reads the table shipped next to this class. */
    public static DataTable load() throws IOException {
        return load(DEFAULT);
    }

    /** Reads a table from a resource next to this class. */
    public static DataTable load(String resource) throws IOException {
        InputStream in = DataTable.class.getResourceAsStream(resource);
        if (in == null) {
            throw new IOException("No resource " + resource);
        }
        DataTable table = new DataTable();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            int number = 0;
            for (String line; (line = reader.readLine()) != null;) {
                number++;
                if (line.trim().length() == 0 || line.startsWith("#")
                        || line.equals("security,field,value")) {
                    continue;
                }
                String[] columns = line.split(",", 3);
                if (columns.length != 3) {
                    throw new IOException(resource + ":" + number + ": not security,field,value: "
                            + line);
                }
                table.put(columns[0].trim(), columns[1].trim(), columns[2].trim());
            }
        } finally {
            reader.close();
        }
        return table;
    }

    private void put(String security, String field, String value) {
        Map<String, String> fields = values.get(security);
        if (fields == null) {
            fields = new LinkedHashMap<String, String>();
            values.put(security, fields);
        }
        fields.put(field, value);
    }

    /**
     * The values by security and field, each security's fields in file order: the map itself, so
     * a caller that loaded its own table may change the values.
     */
    Map<String, Map<String, String>> bySecurity() {
        return values;
    }

    /** True when the table holds the security. */
    public boolean hasSecurity(String security) {
        return values.containsKey(security);
    }

    /** The value of a field of a security, or null when the table holds none. */
    public String getValue(String security, String field) {
        Map<String, String> fields = values.get(security);
        return fields == null ? null : fields.get(field);
    }
}
