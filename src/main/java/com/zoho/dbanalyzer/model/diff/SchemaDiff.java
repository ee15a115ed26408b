/*
 * Immutable record of one schema difference; source and destination are Objects so that numbers,
 * booleans and text all fit.
 */
package com.zoho.dbanalyzer.model.diff;

import com.zoho.dbanalyzer.model.SchemaDiffType;

public class SchemaDiff extends Diff {
	private final SchemaDiffType diffType;
	private final String name;
	private final Object source;
	/**
	 * compareColumns passes sizes and positions as numbers and nullability as a boolean, as in
	 * COLUMN_MAX_SIZE carrying 100 and 255.
	 */
	private final Object destination;

	/**
	 * @param name        name of the table, column or key that differs
	 * @param source      the value on the source side, empty when it is absent there
	 * @param destination the value on the destination side, empty when it is absent there
	 */
	public SchemaDiff(String name, SchemaDiffType diffType, Object source, Object destination) {
		this.name = name;
		this.diffType = diffType;
		this.source = source;
		this.destination = destination;
	}

	public SchemaDiffType getDiffType() {
		return diffType;
	}

	public String getName() {
		return name;
	}

	public Object getSource() {
		return source;
	}

	public Object getDestination() {
		return destination;
	}
}
