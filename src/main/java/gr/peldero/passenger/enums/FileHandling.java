/*
 * Declares two constants, DOWNLOAD and COPY, with no attached data or behavior.
 */
package gr.peldero.passenger.enums;

public enum FileHandling {
    DOWNLOAD, COPY
}
