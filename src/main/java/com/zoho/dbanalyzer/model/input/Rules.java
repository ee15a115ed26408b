/*
 * Declares a public class in the input model package with no members.
 */
package com.zoho.dbanalyzer.model.input;

public class Rules {
}
