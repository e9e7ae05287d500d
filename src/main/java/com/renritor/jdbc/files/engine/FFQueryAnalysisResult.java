package com.renritor.jdbc.files.engine;

import com.renritor.jdbc.files.database.FFTableName;

import java.util.Set;

import net.sf.jsqlparser.statement.Statement;

/**
 * Contains the results of analyzing an SQL query.
 */
public record FFQueryAnalysisResult(
        Statement statement,
        FFQueryType queryType,
        Set<FFTableName> tables) {}
