/*
 * Checked exception thrown when a panorama file's leading UUID cannot be read or does not match.
 */
package com.zalreto.panorama.loader;

public class UnexpectedFileUuidException extends Exception {

}
