package com.renritor.jdbc.files.engine;

import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.util.TablesNamesFinder;

/**
 * Visits only the tables a statement reads. With column processing on, TablesNamesFinder also
 * visits each column's qualifier as a table, so "SELECT p.name FROM people p" would yield "p". A
 * qualifier is an alias or the name of a table already visited from FROM, so it adds no table.
 */
public class FFRealTablesNamesFinder extends TablesNamesFinder {

    @Override
    public void visit(Column tableColumn) {
        // A column qualifier never names a table that FROM does not already name.
    }
}
