/*
 * Empty package-private class in the query parser package, with no members.
 */
package com.zenvenix.util.query.parser;

class Parser$1
{

}
