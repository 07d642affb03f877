package com.sollavan.common.util.logging;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/*
 * Markers that tag the SQL a data access logs, so that queries, statements,
 * updates and inserts can be told apart or filtered by the logging backend
 */
public class LogMarker
{
	/**
	 * SLF4J hands out one marker per name, so any code asking for "QUERY" gets this same marker.
	 */
	public static final Marker QUERY_MARKER = MarkerFactory.getMarker("QUERY");
	public static final Marker SQL_MARKER = MarkerFactory.getMarker("SQL");
	public static final Marker UPDATE_MARKER = MarkerFactory.getMarker("UPDATE");
	public static final Marker INSERT_MARKER = MarkerFactory.getMarker("INSERT");
}
