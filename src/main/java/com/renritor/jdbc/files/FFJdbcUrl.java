/*
 * Holds the data sources that a JDBC URL names for one connection.
 */
package com.renritor.jdbc.files;

import java.util.List;

public record FFJdbcUrl(List<FFDataSource> dataSources) {

}
