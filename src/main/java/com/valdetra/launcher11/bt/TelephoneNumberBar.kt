/*
 * Declares an empty class with no members, supertype or constructor parameters.
 */
package com.valdetra.launcher11.bt

class TelephoneNumberBar
